/*
 * The game's MIDlet entry point builds the app, drives it each frame and routes input. startApp
 * makes the game loop and picks a canvas class from app properties. The first tick sizes the
 * screen, creates the save manager, strings, fonts, audio and layout helpers, and opens the first
 * screen; later ticks run the active screen or end it when its timeout expires. initGame loads
 * sprites and level data and restores progress from the settings record. The scene methods share
 * currentScene, where -1 means none. Pointer and key input go to the soft-key panel or, as
 * numbered events, to the screen manager.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AGR extends MIDlet {

  /**
   * Set by the first startApp and cleared by destroyApp, so getInstance returns null before start
   * and after destroy; many methods here reach shared fields through it.
   */
  private static AGR instance = null;

  static AGR getInstance() { return instance; }

  CanvasHost canvas;
  GameLoop gameLoop;
  ScreenManager screenManager;
  KeyMapper keyMapper;

  /**
   * Sized on the first tick to the canvas width and the height left above the soft-key bar;
   * layoutViews and the scene builders place things against it.
   */
  Rect2 viewport = new Rect2();       // main viewport
  /**
   * Set by layoutViews to the combined map-plus-panel area, aligned within the viewport.
   */
  Rect2 clipRect = new Rect2();
  /**
   * Copied from the viewport on the first tick and by showTitle; quit draws its closing sprite
   * into it.
   */
  Rect2 screenBounds = new Rect2();

  /**
   * Bottom strip of the canvas, 32 or 108 pixels high as chosen on the first tick; the soft-key
   * panel is built on it.
   */
  private Rect2 softKeyArea = new Rect2();

  BitmapFont fontSmall;
  BitmapFont fontLarge;

  LevelMap levels;
  StageProgress progress;        // saved progress
  WindowLayer renderer;
  StyleBuilder styles;
  ScrollPanel loadingBar;

  ConflictResolver world;
  StatsPanel stats;

  AsyncEncoder audioPlayer;
  MenuBox tips;
  GlyphCache resources;

  ElapsedTimer playClock;
  ElapsedTimer frameClock;

  private RandomSource randomSource;
  StringTable stringTable;           // string table

  private SaveManager saveManager;

  SlotPanel softKeyPanel;         // soft-key slot panel

  /**
   * started guards startApp's one-time setup, canvasReady marks the first tick as done, and
   * initialized makes a repeated initGame only finish the loading bar.
   */
  private boolean started = false;
  private boolean canvasReady = false;
  private boolean initialized = false;
  boolean exiting = false;
  boolean paused = false;
  boolean freshStart = true;
  boolean saveErrorPending = false;
  boolean saveFailed = false;
  boolean levelFailed = false;
  boolean suspended = false;          // true while the app is hidden
  boolean savedLookMode = false;
  int language = 0;
  /**
   * Two entries each; initGame fills both entries of every array with the same values.
   */
  int[] widestChapter = new int[2];
  int[] widestStageChapter = new int[2];
  int[] widestStage = new int[2];
  int[] widestDifficultyText = new int[2];
  /**
   * Set to 9 on the first tick.
   */
  int previousScreenId = 1;
  int scrollX = 0;
  int savedGameVersion = 0;
  int lastMenuChoice = 0;
  int recordsChapter = 0;
  int counterP = 0;
  int counterQ = 0;
  int counterR = 0;

  private int screenHeight;      // from AA-ScreenHeight; -1 = unset (use canvas height)

  /**
   * No scene is live while this is -1. Each scene builder returns at once if asked for the current
   * id, so a scene is only rebuilt after clearScene resets this.
   */
  private int currentScene = -1;
  String versionString;

  // pointer-drag tracking
  private int touchX, touchY;
  /**
   * Latched true once the pointer moves more than 10 pixels from the origin on either axis, and
   * reset on each press.
   */
  private boolean dragging;
  /**
   * A release or drag is only dispatched while the screen id still equals this, so input that
   * began on another screen is dropped.
   */
  private int pressScreenId;      // screen id at press
  /**
   * True when the press landed inside the soft-key panel's layer; the release and drag handlers
   * then treat the gesture as a slot selection.
   */
  private boolean pointerOnMenu;

  /**
   * drawText paints this text on every repaint while it is not null.
   */
  private String helpText = null;
  private int helpLine = 0;
  private boolean helpFlag = false;
  private int helpIndex = 0;

  /**
   * Drops the old scene, has the renderer add a centred box for the new id into a fresh rectangle,
   * intersects that rectangle with viewport and screenBounds, then records the id as current.
   */
  final void setScene(int scene) {
    if (scene == this.currentScene) return;

    releaseScene();

    Rect2 r = new Rect2();
    this.renderer.addCenteredBox(scene, 0, r);
    r.intersection(this.viewport, this.screenBounds);
    this.currentScene = scene;
  }

  // returns the layout base id for a scene (83/87/91)
  private static int mapSceneCode(int variant) {
    // Worked mapping: variant 1 gives sel 2 and base 87; variants 2 and 3 give sel 1 and base 83;
    // every other value, 0 and negatives included, falls to 91.
    boolean a = (variant == 1);
    boolean b = (variant == 2 || variant == 3);
    int sel = a ? 2 : (b ? 1 : 3);
    switch (sel) {
      case 2: return 87;
      case 1: return 83;
      default:
      case 3: return 91;
    }
  }

  // Build the title screen (0x77).
  final void showTitle(int variant) {
    // Unlike setScene, this copies the whole viewport into screenBounds instead of intersecting a
    // box with it.
    if (0x77 == this.currentScene) return;

    releaseScene();
    this.renderer.addBox(0x77, 1, 1, 0x30000000, -1, -1, 1, 1, 0, 0);
    this.screenBounds.copyFrom(this.viewport);
    this.currentScene = 0x77;
  }

  // Build a border for a scene and a box sized to it.
  final void showLevel(int scene) {
    // The border takes four consecutive ids from the base, so scene 1 (base 87) uses 87, 88, 89
    // and 90, and the border call writes its size into bounds.
    if (scene == this.currentScene) return;

    releaseScene();
    int base = mapSceneCode(scene);
    Rect2 bounds = new Rect2();

    this.renderer.addBorder(base, base + 1, base + 2, base + 3, 0x100000, bounds);

    // Counts back four entries from the end of the layer after the border was added; the scene box
    // is then given the width and height the border reported.
    int sceneIdx = this.renderer.getCount() - 4;
    this.renderer.addBoxFull(sceneIdx, scene, 1, 1, 0x30000000, bounds.width, bounds.height, 1, 1, 0, 0);
    bounds.intersection(this.viewport, this.screenBounds);
    this.currentScene = scene;
  }

  // top-level box (id scene), then a box of class 0x100000 placed at the anchor
  final void showScene(int scene, Rect2 frame, Rect2 anchor, Rect2 clip, Rect2 limit) {
    // Adds the scene's top-level box, then a box with id base+1 at the anchor's left and top;
    // scene 2, for example, maps to base 83 and gets inner id 84.
    if (scene == this.currentScene) return;

    releaseScene();
    this.renderer.addBoxAt(scene, 1, 1, 0x30000000);
    int base = mapSceneCode(scene);
    this.renderer.addBox(base + 1, 1, 1, 0x100000, -1, -1, 0, 0, anchor.left, anchor.top);

    this.currentScene = scene;
  }

  /**
   * Tear down the current scene if one is live.
   */
  private void releaseScene() {
    // With no live scene this does nothing, so the first scene skips the clear and the collection.
    // Otherwise the layer is emptied and System.gc asks the VM to reclaim the freed contents
    // before the next scene allocates.
    if (this.currentScene >= 0) {
      clearScene();
      System.gc();
    }
  }

  /**
   * Clear the WindowLayer, then mark the current scene as "none" (sentinel=-1).
   */
  final void clearScene() {
    // The renderer stays null until the first tick creates it, so this can run safely before then.
    if (this.renderer != null) {
      this.renderer.clear();
    }
    this.currentScene = -1;
  }

  // Fills the "Sound" option list (Off / Effects only / On) and selects the sound mode.
  final void addSoundOption(ItemList list, int style, int x, int y, int width) {
    // Adds a labelled choice with three entries, then selects one by sound mode. Math.min clamps
    // any mode above 2, such as the 3 that tick sets when audio settings fail to load, onto the
    // third entry.
    this.styles.addRow(list, style);
    int soundMode = this.audioPlayer.player.mode;
    list.addObjectItem(0, instance.stringTable.strings[27]);
    list.addChoice(0x200);
    list.addEntryAt(0x200, instance.stringTable.strings[14]);
    list.addEntryAt(0x201, instance.stringTable.strings[24]);
    list.addEntryAt(0x200, instance.stringTable.strings[15]);
    list.selectLastEntry(Math.min(soundMode, 2));
  }

  // Fills the on/off option list "Tips" from the tip box's enabled flag.
  final void addTipsOption(ItemList list, int style, int x, int y, int width) {
    this.styles.addRow(list, style);
    list.addObjectItem(0, instance.stringTable.strings[23]);
    list.addChoice(0x200);
    list.addEntryAt(0x200, instance.stringTable.strings[14]);
    list.addEntryAt(0x200, instance.stringTable.strings[15]);
    // An enabled tips box selects the second entry (index 1) and a disabled one selects the first.
    list.selectLastEntry(this.tips.enabled ? 1 : 0);
  }

  // Fills the on/off option list "Ask for sound" from the sound question flag.
  final void addAskSoundOption(ItemList list, int style, int x, int y, int width) {
    // Always uses row style 256, whatever style is passed in.
    this.styles.addRow(list, 256);
    list.addObjectItem(0, instance.stringTable.strings[113]);
    list.addChoice(0x200);
    list.addEntryAt(0x200, instance.stringTable.strings[14]);
    list.addEntryAt(0x200, instance.stringTable.strings[15]);
    list.selectLastEntry(this.audioPlayer.player.askForSound ? 1 : 0);
  }

  /**
   * Compares saved progress against the level totals and writes the screen to open
   * next and its argument into result (default 2/0).
   */
  final void chooseNextScreen(int kind, int previous, int[] result) {
    // The checks run in order and the first two return, so the last can only replace the default
    // when neither matched. With kind 3 and every entry solved the result is 4/0x97. Otherwise,
    // with kind 3, not everything unlocked, and solved equal to the unlock threshold for the count
    // in openChapters[0], it is 4/0x99. Otherwise, with kind 3 or previous 0x99 and the current
    // chapter fully solved, it is 4/0x9a. Any other case keeps 2/0. result needs at least two
    // slots.
    StageProgress progress = this.progress;
    LevelMap map = this.levels;
    int solved = progress.countAllSolved();
    int[] openChapters = new int[1];
    int chapter = this.stats.getLevel();
    progress.countUnlocked(openChapters, null, null);
    result[0] = 2;
    result[1] = 0;
    if (kind == 3 && solved == map.entryCount) { result[0] = 4; result[1] = 0x97; return; }
    if (kind == 3 && !progress.allUnlocked && solved == map.getStagesToUnlock(openChapters[0])) { result[0] = 4; result[1] = 0x99; return; }
    if ((kind == 3 || previous == 0x99) && progress.countSolved(chapter) == map.getStageCount(chapter)) { result[0] = 4; result[1] = 0x9a; }
  }

  // Split the viewport into the map area and the stats panel, then set up the map view.
  final void layoutViews(int chapter, int stage) {
    int[] panelSize = new int[2];
    int[] panelHeight = new int[1];
    int[] mapSize = new int[2];

    Rect2 mapArea = new Rect2();
    Rect2 panelArea = new Rect2();
    Rect2 stageBounds = new Rect2();

    this.levels.getDimensions(chapter, stage, mapSize);
    // Map dimensions are scaled by 16; the stage bounds below get the same scaling so both are in
    // the same units.
    mapSize[0] <<= 4;
    mapSize[1] <<= 4;
    this.stats.computeSize(panelSize, panelHeight);
    // Example: a 10x8 map becomes 160x128 and a 240x290 viewport leaves map width 160; the panel
    // is at least as wide as the map.
    mapArea.width = Math.min(mapSize[0], this.viewport.width);
    panelArea.width = Math.max(mapArea.width, panelSize[0]);
    // If 128 plus the panel's preferred height fits in 290, the map keeps 128 rows and the panel
    // gets the lesser of the remaining 162 and panelHeight. Otherwise the panel gets panelHeight
    // and the map takes whatever height is left.
    if (mapSize[1] + panelSize[1] <= this.viewport.height) {          // map fits above bottom bar
      mapArea.height = mapSize[1];
      panelArea.height = Math.min(this.viewport.height - mapSize[1], panelHeight[0]);
    } else {                                                         // map taller — map gets the rest
      mapArea.height = this.viewport.height - panelHeight[0];
      panelArea.height = panelHeight[0];
    }

    // clipRect spans the panel width and both heights stacked, and is aligned within the viewport;
    // the map and panel are then aligned inside it, differing only in the vertical code (0 and 2).
    this.clipRect.set(0, 0, panelArea.width, mapArea.height + panelArea.height);
    this.clipRect.alignTo(this.viewport, 1, 1);

    mapArea.alignTo(this.clipRect, 1, 0);
    panelArea.alignTo(this.clipRect, 1, 2);
    // The stage must be loaded before its bounds are read from stageInfo.
    this.levels.loadStage(chapter, stage);
    stageBounds.copyFrom(this.levels.stageInfo.bounds);
    stageBounds.left <<= 4;
    stageBounds.top <<= 4;
    stageBounds.width <<= 4;
    stageBounds.height <<= 4;

    ConflictResolver world = this.world;
    RouteSolver view = world.camera;
    Rect2 targetBounds = world.target != null ? world.target.bounds : null;
    view.screenRect.copyFrom(mapArea);
    view.contentSize.setSize(mapSize[0], mapSize[1]);
    view.view.setSize(view.screenRect.width, view.screenRect.height);
    view.panGoal.setSize(view.screenRect.width, view.screenRect.height);
    // Scroll bounds are at least as large as the stage and the view, but capped at the content
    // size. Example: stage width 96, view 160 and content 160 give 160; a stage width of 200 would
    // be capped back to 160.
    view.scrollBounds.width = Math.max(stageBounds.width, view.view.width);
    if (view.scrollBounds.width > view.contentSize.width) {
      view.scrollBounds.width = view.contentSize.width;
    }
    view.scrollBounds.height = Math.max(stageBounds.height, view.view.height);
    if (view.scrollBounds.height > view.contentSize.height) {
      view.scrollBounds.height = view.contentSize.height;
    }
    // Aligned on the stage and then kept inside the content area.
    view.scrollBounds.alignTo(stageBounds, 1, 1);
    view.scrollBounds.keepInside(view.contentSize, true);
    view.worldBounds.copyFrom(stageBounds);
    // The camera is centred only when a target exists, and only follows it while tracking is on.
    if (targetBounds != null) {
      view.centerOn(targetBounds);
    }
    world.background.setBounds(world.camera.contentSize);
    if (world.target != null && world.camera.tracking) {
      world.followTarget();
    }
    // The stats panel is laid out last, once panelArea has its final position.
    this.stats.layout(panelArea);
  }

  /**
   * Both clocks always restart; the flags choose what else is reset. The level reset clears the
   * target and exit before world.reset, empties every world list, drops the cell grid, clears the
   * panels and background, and stamps rollStart, caughtAt and lastCoinAt with the current clock
   * total, so later intervals are measured from the reset.
   */
  final void resetGame(boolean resetPlayer, boolean resetLevel, boolean hide, boolean resetMenu) {
    playClock.reset();
    frameClock.reset();
    if (resetPlayer) {
      stats.reset();
    }

    if (resetLevel) {
      ConflictResolver world = this.world;
      world.target = null;
      world.exit = null;
      world.reset();
      world.actors.removeAllElements();
      world.candidates.removeAllElements();
      world.activeCells.removeAllElements();
      world.blocks.removeAllElements();
      world.gates.removeAllElements();
      world.ladders.removeAllElements();
      world.activePieces.removeAllElements();
      world.doors.removeAllElements();
      world.ceilingSprites.removeAllElements();

      world.labelSprites.removeAllElements();
      world.bridges.removeAllElements();
      world.eastCells.removeAllElements();
      world.crates.removeAllElements();
      world.barSprites.removeAllElements();
      world.arrows.removeAllElements();

      world.menuSprites.removeAllElements();
      world.directionPieces.removeAllElements();
      world.blockers.removeAllElements();
      world.pipes.removeAllElements();
      world.monsters.removeAllElements();
      world.guardCells.removeAllElements();
      world.leftQueue.removeAllElements();
      world.blocked.removeAllElements();
      world.decalSprites.removeAllElements();
      world.bombs.removeAllElements();
      world.coins.removeAllElements();

      world.mirrorCells.removeAllElements();
      world.movingCoins.removeAllElements();
      world.fruit.removeAllElements();
      world.beamSprites.removeAllElements();
      world.pendingSprites.removeAllElements();
      world.extraLists.removeAllElements();
      world.deferredSprites.removeAllElements();
      world.moveHistory.removeAllElements();
      world.groups.removeAllElements();
      world.auxCells.removeAllElements();
      world.auxSprites.removeAllElements();
      if (world.cellGrid != null) {
        world.cellGrid = null;
      }
      world.resultsA.clear();
      world.leftPanel.clear();
      world.rightPanel.clear();
      world.background.clear();
      world.hasMoved = false;
      world.rollStart = world.clock.total(false);
      world.caughtAt = world.clock.total(false);
      world.lastCoinAt = world.clock.total(false);
      world.finished = false;
      world.caught = false;
      world.moveCount = 0;
    }

    if (resetMenu) {
      this.tips.reset();
    }
  }

  // Applies a new language to the level map, strings, tips and glyph cache.
  final void setLanguage(int language) {
    // The cached stage and chapter markers are set to -1, which matches no real chapter or stage.
    // HUD sprite 0 is dropped before sprite 123 is reloaded, so the old sprite can be collected
    // before the new one is allocated.
    this.language = language;
    this.levels.language = this.language;
    this.levels.stageInfo.chapter = -1;
    this.levels.stageInfo.stage = -1;
    this.levels.chapterInfo.chapter = -1;
    this.stringTable.setLanguage(this.language);
    this.tips.loadLabels();
    this.resources.hudSprites[0] = null;
    this.resources.hudSprites[0] = Sprite.load(123, 1);
    this.stats.initRects();
  }

  // Reads a comma-separated list of integers from an app property; null if it is missing.
  public final int[] readIntArrayProperty(String name) {
    String value;
    if ((value = getAppProperty(name)) == null) {
      return null;
    }

    // Element count is commas plus one, so "3,0,1" has two commas and yields three values. A
    // non-null result therefore always has at least one element. Any element that is not a plain
    // integer, for example one with spaces, makes Integer.parseInt throw NumberFormatException to
    // the caller.
    int count = 0;
    int len = value.length();
    for (int i = 0; i < len; i++) {
      char ch = value.charAt(i);
      if (ch == ',') {
        count++;
      }
    }

    count++;
    int[] values = new int[count];
    int start = 0;
    int i = 0;
    while (i < values.length) {
      int comma = value.indexOf(",", start);
      String t;
      if (comma >= 0) {
        t = value.substring(start, comma);
      } else {
        t = value.substring(start);
      }

      values[i] = Integer.parseInt(t);
      // After the last element comma is -1 and start wraps to 0, but the loop has already produced
      // every value.
      start = comma + 1;
      i++;
    }

    return values;
  }

  protected void startApp() {
    // Only the first call does setup: it publishes instance, clears the fields, creates the loop
    // and canvas, and starts the loop last, once the canvas exists. Later calls, when resuming
    // from pause, only tell the canvas it is shown again.
    if (!this.started) {
      instance = this;
      this.versionString = null;
      this.fontSmall = null;
      this.fontLarge = null;
      this.world = null;
      this.stats = null;
      this.audioPlayer = null;
      this.tips = null;
      this.renderer = null;
      this.softKeyPanel = null;
      this.styles = null;
      this.resources = null;
      this.progress = null;
      this.levels = null;
      this.playClock = null;
      this.frameClock = null;
      this.randomSource = null;
      this.loadingBar = null;
      this.stringTable = null;
      this.suspended = false;
      this.saveErrorPending = false;
      this.exiting = false;
      this.saveFailed = false;
      this.freshStart = true;
      this.canvasReady = false;
      this.initialized = false;
      this.language = 0;

      this.paused = false;
      this.gameLoop = new GameLoop(this);
      // Apply AA-ScreenHeight override if present;
      this.screenHeight = -1;
      int[] sh;
      // Only a positive first value overrides the height; without one, tick uses the canvas's own
      // height.
      if ((sh = this.readIntArrayProperty("AA-ScreenHeight")) != null && sh[0] > 0) {
        this.screenHeight = sh[0];
      }
      // AA-CanvasType selects the canvas implementation
      int[] ct = this.readIntArrayProperty("AA-CanvasType");
      // CanvasType 1 gives GameCanvas2 full, 2 gives GameView not full, 3 gives GameCanvas2 not
      // full, and a missing or other value gives GameView full. Only the first element is read,
      // which a non-null result always has.
      if (ct != null && ct[0] == 1) {
        System.out.println("Standard full");
        this.canvas = new GameCanvas2(this, this.gameLoop, true, this.screenHeight);
      } else if (ct != null && ct[0] == 2) {
        System.out.println("GameCanvas not-full");
        this.canvas = new GameView(this, this.gameLoop, false, this.screenHeight);
      } else if (ct != null && ct[0] == 3) {
        System.out.println("Standard not-full");
        this.canvas = new GameCanvas2(this, this.gameLoop, false, this.screenHeight);
      } else {
        System.out.println("GameCanvas full");
        this.canvas = new GameView(this, this.gameLoop, true, this.screenHeight);
      }
      dontSaveOnSuspend = false;

      int[] dss = this.readIntArrayProperty("AA-DontSaveOnSuspend");
      // Any positive first value disables saving in onHide.
      if (dss != null && dss[0] > 0) {
        dontSaveOnSuspend = true;
      }

      this.started = true;
      this.gameLoop.start();
    } else if (this.canvas != null) {
      this.canvas.showNotify();
    }
  }

  /**
   * Cleared on the first tick and set when audio settings fail to load there, or when initGame
   * cannot restore progress or the tips flag; initGame then writes the settings record. tick sets
   * its flag before it calls initGame.
   */
  private boolean settingsChanged;
  private boolean dontSaveOnSuspend;

  /**
   * Loads sprites, timers, level data and saved progress, then builds the game screens.
   * Once initialized, only advances the loading bar to its end.
   */
  final void initGame() {
    // Needs resources, loadingBar, saveManager, fontSmall and audioPlayer from the first tick. The
    // loading bar advances by one after each stage. levels and progress are only built if still
    // null, so existing ones are kept.
    if (this.initialized) {
      this.loadingBar.advance(this.loadingBar.getTotal());
    } else {
      this.resources.hudSprites[5] = Sprite.load(80, 14);
      this.resources.hudSprites[0] = Sprite.load(123, 1);
      this.resources.hudSprites[1] = Sprite.load(76, 1);
      this.resources.hudSprites[2] = Sprite.load(77, 1);
      this.resources.hudSprites[3] = Sprite.load(78, 1);
      this.resources.hudSprites[4] = Sprite.load(79, 1);

      this.loadingBar.advance(1);
      this.playClock = new ElapsedTimer();
      this.frameClock = new ElapsedTimer();
      this.randomSource = new RandomSource();

      this.loadingBar.advance(1);
      if (this.levels == null) {
        this.levels = new LevelMap(this.language);
      }

      // widest chapter / stage names per language in the shipped levels.lev (chapter-select layout)
      this.widestChapter[0] = 1;
      this.widestDifficultyText[0] = 82;
      this.widestStageChapter[0] = 1;
      this.widestStage[0] = 2;
      this.widestChapter[1] = 1;
      this.widestDifficultyText[1] = 82;
      this.widestStageChapter[1] = 1;
      this.widestStage[1] = 2;

      this.loadingBar.advance(1);
      this.tips = new MenuBox(this.fontSmall, this.playClock, this.frameClock);
      this.loadingBar.advance(1);
      if (this.progress == null) {
        this.progress = new StageProgress(this.levels, false);
      }
      this.loadingBar.advance(1);

      // Restore progress and the tips flag from the save file, or create it.
      boolean saveValid = true;
      // Record layout as read here: byte 5 is the tips flag; from offset 6 come 16 bytes per stage
      // (short tries, short wins, int playTime, int bestTime, short fewestMoves, short bestScore),
      // then int totalScore, short currentLevel, short currentStage and one byte for allUnlocked.
      // Example: 2 chapters of 10 stages take 320 bytes, so totalScore starts at 326.
      if (this.saveManager.isSettingsValid()) {
        StageProgress progress = this.progress;
        ByteBuffer sr = SaveManager.getInstance().getSettings();
        boolean restored;
        if (sr == null) {
          restored = false;
        } else {
          sr.position = 6;
          for (int row = 0; row < progress.levels; row++) {
            for (int col = 0; col < progress.counts[row]; col++) {
              Bounds cell = progress.records[row][col];
              cell.tries = sr.readShort();
              cell.wins = sr.readShort();
              cell.playTime = sr.readInt();
              cell.bestTime = sr.readInt();
              cell.fewestMoves = sr.readShort();
              cell.bestScore = sr.readShort();
            }
          }

          progress.totalScore = sr.readInt();
          progress.currentLevel = sr.readShort();
          // currentLevel must be 1..levels and currentStage 1..that chapter's stage count. Any
          // failure resets progress, which also discards the stage records already copied in.
          if (progress.currentLevel < 1 || progress.currentLevel > progress.levels) {
            restored = false;
          } else {
            progress.currentStage = sr.readShort();
            if (progress.currentStage >= 1 && progress.currentStage <= progress.counts[progress.currentLevel - 1]) {
              progress.allUnlocked = sr.readUnsignedByte() != 0;
              restored = true;
            } else {
              restored = false;
            }
          }
        }

        if (!restored) {
          this.progress.reset();
          this.settingsChanged = true;
        }

        // The record is fetched again to reread the tips flag at offset 5 on its own.
        sr = SaveManager.getInstance().getSettings();
        if (sr == null) {
          restored = false;
        } else {
          sr.position = 5;
          this.tips.enabled = sr.readUnsignedByte() != 0;
          restored = true;
        }

        if (!restored) {
          this.tips.enabled = true;
          this.settingsChanged = true;
        }

        if (this.settingsChanged) {
          this.saveManager.saveSettings();
        }
      } else {
        // With no valid record a new one is written, and its success decides saveValid; a failure
        // sets saveFailed and saveErrorPending.
        saveValid = this.saveManager.writeSettings(3, true);
      }

      // Turns off the keep flag that the first tick turned on before reading the language.
      this.saveManager.setKeepSettings(false);
      if (!saveValid) {
        this.saveFailed = true;
        this.saveErrorPending = true;
      }

      this.loadingBar.advance(1);
      // stats is built before world because the world constructor takes it, along with the timers,
      // random source, resources, audio and tips created earlier.
      this.stats = new StatsPanel(this.playClock, this.resources);
      this.loadingBar.advance(1);
      this.world = new ConflictResolver(this.playClock, this.frameClock, this.randomSource, this.stats, this.resources, this.audioPlayer, this.tips);
      this.loadingBar.advance(1);
      this.initialized = true;
    }
  }

  protected void pauseApp() {
    // The canvas is null until the first startApp has created it.
    if (this.canvas != null) {
      this.canvas.hideNotify();
    }
  }

  public final void stopLoop() {
    this.gameLoop.requestStop();
  }


  final void quit() {
    // Sprite 121, also drawn on the first tick, covers screenBounds while the app shuts down.
    this.exiting = true;
    Sprite.draw(this.canvas.getGraphics(), 121, this.screenBounds);

    if (this.screenManager.screen != null) {
      this.screenManager.screen.onExit(9);   // route quit through the active screen
    }

    // stop playback and wait for the audio thread to finish
    if (this.audioPlayer != null) {
      this.audioPlayer.pause();
      AsyncEncoder player = this.audioPlayer;

      synchronized (player) {
        player.stopped = true;
        try {
          player.notify();
        } catch (IllegalMonitorStateException e) {
          ;
        }
      }

      try {
        player.join();
      } catch (InterruptedException e) {
        ;
      }

      synchronized(player) {
        player.player.closeLastPlayers(player.player.trackCount);
        player.player.closeExtraPlayers();
      }
    }

    // The store is closed before notifyDestroyed tells the platform the app has finished.
    this.saveManager.closeStore();
    notifyDestroyed();
  }

  // Stop the game loop and clear references.
  protected void destroyApp(boolean unconditional) {
    // The loop thread is joined before references are nulled, so a tick in progress does not see
    // the fields disappear; started is cleared so a later startApp runs setup again.
    if (this.gameLoop != null) {
      this.gameLoop.requestStop();
      try {
        this.gameLoop.join();
      } catch (InterruptedException e) {
        ;
      }
    }

    instance = null;

    this.viewport = null;
    this.screenBounds = null;
    this.keyMapper = null;
    this.screenManager = null;
    this.fontLarge = null;
    this.fontSmall = null;
    this.resources = null;
    this.stats = null;
    this.audioPlayer = null;
    this.tips = null;
    this.renderer = null;
    this.styles = null;
    this.world = null;
    this.progress = null;
    this.levels = null;
    this.playClock = null;
    this.frameClock = null;
    this.randomSource = null;
    this.loadingBar = null;
    this.stringTable = null;
    this.versionString = null;

    this.widestChapter = null;
    this.widestStageChapter = null;
    this.widestStage = null;
    this.widestDifficultyText = null;
    this.started = false;
  }

  // Draws helpText line by line (lines end with '\n').
  private synchronized void drawText() {
    // Every line, including the last, must end in '\n', since each end index comes from indexOf.
    // Lines are drawn from y 0 down by lineHeight, so "A\nBC\n" puts "A" at 0 and "BC" at
    // lineHeight.
    if (helpText == null) return;
    if (fontSmall == null) return;
    int i = 0;
    int y = 0;
    while (i < helpText.length()) {
      int end = helpText.indexOf(10, i);
      String line = helpText.substring(i, end);
      fontSmall.draw(this.canvas.getGraphics(), line, 0, line.length(), 0, y, UiStyles.normalStyle, null);
      y += fontSmall.lineHeight;
      i = end + 1;
    }
  }

  final void repaint() {
    repaintRegion(null);
  }

  final void repaintRegion(Rect2 r) {
    // A dirty soft-key panel is repainted only when its layer is at least 32 high, then marked
    // clean. Otherwise, with no region given and no back buffer, the viewport is flushed. In the
    // remaining cases flush receives null.
    if (this.softKeyPanel != null && this.softKeyPanel.dirty) {
      if (this.softKeyPanel.layer.bounds.height >= 32) {
        this.softKeyPanel.layer.paint(instance.canvas.getGraphics(), null, 0, 0);
      }

      this.softKeyPanel.dirty = false;
    } else if (r == null && this.canvas.getBackBuffer() == null) {
      r = this.viewport;
    }

    drawText();
    this.canvas.flush(r);
  }

  private void setTouchOrigin(int x, int y) {
    this.touchX = x;
    this.touchY = y;
  }

  // current X minus drag origin.
  final int dragDeltaX(int x) { return x - this.touchX; }

  // current Y minus drag origin.
  final int dragDeltaY(int y) { return y - this.touchY; }

  // has the pointer moved past the 10-px threshold yet?
  final boolean isDragging() { return this.dragging; }

  // Hit-test the soft-key panel, or pass the press to the active screen.
  public final void onPointerPressed(int x, int y) {
    // The press is a 1x1 rectangle tested against the panel layer, then slots 0 to 9. Slots 6 and
    // up are tested with margins -5 and -10, and the rest exactly. If nothing is hit i ends at 10
    // and is still passed to selectSlot. Results 0, 5 and 6 send nothing on press; others send
    // event 2 then event 1. A press on the panel never reaches the screen as event 7.
    this.setTouchOrigin(x, y);
    this.dragging = false;
    this.pressScreenId = this.screenManager.getScreenId();
    this.pointerOnMenu = false;
    SlotPanel slots = instance.softKeyPanel;
    Rect2 point = new Rect2(x, y, 1, 1);
    if (point.intersects(slots.layer.bounds)) {
      this.pointerOnMenu = true;

      int i;
      for (i = 0; i < 10; i++) {
        if (slots.nodes[i] != null) {
          if (i >= 6) {
            if (point.intersectsWithMargin(slots.nodes[i].bounds, -5, -10)) {
              break;
            }
          } else if (point.intersects(slots.nodes[i].bounds)) {
            break;
          }
        }
      }

      int result = slots.selectSlot(i);
      if (result != 0 && result != 5 && result != 6) {
        this.screenManager.dispatchEvent(2, result, 0);
        this.screenManager.dispatchEvent(1, result, 0);
      }

      return;
    }

    this.screenManager.dispatchEvent(7, x, y);
  }

  // Release on the soft-key panel fires the selected slot; otherwise a tap on the screen.
  public final void onPointerReleased(int x, int y) {
    int releaseScreenId = this.screenManager.getScreenId();
    if (this.pointerOnMenu) {
      // clearSelection returns the selected slot value. Slots 5 and 6 send only event 1, here on
      // release; other nonzero values send event 3, after the 2 and 1 sent on press. Nothing is
      // sent if the screen changed in between.
      int selected = instance.softKeyPanel.clearSelection();
      if (releaseScreenId == this.pressScreenId && selected != 0) {
        if (selected != 5 && selected != 6) {
          this.screenManager.dispatchEvent(3, selected, 0);
        } else {
          this.screenManager.dispatchEvent(1, selected, 0);
        }
      }

      return;
    }

    if (releaseScreenId == this.pressScreenId) {
      this.screenManager.dispatchEvent(8, x, y);
    }
  }

  // latch dragging once past 10px, emit drag event.
  public final void onPointerDragged(int x, int y) {
    // Example: a press at (100,100) and a move to (105,108) is not a drag; a move to (112,100) has
    // dx 12, so dragging latches, event 9 is sent, and the origin becomes (112,100), so deltas are
    // measured from the last dispatched point. Drags that began on the panel latch but are not
    // dispatched.
    if (this.dragging || Math.abs(x - this.touchX) > 10 || Math.abs(y - this.touchY) > 10) {
      this.dragging = true;
      if (!this.pointerOnMenu && this.screenManager.getScreenId() == this.pressScreenId) {
        this.screenManager.dispatchEvent(9, x, y);
        this.setTouchOrigin(x, y);
      }
    }
  }

  // Soft keys press slots 6/7; other keys go to the active screen.
  public final void onKeyPressed(int keyCode) {
    // Actions 8 and 9 only select soft-key slots 6 and 7; the release sends the selected value.
    // Other nonzero actions send event 2 then event 1 on press and event 3 on release, and 0 is
    // ignored.
    int action = this.keyMapper.keyPressed(keyCode);
    if (action == 8) {
      this.softKeyPanel.selectSlot(6);
    } else if (action == 9) {
      this.softKeyPanel.selectSlot(7);
    } else if (action != 0) {
      this.screenManager.dispatchEvent(2, action, 0);
      this.screenManager.dispatchEvent(1, action, 0);
    }
  }

  public final void onKeyReleased(int keyCode) {
    int action = this.keyMapper.keyReleased(keyCode);
    if (action == 8 || action == 9) {
      // A soft-key release sends events 2 and 1, unlike a pointer release on the panel, which
      // sends 3 or 1.
      int selected = this.softKeyPanel.clearSelection();
      if (selected != 0) {
        this.screenManager.dispatchEvent(2, selected, 0);
        this.screenManager.dispatchEvent(1, selected, 0);
        return;
      }
    } else if (action != 0) {
      this.screenManager.dispatchEvent(3, action, 0);
    }
  }

  /**
   * On the first call sizes the screen areas from screenHeight (default canvas height),
   * builds the screen manager, key mapper, save manager, strings, fonts, audio and
   * layout helpers, then opens the first screen. Later calls advance the active screen.
   */
  public final void tick() {
    int bottomMenuH;
    if (!this.canvasReady) {
      int canvasH = this.screenHeight > 0 ? this.screenHeight : this.canvas.getHeight();
      int canvasW = this.canvas.getWidth();
      // taller soft-key bar when the screen leaves room for it
      if (canvasH - 290 >= 108) {
        bottomMenuH = 108;
      } else {
        bottomMenuH = 32;
      }
      this.softKeyArea.set(0, canvasH - bottomMenuH, canvasW, bottomMenuH);
      this.viewport.set(0, 0, canvasW, canvasH - this.softKeyArea.height);
      this.screenBounds.copyFrom(this.viewport);
      this.savedGameVersion = 2;
      // The buffer covers the viewport and the bar; it is cleared and sprite 121 is drawn and
      // flushed before the slower setup that follows.
      this.canvas.setupBuffer(this.viewport.width, this.viewport.height + this.softKeyArea.height, true);
      Graphics graphics = this.canvas.getGraphics();
      Rect2 full = new Rect2(0, 0, this.viewport.width, this.viewport.height + this.softKeyArea.height);
      Util.fillClipped(graphics, full, 0, null);
      Sprite.drawFull(graphics, 121, full, false);
      instance.repaintRegion(full);
      this.screenManager = new ScreenManager();
      this.keyMapper = new KeyMapper();
      this.versionString = new StringBuffer().append("v").append(getAppProperty("MIDlet-Version")).toString();
      this.saveManager = new SaveManager();
      this.saveManager.setKeepSettings(true);
      boolean fileExists;
      // Byte 0 of the settings record holds the language; only 0 or 1 is taken, and any other
      // value or a missing record leaves 3. The value 3 means no language chosen yet: strings load
      // in language 0, initGame runs at once, and screen (2,10) opens.
      if (fileExists = this.saveManager.isSettingsValid()) {
        int result = 3;
        ByteBuffer sr = this.saveManager.getSettings();
        int storedLanguage;
        if (sr == null) {
          storedLanguage = 3;
        } else {
          sr.position = 0;
          int stored = sr.readUnsignedByte();
          if (stored < 2) {
            result = stored;
          }

          // Drops the cached first record unless the save manager reports that settings are being
          // kept open.
          if (!this.saveManager.keepSettingsOpen) {
            this.saveManager.records[0] = null;
          }

          storedLanguage = result;
        }

        this.language = storedLanguage;
      } else {
        this.language = 3;
      }

      boolean languageChosen = this.language != 3;
      if (!languageChosen) {
        this.language = 0;
      }

      this.stringTable = new StringTable(this.language);
      this.fontSmall = new BitmapFont(143);
      this.fontLarge = new BitmapFont(144);
      boolean keepAlive = false;
      boolean rewindEnabled = false;
      boolean exclusive = false;
      boolean skipOptional = false;
      boolean looping = false;
      boolean timeCheck = false;
      boolean waitOnEnd = false;
      boolean disabled = false;
      int maxPlayers = 0;
      // The first five values are read unconditionally, so a list with fewer than five throws
      // ArrayIndexOutOfBoundsException; values 5 to 8 are optional. Example: "1,0,0,1,4" gives
      // keepAlive, skipOptional and maxPlayers 4, with the rest false.
      int[] soundConfig = this.readIntArrayProperty("AA-SoundConfig");
      if (soundConfig != null) {
        keepAlive = soundConfig[0] != 0;
        rewindEnabled = soundConfig[1] != 0;
        exclusive = soundConfig[2] != 0;
        skipOptional = soundConfig[3] != 0;
        maxPlayers = soundConfig[4];
        if (soundConfig.length > 5) {
          looping = soundConfig[5] != 0;
        }
        if (soundConfig.length > 6) {
          timeCheck = soundConfig[6] != 0;
        }
        if (soundConfig.length > 7) {
          waitOnEnd = soundConfig[7] != 0;
        }
        if (soundConfig.length > 8) {
          disabled = soundConfig[8] != 0;
        }
      }
      this.audioPlayer = new AsyncEncoder(keepAlive, rewindEnabled, exclusive, skipOptional, maxPlayers, looping, timeCheck, waitOnEnd, disabled);
      settingsChanged = false;
      // Only when a record existed but the audio settings in it fail to load are sound mode 3 and
      // the sound question forced and the change flagged; a fresh install keeps the constructor's
      // defaults.
      if (fileExists && !this.audioPlayer.player.loadSettings()) {
        this.audioPlayer.setSoundMode(3);
        this.audioPlayer.setAskForSound(true);
        settingsChanged = true;
      }

      this.renderer = new WindowLayer(null, this.viewport, 0, 2);
      this.currentScene = -1;
      this.softKeyPanel = new SlotPanel(this.softKeyArea);
      this.styles = new StyleBuilder();
      this.loadingBar = new ScrollPanel(this.renderer);
      this.resources = new GlyphCache();
      this.previousScreenId = 9;
      this.scrollX = 0;
      this.lastMenuChoice = 0;
      this.recordsChapter = 0;
      this.counterP = 0;
      this.counterQ = 0;
      this.counterR = 0;
      this.levelFailed = false;
      if (!languageChosen) {
        this.initGame();
      }

      if (!languageChosen) {
        this.screenManager.setScreen(2, 10);
      } else if (this.audioPlayer.player.askForSound) {
        this.screenManager.setScreen(2, 12);
      } else {
        this.screenManager.setScreen(0, 0);
      }

      this.canvasReady = true;
    } else if (!instance.suspended && this.screenManager.screen != null) {
      BaseComponent screen = this.screenManager.screen;
      boolean done;
      if (screen.timeoutMillis > 0 && screen.timeoutClock.running) {
        screen.timeoutClock.tick();
        done = screen.timeoutClock.hasAtLeast(0, screen.timeoutMillis);
      } else {
        done = false;
      }
      if (done) {
        this.screenManager.screen.complete();
      } else {
        this.screenManager.screen.onTick();
      }
    }

  }

  // Mark the app hidden, pause audio, notify the screen and save unless disabled.
  public final void onHide() {
    // Repeated hides are ignored through suspended. Audio pauses, the screen gets event 4, and any
    // held soft-key selection is dropped. Unless saving on suspend is disabled, screen 7 is
    // quick-saved and the store closed, screen 2 saves settings, and other screens save nothing.
    if (this.suspended) return;

    this.suspended = true;

    if (this.audioPlayer != null) this.audioPlayer.pause();

    if (this.screenManager != null) {
      this.screenManager.dispatchEvent(4, 0, 0);
    }

    this.softKeyPanel.clearSelection();

    if (this.screenManager != null && !this.dontSaveOnSuspend) {
      int screenId = this.screenManager.getScreenId();
      if (screenId == 7) {
        saveManager.saveCurrentQuick(false);
        saveManager.closeStore();
        return;
      } else if (screenId == 2) {
        saveManager.saveSettings();
      }
    }
  }

  // Clear the hidden flag, resume audio, redraw the soft keys and notify the screen.
  public final void onShow() {
    // Repeated shows are ignored. The soft-key panel is marked dirty so the next repaint draws the
    // bar again, then the screen gets event 5.
    if (!this.suspended) return;

    this.suspended = false;

    if (this.audioPlayer != null) this.audioPlayer.unpause();

    this.softKeyPanel.dirty = true;
    if (this.screenManager != null) {
      this.screenManager.dispatchEvent(5, 0, 0);
    }
  }


}
