/*
 * Checks the game's low-level pieces directly on a started Phone: the key-flag bitmasks and how
 * keyPressed sets them and consumeKeyFlag clears them, the string tables loaded at start,
 * BitmapFont measuring and wrapping, and the GameScreen record-store helpers. Game methods are
 * called with Phone.invoke and statics are read through gameClass, so the tests depend on the
 * exact field names, method names and parameter counts. The record-store test relies on restart
 * keeping this Phone's in-memory stores while reloading the game classes with fresh statics.
 */
package com.synorex.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** What the start rests on: key flags, string tables, bitmap fonts, record stores. */
public class RulesTest {
	/**
	 * A new Phone has empty record stores, which the record-store test counts on for a missing
	 * store.
	 */
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	private int mask(String name) throws Exception {
		// Key masks are static int fields of PuzzleScreen in the running instance.
		return (Integer) Phone.get(p.gameClass("PuzzleScreen"), name);
	}

	private boolean consume(int mask) {
		// Returns whether the flag was set and clears it, so a second call on the same mask
		// returns false.
		return (Boolean) Phone.invoke(p.handler(), "consumeKeyFlag", mask);
	}

	@Test
	public void eachKeySetsItsOwnFlagWhichIsReadOnce() throws Exception {
		p.start();
		String[] names = { "keyLeft", "keyRight", "keyUp", "keyDown", "keyFire", "keyStar", "keyPound",
				"keySoftLeft", "keyBack", "keyClear", "key0", "key1", "key2", "key3", "key4", "key5", "key6", "key7",
				"key8", "key9" };
		// Collects the masks seen so far: each must be a single bit and overlap none before it, so
		// twenty names need twenty distinct bits.
		int all = 0;
		for (String name : names) {
			int m = mask(name);
			assertEquals(name, 1, Integer.bitCount(m));
			assertEquals(name + " shares a bit", 0, all & m);
			all |= m;
		}
		// numberKeys[d] must hold the mask for digit d.
		int[] numberKeys = (int[]) Phone.get(p.gameClass("PuzzleScreen"), "numberKeys");
		for (int d = 0; d <= 9; d++)
			assertEquals(mask("key" + d), numberKeys[d]);

		// code pressed, flag set, key code the menus then see (UP 1 and DOWN 6 move a list)
		Object[][] presses = { { Phone.UP, "keyUp", 1 }, { Phone.DOWN, "keyDown", 6 }, { Phone.LEFT, "keyLeft", 2 },
				{ Phone.RIGHT, "keyRight", 5 }, { Phone.FIRE, "keyFire", -5 }, { Phone.SOFT_LEFT, "keySoftLeft", -6 },
				{ Phone.SOFT_RIGHT, "keyBack", -7 }, { -8, "keyClear", -8 }, { (int) '*', "keyStar", 42 },
				{ (int) '#', "keyPound", 35 }, { (int) '2', "key2", 50 }, { (int) '4', "key4", 52 },
				{ (int) '6', "key6", 54 }, { (int) '8', "key8", 56 }, { (int) '0', "key0", 48 } };
		// Each press must set exactly its own flag, so pressedKeys equals that one mask; '2' sets
		// key2, not keyUp.
		for (Object[] press : presses) {
			p.key((Integer) press[0]);
			int m = mask((String) press[1]);
			assertEquals("digits are never directions: " + press[1], m, p.game("pressedKeys"));
			assertEquals(press[2], p.game("lastKeyCode"));
			assertTrue(consume(m));
			assertFalse(consume(m));
		}

		// reading the right soft key also takes the clear key, except on the subscription screens
		p.key(-8);
		// Consuming keyBack after -8 also clears keyClear, leaving pressedKeys 0.
		assertTrue(consume(mask("keyBack")));
		assertEquals(0, p.game("pressedKeys"));
		// Forces screenState 48, one of the screens the exception covers, where -8 keeps its own
		// flag.
		Phone.set(p.gameClass("PuzzleScreen"), "screenState", (byte) 48);
		p.key(-8);
		assertFalse(consume(mask("keyBack")));
		assertTrue(consume(mask("keyClear")));
	}

	@Test
	public void stringTablesFillEveryIndexAndSkipWholeBlocks() throws Exception {
		// Running until screen 14 lets the string tables load.
		p.start().key(Phone.FIRE).until(14);
		String[] boot = ((String[][]) p.game("stringTable"))[0], text = (String[]) p.game("strings");
		// The text table has 160 entries and none may be null or empty.
		assertEquals(160, text.length);
		for (String s : boot)
			assertFalse(s == null || s.isEmpty());
		for (int i = 0; i < text.length; i++)
			assertFalse("text[" + i + "]", text[i] == null || text[i].isEmpty());

		Object canvas = p.game("canvas");
		String[] second = new String[80], past = new String[9];
		Phone.invoke(canvas, "loadStrings", second, "text", 1, 1, 80, true, -1); // skips the first block of 80
		assertArrayEquals(Arrays.copyOfRange(text, 80, 160), second);
		Phone.invoke(canvas, "loadStrings", past, "boot", 1, 0, 9, true, -1); // the table ends after 7
		// Where boot is shorter than 9, copyOf pads with null, so slots past the table's end must
		// stay null.
		assertArrayEquals(Arrays.copyOf(boot, 9), past);
	}

	@Test
	public void fontsMeasureTheirGlyphsWrapAtSpacesAndHoldEveryCharacterOfTheTexts() throws Exception {
		p.start().key(Phone.FIRE).until(14);
		Class<?> bf = p.gameClass("com.synorex.midp.BitmapFont");
		Object font = p.game("font");
		String[] text = (String[]) p.game("strings"), boot = ((String[][]) p.game("stringTable"))[0];
		// Glyph heights for fonts 0, 1 and 2.
		assertEquals(16, Phone.invoke(bf, "getCharHeight", 0));
		assertEquals(14, Phone.invoke(bf, "getCharHeight", 1));
		assertEquals(7, Phone.invoke(bf, "getCharHeight", 2));

		String charset = ((String[]) Phone.get(bf, "charset"))[1];
		int a = ((byte[][]) Phone.get(bf, "charWidths"))[1][0], b = ((byte[][]) Phone.get(bf, "charWidths"))[1][1];
		int spacing = ((byte[]) Phone.get(bf, "spacing"))[1], space = ((byte[]) Phone.get(bf, "spaceWidth"))[1];
		String ab = charset.substring(0, 2);
		assertTrue(a > 0 && b > 0);
		// Two glyphs measure their widths plus one spacing; a space between them adds its own
		// width too.
		assertEquals(a + spacing + b, Phone.invoke(font, "stringWidth", ab, 1));
		assertEquals(a + spacing + space + b, Phone.invoke(font, "stringWidth", ab.charAt(0) + " " + ab.charAt(1), 1));

		String word = "WORD";
		// One pixel wider than "WORD WORD", so exactly two words fit on a line.
		int w = (Integer) Phone.invoke(font, "stringWidth", "WORD WORD", 1) + 1;
		assertArrayEquals(new String[] { "WORD WORD", "WORD WORD" },
				(String[]) Phone.invoke(font, "wrapText", "WORD WORD WORD WORD", w, 1, 5));
		assertArrayEquals(new String[] { word, word }, (String[]) Phone.invoke(font, "wrapText", "WORD\nWORD", w, 1, 5));
		// a text ending in a newline; a last line as wide as the limit, measured to its last character
		assertArrayEquals(new String[] { word, "" }, (String[]) Phone.invoke(font, "wrapText", "WORD\n", w, 1, 5));
		// At w − 1 the limit equals the width of "WORD WORD", and the pair splits onto two lines.
		assertArrayEquals(new String[] { word, word }, (String[]) Phone.invoke(font, "wrapText", "WORD WORD", w - 1, 1, 5));
		// A help text wrapped at 216 must give several lines, each narrower than 216, that join
		// back with single spaces into the original.
		String[] help = (String[]) Phone.invoke(font, "wrapText", text[84], 216, 1, 40);
		assertTrue(help.length > 3);
		for (String line : help)
			assertTrue(line, (Integer) Phone.invoke(font, "stringWidth", line, 1) < 216);
		assertEquals(text[84], String.join(" ", help));

		// a character missing from a charset draws nothing and cuts stringWidth short
		String shown = String.join("", text) + String.join("", boot) + "QUIT Return KENKEN " + p.props.get("MIDlet-Version");
		for (int theme = 0; theme < 3; theme++) {
			// A fresh three-font BitmapFont loaded from each theme's folder; charset is static, so
			// after the loads it holds this theme's sets.
			Object f = bf.getDeclaredConstructor(int.class).newInstance(3);
			Phone.invoke(f, "load", 0, theme + "/fontlib_title", (byte) 2, (byte) 8, (byte) 16, (short) 0, (byte) 1);
			Phone.invoke(f, "load", 1, theme + "/fontlib_main", (byte) 1, (byte) 4, (byte) 14, (short) 0, (byte) 1);
			Phone.invoke(f, "load", 2, theme + "/fontlib_number", (byte) 1, (byte) 4, (byte) 7, (short) 0, (byte) 1);
			String[] sets = (String[]) Phone.get(bf, "charset");
			for (char c : shown.replace(" ", "").toCharArray())
				assertTrue("theme " + theme + " lacks '" + c + "'", sets[0].indexOf(c) >= 0 && sets[1].indexOf(c) >= 0);
			// The number font must hold the digits and every character of strings 154 to 157.
			for (char c : ("0123456789" + text[154] + text[155] + text[156] + text[157]).toCharArray())
				assertTrue("theme " + theme + " number font lacks '" + c + "'", sets[2].indexOf(c) >= 0);
		}
	}

	@Test
	public void recordStoresKeepEntriesAcrossARestart() throws Exception {
		p.start();
		Class<?> gs = p.gameClass("com.synorex.midp.GameScreen");
		// Store 4 named RULES does not exist yet in this Phone's empty record stores.
		assertFalse("a missing store does not load", (Boolean) Phone.invoke(gs, "loadRecordStore", 4, "RULES"));
		Phone.invoke(gs, "writeRecord", 4, 0, new byte[] { 1, 2, 3 });
		// Writes a single byte as entry 2, beside the array in entry 0.
		Phone.invoke(gs, "writeRecordByte", 4, 2, (byte) -7);
		Phone.invoke(gs, "commitRecordStore", 4, "RULES");

		// After the restart the statics are fresh, so nothing reads back until the store is
		// loaded.
		p.restart();
		gs = p.gameClass("com.synorex.midp.GameScreen");
		assertNull(Phone.invoke(gs, "readRecord", 4, 0));
		assertTrue((Boolean) Phone.invoke(gs, "loadRecordStore", 4, "RULES"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) Phone.invoke(gs, "readRecord", 4, 0));
		assertEquals((byte) -7, Phone.invoke(gs, "readRecordByte", 4, 2));
		assertNull("an empty entry stays empty", Phone.invoke(gs, "readRecord", 4, 1));

		// saving rewrites the whole store: an entry emptied since is gone after the next load
		Phone.invoke(gs, "writeRecord", 4, 0, null);
		Phone.invoke(gs, "commitRecordStore", 4, "RULES");
		p.restart();
		gs = p.gameClass("com.synorex.midp.GameScreen");
		assertTrue((Boolean) Phone.invoke(gs, "loadRecordStore", 4, "RULES"));
		// Entry 0, emptied before the last commit, stays empty after the reload, while entry 2 is
		// still there.
		assertNull(Phone.invoke(gs, "readRecord", 4, 0));
		assertNotNull(Phone.invoke(gs, "readRecord", 4, 2));
	}
}
