/*
 * Checks saving by driving a simulated phone with key presses and frame steps. A game paused on
 * screen 21 is written into one of five slots of record store 2, listed by CONTINUE on screen 6,
 * and reopened from the list, the puzzle picker or an academy entry. The helpers at the bottom
 * wait for screen numbers, move a list's selection with DOWN and read game fields by reflection
 * through Phone. played() moves the game clock forward, so the stored times can be compared
 * exactly.
 */
package com.synorex.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Saving: pause SAVE into one of five slots, CONTINUE from the main menu, reopening from the lists. */
public class SaveTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Phone, which
	 * close() ends afterwards.
	 */
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void savesIntoAnEmptySlotAndAsksBeforeOverwritingWithNoFirst() throws Exception {
		p.start().toMainMenu();
		play(0, 0);
		p.key('1').frames(3);
		save(0);
		assertEquals(21, p.screen());
		byte[] first = slot(0);
		// A 3x3 record is 12 + 9 * 3 = 39 bytes, and byte 12 holds the 1 keyed into the first
		// cell.
		assertEquals(12 + 9 * 3, first.length);
		assertEquals(1, first[12]);

		// Back on the board, keying 2 changes the first cell, so an overwrite would show in byte
		// 12.
		p.key(Phone.SOFT_RIGHT).until(5).key('2').frames(3);
		save(0);
		assertEquals(14, p.screen());
		assertEquals("the overwrite prompt starts on no", 1, selected());
		// FIRE on the preselected no returns to the slot list on screen 7, and the stored bytes
		// stay as they were.
		p.key(Phone.FIRE).until(7);
		assertArrayEquals(first, slot(0));
		choose(0);
		// Choosing slot 0 again and pressing UP moves the prompt to yes, so the save goes through
		// and byte 12 becomes 2.
		p.until(14).key(Phone.UP).frames(10).key(Phone.FIRE).until(21);
		assertEquals(2, slot(0)[12]);
	}

	@Test
	public void continuesBothSavedPuzzlesAfterARestart() throws Exception {
		p.start().toMainMenu();
		assertEquals("CONTINUE is skipped while no slot is filled", 2, ((Number) p.key(Phone.DOWN).frames(3).game("menuCursor")).intValue());
		p.key(Phone.UP).frames(3);
		play(0, 2); // APPRENTICE puzzle 3, 3x3
		p.key('3').frames(3).key(Phone.RIGHT).frames(3).key('*').frames(3).key('1').frames(3).key('2').frames(3);
		// 62 * 60 + 3 = 3723 seconds.
		played(62 * 60 + 3);
		save(0);
		exitToMainMenu();
		play(3, 0); // MASTER puzzle 1, 6x6
		p.key('6').frames(3).key(Phone.DOWN).frames(3).key('*').frames(3).key('*').frames(3).key('5').frames(3);
		played(3 * 60 * 60 + 59 * 60 + 58);
		save(1);
		// Both mark arrays are kept from the 6x6 board to be compared after the restart.
		byte[] corner = (byte[]) p.game("candidateMarks"), center = (byte[]) p.game("excludedMarks");

		p.restart().toMainMenu();
		p.key(Phone.DOWN).frames(3).key(Phone.FIRE).until(6);
		String[] s = (String[]) p.game("strings");
		// A filled slot shows s[42], the puzzle number, today's date and the difficulty name; each
		// empty one shows s[40].
		assertEquals(Arrays.asList(s[42] + " 3: " + today() + " (" + s[113] + ")", s[42] + " 1: " + today() + " (" + s[116] + ")", s[40], s[40], s[40]),
				Arrays.asList(items()));
		choose(2); // an empty slot opens nothing
		p.frames(30);
		assertEquals(6, p.screen());

		choose(0);
		p.until(5);
		assertBoard(0, 2, 3, 62 * 60 + 3);
		assertEquals(1 << 0 | 1 << 1, ((byte[]) p.game("candidateMarks"))[1]); // marks 1 and 2
		exitToMainMenu();
		p.key(Phone.FIRE).until(6); // the cursor stayed on CONTINUE
		choose(1);
		p.until(5);
		assertBoard(3, 0, 6, 3 * 60 * 60 + 59 * 60 + 58);
		assertArrayEquals(corner, (byte[]) p.game("candidateMarks"));
		assertArrayEquals(center, (byte[]) p.game("excludedMarks"));
		// One DOWN on the 6-wide board reaches index 6; two '*' presses and then 5 set bit 4 of
		// excludedMarks there.
		assertEquals(1 << 4, center[6]); // mark 5
	}

	@Test
	public void thePickerReopensAPuzzleFromItsSaveWithTheMostTime() throws Exception {
		p.start().toMainMenu();
		play(0, 1);
		p.key('1').frames(3);
		played(100);
		save(0);
		p.key(Phone.SOFT_RIGHT).until(5).key('2').frames(3);
		played(200);
		save(2);
		// CLEAR is found by its text; after its prompt the board and clock start over, so slot 3
		// gets 50 seconds.
		choose(Arrays.asList(items()).indexOf(((String[]) p.game("strings"))[47])); // CLEAR: board and clock start again
		p.until(14).key(Phone.FIRE).until(5).key('3').frames(3);
		played(50);
		save(3);
		exitToMainMenu();
		play(1, 1); // the same number in another difficulty, with more time, is not a candidate
		played(5000);
		save(4);
		exitToMainMenu();

		// Slots 0, 2 and 3 hold APPRENTICE puzzle 2 with 100, 300 and 50 seconds; slot 2 has the
		// most.
		picker(0);
		Image shown = p.paint();
		// x and y sit two pixels inside the first icon, and one step (icon width plus gap) reaches
		// the next icon.
		int x = (Integer) p.game("gridX") + 2, y = (Integer) p.game("gridY") + 2, step = ((Image) p.game("completedPuzzleIcon")).getWidth() + (Integer) p.game("gapX");
		assertEquals("puzzle 2 in progress", 0xE6C45A, pixel(shown, x + step, y));
		assertEquals("puzzle 3 to do", 0xD8CDBE, pixel(shown, x + 2 * step, y));
		// RIGHT moves to puzzle 2, and FIRE opens slot 2 directly: 100 + 200 = 300 seconds, with
		// the 2 keyed last.
		p.key(Phone.RIGHT).frames(2).key(Phone.FIRE).until(5);
		assertEquals(2, ((Number) p.game("currentSlot")).intValue());
		assertEquals(2, ((byte[][]) p.game("board"))[0][0]);
		assertEquals(300, (Long) p.game("accumulatedTime") / 1000);
	}

	@Test
	public void anAcademyEntryWithASaveOpensAtOnceAndContinuesAsAcademy() throws Exception {
		p.start().toMainMenu();
		play(0, 0); // loads the progress record first: a first academy visit on a new phone breaks screen 24
		exitToMainMenu();
		p.key(Phone.FIRE).until(16);
		choose(2);
		p.frames(30);
		if (p.screen() == 14) choose(1);
		p.until(22).key(Phone.FIRE).until(23).key(Phone.FIRE).until(24).key(Phone.FIRE).frames(5).key(Phone.FIRE).until(5);
		p.key('1').frames(3);
		played(65);
		save(3);
		choose(itemCount() - 2); // LEAVE PUZZLE
		// After the prompt the game goes back to screen 24 instead of the main menu.
		p.until(14).key(Phone.FIRE).until(24);

		// Since this entry has a save, FIRE on 24 opens the board at once with the saved 1 and 65
		// seconds.
		p.key(Phone.FIRE).until(5);
		assertEquals(1, ((byte[][]) p.game("board"))[0][0]);
		assertEquals(65, (Long) p.game("accumulatedTime") / 1000);
		exitToMainMenu();
		if (((Number) p.game("mode")).intValue() == 1) p.key(Phone.FIRE).frames(3); // academy mode 1 left on: the menu shows its return box
		p.key(Phone.DOWN).frames(3).key(Phone.FIRE).until(6);
		String[] s = (String[]) p.game("strings");
		// An academy slot carries s[44] where a difficulty name would stand.
		assertEquals(s[42] + " 1: " + today() + " (" + s[44] + ")", items()[3]);
		choose(3);
		p.until(5);
		assertEquals(1, ((Number) p.game("mode")).intValue());
		assertEquals(1, ((byte[][]) p.game("board"))[0][0]);
	}

	/** From the main menu (cursor on PLAY): PLAY, PUZZLES (declining the tutorial), the difficulty, the puzzle. */
	private void play(int difficulty, int puzzle) throws Exception {
		picker(difficulty);
		for (int i = 0; i < puzzle; i++) p.key(Phone.RIGHT).frames(2);
		p.key(Phone.FIRE).until(5);
		assertNotNull(p.game("board"));
	}

	private void picker(int difficulty) throws Exception {
		// 30 frames give the tutorial offer time to appear on 14; its second row declines it.
		p.until(4).key(Phone.FIRE).until(16).key(Phone.FIRE).frames(30);
		if (p.screen() == 14) choose(1);
		p.until(17);
		choose(difficulty);
		p.until(20);
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Seconds of play pass: the clock's last reading is moved back, one frame adds it. */
	private void played(int seconds) throws Exception {
		// Moving lastTime back by seconds * 1000 ms makes the next frame count that time, so
		// played(100) adds 100 seconds to accumulatedTime.
		Phone.set(p.handler(), "lastTime", (Long) p.game("lastTime") - seconds * 1000L);
		p.frames(1);
	}

	/** Pause, SAVE, then the slot (an empty one saves and goes back to the pause menu). */
	private void save(int slot) throws Exception {
		p.key(Phone.SOFT_RIGHT).until(21);
		// SAVE is looked up by its text s[60] instead of a fixed row.
		choose(Arrays.asList(items()).indexOf(((String[]) p.game("strings"))[60]));
		p.until(7);
		choose(slot);
		// 30 frames cover both outcomes: back to the pause menu, or the overwrite prompt on 14.
		p.frames(30);
	}

	private void exitToMainMenu() throws Exception {
		if (p.screen() != 21) p.key(Phone.SOFT_RIGHT).until(21);
		// The last row leaves the game; confirming on 14 reaches the main menu, screen 4.
		choose(itemCount() - 1);
		p.until(14).key(Phone.FIRE).until(4);
	}

	private void assertBoard(int difficulty, int puzzle, int gridSize, int seconds) {
		assertEquals(difficulty, ((Number) p.game("difficultyIndex")).intValue());
		assertEquals(puzzle, ((Number) p.game("currentIndex")).intValue());
		byte[][] board = (byte[][]) p.game("board");
		assertEquals(gridSize, board.length);
		// The tests key the grid size into the first cell ('3' on 3x3, '6' on 6x6), so board[0][0]
		// equals it.
		assertEquals(gridSize, board[0][0]);
		assertEquals(seconds, (Long) p.game("accumulatedTime") / 1000);
	}

	private static String today() {
		Calendar c = Calendar.getInstance();
		// Day and month unpadded and the year as two digits, the form the slot labels use.
		return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", c.get(Calendar.YEAR) % 100);
	}

	/** Moves the current list to row i with DOWN and selects it with FIRE. */
	private void choose(int i) throws Exception {
		// At most 20 DOWN presses of 10 frames each; the assertion fails if row i was never
		// reached.
		for (int n = 0; n < 20 && selected() != i; n++) p.key(Phone.DOWN).frames(10);
		assertEquals(i, selected());
		p.key(Phone.FIRE).frames(1);
	}

	private int selected() throws Exception {
		return ((Number) Phone.get(p.game("activeMenu"), "selectedIndex")).intValue();
	}

	private int itemCount() throws Exception {
		return ((Number) Phone.get(p.game("activeMenu"), "itemCount")).intValue();
	}

	private String[] items() throws Exception {
		return (String[]) Phone.get(p.game("activeMenu"), "items");
	}

	private byte[] slot(int i) throws Exception {
		// records is static on GameScreen; index 2 is the record store holding the save slots.
		return ((byte[][][]) Phone.get(p.gameClass("com.synorex.midp.GameScreen"), "records"))[2][i];
	}
}
