import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 7: the pause menu opens and closes, its help returns to the stage; 77997799 unlocks all, 99779977 finishes the stage. */
public class PauseCheatTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	static boolean paused() throws Exception { return ((Boolean) Emu.get(Emu.current(), "active")).booleanValue(); }

	/** Opens the pause menu (if not open) and types a code. */
	static void code(String digits) throws Exception {
		for (int n = 0; n < 20 && !paused(); n++) {
			if (n % 5 == 0) Emu.key(Emu.STAR);
			Thread.sleep(200);
		}
		for (int i = 0; i < digits.length(); i++) Emu.key(digits.charAt(i));
	}

	@Test
	public void pauseMenuAndCheatCodes() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.roll(Emu.DOWN);
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return paused(); } catch (Exception e) { return false; } } });
		Emu.choose(5);
		Emu.waitScreen(8);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitScreen(7);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.current().internalComponentFlags == 3; } });
		assertArrayEquals("help and back: the stage goes on", new int[] { 1, 4 }, Emu.tile());
		assertEquals(2, Emu.world().coins.size());
		code("77997799");
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return !paused(); } catch (Exception e) { return false; } } });
		assertTrue("unlock all", game.board.complete);
		assertEquals(0, game.board.getRemaining(2));
		code("99779977");
		Emu.waitScreen(3);
	}
}
