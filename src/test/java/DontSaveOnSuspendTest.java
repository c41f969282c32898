/*
 * Starts with nosave.jad and rolls once, so stage 1-1 has one try in memory. It then hides the
 * game and checks that record 1 still holds 0 in its little-endian 16-bit field at byte 6.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 12 with AA-DontSaveOnSuspend: 1 — hiding still pauses, but saves nothing. */
public class DontSaveOnSuspendTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void hideDoesNotSave() throws Exception {
		Emu.jad = "/nosave.jad";
		final AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.roll(Emu.DOWN);
		assertEquals("tried in memory", 1, game.progress.getTries(1, 1));
		game.pauseApp();
		Emu.waitFor(new Emu.Check() { public boolean ok() { return game.suspended; } });
		Thread.sleep(300);
		assertEquals("record 1 not written on hide", 0, Emu.u16(Emu.record(1), 6));
	}
}
