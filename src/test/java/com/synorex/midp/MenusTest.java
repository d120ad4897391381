/*
 * Walks the main menu's HELP, ABOUT, MORE GAMES and QUIT items through a simulated Phone. It
 * checks the dialog text against the game's string tables, scrolling of the text box by keys and
 * taps, and properties that add or hide MORE GAMES. It also checks the platform requests the Phone
 * records and whether the midlet gets destroyed. The helpers read menuCursor, the active menu's
 * selection and items, and the dialog's fields by reflection.
 */
package com.synorex.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** Main menu items HELP (10), ABOUT (11), MORE GAMES (12) and QUIT. */
public class MenusTest {
	/**
	 * Positions of the main menu cursor that menu() moves to.
	 */
	private static final int HELP = 3, MORE_GAMES = 4, ABOUT = 5, QUIT = 6;
	private static final String URL = "http://localhost:8080/";
	/**
	 * Not final because the quit test replaces it with a second Phone.
	 */
	private Phone p = new Phone();

	@After
	public void close() throws Exception {
		p.close();
	}

	@Test
	public void helpOpensEveryTopicWhoseTextScrolls() throws Exception {
		p.start().toMainMenu();
		menu(HELP).until(10);
		// String indices for the help topics, in list order.
		int[] texts = { 84, 86, 87, 89, 90, 91, 92, 93, 94, 95 };
		int scrolled = 0;
		for (int topic = 0; topic < texts.length; topic++) {
			pick(topic);
			assertEquals(1, ((Number) p.game("mode")).intValue());
			String expected = strings()[texts[topic]];
			// Topic 1's placeholders are expected to be filled with the key names shown on this
			// phone.
			if (topic == 1) expected = expected.replace("SELECT_VALUE_ONLY", "select")
					.replace("SELECT_VALUE", "select or left soft")
					.replace("PAUSE_KEY_VALUE", "RIGHT SOFT KEY OR THE clear/back/menu KEY")
					.replace("EXIT_BAR_VALUES", "D-PAD UP OR DOWN");
			assertEquals("topic " + topic, expected, text());
			// Scrolling is checked only for topics that have more lines than are visible.
			if (box("lineCount") > box("linesVisible")) {
				p.key(Phone.DOWN).frames(1);
				assertTrue(box("firstLine") > 0);
				p.key(Phone.UP).frames(1);
				assertEquals(0, box("firstLine"));
				// a tap on the bottom band of the text box scrolls down
				p.tap(120, box("centerY") + box("height") / 2 - 3).frames(1);
				assertTrue(box("firstLine") > 0);
				scrolled++;
			}
			p.key(Phone.SOFT_RIGHT).frames(1);
			assertEquals("back to the topics", 0, ((Number) p.game("mode")).intValue());
		}
		assertTrue(scrolled > 0);
		p.key(Phone.SOFT_RIGHT).until(4);
	}

	@Test
	public void aboutShowsTheNameUpperCasedTheVersionAndCredits() throws Exception {
		// Properties are set before start so the midlet reads them.
		p.prop("MIDlet-Name", "KenKen Pocket").prop("MIDlet-Version", "2.3.4").start().toMainMenu();
		menu(ABOUT).until(11);
		String[] s = strings();
		assertEquals("KENKEN POCKET\n" + s[66] + " 2.3.4\n" + s[72] + "\n" + s[67] + "\n\n" + s[68] + "\n" + s[69] + "\n" + s[70]
				+ "\n\n" + s[73] + "\n\n" + s[74], text());
		p.key(Phone.SOFT_RIGHT).until(4);
	}

	@Test
	public void moreGamesIsHiddenWithoutItsProperty() throws Exception {
		p.start().toMainMenu();
		// At most eight presses reach HELP; without the property, the next DOWN skips straight to
		// ABOUT.
		for (int i = 0; i < 8 && cursor() != HELP; i++) p.key(Phone.DOWN).frames(1);
		p.key(Phone.DOWN).frames(1);
		assertEquals("skipped going down", ABOUT, cursor());
		p.key(Phone.UP).frames(1);
		assertEquals("and going up", HELP, cursor());
	}

	@Test
	public void moreGamesNoGoesBackYesOpensTheUrlAndReturnsToTheMenu() throws Exception {
		// The name property names a second property, which holds the address to request.
		p.prop("CAPCOM-GMG-Name", "GMG-URL").prop("GMG-URL", URL).start().toMainMenu();
		menu(MORE_GAMES).until(12);
		// The items are table entries 5 and 4, and the selection starts on the first.
		assertEquals(Arrays.asList(stringTable()[5], stringTable()[4]), Arrays.asList(items()));
		assertEquals("no is first", 0, state());
		p.key(Phone.FIRE).until(4);
		assertEquals(Collections.emptyList(), p.platformRequests);

		menu(MORE_GAMES).until(12).key(Phone.DOWN).frames(6).key(Phone.FIRE).frames(1);
		assertEquals(Arrays.asList(URL), p.platformRequests);
		// Two frames later the main menu is back and the midlet is still running.
		assertEquals(4, p.frames(2).screen());
		assertFalse(p.isDestroyed());
	}

	@Test
	public void moreGamesWithForceExitQuitsAfterTheRequest() throws Exception {
		p.prop("CAPCOM-GMG-Name", "GMG-URL").prop("GMG-URL", URL).prop("CAPCOM-GMG-FORCE-EXIT", "TRUE").start().toMainMenu();
		// With the force-exit property set to TRUE, the request is followed by destroying the
		// midlet.
		menu(MORE_GAMES).until(12).key(Phone.DOWN).frames(6).key(Phone.FIRE).frames(1);
		assertEquals(Arrays.asList(URL), p.platformRequests);
		assertTrue(p.isDestroyed());
	}

	@Test
	public void aRefusedRequestShowsTheFailureText() throws Exception {
		// The Phone refuses the request, so screen 12 stays and shows string 96.
		p.prop("CAPCOM-GMG-Name", "GMG-URL").prop("GMG-URL", URL).refusePlatformRequests = true;
		p.start().toMainMenu();
		menu(MORE_GAMES).until(12).key(Phone.DOWN).frames(6).key(Phone.FIRE).frames(1);
		assertEquals(12, p.screen());
		assertEquals(strings()[96], text());
		p.key(Phone.SOFT_RIGHT).until(4);
	}

	@Test
	public void quitAsksFromTheMenuAndEndsTheMidlet() throws Exception {
		p.start().toMainMenu();
		menu(QUIT).until(14);
		assertEquals(strings()[10], p.game("titleText"));
		// The second option of the quit dialog returns to the menu; SOFT_RIGHT on the menu opens
		// the dialog again, and FIRE on its first option quits.
		p.key(Phone.DOWN).frames(6).key(Phone.FIRE).until(4);
		assertFalse(p.isDestroyed());
		p.key(Phone.SOFT_RIGHT).until(14).key(Phone.FIRE).frames(1);
		assertTrue(p.isDestroyed());

		p = new Phone();
		// Key code -8, pressed while the splash shows, destroys the midlet.
		p.start().frames(3).key(-8).frames(1);
		assertTrue("back on the splash quits", p.isDestroyed());
	}

	private int cursor() {
		return ((Number) p.game("menuCursor")).intValue();
	}

	/** On the main menu: the cursor moved down to the item's cage, then FIRE. */
	private Phone menu(int item) {
		// At most eight presses, so an item that is absent cannot loop forever.
		for (int i = 0; i < 8 && cursor() != item; i++) p.key(Phone.DOWN).frames(1);
		return p.key(Phone.FIRE);
	}

	/** Moves a list's selection down to the item and chooses it. */
	private void pick(int item) {
		// At most twelve moves, six frames each, before choosing.
		for (int i = 0; i < 12 && state() != item; i++) p.key(Phone.DOWN).frames(6);
		p.key(Phone.FIRE).frames(1);
	}

	private int state() {
		return ((Number) Phone.invoke(p.game("activeMenu"), "getSelectedIndex")).intValue();
	}

	private String[] items() throws Exception {
		return (String[]) Phone.get(p.game("activeMenu"), "items");
	}

	private String[] strings() {
		return (String[]) p.game("strings");
	}

	private String[] stringTable() {
		return ((String[][]) p.game("stringTable"))[0];
	}

	private Object text() throws Exception {
		return Phone.get(p.game("dialog"), "text");
	}

	/** A number of the text box (ThemedTextList). */
	private int box(String field) throws Exception {
		return ((Number) Phone.get(p.game("dialog"), field)).intValue();
	}
}
