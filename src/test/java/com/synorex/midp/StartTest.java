package com.synorex.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Start: splash, sound prompt, theme picker, main menu (grid and list form), quit. */
public class StartTest {
	private static final int GREEN_ICON = 0x4caf50, RED_ICON = 0xd04a4a, TITLE = 0xe8b04a;
	/** background_tile_middle of Theme_0..2, drawn under the header of every list screen */
	private static final int[] HEADER = { 0x7a4e26, 0x4a6a9c, 0x3a7f79 };
	private Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private int cursor() {
		return ((Number) p.game("menuCursor")).intValue();
	}

	private int num(String field) {
		return ((Number) p.game(field)).intValue();
	}

	private Object ps(String field) throws Exception {
		return Phone.get(p.gameClass("PuzzleScreen"), field);
	}

	/** A touch held over one frame, as a finger gives; the grid menu reads it in update(). */
	private void press(int x, int y) throws Exception {
		Object canvas = Phone.get(p, "screen");
		Phone.invoke(canvas, "pointerPressed", x, y);
		p.frames(1);
		Phone.invoke(canvas, "pointerReleased", x, y);
	}

	/** Opens a screen the way every caller does: target, origin, then the loading state 3. */
	private void open(int target, int origin) throws Exception {
		Class<?> ps = p.gameClass("PuzzleScreen");
		Phone.set(ps, "targetScreen", (byte) target);
		Phone.set(ps, "originScreen", (byte) origin);
		Phone.invoke(p.handler(), "changeScreen", (byte) 3, false);
	}

	@Test
	public void firstRunGoesThroughSoundPromptAndThemePickerASecondRunStraightToTheMenu() throws Exception {
		p.start().frames(5);
		assertEquals(p.props.get("MIDlet-Version"), p.game("versionText"));
		int logo = pixel(p.paint(), 120, 144);
		assertTrue("logo fading in", logo != 0 && (logo >> 16) < 0xc8);
		p.key(Phone.FIRE).until(14);
		assertEquals(0, num("originScreen"));
		Image prompt = p.paint();
		assertEquals(GREEN_ICON, pixel(prompt, 10, 310));
		assertEquals(HEADER[0], pixel(prompt, 200, 40));
		p.key(Phone.FIRE).until(27);
		p.key(Phone.DOWN).frames(1);
		assertEquals((byte) 1, ps("theme"));
		assertEquals("theme 1 art at once", HEADER[1], pixel(p.paint(), 200, 40));
		p.key(Phone.FIRE).until(4);
		assertFalse("grid form at 240x320", (Boolean) p.game("gridTooLarge"));
		Image menu = p.paint();
		assertEquals(TITLE, pixel(menu, 120, 5));
		assertEquals(GREEN_ICON, pixel(menu, 10, 310));
		assertEquals(RED_ICON, pixel(menu, 230, 310));

		p.restart().key(Phone.FIRE).until(14);
		assertEquals("theme kept", HEADER[1], pixel(p.paint(), 200, 40));
		p.key(Phone.FIRE).frames(1);
		assertEquals("no theme picker once KEN_KEN_SETTINGS exists", 4, num("targetScreen"));
		p.until(4);
	}

	@Test
	public void splashSkipsOnTheLeftSoftKeyAndQuitsOnClear() throws Exception {
		p.start().frames(2).key(Phone.SOFT_LEFT).frames(1);
		assertEquals(14, num("targetScreen"));
		p.until(14);
		p = new Phone();
		p.start().frames(2).key(-8).frames(1);
		assertTrue(p.isDestroyed());
	}

	@Test
	public void upAndDownSkipTheItemsNotShown() throws Exception {
		p.start().toMainMenu();
		for (int item : new int[] { 2, 3, 5, 6, 0 }) {
			p.key(Phone.DOWN).frames(1);
			assertEquals(item, cursor());
		}
		for (int item : new int[] { 6, 5, 3, 2, 0 }) {
			p.key(Phone.UP).frames(1);
			assertEquals(item, cursor());
		}

		// with a save in a slot and a more-games URL, CONTINUE and MORE GAMES are items too
		p = new Phone().prop("CAPCOM-GMG-Name", "GMG-URL").prop("GMG-URL", "http://localhost:8080/");
		p.start();
		Class<?> gs = p.gameClass("com.synorex.midp.GameScreen");
		Phone.invoke(gs, "writeRecord", 2, 3, new byte[12]);
		Phone.invoke(gs, "commitRecordStore", 2, ((String[]) ps("recordStoreNames"))[2]);
		p.toMainMenu();
		for (int item = 1; item <= 6; item++) {
			p.key(Phone.DOWN).frames(1);
			assertEquals(item, cursor());
		}
	}

	@Test
	public void tapsSelectThenOpenAndTheSoftKeysOpenTheQuitPrompt() throws Exception {
		p.start().toMainMenu();
		int x = num("boardX"), cell = num("cellSize");
		// HELP's cage is cells 2..4 of row 3; the menu is drawn half a cell up to clear the soft keys
		int helpX = x + 3 * cell + cell / 2, helpY = num("boardY") - cell / 2 + 3 * cell + 3;
		press(helpX, helpY);
		assertEquals(3, cursor());
		assertEquals("the tapped cage is lit", 0xf4, pixel(p.paint(), helpX, helpY) >> 16);
		press(helpX, helpY);
		p.until(10).key(Phone.SOFT_RIGHT).until(4);

		p.tap(230, 310).frames(1);
		assertEquals(4, num("originScreen"));
		p.until(14).key(Phone.DOWN).frames(1).key(Phone.FIRE).until(4); // NO
		assertFalse(p.isDestroyed());
		press(x + 3 * cell, num("boardY") - cell / 2 + 6 * cell + cell / 2); // QUIT, row 6
		assertEquals("QUIT", ((String[]) p.game("menuText"))[cursor()]);
		p.key(Phone.FIRE).until(14).tap(10, 310).frames(1); // YES on the left soft key
		assertTrue(p.isDestroyed());
	}

	@Test
	public void theMenuIsAListWhenTheGridDoesNotFit() throws Exception {
		p.start().toMainMenu();
		Phone.invoke(p.handler(), "sizeChanged", 320, 240);
		p.frames(1);
		assertTrue((Boolean) p.game("gridTooLarge"));
		Object list = p.game("activeMenu");
		assertArrayEquals(new String[] { "PLAY", "SETTINGS", "HELP", "ABOUT", "QUIT" }, (String[]) Phone.get(list, "items"));
		p.tap(160, 178).frames(1); // the QUIT row: select, then confirm
		assertEquals((byte) 4, Phone.get(list, "selectedIndex"));
		p.tap(160, 178).frames(1);
		assertEquals("quit prompt", 14, num("targetScreen"));
		p.until(14).key(Phone.SOFT_RIGHT).until(4);

		// a phone too short for the grid from the start
		p = new Phone();
		p.start();
		Phone.set(p.gameClass("com.synorex.midp.GameScreen"), "screenHeight", 200);
		p.toMainMenu().key(Phone.FIRE).frames(1);
		assertEquals("PLAY opens the play menu", 16, num("targetScreen"));
	}

	@Test
	public void everyScreenOpensThroughTheLoadingStepInEachTheme() throws Exception {
		for (int theme = 0; theme < 3; theme++) {
			p.close();
			p = new Phone();
			p.start().key(Phone.FIRE).until(14).key(Phone.FIRE).until(27);
			for (int i = 0; i < theme; i++)
				p.key(Phone.DOWN).frames(1);
			p.key(Phone.FIRE).until(4);
			Class<?> gs = p.gameClass("com.synorex.midp.GameScreen");
			Phone.invoke(gs, "writeRecord", 2, 0, new byte[12]); // screen 6 lists filled slots
			Phone.invoke(gs, "commitRecordStore", 2, ((String[]) ps("recordStoreNames"))[2]);
			int[] screens = { 6, 7, 9, 10, 11, 12, 14, 16, 17, 20, 22, 23, 24, 25, 26, 27, 99, 4, 5, 21, 28, 15 };
			for (int s : screens) {
				open(s, s == 21 || s == 28 || s == 15 ? 5 : 4);
				// a loader that throws loses its frame and keeps state 3 longer; About's takes two
				p.frames(s == 11 ? 2 : 1);
				assertEquals("theme " + theme, s, p.screen());
				p.paint();
			}
		}
	}
}
