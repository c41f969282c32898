/*
 * Drives the display's pointer methods. On the default screen it taps menu rows and drags a help
 * page. With Emu.tall set it starts 1-1 and checks a map tap, a tap on the right arrow and a tap
 * on the soft key.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 13: a tapped menu row is chosen, a drag scrolls help; on 240x400 (arrow buttons shown) taps on the map and on an arrow roll, the soft key pauses. */
public class TouchTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	/** Taps the middle of menu row i (found with the list's own hit test). */
	static void tapRow(int i) throws Exception {
		ItemList m = Emu.menu();
		int x = m.context.bounds.left + m.context.bounds.width / 2;
		int[] out = new int[2];
		// Scans down the viewport at the list's horizontal middle for the first y where hitTest
		// returns 4 for row i, then taps 3 pixels lower so the tap lands inside the row and not on
		// its top edge.
		for (int y = 0; y < AGR.getInstance().viewport.height; y++) {
			if (m.hitTest(x, y, true, false, out) == 4 && out[0] == i) {
				Emu.tap(x, y + 3);
				return;
			}
		}
		fail("row " + i + " not on screen");
	}

	@Test
	public void tapsAndDrag() throws Exception {
		Emu.toMainMenu();
		tapRow(3);
		Emu.waitMenu(5);
		tapRow(0);
		Emu.waitScreen(8);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.current().transitionState == 3; } });
		ItemList page = (ItemList) Emu.get(Emu.current(), "form");
		int top = page.context.origin.top;
		Rect2 b = page.context.bounds;
		int x = b.left + b.width / 2, y = b.top + b.height * 3 / 4;
		Emu.display().pointerPressed(x, y);
		// The pointer moves up 80 pixels in steps of 10, which must raise the page's origin top.
		for (int d = 10; d <= 80; d += 10) { Emu.display().pointerDragged(x, y - d); Thread.sleep(40); }
		Emu.display().pointerReleased(x, y - 80);
		Thread.sleep(200);
		assertTrue("dragged up scrolls down", page.context.origin.top > top);
		Emu.stop();
		Emu.tall = true;
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 1);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return !AGR.getInstance().tips.showing || AGR.getInstance().tips.canClose(); } });
		RouteSolver v = Emu.world().camera;
		Rect2 a = Emu.world().target.bounds;
		// The tap is aimed 8 pixels into the armadillo's screen box and 40 pixels below it, and
		// must roll it down to 1,4.
		Emu.tap(a.left + v.screenOffsetX() + 8, a.top + v.screenOffsetY() + 8 + 40);
		Thread.sleep(1500);
		assertArrayEquals("tap below rolls down", new int[] { 1, 4 }, Emu.tile());
		int[] slots = (int[]) Emu.get(game.softKeyPanel, "slotValues");
		int right = 0;
		while (slots[right] != 4) right++;
		Rect2 arrow = game.softKeyPanel.nodes[right].bounds;
		Emu.tap(arrow.left + arrow.width / 2, arrow.top + arrow.height / 2);
		Thread.sleep(1500);
		assertArrayEquals("right arrow button rolls right", new int[] { 6, 4 }, Emu.tile());
		Rect2 soft = game.softKeyPanel.nodes[6].bounds;
		Emu.tap(soft.left + soft.width / 2, soft.top + soft.height / 2);
		Thread.sleep(300);
		assertTrue("pause menu", ((Boolean) Emu.get(Emu.current(), "active")).booleanValue());
	}
}
