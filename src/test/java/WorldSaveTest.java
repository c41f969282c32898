import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The world's save (record 2) restores to the same world; a stage left unsolved does not count; a bad CRC is no save. */
public class WorldSaveTest {
	@After
	public void stop() throws Exception { Emu.stop(); }

	@Test
	public void saveRestoreRoundTripAndBadCrc() throws Exception {
		AGR game = Emu.toMainMenu();
		Emu.startStage(1, 3);
		Emu.holdMonsters();
		Emu.tipOpen();
		Emu.roll(Emu.RIGHT);
		Emu.key(Emu.STAR);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return Emu.menu().active; } catch (Exception e) { return false; } } });
		// Option 6 leaves the stage unsolved; its world is then read from record 2.
		Emu.choose(6);
		Emu.waitMenu(2);
		assertEquals("left unsolved: not counted", 0, game.progress.getWins(1, 3));
		assertEquals(2, game.progress.getRemaining(2));
		byte[] saved = Emu.record(2);
		Emu.key(Emu.FIRE);
		Emu.waitMenu(8);
		// Option 1 of menu 8 restores the saved world.
		Emu.choose(1);
		Emu.waitScreen(5);
		Emu.waitFor(new Emu.Check() { public boolean ok() { try { return !((Boolean) Emu.get(Emu.current(), "introPending")).booleanValue(); } catch (Exception e) { return false; } } });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Emu.world().save(new DataOutputStream(b));
		byte[] again = b.toByteArray();
		byte[] tail = new byte[again.length];
		// The world's bytes end 4 bytes before the end of the record, so they are compared with a
		// fresh save of the restored world.
		System.arraycopy(saved, saved.length - 4 - tail.length, tail, 0, tail.length);
		// before its first frame a restored actor still has the redraw flag 0x02 (Actor's constructor sets it)
		assertEquals(tail.length, again.length);
		for (int i = 0; i < tail.length; i++) assertEquals("restored world, byte " + i, 0, (tail[i] ^ again[i]) & ~2);
		// One flipped bit in the middle of the record must make the CRC check fail.
		saved[saved.length / 2] ^= 1;
		RecordStore rs = RecordStore.openRecordStore("agrstore", false);
		rs.setRecord(2, saved, 0, saved.length);
		rs.closeRecordStore();
		SaveManager.getInstance().setKeepSavedGame(false);
		assertFalse("bad CRC: no saved game", SaveManager.getInstance().hasSavedGame(true));
	}
}
