package com.synorex.midp;

import static com.synorex.midp.Phone.DOWN;
import static com.synorex.midp.Phone.FIRE;
import static com.synorex.midp.Phone.LEFT;
import static com.synorex.midp.Phone.RIGHT;
import static com.synorex.midp.Phone.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Free play (issue 4): PLAY, PUZZLES, a difficulty, the puzzle picker, the board, the solved screen. */
public class FreePlayTest {
	private static final int APPRENTICE = 0, AMATEUR = 1, PROFESSIONAL = 2, GENIUS = 4;
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void pickerMovesByKeysAndTapsPagesAndOpensThePuzzle() throws Exception {
		toPicker(APPRENTICE);
		int cols = num("columnCount"), page = cols * num("rowCount");
		assertEquals(0, num("currentIndex"));
		p.key(RIGHT).frames(1).key(DOWN).frames(1);
		assertEquals(1 + cols, num("currentIndex"));
		p.key(LEFT).frames(1).key(UP).frames(1).key(UP).frames(1).key(LEFT).frames(1);
		assertEquals(0, num("currentIndex"));
		// the page-down arrow under the icons, then the page-up arrow above them; the last page
		// ends on the last row
		hold(120, 320 - 20 + 2);
		int last = Math.min(page, ((50 + cols - 1) / cols - num("rowCount")) * cols);
		assertEquals(last, num("firstCell"));
		assertEquals(last, num("currentIndex"));
		hold(120, 36 + 36 * 78 / 100 + 2);
		assertEquals(0, num("firstCell"));
		Image picker = p.paint();
		assertEquals(0x8E8880, pixel(picker, icon(10))); // locked at rank 0
		assertEquals(0xD8CDBE, pixel(picker, icon(3))); // to do
		int[] third = icon(2);
		hold(third[0], third[1]);
		assertEquals(2, num("currentIndex"));
		assertEquals(20, p.screen());
		hold(third[0], third[1]);
		p.until(5);
		assertEquals(2, num("currentIndex"));
		assertEquals(3, num("gridSize"));
	}

	@Test
	public void lockedPuzzleShowsItsMessageForFourSeconds() throws Exception {
		toPicker(AMATEUR);
		for (int i = 0; i < 10; i++) p.key(RIGHT).frames(1);
		p.key(FIRE).frames(1);
		String[] strings = (String[]) p.game("strings");
		assertEquals(strings[106] + " " + strings[114] + " " + strings[107], Phone.get(p.game("dialog"), "text"));
		assertEquals(1, num("mode"));
		p.key(LEFT).frames(30);
		assertEquals(20, p.screen());
		assertEquals("keys wait while the message shows", 10, num("currentIndex"));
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
		setRank(1);
		p.restart().toMainMenu();
		toPicker(APPRENTICE);
		Image picker = p.paint();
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
		for (int i = 0; i < 5; i++) {
			p.key(DOWN).frames(1);
			assertNotEquals(4, ((Number) Phone.invoke(p.game("activeMenu"), "getState")).intValue());
		}
		setRank(4);
		p.restart().toMainMenu();
		toPicker(GENIUS);
		assertEquals(GENIUS, num("difficulty2"));
		assertEquals(0xD8CDBE, pixel(p.paint(), icon(10)));
	}

	@Test
	public void boardLoadsThePuzzleFromItsDataFileAndStartsTheClock() throws Exception {
		toPicker(PROFESSIONAL);
		p.key(RIGHT).frames(1).key(FIRE).until(5);
		byte[] entry = entry("Professional", 1);
		int n = entry[0] & 15, cages = entry[1];
		assertEquals(n, num("gridSize"));
		assertEquals((entry[0] >> 4) == 1, p.game("answered"));
		short[][][] cellData = (short[][][]) p.game("cellData");
		assertEquals(cages, cellData.length);
		byte[] solution = new byte[n * n];
		for (int i = 0; i < n * n; i++) {
			int b = entry[2 + 2 * cages + i] & 0xFF, cage = b >> 3;
			solution[i] = (byte) (b & 7);
			short[][] c = cellData[cage];
			assertEquals((entry[2 + 2 * cage] & 0xFF) | ((entry[3 + 2 * cage] & 0xFC) >> 2) << 8, c[0][0]);
			assertEquals(entry[3 + 2 * cage] & 3, c[1][0]);
			boolean listed = false;
			for (int k = 2; k < c.length; k++) listed |= c[k][0] == i % n && c[k][1] == i / n;
			assertTrue(listed);
		}
		assertArrayEquals(solution, (byte[]) p.game("solution"));
		p.frames(1);
		long played = (Long) p.game("accumulatedTime");
		Phone.set(p.handler(), "lastTime", (Long) p.game("lastTime") - 5000);
		p.frames(1);
		assertTrue((Long) p.game("accumulatedTime") >= played + 5000);
	}

	private int num(String field) {
		return ((Number) p.game(field)).intValue();
	}

	/** From the main menu: PLAY, PUZZLES (declining the first-visit tutorial offer), a difficulty. */
	private void toPicker(int difficulty) throws Exception {
		toDifficulties();
		for (int i = 0; i < difficulty; i++) p.key(DOWN).frames(1);
		p.key(FIRE).until(20);
	}

	private void toDifficulties() throws Exception {
		if (p.midlet() == null) p.start().toMainMenu();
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
		Phone.invoke(p.handler(), "loadRecord", (byte) 3);
		Phone.set(p.handler(), "progress", (byte) rank);
		Phone.invoke(p.handler(), "saveRecord", (byte) 3);
	}

	/** Entry n of /resqvgas/DIFFICULTY/data, as the game's data files hold it. */
	private static byte[] entry(String difficulty, int n) throws Exception {
		try (DataInputStream in = new DataInputStream(FreePlayTest.class.getResourceAsStream("/resqvgas/" + difficulty + "/data"))) {
			for (int i = 0; i < n; i++) in.skipBytes(in.readShort());
			byte[] e = new byte[in.readShort()];
			in.readFully(e);
			return e;
		}
	}
}
