import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 10: the four records views with their values, a help page and About with the version from the .jad, and how help text wraps. */
public class RecordsHelpTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void recordsHelpAndAbout() throws Exception {
		AGR game = Emu.toMainMenu();
		Bounds c = game.progress.records[0][0];
		c.tries = 5;
		c.wins = 2;
		// playTime counts seconds and bestTime tenths of a second: 321 shows as 5:21 and 123 as
		// 0:12.3.
		c.playTime = 321;
		c.bestTime = 123;
		c.fewestMoves = 17;
		c.bestScore = 4321;
		game.progress.totalScore = 98765;
		// stage records (best score, time, moves), totals (score, play time), chapter scores, play times
		String[][] shown = { { "4321", "0:12.3", "17" }, { "98765", "5:21" }, { "4321" }, { "5:21" } };
		Emu.choose(2);
		for (int view = 0; view < 4; view++) {
			Emu.waitMenu(4);
			Emu.choose(view);
			Emu.waitScreen(6);
			Thread.sleep(300);
			for (int i = 0; i < shown[view].length; i++) assertTrue("view " + view + " shows " + shown[view][i], Emu.shows(Emu.current(), shown[view][i]));
			// The left soft key returns to records menu 4, which the next pass waits for.
			Emu.key(Emu.SOFT_LEFT);
		}
		Emu.waitMenu(4);
		Emu.choose(4);
		Emu.waitMenu(0);
		Emu.choose(3);
		Emu.waitMenu(5);
		Emu.choose(0);
		Emu.waitScreen(8);
		// The help page must show string 117 where its text has {LEFT}.
		assertTrue("{LEFT} replaced", Emu.shows(Emu.current(), game.stringTable.strings[117]));
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitMenu(5);
		Emu.choose(4);
		Emu.waitScreen(8);
		assertTrue("version", Emu.shows(Emu.current(), "1.0.0"));
		// a page whose last line ends the text, or that ends in spaces, wraps without reading past its end
		assertEquals("Roll to the gold", wrap(game, "Roll to the gold"));
		// The line break ends "Roll"; only spaces follow it, which gives an empty second line.
		assertEquals("Roll|", wrap(game, "Roll\r\n  "));
	}

	/** The lines the help page's wrapper makes of a text, joined by '|'. */
	static String wrap(AGR game, String text) {
		TextWrapper w = new TextWrapper();
		w.lines = new java.util.Vector();
		w.font = game.fontSmall;
		// 200 is wide enough for the first text to stay on one line.
		w.lineWidth = 200;
		CharSpan span = new CharSpan();
		span.chars = text.toCharArray();
		span.length = span.chars.length;
		w.wrapText(span);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < w.lines.size(); i++) b.append(i > 0 ? "|" : "").append(w.lines.elementAt(i));
		return b.toString();
	}
}
