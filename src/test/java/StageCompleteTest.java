/*
 * Finishes stages with the 99779977 code and checks the tally screen, the stage records, record 1,
 * the next stage being selected, and the story screens for chapter 2 opening and for all stages
 * solved. Each step builds on the last, so the wins of the other stages are set by hand before 2-3
 * is finished.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 8: stage complete: tally, records and progress saved, next stage selected, chapter 2 unlocked and the ending, with their story screens. */
public class StageCompleteTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	/**
	 * Types the finish code, waits until screen 3's transitionState is 3, then presses FIRE until
	 * that screen is gone; PauseCheatTest uses it too.
	 */
	static void finishAndLeave() throws Exception {
		PauseCheatTest.code("99779977");
		Emu.waitScreen(3);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.current().transitionState == 3; } });
		while (Emu.screen() == 3) { Emu.key(Emu.FIRE); Thread.sleep(300); }
	}

	@Test
	public void completingStagesSavesRecordsAndUnlocks() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.tipOpen();
		Emu.roll(Emu.DOWN);
		finishAndLeave();
		Emu.waitMenu(2);
		assertEquals("solved once", 1, game.progress.getWins(1, 1));
		Bounds c = game.progress.records[0][0];
		assertEquals("tries", 1, c.tries);
		assertEquals("best moves", 1, c.fewestMoves);
		assertTrue("best time", c.bestTime > 0 && c.bestTime < 36000);
		// Only one stage has been won, so its best score equals the whole total.
		assertEquals("best score = all earned so far", game.progress.totalScore, c.bestScore);
		assertEquals("next stage selected", 2, game.progress.currentStage);
		byte[] r = Emu.record(1);
		assertEquals("record 1 has the win", 1, Emu.u16(r, 8));
		assertEquals(c.bestTime, Emu.u16(r, 14));
		assertEquals(game.progress.totalScore, Emu.u16(r, 102));
		assertEquals(1, game.progress.getRemaining(2));
		Emu.key(Emu.FIRE);
		Emu.waitScreen(5);
		Emu.play();
		Emu.roll(Emu.RIGHT);
		finishAndLeave();
		// With 1-2 solved as well there are two solved stages, enough for chapter 2, so screen 4
		// shows the unlock story.
		assertEquals("story: chapter unlocked", 4, Emu.screen());
		assertEquals(0, game.progress.getRemaining(2));
		assertTrue(Emu.shows(Emu.current(), "A new chapter is open!"));
		game.progress.records[0][2].wins = 1;
		game.progress.records[1][0].wins = 1;
		game.progress.records[1][1].wins = 1;
		while (Emu.screen() == 4) { Emu.key(Emu.FIRE); Thread.sleep(300); }
		// With every other stage marked won, finishing 2-3 completes all six stages.
		Emu.startSelected((short) 2, (short) 3);
		finishAndLeave();
		assertEquals("story: all stages solved", 4, Emu.screen());
		assertTrue(Emu.shows(Emu.current(), "You found all the gold!"));
		assertTrue(Emu.shows(Emu.current(), String.valueOf(game.progress.totalScore)));
	}
}
