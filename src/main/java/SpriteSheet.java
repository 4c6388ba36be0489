import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into modules (rectangles of the image), frames (lists of parts, each a module drawn
 * at an offset from the draw origin) and animations (lists of frames), each animation keeping its
 * own current step. The data file is text, one entry a line, "#" starting a comment:
 * "m id x y w h" for a module, "f id module dx dy [module dx dy ...]" for a frame and
 * "a id frame [frame ...]" for an animation. Every int[] returned is a new array.
 */
public final class SpriteSheet {

	private String imagePath;
	private String dataPath;

	private Image image;

	// x, y, width, height of each module in the image
	private int[][] modules;
	// module, dx, dy for each part of a frame
	private int[][] frames;
	// frame ids of each animation
	private int[][] animations;
	// current step of each animation
	private int[] steps;

	public SpriteSheet(String imagePath, String dataPath) {
		this.imagePath = imagePath;
		this.dataPath = dataPath;
	}

	/**
	 * Loads the image and the data file. The data is looked up with this class's own
	 * getResourceAsStream, so a path without a leading slash is found from the root too.
	 */
	public final void load() {
		image = Avatar.loadImage(imagePath);
		StringBuffer text = new StringBuffer();
		try {
			InputStream in = getClass().getResourceAsStream(dataPath);
			int b;
			while ((b = in.read()) != -1)
				text.append((char) b);
			in.close();
		} catch (Exception e) {
			System.out.println("Exception while reading sprite data " + dataPath + " " + e);
		}
		Vector[] entries = {new Vector(), new Vector(), new Vector()};
		int[] size = new int[3];
		String data = text.toString();
		int start = 0;
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end == -1)
				end = data.length();
			String line = data.substring(start, end);
			start = end + 1;
			if (line.indexOf('#') >= 0)
				line = line.substring(0, line.indexOf('#'));
			line = line.trim();
			if (line.length() == 0)
				continue;
			int kind = "mfa".indexOf(line.charAt(0));
			int[] values = parseInts(line.substring(1));
			entries[kind].addElement(values);
			if (values[0] + 1 > size[kind])
				size[kind] = values[0] + 1;
		}
		modules = new int[size[0]][];
		frames = new int[size[1]][];
		animations = new int[size[2]][];
		int[][][] tables = {modules, frames, animations};
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < entries[k].size(); i++) {
				int[] values = (int[]) entries[k].elementAt(i);
				int[] rest = new int[values.length - 1];
				System.arraycopy(values, 1, rest, 0, rest.length);
				tables[k][values[0]] = rest;
			}
		}
		steps = new int[animations.length];
	}

	private static int[] parseInts(String s) {
		Vector numbers = new Vector();
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && s.charAt(i) <= ' ')
				i++;
			int j = i;
			while (j < s.length() && s.charAt(j) > ' ')
				j++;
			if (j > i)
				numbers.addElement(s.substring(i, j));
			i = j;
		}
		int[] values = new int[numbers.size()];
		for (int k = 0; k < values.length; k++)
			values[k] = Integer.parseInt((String) numbers.elementAt(k));
		return values;
	}

	/**
	 * Drops the image and data; nothing may be drawn or read after this.
	 */
	public final void release() {
		image = null;
		modules = null;
		frames = null;
		animations = null;
		steps = null;
	}

	public final void drawFrame(Graphics g, int f, int x, int y) {
		int[] parts = frames[f];
		for (int p = 0; p < parts.length; p += 3) {
			int[] m = modules[parts[p]];
			g.drawRegion(image, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE, x + parts[p + 1], y + parts[p + 2],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The frame shown at the current step of animation a.
	 */
	private int shownFrame(int a) {
		return animations[a][steps[a]];
	}

	/**
	 * Draws the current frame of animation a.
	 */
	public final void drawAnimation(Graphics g, int a, int x, int y) {
		drawFrame(g, shownFrame(a), x, y);
	}

	/**
	 * The box {x, y, w, h} around all parts of frame f, relative to the draw origin.
	 */
	public final int[] getFrameRect(int f) {
		int[] parts = frames[f];
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int p = 0; p < parts.length; p += 3) {
			int[] m = modules[parts[p]];
			left = Math.min(left, parts[p + 1]);
			top = Math.min(top, parts[p + 2]);
			right = Math.max(right, parts[p + 1] + m[2]);
			bottom = Math.max(bottom, parts[p + 2] + m[3]);
		}
		return new int[] {left, top, right - left, bottom - top};
	}

	/**
	 * The box {x, y, w, h} of the first part of frame f, relative to the draw origin: the area a
	 * frame marks inside itself, such as a text box or a middle column.
	 */
	public final int[] getFrameBox(int f) {
		int[] m = modules[frames[f][0]];
		return new int[] {frames[f][1], frames[f][2], m[2], m[3]};
	}

	public final int getFrameX(int f) {
		return getFrameRect(f)[0];
	}

	public final int getFrameY(int f) {
		return getFrameRect(f)[1];
	}

	public final int getFrameWidth(int f) {
		return getFrameRect(f)[2];
	}

	public final int getFrameHeight(int f) {
		return getFrameRect(f)[3];
	}

	/**
	 * The y offset of the first part of frame f.
	 */
	public final int frameOffset(int f) {
		return frames[f][2];
	}

	public final void resetAnimation(int a) {
		steps[a] = 0;
	}

	/**
	 * Moves animation a to its next step; returns false, staying on the last step, once there is
	 * none.
	 */
	public final boolean advanceFrame(int a) {
		if (steps[a] + 1 >= animations[a].length)
			return false;
		steps[a]++;
		return true;
	}

	/**
	 * Moves animation a to its next step, going back to the first after the last.
	 */
	public final void loopFrame(int a) {
		steps[a] = (steps[a] + 1) % animations[a].length;
	}

	/**
	 * The current step of animation a.
	 */
	public final int getCurrentFrame(int a) {
		return steps[a];
	}

	/**
	 * The frame shown at the given step of animation a.
	 */
	public final int getFrameId(int a, int step) {
		return animations[a][step];
	}

	/**
	 * The box around the current frame of animation a.
	 */
	public final int[] getFrameBounds(int a) {
		return getFrameRect(shownFrame(a));
	}

	/**
	 * Module m as a box {0, 0, w, h} at the draw origin; callers add a part's offset to it.
	 */
	public final int[] getModuleRect(int m) {
		return new int[] {0, 0, modules[m][2], modules[m][3]};
	}

	/**
	 * The module of part p of the current frame of animation a.
	 */
	public final int getPartModule(int a, int p) {
		return frames[shownFrame(a)][p * 3];
	}

	public final int getPartX(int a, int p) {
		return frames[shownFrame(a)][p * 3 + 1];
	}

	public final int getPartY(int a, int p) {
		return frames[shownFrame(a)][p * 3 + 2];
	}
}
