/*
 * Full-screen canvas that runs the game. A background thread calls the handler's update about
 * every 83 ms, and paint draws only after refresh has set a pending flag. Canvas input, visibility
 * and size events go straight to the handler. Static helpers put resource paths under the
 * /resqvgas folder, read application properties, and keep an in-memory table of byte arrays that
 * commitRecordStore saves to, and loadRecordStore fills from, a device record store. The midlet,
 * handler and record table are static and shared by every instance.
 */
package com.synorex.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {
	public static int screenWidth, screenHeight;
	private int frameDelay;
	private static CapcomMIDlet midlet;
	private static GameHandler handler;
	private static byte[][][] records;
	private long frameStart;
	private long elapsed;
	/**
	 * Set by refresh and cleared by paint, so a system repaint with no refresh pending draws
	 * nothing.
	 */
	private boolean repaintPending=false;
	/**
	 * Set by stopLoop and checked once per frame by run.
	 */
	private boolean stopped;


	public static String resolvePath(String s) {
		String returnGamePath;
		// Trims s and adds the folder prefix with exactly one slash: "a.png" and "/a.png" both
		// become "/resqvgas/a.png". An empty or blank s throws.
		if (s.trim().charAt(0) == '/')
			returnGamePath = new StringBuffer("/resqvgas").append(s.trim())
					.toString();
		else
			returnGamePath = new StringBuffer("/resqvgas/").append(s.trim())
					.toString();

		return returnGamePath;
	}

	public static String joinPath(String head, String tail) {
		// avoid a doubled slash at the join
		if (head.charAt(head.length() - 1) == '/' && tail.charAt(0) == '/')
			tail = tail.substring(1, tail.length());
		// Example: "/a/" and "/b" give "/a/b". An empty head or tail throws.
		return head + tail;
	}

	public final int getWidth() {
		return super.getWidth();
	}

	public final int getHeight() {
		return super.getHeight();
	}

	GameScreen(CapcomMIDlet m) {
		// Kept in a static field so the static property, platform and alert helpers can reach the
		// midlet.
		midlet=m;
		setFullScreenMode(true);
	}

	public final void init(GameHandler h, int d) {
		handler = h;
		screenWidth = getWidth();
		// The screen size is stored before handler.init runs, so the handler can read screenWidth
		// and screenHeight during init.
		screenHeight = getHeight();
		handler.init(this);
		frameDelay = 83;
	}

	public final void startLoop() {
		Thread thread = new Thread(this);
		// frameStart is set before the thread starts, so the first gap measured by run is short.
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
				// elapsed is the time since the previous frame began.
				elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed > 2500L) 
				{
					// a long gap since the last frame is handled as a pause and resume
					handler.hideNotify();
					handler.showNotify();
				}
				frameStart = System.currentTimeMillis();
				long updateStart = System.currentTimeMillis();
				handler.update();
				long updateEnd = System.currentTimeMillis();
				// Sleeps for the frame delay minus the update time, but at least 3 ms: an update
				// of 30 ms gives 53 ms, and one of 100 ms gives 3 ms.
				long sleepTime = Math.max(frameDelay - (updateEnd - updateStart), 3);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) 
				{
				}
			}
		} catch (Exception e1) {
		}

	}

	protected final void paint(Graphics g) {
		
		if(repaintPending==false)
		{
			return;
		}
		handler.paint(g);
		repaintPending = false;
	}
	
	public final void refresh()
	{
		repaintPending=true;
		// serviceRepaints blocks until the requested paint has run, so the frame is drawn before
		// refresh returns.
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
		// Only updates the static fields; sizeChanged forwards to the handler without changing
		// them.
		screenWidth = w;
		screenHeight = h;
	}

	protected final void sizeChanged(int w, int h) {
		handler.sizeChanged(w, h);
	}

	public static Image loadImage(String s) {
		try {
			return Image.createImage(resolvePath(s));
		} catch (Exception exception) {
			return null;
		}
	}

	public static void applyAlpha(int rgb[], int alpha) 
	{
		 for (int index = 0, length = rgb.length; index < length; index++) 
		 {
	            // Keeps the RGB bits and replaces the alpha byte: alpha 128 turns 0xFF112233 into
	            // 0x80112233. A negative alpha is raised to 0.
	            int color = rgb[index] & 0xffffff;
	            if (alpha <= 0) {
	                alpha = 0;
	            }
	       
	            rgb[index] = color + (alpha << 24);
		 } 
	}

	public static void drawArrow(Graphics g, int x, int y, int dir, int size,
			int col) 
	{
		try {
			g.setColor(0x000000);
			int lineWidth = 1;
			int offset = 3;
			// Each step draws a one-pixel line two pixels longer than the one before and starting
			// one pixel further back, which builds a triangle. dir 0 points up, 1 down, 2 left and
			// 3 right. With size 3 the lines are 1, 3 and 5 pixels, all centred on x+3 or y.
			if (dir == 0) {
				for (int k = 0; k < size; k++) {
					g.fillRect(x + offset, y + k, lineWidth, 1);
					lineWidth += 2;
					offset--;
				}
			} else if (dir == 1) {
				for (int k = size - 1; k >= 0; k--) 
				{
					g.fillRect(x + offset, y + k, lineWidth, 1);
					lineWidth += 2;
					offset--;
				}
			} else if (dir == 2) 
			{
				for (int k = 0; k < size; k++) 
				{
					g.fillRect(x + k, (y + offset) - 3, 1, lineWidth);
					lineWidth += 2;
					offset--;
				}
			} else if (dir == 3) 
			{
				for (int k = size; k > 0; k--) {
					g.fillRect(x + k, (y + offset) - 3, 1, lineWidth);
					lineWidth += 2;
					offset--;
				}
			}
		} 
		catch (Exception exception) {
		}
	}

	public static String getProperty(String s) {
		return midlet.getAppProperty(s);
	}

	public static String getGmgUrl() {
		String url = null;
		// This property names a second property whose value is the URL. The result is null if
		// either property is missing.
		String urlProperty = midlet.getAppProperty("CAPCOM-GMG-Name");
		if (urlProperty != null) {
			url = midlet.getAppProperty(urlProperty);
		}
		return url;
	}

	public static boolean platformRequest(String s) {
		try {
			// Returns true once the request has been handed to the platform, false if it throws.
			midlet.platformRequest(s);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	public static boolean isGmgDisplay() {
		String s = midlet.getAppProperty("CAPCOM-GMG-Display");
		if (s == null)
			return false;
		// True only for the exact value "true".
		return s.equals("true");
	}

	/**
	 * records[store][entry] holds byte arrays. setRecordStoreCount and then setRecordCount must
	 * run before any get or set on that store.
	 */
	public static void setRecordStoreCount(int count) {
		records = new byte[count][][];
	}

	public static void setRecordCount(int store, int count) {
		records[store] = new byte[count][];
	}

	public static void clearRecordStores() {
		records = null;
	}

	public static void writeRecordByte(int store, int entry, byte value) {
		// Stores a new one-byte array, replacing whatever array was there.
		records[store][entry] = new byte[1];
		records[store][entry][0] = value;
	}

	public static void writeRecord(int store, int entry, byte data[]) {
		// Keeps the caller's array itself, so later changes to that array show up in the table.
		records[store][entry] = data;
	}

	public static byte readRecordByte(int store, int entry) {
		return records[store][entry][0];
	}

	public static byte[] readRecord(int store, int entry) {
		// Returns the table's own array, not a copy.
		return records[store][entry];
	}

	/**
	 * Reads record 1 as one int length plus that many bytes for each entry of the store. A length
	 * of 0 leaves the entry unchanged. Returns false if the store is missing or empty, or if reading
	 * fails.
	 */
	public static boolean loadRecordStore(int store, String name) {
		if (!recordStoreExists(name))
			return false;
		RecordStore recordstore = null;
		DataInputStream datainputstream = null;
		try {
			recordstore = RecordStore.openRecordStore(name, true);
			if (recordstore.getNumRecords() != 0) {
				// Record IDs start at 1, so this is the single record that commitRecordStore adds.
				byte data[] = recordstore.getRecord(1);
				datainputstream = new DataInputStream(new ByteArrayInputStream(
						data));
				// Reads as many entries as the in-memory store has now. If the saved data holds
				// fewer, the stream ends early and the method returns false with the earlier
				// entries already replaced.
				for (int entry = 0; entry < records[store].length; entry++) {
					int length = datainputstream.readInt();
					if (length != 0) {
						records[store][entry] = new byte[length];
						datainputstream.readFully(records[store][entry]);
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
		// Reached when the store exists but holds no records.
		return false;
	}

	/**
	 * Deletes and recreates the store so the data is always record 1, which loadRecordStore reads. A
	 * null or empty entry is written as length 0. Errors are ignored.
	 */
	public static void commitRecordStore(int store, String name) {
		RecordStore recordstore = null;
		DataOutputStream dataoutputstream = null;
		try {
			if (recordStoreExists(name))
				RecordStore.deleteRecordStore(name);
		} catch (Exception _ex) {
		}
		try {
			recordstore = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Example: entries {7, 8} and null are written as int 2, bytes 7 and 8, then int 0.
			for (int entry = 0; entry < records[store].length; entry++)
				if (records[store][entry] == null) {
					dataoutputstream.writeInt(0);
				} else {
					dataoutputstream.writeInt(records[store][entry].length);
					dataoutputstream.write(records[store][entry]);
				}
			byte data[] = bytearrayoutputstream.toByteArray();
			recordstore.addRecord(data, 0, data.length);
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

	private static boolean recordStoreExists(String name) 
	{
		// listRecordStores returns null when the MIDlet suite owns no record stores.
		String names[] = RecordStore.listRecordStores();
		if (names == null)
			return false;
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return true;

		return false;
	}

	/**
	 * Skips one leading string and block*count more, then reads count strings into target. For
	 * example, block=2 and count=5 skip 11 strings and read the next 5. A read error leaves target
	 * partly filled.
	 */
	public final String loadStrings(String target[], String file, int i, int block, int count,
			boolean flag, int l) {
		DataInputStream datainputstream = null;
		try {
			datainputstream = new DataInputStream(getClass()
					.getResourceAsStream(resolvePath(file)));
			for (int i1 = 0; i1 < 1; i1++)
				datainputstream.readUTF();

			// skip the strings of the preceding blocks
			for (int j1 = 0; j1 < count * block; j1++)
				datainputstream.readUTF();

			// target must hold at least count slots.
			for (int k1 = 0; k1 < count; k1++)
				target[k1] = datainputstream.readUTF();

		} catch (Exception exception) {
		} finally {
			try {
				if (datainputstream != null)
					datainputstream.close();
			} catch (Exception _ex) {
			}
		}
		// Always returns null; the strings come back only through target.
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
 
	public static void setColorRgb(Graphics g, int red, int green, int blue) 
	{
		g.setColor(red, green, blue);
	}

	public final void resetFrameDelay(int i) {
		// Restores the 83 ms delay that init sets.
		frameDelay = 83;
	}
}
