/*
 * Plays from the main menu into chapter select. It checks chapter 1's name, difficulty and 0/3
 * solved count, then that chapter 2 shows as locked, with its name hidden. It checks that Fire on
 * the locked stage list starts nothing. It then returns to chapter 1 stage 2 and checks its intro
 * title and description and the live stage's level, stage and 9x7 map.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 4: chapter select (locked chapter refuses), stage select, intro with title and description (screen 5, then 7). */
public class ChapterStageTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void chooseChapterAndStageThenIntro() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.choose(0);
		Emu.waitMenu(1);
		assertTrue(Emu.shows(Emu.current(), "1. Desert Trail"));
		assertTrue(Emu.shows(Emu.current(), "Easy"));
		assertTrue("solved", Emu.shows(Emu.current(), "0/3"));
		Emu.key(Emu.RIGHT);
		assertEquals(2, game.progress.currentLevel);
		assertEquals("chapter 2 locked", 2, game.progress.getRemaining(2));
		assertTrue(Emu.shows(Emu.current(), "Medium"));
		assertTrue(Emu.shows(Emu.current(), "Solve 2 more levels"));
		assertFalse("name hidden while locked", Emu.shows(Emu.current(), "Canyon Run"));
		Emu.key(Emu.FIRE);
		Emu.waitMenu(2);
		Emu.key(Emu.FIRE);
		// Gives a stage start time to happen before the check that the screen is still 2.
		Thread.sleep(500);
		assertEquals("locked stage does not start", 2, Emu.screen());
		Emu.key(Emu.LEFT);
		Emu.key(Emu.LEFT);
		assertEquals(1, game.progress.currentLevel);
		assertEquals(2, game.progress.currentStage);
		assertTrue(Emu.shows(Emu.menu(), "Fruit Stand"));
		Emu.key(Emu.FIRE);
		Emu.waitScreen(5);
		assertTrue("title", Emu.shows(Emu.current(), "Fruit Stand"));
		assertTrue("description", Emu.shows(Emu.current(), "Fruit gives extra points."));
		Emu.play();
		assertEquals(1, game.stats.getLevel());
		assertEquals(2, game.stats.getStage());
		assertArrayEquals(new int[] { 9, 7 }, Emu.world().mapSize);
	}
}
