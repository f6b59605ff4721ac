package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLeadsThroughBootAndTitleToMainMenu() {
		Emulator.boot();
		// [Start game, More games, Help, About, Settings], the cursor on the first
		assertEquals(5, MainGame.menuCount());
		assertEquals(0, MainGame.menuSelection());
		assertEquals("更多游戏", MainGame.itemLabel(1));
	}
}
