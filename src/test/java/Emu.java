import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host (memory record stores) and plays it as a player would. */
final class Emu {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The .jad (test resource) the next start reads its properties from. */
	static String jad = "/test.jad";

	/** Next start on a 240x400 screen (tall enough for the arrow buttons in the soft-key bar). */
	static boolean tall;

	static AGR start() throws Exception {
		return start(false);
	}

	/** keep: record stores in files under a fresh home folder of this JVM, so a second start finds the first one's. */
	static AGR start(boolean keep) throws Exception {
		// The .jad resource has to be a real file, because the emulator is given its path.
		String jad = new File(Emu.class.getResource(Emu.jad).toURI()).getPath();
		// Only the first start with keep in a JVM makes the folder; later ones reuse agr.home.
		if (keep && System.getProperty("agr.home") == null) {
			// target/rms-<pid>; folders of JVMs that are gone are removed
			File dir = new File("target").isDirectory() ? new File("target") : new File(System.getProperty("java.io.tmpdir"));
			File[] old = dir.listFiles();
			for (int i = 0; old != null && i < old.length; i++) {
				String n = old[i].getName();
				// A folder whose process id no longer runs is deleted.
				if (n.startsWith("rms-") && !ProcessHandle.of(Long.parseLong(n.substring(4))).isPresent()) delete(old[i]);
			}
			final File home = new File(dir, "rms-" + ProcessHandle.current().pid());
			home.mkdirs();
			System.setProperty("agr.home", home.getPath());
			System.setProperty("user.home", home.getPath());
			Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { delete(home); } });
		}
		java.util.Vector a = new java.util.Vector();
		if (keep) { a.addElement("--rms"); a.addElement("file"); }
		if (tall) { a.addElement("--resizableDevice"); a.addElement("240"); a.addElement("400"); }
		String[] rest = { "--appclassloader", "system", "AGR", "--propertiesjad", jad };
		for (int i = 0; i < rest.length; i++) a.addElement(rest[i]);
		String[] args = new String[a.size()];
		a.copyInto(args);
		Headless.main(args);
		// Headless.main can return before the game exists, so wait for it and its screen manager.
		waitFor(new Check() { public boolean ok() { return AGR.getInstance() != null && AGR.getInstance().screenManager != null; } });
		return AGR.getInstance();
	}

	static void stop() throws Exception {
		AGR game = AGR.getInstance();
		// Does nothing if the game is exiting or gone, so a test may stop it before @After stops
		// it again.
		if (game != null && !game.exiting && MIDletBridge.getMIDletContext(game) != null) {
			MIDletBridge.getMIDletAccess(game).destroyApp(true);
		}
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) delete(in[i]);
		f.delete();
	}

	interface Check { boolean ok(); }

	static void waitFor(Check check) throws InterruptedException {
		// Checks every 20 ms, for at most 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out on screen " + where());
			Thread.sleep(20);
		}
	}

	/** Screen id and, on the menu screen, its state: for failure messages. */
	static String where() {
		try {
			// Runs while reporting a failure, so any error here gives "?" instead.
			return screen() + (screen() == 2 ? " menu state " + menuState() : "");
		} catch (Throwable e) {
			return "?";
		}
	}

	static int screen() {
		return AGR.getInstance().screenManager.getScreenId();
	}

	static void waitScreen(final int id) throws InterruptedException {
		waitFor(new Check() { public boolean ok() { return screen() == id; } });
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(AGR.getInstance()).getDisplayAccess();
	}

	static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		// The key is held 60 ms between press and release.
		Thread.sleep(60);
		display().keyReleased(code);
		settle();
	}

	/** Waits until the game loop has taken every queued input event, then one frame more. */
	static void settle() throws InterruptedException {
		final GameLoop loop = AGR.getInstance().gameLoop;
		waitFor(new Check() { public boolean ok() {
			// Without that field the queue counts as empty.
			try { return ((MoveHistory) get(loop, "eventQueue")).isEmpty(); } catch (Exception e) { return true; }
		} });
		Thread.sleep(80);
	}

	static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		Thread.sleep(60);
		display().pointerReleased(x, y);
		settle();
	}
	/**
	 * The ASCII codes of '*' and '#'.
	 */
	static final int STAR = 42, HASH = 35;

	/** A field of the game's object, private ones too (read only to observe). */
	static Object get(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static BaseComponent current() { return AGR.getInstance().screenManager.screen; }

	/** GameMenuScreen's state (0 main, 1 chapters, 2 stages, 3 options, 4 records, 5 help, 6-9 dialogs, 10 language, 12 sound). */
	static int menuState() throws Exception { return ((Integer) get(current(), "state")).intValue(); }

	static ItemList menu() throws Exception { return (ItemList) get(current(), "menu"); }

	/** Waits until screen 2 shows menu state s, live and ready for input. */
	static void waitMenu(final int s) throws InterruptedException {
		waitFor(new Check() { public boolean ok() {
			try {
				// Also waits for transition state 3 and an active menu, so a key does not reach a
				// menu still changing.
				return screen() == 2 && menuState() == s && current().transitionState == 3 && menu() != null && menu().active;
			} catch (Exception e) { return false; }
		} });
	}

	/** Moves the menu focus to row i with Up/Down, then selects it. */
	static void choose(int i) throws Exception {
		// At most 12 key presses; a row still not focused fails the test.
		for (int n = 0; n < 12 && menu().getFocusIndex() != i; n++) key(menu().getFocusIndex() < i ? DOWN : UP);
		if (menu().getFocusIndex() != i) throw new AssertionError("row " + i + " not reachable, focus " + menu().getFocusIndex());
		key(FIRE);
	}

	/** First run: English, sound on, then splash and title are skipped to the main menu. */
	static AGR toMainMenu() throws Exception {
		return toMainMenu(false);
	}

	static AGR toMainMenu(boolean keep) throws Exception {
		AGR game = start(keep);
		waitMenu(10);
		choose(0);
		waitMenu(12);
		choose(0);
		return skipToMenu();
	}

	/** Skips splash and title (screens 0, 1) with keys to the main menu. */
	static AGR skipToMenu() throws Exception {
		waitFor(new Check() { public boolean ok() { return screen() == 2 || screen() == 0 || screen() == 1; } });
		while (screen() != 2) { key(FIRE); Thread.sleep(200); }
		waitMenu(0);
		return AGR.getInstance();
	}

	/** From the main menu (no saved game): Play, the chapter, the stage, then the intro to live play. */
	static void startStage(int chapter, int stage) throws Exception {
		choose(0);
		waitMenu(1);
		final StageProgress p = AGR.getInstance().progress;
		// At most 6 steps towards the chapter, as for the stage below.
		for (int n = 0; n < 6 && p.currentLevel != chapter; n++) key(p.currentLevel < chapter ? RIGHT : LEFT);
		key(FIRE);
		waitMenu(2);
		for (int n = 0; n < 6 && p.currentStage != stage; n++) key(p.currentStage < stage ? RIGHT : LEFT);
		key(FIRE);
		waitScreen(5);
		play();
	}

	/** From the stage intro (screen 5) into live play. */
	/** From stage select, starts stage chapter-stage, which the test has unlocked, and plays past its intro. */
	static void startSelected(short chapter, short stage) throws Exception {
		waitMenu(2);
		AGR.getInstance().progress.currentLevel = chapter;
		AGR.getInstance().progress.currentStage = stage;
		key(FIRE);
		waitScreen(5);
		play();
	}

	static void play() throws Exception {
		waitFor(new Check() { public boolean ok() { return current().transitionState == 3; } });
		// FIRE repeats for as long as the intro is the current screen.
		while (screen() == 5) { key(FIRE); Thread.sleep(100); }
		waitScreen(7);
		waitFor(new Check() { public boolean ok() { return current().transitionState == 3; } });
	}

	static ConflictResolver world() { return AGR.getInstance().world; }

	/** Holds the stage's monsters where they stand, so that none can wander into a roll: speed 0, and no delay that
	 * restores it (flags first, so that the game's thread never sees speed 0 with a restore pending). */
	static void holdMonsters() {
		ActorVector m = world().monsters;
		for (int i = 0; i < m.size(); i++) {
			m.at(i).route.speedDelay = -1;
			m.at(i).route.speed = 0;
		}
	}

	/** The armadillo's tile (col, row). */
	static int[] tile() {
		Rect2 b = world().target.bounds;
		// The nearest 16-pixel tile: left 23 gives (23+8)>>4 = 1, left 24 gives 2.
		return new int[] { (b.left + 8) >> 4, (b.top + 8) >> 4 };
	}

	/** Waits until a tip that may open at the start has opened and can be closed by a move. */
	static void ready() throws Exception {
		Thread.sleep(400);
		waitFor(new Check() { public boolean ok() { return !AGR.getInstance().tips.showing || AGR.getInstance().tips.canClose(); } });
	}

	/** Waits until the stage-start tip is open and a move may close it. */
	static void tipOpen() throws InterruptedException {
		waitFor(new Check() { public boolean ok() { return AGR.getInstance().tips.showing && AGR.getInstance().tips.canClose(); } });
	}

	/** Rolls with a key and waits until the armadillo stands still on a tile (a move only closing a tip is repeated). */
	static void roll(int code) throws Exception {
		ready();
		Rect2 b = world().target.bounds;
		int x = b.left, y = b.top;
		// Up to 10 tries while the armadillo has not moved, because a move can only close a tip.
		for (int n = 0; n < 10 && b.left == x && b.top == y; n++) {
			if (n > 0) ready();
			key(code);
			Thread.sleep(200);
		}
		long end = System.currentTimeMillis() + 10000;
		// Stops once the position is unchanged over 250 ms and lies on the 16-pixel grid, or after
		// 10 s, or when the stage is finished or left.
		while (b.left != x || b.top != y || (b.left & 15) != 0 || (b.top & 15) != 0) {
			if (System.currentTimeMillis() > end || world().isFinished() || screen() != 7) return;
			x = b.left;
			y = b.top;
			Thread.sleep(250);
		}
	}

	/** The raw bytes of a record of the game's store, or null. */
	static byte[] record(int id) throws Exception {
		// Only a failing getRecord gives null; openRecordStore with false throws if the store does
		// not exist.
		RecordStore rs = RecordStore.openRecordStore("agrstore", false);
		try {
			return rs.getRecord(id);
		} catch (Exception e) {
			return null;
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	static int u16(byte[] d, int at) { return (d[at] & 255) | (d[at + 1] & 255) << 8; }
	/** True if a text (String or char[]) reachable from o through the game's own objects contains t. */
	static boolean shows(Object o, String t) throws Exception {
		return find(o, t, new java.util.IdentityHashMap(), 0);
	}

	private static boolean find(Object o, String t, java.util.Map seen, int depth) throws Exception {
		// The identity map stops loops, and depth 12 stops long chains.
		if (o == null || depth > 12 || seen.put(o, o) != null) return false;
		if (o instanceof String) return ((String) o).indexOf(t) >= 0;
		if (o instanceof char[]) return new String((char[]) o).indexOf(t) >= 0;
		if (o instanceof java.util.Vector) {
			for (int i = 0; i < ((java.util.Vector) o).size(); i++) if (find(((java.util.Vector) o).elementAt(i), t, seen, depth + 1)) return true;
			return false;
		}
		if (o instanceof Object[]) {
			for (int i = 0; i < ((Object[]) o).length; i++) if (find(((Object[]) o)[i], t, seen, depth + 1)) return true;
			return false;
		}
		// Library objects, AGR and ScreenManager are not searched, so a text held elsewhere in the
		// game does not count for this object.
		if (o.getClass().getName().indexOf('.') >= 0 || o instanceof AGR || o instanceof ScreenManager) return false;
		for (Class c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			Field[] fs = c.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				// Primitive and static fields cannot hold the text and are skipped.
				if (fs[i].getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(fs[i].getModifiers())) continue;
				fs[i].setAccessible(true);
				if (find(fs[i].get(o), t, seen, depth + 1)) return true;
			}
		}
		return false;
	}
}
