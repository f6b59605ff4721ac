/*
 * Checks the path from the splash to the main menu and the More games entry's way out, on one game
 * per JVM, in name order.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_splashLeadsThroughBootAndTitleToMainMenu() {
		Emulator.boot();
		// [Start game, More games, Help, About, Settings], the cursor on the first
		assertEquals(5, MainGame.menuCount());
		assertEquals(0, MainGame.menuSelection());
		assertEquals("更多游戏", MainGame.itemLabel(1));
	}

	@Test
	public void moreGames_leavingThroughThePageEndsTheGameWithASave() {
		Emulator.boot();
		Emulator.choose(1, 45);
		// Here the left soft key leaves the page and ends the game, writing the 5-byte "gamedata"
		// record.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.sleep(500);
		assertEquals(0, Emulator.screen());
		assertEquals(Boolean.TRUE, Emulator.get(MainGame.class, "needConnection"));
		assertEquals(5, Emulator.record("gamedata").length);
	}
}
