/*
 * Drives the academy through a simulated Phone. Each test reaches a course's entry list by menu
 * keys, sometimes after first seeding the progress record store. It then fills each board with its
 * solution using the D-pad and digit keys, and checks game fields, record bytes and painted
 * pixels. seed must come before toCourse: once a midlet exists, toCourse skips start() and expects
 * the intro to have been seen.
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
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Academy (screens 22-26): courses of three lessons and an exam that raise the rank. */
public class AcademyTest {
	/**
	 * Exact 24-bit colours that pixel and shows compare against, since both drop the alpha byte
	 * before comparing.
	 */
	private static final int PHOTO01 = 0xB9C8D6, PHOTO02 = 0xE3C16F, MEDAL_APPRENTICE = 0xB87333;
	private static final int TO_DO = 0xD8CDBE, COMPLETED = 0x74B06A, LOCKED = 0x8E8880;
	/**
	 * JUnit builds a new instance for each test, so every test gets its own Phone, closed in
	 * close().
	 */
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void newPlayerTakesTheFirstCourseToTheNextRank() throws Exception {
		p.start().toMainMenu().key(FIRE).until(16).key(DOWN).frames(1).key(DOWN).frames(1).key(FIRE).until(14);
		assertEquals(22, num("originScreen")); // the tutorial offer, from the intro's place
		// DOWN then FIRE declines the tutorial offer and leads to the academy intro on screen 22.
		p.key(DOWN).frames(1).key(FIRE).until(22);
		assertTrue(shows(p.paint(), PHOTO01));
		p.key(FIRE).until(23);
		// A 1 marks a disabled course, so at rank 0 only the first course can be chosen.
		assertArrayEquals(new byte[] { 0, 1, 1, 1 }, disabled()); // courses above rank NOVICE
		p.key(FIRE).until(24);
		// Four entries: three lessons, each returning to the entry list (24), then the exam, which
		// goes on to the rank-up screen (25).
		for (int entry = 0; entry < 4; entry++) {
			assertEquals(entry, num("selectedEntry"));
			p.key(FIRE).frames(1);
			assertEquals(1, num("mode")); // the entry's intro text
			p.key(FIRE).until(5);
			assertEquals(5, num("difficultyIndex")); // /resqvgas/academy/data
			assertEquals(entry, num("currentIndex"));
			solve();
			p.until(15).key(FIRE).until(entry < 3 ? 24 : 25);
		}
		// Finishing course 0's exam raises the rank stored in progress from 0 to 1.
		assertEquals(1, num("progress"));
		Image rankUp = p.paint();
		assertTrue(shows(rankUp, PHOTO02) && shows(rankUp, MEDAL_APPRENTICE));
		p.key(FIRE).until(26).frames(1);
		assertEquals(0, num("mode")); // its text first
		p.key(FIRE).frames(1).key(DOWN).frames(1).key(FIRE).until(23); // NEXT COURSE
		assertArrayEquals(new byte[] { 0, 0, 1, 1 }, disabled());
		// After NEXT COURSE, the list opens on the course that was just unlocked.
		assertEquals(1, selected());
		p.key(FIRE).until(24);
		assertEquals(4, num("academyEntry"));

		// the rank opens Apprentice puzzles 11-50 in the free-play picker, not Amateur ones
		p.key(SOFT_RIGHT).until(23).key(SOFT_RIGHT).until(16).key(FIRE).until(17).key(FIRE).until(20);
		// Cell 10 is puzzle 11, which the new rank opens at Apprentice; after SOFT_RIGHT back to
		// the difficulties, DOWN moves to Amateur, where the same cell stays locked.
		assertEquals(TO_DO, pickerCell(10));
		p.key(SOFT_RIGHT).until(17).key(DOWN).frames(1).key(FIRE).until(20);
		assertEquals(LOCKED, pickerCell(10));
	}

	@Test
	public void entriesOpenOneAfterAnotherAndKeepTheirBestTime() throws Exception {
		toCourse(0);
		// With lesson 2 still locked, DOWN leaves the selection where it is.
		p.key(DOWN).frames(1);
		assertEquals(0, num("selectedEntry")); // lesson 2 is locked
		p.key(FIRE).frames(1).key(FIRE).until(5);
		// 65 s of play is 0 h, 1 min, 5 s, which gives the three bytes checked below.
		solve(65000L);
		p.until(15).key(FIRE).until(24);
		// The record holds three bytes per entry: entry 50+0 starts at 3 × 50 = 150.
		byte[] time = (byte[]) Phone.invoke(p.gameClass("com.synorex.midp.GameScreen"), "readRecord", 4, 0);
		assertArrayEquals(new byte[] { 0, 1, 5 }, Arrays.copyOfRange(time, 150, 153)); // 0:01:05 at 50+0
		assertEquals(1, num("lastOpenEntry"));
		assertEquals(1, num("selectedEntry"));
		p.key(DOWN).frames(1);
		// While lesson 3 is locked, the list cycles over only the two open entries.
		assertEquals(0, num("selectedEntry")); // wraps before the locked lesson 3
		p.key(UP).frames(1);
		assertEquals(1, num("selectedEntry"));
		assertEquals(COMPLETED, rowIcon(0));
		assertEquals(TO_DO, rowIcon(2));
	}

	@Test
	public void aCourseBelowTheRankRaisesItNoMoreAndTheRankIsKept() throws Exception {
		// Rank 1, with all four entries of course 0 done; that course is already below the rank.
		seed(1, 0, 4);
		toCourse(0);
		// With four entries done, the exam (index 3) is the last open entry.
		assertEquals(3, num("lastOpenEntry"));
		p.key(FIRE).frames(1).key(FIRE).until(5);
		solve();
		p.until(15).key(FIRE).until(24);
		// Solving course 0 again leaves progress at 1; it is neither raised nor lowered.
		assertEquals(1, num("progress"));
	}

	@Test
	public void theFourthRankOpensGeniusAndEndsAtTheMainMenu() throws Exception {
		// Rank 3, with the three lessons of course 3 done, so its exam is open.
		seed(3, 3, 3);
		toCourse(3);
		assertEquals(3, num("selectedEntry")); // the exam
		p.key(FIRE).frames(1).key(FIRE).until(5);
		solve();
		// After the rank-up screens, the second option on screen 26 leads to the main menu (4),
		// not to another course.
		p.until(15).key(FIRE).until(25).key(FIRE).until(26).key(FIRE).frames(1).key(DOWN).frames(1).key(FIRE).until(4);
		assertEquals(4, num("progress"));
		p.key(FIRE).until(16).key(FIRE).until(17);
		// Difficulty index 4 is no longer disabled in the picker's difficulty menu.
		assertEquals(0, disabled()[4]);
		while (selected() != 4)
			p.key(DOWN).frames(1);
		p.key(FIRE).until(20);
		assertEquals(4, num("difficulty"));
	}

	@Test
	public void anExamContinuedFromASaveStillRanksUp() throws Exception {
		seed(0, 0, 3);
		toCourse(0);
		p.key(FIRE).frames(1).key(FIRE).until(5);
		Phone.set(p.handler(), "currentSlot", (byte) 0);
		// Slot 0 and record 2 together store the exam in progress, so the next run can continue
		// it.
		Phone.invoke(p.handler(), "saveRecord", (byte) 2); // what picking slot 1 on the save screen does
		// After the restart, the main menu's second item leads to screen 6, and FIRE there loads
		// the saved board.
		p.restart().toMainMenu().key(DOWN).frames(1).key(FIRE).until(6).key(FIRE).until(5);
		solve();
		p.until(15).key(FIRE).until(25); // no course list seen in this run
		assertEquals(1, num("progress"));
	}

	/** PLAY, ACADEMY, NO to the tutorial offer, the intro unless seen, then the course's entries. */
	private void toCourse(int course) throws Exception {
		// midlet() is non-null only when seed has already started and restarted the phone.
		boolean introSeen = p.midlet() != null; // seeded
		if (!introSeen)
			p.start();
		p.toMainMenu().key(FIRE).until(16).key(DOWN).frames(1).key(DOWN).frames(1).key(FIRE).until(14);
		// Once the intro has been seen, the offer goes straight to the course list (23).
		p.key(DOWN).frames(1).key(FIRE).until(introSeen ? 23 : 22);
		if (!introSeen)
			p.key(FIRE).until(23);
		while (selected() != course)
			p.key(DOWN).frames(1);
		p.key(FIRE).until(24);
	}

	/** KEN_KEN_PROGRESS with a rank, the intro seen and the first entries of one course done, then a restart. */
	private void seed(int rank, int course, int done) throws Exception {
		p.start();
		Class<?> store = p.gameClass("com.synorex.midp.GameScreen");
		for (int r = 0; r < 5; r++) {
			// Seven bytes give 56 flag bits; byte 6 carries bits 48..55.
			byte[] flags = new byte[7];
			if (r == course)
				flags[6] = (byte) (((1 << done) - 1) << 2); // bits 50..53
			Phone.invoke(store, "writeRecord", 3, r, flags);
		}
		// Byte 5 of store 3 holds the rank and byte 6 the intro-seen flag; the commit writes the
		// store under its name, and restart makes the game read it back.
		Phone.invoke(store, "writeRecordByte", 3, 5, (byte) rank);
		Phone.invoke(store, "writeRecordByte", 3, 6, (byte) 1);
		Phone.invoke(store, "commitRecordStore", 3, "KEN_KEN_PROGRESS");
		p.restart();
	}

	/** Fills the board with its answers by D-pad and digit keys; the last one after playMs of play. */
	private void solve(long... playMs) throws Exception {
		byte[] answers = (byte[]) p.game("solution");
		int n = num("gridSize");
		// Cells are taken in reading order: i = 5 in a 4×4 grid is x = 1, y = 1.
		for (int i = 0; i < n * n; i++) {
			while (num("cursorX") != i % n)
				p.key(num("cursorX") < i % n ? RIGHT : LEFT).frames(1);
			while (num("cursorY") != i / n)
				p.key(num("cursorY") < i / n ? DOWN : UP).frames(1);
			// Moving lastTime back just before the last digit makes the clock count playMs when
			// the board is completed.
			if (i == n * n - 1 && playMs.length > 0)
				Phone.set(p.handler(), "lastTime", (Long) p.game("lastTime") - playMs[0]);
			// The key code of a digit is its character code.
			p.key('0' + answers[i]).frames(1);
		}
	}

	private int num(String field) {
		return ((Number) p.game(field)).intValue();
	}

	private int selected() {
		return ((Number) Phone.invoke(p.game("activeMenu"), "getSelectedIndex")).intValue();
	}

	private byte[] disabled() throws Exception {
		return (byte[]) Phone.get(p.game("activeMenu"), "disabledItems");
	}

	private int pickerCell(int cell) {
		// Icons are 32 px apart plus the gap; +2 samples just inside the top-left corner of the
		// icon.
		int columns = num("columnCount"), step = 32;
		int x = num("gridX") + cell % columns * (step + num("gapX")) + 2;
		int y = num("gridY") + cell / columns * (step + num("gapY")) + 2;
		return pixel(p.paint(), x, y);
	}

	private int rowIcon(int row) {
		// 32 - 32*12/100 = 32 - 3 = 29 px per entry; rows are spaced by that height plus the
		// height of the arrow image.
		int entryHeight = 32 - 32 * 12 / 100, arrow = ((Image) p.game("arrowDown")).getHeight();
		return pixel(p.paint(), num("listX") + 2, num("listY") + row * (entryHeight + arrow) + num("listGap") + 2);
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static boolean shows(Image img, int color) {
		// Scans the whole painted screen for an exact match of the colour.
		int[] rgb = new int[Phone.WIDTH * Phone.HEIGHT];
		img.getRGB(rgb, 0, Phone.WIDTH, 0, 0, Phone.WIDTH, Phone.HEIGHT);
		for (int c : rgb)
			if ((c & 0xFFFFFF) == color)
				return true;
		return false;
	}
}
