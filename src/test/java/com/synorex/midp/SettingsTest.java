/*
 * Checks the settings list on screen 9 through a simulated phone: switching sound, cycling the
 * style through three themes, and reset data behind a yes/no prompt. It also checks which tracks
 * the sound player starts as menus, boards and pauses come and go. track() reports what the first
 * player slot is playing, and every music assertion rests on it. Helpers move the main-menu cursor
 * or a list selection with DOWN and read fields by reflection, and restarts check what was stored.
 */
package com.synorex.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Settings (screen 9): sound, style, reset data; and the music that follows them. */
public class SettingsTest {
	/**
	 * Row indexes of the settings list, compared against the selected index by pick().
	 */
	private static final int SOUND = 0, STYLE = 1, RESET = 2, BACK = 3;
	/** background_tile_top.png of Theme_0..2, drawn across the top of the settings screen. */
	private static final int[] TILE = { 0x8C5A2B, 0x3C5A8C, 0x2F6F6A };
	/**
	 * Each test method gets its own instance, so each has its own Phone, ended by close().
	 */
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void soundSwitchesOffAndOnAndTheMenusFollow() throws Exception {
		p.start().toMainMenu();
		assertEquals("menu track of theme 0", 0, track());
		settings();
		assertEquals("leaving the menu stops its track", -1, track());
		// FIRE on the first row turns sound off: soundSetting becomes 0 and the row shows
		// strings()[34].
		p.key(Phone.FIRE).frames(3);
		assertEquals(0, ((Number) p.game("soundSetting")).intValue());
		assertEquals(strings()[35] + " " + strings()[34], items()[SOUND]);
		assertEquals(-1, track());
		pick(BACK).until(4).frames(3);
		assertEquals("nothing plays while sound is off", -1, track());

		// RIGHT turns sound back on and starts track 6 at once.
		settings().key(Phone.RIGHT).frames(1);
		assertEquals(strings()[35] + " " + strings()[33], items()[SOUND]);
		assertEquals("switching sound on plays track 6", 6, track());
		// Two LEFT presses leave sound on, with soundSetting 1.
		p.key(Phone.LEFT).frames(1).key(Phone.LEFT).frames(1);
		assertEquals(1, ((Number) p.game("soundSetting")).intValue());
		// Leaving settings resumes theme 0's menu track, 0.
		p.key(Phone.SOFT_RIGHT).until(4).frames(1);
		assertEquals(0, track());
		p.hide().frames(1);
		assertEquals("hidden: stopped", -1, track());
	}

	@Test
	public void styleCyclesThemesAndIsKeptWithSoundAfterARestart() throws Exception {
		p.start().toMainMenu();
		settings();
		int[] width = new int[3];
		// Starting from theme 0, four STYLE picks pass 1, 2, 0 and 1, so each theme is drawn and
		// measured and theme 1 stays set.
		for (int theme : new int[] { 1, 2, 0, 1 }) {
			pick(STYLE).frames(1);
			assertEquals(theme, theme());
			// The theme name comes from strings()[37 + theme], so entries 37, 38 or 39.
			assertEquals(strings()[36] + " " + strings()[37 + theme], items()[STYLE]);
			assertEquals(TILE[theme], pixel(p.paint(), 200, 5));
			// Indexed by theme, so the fourth pass overwrites width[1] with the same theme's
			// value.
			width[theme] = textWidth();
		}
		assertTrue("theme 1 spaces its main font wider", width[1] > width[0] && width[0] == width[2]);
		// Sound is turned off before leaving, so the restart checks both stored settings.
		pick(SOUND);
		p.key(Phone.SOFT_RIGHT).until(4).frames(1);
		assertEquals(-1, track());

		p.restart();
		assertEquals(1, theme());
		assertEquals("sound setting loaded", 0, ((Number) p.game("soundSetting")).intValue());
		p.toMainMenu().frames(1);
		assertEquals(1, track());
		assertEquals("fonts of theme 1 as after the switch", width[1], textWidth());
		assertEquals(TILE[1], pixel(settings().paint(), 200, 5));

		p.key(Phone.SOFT_RIGHT).until(4);
		toBoard();
		assertEquals("game track of theme 1", 4, track());
		assertNotNull("notebook grid overlay", p.game("gridImperfection"));
		assertNull("edge arrows are theme 0's", p.game("arrowImages"));
		p.key(Phone.SOFT_RIGHT).until(21);
		assertEquals("paused: stopped", -1, track());
	}

	@Test
	public void resetDataAsksFirstThenClearsProgressBestTimesAndSaves() throws Exception {
		p.start().toMainMenu();
		toBoard();
		byte[] answer = (byte[]) p.game("solution");
		int n = ((Number) p.game("gridSize")).intValue();
		// Cells are keyed in a snake: even rows left to right, odd rows right to left, so the DOWN
		// at each row's end lands on the next row's first cell. For n = 4, row 1 keys x = 3, 2, 1,
		// 0.
		for (int y = 0; y < n; y++) {
			for (int i = 0; i < n; i++) {
				int x = y % 2 == 0 ? i : n - 1 - i;
				// Just before the last digit, accumulatedTime is set to 65000 ms, which gives a
				// best time of 65 seconds stored as 0, 1, 5.
				if (y == n - 1 && i == n - 1) Phone.set(p.handler(), "accumulatedTime", 65000L);
				p.key('0' + answer[y * n + x]).frames(1);
				if (i < n - 1) p.key(y % 2 == 0 ? Phone.RIGHT : Phone.LEFT).frames(1);
			}
			p.key(Phone.DOWN).frames(1);
		}
		p.until(15).key(Phone.FIRE).until(20);
		assertEquals("puzzle 1 solved", 1, ((byte[]) p.game("completedBits"))[0]);
		assertEquals("best time 0:01:05", Arrays.toString(new byte[] { 0, 1, 5 }),
				Arrays.toString(Arrays.copyOf((byte[]) p.game("bestTimes"), 3)));
		// Opens the next puzzle and keys a digit so there is a game to save.
		p.key(Phone.FIRE).until(5).key('1').frames(1).key(Phone.SOFT_RIGHT).until(21);
		// Row 5 leads to the slot list on 7; FIRE saves into the first slot and returns to 21.
		pick(5).until(7).key(Phone.FIRE).until(21);
		// Row 9 leaves the game once 14 is confirmed.
		pick(9).until(14).key(Phone.FIRE).until(4);
		assertTrue("a save: continue shown", (Boolean) p.game("saveAvailable"));

		settings();
		pick(RESET).until(14);
		assertEquals("no is selected first", 1, state());
		p.key(Phone.FIRE).until(9).frames(1);
		assertNotNull("no keeps the save", savedSlot());
		// UP moves the prompt to yes, and the reset removes slot 0 of record store 2.
		pick(RESET).until(14).key(Phone.UP).frames(6).key(Phone.FIRE).until(9);
		assertNull(savedSlot());
		p.key(Phone.SOFT_RIGHT).until(4);
		assertFalse("save gone", (Boolean) p.game("saveAvailable"));

		p.restart().toMainMenu();
		assertFalse((Boolean) p.game("saveAvailable"));
		p.key(Phone.FIRE).until(16).key(Phone.FIRE).until(14); // the tutorial offer again
		p.key(Phone.DOWN).frames(6).key(Phone.FIRE).until(17).key(Phone.FIRE).until(20);
		assertEquals("cursor on puzzle 1 again", 0, ((Number) p.game("currentIndex")).intValue());
		assertEquals(0, ((byte[]) p.game("completedBits"))[0]);
		assertArrayEquals(new byte[3], Arrays.copyOf((byte[]) p.game("bestTimes"), 3));
	}

	@Test
	public void soundPlayerServesOneRequestPerFrame() throws Exception {
		p.start().toMainMenu();
		Object sound = p.game("soundPlayer");
		assertEquals(0, track());
		// play() only queues the request; update() serves it.
		Phone.invoke(sound, "play", (byte) 6);
		Phone.invoke(sound, "update");
		assertEquals("a request waits while its slot plays", 0, track());
		assertEquals(6, queue(sound));
		Phone.invoke(sound, "play", (byte) 63);
		assertEquals("one entry: the latest request replaces it", 63, queue(sound));
		Phone.invoke(sound, "update");
		assertEquals("63 stops all", -1, track());
		assertEquals(-1, queue(sound));
		Phone.invoke(sound, "play", (byte) 2);
		Phone.invoke(sound, "update");
		assertEquals("a track id loads and starts", 2, track());
		// 64 + 2 = 66 asks to stop track 2's slot.
		Phone.invoke(sound, "play", (byte) (64 + 2));
		Phone.invoke(sound, "update");
		assertEquals("64 + id stops that track's slot", -1, track());
		assertEquals(-1, queue(sound));
	}

	/** The track the game's player is playing, -1 when none is started. */
	private int track() throws Exception {
		Object sound = p.game("soundPlayer");
		Object player = ((Object[]) Phone.get(sound, "players"))[0];
		// 400 is the MMAPI Player.STARTED state; a null or unstarted player counts as nothing
		// playing.
		boolean started = player != null && ((Number) Phone.invoke(player, "getState")).intValue() == 400;
		return started ? ((byte[]) Phone.get(sound, "activeSound"))[0] : -1;
	}

	private Object savedSlot() throws Exception {
		// readRecord(2, 0) returns the first save slot, or null once it is cleared.
		return Phone.invoke(p.gameClass("com.synorex.midp.GameScreen"), "readRecord", 2, 0);
	}

	private static int queue(Object sound) throws Exception {
		return ((byte[]) Phone.get(sound, "queue"))[0];
	}

	private int theme() throws Exception {
		// theme is a static field of PuzzleScreen, so it is read from the class.
		return ((Number) Phone.get(p.gameClass("PuzzleScreen"), "theme")).intValue();
	}

	private int textWidth() {
		// Width of a fixed word in the game's font, whose spacing the theme sets.
		return ((Number) Phone.invoke(p.game("font"), "stringWidth", "SETTINGS", 1)).intValue();
	}

	private String[] strings() {
		return (String[]) p.game("strings");
	}

	private String[] items() throws Exception {
		return (String[]) Phone.get(p.game("activeMenu"), "items");
	}

	private int state() {
		return ((Number) Phone.invoke(p.game("activeMenu"), "getSelectedIndex")).intValue();
	}

	/** Main menu → settings. */
	private Phone settings() {
		// Main menu item 2, then waits for screen 9.
		return menu(2).until(9);
	}

	/** On the main menu: the cursor moved down to the item's cage, then FIRE. */
	private Phone menu(int item) {
		// At most eight DOWN presses; the cursor skips items not shown.
		for (int i = 0; i < 8 && ((Number) p.game("menuCursor")).intValue() != item; i++) p.key(Phone.DOWN).frames(1);
		return p.key(Phone.FIRE);
	}

	/** Moves a list's selection down to the item and chooses it. */
	private Phone pick(int item) {
		// At most 12 DOWN presses of 6 frames each; FIRE is pressed on whatever row was reached,
		// and the Phone is returned for chaining.
		for (int i = 0; i < 12 && state() != item; i++) p.key(Phone.DOWN).frames(6);
		return p.key(Phone.FIRE).frames(1);
	}

	/** Main menu → PLAY → PUZZLES (no tutorial) → APPRENTICE → the first unsolved puzzle. */
	private void toBoard() {
		menu(0).until(16).key(Phone.FIRE).frames(20);
		// 20 frames let the tutorial offer appear; DOWN picks its second row.
		if (p.screen() == 14) p.key(Phone.DOWN).frames(6).key(Phone.FIRE);
		p.until(17).key(Phone.FIRE).until(20).key(Phone.FIRE).until(5).frames(1);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Only the low 24 RGB bits are kept, dropping alpha.
		return rgb[0] & 0xFFFFFF;
	}
}
