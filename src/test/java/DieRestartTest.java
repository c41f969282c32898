import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 6: '#' restarts the stage; touching a monster kills and the stage restarts. */
public class DieRestartTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void hashRestartsAndMonsterKills() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 3);
		Emu.holdMonsters();
		ConflictResolver w = Emu.world();
		Emu.roll(Emu.RIGHT);
		assertEquals(1, w.coins.size());
		Emu.key(Emu.HASH);
		// The restart puts the armadillo back in column 1 with both coins.
		Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.world().target != null && Emu.tile()[0] == 1 && Emu.world().coins.size() == 2; } });
		// The restart builds new monsters, which have to be held again.
		Emu.holdMonsters();
		Emu.roll(Emu.RIGHT);
		Emu.roll(Emu.DOWN);
		assertArrayEquals(new int[] { 8, 5 }, Emu.tile());
		Actor monster = (Actor) w.monsters.elementAt(0);
		// Tile (5, 5) at 16 pixels a tile is directly left of the armadillo at (8, 5) after one
		// roll.
		monster.bounds.left = 5 * 16;
		monster.bounds.top = 5 * 16;
		Emu.key(Emu.LEFT);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.world().caught; } });
		// the restart rebuilds the stage on the game's thread: wait until its last coin is placed too
		Emu.waitFor(new Emu.Check() { public boolean ok() { return !Emu.world().caught && Emu.world().target != null && Emu.tile()[0] == 1 && Emu.tile()[1] == 1 && Emu.world().coins.size() == 2; } });
		assertEquals("coins back", 2, w.coins.size());
		assertEquals(7, Emu.screen());
	}
}
