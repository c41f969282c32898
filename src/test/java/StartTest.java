import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 1: splash, title with loading bar, main menu; the first run asks the language, then the sound question. */
public class StartTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void firstRunAsksLanguageThenSoundThenSplashTitleMenu() throws Exception {
		AGR game = Emu.start();
		// A first run opens menu 10 for the language, then menu 12 for sound.
		Emu.waitMenu(10);
		assertTrue(game.freshStart);
		Emu.choose(0);
		Emu.waitMenu(12);
		Emu.choose(0);
		Emu.waitScreen(0);
		Emu.waitScreen(1);
		Emu.waitFor(new Emu.Check() { public boolean ok() {
			return AGR.getInstance().loadingBar.getProgress() == AGR.getInstance().loadingBar.getTotal();
		} });
		Emu.waitMenu(0);
		assertEquals(0, game.language);
		// Option 0 of the sound question gives player mode 2.
		assertEquals(2, game.audioPlayer.player.mode);
		assertNotNull("settings saved", Emu.record(1));
	}
}
