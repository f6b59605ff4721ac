package game;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.__Entry in MicroEmulator in-process, without a window (the headless J2SE device,
 * record stores in memory), and drives it with key codes through the emulator's display, which
 * hands them to GameView and so to MainGame's own key handling. Each test class runs in a JVM of
 * its own (see pom.xml), so each starts the game once from the splash.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	/** Starts the MIDlet and waits for the main menu. */
	static synchronized void boot() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "--quiet", "game.__Entry" });
		}
		await(45, 40000);
	}

	static int screen() {
		return MainGame.getState();
	}

	/** Waits until the game shows the screen, and fails if it does not within ms. */
	static void await(int screen, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (screen() != screen) {
			Assert.assertTrue("screen " + screen + " not reached, still on " + screen(), System.currentTimeMillis() < end);
			sleep(20);
		}
		sleep(100);
	}

	static void press(int key) {
		hold(key, 80);
		sleep(150);
	}

	static void hold(int key, long ms) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(80);
	}

	/** Presses the key and waits for the screen it leads to. */
	static void go(int key, int screen) {
		press(key);
		await(screen, 15000);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
