/*
 * Ends orders and levels early on one game started once from the splash, moving Board's clocks by
 * reflection instead of waiting. The tests run in name order, and each starts and ends on the
 * depot map, so results carry over: d replays the level c passed, and e's totals include c's 1200.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of an order and of a level. A level lasts 3840 frames (about four minutes) and an order
 * 2560, so the tests move the level's start or the order's age on instead of waiting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	@BeforeClass
	public static void start() {
		newGame();
	}

	/**
	 * Sets the level's money, then its start so that only 10 of its 3840 frames remain; the game
	 * then moves through screens 31 and 32 by itself.
	 */
	private static void endTheLevel(int money) {
		set("score", Integer.valueOf(money));
		set("levelStart", Integer.valueOf(getInt("frameCount") - 3830));
		await(31, 5000);
		await(32, 10000);
		go(LEFT_SOFT, 33);
	}

	@Test
	public void a_theOrderDrivenToExpires() {
		toTheRoad();
		int score = getInt("score");
		((int[]) get(Board.class, "unitAge"))[getInt("activeSlot")] = 2555;
		await(42, 5000);
		await(43, 10000);
		int penalty = score - getInt("score");
		assertTrue("missed order costs 450 to 750: " + penalty, penalty >= 450 && penalty <= 750 && penalty % 50 == 0);
		go(LEFT_SOFT, 40);
	}

	@Test
	public void b_failedLevel_isReplayed() {
		toTheRoad();
		// The first goal is 1200, so 1199 falls one short and the result shows "-$1".
		endTheLevel(1199);
		assertTrue(pagerText(), pagerText().contains("-$1"));
		go(LEFT_SOFT, 35);
		await(37, 5000);
		assertEquals(Boolean.FALSE, get(Board.class, "levelPassed"));
		assertEquals(0, getInt("currentLevel"));
		// Item 1 replays the level: the level index stays 0 and the money restarts at zero.
		choose(1, 55);
		await(26, 10000);
		assertEquals(0, getInt("currentLevel"));
		assertEquals("a replay starts with no money", 0, getInt("score"));
		await(27, 5000);
		go(LEFT_SOFT, 40);
	}

	@Test
	public void c_passedLevel_leadsToTheNext() {
		toTheRoad();
		endTheLevel(1200);
		go(LEFT_SOFT, 35);
		await(37, 5000);
		assertEquals(1, getInt("currentLevel"));
		assertEquals(1200, ((int[]) get(Board.class, "levelScores"))[0]);
		choose(0, 55);
		await(26, 10000);
		await(27, 5000);
		assertTrue(pagerText(), pagerText().contains("$1,800"));
		go(LEFT_SOFT, 40);
	}

	@Test
	public void d_passedLevel_isReplayed_withItsOwnMoneyCleared() {
		toTheRoad();
		endTheLevel(1800);
		go(LEFT_SOFT, 35);
		await(37, 5000);
		assertEquals(2, getInt("currentLevel"));
		// Replaying from level 2 goes back to level 1 and clears only that level's stored score.
		choose(1, 55);
		await(26, 10000);
		assertEquals(1, getInt("currentLevel"));
		int[] scores = (int[]) get(Board.class, "levelScores");
		assertEquals("the replayed level's money", 0, scores[1]);
		assertEquals(1200, scores[0]);
		await(27, 5000);
		go(LEFT_SOFT, 40);
	}

	@Test
	public void e_theSeventhLevel_endsWithTheTotals() {
		set("currentLevel", Integer.valueOf(6));
		toTheRoad();
		endTheLevel(5000);
		go(LEFT_SOFT, 35);
		await(34, 5000);
		// goals 1200 + 1800 + ... + 5000; earned 1200 on level 0 and 5000 on level 6
		assertTrue(pagerText(), pagerText().contains("$21,200") && pagerText().contains("$6,200"));
		go(LEFT_SOFT, 36);
		await(45, 5000);
		byte[] saved = record("gamedata");
		assertEquals("completed", 1, saved[4]);
		assertEquals("nothing left to continue", 0, saved[2]);
		choose(0, 23);
		assertEquals(1, MainGame.menuCount());
	}
}
