package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Saves in the phone's record stores ("--rms file", under a home folder of the test's own). */
public class SaveTest {
	/**
	 * A home folder of its own keeps the file record stores apart from the user's.
	 */
	private static final File HOME = new File("target/save-home").getAbsoluteFile();

	/** The first run, in a JVM of its own: a new game, on the road, exit from the pause menu. */
	public static void main(String[] args) {
		boot("--rms", "file");
		newGame();
		toTheRoad();
		hold(UP, 1500);
		go(RIGHT_SOFT, 3);
		choose(3, 7);
		go(LEFT_SOFT, 13);
		await(56, 10000);
		press(RIGHT_SOFT);
		sleep(500);
		System.exit(screen() == 0 ? 0 : 1);
	}

	@Test
	public void aLaterRunContinuesOrReplaysTheSavedLevel() throws Exception {
		HOME.mkdirs();
		// Empties record stores left by earlier runs, so the first run starts with no save.
		File[] old = new File(HOME, ".microemulator").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			for (File f : old[i].listFiles()) {
				f.delete();
			}
		}
		// Same java and classpath, with user.home set to HOME so both runs share the store files;
		// output goes to first-run.log.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"), "game.SaveTest")
				.redirectErrorStream(true).redirectOutput(new File(HOME, "first-run.log")).start();
		assertEquals("first run", 0, first.waitFor());

		// Set before boot so this JVM reads the stores the first run saved.
		System.setProperty("user.home", HOME.getPath());
		boot("--rms", "file");
		choose(0, 23);
		// A saved game offers continue, replay and new game.
		assertEquals("continue, replay, new game", 3, MainGame.menuCount());
		choose(0, 55);
		await(40, 10000);
		assertTrue("the level goes on with its orders", getInt("jobCount") >= 1);
		assertTrue("and its clock", getInt("frameCount") - getInt("levelStart") > 0);
		go(RIGHT_SOFT, 3);
		choose(2, 6);
		go(LEFT_SOFT, 52);
		await(45, 10000);
		choose(0, 23);
		// On screen 24, right soft backs out to 23 without starting the new game.
		choose(2, 24);
		go(RIGHT_SOFT, 23);
		choose(1, 55);
		await(26, 10000);
		assertEquals(0, getInt("currentLevel"));
		// A replay sets levelStart to the current frameCount.
		assertEquals("a replay starts the level afresh", 0, getInt("frameCount") - getInt("levelStart"));
	}
}
