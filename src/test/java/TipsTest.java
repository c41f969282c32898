/*
 * Starts 1-1 with tips on, checks that the shown tip is marked seen and does not come back after
 * HASH. It then resets tips, turns them off from row 4 of the pause menu, and checks that HASH
 * brings none.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 11: with tips on, a tip shows at the stage start, and only once; with tips off none shows. */
public class TipsTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void tipShownOnceEach() throws Exception {
		final AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return game.tips.showing; } });
		int tip = game.tips.selected;
		assertTrue("marked seen", game.tips.shownTips.isSet(tip, 0, 0));
		Emu.roll(Emu.DOWN);
		assertFalse(game.tips.showing);
		Emu.key(Emu.HASH);
		Thread.sleep(2500);
		// Passes if no tip shows or a different one does; only a repeat of the same tip fails.
		assertTrue("same tip not again", !game.tips.showing || game.tips.selected != tip);
		game.tips.reset();
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return Emu.menu().active; } catch (Exception e) { return false; } } });
		while (Emu.menu().getFocusIndex() < 4) Emu.key(Emu.DOWN);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		assertFalse(game.tips.enabled);
		Emu.key(Emu.HASH);
		Thread.sleep(2500);
		assertFalse("tips off", game.tips.showing);
	}
}
