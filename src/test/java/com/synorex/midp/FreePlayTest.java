/*
 * Exercises free play through a simulated Phone: the difficulty list, paging and tapping the
 * picker, loading a board from its data file, entering values and marks, erasing, undo and redo,
 * the message for a full but wrong board, recording best times, and cage borders. Time is
 * simulated by moving the handler's lastTime back, so the game's clock adds the gap on its next
 * frame. Touches go through hold, which keeps the pointer down across one frame because the game
 * reads it in update(). Coordinates are computed from the layout fields the game exposes, plus the
 * centre x of 120 and the soft-key band that starts at 320 - 20.
 */
package com.synorex.midp;

import static com.synorex.midp.Phone.DOWN;
import static com.synorex.midp.Phone.FIRE;
import static com.synorex.midp.Phone.LEFT;
import static com.synorex.midp.Phone.RIGHT;
import static com.synorex.midp.Phone.SOFT_RIGHT;
import static com.synorex.midp.Phone.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Free play: PLAY, PUZZLES, a difficulty, the puzzle picker, the board, the solved screen. */
public class FreePlayTest {
	/**
	 * Positions in the difficulty menu, reached by that many DOWN presses from the top in
	 * toPicker.
	 */
	private static final int APPRENTICE = 0, AMATEUR = 1, PROFESSIONAL = 2, MASTER = 3, GENIUS = 4;
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void pickerMovesByKeysAndTapsPagesAndOpensThePuzzle() throws Exception {
		toPicker(APPRENTICE);
		// page is the number of icons one picker page shows.
		int cols = num("columnCount"), page = cols * num("rowCount");
		assertEquals(0, num("currentIndex"));
		p.key(RIGHT).frames(1).key(DOWN).frames(1);
		// One RIGHT and one DOWN move the cursor one cell and one row, giving 1 + cols.
		assertEquals(1 + cols, num("currentIndex"));
		// The extra UP and LEFT at the top-left cell leave the cursor clamped at 0.
		p.key(LEFT).frames(1).key(UP).frames(1).key(UP).frames(1).key(LEFT).frames(1);
		assertEquals(0, num("currentIndex"));
		// the page-down arrow under the icons, then the page-up arrow above them; the last page
		// ends on the last row
		hold(120, 320 - 20 + 2);
		// The start of the last page, where it shows the final rowCount rows, capped at one page.
		// For example, 5 columns and 4 rows give (54/5 - 4)*5 = 30 and min(20, 30) = 20. The
		// cursor moves with the page.
		int last = Math.min(page, ((50 + cols - 1) / cols - num("rowCount")) * cols);
		assertEquals(last, num("firstCell"));
		assertEquals(last, num("currentIndex"));
		// a touch held on the arrow over two frames pages once: a key then moves the cursor
		Object canvas = Phone.get(p.midlet(), "canvas");
		// The pointer stays down across a frame and a key press, yet the page turns only once, so
		// RIGHT moves the cursor on to last + 1.
		Phone.invoke(canvas, "pointerPressed", 120, 320 - 20 + 2);
		p.frames(1).key(RIGHT).frames(1);
		Phone.invoke(canvas, "pointerReleased", 120, 320 - 20 + 2);
		assertEquals(last + 1, num("currentIndex"));
		// 36 + 28 + 2 = 66, which lands on the page-up arrow above the icons.
		hold(120, 36 + 36 * 78 / 100 + 2);
		assertEquals(0, num("firstCell"));
		Image picker = p.paint();
		assertEquals(0x8E8880, pixel(picker, icon(10))); // locked at rank 0
		assertEquals(0xD8CDBE, pixel(picker, icon(3))); // to do
		int[] third = icon(2);
		// The first tap selects icon 2 and stays on the picker (20); a second tap on the selected
		// icon opens the puzzle.
		hold(third[0], third[1]);
		assertEquals(2, num("currentIndex"));
		assertEquals(20, p.screen());
		hold(third[0], third[1]);
		p.until(5);
		assertEquals(2, num("currentIndex"));
		assertEquals(3, num("gridSize"));
	}

	@Test
	public void pickerRowsEndAboveTheSoftKeysUnderABannerTallerThanTheTopTile() throws Exception {
		toPicker(APPRENTICE);
		// A middle tile 60 px tall, then the picker is laid out again from initState 5; the bottom
		// edge of the last row must stay at or above y = 300.
		Phone.set(p.handler(), "backgroundTileMiddle", Image.createImage(40, 60));
		Phone.set(p.handler(), "initState", (byte) 5);
		Phone.invoke(p.handler(), "loadPuzzlePicker", true);
		int bottom = num("gridY") + num("rowCount") * (32 + num("gapY")) - num("gapY");
		assertTrue(bottom + " overlaps the soft keys", bottom <= 320 - 20);
	}

	@Test
	public void pickerShowsAPuzzleSavedInASlotAsInProgress() throws Exception {
		// The in-progress mark applies only to the difficulty of the save; in the picker, icon 3
		// shows the in-progress colour.
		openPuzzle(AMATEUR, 3);
		p.key('2').frames(1);
		Phone.invoke(p.handler(), "saveRecord", (byte) 2); // what the pause menu's SAVE writes
		p.restart().toMainMenu();
		toPicker(AMATEUR);
		assertEquals(0xE6C45A, pixel(p.paint(), icon(3)));
		p.key(SOFT_RIGHT).until(17).key(DOWN).frames(2).key(DOWN).frames(2).key(FIRE).until(20);
		assertEquals(0xD8CDBE, pixel(p.paint(), icon(3))); // the save is another difficulty's
	}

	@Test
	public void lockedPuzzleShowsItsMessageForFourSeconds() throws Exception {
		toPicker(AMATEUR);
		// Ten RIGHT presses reach index 10, which is locked at Amateur for rank 0.
		for (int i = 0; i < 10; i++) p.key(RIGHT).frames(1);
		p.key(FIRE).frames(1);
		String[] strings = (String[]) p.game("strings");
		// The message joins three entries of the string table with single spaces.
		assertEquals(strings[106] + " " + strings[114] + " " + strings[107], Phone.get(p.game("dialog"), "text"));
		assertEquals(1, num("mode"));
		// LEFT is held back while the message shows and takes effect once it clears, which moves
		// the cursor to 9.
		p.key(LEFT).frames(5);
		assertEquals(20, p.screen());
		assertEquals("keys wait while the message shows", 10, num("currentIndex"));
		// Moving lastTime back 4000 ms makes the four-second message expire on the next frame.
		Phone.set(p.handler(), "lastTime", (Long) p.game("lastTime") - 4000);
		p.frames(1);
		assertEquals(0, num("mode"));
		assertEquals(9, num("currentIndex"));
		p.key(FIRE).until(5);
		assertEquals(9, num("currentIndex"));
	}

	@Test
	public void rankUnlocksPuzzlesElevenToFiftyAndGenius() throws Exception {
		p.start().toMainMenu();
		// The rank is written to store 3 and read back after the restart.
		setRank(1);
		p.restart().toMainMenu();
		toPicker(APPRENTICE);
		Image picker = p.paint();
		// At rank 1, Apprentice puzzle 11 is to do and opens.
		assertEquals(0xD8CDBE, pixel(picker, icon(10)));
		for (int i = 0; i < 10; i++) p.key(RIGHT).frames(1);
		p.key(FIRE).until(5);
		assertEquals(10, num("currentIndex"));
		p.restart().toMainMenu();
		toPicker(AMATEUR);
		assertEquals(0x8E8880, pixel(p.paint(), icon(10)));
		p.restart().toMainMenu();
		// Genius stays greyed below rank 4: DOWN stops on Master
		toDifficulties();
		// Five DOWN presses never land on index 4.
		for (int i = 0; i < 5; i++) {
			p.key(DOWN).frames(1);
			assertNotEquals(4, ((Number) Phone.invoke(p.game("activeMenu"), "getSelectedIndex")).intValue());
		}
		setRank(4);
		p.restart().toMainMenu();
		toPicker(GENIUS);
		assertEquals(GENIUS, num("difficulty"));
		assertEquals(0xD8CDBE, pixel(p.paint(), icon(10)));
	}

	@Test
	public void boardLoadsThePuzzleFromItsDataFileAndStartsTheClock() throws Exception {
		openPuzzle(PROFESSIONAL, 4); // one whose clues hide their operators
		// Entry layout as decoded here. Byte 0 holds the grid size in its low nibble and, in its
		// high nibble, the operator flag (0 = hidden). Byte 1 is the cage count. Each cage then
		// takes two bytes, and each cell one byte.
		byte[] entry = entry("Professional", 4);
		int n = entry[0] & 15, cages = entry[1];
		assertEquals(5, num("gridSize"));
		assertEquals(0, entry[0] >> 4);
		assertEquals(false, p.game("showOperators"));
		short[][][] cellData = (short[][][]) p.game("cellData");
		assertEquals(cages, cellData.length);
		byte[] solution = new byte[n * n];
		boolean[] used = new boolean[4];
		for (int i = 0; i < n * n; i++) {
			// Cell byte: cage index in the upper five bits, answer in the low three.
			int b = entry[2 + 2 * cages + i] & 0xFF, cage = b >> 3;
			solution[i] = (byte) (b & 7);
			short[][] c = cellData[cage];
			// A cage's target is its first byte plus the upper six bits of its second byte as the
			// high byte; the low two bits are the operator. For example, second byte 0xA6 gives
			// (0xA4 >> 2) << 8 = 10496 and operator 2.
			assertEquals((entry[2 + 2 * cage] & 0xFF) | ((entry[3 + 2 * cage] & 0xFC) >> 2) << 8, c[0][0]);
			assertEquals(entry[3 + 2 * cage] & 3, c[1][0]);
			// cellData[k] holds the target, the operator, then one (x, y) pair per cell, so length
			// > 3 means two or more cells.
			used[c[1][0]] |= c.length > 3;
			boolean listed = false;
			for (int k = 2; k < c.length; k++) listed |= c[k][0] == i % n && c[k][1] == i / n;
			assertTrue(listed);
		}
		assertArrayEquals(solution, (byte[]) p.game("solution"));
		// the operators of the cages of two or more cells, listed once above the board
		String[] strings = (String[]) p.game("strings");
		String ops = "";
		// Operator strings 154..157 are joined in operator order, using only those that are used.
		for (int op = 0; op < 4; op++) ops += used[op] ? strings[154 + op] : "";
		assertEquals(ops, p.game("operatorsText"));
		p.frames(1);
		long played = (Long) p.game("accumulatedTime");
		// After 5000 ms is moved back, the next frame must add at least that to accumulatedTime.
		play(5000);
		p.frames(1);
		assertTrue((Long) p.game("accumulatedTime") >= played + 5000);
	}

	@Test
	public void cursorIsClampedFollowsTapsAndLightsItsCage() throws Exception {
		openPuzzle(AMATEUR, 0);
		p.key(UP).frames(1).key(LEFT).frames(1);
		assertEquals(0, num("cursorX") + num("cursorY"));
		// Five RIGHT/DOWN pairs on the 4×4 board stop at 3,3.
		for (int i = 0; i < 5; i++) p.key(RIGHT).frames(1).key(DOWN).frames(1);
		assertEquals(3, num("cursorX"));
		assertEquals(3, num("cursorY"));
		// a tap on the second cell of the first cage that has two or more
		short[][] cage = null;
		for (short[][] c : (short[][][]) p.game("cellData")) if (cage == null && c.length > 3) cage = c;
		// cage[3] is the second cell of the cage.
		int[] at = cell(cage[3][0], cage[3][1]);
		hold(at[0], at[1]);
		assertEquals(cage[3][0], num("cursorX"));
		assertEquals(cage[3][1], num("cursorY"));
		Image board = p.paint();
		// The tapped cell shows the cursor colour, and the other cells of its cage show the lit
		// colour. That makes length - 3 lit cells: the cell count minus the cursor cell.
		assertEquals(0xF7CF64, pixel(board, at));
		assertEquals(0xF4EFCF, pixel(board, cell(cage[2][0], cage[2][1])));
		int lit = 0;
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++) lit += pixel(board, cell(x, y)) == 0xF4EFCF ? 1 : 0;
		assertEquals(cage.length - 3, lit);
	}

	@Test
	public void numbersGoInByDigitKeysTheNumberBarAndItsButtons() throws Exception {
		openPuzzle(AMATEUR, 0);
		// Key 5 is ignored, so only the 3 enters history.
		p.key('3').frames(1).key('5').frames(1); // 5 is past a 4x4 grid's numbers
		assertEquals(3, board(0, 0));
		assertEquals(1, num("historyIndex"));
		// FIRE opens the number bar on entry 0 (input mode); two RIGHT presses reach entry 2, the
		// number 2, and entering it closes the bar.
		p.key(RIGHT).frames(1).key(FIRE).frames(1);
		assertEquals(true, p.game("toolbarActive"));
		p.key(RIGHT).frames(1).key(RIGHT).frames(1).key(FIRE).frames(1);
		assertEquals(2, board(1, 0));
		assertEquals(false, p.game("toolbarActive"));
		assertEquals(2, num("historyIndex"));
		// UP leaves the bar of a portrait screen without entering anything
		p.key(FIRE).frames(1).key(RIGHT).frames(1).key(UP).frames(1);
		assertEquals(false, p.game("toolbarActive"));
		assertEquals(2, board(1, 0));
		int[] at = cell(2, 0), four = button(4);
		hold(at[0], at[1]);
		hold(four[0], four[1]);
		assertEquals(4, board(2, 0));
		assertEquals(3, num("historyIndex"));
		// History slot 3 holds the packed board after the third entry.
		assertArrayEquals((byte[]) Phone.invoke(p.handler(), "packBoard"), ((byte[][]) p.game("history"))[3]);
	}

	@Test
	public void marksToggleAsCandidatesAndCrossOuts() throws Exception {
		openPuzzle(AMATEUR, 0);
		// Each * steps inputMode through 0, 1 and 2, then back to 0.
		p.key('3').frames(1).key('*').frames(1);
		assertEquals(1, num("inputMode"));
		p.key('2').frames(1).key('4').frames(1);
		assertEquals(0, board(0, 0)); // a mark takes the value away
		// Mark bit k-1 stands for number k: marks 2 and 4 give 0b1010, and a second 2 clears bit
		// 1.
		assertEquals(0b1010, marks("candidateMarks"));
		p.key('2').frames(1);
		assertEquals(0b1000, marks("candidateMarks"));
		assertEquals(0xC9C2B8, pixel(p.paint(), button(2)));
		assertEquals(0x8CCB86, pixel(p.paint(), button(4)));
		// In mode 2, 4 moves from candidate to cross-out and 1 is crossed out, giving excluded
		// 0b1001.
		p.key('*').frames(1).key('4').frames(1).key('1').frames(1);
		assertEquals(0, marks("candidateMarks"));
		assertEquals(0b1001, marks("excludedMarks"));
		assertEquals(0xE39A8E, pixel(p.paint(), button(4)));
		p.key('*').frames(1);
		assertEquals(0, num("inputMode"));
		// the bar's first entry and the mode button cycle the same way
		p.key(FIRE).frames(1).key(FIRE).frames(1);
		assertEquals(1, num("inputMode"));
		int[] mode = button(0);
		hold(mode[0], mode[1]);
		// The mode button steps 1 to 2, and 1 then toggles its cross-out bit off: 0b1001 becomes
		// 0b1000.
		assertEquals(2, num("inputMode"));
		p.key('1').frames(1);
		assertEquals(0b1000, marks("excludedMarks"));
	}

	@Test
	public void eraseTakesTheValueFirstThenTheMarks() throws Exception {
		openPuzzle(AMATEUR, 0);
		// This leaves candidate 1, cross-out 2 and value 3 in the first cell.
		p.key('*').frames(1).key('1').frames(1).key('*').frames(1).key('2').frames(1);
		p.key('*').frames(1).key('3').frames(1);
		assertEquals(3, board(0, 0));
		p.key('#').frames(1);
		assertEquals(0, board(0, 0));
		assertEquals(1, marks("candidateMarks"));
		assertEquals(2, marks("excludedMarks"));
		p.key('#').frames(1);
		assertEquals(0, marks("candidateMarks") + marks("excludedMarks"));
		// the bar's last entry (LEFT from the first wraps to it) and the erase button
		p.key('3').frames(1).key(FIRE).frames(1).key(LEFT).frames(1).key(FIRE).frames(1);
		assertEquals(0, board(0, 0));
		assertEquals(false, p.game("toolbarActive"));
		// On a 4×4 board, the erase button follows the four numbers at index 5.
		int[] erase = button(5);
		p.key('3').frames(1);
		hold(erase[0], erase[1]);
		assertEquals(0, board(0, 0));
	}

	@Test
	public void keysZeroAndEightUndoAndRedo() throws Exception {
		openPuzzle(AMATEUR, 0);
		p.key('1').frames(1).key(RIGHT).frames(1).key('2').frames(1);
		p.key('0').frames(1);
		assertEquals(0, board(1, 0));
		// The states are empty, after 1, and after 2. Three undos stop at the empty board, and
		// three redos stop at the latest state.
		p.key('0').frames(1).key('0').frames(1);
		assertEquals(0, board(0, 0));
		p.key('8').frames(1).key('8').frames(1).key('8').frames(1);
		assertEquals(1, board(0, 0));
		assertEquals(2, board(1, 0));
	}

	@Test
	public void fullButWrongBoardShowsItsMessageForThreeSeconds() throws Exception {
		openPuzzle(AMATEUR, 0);
		byte[] solution = (byte[]) p.game("solution");
		// last % 4 + 1 always differs from last when last is 1..4; for example, 4 gives 1.
		int last = solution[15], wrong = last % 4 + 1;
		// Fifteen answers leave the cursor at (2,3); RIGHT and a wrong value fill the last cell.
		solveWithKeys(15);
		p.key(RIGHT).frames(1).key('0' + wrong).frames(2);
		assertEquals(true, p.game("errorShown"));
		assertEquals(((String[]) p.game("strings"))[65], Phone.get(p.game("dialog"), "text"));
		assertEquals(0xF6E9C4, pixel(p.paint(), new int[] { 120, 160 }));
		p.key(LEFT).frames(5);
		// LEFT during the message leaves the cursor at x = 3.
		assertEquals("input waits for the message", 3, num("cursorX"));
		Phone.set(p.handler(), "errorShownTime", (Long) p.game("errorShownTime") - 3000);
		p.frames(1);
		assertEquals(false, p.game("errorShown"));
		assertEquals(5, p.screen());
		// the message comes once per filling: another wrong number does not bring it back, a
		// board emptied and filled again does
		p.key(RIGHT).frames(1).key('0' + (wrong % 4 + 1 == last ? last % 4 + 1 : wrong % 4 + 1)).frames(1);
		assertEquals(false, p.game("errorShown"));
		// Erasing the cell makes the board not full, so filling it again with a wrong value shows
		// the message again.
		p.key('#').frames(1).key('0' + wrong).frames(2);
		assertEquals(true, p.game("errorShown"));
		Phone.set(p.handler(), "errorShownTime", (Long) p.game("errorShownTime") - 3000);
		// With the message expired, the correct last value finishes the board, and within two
		// frames the screen is 3.
		p.key('0' + last).frames(2);
		assertEquals(3, p.screen());
	}

	@Test
	public void solvedPuzzleIsRecordedAndShownCompletedAfterARestart() throws Exception {
		openPuzzle(AMATEUR, 0);
		long taken = solveIn(75_000);
		assertTrue(taken >= 75_000);
		// 240*74/100 = 177 is the x of the sampled pixel, 20 px below smallMedalY.
		assertEquals(0xD4AF37, pixel(p.paint(), new int[] { 240 * 74 / 100, num("smallMedalY") + 20 }));
		p.key(FIRE).until(20);
		// After a solve, the picker's cursor moves on to the next puzzle.
		assertEquals(1, num("currentIndex"));
		assertCompleted(0, taken);
		p.restart().toMainMenu();
		toPicker(AMATEUR);
		assertCompleted(0, taken);
		assertEquals(1, num("currentIndex"));
	}

	@Test
	public void bestTimeIsReplacedOnlyByAFasterSolve() throws Exception {
		openPuzzle(AMATEUR, 0);
		long first = solveIn(75_000);
		p.key(FIRE).until(20).key(LEFT).frames(1).key(FIRE).until(5);
		// A 90 s solve keeps the 75 s best; the 60 s solve that follows replaces it.
		solveIn(90_000);
		p.key(FIRE).until(20);
		assertCompleted(0, first);
		p.key(LEFT).frames(1).key(FIRE).until(5);
		long faster = solveIn(60_000);
		p.key(FIRE).until(20);
		assertCompleted(0, faster);
	}

	@Test
	public void fiveByFivePuzzleSolvedByTapsWithAMarkAndAnErase() throws Exception {
		openPuzzle(PROFESSIONAL, 0);
		byte[] solution = (byte[]) p.game("solution");
		// On the 5×5 bar, the numbers take buttons 1..5 and erase takes button 6.
		int[] mode = button(0), erase = button(6);
		for (int i = 0; i < 25; i++) {
			int[] at = cell(i % 5, i / 5), value = button(solution[i]);
			hold(at[0], at[1]);
			if (i == 0) {
				// In the first cell: candidate mode, mark the answer, then two mode presses
				// complete the cycle back to values; the mark survives the value, as checked
				// below.
				hold(mode[0], mode[1]);
				hold(value[0], value[1]);
				hold(mode[0], mode[1]);
				hold(mode[0], mode[1]);
			}
			if (i == 12) {
				// In the middle cell, a wrong value is entered and erased before the answer.
				int[] other = button(solution[i] % 5 + 1);
				hold(other[0], other[1]);
				hold(erase[0], erase[1]);
			}
			hold(value[0], value[1]);
		}
		assertEquals(1 << solution[0] - 1, ((byte[]) p.game("candidateMarks"))[0]);
		p.until(15);
		// A tap on the left soft key at (20, 310) leaves the solved screen for the picker.
		p.tap(20, 310).until(20); // the left soft key
		assertEquals(PROFESSIONAL, num("difficulty"));
		assertEquals(0x74B06A, pixel(p.paint(), icon(0)));
	}

	@Test
	public void cageBordersAreBoldBetweenCagesOnly() throws Exception {
		openPuzzle(MASTER, 0);
		int n = num("gridSize"), c = num("cellSize"), x0 = num("boardX"), y0 = num("boardY");
		int[] cageOf = new int[n * n];
		short[][][] cages = (short[][][]) p.game("cellData");
		for (int k = 0; k < cages.length; k++)
			for (int j = 2; j < cages[k].length; j++) cageOf[cages[k][j][1] * n + cages[k][j][0]] = k;
		Image board = p.paint();
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				// One pixel past each inner line: the dark colour where the two cells are in
				// different cages, the light colour where they share one.
				if (x + 1 < n) assertEquals("right of " + x + "," + y, cageOf[y * n + x] != cageOf[y * n + x + 1] ? 0x201A14 : 0x9A8F84,
						pixel(board, new int[] { x0 + (x + 1) * c + 1, y0 + y * c + c / 2 }));
				if (y + 1 < n) assertEquals("below " + x + "," + y, cageOf[y * n + x] != cageOf[(y + 1) * n + x] ? 0x201A14 : 0x9A8F84,
						pixel(board, new int[] { x0 + x * c + c / 2, y0 + (y + 1) * c + 1 }));
			}
	}

	/** The picker shows the puzzle completed, with this best time (h, m, s) and its completion bit. */
	private void assertCompleted(int puzzle, long ms) {
		assertEquals(0x74B06A, pixel(p.paint(), icon(puzzle)));
		byte[] times = (byte[]) p.game("bestTimes");
		long s = ms / 1000;
		// For example, 75000 ms is 75 s, giving {0, 1, 15}.
		assertArrayEquals(new byte[] { (byte) (s / 3600), (byte) (s / 60 % 60), (byte) (s % 60) },
				new byte[] { times[3 * puzzle], times[3 * puzzle + 1], times[3 * puzzle + 2] });
		// Puzzle k's bit is bit k % 8 of byte k / 8.
		assertEquals(1, ((byte[]) p.game("completedBits"))[puzzle / 8] >> puzzle % 8 & 1);
	}

	private void openPuzzle(int difficulty, int puzzle) throws Exception {
		toPicker(difficulty);
		while (num("currentIndex") < puzzle) p.key(RIGHT).frames(1);
		while (num("currentIndex") > puzzle) p.key(LEFT).frames(1);
		p.key(FIRE).until(5);
	}

	/** Plays the open puzzle for ms, solves it with keys and returns the time the solved screen shows. */
	private long solveIn(long ms) throws Exception {
		play(ms);
		solveWithKeys(num("gridSize") * num("gridSize"));
		// until(15) waits for the solved screen before reading the recorded time.
		return (Long) p.until(15).game("accumulatedTime");
	}

	/** Enters the first count answers, in reading order, with the D-pad and digit keys. */
	private void solveWithKeys(int count) {
		byte[] solution = (byte[]) p.game("solution");
		int n = num("gridSize");
		// Cells are taken in reading order, so the cursor only ever moves down, while x is moved
		// either way.
		for (int i = 0; i < count; i++) {
			while (num("cursorY") < i / n) p.key(DOWN).frames(1);
			while (num("cursorX") < i % n) p.key(RIGHT).frames(1);
			while (num("cursorX") > i % n) p.key(LEFT).frames(1);
			p.key('0' + solution[i]).frames(1);
		}
	}

	/** Time going by on the board: the clock adds what passed since lastTime. */
	private void play(long ms) throws Exception {
		Phone.set(p.handler(), "lastTime", (Long) p.game("lastTime") - ms);
	}

	private int board(int x, int y) {
		// The board is indexed [x][y], while the mark arrays are flat, row by row.
		return ((byte[][]) p.game("board"))[x][y];
	}

	private int marks(String field) {
		return ((byte[]) p.game(field))[num("cursorY") * num("gridSize") + num("cursorX")];
	}

	private int[] cell(int x, int y) {
		int c = num("cellSize");
		return new int[] { num("boardX") + x * c + c / 2, num("boardY") + y * c + c / 2 };
	}

	/** Centre of the number bar's button k: 0 input mode, 1..N numbers, N+1 erase. */
	private int[] button(int k) {
		// Buttons are 25 px apart; with step / 2 = 12, the centre y is 320 - 20 - 12 = 288.
		int step = 28 - 3;
		return new int[] { 120 - num("toolbarWidth") / 2 + k * step + step / 2, 320 - 20 - step / 2 };
	}

	private int num(String field) {
		return ((Number) p.game(field)).intValue();
	}

	/** From the main menu: PLAY, PUZZLES (declining the first-visit tutorial offer), a difficulty. */
	private void toPicker(int difficulty) throws Exception {
		toDifficulties();
		for (int i = 0; i < difficulty; i++) p.key(DOWN).frames(2); // a menu reads a key once
		p.key(FIRE).until(20);
	}

	private void toDifficulties() throws Exception {
		if (p.midlet() == null) p.start().toMainMenu();
		// FIRE chooses PLAY (16), then PUZZLES. On a first visit the tutorial offer (14) appears,
		// and DOWN, FIRE declines it.
		p.key(FIRE).until(16).key(FIRE).frames(20);
		if (p.screen() == 14) p.key(DOWN).frames(1).key(FIRE);
		p.until(17);
	}

	/** A touch held for one frame, as a finger is: the board and the picker read it in update(). */
	private void hold(int x, int y) throws Exception {
		Object canvas = Phone.get(p.midlet(), "canvas");
		Phone.invoke(canvas, "pointerPressed", x, y);
		p.frames(1);
		Phone.invoke(canvas, "pointerReleased", x, y);
	}

	/** Centre of puzzle i's icon on the picker's current page. */
	private int[] icon(int i) {
		// +16 is half of the 32 px icon; k counts from the first cell on the page.
		int cols = num("columnCount"), step = 32 + num("gapX"), k = i - num("firstCell");
		return new int[] { num("gridX") + k % cols * step + 16, num("gridY") + k / cols * (32 + num("gapY")) + 16 };
	}

	private static int pixel(Image img, int[] xy) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, xy[0], xy[1], 1, 1);
		return px[0] & 0xFFFFFF;
	}

	/** The rank (KEN_KEN_PROGRESS [5]) saved as the academy saves it. */
	private void setRank(int rank) throws Exception {
		// Store 3 is loaded first so that only the rank changes before saving.
		Phone.invoke(p.handler(), "loadRecord", (byte) 3);
		Phone.set(p.handler(), "progress", (byte) rank);
		Phone.invoke(p.handler(), "saveRecord", (byte) 3);
	}

	/** Entry n of /resqvgas/DIFFICULTY/data, as the game's data files hold it. */
	private static byte[] entry(String difficulty, int n) throws Exception {
		try (DataInputStream in = new DataInputStream(FreePlayTest.class.getResourceAsStream("/resqvgas/" + difficulty + "/data"))) {
			// Each entry is prefixed with a 16-bit length, so n entries are skipped before entry n
			// is read.
			for (int i = 0; i < n; i++) in.skipBytes(in.readShort());
			byte[] e = new byte[in.readShort()];
			in.readFully(e);
			return e;
		}
	}
}
