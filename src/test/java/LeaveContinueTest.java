/*
 * Leaves 1-1 after one roll through the pause menu, which must write record 2, then restarts the
 * app and continues from Play. The continued stage must bring back the tile, the coins and the
 * score, and must still play.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 9: quitting a stage saves it (record 2); starting another warns; after a restart Play offers to continue it where it was. */
public class LeaveContinueTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void leaveStageThenContinueIt() throws Exception {
		AGR game = Emu.toMainMenu(true);
		Emu.startStage(1, 1);
		Emu.roll(Emu.DOWN);
		// The score is read right after the roll down has taken one coin, so it is the value the
		// continued game must show.
		int score = game.stats.getScore();
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return Emu.menu().active; } catch (Exception e) { return false; } } });
		Emu.choose(6);
		Emu.waitMenu(2);
		assertNotNull(Emu.record(2));
		assertTrue("saved game", SaveManager.getInstance().hasSavedGame(true));
		Emu.key(Emu.FIRE);
		Emu.waitMenu(8);
		Emu.choose(2);
		Emu.waitMenu(2);
		Emu.stop();
		game = Emu.start(true);
		Emu.waitMenu(12);
		Emu.choose(0);
		Emu.skipToMenu();
		Emu.choose(0);
		Emu.waitMenu(7);
		Emu.choose(0);
		Emu.waitScreen(5);
		Emu.play();
		assertArrayEquals(new int[] { 1, 4 }, Emu.tile());
		assertEquals(2, Emu.world().coins.size());
		assertEquals(score, game.stats.getScore());
		Emu.roll(Emu.RIGHT);
		assertEquals(1, Emu.world().coins.size());
	}
}
