/*
 * Hides the app during a roll with pauseApp and checks that play is frozen and saved, then shows
 * it with startApp. After that it restarts the app and leaves through the main menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 12: hiding freezes play and saves, showing resumes; closing the app in play saves the stage; Exit quits. */
public class HideShowTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void hideShowAndQuit() throws Exception {
		final AGR game = Emu.toMainMenu(true);
		Emu.startStage(1, 1);
		Emu.ready();
		Emu.key(Emu.DOWN);
		game.pauseApp();
		Emu.waitFor(new Emu.Check() { public boolean ok() { return game.suspended; } });
		// The armadillo's top is read only once suspended is true, so the 600 ms sleep tests the
		// frozen state and not the last frames of the roll.
		int[] at = { Emu.world().target.bounds.top };
		Thread.sleep(600);
		assertEquals("frozen", at[0], Emu.world().target.bounds.top);
		assertEquals("saved on hide: 1-1 tried once", 1, Emu.u16(Emu.record(1), 6));
		game.startApp();
		Emu.waitFor(new Emu.Check() { public boolean ok() { return !game.suspended; } });
		Thread.sleep(1500);
		assertArrayEquals("rolls on after resume", new int[] { 1, 4 }, Emu.tile());
		Emu.stop();
		final AGR again = Emu.start(true);
		Emu.waitMenu(12);
		Emu.choose(0);
		Emu.skipToMenu();
		Emu.choose(0);
		Emu.waitMenu(7);
		Emu.choose(2);
		Emu.waitMenu(0);
		while (Emu.menu().getFocusIndex() < 4) Emu.key(Emu.DOWN);
		// The press goes straight to the display, and the wait below passes only if that press
		// sets exiting on the restarted instance.
		Emu.display().keyPressed(Emu.FIRE);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return again.exiting; } });
	}
}
