import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 7: the pause menu opens and closes, its help returns to the stage; 77997799 unlocks all (after stray keys too), 99779977 finishes the stage;
 * on a stage larger than the screen the camera follows the armadillo and "look around" pans it. */
public class PauseCheatTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	/**
	 * The pause menu is open while the current screen's "active" is true.
	 */
	static boolean paused() throws Exception { return ((Boolean) Emu.get(Emu.current(), "active")).booleanValue(); }

	/** Opens the pause menu (if not open) and types a code. */
	static void code(String digits) throws Exception {
		// '*' is sent every fifth pass, about once a second, until the menu opens.
		for (int n = 0; n < 20 && !paused(); n++) {
			if (n % 5 == 0) Emu.key(Emu.STAR);
			Thread.sleep(200);
		}
		// Digit chars are sent as their ASCII key codes.
		for (int i = 0; i < digits.length(); i++) Emu.key(digits.charAt(i));
	}

	@Test
	public void pauseMenuAndCheatCodes() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.roll(Emu.DOWN);
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return paused(); } catch (Exception e) { return false; } } });
		// Row 5 of the pause menu opens help (screen 8); the left soft key returns to the stage.
		Emu.choose(5);
		Emu.waitScreen(8);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitScreen(7);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.current().transitionState == 3; } });
		assertArrayEquals("help and back: the stage goes on", new int[] { 1, 4 }, Emu.tile());
		assertEquals(2, Emu.world().coins.size());
		// sixteen stray keys fill the key history first: the code is still found at its end
		code("7777777777777777" + "77997799");
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return !paused(); } catch (Exception e) { return false; } } });
		assertTrue("unlock all", game.progress.allUnlocked);
		assertEquals(0, game.progress.getRemaining(2));
		StageCompleteTest.finishAndLeave();
		// 2-3 is larger than the screen: the camera follows a roll, "look around" pans it, leaving it follows again
		Emu.startSelected((short) 2, (short) 3);
		final ConflictResolver w = Emu.world();
		final RouteSolver cam = w.camera;
		assertTrue("map larger than the view", w.canLookAround());
		Emu.roll(Emu.RIGHT);
		assertArrayEquals(new int[] { 10, 1 }, Emu.tile());
		// A view left edge above 0 shows the camera has scrolled.
		assertTrue("camera followed the roll", cam.tracking && cam.view.left > 0 && w.target.bounds.contains(cam.view));
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return paused(); } catch (Exception e) { return false; } } });
		Emu.choose(2);
		// Row 2 of the pause menu is "look around".
		assertEquals("look mode", Boolean.TRUE, Emu.get(Emu.current(), "lookMode"));
		int left = cam.view.left, top = cam.view.top;
		// Down held for 700 ms pans the camera and stops it following.
		Emu.display().keyPressed(Emu.DOWN);
		Thread.sleep(700);
		Emu.display().keyReleased(Emu.DOWN);
		Emu.settle();
		assertTrue("Down pans the camera", cam.view.top > top && cam.view.left == left && !cam.tracking);
		// Key '1' leaves look mode, and the camera follows again.
		Emu.key('1');
		assertEquals("look mode left", Boolean.FALSE, Emu.get(Emu.current(), "lookMode"));
		Emu.waitFor(new Emu.Check() { public boolean ok() { return cam.tracking && w.target.bounds.contains(cam.view); } });
		assertArrayEquals("the armadillo did not move", new int[] { 10, 1 }, Emu.tile());
	}
}
