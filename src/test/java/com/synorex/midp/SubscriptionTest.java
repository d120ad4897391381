package com.synorex.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * The subscription check (CAPCOM_ENABLE_MRC): screens 47 (confirming / confirmed), 48 (network
 * error) and 49 (cancelled). The game asks http://subscriptions.example/..., which the harness
 * sends to this machine, where nothing answers: refused. A reply from the server is handed to
 * the game by this class's http connector alone.
 */
public class SubscriptionTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Phone p = new Phone().prop("CAPCOM_ENABLE_MRC", "true");
	/** URLs the game opened. */
	private final List<String> asked = new CopyOnWriteArrayList<String>();
	/** The server's answer; a null body lets the real connection go on (and be refused). */
	private volatile String body;
	private volatile int code = 200;
	private volatile boolean chunked;
	/** Holds the reply back until counted down. */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private final ConnectorDelegate real = ImplFactory.getCGFImplementation("http:");
	private final Object http = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ConnectorDelegate.class }, (proxy, m, args) -> {
				asked.add((String) args[0]);
				hold.await();
				if (body == null) return m.invoke(real, args);
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpConnection.class },
						(c, cm, cargs) -> {
							switch (cm.getName()) {
							case "getResponseCode": return code;
							case "getLength": return chunked ? -1L : (long) body.length();
							case "openInputStream": return new ByteArrayInputStream(body.getBytes("US-ASCII"));
							default: return null; // close
							}
						});
			});

	@Before
	public void connect() {
		ImplFactory.registerGCF("http", http);
	}

	@After
	public void close() throws Exception {
		hold.countDown();
		p.close();
		ImplFactory.unregistedGCF("http", http);
	}

	private Object checker() {
		return p.game("subscription");
	}

	private boolean is(String field) throws Exception {
		return (Boolean) Phone.get(checker(), field);
	}

	/** The text on the status dialog, as last painted. */
	private String shown() throws Exception {
		return (String) Phone.get(p.game("dialog"), "text");
	}

	private String text(String name) throws Exception {
		return new String((byte[]) Phone.get(p.gameClass("PuzzleScreen"), name));
	}

	/** Saves a confirmation made at the given time in KEN_KEN_MRC, as the game does, and starts anew. */
	private void confirmedAt(long time) throws Exception {
		p.start();
		Phone.set(checker(), "startTime", time);
		Phone.invoke(p.handler(), "saveRecord", (byte) 5);
		p.restart();
	}

	/** Waits until the check thread's canvas was shown and has handed the display back to the game
	 * (its paint() sets the game current: two more rounds of the display's events). */
	private void settle() throws Exception {
		Object sub = checker();
		Display d = Display.getDisplay(p.midlet());
		for (int i = 0; i < 500 && (Phone.get(sub, "currentDisplay") == null || d.getCurrent() == sub); i++)
			Thread.sleep(10);
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			d.callSerially(done::countDown);
			done.await();
		}
	}

	/** Skips the splash if shown, lets the check thread finish a frame at a time and runs 25 frames
	 * more; returns the screens seen from 47 on. */
	private List<Integer> check() throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		if (p.screen() == 0) p.key(Phone.FIRE).until(47);
		for (int i = 0; i < 525; i++) {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != p.screen()) seen.add(p.screen());
			p.frames(1);
			if (i >= 500) continue;
			if ((Boolean) Phone.get(checker(), "stopped")) {
				settle();
				i = 499;
			} else Thread.sleep(10);
		}
		return seen;
	}

	@Test
	public void aConfirmationWithinTheCheckIntervalConfirmsOffline() throws Exception {
		p.prop("mrc-check", "1");
		confirmedAt(System.currentTimeMillis() - DAY / 2);
		p.key(Phone.FIRE).until(47).frames(3);
		assertTrue(is("active"));
		assertEquals("CONFIRMED!", shown());
		assertTrue(asked.isEmpty());
		p.key(Phone.FIRE).until(14);
	}

	@Test
	public void refusedWithinTheLockPeriodLetsThePlayerOn() throws Exception {
		p.prop("mrc-check", "1").prop("mrc-lock", "10");
		confirmedAt(System.currentTimeMillis() - 2 * DAY);
		assertEquals(Arrays.asList(47, 48, 3, 14), check());
		assertEquals(1, asked.size());
		assertFalse(is("active") || is("failed"));
		p.key(Phone.FIRE).frames(20);
		assertFalse(p.isDestroyed());
	}

	@Test
	public void withNoConfirmationEverStoredARefusalQuitsOnAKey() throws Exception {
		p.start().key(Phone.FIRE).until(47);
		assertEquals("CONFIRMING...!", shown());
		assertEquals(Arrays.asList(47, 48), check());
		assertEquals(text("networkErrorText"), shown());
		assertTrue(is("failed"));
		assertFalse(p.isDestroyed());
		p.key(Phone.FIRE).frames(1);
		assertTrue(p.isDestroyed());
	}

	@Test
	public void aDeadSubscriptionIsCancelledAndQuits() throws Exception {
		body = "<Status>Dead</Status>";
		p.start();
		assertEquals(Arrays.asList(47, 49), check());
		assertEquals(text("cancelledText"), shown());
		p.key(Phone.SOFT_LEFT).frames(1);
		assertTrue(p.isDestroyed());
	}

	@Test
	public void anActiveSubscriptionIsConfirmedAndSaved() throws Exception {
		body = "<Status>Active</Status>";
		p.prop("CarrierDeviceId", "310150123456789").start();
		long before = System.currentTimeMillis();
		assertEquals(Arrays.asList(47), check());
		assertEquals(Arrays.asList("http://subscriptions.example/servlet/CheckMRC?xup=310150123456789&appid=KENKEN"), asked);
		assertEquals("CONFIRMED!", shown());
		long saved = (Long) Phone.get(checker(), "startTime");
		assertTrue(saved >= before);
		p.key(Phone.FIRE).until(14);
		p.restart();
		assertEquals(saved, Phone.get(checker(), "startTime"));
	}

	@Test
	public void noKeyPassesTheCheckAndBothBackKeysQuitFromEachScreen() throws Exception {
		for (int screen = 47; screen <= 49; screen++)
			for (int back : new int[] { Phone.SOFT_RIGHT, -8 }) {
				hold = new CountDownLatch(1);
				body = screen == 49 ? "<Status>Dead</Status>" : null;
				p.start().key(Phone.FIRE).until(47);
				if (screen == 47) {
					p.frames(1);
					settle();
					for (int k : new int[] { Phone.FIRE, Phone.SOFT_LEFT, '5', '#' }) p.key(k).frames(3);
					assertEquals(47, p.screen());
					assertFalse(is("active"));
				} else {
					hold.countDown();
					p.until(screen);
					settle();
				}
				p.key(back).frames(1);
				assertTrue(screen + " " + back, p.isDestroyed());
				hold.countDown();
				while (!(Boolean) Phone.get(checker(), "stopped")) Thread.sleep(10);
			}
	}

	@Test
	public void repliesAreReadTagByTag() throws Exception {
		p.prop("mrc-lock", "10").start();
		Object[][] replies = {
				// body, response code, length unknown, last confirmed (days ago), screen, active, failed
				{ "<Status>Active</Status>", 200, true, 1, 47, true, false },
				{ "<User>310150123456789</User><Status>Dead</Status>", 200, false, 1, 49, false, true },
				{ "<Status>active</Status>", 200, false, 1, 48, false, false },
				{ "<State>Active</State>", 200, false, 1, 48, false, false },
				{ "<State>Active</State>", 200, false, 11, 48, false, true },
				{ "", 200, false, 1, 48, false, false },
				{ "<Status>Active</Status>", 404, false, 1, 48, false, false }, };
		Object sub = checker();
		for (Object[] r : replies) {
			body = (String) r[0];
			code = (Integer) r[1];
			chunked = (Boolean) r[2];
			Phone.set(sub, "startTime", System.currentTimeMillis() - (Integer) r[3] * DAY);
			Phone.set(p.gameClass("PuzzleScreen"), "screenState", (byte) 47);
			Phone.set(sub, "stopped", false);
			Phone.set(sub, "active", false);
			Phone.set(sub, "failed", false);
			Phone.invoke(sub, "run");
			String c = r[1] + " " + body + " " + r[3];
			assertEquals(c, r[4], ((Number) p.game("screenState")).intValue());
			assertEquals(c, r[5], is("active"));
			assertEquals(c, r[6], is("failed"));
		}
	}
}
