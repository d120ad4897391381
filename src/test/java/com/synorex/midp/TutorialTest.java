package com.synorex.midp;

import static com.synorex.midp.Phone.DOWN;
import static com.synorex.midp.Phone.FIRE;
import static com.synorex.midp.Phone.LEFT;
import static com.synorex.midp.Phone.RIGHT;
import static com.synorex.midp.Phone.SOFT_RIGHT;
import static com.synorex.midp.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** The tutorial: board mode 2 on /resqvgas/tutorial/data, scripted steps 0-22. */
public class TutorialTest {
	private final Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void newPlayerTakesTheOfferedTutorialToItsEnd() throws Exception {
		p.start().toMainMenu().key(FIRE).until(16).key(FIRE).until(14); // PUZZLES, first visit
		assertEquals(17, num("originScreen"));
		p.key(FIRE).until(5); // YES
		assertEquals(2, num("mode"));
		assertEquals(119, num("messageId"));
		p.key(SOFT_RIGHT).until(21);
		byte[] greyed = (byte[]) Phone.get(p.game("activeMenu"), "disabledItems");
		assertEquals(1, greyed[num("pauseClearItem")] & greyed[num("pauseSaveItem")]); // clear, save
		p.key(SOFT_RIGHT).frames(1);
		toStep(10);
		at(0, 2).key('1').frames(2);
		assertEquals(126, num("messageId"));
		p.key(FIRE).frames(1);
		at(0, 0).key('1').frames(2); // a 1 in the "3" cage clashes with the 1 below it
		assertEquals(128, num("messageId"));
		p.key(FIRE).frames(1);
		age(4000);
		assertEquals(12, num("tutorialStep"));
		assertEquals(0, cell(0, 0));
		p.key('2').frames(2);
		at(1, 0).key('1').frames(2);
		assertEquals(127, num("messageId"));
		p.key(FIRE).frames(1);
		assertEquals(18, num("tutorialStep"));
		byte[] answers = (byte[]) p.game("solution");
		for (int i = 0; i < 9; i++)
			if (cell(i % 3, i / 3) == 0)
				at(i % 3, i / 3).key('0' + answers[i]).frames(2);
		assertEquals(131, num("messageId"));
		p.key(FIRE).until(16);
		p.key(SOFT_RIGHT).until(4).key(FIRE).until(16).key(FIRE).until(17); // the offer came once
		p.restart().toMainMenu().key(FIRE).until(16).key(FIRE).until(17);
	}

	@Test
	public void steps10And12TakeNumbersOnlyInTheirCellsAndJudgeThem() throws Exception {
		p.start().toMainMenu().key(FIRE).until(16).key(DOWN).frames(1).key(FIRE).until(5); // TUTORIAL
		toStep(10);
		at(0, 0).key('1').frames(2);
		assertEquals(0, cell(0, 0));
		assertEquals(138, num("messageId"));
		age(7000);
		at(0, 2).key('2').frames(2);
		assertEquals(2, cell(0, 2)); // shown, then taken back
		age(3000);
		assertEquals(0, cell(0, 2));
		at(0, 0).key('1').frames(2); // a wrong cell after that still blocks for the full 7 s
		age(4000);
		assertEquals(10, num("tutorialHintStep"));
		age(3000);
		at(0, 2).key('1').frames(2).key(FIRE).frames(1);
		assertEquals(12, num("tutorialStep"));
		p.key(FIRE).frames(1);
		assertFalse((Boolean) p.game("toolbarActive"));
		assertEquals(139, num("messageId"));
		age(7000);
		at(0, 0).key('2').frames(2);
		at(1, 0).key('2').frames(2);
		assertEquals(129, num("messageId"));
		p.key(FIRE).frames(1);
		age(4000);
		assertEquals(2, cell(0, 0)); // a pair of 2s keeps the first
		assertEquals(0, cell(1, 0));
		p.key('3').frames(2);
		assertEquals(130, num("messageId")); // 2 + 3 is not 3
	}

	/** Confirms messages and runs out the timed steps until the tutorial waits at step n. */
	private void toStep(int n) throws Exception {
		for (int i = 0; i < 40 && num("tutorialStep") != n; i++) {
			age(10000);
			if (num("tutorialStep") != n)
				p.key(FIRE).frames(1);
		}
		assertEquals(n, num("tutorialStep"));
	}

	/** As if ms more had passed on the tutorial's clock, then one frame. */
	private void age(long ms) throws Exception {
		Phone.set(p.handler(), "lastTime", (Long) p.game("lastTime") - ms);
		p.frames(1);
	}

	private Phone at(int x, int y) {
		while (num("cursorX") != x)
			p.key(num("cursorX") < x ? RIGHT : LEFT).frames(1);
		while (num("cursorY") != y)
			p.key(num("cursorY") < y ? DOWN : UP).frames(1);
		return p;
	}

	private int cell(int x, int y) {
		return ((byte[][]) p.game("board"))[x][y];
	}

	private int num(String field) {
		return ((Number) p.game(field)).intValue();
	}
}
