/*
 * Walks each main menu entry from the main menu and back, on one game per JVM. Each test must end
 * on screen 45, because the next test's boot only waits there; name order puts the exit last.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, each from the main menu and back; the exit last, as it ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Before
	public void atMainMenu() {
		boot();
	}

	@Test
	public void about_showsTheVersion() {
		choose(3, 50);
		assertTrue(pagerText(), pagerText().contains("1.0.0"));
		go(RIGHT_SOFT, 45);
	}

	@Test
	public void help_listsFiveTopicsEachWithItsPage() {
		choose(2, 46);
		assertEquals(5, MainGame.menuCount());
		for (int topic = 0; topic < 5; topic++) {
			choose(topic, 48);
			assertEquals(UiStrings.strings[45 + topic], pagerText());
			go(RIGHT_SOFT, 46);
		}
		go(RIGHT_SOFT, 45);
	}

	@Test
	public void moreGames_showsThePageAndLeavesItWithBack() {
		choose(1, 45);
		// Choosing the entry stays on the main menu and only sets lastShown; the right soft key
		// clears it again.
		assertEquals(Boolean.TRUE, get(MainGame.class, "lastShown"));
		press(RIGHT_SOFT);
		assertEquals(Boolean.FALSE, get(MainGame.class, "lastShown"));
		assertEquals(45, screen());
	}

	@Test
	public void settings_soundCheckBoxAndProgressReset() {
		choose(4, 19);
		boolean sound = Board.soundOn;
		choose(0, 19);
		assertEquals(!sound, Board.soundOn);
		// The item's value joins a 0x10000000 flag with the check box state, 1 for on.
		assertEquals(0x10000000 | (Board.soundOn ? 1 : 0), MainGame.itemValue(0));
		choose(1, 53);
		go(RIGHT_SOFT, 19);
		// Answering no must leave the store uncreated, as nothing earlier in this JVM has saved.
		assertNull("no is no reset", record("gamedata"));
		choose(1, 53);
		go(LEFT_SOFT, 61);
		await(19, 5000);
		byte[] saved = record("gamedata");
		assertEquals("not saved, no game to continue", 0, saved[2]);
		go(RIGHT_SOFT, 45);
	}

	@Test
	public void startGame_withNoSaveOffersOnlyNewGame() {
		choose(0, 23);
		assertEquals(1, MainGame.menuCount());
		assertEquals(UiStrings.strings[23], MainGame.itemLabel(0));
		go(RIGHT_SOFT, 45);
	}

	@Test
	public void z_exit_dialogLeavesTheGameAndSavesIt() {
		go(RIGHT_SOFT, 56);
		// The second right soft key confirms the exit dialog; screen 0 follows, and the sound flag
		// is saved in byte 3.
		press(RIGHT_SOFT);
		sleep(500);
		assertEquals(0, screen());
		assertEquals("sound flag saved", Board.soundOn ? 1 : 0, record("gamedata")[3]);
	}
}
