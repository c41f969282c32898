/*
 * Plays 1-1 from tile 1,1. A roll down stops at the wall on 1,4 and takes one coin, giving 100
 * points, one move and one coin. Rolls right and up take the other two coins, which finishes the
 * world at 300 points before screen 3 appears.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 5: rolling stops at walls, coins score and count, moves count, collecting the goal completes the stage (screen 3). */
public class PlayStageTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void rollToEveryCoinCompletesStage() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		ConflictResolver w = Emu.world();
		assertArrayEquals(new int[] { 1, 1 }, Emu.tile());
		assertEquals(3, w.coins.size());
		Emu.roll(Emu.DOWN);
		assertArrayEquals("stopped by the wall", new int[] { 1, 4 }, Emu.tile());
		assertEquals("coin on the way", 2, w.coins.size());
		assertEquals(100, game.stats.getScore());
		assertEquals("status: moves", 1, game.stats.getMoves());
		assertEquals("status: coins", 1, game.stats.getCoins());
		Emu.roll(Emu.RIGHT);
		Emu.roll(Emu.UP);
		assertTrue(w.isFinished());
		assertEquals(300, game.stats.getScore());
		Emu.waitScreen(3);
	}
}
