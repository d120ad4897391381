package com.synorex.midp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real KenKenMIDlet inside MicroEmulator without a window, on a 240x320 screen, driven
 * from the test thread. Each start() loads the game classes afresh (statics reset, as in a new
 * phone process) while this Phone's record stores stay; a new Phone has empty record stores.
 * The game's classes are not the test's: reach them through handler(), get() and gameClass().
 */
public final class Phone {
	public static final int WIDTH = 240, HEIGHT = 320;
	/** MicroEmulator's key codes; digits are '0'..'9', star '*', pound '#'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** App properties (getAppProperty), read from target/kenken.jad; change them before start(). */
	public final Map<String, String> props = new LinkedHashMap<String, String>();
	/** URLs the game passed to platformRequest; nothing is opened. */
	public final List<String> platformRequests = new ArrayList<String>();
	/** When set, platformRequest refuses (ConnectionNotFoundException), as a phone without a browser. */
	public boolean refusePlatformRequests;
	private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
	private MIDlet midlet;
	private volatile MIDletAccess access;
	private Object screen, handler;
	private volatile Throwable paintError;
	private final Image frame = Image.createImage(WIDTH, HEIGHT);

	private static volatile Phone current;
	private static final Emulator emulator;
	static {
		System.setProperty("java.awt.headless", "true");
		// No test reaches another host: names resolve from this file only, the game's
		// subscription host to this machine, every other name fails.
		try {
			File hosts = new File("target/test-hosts");
			Files.write(hosts.toPath(), "127.0.0.1 localhost subscriptions.example\n".getBytes("US-ASCII"));
			System.setProperty("jdk.net.hosts.file", hosts.getAbsolutePath());
			if (!InetAddress.getByName("subscriptions.example").isLoopbackAddress()) throw new IllegalStateException();
		} catch (Exception e) {
			throw new IllegalStateException("could not keep tests on this machine", e);
		}
		emulator = new Emulator();
	}

	public Phone() {
		try (InputStream in = new FileInputStream("target/kenken.jad")) {
			for (Map.Entry<Object, Object> e : new Manifest(in).getMainAttributes().entrySet())
				props.put(e.getKey().toString(), e.getValue().toString());
		} catch (Exception e) {
			throw new IllegalStateException("target/kenken.jad missing: run the tests through Maven", e);
		}
	}

	public Phone prop(String name, String value) {
		props.put(name, value);
		return this;
	}

	/** A new MIDlet instance: constructor (GameScreen.init, handler.init), then its canvas shown. No loop thread. */
	public Phone start() throws Exception {
		if (current != null) current.close();
		current = this;
		emulator.setRecordStoreManager(rms);
		Graphics blank = frame.getGraphics(); // a new process starts on a black screen
		blank.setColor(0);
		blank.fillRect(0, 0, WIDTH, HEIGHT);
		File classes = new File(Phone.class.getClassLoader().getResource("KenKenMIDlet.class").toURI()).getParentFile();
		ClassLoader game = new ChildFirst(classes.toURI().toURL());
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = (MIDlet) call(null, game.loadClass("KenKenMIDlet").getDeclaredConstructor());
		MIDletBridge.setCurrentMIDlet(midlet);
		access = MIDletBridge.getMIDletAccess(midlet);
		screen = get(midlet, "canvas");
		handler = get(gameClass("com.synorex.midp.GameScreen"), "handler");
		set(midlet, "started", true); // what startApp does, less the loop thread
		Display.getDisplay(midlet).setCurrent((Displayable) screen);
		sync();
		return this;
	}

	/** Ends this MIDlet and starts a new instance with the same record stores and props. */
	public Phone restart() throws Exception {
		close();
		return start();
	}

	/** destroyApp(true) as the phone would; the display hides the canvas and stops its threads. */
	public void close() throws Exception {
		if (access == null) return;
		MIDletAccess a = access;
		access = null;
		a.destroyApp(true);
		set(gameClass("com.synorex.midp.GameScreen"), "handler", null); // ends a loop thread, if any
	}

	/** Calls handler.update() n times on this thread (fewer once the MIDlet has quit). */
	public Phone frames(int n) {
		for (int i = 0; i < n && !isDestroyed(); i++) on(handler, "update");
		return this;
	}

	/** Runs frames until the game shows the given screen (PuzzleScreen.screenState); fails after 200. */
	public Phone until(int state) {
		for (int i = 0; i < 200 && screen() != state; i++) frames(1);
		if (screen() != state) throw new AssertionError("screen " + screen() + ", expected " + state);
		return this;
	}

	/** From a fresh start: skips the splash, answers the sound prompt with YES, takes the first
	 * theme if the first-run picker shows, and stops on the main menu. */
	public Phone toMainMenu() {
		key(FIRE).until(14).key(FIRE).frames(20);
		if (screen() == 27) key(FIRE);
		return until(4);
	}

	/** The game's current screen, PuzzleScreen.screenState. */
	public int screen() {
		return ((Number) game("screenState")).intValue();
	}

	/** A field of the game's PuzzleScreen. */
	public Object game(String field) {
		try {
			return get(handler, field);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Phone key(int code) {
		return on(screen, "keyPressed", code);
	}

	public Phone tap(int x, int y) {
		return on(screen, "pointerPressed", x, y).on(screen, "pointerReleased", x, y);
	}

	public Phone hide() {
		return on(screen, "hideNotify");
	}

	public Phone show() {
		return on(screen, "showNotify");
	}

	private Phone on(Object target, String method, Object... args) {
		invoke(target, method, args);
		checkPaint();
		return this;
	}

	/** The current state drawn now: handler.paint into a new 240x320 image, on this thread. */
	public Image paint() {
		Image img = Image.createImage(WIDTH, HEIGHT);
		Graphics g = img.getGraphics();
		invoke(handler, "paint", g);
		return img;
	}

	/** True once the MIDlet called notifyDestroyed (CapcomMIDlet.quit). */
	public boolean isDestroyed() {
		try {
			return (Boolean) get(midlet, "destroyed");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts GameScreen's own loop thread (only for tests that want real timing). */
	public void startLoop() {
		invoke(screen, "startLoop");
	}

	public MIDlet midlet() {
		return midlet;
	}

	public Object handler() {
		return handler;
	}

	/** A class of the running game instance (its statics are this instance's). */
	public Class<?> gameClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field of an object, or a static field when target is a Class; superclasses are searched. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name (a static one when target is a Class); the game's exceptions come out unwrapped. */
	public static Object invoke(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return call(target instanceof Class ? null : target, m, args);
				}
		throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments");
	}

	private static <T> T call(Object target, Executable m, Object... args) {
		try {
			@SuppressWarnings("unchecked")
			T r = (T) (m instanceof Method ? ((Method) m).invoke(target, args)
					: ((Constructor<?>) m).newInstance(args));
			return r;
		} catch (InvocationTargetException e) {
			throw Phone.<RuntimeException>sneaky(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneaky(Throwable t) throws E {
		throw (E) t;
	}

	/** Waits until the display's event thread has run everything queued so far. */
	private void sync() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
		checkPaint();
	}

	private void checkPaint() {
		Throwable t = paintError;
		paintError = null;
		if (t != null) throw new AssertionError("paint failed on the event thread", t);
	}

	/** Loads the game from target/classes anew, so each start has fresh statics. */
	private static final class ChildFirst extends URLClassLoader {
		ChildFirst(URL classes) {
			super(new URL[] { classes }, Phone.class.getClassLoader());
		}

		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c == null && !name.startsWith("java")) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					// not a game class
				}
			}
			return c != null ? c : super.loadClass(name, resolve);
		}
	}

	/** MicroEmulator's Common set up as org.microemu.app.Headless does, with a 240x320 device. */
	private static final class Emulator extends Common {
		Emulator() {
			super(new EmulatorContext() {
				// GameScreen.refresh() waits while the event thread paints: a current Canvas paints
				// into the frame image here, what it throws is kept for the test thread
				private final NoUiDisplayComponent display = new NoUiDisplayComponent() {
					public void repaintRequest(int x, int y, int w, int h) {
						Phone p = current;
						MIDletAccess a = p == null ? null : p.access;
						Displayable d = a == null ? null : a.getDisplayAccess().getCurrent();
						if (!(d instanceof Canvas)) {
							super.repaintRequest(x, y, w, h);
							return;
						}
						try {
							invoke(d, "paint", p.frame.getGraphics());
						} catch (Throwable t) {
							p.paintError = t;
						}
					}
				};
				private final J2SEInputMethod input = new J2SEInputMethod();
				private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final J2SEFontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }

				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					if (current != null) current.platformRequests.add(url);
					if (current != null && current.refusePlatformRequests)
						throw Phone.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
					return false;
				}
			});
			initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "" + WIDTH, "" + HEIGHT)),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}

		public String getAppProperty(String key) {
			String v = current == null ? null : current.props.get(key);
			return v != null ? v : super.getAppProperty(key);
		}

		public void notifyDestroyed(MIDletContext context) {
			// Common would start its launcher here
		}
	}
}
