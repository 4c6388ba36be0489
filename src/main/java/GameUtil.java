/*
 * Static helpers for a 128 by 160 drawing area: reading a password and indexed strings from
 * resources, rectangle, point and triangle hit tests, tiled filling, a loading bar and a
 * time-based number. Instances separately hold a label and four ratings (speed, power, control,
 * serve), which start at 1. drawProgressBar draws through fillTiled and the GameCanvas font.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
    public int speed;
    public int power;
    public int control;
    public int serve;
    String label;
    
    public final void setSpeed(int value)
    {
	    this.speed = value;
    }

    public final int getSpeed()
    {
	    return this.speed;
    }

    public final void setPower(int value)
    {
	    this.power = value;
    }

    public final int getPower()
    {
	    return this.power;
    }

    public final void setControl(int value)
    {
	    this.control = value;
    }

    public final int getControl()
    {
	    return this.control;
    }

    public final void setServe(int value)
    {
	    this.serve = value;
    }

    public final int getServe()
    {
	    return this.serve;
    }

    public GameUtil(String str){
            label = str;
            speed = 1;
            power = 1;
            control = 1;
            serve = 1;
    }
    
    /**
     * Reads the game password: a character count followed by one 4-byte value per character.
     */
    public static String readPass(String path){

	String str = "";

	try {
		DataInputStream dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(path));
		// The count is built from four bytes by SaveStore.toInt and shifted left by 2, so a count
		// of 3 reads 12 bytes.
		byte x[] = new byte[SaveStore.toInt(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte()) << 2];
		dataInputStream.read(x);
		char temp[] = new char[x.length/4];
		for(int i = 0; i < temp.length; i++) {
			temp[i] = (char)SaveStore.toInt(x[0 + (i<<2)], x[1 + (i<<2)], x[2 + (i<<2)], x[3 + (i<<2)]);
			str = str.concat(temp[i] + "");
		}
	}
	catch (Exception e) {
		System.out.println("Exception while readPass:" + e);
	}
	System.out.println("Pass:"+str);
	return str;
      }
    
    /**
     * Clear the entire screen
     */
    public static void clearScreen(Graphics g){
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 160);
    }

	/**
	 * Edges that only touch count as overlapping, because the tests are strict: (0,0,10,10) and
	 * (10,0,5,5) return true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		if(x1 + w1 < x2)
		{
			return false;
		}
		if(y1 + h1 < y2)
		{
			return false;
		}
		if(x1 > x2 + w2)
		{
			return false;
		}
		if(y1 > y2 + h2)
		{
			return false;
		}
		return true;
	}

	public static boolean rectsOverlap(int r1[], int r2[])
	{
		return rectsOverlap(r1[0], r1[1], r1[2], r1[3], r2[0], r2[1], r2[2], r2[3]);
	}

	/**
	 * Half-open test: a point on the right or bottom edge is outside, unlike rectsOverlap.
	 */
	public static boolean pointInRect(int px, int py, int x, int y, int w, int h)
	{
		if(px >= x && px < x + w && py >= y && py < y + h)
		{
			return true;
		}
		return false;
	}
        
        /**
         * Returns the entry with the given index from the strings resource, entries being separated by "<>".
         */
        public static String readString(int num){
		InputStream in = null;      
		int b;
		String someString = null;
		StringBuffer buffer = new StringBuffer();
		in = new DataInputStream("".getClass( ).getResourceAsStream(GameCanvas.stringsPath));

		try {
			while((b = in.read()) != -1) buffer.append((char) b);
			in.close( );
		}
		catch (Exception e) {
			System.out.println("Exception while reading String." + e);
		}
		
		String data = new String(buffer);
		int start = 0;
		// Entry num starts at the num-th "<>" found after the start. For data "<>Yes<>No", num 0
		// gives "Yes" and num 1 gives "No", so the data is expected to open with a separator.
		for (int i = num; i != 0; i--) {
			start = data.indexOf("<>", start + 1);
		}	
		int end = data.indexOf("<>", start + 1); 
		// The last entry runs to the end of the data.
		if (end == -1)  end = data.length();
		someString = data.substring(start + 2, end);
		
		return someString; 
	}

    /**
     * Draw loading progress bar
     */
	public static void drawProgressBar(Graphics g, int completed, Image topBorder, Image tile)
    {
        int pbHeight = topBorder.getHeight();
        int pbWidth = topBorder.getWidth();

        // completed counts tenths, and anything above 10 draws a full bar.
        if(completed > 10)
        {
            completed = 10;
        }
        int completedHeight = (pbHeight * completed) / 10;

        g.setColor(0);
        g.fillRect((128 - pbWidth) >> 1, (0xa0 - pbHeight) >> 1, pbWidth, pbHeight);
        g.setColor(82, 114, 139);
		// Since + binds tighter than >>, (pbHeight + 160) >> 1 is the bar's bottom, and the fill
		// grows upward from it: height 40 and completed 5 colour y 80 to 100.
		g.fillRect((128 - pbWidth) >> 1, (pbHeight + 0xa0 >> 1) - completedHeight, pbWidth, completedHeight);
        g.drawImage(topBorder, 64, 80, 3 );
	// A strip 64 wide and two font lines tall, at x 32, starting where the bar ends.
	int x[] = {32, pbHeight + 0xa0 >> 1, 64, GameCanvas.whiteFont.getHeight() << 1};
		fillTiled(g, x, tile);
		GameCanvas.whiteFont.drawString(g, GameCanvas.appName, 64, (pbHeight + 0xa0 >> 1) + GameCanvas.whiteFont.getHeight(), 3);
    }
	
	public static int randomInt(int range)
	{
		// The current millisecond count modulo range, from 0 to range - 1 for a positive range; a
		// range of 0 throws ArithmeticException.
		return (int)(System.currentTimeMillis() % (long)range);
	}
	
	/**
	 * Check if point is within a triangle 
	 */
	public static boolean pointInTriangle(int points[][], int px, int py)
	{
		long x0 = points[0][0];
		long y0 = points[0][1];
		long x1 = points[1][0];
		long y1 = points[1][1];
		long x2 = points[2][0];
		long y2 = points[2][1];
		long p = px;
		long q = py;
		long tArea = Math.abs((x2 - x0) * (y1 - y0) - (x1 - x0) * (y2 - y0));
		long sArea = Math.abs((x0 - p) * (y1 - q) - (x1 - p) * (y0 - q)) + Math.abs((x1 - p) * (y2 - q) - (x2 - p) * (y1 - q)) + Math.abs((x2 - p) * (y0 - q) - (x0 - p) * (y2 - q));
		if(Math.abs(sArea - tArea) * 10000L <= 39L)
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	/**
	 * r is [x, y, w, h]: tiles are drawn from r's top-left corner, overhanging tiles are cut by
	 * the clip, and the previous clip is then put back.
	 */
	public static void fillTiled(Graphics g, int r[], Image tileImage)
	{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.setClip(r[0], r[1], r[2], r[3]);
		for(int x = r[0]; x < r[0] + r[2]; x += tileImage.getWidth())
		{
			for(int y = r[1]; y < r[1] + r[3]; y += tileImage.getHeight())
			{
				g.drawImage(tileImage, x, y, 0);
			}
		}
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Leaves every rating 0 and label null.
	 */
	public GameUtil(){
		
	}
	
}
