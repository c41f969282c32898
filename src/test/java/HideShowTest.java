import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 12: hiding freezes play and saves, showing resumes; quitting from the menu saves and exits. */
public class HideShowTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void hideShowAndQuit() throws Exception {
		final AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.ready();
		Emu.key(Emu.DOWN);
		game.pauseApp();
		Emu.waitFor(new Emu.Check() { public boolean ok() { return game.suspended; } });
		int[] at = { Emu.world().target.bounds.top };
		Thread.sleep(600);
		assertEquals("frozen", at[0], Emu.world().target.bounds.top);
		assertEquals("saved on hide: 1-1 tried once", 1, Emu.u16(Emu.record(1), 6));
		game.startApp();
		Emu.waitFor(new Emu.Check() { public boolean ok() { return !game.suspended; } });
		Thread.sleep(1500);
		assertArrayEquals("rolls on after resume", new int[] { 1, 4 }, Emu.tile());
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return Emu.menu().active; } catch (Exception e) { return false; } } });
		Emu.choose(6);
		Emu.waitMenu(2);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitMenu(1);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitMenu(0);
		while (Emu.menu().getFocusIndex() < 4) Emu.key(Emu.DOWN);
		Emu.display().keyPressed(Emu.FIRE);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return game.exiting; } });
		assertTrue("game saved", SaveManager.getInstance().loadStats(true));
		assertEquals(1235, Emu.record(1).length);
	}
}
