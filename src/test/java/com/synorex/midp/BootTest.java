package com.synorex.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class BootTest {
	private final Phone phone = new Phone();

	@After
	public void close() throws Exception {
		phone.close();
	}

	@Test
	public void bootsOnA240x320ScreenAndRunsFrames() throws Exception {
		phone.start();
		Class<?> screen = phone.gameClass("com.synorex.midp.GameScreen");
		assertEquals(Phone.WIDTH, Phone.get(screen, "screenWidth"));
		assertEquals(Phone.HEIGHT, Phone.get(screen, "screenHeight"));
		phone.frames(60).key(Phone.FIRE).frames(30).paint();
		assertFalse(phone.isDestroyed());
	}
}
