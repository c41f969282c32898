/*
 * Chooses entry 1 in the first-run language menu and checks the Spanish sound question, chapter
 * name and first tip. It then walks through Options to the language menu, chooses entry 0, and
 * checks the English texts, the level names, a changed first tip and byte 0 of record 1.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 2: Spanish at first run, English again from Options; texts, tips and level names follow. */
public class LanguageTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void languageChosenAtFirstRunAndInOptions() throws Exception {
		AGR game = Emu.start();
		Emu.waitMenu(10);
		Emu.choose(1);
		Emu.waitMenu(12);
		assertEquals(1, game.language);
		assertTrue("sound question in Spanish", Emu.shows(Emu.menu(), "Sí"));
		assertEquals("Sendero del desierto", game.levels.getChapterName(1));
		// The first Spanish tip label is kept so that the later check can show the tips were
		// reloaded for the new language.
		String tipSpa = ((String[]) Emu.get(game.tips, "labels"))[0];
		Emu.choose(0);
		while (Emu.screen() != 2) { Emu.key(Emu.FIRE); Thread.sleep(200); }
		Emu.waitMenu(0);
		Emu.choose(1);
		Emu.waitMenu(3);
		Emu.choose(4);
		Emu.waitMenu(11);
		Emu.choose(0);
		Emu.waitMenu(3);
		assertEquals(0, game.language);
		assertTrue("options in English", Emu.shows(Emu.menu(), "Sound"));
		assertEquals("Desert Trail", game.levels.getChapterName(1));
		assertEquals("First Roll", game.levels.getStageName(1, 1));
		assertFalse("tips follow", tipSpa.equals(((String[]) Emu.get(game.tips, "labels"))[0]));
		assertEquals("language saved", 0, Emu.record(1)[0]);
	}
}
