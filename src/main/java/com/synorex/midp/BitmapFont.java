/*
 * Renders text with bitmap fonts kept in static tables indexed by font number. load reads a
 * glyph-shape resource and then calls loadMetrics, which reads the charset and one width per
 * character and works out each character's running offset. drawString, drawStringAligned and
 * drawMarquee place text, using stringWidth for centring and right alignment. Each character goes
 * to a per-mode routine that draws it and returns how far to advance the pen. wrapText first
 * splits over-long words with fixUnsplittableWords, then breaks the text at spaces and newlines
 * into rows. load only stores data after the int constructor has allocated the tables.
 */
package com.synorex.midp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Up to three fonts live in static tables indexed by fontIndex. Every instance shares them, and
 * constructing one with an int reallocates and empties them.
 */
public class BitmapFont {
	private static Image images[];
	private static byte glyphData[][];
	private static String charset[];
	/**
	 * For each font, the width in pixels of each charset character, at the same index as that
	 * character in charset.
	 */
	private static byte charWidths[][];
	/**
	 * For each font, the sum of the widths of all earlier charset characters, filled by
	 * loadMetrics.
	 */
	private static short charOffsets[][];
	private static byte spacing[];
	private static byte spaceWidth[];
	private static byte charHeight[];
	private static short columns[];
	private static byte mode[];
	private static final int NUM_FONTS = 3;
	/**
	 * Rows collected by wrapText, reallocated with maxLines slots on each call.
	 */
	private static String wrapBuffer[];
	/**
	 * Each packed rectangle byte holds a position in its high nibble and a size in its low nibble,
	 * so both range from 0 to 15.
	 */
	private static final int NIBBLE_SHIFT = 4;
	private static final int NIBBLE_MASK = 15;

	public BitmapFont(int numImages) {
		try {
			images = new Image[NUM_FONTS];
			glyphData = new byte[NUM_FONTS][];
			charset = new String[NUM_FONTS];
			charWidths = new byte[NUM_FONTS][];
			charOffsets = new short[NUM_FONTS][];
			spacing = new byte[NUM_FONTS];
			spaceWidth = new byte[NUM_FONTS];
			charHeight = new byte[NUM_FONTS];
			columns = new short[NUM_FONTS];
			mode = new byte[NUM_FONTS];
		} catch (Exception e) {
		}
	}

	/**
	 * Fills slot fontIndex with "/resqvgas/" plus prepath plus ".bin" and the .bmf metrics. Mode 1
	 * selects drawPackedChar. Any failure is silent and may leave the slot partly filled.
	 */
	public final void load(int fontIndex, String prepath, byte charSpacing, byte spaceSize,
			byte height, short cl, byte bc) {
		try {
			// loadResource adds the resource folder through resolvePath. A missing file leaves
			// null here.
			glyphData[fontIndex] = loadResource(("/" + prepath + ".bin"));
			spacing[fontIndex] = charSpacing;
			spaceWidth[fontIndex] = spaceSize;
			charHeight[fontIndex] = height;
			columns[fontIndex] = 0;
			mode[fontIndex] = 1;

			// Metrics load after the glyph bytes. If they fail, this slot keeps its new glyph data
			// and sizes but not its charset or widths.
			loadMetrics(fontIndex, prepath);

			return;
		} catch (Exception e) {
			return;
		}
	}

	private void loadMetrics(int fontIndex, String fileName) {

		String path = GameScreen
				.resolvePath((fileName + ".bmf"));

		try {
			InputStream stream = getClass().getResourceAsStream(
					path);

			DataInputStream in = new DataInputStream(stream);
			// The .bmf data is a UTF string holding the charset, followed by one signed byte of
			// width per character in the same order.
			charset[fontIndex] = in.readUTF();
			int len = charset[fontIndex].length();

			charWidths[fontIndex] = new byte[len];
			charOffsets[fontIndex] = new short[len];

			short offset = 0;
			for (int i = 0; i < len; i++) {
				charWidths[fontIndex][i] = in.readByte();
				// Offsets accumulate: widths 5, 3 and 6 give offsets 0, 5 and 8.
				charOffsets[fontIndex][i] = offset;
				offset += charWidths[fontIndex][i];
			}

			try {
				in.close();
			} catch (IOException e) {
			}
		} catch (Exception e) {

			return;
		}
	}

	public final void drawString(Graphics g, String s, int x, int y, int w,
			int align, int fontIndex) {
		try {

			// Only HCENTER and RIGHT move x. Any other align value draws with x as the left edge.
			if (align == Graphics.HCENTER || align == Graphics.RIGHT) {
				int length = stringWidth(s, fontIndex);
				// With w 100 and a text width of 40, centring adds 50 - 20 = 30 to x.
				if (align == Graphics.HCENTER)
					x += w / 2 - length / 2;
				else if (align == Graphics.RIGHT)
					x -= length;
			}

			// The routine's return value is the advance: the glyph width plus the font spacing,
			// the space width for spaces, or 0 for a character not in the charset.
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);

				if (mode[fontIndex] == 0)
					x += drawChar(g, ch, x, y, fontIndex);
				else if (mode[fontIndex] == 1) {
					x += drawPackedChar(g, ch, x, y, fontIndex);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void drawStringAligned(Graphics g, String s, int x, int y,
			int w, int h, int align, int fontIndex) {
		// Centres the font height inside h. With h 20 and a height of 11 this gives y + 4, and the
		// odd-height step below adds 1, making y + 5.
		int y2 = y + (h - charHeight[fontIndex]) / 2;
		if ((charHeight[fontIndex] % 2) > 0) // Correction of image half point
			// problem
			y2 += 1;
		try {

			if (align == Graphics.HCENTER || align == Graphics.RIGHT) {
				int length = stringWidth(s, fontIndex);
				if (align == Graphics.HCENTER)
					x += w / 2 - length / 2;
				else if (align == Graphics.RIGHT)
					x -= length;
			}

			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);

				if (mode[fontIndex] == 0)
					x += drawChar(g, ch, x, y2, fontIndex);
				else if (mode[fontIndex] == 1) {
					x += drawPackedChar(g, ch, x, y2, fontIndex);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Text narrower than w draws as usual. Wider text is clipped to x..x+w. When scrollPos is
	 * positive it is drawn twice, one period of tw+scrollSeparation apart, so it loops like a
	 * ticker. The old clip is restored afterwards.
	 */
	public final void drawMarquee(Graphics g, String s, int x, int y, int w,
			int align, int fontIndex, int scrollPos, int scrollSeparation,
			int textXOffset) {
		// The test is tw >= w, so text exactly as wide as the box is also clipped and scrolled.
		int tw = stringWidth(s, fontIndex);

		if (tw >= w) {
			int oldX = g.getClipX();
			int oldY = g.getClipY();
			int oldW = g.getClipWidth();
			int oldH = g.getClipHeight();

			// Only the horizontal clip is narrowed; the vertical clip stays as it was.
			g.setClip(x, oldY, w, oldH);

			if (scrollPos > 0) {
				int actualScrollWidth = tw + scrollSeparation;

				for (int i = 0; i < 2; i++) {
					// Example: x 10, textXOffset 0, tw 80, scrollSeparation 20 and scrollPos 130
					// give a period of 100 and copies at 10 - 30 = -20 and 80. The second copy
					// fills the gap as the first moves out of the box.
					int actualScrollPosition = (x + textXOffset)
							- (scrollPos % actualScrollWidth)
							+ (i * actualScrollWidth);
					drawString(g, s, actualScrollPosition, y, w,
							Graphics.LEFT, fontIndex);
				}
			} else {
				drawString(g, s, x + textXOffset, y, w, Graphics.LEFT,
						fontIndex);
			}

			g.setClip(oldX, oldY, oldW, oldH);
		} else {
			drawString(g, s, x, y, w, align, fontIndex);
		}
	}

	private int drawChar(Graphics g, char c, int x, int y, int fontIndex) {
		if (isSpace(c)) {
			return spaceWidth[fontIndex];
		}

		// indexOf searches the charset linearly for each character drawn.
		int index = charset[fontIndex].indexOf(c);
		if (index >= 0) {
			// Glyphs sit in rows that are columns pixels wide. The character's offset gives its
			// source x by remainder and its row by quotient, and the row times the height gives
			// its source y.
			g.drawRegion(



					images[fontIndex],
					charOffsets[fontIndex][index] % columns[fontIndex],
					0
							+ (charOffsets[fontIndex][index] / columns[fontIndex])
							* charHeight[fontIndex], charWidths[fontIndex][index],
					charHeight[fontIndex], Sprite.TRANS_NONE, x, y,
					Graphics.TOP | Graphics.LEFT);

			return charWidths[fontIndex][index] + spacing[fontIndex];
		}

		return 0;
	}

	private int drawPackedChar(Graphics g, char c, int x, int y, int fontIndex) {
		if (isSpace(c)) 
		{
			return spaceWidth[fontIndex];
		}
		int index = charset[fontIndex].indexOf(c);
		if (index >= 0) {
			// glyphData begins with a two-byte entry for each charset character, and that entry
			// points to the glyph's rectangle list.
			int entry = index * 2;
			// offset of the glyph's rectangle list, stored as two 7-bit bytes
			int list = (glyphData[fontIndex][entry] << 7)
					+ glyphData[fontIndex][entry + 1];
			// The first byte of the list is the rectangle count. Rectangles start two bytes later
			// and take two bytes each.
			for (int k = 0; k < glyphData[fontIndex][list]; k++) 
			{
				
				int rect = list + 2 + k * 2;
				int width = NIBBLE_MASK & glyphData[fontIndex][rect];
				int height = NIBBLE_MASK & glyphData[fontIndex][rect + 1];

				// High nibbles give the offset from x and y; low nibbles give the width and
				// height. Bytes 0x23 and 0x14 fill a 3 by 4 rectangle at x+2, y+1.
				g.fillRect(((glyphData[fontIndex][rect] >> NIBBLE_SHIFT) & NIBBLE_MASK) + x,
						((glyphData[fontIndex][rect + 1] >> NIBBLE_SHIFT) & NIBBLE_MASK)
								+ y, width, height);
			}
			return charWidths[fontIndex][index] + spacing[fontIndex];
		}
		return 0;
	}

	public final int stringWidth(String s, int fontIndex) {
		int w = 0;
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Spaces add only the space width, with no character spacing.
				if (isSpace(c)) {
					w += spaceWidth[fontIndex];
				} else {
					w += charWidths[fontIndex][charset[fontIndex].indexOf(c)]
							+ spacing[fontIndex];
				}
			}
			// Spacing was added after every non-space character, so one spacing is removed to drop
			// the trailing gap. For "ab" with widths 4 and 5 and spacing 1: 4+1+5+1-1 = 10. An
			// empty string returns minus the spacing.
			w -= spacing[fontIndex];
		} catch (Exception e) {
		}

		return w;
	}

	/**
	 * This method fixes a word that is too long to wrap by inserting "- " in
	 * the correct place so that the word can be split over lines.
	 * 
	 * @param input
	 *            the string to wrap
	 * @param width
	 *            the maximum wanted line length
	 * @param fontIndex
	 *            the font to measure with
	 * 
	 * @return the string with the words too long to wrap corrected.
	 */
	private String fixUnsplittableWords(String input, int width, int fontIndex) {
		try {
			// charIndex marks where the current word starts.
			int charIndex = 0;
			for (int i = 0; i < input.length(); i++) {
				// Only words followed by a space or newline are measured. A final word with
				// nothing after it is not checked here.
				if (input.charAt(i) == ' ' || input.charAt(i) == '\n') {
					String sub = input.substring(charIndex, i);

					if (stringWidth(sub, fontIndex) >= width) {
						int iLimit = charIndex;
						// Grows the prefix until the prefix plus "- " reaches the width, then
						// steps back one character so that the prefix plus the hyphen stays under
						// the width.
						while (stringWidth(input.substring(charIndex, iLimit)
								+ "- ", fontIndex) < width) {
							iLimit++;
						}
						iLimit--; // and one step back to let it fit perfectly.
						// The inserted "- " ends the first part with a hyphen and makes the rest a
						// new word after a space. Resetting i to charIndex rescans from the split,
						// so the rest is checked again.
						input = input.substring(0, iLimit) + "- "
								+ input.substring(iLimit);
						i = charIndex;
					} else {
						charIndex = i + 1; // step over the space
					}
				}
			}
		} catch (Exception e) {
			// On failure the error is printed and shown in an alert that stays until dismissed.
			// The input is returned as it stood when the failure happened.
			System.out.println("fixUnsplittableWords error:" + " : " + e);
			String message = "fixUnsplittableWords error:" + " : " + e;
			Alert error = new Alert("Error", message, null, AlertType.INFO);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(GameScreen.getMidlet()).setCurrent(error);
			e.printStackTrace();
		}
		return input;

	}

	public final String[] wrapText(String source, int wrapWidth, int fontIndex,
			int maxLines) {
		int totalRows = 0;
		String out[] = null;
		// Splitting long words first gives the space-based breaking below a place to break inside
		// them.
		String text = fixUnsplittableWords(source, wrapWidth, fontIndex);

		try {
			// Null or empty text returns null, not an empty array.
			if (text != null && !text.equals("")) {
				// If the text needs more than maxLines rows, the array overflows; the exception is
				// caught and null is returned.
				wrapBuffer = new String[maxLines];
				int offset = 0;
				int lastSpace = 0;
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
						if (text.charAt(i) == '\n') {
							String sub = text.substring(offset, i);
							// When the text up to this separator is too wide, the row ends at the
							// previous separator, lastSpace, and the next row starts just after
							// it.
							if (stringWidth(sub, fontIndex) >= wrapWidth) {
								wrapBuffer[totalRows++] = text.substring(offset,
										lastSpace);
								offset = lastSpace + 1;
							}

							// A newline always closes the current row, even a short one.
							wrapBuffer[totalRows++] = text
									.substring(offset, i);
							offset = i + 1;

						} else {
							String sub = text.substring(offset, i);
							if (stringWidth(sub, fontIndex) >= wrapWidth) {
								wrapBuffer[totalRows++] = text.substring(offset,
										lastSpace);
								offset = lastSpace + 1;
							}

						}

						// lastSpace records this separator as the break point for the next width
						// check.
						lastSpace = i;
					}
				}
				// Whatever follows the last separator gets the same width check before it becomes
				// the final row.
				String t = text.substring(offset);
				if (stringWidth(t, fontIndex) >= wrapWidth) {
					wrapBuffer[totalRows++] = text.substring(offset, lastSpace);
					offset = lastSpace + 1;
				}

				wrapBuffer[totalRows++] = text.substring(offset);

				// The result is trimmed to the number of rows actually used.
				out = new String[totalRows];
				System.arraycopy(wrapBuffer, 0, out, 0, out.length);
			}
		} catch (Exception e) {
		}
		return out;
	}

	public static int getCharHeight(int fontIndex) {
		return charHeight[fontIndex];
	}

	private static boolean isSpace(char c) {
		// 160 is the no-break space, which is measured and drawn like an ordinary space.
		if (c == ' ' || c == 160) {
			return true;
		}

		return false;
	}

	private byte[] loadResource(String filename) {
		filename = GameScreen.resolvePath(filename);
		byte[] result = null;

		InputStream stream = null;
		// Reads in 256-byte chunks until read returns 0 or -1, collecting everything into one
		// array.
		byte temp[] = new byte[256];

		try {
			stream = getClass().getResourceAsStream(filename);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int count = 0;
			while ((count = stream.read(temp)) > 0) {
				buffer.write(temp, 0, count);
			}

			result = buffer.toByteArray();
		} catch (Exception ignored) {
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception ignored) {
			}
		}

		// Null when the resource is missing or reading fails.
		return result;
	}

	/**
	 * Leaves the shared tables untouched, unlike the int constructor.
	 */
	public BitmapFont() {
	}
}
