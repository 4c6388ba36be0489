/*
 * Draws uppercase text from one glyph-atlas image, and can keep up to two recoloured copies of
 * that image as extra pages. The constructor loads the atlas and a 1024-byte table giving each
 * character code's x, y, width and height in the atlas. It takes the line height from the entry
 * for 'A'. stringWidth adds up glyph advances exactly as drawString moves its pen, so anchoring
 * and wrapping match what is drawn. drawWrappedString breaks text into lines at spaces and hands
 * each line to drawString, while setPage and addRecoloredPage choose the page that later draws
 * use.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Slot 0 holds the loaded atlas and slots 1 and 2 hold recoloured copies; pageCount counts the
	 * filled slots and is the next free index.
	 */
	private Image[] pages;
	private Image currentPage;
	
	/**
	 * Indexed first by character code (0-255), then 0=x, 1=y, 2=width, 3=height in the atlas
	 * image.
	 */
	private int[][] charMetrics;
	
	private byte pageCount;
	
	/**
	 * A space moves the pen by spaceWidth. Any other glyph moves it by width - 1 + letterSpacing,
	 * which leaves a one-pixel gap at the default of 2: a 5-wide glyph advances 6.
	 */
	private byte spaceWidth = 3;
	private byte letterSpacing = 2;
	
	/**
	 * Used for the VCENTER/BOTTOM anchor offsets, for aligning taller glyphs in drawString and for
	 * the line pitch in drawWrappedString.
	 */
	private byte lineHeight;

//	**************************************************************
//	Constructor
//	**************************************************************
	public BitmapFont(String imagePath, String metricsPath, byte rows, byte columns) 
	{
		pages = new Image[3];
		
		pages[0] = Avatar.loadImage(imagePath);
		this.pageCount = 1;
		currentPage = pages[0];
		
		charMetrics = loadMetrics(metricsPath);
		
		// The byte cast keeps only the low 8 bits, so a height above 127 becomes negative here,
		// while getHeight returns the unsigned value.
		this.lineHeight = (byte) charMetrics['A'][3];
	}

	
	/**
	 * Always recolours page 0, not the current page. The copy goes into the next free slot and
	 * becomes current, so the first call makes page 1 and the second makes page 2. A third call
	 * returns false and changes nothing.
	 */
	public final boolean addRecoloredPage(int[] fromColors, int[] toColors) 
	{
		if(pageCount > 2) // All the pages occupied
			return false;
		else
		{
			pages[pageCount] = recolorImage(pages[0], fromColors, toColors);
			this.currentPage = pages[pageCount];
			pageCount++;
			return true;
		}
	}
	
//	**************************************************************
//	Copy of the image with every pixel of fromColors[i] replaced by toColors[i]
//	**************************************************************
	private static Image recolorImage(Image source, int[] fromColors, int[] toColors)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		// Reads the whole source as ARGB ints, row by row, with the scan length equal to the
		// width.
		source.getRGB(pixels, 0, width, 0, 0, width, height);
		
		// bring the wanted colours into the device's pixel format
		for (int i = 0; i < fromColors.length; i++) {
			// The converted values overwrite fromColors in place, so the caller's array holds the
			// device values after this call.
			Image probe = Image.createRGBImage(new int[]{fromColors[i]}, 1, 1, false);
			int[] converted = new int[1];
			probe.getRGB(converted, 0, 1, 0, 0, 1, 1);
			fromColors[i] = converted[0];
		}
		
		int replaced = 0;
		for (int i = 0; i < pixels.length; i++) {
			for (int j = 0; j < fromColors.length; j++) {
				// Shifting left by two drops the top two alpha bits, so a pixel also matches when
				// it differs from the wanted colour only in those bits.
				if (pixels[i] == fromColors[j] || pixels[i] << 2 == fromColors[j] << 2) {
					if (replaced < 2) {
						System.out.println("I:" + i);
						System.out.println("buffer:" + pixels[i]);
					}
					pixels[i] = toColors[j];
					replaced++;
					// a replaced pixel is not matched again by a later pair
					break;
				}
			}
		}
		// processAlpha is true, so alpha in toColors and in unmatched pixels is kept in the new
		// page.
		return Image.createRGBImage(pixels, width, height, true);
	}
	
//	**************************************************************
//	Load the font descriptors from the binary file
//	**************************************************************
	private static int[][] loadMetrics(String binPath) {
		// Each character will describe 4 values. X,Y, Width, Height
		// Assuming 256 characters are there.
		int[][] descriptors = new int[256][4];
		
		// 256 glyphs × 4 bytes (x, y, width, height) = 1024 bytes. Entries a shorter file
		// leaves unfilled stay 0.
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(binPath));
		byte[] bytes = new byte[1024];
		
		try {
			// A failed or short read is only logged. The table is still built below from whatever
			// the buffer holds.
			in.readFully(bytes, 0, bytes.length);
		} catch (Exception e) {
			System.out.println("Exception while reading Font Bin" + e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		
		int index = 0;
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 4; j++) {
				// Masking with 0xff reads each byte as unsigned, so coordinates and sizes run
				// 0-255 rather than -128 to 127.
				descriptors[i][j] = 0xff & bytes[index++];
			}
		}
		
		return descriptors;
	}
	
//	**************************************************************
//	Set which page is to be rendered
//	**************************************************************
	public final void setPage(int page)
	{
		// Any index at or past pageCount falls back to page 0.
		if(page < pageCount)
		{
			currentPage = pages[page];			
		}
		else {
			currentPage = pages[0];
		}
	}

//	**************************************************************
//	Gives the width of string to be painted
//	**************************************************************
	/**
	 * This method will return the approximate width occupied by the string.
	 * 
	 * @param str
	 * @return
	 */
	public final int stringWidth(String str) {
		int i, sw;
		sw = 0;
		// Uppercased because drawString uppercases too, so widths come from the same glyphs that
		// get drawn. For example, "ab" with widths 5 and 6 gives (5-1+2)+(6-1+2) = 13.
		String text = str.toUpperCase();
		for(i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if(ch != ' ') {
				sw = sw + charMetrics[ch][2] - 1 + letterSpacing;
			}
			else {
				sw = sw + spaceWidth;
			}
		}
		return sw;
	}

//	**************************************************************
//	Returns the height of the font
//	**************************************************************
	public final int getHeight() {
		return charMetrics['A'][3];
	}

//	**************************************************************
//	Draw the string passed to the screen whose (x, y) position is given
//	**************************************************************
	
	public final void drawString(Graphics g, String s, int x, int y, int anchor)
				{
					String txt = s.toUpperCase();
					
					int base = 0;
	
					/**
	
					* X & Y values are affected by the corner used
					*/
	
					int stringLength = stringWidth(txt);
	
					// HCENTER moves the start left by half the measured width and RIGHT by all of
					// it; with neither, x is the left edge. VCENTER and BOTTOM raise y by half and
					// by a full lineHeight, and both apply if both bits are set.
					if ((anchor & Graphics.HCENTER) != 0)
					{
	
						x -= (stringLength / 2);
	
					} else if ((anchor & Graphics.RIGHT) != 0)
	
						x -= stringLength;
	
					if ((anchor & Graphics.VCENTER) != 0)
	
						y -= (lineHeight / 2);
	
					if ((anchor & Graphics.BOTTOM) != 0)
					{
						y -= (lineHeight);
					}
	
					for (int i = 0; i < txt.length(); i++)
	
					{
	
						char ch = txt.charAt(i);
	
						if (ch != ' ')
						{
							int ascii = ch;
							int r_x = charMetrics[ascii][0];
	
							int r_y = charMetrics[ascii][1];
	
							int r_w = charMetrics[ascii][2];
							int r_h = charMetrics[ascii][3];
	
							// characters outside the clip are skipped but keep their place
							try{
								
								int g_x = g.getClipX();
								int g_y = g.getClipY();
								int g_w = g.getClipWidth();
								int g_h= g.getClipHeight();
								int diff_y1 = 0;
								int diff_y2 = 0;
								
								if(x + base + r_w <g_x || y + r_h < g_y ||
								x + base > g_x + g_w || y > g_y + g_h) {
									base += (r_w - 1 + letterSpacing);
									continue;
								}
	
								// rows cut off at the top and bottom of the clip
								diff_y1 = g_y - y;
								diff_y2 = (y + r_h) - (g_y + g_h); // number of additional pixels
								
								if (diff_y1 < 0) diff_y1 = 0;
								if (diff_y2 < 0) diff_y2 = 0;
	
								// A glyph taller than lineHeight is raised by its extra rows (half
								// of them when vertically centred), so glyphs share a bottom edge
								// or a centre; y is restored after drawing. For example, r_h 9
								// with lineHeight 7 raises by 2, or by 1 when centred.
								if ((anchor & Graphics.VCENTER) != 0)
	
									y -= ((r_h - lineHeight) >> 1);
	
								else
	
									y -= (r_h - lineHeight);
	
								// The clip is narrowed to the glyph's cell and the whole page is
								// drawn shifted by the glyph's atlas position, so only that glyph
								// shows. The caller's clip is then put back.
								g.setClip(x + base, y + diff_y1, r_w , r_h - diff_y2 - diff_y1); 
								g.drawImage(currentPage, x + base-r_x, y-r_y, Graphics.LEFT | Graphics.TOP);
								g.setClip(g_x, g_y, g_w, g_h);
	
								if ((anchor & Graphics.VCENTER) != 0)
	
									y += ((r_h - lineHeight) >> 1);
	
								else
	
									y += (r_h - lineHeight);
	
								base += (charMetrics[ascii][2] - 1 + letterSpacing);
							}catch(Exception e)
							{
								System.out.println("Exception while drawing Region of ch" + ch);
							}
	
	
	
						} else
	
						{
	
							base += spaceWidth;
	
						}
					}
	
	
				}

//	**************************************************************
	public final int drawWrappedString(Graphics g, String text, int x,
				int y, int anchor, int lineWid) {
				// Returns the block's height: lineHeight + 2 per line, less the final 2-pixel gap.
				// For example, 3 lines at lineHeight 7 give 25. After an exception, it returns
				// whatever had been added so far, minus 2.
				int acc 	  = 0;
				try{
				String txt = text.toUpperCase();
	
				int wordStart = 0;
				int wordEnd   = 0;
				int currWord  = 0;
				int lineWord  = 0;
				Vector lines  = new Vector();
				String strLine=null;
				// currWord is the width of the word being scanned and lineWord the width of the
				// current line, trailing spaces included. At each space, if the line is not empty
				// and adding the word passes lineWid, the text up to the previous space (wordEnd)
				// becomes a line and that space is dropped.
				for (int i = 0; i < txt.length(); i++)
	
				{
					char ch = txt.charAt(i);
					if (ch != ' ')
						currWord = currWord + charMetrics[ch][2] - 1 + letterSpacing;
					else
					{
	
						if (lineWord > 0 && lineWord + currWord > lineWid)
						{
							strLine = txt.substring(wordStart, wordEnd);
							lines.addElement(strLine);
							wordStart = wordEnd + 1;
							lineWord = currWord;
							currWord = 0;
						}
	
						wordEnd = i;
						lineWord = lineWord + currWord + spaceWidth;
						currWord = 0;
					}
				}
	
				// The last word has no space after it, so it gets the same overflow check here.
				if (lineWord > 0 && lineWord + currWord > lineWid)
				{
					strLine = txt.substring(wordStart, wordEnd);
					lines.addElement(strLine);
					wordStart = wordEnd + 1;
				}
				// The remainder is always added, so empty text still yields one empty line.
				lines.addElement(txt.substring(wordStart, txt.length()));
	
				// y is the block's vertical centre. For example, 3 lines at lineHeight 7 span 25
				// pixels, so the first line's top sits 12 above y. Each line is drawn top-anchored
				// and centred on x, whatever anchor was passed.
				int base = y - ((((lineHeight + 2) * lines.size()) - 2) >> 1);
	
				for (int i = 0; i < lines.size(); i++)
	
				{
	
					String temp = (String) lines.elementAt(i);
	
					drawString(g, temp, x, base + (i) * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
	
					acc += (lineHeight + 2);
	
				}
	
			}catch(Exception e)
			{
				System.out.println("E:"+e);
			}
			acc = acc - 2;
			return acc;
	
		}
//	**************************************************************
	
}
