/*
 * Calls Board's and MainGame's rules straight on a game booted to the main menu, writing Board's
 * statics by reflection for each case and reading back what the rule left. The tests share those
 * statics and run in no fixed order, so each sets what its own assertions need.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game (its /db, texts and fonts loaded). */
public class RulesTest {
	@BeforeClass
	public static void gameOnMainMenu() {
		boot();
		MainGame.pauseIfNeeded();
	}

	@Test
	public void levelResult_passesAtTheGoalExactly_andOnlyAPassAdvances() {
		set("currentLevel", Integer.valueOf(2));
		set("score", Integer.valueOf(2399));
		Board.checkLevelResult();
		assertEquals(Boolean.FALSE, get(Board.class, "levelPassed"));
		assertEquals(2, getInt("currentLevel"));
		set("score", Integer.valueOf(2400));
		Board.checkLevelResult();
		assertEquals(Boolean.TRUE, get(Board.class, "levelPassed"));
		assertEquals(3, getInt("currentLevel"));
		assertEquals(2400, ((int[]) get(Board.class, "levelScores"))[2]);
		assertTrue(getInt("maxLevel") >= 3);
	}

	@Test
	public void levelResultText_formatsMoneyWithSignAndThousands() {
		set("currentLevel", Integer.valueOf(0));
		set("levelScores", new int[7]);
		set("score", Integer.valueOf(-1234567));
		// The text holds the goal, the money and their difference: -1234567 - 1200 = -1235767,
		// each with its sign and thousands commas.
		String text = MainGame.app.levelResultText();
		assertTrue(text, text.contains("$1,200") && text.contains("-$1,234,567") && text.contains("-$1,235,767"));
		set("score", Integer.valueOf(0));
		assertTrue(MainGame.app.levelResultText().contains("$0"));
	}

	@Test
	public void saves_roundTripEveryField() {
		set("currentLevel", Integer.valueOf(4));
		set("score", Integer.valueOf(-550));
		set("levelStart", Integer.valueOf(getInt("frameCount") - 1234));
		// Includes Integer.MIN_VALUE and negatives, so full 32-bit values must come back.
		int[] scores = { 1200, 1800, 2400, 3000, Integer.MIN_VALUE, 0, -5 };
		set("levelScores", scores.clone());
		set("jobCount", Byte.valueOf((byte) 2));
		((int[]) get(Board.class, "unitAge"))[1] = 2000;
		byte[] data = new byte[80];
		// Both writeRecord and readRecord report 74 for this record, which fits the 80-byte
		// buffer.
		assertEquals(74, Board.writeRecord("emmagf", data, 0));
		set("currentLevel", Integer.valueOf(0));
		set("score", Integer.valueOf(0));
		set("levelScores", new int[7]);
		set("jobCount", Byte.valueOf((byte) 0));
		((int[]) get(Board.class, "unitAge"))[1] = 0;
		assertEquals(74, Board.readRecord("emmagf", data, 0));
		assertEquals(4, getInt("currentLevel"));
		assertEquals(-550, getInt("score"));
		// The clock comes back as elapsed time: 1234 frames, whatever frameCount is now.
		assertEquals(1234, getInt("frameCount") - getInt("levelStart"));
		assertArrayEquals(scores, (int[]) get(Board.class, "levelScores"));
		assertEquals(2, getInt("jobCount"));
		assertEquals(2000, ((int[]) get(Board.class, "unitAge"))[1]);

		boolean sound = Board.soundOn;
		// The "gamedata" record is 5 bytes and carries the sound flag; any other name writes
		// nothing.
		assertEquals(5, Board.writeRecord("gamedata", data, 0));
		Board.soundOn = !sound;
		Board.readRecord("gamedata", data, 0);
		assertEquals(sound, Board.soundOn);
		assertEquals("no other record", 0, Board.writeRecord("other", data, 0));
	}

	@Test
	public void spriteGroups_everyGroupTheGameRequestsLoadsAndDraws() {
		int[] groups = { 1, 2 | 4, 0x1002 | 0x80000 | 0x10000, 0x1002 | 0x80000 | 0x4000, 0x1002 | 0x80000 | 0x40000, 0, 0, 0, 0, 0, 0, 0 };
		for (int level = 0; level < 7; level++) {
			// Level groups are 0x12 plus bit 0x20 shifted by the level: 0x32 for level 0, up to
			// 0x812 for level 6.
			groups[5 + level] = 0x12 | 0x20 << level;
		}
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(128, 160).getGraphics();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream console = System.out;
		// Console output is captured so that any "drawimage" text printed while drawing fails the
		// test; finally puts the console back.
		System.setOut(new java.io.PrintStream(out));
		try {
			for (int i = 0; i < groups.length; i++) {
				long end = System.currentTimeMillis() + 10000;
				// beginLoad is polled until it returns true, for up to 10 seconds per group.
				while (!MainGame.beginLoad(groups[i])) {
					assertTrue("group " + groups[i] + " loads", System.currentTimeMillis() < end);
					sleep(20);
				}
				for (int sprite = 0; sprite < 36; sprite++) {
					// Only sprites whose getData(6, sprite, 0) mask shares a bit with the group
					// are drawn, in frames 0 to 7.
					if ((MainGame.getData(6, sprite, 0) & groups[i]) != 0) {
						for (int frame = 0; frame < 8; frame++) {
							MainGame.drawSprite(g, sprite, 64, 80, frame);
						}
					}
				}
			}
		} finally {
			System.setOut(console);
		}
		assertFalse(out.toString(), out.toString().contains("drawimage"));
	}

	@Test
	public void textWrapping_breaksAtTheWidth_atSpaces_andAtBars() {
		String cjk = "一二三四五六七八九十一二三四五六七八九十";
		int n = MainGame.lineLength(1, 120, cjk, 0);
		assertTrue("some but not all characters fit: " + n, n > 3 && n < cjk.length());
		assertTrue("the rest goes on the next line", MainGame.lineLength(1, 120, cjk, n) > 0);
		// The bar ends the line and is counted: three characters plus the bar give 4.
		assertEquals("a bar ends the line", 4, MainGame.lineLength(1, 120, "一二三|四五六", 0));
		String words = "aaaa bbbb cccc dddd eeee ffff";
		n = MainGame.lineLength(1, 60, words, 0);
		assertTrue("breaks after a space, not inside a word: " + n, n < words.length() && words.charAt(n - 1) == ' ');
		StringBuffer b = new StringBuffer("{0} of {1}, {0}");
		MainGame.insertArg(b, 0, "$5");
		assertEquals("$5 of {1}, $5", b.toString());
	}

	@Test
	public void roadActors_stayInYOrderAtBothEndsOfTheList_andTheLastOneBlocksItsSpan() {
		Actor saved = Actor.player;
		try {
			// The player is at y 50; actors at 10, 80 and 100 must end in y order 10, 50, 80, 100,
			// with the first ahead of the player.
			Actor.player = new Actor(3);
			Actor.player.y = 50;
			Actor[] added = new Actor[3];
			int[] ys = { 10, 80, 100 };
			for (int i = 0; i < 3; i++) {
				(added[i] = new Actor(3)).y = ys[i];
				Actor.add(added[i]);
			}
			assertSame("behind the first", Actor.player, added[0].next);
			assertSame(added[1], Actor.player.next);
			assertSame("after the last", added[2], added[1].next);
			assertNull(added[2].next);
			assertFalse("the last actor's span is taken", Actor.isFree(98, 5));
		} finally {
			// Puts the game's own player back.
			Actor.player = saved;
		}
	}

	@Test
	public void menuList_isRebuiltOnlyWhenItNoLongerMatchesTheRules() throws Exception {
		int[] history = (int[]) get(MainGame.class, "history");
		int first = history[0];
		// Swapping two items still keeps every shown item, so refreshOnce must leave the swap in
		// place.
		history[0] = history[1];
		history[1] = first;
		MainGame.refreshOnce();
		assertEquals("a list holding every shown item is kept as it is", first, history[1]);
		int count = field(MainGame.class, "historyCount").getInt(null);
		// Dropping the last item leaves a shown item out; the rebuild restores the count and the
		// original first item.
		field(MainGame.class, "historyCount").setInt(null, count - 1);
		MainGame.refreshOnce();
		assertEquals("a shown item missing from the list is put back", count, field(MainGame.class, "historyCount").getInt(null));
		assertEquals(first, history[0]);
	}
}
