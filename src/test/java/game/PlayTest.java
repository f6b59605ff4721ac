/*
 * Plays level 0's first orders with real keys on one game, in name order. Test a drives the first
 * order and stops on screen 30, where b starts its minigame; c and d each drive a further order
 * first. playMinigame goes through the minigame's intro screens into play on screen 15, presses
 * keys until play ends, then checks the money and the deliveries.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played as a player plays it: the level's three first orders lead to the three
 * minigames (level 0 gives them in the order shooting, lanes, fire).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() {
		newGame();
	}

	@Test
	public void a_depotWithoutOrdersCannotBeChosen_thenTheOrderIsDrivenWithAPauseOnTheWay() {
		// Depot 1 has no order yet, so the left soft key leaves screen 40 as it is.
		press(RIGHT);
		press(LEFT_SOFT);
		assertEquals("depot 1 has no order yet", 40, screen());
		press(LEFT);
		toTheRoad();
		go(RIGHT_SOFT, 3);
		choose(0, 2);
		assertEquals(UiStrings.strings[46], pagerText());
		go(RIGHT_SOFT, 3);
		boolean sound = Board.soundOn;
		choose(1, 3);
		assertEquals(!sound, Board.soundOn);
		go(RIGHT_SOFT, 28);
		drive();
		await(30, 8000);
	}

	@Test
	public void b_shooting_pauseAndHelpAndHidingTheGame_thenTheResult() {
		playMinigame(0, true);
	}

	@Test
	public void c_lanes() {
		startNextOrder();
		playMinigame(2, false);
	}

	@Test
	public void d_fire() {
		startNextOrder();
		playMinigame(1, false);
	}

	private static void startNextOrder() {
		toTheRoad();
		drive();
		await(30, 8000);
	}

	private static void playMinigame(int mode, boolean pause) {
		go(LEFT_SOFT, 10);
		await(12, 10000);
		assertEquals(mode, getInt("mode2"));
		go(LEFT_SOFT, 14);
		await(15, 5000);
		if (mode == 1) {
			// The paint check follows hiding and showing the game, and the left soft key then
			// resumes play.
			hideAndShow();
			assertTrue("a fire sprayed back to its first stage glows from grey to orange", windowGlows());
			press(LEFT_SOFT);
		}
		if (pause) {
			go(RIGHT_SOFT, 3);
			choose(0, 5);
			assertEquals(UiStrings.strings[48], pagerText());
			go(RIGHT_SOFT, 3);
			go(RIGHT_SOFT, 15);
			hideAndShow();
			int tick = getInt("tick");
			sleep(500);
			assertEquals("paused while hidden", tick, getInt("tick"));
			press(LEFT_SOFT);
			sleep(500);
			assertTrue("resumed with the left soft key", getInt("tick") > tick);
		}
		int before = getInt("score");
		for (int i = 0; screen() == 15; i++) {
			// Cycles accelerate, right and fire, each held 300 ms, until play leaves screen 15.
			hold(i % 3 == 0 ? UP : i % 3 == 1 ? RIGHT : FIRE, 300);
		}
		await(16, 1000);
		await(9, 10000);
		int earned = getInt("score") - before;
		assertEquals("delivered: the minigame's points", getInt("animTime"), earned);
		// The count grows across the tests: one after b, two after c, three after d.
		assertEquals("deliveries", mode == 0 ? 1 : mode == 2 ? 2 : 3, getInt("spawnCounter"));
		// For example, earned -1234 gives "-$1,234".
		String money = (earned < 0 ? "-$" : "$") + String.format(java.util.Locale.US, "%,d", Math.abs(earned));
		assertTrue(pagerText() + " shows " + money, pagerText().contains(money));
		go(LEFT_SOFT, 11);
		await(40, 10000);
	}

	/** Paints, while paused, a stage-1 fire below heat 58 that has already picked the window it spreads to. */
	private static boolean windowGlows() {
		int[] cells = (int[]) get(Board.class, "cellState");
		int cell;
		try {
			// The cell not named by slotI: 1 when slotI is 0, else 0.
			cell = field(Board.class, "slotI").getInt(MainGame.app) == 0 ? 1 : 0;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		int old = cells[cell];
		// Set only for one painted frame and put back at once.
		cells[cell] = 1 << 24 | 5 << 16 | 30;
		Image image = Image.createImage(128, 160);
		MainGame.drawFrame(image.getGraphics(), 128, 160);
		cells[cell] = old;
		int[] rgb = new int[1];
		// One pixel of that cell: x 25 for cell 0 or 49 for cell 1, at y 38.
		image.getRGB(rgb, 0, 1, 25 + 24 * cell, 38, 1, 1);
		for (int mix = 30; mix < 255; mix++) {
			if ((rgb[0] & 0xffffff) == MainGame.blendColor(0x777777, 256 - mix, 0xffa525, mix)) {
				return true;
			}
		}
		return false;
	}
}
