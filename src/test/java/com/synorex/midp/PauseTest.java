/*
 * Drives the real game through a Phone from the main menu into Apprentice free play, and checks
 * what the pause menu does to the board, move history, hints, clock, settings and music. Each test
 * starts a fresh game with toBoard or start, then mixes key presses with frames or until calls. No
 * loop thread runs unless startLoop is called, so time is moved by rewinding handler fields such
 * as lastTime and hintStartTime rather than by waiting. The helpers read game fields by name, and
 * pick walks the menu cursor down with DOWN keys, so they depend on the item order listed below.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The pause menu (21) on a puzzle in progress: its items, the hint menu (28), and what an
 * interruption does. Free play, Apprentice, puzzle 1 is 3x3 with the solution 2 3 1 / 1 2 3 / 3 1 2
 * (rows), and cell 2, (2,0), is a cage of its own. Items: 0 RESUME, 1 UNDO, 2 REDO, 3 HINT, 4 CLEAR,
 * 5 SAVE, 6 SOUND, 7 STYLE, 8 leave, 9 MAIN MENU (without HINT the ones after it move up by one).
 */
public class PauseTest {
	/**
	 * These indices hold for Apprentice free play only; menus without the hint item (Amateur, the
	 * tutorial) are indexed with literal numbers in their tests.
	 */
	private static final int RESUME = 0, UNDO = 1, REDO = 2, HINT = 3, CLEAR = 4, SOUND = 6, STYLE = 7, LEAVE = 8, MAIN_MENU = 9;
	/**
	 * Row-major answer for puzzle 1: index i is cell (i % 3, i / 3), matching cell(i).
	 */
	private static final byte[] SOLUTION = { 2, 3, 1, 1, 2, 3, 3, 1, 2 };
	/**
	 * A new Phone per test starts with empty record stores, so saved settings never pass from one
	 * test to the next.
	 */
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void resumeAndBackReturnToTheBoardAndTheClockOnlyRunsThere() throws Exception {
		toBoard(0);
		pause();
		// Rewinds the frame timer a minute while paused: if the clock counted menu time, the next
		// frame would add that minute to accumulatedTime.
		Phone.set(p.handler(), "lastTime", System.currentTimeMillis() - 60000L); // a minute in the menu
		p.frames(1);
		pick(RESUME).frames(1);
		assertEquals(5, p.screen());
		assertFalse(numberBar()); // the FIRE that chose RESUME stays in the menu
		assertCursor(0, 0);
		assertTrue(clock() < 60000L);
		// A two-second gap while on the board must, by contrast, reach the clock at the next
		// frame.
		Phone.set(p.handler(), "lastTime", System.currentTimeMillis() - 2000L);
		p.frames(1);
		assertTrue(clock() >= 2000L);
		pause();
		// SOFT_RIGHT on the pause menu acts as back, returning to the board.
		p.key(DOWN).frames(10).key(SOFT_RIGHT).frames(2);
		assertEquals(5, p.screen());
		assertCursor(0, 0); // so does the DOWN
	}

	@Test
	public void undoTwiceThenRedoOnceFollowTheMovesAndGreyWhenThereIsNothingToDo() throws Exception {
		toBoard(0);
		pause();
		// With no moves yet, both undo and redo are greyed.
		assertDisabled(true, UNDO, REDO);
		p.key(SOFT_RIGHT).until(5);
		enter(0, 0, 1);
		enter(1, 0, 2);
		enter(1, 1, 3);
		pause();
		assertDisabled(false, UNDO);
		assertDisabled(true, REDO);
		// After undoing the move at (1,1), the cursor is still on that cell.
		pick(UNDO).until(5).frames(1);
		assertCursor(1, 1);
		pause();
		pick(UNDO).until(5);
		// A second undo leaves only move 1, the 1 at (0,0).
		assertBoard(1, 0, 0, 0, 0, 0, 0, 0, 0);
		pause();
		assertDisabled(false, UNDO, REDO);
		pick(REDO).until(5);
		// Redo brings back move 2, the 2 at (1,0), row-major index 1.
		assertBoard(1, 2, 0, 0, 0, 0, 0, 0, 0);
		enter(2, 2, 1); // a new move drops what was left to redo
		pause();
		assertDisabled(true, REDO);
	}

	@Test
	public void historyKeepsTheLastFiveMovesDroppingTheOldest() throws Exception {
		toBoard(0);
		for (int v = 1; v <= 3; v++)
			enter(v - 1, 0, v); // moves 1-3
		for (int v = 1; v <= 3; v++)
			enter(v - 1, 1, v); // moves 4-6
		enter(0, 2, 1); // move 7
		// Seven moves but historyIndex stops at 5, because the history is capped and drops its
		// oldest entries.
		assertEquals(5, ((Number) p.game("historyIndex")).intValue());
		// Five undos walk back through every kept state; the greyed check fails as soon as one is
		// missing.
		for (int i = 0; i < 5; i++) {
			pause();
			assertDisabled(false, UNDO);
			pick(UNDO).until(5);
		}
		assertBoard(1, 2, 0, 0, 0, 0, 0, 0, 0); // after move 2: the start and move 1 were dropped
		pause();
		assertDisabled(true, UNDO);
	}

	@Test
	public void revealBlinksTheAnswerForThreeSecondsThenFillsItAndUsesAHint() throws Exception {
		toBoard(0);
		pause();
		// The hint item's label is string 61 followed by the hints left in brackets, 3 at the
		// start.
		assertEquals(((String[]) p.game("strings"))[61] + " (3)", item(HINT));
		// The hint menu (28) opens; its first item, taken with FIRE, reveals a cell.
		pick(HINT).until(28);
		p.key(FIRE).frames(1);
		assertEquals(5, p.screen());
		// hintCell is the row-major index of the cell the game chose.
		int cell = ((Number) p.game("hintCell")).intValue();
		Set<Integer> shown = new HashSet<Integer>();
		// Over twelve frames the chosen cell should blink, so the values seen are exactly {0, its
		// answer}.
		for (int i = 0; i < 12; i++) {
			p.frames(1);
			shown.add((int) cell(cell));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, (int) SOLUTION[cell])), shown);
		endHint();
		assertEquals(SOLUTION[cell], cell(cell));
		// A reveal costs one hint: 3 becomes 2.
		assertEquals(2, hintsLeft());
		pause();
		assertTrue(item(HINT).endsWith(" (2)"));
	}

	@Test
	public void checkErrorsFlagsTheWrongCellsClearsThemAfterThreeSecondsAndIsFreeWhenAllAreRight() throws Exception {
		toBoard(0);
		enter(0, 0, 1); // wrong, 2 is right
		enter(1, 0, 3); // right
		checkErrors();
		// Checking with a wrong cell present costs a hint, 3 to 2.
		assertEquals(2, hintsLeft());
		// Only cell 0 is flagged; cell 1 holds the right 3 and stays unflagged.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) p.game("hintCells"));
		assertBoard(1, 3, 0, 0, 0, 0, 0, 0, 0); // still shown, blinking red
		endHint();
		// Once the hint ends, the wrong 1 at cell 0 is cleared and the right 3 stays.
		assertBoard(0, 3, 0, 0, 0, 0, 0, 0, 0);
		// The cursor stays on (1,0), where the last digit was entered.
		assertCursor(1, 0);
		checkErrors(); // nothing wrong now: no hint is used
		// With nothing to flag, the game returns straight to the board with no hint active.
		assertEquals(5, p.screen());
		assertFalse((Boolean) p.game("hintActive"));
		assertEquals(2, hintsLeft());
	}

	@Test
	public void revealPicksAnEmptyOrWrongCellOutsideOneCellCagesAndFallsBackToThoseLast() throws Exception {
		toBoard(0);
		// Fills every cell except 2 and 4 with its answer.
		for (int i = 0; i < 9; i++)
			if (i != 2 && i != 4)
				enter(i % 3, i / 3, SOLUTION[i]);
		enter(1, 1, 3); // cell 4 wrong, cell 2 (its own cage) empty
		reveal();
		// Cell 4 is chosen although cell 2 is also empty: a one-cell cage is taken only when
		// nothing else is left.
		assertEquals(4, ((Number) p.game("hintCell")).intValue());
		endHint();
		// The reveal writes the answer 2 over the wrong 3.
		assertEquals(2, cell(4));
		// Only cell 2 is left now, so the fallback picks it.
		reveal();
		assertEquals(2, ((Number) p.game("hintCell")).intValue());
		endHint();
		assertBoard(SOLUTION);
		// Two reveals leave 3 − 2 = 1 hint.
		assertEquals(1, hintsLeft());
	}

	@Test
	public void theHintItemIsGreyedAtZeroAndOnlyOfferedInApprenticeFreePlay() throws Exception {
		toBoard(0);
		// Three reveals use up all three hints.
		for (int i = 0; i < 3; i++) {
			reveal();
			endHint();
		}
		pause();
		assertTrue(item(HINT).endsWith(" (0)"));
		assertDisabled(true, HINT);
		toBoard(1); // Amateur: no hint item, and RESUME in its place opens nothing else
		pause();
		// Without the hint item, index 3 is CLEAR, labelled with string 47.
		assertEquals(((String[]) p.game("strings"))[47], item(3));
		// Twenty frames after RESUME the board must still show, proving no other screen opened.
		pick(RESUME).frames(20);
		assertEquals(5, p.screen());
	}

	@Test
	public void clearAsksThenEmptiesTheBoardAndRestartsHistoryClockAndHints() throws Exception {
		toBoard(0);
		enter(0, 0, 1);
		p.key('*').frames(1).key('2').frames(1); // a pencil mark on (0,0)
		// A hint is spent so that its reset to 3 after clearing can be seen.
		reveal();
		endHint();
		// Adds five seconds to the clock so that the clear has time to reset.
		Phone.set(p.handler(), "lastTime", System.currentTimeMillis() - 5000L);
		p.frames(1);
		pause();
		// CLEAR asks first on the yes/no screen (14).
		pick(CLEAR).until(14);
		p.key(DOWN).frames(1).key(DOWN).frames(1).key(FIRE).frames(2); // no, yes, chosen
		assertEquals(5, p.screen());
		assertFalse(numberBar());
		assertBoard(0, 0, 0, 0, 0, 0, 0, 0, 0);
		assertCursor(0, 0);
		// Pencil marks are wiped along with the digits.
		assertArrayEquals(new byte[9], (byte[]) p.game("candidateMarks"));
		assertEquals(0, ((Number) p.game("historyIndex")).intValue());
		// The history restarts: index 0 and the slot after it emptied.
		assertNull(((byte[][]) p.game("history"))[1]);
		assertTrue(clock() < 1000L);
		// Clearing restores all three hints.
		assertEquals(3, hintsLeft());
	}

	@Test
	public void soundAndStyleChangeInPlaceAndAreSavedOnLeaving() throws Exception {
		toBoard(0);
		String[] strings = (String[]) p.game("strings");
		pause();
		// A header pixel sampled before the style changes, compared after STYLE is picked.
		int top = headerPixel();
		pick(SOUND).frames(1);
		assertEquals(21, p.screen());
		assertEquals(0, ((Number) p.game("soundSetting")).intValue());
		assertEquals(strings[35] + " " + strings[34], item(SOUND));
		p.key(RIGHT).frames(1).key(LEFT).frames(1); // on, then off again
		assertEquals(strings[35] + " " + strings[34], item(SOUND));
		// Picking STYLE sets theme 1 and relabels the item with strings 36 and 38.
		pick(STYLE).frames(1);
		assertEquals(1, theme());
		assertEquals(strings[36] + " " + strings[38], item(STYLE));
		assertNotEquals(top, headerPixel()); // the new style's art, at once
		p.key(SOFT_RIGHT).frames(1);
		assertEquals(5, p.screen());
		p.restart(); // the stored settings, read at start
		// Both settings survive the restart because leaving the menu stored them in this Phone's
		// record stores, which restart keeps.
		assertEquals(0, ((Number) p.game("soundSetting")).intValue());
		assertEquals(1, theme());
	}

	@Test
	public void leaveGoesBackToThePuzzleListAndMainMenuToTheMainMenuEachAfterAYes() throws Exception {
		toBoard(0);
		// A move is made so there is a game in progress to leave.
		enter(0, 0, 2);
		pause();
		pick(LEAVE).until(14);
		p.key(DOWN).frames(1).key(FIRE).until(21); // no
		pick(LEAVE).until(14);
		// Yes on the confirm goes to the puzzle list (20); FIRE there reopens the puzzle.
		p.key(FIRE).until(20);
		p.key(FIRE).until(5);
		pause();
		pick(MAIN_MENU).until(14);
		// MAIN MENU's yes lands on the main menu (4).
		p.key(FIRE).until(4);
	}

	@Test
	public void theTutorialGreysClearAndSaveAndLeavesToThePlayMenu() throws Exception {
		p.start().toMainMenu();
		// FIRE opens the play menu (16); its second item starts the tutorial, mode 2.
		p.key(FIRE).until(16).key(DOWN).frames(1).key(FIRE).until(5);
		assertEquals(2, ((Number) p.game("mode")).intValue());
		pause();
		assertDisabled(true, 3, 4); // CLEAR and SAVE, with no hint item before them
		pick(RESUME).frames(20);
		assertEquals(5, p.screen());
		pause();
		// In this shorter menu index 7 is leave; its yes returns to the play menu (16) with mode
		// 0.
		pick(7).until(14);
		p.key(FIRE).until(16);
		assertEquals(0, ((Number) p.game("mode")).intValue());
	}

	@Test
	public void hideNotifyDuringPlayPausesAndStopsTheMusicUntilResumed() throws Exception {
		toBoard(0);
		// A few frames let the music start.
		p.frames(5);
		assertEquals(Player.STARTED, music());
		// Hiding mid-game brings up the pause menu (21) on show, and the music stays stopped while
		// it is open.
		p.hide().frames(1).show().until(21).frames(10);
		assertNotEquals(Player.STARTED, music());
		// Resume starts the music again.
		pick(RESUME).frames(5);
		assertEquals(5, p.screen());
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void hideNotifyOnTheMainMenuShowsThePauseBoxWithOneReturn() throws Exception {
		p.start().toMainMenu().frames(5);
		assertEquals(Player.STARTED, music());
		p.hide().show().frames(5);
		// On the main menu a hide puts the game in mode 1, a pause box whose only item is Return.
		assertEquals(1, ((Number) p.game("mode")).intValue());
		assertArrayEquals(new String[] { "Return" }, (String[]) Phone.get(p.game("activeMenu"), "items"));
		assertNotEquals(Player.STARTED, music());
		p.key(FIRE).frames(5); // Return
		assertEquals(0, ((Number) p.game("mode")).intValue());
		assertEquals(Player.STARTED, music());
		p.key(FIRE).until(16); // the main menu answers again
	}

	@Test
	public void aStallOfOverTwoAndAHalfSecondsInTheLoopLeavesThePuzzlePaused() throws Exception {
		toBoard(0);
		// From here the game's own loop thread runs frames, so screens are awaited with waitFor
		// rather than until.
		p.startLoop();
		Object canvas = p.game("canvas");
		// Sets frameStart 2.6 s back, past the 2.5 s limit, up to three times while the board
		// still shows; the loop should treat the long frame as a stall and pause.
		for (int i = 0; i < 3 && p.screen() == 5; i++) {
			Phone.set(canvas, "frameStart", System.currentTimeMillis() - 2600L);
			Thread.sleep(300);
		}
		waitFor(21);
		// A stall pauses without marking the game hidden.
		assertFalse((Boolean) p.game("hidden"));
		int frame = ((Number) p.game("animFrame")).intValue();
		Thread.sleep(300);
		assertNotEquals(frame, ((Number) p.game("animFrame")).intValue()); // the loop goes on
		// SOFT_RIGHT resumes; the loop thread, not this one, must process it.
		p.key(SOFT_RIGHT);
		waitFor(5);
	}

	/** Fresh phone → free play at the given difficulty (0 Apprentice) → its first puzzle. */
	private void toBoard(int difficulty) throws Exception {
		// start() closes any running instance, so a second toBoard in one test starts over with
		// fresh statics but the same record stores.
		p.start().toMainMenu();
		p.key(FIRE).until(16).key(FIRE).frames(20);
		// The yes/no screen shows only on the first free-play pick.
		if (p.screen() == 14)
			p.key(DOWN).frames(1).key(FIRE); // the first pick offers the tutorial: no
		p.until(17);
		// One DOWN per difficulty step in the difficulty list (17).
		for (int i = 0; i < difficulty; i++)
			p.key(DOWN).frames(1);
		// The puzzle list (20), then its first puzzle on the board (5).
		p.key(FIRE).until(20).key(FIRE).until(5);
	}

	private void pause() {
		// SOFT_RIGHT on the board opens the pause menu (21).
		p.key(SOFT_RIGHT).until(21);
	}

	/** Moves the pause menu's cursor down to the item, as a player does, and confirms it. */
	private Phone pick(int item) {
		Object menu = p.game("activeMenu");
		// Up to 12 DOWN presses; after each, it runs up to 20 frames while the menu reports flag
		// 32, then reads the index again.
		for (int i = 0; i < 12 && ((Number) Phone.invoke(menu, "getSelectedIndex")).intValue() != item; i++) {
			p.key(DOWN).frames(1);
			for (int j = 0; j < 20 && (Boolean) Phone.invoke(menu, "hasFlag", (byte) 32); j++)
				p.frames(1);
		}
		// Fails here if the item could not be reached, for example when it is disabled.
		assertEquals(item, ((Number) Phone.invoke(menu, "getSelectedIndex")).intValue());
		// Returns the phone so that callers can chain until or frames.
		return p.key(FIRE).frames(1);
	}

	private void reveal() {
		pause();
		pick(HINT).until(28);
		// The hint menu's first item reveals.
		p.key(FIRE).frames(1);
	}

	private void checkErrors() {
		pause();
		pick(HINT).until(28);
		// The hint menu's second item checks errors.
		p.key(DOWN).frames(1).key(FIRE).frames(1);
	}

	/** Lets the hint's 3 seconds pass. */
	private void endHint() throws Exception {
		// Moving the start 3001 ms back puts the hint's 3-second span over at the next frame.
		Phone.set(p.handler(), "hintStartTime", System.currentTimeMillis() - 3001L);
		p.frames(1);
		assertFalse((Boolean) p.game("hintActive"));
		assertFalse(numberBar());
	}

	private void assertCursor(int x, int y) {
		assertEquals(x + "," + y, p.game("cursorX") + "," + p.game("cursorY"));
	}

	private boolean numberBar() {
		return (Boolean) p.game("toolbarActive");
	}

	/** Moves the board cursor with the D-pad and keys in the digit. */
	private void enter(int x, int y, int value) {
		// At most three steps per axis on the 3x3 board, each one chosen against the current
		// cursor position.
		for (int i = 0; i < 3 && ((Number) p.game("cursorX")).intValue() != x; i++)
			p.key(((Number) p.game("cursorX")).intValue() < x ? RIGHT : LEFT).frames(1);
		for (int i = 0; i < 3 && ((Number) p.game("cursorY")).intValue() != y; i++)
			p.key(((Number) p.game("cursorY")).intValue() < y ? DOWN : UP).frames(1);
		assertCursor(x, y);
		// Digit keys are their character codes, '0' + value.
		p.key('0' + value).frames(1);
	}

	private byte cell(int i) {
		// The board is indexed [x][y], so row-major i maps to x = i % 3, y = i / 3; i = 5 is
		// (2,1).
		return ((byte[][]) p.game("board"))[i % 3][i / 3];
	}

	private void assertBoard(byte... rowMajor) {
		byte[] now = new byte[9];
		for (int i = 0; i < 9; i++)
			now[i] = cell(i);
		assertArrayEquals(rowMajor, now);
	}

	/**
	 * Overload taking ints, so literal lists need no byte casts.
	 */
	private void assertBoard(int... rowMajor) {
		byte[] b = new byte[rowMajor.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) rowMajor[i];
		assertBoard(b);
	}

	private void assertDisabled(boolean greyed, int... items) {
		try {
			// disabledItems holds 1 for a greyed item and 0 otherwise.
			byte[] disabled = (byte[]) Phone.get(p.game("activeMenu"), "disabledItems");
			for (int i : items)
				assertEquals("item " + i, greyed ? 1 : 0, disabled[i]);
		} catch (Exception e) {
			// Wraps reflection failures so callers need not declare Exception.
			throw new IllegalStateException(e);
		}
	}

	private String item(int i) throws Exception {
		return ((String[]) Phone.get(p.game("activeMenu"), "items"))[i];
	}

	private int hintsLeft() {
		return ((Number) p.game("hintsLeft")).intValue();
	}

	private long clock() {
		return (Long) p.game("accumulatedTime");
	}

	private int theme() throws Exception {
		// theme is static on PuzzleScreen, read from the running instance's class.
		return ((Number) Phone.get(p.gameClass("PuzzleScreen"), "theme")).intValue();
	}

	private int headerPixel() {
		int[] px = new int[1];
		// Samples the middle of row 10 from a fresh paint.
		p.paint().getRGB(px, 0, 1, Phone.WIDTH / 2, 10, 1, 1);
		return px[0];
	}

	private int music() throws Exception {
		Player player = ((Player[]) Phone.get(p.game("soundPlayer"), "players"))[0];
		// Before the first player exists, reports UNREALIZED, so a check for STARTED fails.
		return player == null ? Player.UNREALIZED : player.getState();
	}

	/** Waits for the loop thread to show the screen, for up to 5 s. */
	private void waitFor(int screen) throws InterruptedException {
		// 100 polls of 50 ms give the 5 s limit.
		for (int i = 0; i < 100 && p.screen() != screen; i++)
			Thread.sleep(50);
		assertEquals(screen, p.screen());
	}
}
