package com.synorex.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs a timed loop on its own thread and passes input and visibility events to one
 * GameHandler. Most state is static and shared by every instance.
 */
public class GameScreen extends Canvas implements Runnable {
	public static int screenWidth, screenHeight;
	private int frameDelay;
	private static CapcomMIDlet midlet;
	private static GameHandler handler;
	private static byte[][][] records;
	private long frameStart;
	private long elapsed;
	private boolean repaintPending=false;
	private boolean stopped;


	/**
	 * Puts a resource path under /resqvgas, with or without a leading slash. For example, "a.png"
	 * and "/a.png" both become "/resqvgas/a.png". A blank string throws at charAt(0).
	 */
	public static String resolvePath(String s) {
		String returnGamePath;
		if (s.trim().charAt(0) == '/')
			returnGamePath = new StringBuffer("/resqvgas").append(s.trim())
					.toString();
		else
			returnGamePath = new StringBuffer("/resqvgas/").append(s.trim())
					.toString();

		return returnGamePath;
	}

	/**
	 * Both parts must be non-empty, because their first and last characters are read. For example,
	 * "a/" and "/b" give "a/b".
	 */
	public static String joinPath(String s, String s2) {
		String s1 = s;
		String s3 = new String(s2);
		// avoid a doubled slash at the join
		if (s1.charAt(s1.length() - 1) == '/' && s3.charAt(0) == '/')
			s3 = s3.substring(1, s3.length());
		s1 += s3;
		return s1;
	}

	public final int getWidth() {
		return super.getWidth();
	}

	public final int getHeight() {
		return super.getHeight();
	}

	GameScreen(CapcomMIDlet m) {
		midlet=m;
		setFullScreenMode(true);
	}

	/**
	 * The screen size is cached before handler.init, so the handler can read screenWidth and
	 * screenHeight during init.
	 */
	public final void init(GameHandler h, int d) {
		handler = h;
		screenWidth = getWidth();
		screenHeight = getHeight();
		handler.init(this);
		// 83 ms per frame is about 12 frames per second.
		frameDelay = 83;
	}

	public final void startLoop() {
		Thread thread = new Thread(this);
		frameStart = System.currentTimeMillis();
		thread.start();
	}

	public final void stopLoop() {
		stopped = true;
	}

	/**
	 * The loop ends after stopLoop, or when the handler throws. The exception is swallowed and the
	 * thread stops.
	 */
	public final void run() {
		try {
			while (!stopped) {
				elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed > 2500L) 
				{
					// a long gap since the last frame is handled as a pause and resume
					handler.hideNotify();
					handler.showNotify();
				}
				frameStart = System.currentTimeMillis();
				long l = System.currentTimeMillis();
				handler.update();
				long l1 = System.currentTimeMillis();
				long l2;
				// Sleeps for the rest of the frame budget, never less than 3 ms. For example, an
				// update taking 50 ms gives a 33 ms sleep.
				l2 = Math.max(frameDelay - (l1 - l), 3);
				try {
					Thread.sleep(l2);
				} catch (InterruptedException e) 
				{
				}
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Only repaints requested through refresh draw anything. Repaints the system triggers on its
	 * own return at once.
	 */
	protected final void paint(Graphics g) {
		
		if(repaintPending==false)
		{
			return;
		}
		handler.paint(g);
		repaintPending = false;
	}
	
	/**
	 * serviceRepaints blocks until paint has run, so the frame is drawn before refresh returns.
	 */
	public final void refresh()
	{
		repaintPending=true;
		repaint();
		serviceRepaints();
	}

	protected final void keyPressed(int key) {
		handler.keyPressed(key);
	}

	protected final void keyRepeated(int i) {
	}

	protected final void keyReleased(int i) {
	}

	protected final void pointerPressed(int x, int y) {
		handler.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		handler.pointerReleased(x, y);
	}

	protected final void hideNotify() {
		 handler.hideNotify();
	}

	protected final void showNotify() {
		 handler.showNotify();
	}

	public static void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	protected final void sizeChanged(int w, int h) {
		handler.sizeChanged(w, h);
	}

	/**
	 * Returns null instead of throwing when the image cannot be loaded.
	 */
	public static Image loadImage(String s) {
		String s1 = resolvePath(s);
		Image unpackedImage = null;
		try {
			unpackedImage = Image.createImage(s1);
			
		} catch (Exception exception) {
			unpackedImage = null;
		}
		return unpackedImage;
	}

	/**
	 * Keeps the low 24 RGB bits and sets the top byte from alpha, or to 0 when alpha is not
	 * positive. Alpha above 255 loses its high bits in the shift.
	 */
	public static void applyAlpha(int rgb[], int alpha) 
	{
		 for (int index = 0, length = rgb.length; index < length; index++) 
		 {
	            int color = rgb[index] & 0xffffff;
	            if (color == -1) {
	                alpha = 0;
	            } else if (color == -1) {
	                alpha = 255;
	            } else if (alpha > 0) {
	                alpha = alpha;
	            } else {
	                alpha = 0;
	            }
	       
	            rgb[index] = color + (alpha << 24);
		 } 
	}

	/**
	 * Draws a black triangle one line at a time, each line 2 wider and shifted back by 1. dir 0
	 * points up, 1 down, 2 left, 3 right. For example, size 4 gives lines 1, 3, 5 and 7 wide.
	 */
	public static void drawArrow(Graphics g, int x, int y, int dir, int size,
			int col) 
	{
		try {
			g.setColor(0x000000);
			int i = 1;
			int j = 3;
			if (dir == 0) {
				for (int k = 0; k < size; k++) {
					g.fillRect(x + j, y + k, i, 1);
					i += 2;
					j--;
				}
			} else if (dir == 1) {
				for (int k = size - 1; k >= 0; k--) 
				{
					g.fillRect(x + j, y + k, i, 1);
					i += 2;
					j--;
				}
			} else if (dir == 2) 
			{
				for (int k = 0; k < size; k++) 
				{
					g.fillRect(x + k, (y + j) - 3, 1, i);
					i += 2;
					j--;
				}
			} else if (dir == 3) 
			{
				for (int k = size; k > 0; k--) {
					g.fillRect(x + k, (y + j) - 3, 1, i);
					i += 2;
					j--;
				}
			}
		} 
		catch (Exception exception) {
		}
	}

	public static String getProperty(String s) {
		String s1=null;
		 s1 = midlet.getAppProperty(s);
		return s1;
	}

	/**
	 * The CAPCOM-GMG-Name property holds the name of a second property, and that second value is
	 * returned. Returns null if either is missing.
	 */
	public static String getGmgName() {
		String s = null;
		String s1 = null;
		s1 = midlet.getAppProperty("CAPCOM-GMG-Name");
		if (s1 != null) {
			s = midlet.getAppProperty(s1);
		}
		return s;
	}

	/**
	 * Returns false instead of throwing when the request fails.
	 */
	public static boolean platformRequest(String s) {
		try {
			midlet.platformRequest(s);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	public static boolean isGmgDisplay() {
		String s = null;
		s = midlet.getAppProperty("CAPCOM-GMG-Display");
		if (s == null)
			return false;
		if (s.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * records[slot][entry] holds byte arrays. allocateRecords and then allocateRecordSlot must run
	 * before any get or set on that slot.
	 */
	public static void setRecordStoreCount(int i) {
		records = new byte[i][][];
	}

	public static void setRecordCount(int i, int j) {
		records[i] = new byte[j][];
	}

	public static void clearRecordStores() {
		records = null;
	}

	/**
	 * A single byte is stored as a one-element array, so it saves in the same length-prefixed
	 * format.
	 */
	public static void writeRecordByte(int i, int j, byte byte0) {
		records[i][j] = new byte[1];
		records[i][j][0] = byte0;
	}

	public static void writeRecord(int i, int j, byte abyte0[]) {
		records[i][j] = abyte0;
	}

	public static byte readRecordByte(int i, int j) {
		return records[i][j][0];
	}

	public static byte[] readRecord(int i, int j) {
		return records[i][j];
	}

	/**
	 * Reads record 1 as one int length plus that many bytes for each entry of slot i. A length of
	 * 0 leaves the entry unchanged. Returns false if the store is missing or empty, or if reading
	 * fails.
	 */
	public static boolean openRecordStore(int i, String s) {
		if (!recordStoreExists(s))
			return false;
		RecordStore recordstore = null;
		DataInputStream datainputstream = null;
		try {
			recordstore = RecordStore.openRecordStore(s, true);
			if (recordstore.getNumRecords() != 0) {
				byte abyte0[] = recordstore.getRecord(1);
				datainputstream = new DataInputStream(new ByteArrayInputStream(
						abyte0));
				for (int j = 0; j < records[i].length; j++) {
					int k = datainputstream.readInt();
					if (k != 0) {
						records[i][j] = new byte[k];
						datainputstream.readFully(records[i][j]);
					}
				}

				return true;
			}
		} catch (Exception _ex) {
			return false;
		} finally {
			try {
				if (datainputstream != null)
					datainputstream.close();
				if (recordstore != null)
					recordstore.closeRecordStore();
			} catch (Exception _ex) {
			}
		}
		return false;
	}

	/**
	 * Deletes and recreates the store so the data is always record 1, which loadRecords reads. A
	 * null or empty entry is written as length 0. Errors are ignored.
	 */
	public static void commitRecordStore(int i, String s) {
		RecordStore recordstore = null;
		DataOutputStream dataoutputstream = null;
		try {
			if (recordStoreExists(s))
				RecordStore.deleteRecordStore(s);
		} catch (Exception _ex) {
		}
		try {
			recordstore = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (int j = 0; j < records[i].length; j++)
				if (records[i][j] == null) {
					dataoutputstream.writeInt(0);
				} else {
					dataoutputstream.writeInt(records[i][j].length);
					dataoutputstream.write(records[i][j]);
				}
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			recordstore.addRecord(abyte0, 0, abyte0.length);
		} catch (Exception _ex) {
		} finally 
		{
			try {
				if (dataoutputstream != null)
					dataoutputstream.close();
				if (recordstore != null)
					recordstore.closeRecordStore();
			} catch (Exception _ex) {
			}
		}
	}

	private static boolean recordStoreExists(String s) 
	{
		String as[] = null;
		if ((as = RecordStore.listRecordStores()) == null)
			return false;
		for (int i = 0; i < as.length; i++)
			if (as[i].equals(s))
				return true;

		return false;
	}

	/**
	 * Skips one leading string and j*k more, then reads k strings into as. For example, j=2 and
	 * k=5 skip 11 strings and read the next 5. A read error leaves as partly filled.
	 */
	public final String loadStrings(String as[], String s, int i, int j, int k,
			boolean flag, int l) {
		DataInputStream datainputstream = null;
		try {
			datainputstream = new DataInputStream(getClass()
					.getResourceAsStream(resolvePath(s)));
			for (int i1 = 0; i1 < 1; i1++)
				datainputstream.readUTF();

			// skip the strings of the preceding blocks
			for (int j1 = 0; j1 < k * j; j1++)
				datainputstream.readUTF();

			for (int k1 = 0; k1 < k; k1++)
				as[k1] = datainputstream.readUTF();

		} catch (Exception exception) {
		} finally {
			try {
				if (datainputstream != null)
					datainputstream.close();
			} catch (Exception _ex) {
			}
		}
		return null;
	}

	public static CapcomMIDlet getMidlet() {
		return midlet;
	}

	public static void drawImage(Graphics g, Image i, int x, int y, int anchor) {
		g.drawImage(i, x, y, anchor);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static void setColor(Graphics g, int col) {
		g.setColor(col);
	}
 
	public static void setColorRgb(Graphics g, int col, int col1, int col2) 
	{
		g.setColor(col, col1, col2);
	}

	public final void resetFrameDelay(int i) {
		frameDelay = 83;
	}
}
