/*
 * Changes each option from the Options menu and confirms the progress reset. It then checks the
 * bytes of record 1 and, after a restart, the restored values.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 3: sound mode, the sound-question flag, tips and reset progress (confirmed) are saved in record 1 and come back. */
public class OptionsTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void optionsAreSavedAndRestoredAtNextStart() throws Exception {
		AGR game = Emu.toMainMenu(true);
		// Progress is made non-empty first, so isEmpty proves the reset worked and the counts
		// saved at offsets 8 and 102 drop to 0.
		game.progress.totalScore = 500;
		game.progress.records[0][0].wins = 1;
		Emu.choose(1);
		Emu.waitMenu(3);
		int sound = game.audioPlayer.player.mode;
		Emu.choose(0);
		// sound becomes the new mode, or -1 when choosing entry 0 left the mode unchanged, which
		// the next assertion rejects.
		sound = game.audioPlayer.player.mode == sound ? -1 : game.audioPlayer.player.mode;
		assertTrue("sound mode changes", sound >= 0);
		Emu.choose(1);
		assertFalse("no sound question", game.audioPlayer.player.askForSound);
		Emu.choose(2);
		assertFalse("tips off", game.tips.enabled);
		Emu.choose(3);
		Emu.waitMenu(6);
		Emu.choose(0);
		Emu.waitMenu(3);
		assertTrue("progress reset", game.progress.isEmpty());
		Emu.choose(5);
		Emu.waitMenu(0);
		byte[] r = Emu.record(1);
		assertEquals(1235, r.length);
		// Bytes 3 to 5 hold the new sound mode, then 0 with the sound question off, then 0 with
		// tips off.
		assertArrayEquals(new byte[] { (byte) sound, 0, 0 }, new byte[] { r[3], r[4], r[5] });
		assertEquals("solved count of 1-1", 0, Emu.u16(r, 8));
		assertEquals("total score", 0, Emu.u16(r, 102));
		Emu.stop();
		game = Emu.start(true);
		Emu.waitScreen(0);
		Emu.skipToMenu();
		assertEquals(sound, game.audioPlayer.player.mode);
		assertFalse(game.audioPlayer.player.askForSound);
		assertFalse(game.tips.enabled);
		assertTrue(game.progress.isEmpty());
	}
}
