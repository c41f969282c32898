/*
 * Checks the lower layers directly: the levels file's header, names and tile codes, the inflater
 * on deflated and hand-built streams, record 1's layout and CRC check, unlock counting and record
 * limits, key mapping and the string table. One boot serves the whole class, so tests that use
 * game share its progress.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Deflater;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: levels.lev, inflate, record 1 and its CRC, unlock counting and records, keys, strings. */
public class RulesTest {
	/**
	 * Booted once by boot and stopped after all tests, so each test that uses game sees the same
	 * instance.
	 */
	static AGR game;

	@BeforeClass
	public static void boot() throws Exception { game = Emu.toMainMenu(); }

	@AfterClass
	public static void stop() throws Exception { Emu.stop(); }

	/** The codes of a stage drawn as one character a tile (# wall, A armadillo, C coin, F/G/H fruit, M/N monster). */
	static void assertStage(LevelMap m, int c, int s, String[] rows) {
		int[] size = new int[2];
		m.getDimensions(c, s, size);
		// getDimensions fills width then height, so the expected pair is the row length then the
		// row count: 8 by 6 for 1-1.
		assertArrayEquals(new int[] { rows[0].length(), rows.length }, size);
		m.decodeTiles(c, s);
		String chars = " #ACFGHMN";
		// codes is parallel to chars, so a symbol's index picks its tile code: 'C' at index 3 maps
		// to 4, and 'M' at index 7 maps to 2.
		int[] codes = { 0, 44, 1, 4, 45, 46, 47, 2, 3 };
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				// Tiles are row-major with two entries each, layer 0 at 2*i and layer 1 at 2*i+1.
				// Tile 3,1 of an 8-wide stage is i = 11, which gives entries 22 and 23.
				int i = y * size[0] + x;
				assertEquals("layer 0 at " + x + "," + y, codes[chars.indexOf(rows[y].charAt(x))], m.tiles[2 * i]);
				assertEquals("layer 1 at " + x + "," + y, 0, m.tiles[2 * i + 1]);
			}
	}

	@Test
	public void levelsFileHeaderNamesPerLanguageAndStages() {
		LevelMap eng = new LevelMap(0), spa = new LevelMap(1);
		// Two chapters with six stages in all, three in each.
		assertEquals(2, eng.sectionCount);
		assertEquals(6, eng.entryCount);
		assertEquals(3, eng.getStageCount(1));
		assertEquals(3, eng.getStageCount(2));
		assertEquals("stages to solve before chapter 2", 2, eng.getStagesToUnlock(2));
		assertEquals("Canyon Run", eng.getChapterName(2));
		assertEquals("Carrera del cañón", spa.getChapterName(2));
		assertEquals("Gold Vault", eng.getStageName(2, 2));
		assertEquals("Cámara de oro", spa.getStageName(2, 2));
		assertEquals("difficulty", 1, eng.chapterInfo.difficulty);
		assertEquals("Plan each roll.", hint(eng, 2, 1));
		assertEquals("Planea cada giro.", hint(spa, 2, 1));
		assertEquals("background", 3, eng.getBackground(2, 1));
		// loadStage fills stageInfo; the picture of 2-2 below has four coins, matching coinGoal.
		eng.loadStage(2, 2);
		assertEquals("goal = coins", 4, eng.stageInfo.coinGoal);
		assertStage(eng, 1, 1, new String[] { "########", "#A    C#", "#      #", "#C     #", "#     C#", "########" });
		// The Spanish LevelMap decodes tile codes as well, checked here on 2-2.
		assertStage(spa, 2, 2, new String[] { "###########", "#C   #    #", "#    #  N #", "#         #", "#A  ###  C#", "#         #", "#H   C   C#", "###########" });
	}

	/**
	 * loadStage runs first because the hint is read from stageInfo, which it fills.
	 */
	static String hint(LevelMap m, int c, int s) { m.loadStage(c, s); return m.stageInfo.hint; }

	@Test
	public void inflateStoredFixedAndDynamicBlocks() {
		byte[] data = new byte[5000];
		Random r = new Random(1);
		// The first 150 of every 300 bytes repeat a 15-character phrase and the rest are random
		// values from 0 to 7, so the data has both repeated runs and scattered literals.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 300 < 150 ? "armadillo gold ".charAt(i % 15) : r.nextInt(8));
		// With no compression zlib emits stored blocks; the other two levels make it emit
		// compressed blocks.
		int[] levels = { Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION };
		for (int k = 0; k < levels.length; k++) {
			// len takes 20, then 5000 (20 * 250); the next step, 1,250,000, passes the data length
			// and ends the loop.
			for (int len = 20; len <= data.length; len *= 250) {
				// new Deflater(level) writes the zlib format, which puts a 2-byte header before
				// the deflate data; the hand-built stream below also leaves 2 bytes before its
				// block.
				Deflater d = new Deflater(levels[k]);
				d.setInput(data, 0, len);
				d.finish();
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				while (!d.finished()) z.write(buf, 0, d.deflate(buf));
				byte[] out = new byte[len];
				Inflater.inflate(z.toByteArray(), out);
				byte[] want = new byte[len];
				System.arraycopy(data, 0, want, 0, len);
				assertArrayEquals("level " + levels[k] + " length " + len, want, out);
			}
		}
	}

	/** Appends n bits of v: fields lowest bit first, Huffman codes highest bit first. */
	static void put(StringBuilder s, int v, int n, boolean huffman) {
		// With v = 6 and n = 3, a field is written 0,1,1 (lowest bit first), while a Huffman code
		// is written 1,1,0.
		for (int i = 0; i < n; i++) s.append((v >> (huffman ? n - 1 - i : i) & 1) == 1 ? '1' : '0');
	}

	@Test
	public void inflateCodeLengthRunAcrossLiteralAndDistanceLengths() {
		StringBuilder s = new StringBuilder();
		// last dynamic block, 259 literal/length and 3 distance codes, 18 code length code lengths (1, 2, 17, 18: 2 bits)
		put(s, 1, 1, false); put(s, 2, 2, false); put(s, 2, 5, false); put(s, 2, 5, false); put(s, 14, 4, false);
		// Lengths follow deflate's order 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1, so positions
		// 1, 2, 15 and 17 give 2 bits to symbols 17, 18, 2 and 1. The canonical codes are then 1 =
		// 00, 2 = 01, 17 = 10 and 18 = 11.
		int[] cl = { 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2 };
		for (int i = 0; i < cl.length; i++) put(s, cl[i], 3, false);
		// 65 zeros, 'A' 'B' 2, 189 zeros, 256 257 2, then one run of 3 zeros: length code 258 and distance codes 0, 1; distance code 2 1
		put(s, 3, 2, true); put(s, 54, 7, false); put(s, 1, 2, true); put(s, 1, 2, true);
		// Runs of 11 + 127 = 138 and 11 + 40 = 51 zeros cover 67 to 255, then 256 and 257 get
		// length 2.
		put(s, 3, 2, true); put(s, 127, 7, false); put(s, 3, 2, true); put(s, 40, 7, false); put(s, 1, 2, true); put(s, 1, 2, true);
		// The literal/length lengths end at index 258, so a run of 3 zeros starting there spills
		// two zeros into the distance table; this crossing of the boundary is the case under test.
		put(s, 2, 2, true); put(s, 0, 3, false); put(s, 0, 2, true);
		// A B A, copy 3 from 3 back, end
		put(s, 0, 2, true); put(s, 1, 2, true); put(s, 0, 2, true); put(s, 3, 2, true); put(s, 0, 1, true); put(s, 2, 2, true);
		// Bits are packed lowest first after 2 zero header bytes, and the bit count is rounded up
		// to whole bytes.
		byte[] z = new byte[2 + (s.length() + 7) / 8];
		for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '1') z[2 + i / 8] |= 1 << (i % 8);
		byte[] out = new byte[6];
		Inflater.inflate(z, out);
		assertEquals("ABAABA", new String(out));
	}

	@Test
	public void settingsRecordLayoutAndBadCrcReadAsNoSave() throws Exception {
		// Sets 1-2's counters in the shared progress, then writes record 1 through saveSettings.
		StageProgress p = game.progress;
		p.records[0][1].tries = 3;
		p.records[0][1].wins = 2;
		p.records[0][1].playTime = 70000;
		p.records[0][1].bestTime = 1234;
		p.records[0][1].fewestMoves = 17;
		p.records[0][1].bestScore = 900;
		p.totalScore = 123456;
		p.currentLevel = 2;
		p.currentStage = 1;
		SaveManager.getInstance().saveSettings();
		byte[] r = Emu.record(1);
		assertEquals(1235, r.length);
		assertEquals(game.language, r[0]);
		assertEquals(80, Emu.u16(r, 1));
		assertEquals(game.audioPlayer.player.mode, r[3]);
		assertEquals(game.tips.enabled ? 1 : 0, r[5]);
		// Stage entries start at byte 6 and take 16 bytes each, so 1-2 starts at 22. It holds
		// tries, wins, play time in two halves, best time at +8, fewest moves at +12 and best
		// score at +14.
		int at = 6 + 16;
		assertEquals(3, Emu.u16(r, at));
		assertEquals(2, Emu.u16(r, at + 2));
		// 70000 does not fit in 16 bits, so it is rebuilt from two halves: 4464 | 1 << 16.
		assertEquals(70000, Emu.u16(r, at + 4) | Emu.u16(r, at + 6) << 16);
		assertEquals(1234, Emu.u16(r, at + 8));
		assertEquals(17, Emu.u16(r, at + 12));
		assertEquals(900, Emu.u16(r, at + 14));
		// Six entries end at 6 + 16 * 6 = 102, where the total score (57920 | 1 << 16 = 123456) is
		// followed by the current chapter and stage.
		at = 6 + 16 * 6;
		assertEquals(123456, Emu.u16(r, at) | Emu.u16(r, at + 2) << 16);
		assertEquals(2, Emu.u16(r, at + 4));
		assertEquals(1, Emu.u16(r, at + 6));
		assertTrue(SaveManager.getInstance().isSettingsValid());
		// One flipped bit in byte 40, inside the third stage entry, must make the CRC check fail.
		r[40] ^= 1;
		RecordStore rs = RecordStore.openRecordStore("agrstore", false);
		rs.setRecord(1, r, 0, r.length);
		rs.closeRecordStore();
		SaveManager.getInstance().setKeepSettings(false);
		assertFalse("bad CRC", SaveManager.getInstance().isSettingsValid());
		assertNull(SaveManager.getInstance().getSettings());
	}

	@Test
	public void unlockCountingAndStageRecords() {
		// A fresh StageProgress over the same levels, so the shared progress does not affect these
		// counts.
		StageProgress p = new StageProgress(game.levels, false);
		assertEquals(0, p.getRemaining(1));
		// Chapter 1 needs no solved stages; chapter 2 needs two.
		assertEquals(2, p.getRemaining(2));
		p.records[0][0].wins = 5;
		// Five wins of 1-1 lower the need from 2 to 1, and no further.
		assertEquals("a stage counts once", 1, p.getRemaining(2));
		p.records[0][2].wins = 1;
		assertEquals(0, p.getRemaining(2));
		int[] chapters = new int[1], stages = new int[1];
		// With 1-1 and 1-3 solved, chapter 2 opens, so both chapters and all six stages count;
		// null is accepted as the third argument.
		p.countUnlocked(chapters, stages, null);
		assertEquals(2, chapters[0]);
		assertEquals(6, stages[0]);
		p.reset();
		p.allUnlocked = true;
		assertEquals("unlock-all", 0, p.getRemaining(2));
		// An unplayed stage has no record, so any time, move count or score beats it. Times are in
		// tenths (RecordsHelpTest shows 123 as 0:12.3), so 35999 is just under an hour.
		assertTrue(p.beatsBestTime(1, 1, 35999));
		assertTrue(p.beatsFewestMoves(1, 1, 999));
		assertTrue(p.beatsBestScore(1, 1, 1));
		p.setBestScore(1, 1, 500);
		assertFalse(p.beatsBestScore(1, 1, 400));
		assertEquals(500, p.getSectionScore(1));
		// 1002 increments leave tries at 999, the cap.
		for (int i = 0; i < 1002; i++) p.incrementTries(2, 2);
		assertEquals(999, p.getTries(2, 2));
		p.stepStage(1, true, true, false);
		assertEquals("1-1 -> 1-2", 2, p.currentStage);
		// Set by hand to the chapter's last stage, so the step must cross over to the first stage
		// of chapter 2.
		p.currentStage = 3;
		p.stepStage(1, true, true, false);
		assertEquals("1-3 -> 2-1", 2, p.currentLevel);
		assertEquals(1, p.currentStage);
	}

	@Test
	public void keyMapperCodes() {
		KeyMapper k = game.keyMapper;
		// Digit codes 48 to 57 ('0' to '9') come back unchanged, as do '*' 42 and '#' 35.
		for (int c = 48; c <= 57; c++) assertEquals(c, k.keyPressed(c));
		assertEquals(42, k.keyPressed(42));
		assertEquals(35, k.keyReleased(35));
		int[] keys = { Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.FIRE, Emu.SOFT_LEFT, Emu.SOFT_RIGHT, -8 };
		// Parallel to keys: UP gives 1, FIRE gives 5, the soft keys give 8 and 9, and code -8
		// gives 11.
		int[] actions = { 1, 2, 3, 4, 5, 8, 9, 11 };
		for (int i = 0; i < keys.length; i++) assertEquals("key " + keys[i], actions[i], k.keyPressed(keys[i]));
		// With mirrored set, the soft keys swap on both press and release.
		k.mirrored = true;
		assertEquals(9, k.keyPressed(Emu.SOFT_LEFT));
		assertEquals(8, k.keyReleased(Emu.SOFT_RIGHT));
		k.mirrored = false;
		assertEquals("unmapped", 0, k.keyPressed(-50));
	}

	@Test
	public void stringTableLoadsEveryStringLatin1() {
		StringTable t = new StringTable(0);
		// The English table holds 119 strings, and each must be present and non-empty.
		assertEquals(119, t.strings.length);
		for (int i = 0; i < t.strings.length; i++) assertTrue("string " + i, t.strings[i] != null && t.strings[i].length() > 0);
		assertEquals("English", t.strings[85]);
		// The ñ comes out right only if the table's bytes are decoded as Latin-1.
		assertEquals("Español", t.strings[86]);
		assertEquals("Back", t.strings[105]);
	}
}
