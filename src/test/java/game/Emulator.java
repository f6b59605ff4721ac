package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.__Entry in MicroEmulator in-process, without a window (the headless J2SE device;
 * record stores in memory unless "--rms file" is given), and drives it with key codes through the
 * emulator's display, which hands them to GameView and so to MainGame's own key handling. Each
 * test class runs in a JVM of its own (see pom.xml), so each starts the game once from the splash.
 */
final class Emulator {
	/**
	 * Raw key codes handed to the display as they are; the tests use only these seven.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Headless.main may run only once per JVM, so later calls skip it and only wait for the main
	 * menu.
	 */
	private static boolean started;

	/** Starts the MIDlet (once per JVM) and waits for the main menu. */
	static synchronized void boot(String... options) {
		if (!started) {
			started = true;
			// The caller's options come first and the MIDlet class name last.
			String[] args = new String[options.length + 3];
			System.arraycopy(options, 0, args, 0, options.length);
			args[options.length] = "--usesystemclassloader";
			args[options.length + 1] = "--quiet";
			args[options.length + 2] = "game.__Entry";
			Headless.main(args);
		}
		// This also runs when already started, so each caller begins on screen 45 or fails after
		// 40 s.
		await(45, 40000);
	}

	static int screen() {
		return MainGame.getState();
	}

	/** Waits until the game shows the screen, and fails if it does not within ms. */
	static void await(int screen, long ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms and fails once the deadline passes with the screen still different.
		while (screen() != screen) {
			Assert.assertTrue("screen " + screen + " not reached, still on " + screen(), System.currentTimeMillis() < end);
			sleep(20);
		}
		// Waits 150 ms more, so the next key is not sent at the very moment the screen changes.
		sleep(150);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		// One press takes about 310 ms: 80 held, 80 after release, then 150.
		hold(key, 80);
		sleep(150);
	}

	static void hold(int key, long ms) {
		display().keyPressed(key);
		sleep(ms);
		display().keyReleased(key);
		sleep(80);
	}

	/** Presses the key and waits for the screen it leads to. */
	static void go(int key, int screen) {
		press(key);
		await(screen, 20000);
	}

	/** Moves the list cursor to the item and fires on it. */
	static void choose(int item, int screen) {
		// Steps one item per press, down or up, depending on which side of the cursor the item is.
		while (MainGame.menuSelection() != item) {
			press(MainGame.menuSelection() < item ? DOWN : UP);
		}
		go(FIRE, screen);
	}

	/** From the main menu, a new game up to the depot map of its first level. */
	static void newGame() {
		boot();
		choose(0, 23);
		choose(0, 55);
		await(27, 10000);
		// A new game's first level shows its $1,200 goal.
		Assert.assertTrue(pagerText(), pagerText().contains("$1,200"));
		go(LEFT_SOFT, 40);
	}

	/** From the depot map: the first depot with orders, its first order, and on the road. */
	static void toTheRoad() {
		long end = System.currentTimeMillis() + 10000;
		// Steps right until the left soft label reads strings[3], the depot with orders; after 10
		// s it goes on, and the next go() fails.
		while (!UiStrings.strings[3].equals(MainGame.leftSoftLabel()) && System.currentTimeMillis() < end) {
			press(RIGHT);
		}
		go(LEFT_SOFT, 41);
		go(LEFT_SOFT, 28);
	}

	/** Holds accelerate on the road until the car stops at its destination (screen 29). */
	static void drive() {
		long end = System.currentTimeMillis() + 120000;
		// Accelerates in one-second holds for up to two minutes while on screen 28; leaving for
		// any screen but 29 fails the await.
		while (screen() == 28 && System.currentTimeMillis() < end) {
			hold(UP, 1000);
		}
		await(29, 1000);
	}

	/** The phone shows something else over the game, then the game again. */
	static void hideAndShow() {
		// Keeps the game's displayable so it can be put back after the Form covers it.
		Object canvas = display().getCurrent();
		display().setCurrent(new Form("call"));
		sleep(500);
		display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		sleep(500);
	}

	/** The text in the current screen's pager. */
	static String pagerText() {
		return (String) get(TextPager.class, "text");
	}

	static Object get(Class<?> owner, String name) {
		try {
			// Reads statics only: null stands for the object.
			return field(owner, name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		return ((Number) get(Board.class, name)).intValue();
	}

	/** Sets a static of Board, to skip waiting in real time (a level lasts four minutes). */
	static void set(String name, Object value) {
		try {
			field(Board.class, name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			// Lets private statics be read and written.
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** The saved record, or null when the store does not exist. */
	static byte[] record(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				// Only record 1 is read; any failure, including a missing store, gives null.
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
