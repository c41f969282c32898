/**
 * Shows the intro page for the current level and stage, loads that stage behind it, then hands
 * control to another screen. onEnter builds pageBox from a title, the stage name, the hint split
 * into lines and a loading bar, then starts the entry transition with transitionState set to 2.
 * Once transitionState is 3 and the page is active, onTick runs the one-time level load, either
 * fresh or restored from the saved game, advancing loadingBar as it goes, and then animates the
 * prompt item. handleEvent and complete leave through manager.setScreen(nextScreen). introPending
 * links these methods: it stays true until the load runs or a skip code clears it.
 */
class GameplayScreen extends BaseComponent {
    private ItemList pageBox = null;
    private String title;
    private String text = null;
    private Sprite progressSegment = null;
    private boolean introPending = true;
    private Viewport transition = new Viewport(0, 16, 0xFF00FF);
    /**
     * Number of hint lines added in onEnter; every item index after the hint shifts with it, so
     * the applyStyleAt range and promptItem in onTick both derive from it.
     */
    private int lineCount;
    private int nextScreen;
    /**
     * Page timer total taken when the level load ends; the prompt animation waits until at least
     * 400 timer units have passed since this value.
     */
    private int readyTime;
    
    GameplayScreen() {
        super(5, AGR.getInstance().screenManager);
    }
    
    /**
     * Runs when the entry transition ends: starts the page's own timer and restarts the 45000
     * screen timeout through resetTimer.
     */
    final void onTransitionEnd() {
        AGR.getInstance().audioPlayer.play(32);
        pageBox.notifyLeave(false);
        pageBox.startTimer();
        resetTimer();
    }
    
    private void resumePageTimer() {
        // pageBox is null before the first onEnter and after onExit, so the call is skipped then.
        if (pageBox != null) {
            pageBox.resumeTimer();
        }
    }
    
    final void onEnter(int previous) {
        super.onEnter(previous);
        // Reset on every entry so the level load in onTick runs again for the newly selected
        // stage; nextScreen likewise returns to 7.
        introPending = true;
        this.nextScreen = 7;
        progressSegment = Sprite.load(115, 1);
        LevelMap map = AGR.getInstance().levels;
        int level = AGR.getInstance().stats.getLevel();
        int stage = AGR.getInstance().stats.getStage();
        map.loadStage(level, stage);
        // Read after loadStage, so the hint belongs to the stage just loaded.
        text = map.stageInfo.hint;
        AGR.getInstance().fontSmall.markIconSprites(text.toCharArray(), 0);
        AGR.getInstance().resources.flushCells(null);
        AGR.getInstance().showLevel(AGR.getInstance().levels.getBackground(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage()));
        // Title is strings[8], a space, then level and stage joined by "-", e.g. level 3, stage 2
        // gives "<strings[8]> 3-2".
        title = (new StringBuffer()).append(AGR.getInstance().stringTable.strings[8]).append(" ").append(String.valueOf(AGR.getInstance().stats.getLevel())).append("-").append(String.valueOf(AGR.getInstance().stats.getStage())).toString();
        pageBox = AGR.getInstance().styles.createListOptions(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, title, 7, 0, 7, 4, 7, 0x100080);
        pageBox.setVerticalPadding(8, 8, 4, 0, 8, 8, 0);
        pageBox.addRow(0, null);
        pageBox.addObjectItemFull(0x100, AGR.getInstance().levels.getStageName(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage()), 0, -1, AGR.getInstance().fontLarge, TextStyle.TITLE);
        pageBox.addRow(0, null);
        pageBox.addIntegerItem(0xFF00FF, 15);
        lineCount = 0;
        // split the description into lines at real or escaped ("\\n") line breaks
        int length = text.length();
        int start = 0;
        int i;
        for (i = 0; i < length; i++) {
            int skip = 0;
            // An escaped break needs i + 1 < length, so a lone backslash at the end stays in the
            // text. Example "ab\\ncd" (six chars): at i = 2 skip is 2, "ab" is added and start
            // becomes 4.
            if (text.charAt(i) == '\\' && i + 1 < length && text.charAt(i + 1) == 'n') {
                skip = 2;
            } else if (text.charAt(i) == '\n') {
                skip = 1;
            }
            if (skip > 0) {
                pageBox.addRow(0, null);
                pageBox.addObjectItemAt(0x100, text, start, i - start);
                lineCount++;
                // Setting i to start - 1 makes the loop's i++ resume at start; two breaks in a row
                // therefore add an empty line.
                start = i + skip;
                i = start - 1;
            }
        }
        // After the loop i equals length, so this adds the text after the last break. Nothing is
        // added when the text is empty or ends with a break. Example "ab\nc": the break at 2 sets
        // start to 3, and the tail "c" has length 1.
        if (start != i) {
            pageBox.addRow(0, null);
            pageBox.addObjectItemAt(0x100, text, start, i - start);
            lineCount++;
        }
        pageBox.addRow(0, null);
        pageBox.addIntegerItem(0xFF00FF, 17);
        // The bar starts here with no graphics and a zero total; onTick calls begin again with the
        // real step count when the load starts.
        AGR.getInstance().loadingBar.begin(null, 0);
        AGR.getInstance().loadingBar.configure(0, 13, 2, 10, 2, 1, 1);
        AGR.getInstance().loadingBar.setSegment(1, 1, progressSegment);
        AGR.getInstance().loadingBar.layout(0, 0);
        AGR.getInstance().styles.addRowWithBorder(pageBox, 0, 0);
        pageBox.addChoice(0x100);
        pageBox.addEntryLast(0x540, AGR.getInstance().loadingBar);
        pageBox.addEntryAt(0x500, AGR.getInstance().stringTable.strings[100]);
        pageBox.selectLastEntry(0);
        // Styles items 2 through 1 + lineCount, e.g. 2 to 4 for three hint lines, following the
        // two items added before the hint loop.
        AGR.getInstance().styles.applyStyleAt(pageBox, 2, (2 + lineCount) - 1);
        pageBox.layout();
        pageBox.slideInNow(0, 0, 0xFFFFFF55, 0);
        pageBox.reset();
        pageBox.notifyEnter();
        AGR.getInstance().softKeyPanel.setSlots(AGR.getInstance().stringTable.strings[105], 6, AGR.getInstance().stringTable.strings[16], 5);
        transition.run(AGR.getInstance(), this);
        // Set after run so the next onTick drives the transition through tryPerform; the direct
        // onTick call starts it right away instead of waiting for the game loop.
        transitionState = 2;
        onTick();
    }
    
    final void onExit(int next) {
        // Tears down in roughly the reverse order of onEnter: audio, timeout, scene, then style
        // caches, which are skipped when styles is null.
        AGR.getInstance().audioPlayer.release(false);
        manager.cancelTimeout();
        AGR.getInstance().clearScene();
        if (AGR.getInstance().styles != null) {
            AGR.getInstance().styles.clearCaches(true);
        }
        // With these cleared, resumePageTimer and the null check in handleEvent skip the page
        // until the next onEnter.
        pageBox = null;
        text = null;
        progressSegment = null;
        super.onExit(next);
    }
    
    final void onPaint(Rect2 clip) {
        // Scene first, then the page box on top of it, both on the canvas graphics.
        AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
        pageBox.paint(AGR.getInstance().canvas.getGraphics(), true, null);
    }
    
    final void handleEvent(int event, int code, int extra) {
        switch (event) {
            case 1:
                break;
            // Stops the screen timeout and pauses the page timer; event 5 resumes the timer
            // through resumePageTimer.
            case 4:
                manager.cancelTimeout();
                if (pageBox != null) {
                    pageBox.pauseTimer();
                }
                return;
            case 5:
                // Three outcomes: finish a running transition, or, while the load is still
                // pending, repaint and restart timers, or, once the level is loaded, resume and
                // leave.
                if (transitionState == 2) {
                    TimedAction.finishTransition(this);
                    onTick();
                    return;
                }
                // The level is not loaded yet, so only repaint and restart the timers; the onTick
                // call lets the pending load start if the page is active.
                if (introPending) {
                    onPaint(null);
                    AGR.getInstance().repaint();
                    resumePageTimer();
                    resetTimer();
                    onTick();
                    return;
                }
                resumePageTimer();
                complete();
                return;
            case 7:
                // Event 7 is handled exactly like key code 5.
                code = 5;
                break;
            default:
                return;
        }
        switch (code) {
            case 5:
            case 53:
                break;
            case 6:
            case 11:
                // If the load has not run, clearing introPending stops the onTick inside complete
                // from loading the level. Otherwise the loaded game is reset before leaving.
                // Either way the next screen is 2.
                if (introPending) {
                    introPending = false;
                } else {
                    AGR.getInstance().resetGame(true, true, true, false);
                }
                nextScreen = 2;
                break;
            default:
                return;
        }
        complete();
    }
    
    final void onTick() {
        if (AGR.getInstance().exiting) {
            return;
        }
        if (transitionState == 2) {
            // The transition's returned delay becomes the game loop's idle delay while it runs.
            AGR.getInstance().gameLoop.idleDelay = transition.tryPerform(this);
        }
        if (transitionState == 3) {
            if (pageBox != null) {
                pageBox.render(AGR.getInstance().canvas.getGraphics());
            }
            AGR.getInstance().repaint();
            // One-time load; it runs only while introPending is true, and introPending is cleared
            // at the end of this block.
            if (introPending && pageBox.active) {
                Rect2 bounds = new Rect2();
                int level = AGR.getInstance().stats.getLevel();
                int stage = AGR.getInstance().stats.getStage();
                
                // Copied before clearScene, since the scene is cleared next; showScene receives
                // these bounds after the load.
                bounds.copyFrom(AGR.getInstance().renderer.getItemBounds(4));
                AGR.getInstance().clearScene();
                // Caches, resource range 1 and garbage are freed before marking and flushing the
                // new stage's sprites, so the old level's memory is released first.
                AGR.getInstance().styles.clearCaches(false);
                AGR.getInstance().resources.clearRange(1);
                System.gc();
                AGR.getInstance().levels.markUsedSprites(level, stage, AGR.getInstance().resources);
                int cellCount = AGR.getInstance().resources.countCells();
                int[] dimensions = new int[2];
                AGR.getInstance().levels.getDimensions(level, stage, dimensions);
                // Bar total is cellCount + dimensions[1] + 1, plus 15 for a restore. The restore
                // path below calls progress.advance exactly 15 times, and the + 1 matches the
                // advance after showScene. Example: 40 cells, dimensions[1] of 20, restore: 40 +
                // 20 + 15 + 1 = 76.
                int extraSteps = dimensions[1];
                if (!AGR.getInstance().freshStart) {
                    extraSteps += 15;
                }
                AGR.getInstance().loadingBar.begin(AGR.getInstance().canvas.getGraphics(), cellCount + extraSteps + 1);
                AGR.getInstance().resources.flushCells(AGR.getInstance().loadingBar);
                AGR.getInstance().layoutViews(level, stage);
                if (AGR.getInstance().freshStart) {
                    AGR.getInstance().world.load(AGR.getInstance().levels, level, stage, true, AGR.getInstance().loadingBar);
                } else {
                    AGR.getInstance().world.load(AGR.getInstance().levels, level, stage, false, AGR.getInstance().loadingBar);
                    // restore the saved game state into the freshly loaded level
                    ConflictResolver world = AGR.getInstance().world;
                    LevelMap map = AGR.getInstance().levels;
                    ScrollPanel progress = AGR.getInstance().loadingBar;
                    boolean restored;
                    ByteBuffer reader;
                    if ((reader = SaveManager.getInstance().getSavedGame()) == null) {
                        restored = false;
                    } else {
                        // Saved data is read in sequence from byte 44. Every read below must match
                        // the order and types the save was written with, or each later field is
                        // misread.
                        reader.position = 44;
                        int[] kind = new int[1];
                        int[] value = new int[1];
                        int[] pos = new int[2];
                        int[] size = new int[2];
                        // One bit grid per map cell, read from the save and passed to buildStage.
                        BitGrid visited = new BitGrid(world.mapSize[0], world.mapSize[1], 2);
                        visited.readBits(reader);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        map.buildStage(world.stats.getLevel(), world.stats.getStage(), world, visited, progress);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        world.readList(reader, world.blocks, false);
                        world.readList(reader, world.gates, true);
                        world.readList(reader, world.decalSprites, true);
                        world.readList(reader, world.pipes, false);
                        world.readList(reader, world.bombs, false);
                        world.readList(reader, world.bodies, true);
                        world.readList(reader, world.ladders, true);
                        world.readList(reader, world.mirrorCells, true);
                        world.readList(reader, world.coins, false);
                        world.readList(reader, world.beamSprites, false);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        // Kind 6 entries append the piece from cellGrid indexed [y / 16][x / 16],
                        // so pixel position (40, 72) gives row 4, column 2. Other kinds use the
                        // piece already at index k, so the saved order must match the list order.
                        short count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, null);
                            if (kind[0] == 6) {
                                world.activePieces.addElement(world.cellGrid[pos[1] / 16][pos[0] / 16][1]);
                            }
                            world.activePieces.at(k).setLevel(value[0]);
                            world.activePieces.at(k).readState(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        // Each section below is a short count, then per entry a header from
                        // readEntry, creation through an add method, and readState on element k;
                        // at(k) is the new element only when the list starts empty.
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, size);
                            world.addActor(true, world.candidates, kind[0], value[0], pos[0], pos[1], size[0], size[1], null, 0, 0, 0, 0, 0, 0);
                            world.candidates.at(k).readState(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, null, pos, size);
                            world.addMonster(kind[0], pos[0], pos[1], size[0], size[1]);
                            world.monsters.at(k).readState(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, size);
                            world.addTileSprite(kind[0], value[0], pos[0], pos[1], size[0], size[1], 0, 0);
                            world.bridges.at(k).readState(reader);
                            world.updateSprite(world.bridges.at(k), false);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, size);
                            world.addEntityEx(kind[0], value[0], pos[0], pos[1], size[0], size[1], 0, 0, 0, 0);
                            world.blockers.at(k).readState(reader);
                            world.updateSprite(world.blockers.at(k), false);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, size);
                            world.addMovingCoin(kind[0], value[0], pos[0], pos[1], size[0], size[1], 0, 0);
                            world.movingCoins.at(k).readState(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        // Exactly one target entry, with no count before it.
                        ConflictResolver.readEntry(reader, kind, null, pos, size);
                        world.addArmadillo(kind[0], pos[0], pos[1], size[0], size[1]);
                        world.target.readState(reader);
                        world.updateSprite(world.target, false);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, null, pos, null);
                            world.addFruit(kind[0], pos[0], pos[1], false);
                            world.fruit.at(k).readState(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, null);
                            world.addActor(true, world.labelSprites, kind[0], value[0], pos[0], pos[1], 0, 0, null, 0, 0, 0, 0, 0, 0);
                            world.labelSprites.at(k).readState(reader);
                            // For a label with a behavior, the first object found within its
                            // bounds gets flag 16.
                            if (world.labelSprites.at(k).behavior != null) {
                                Actor[] found = new Actor[1];
                                if (world.findObjects(world.labelSprites.at(k).bounds, found, null, 0, 1, 32, false) > 0) {
                                    found[0].addFlags(16);
                                }
                            }
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, size);
                            world.addActor(true, world.doors, kind[0], value[0], pos[0], pos[1], size[0], size[1], null, 0, 0, 0, 0, 0, 0);
                            world.doors.at(k).readState(reader);
                            if (kind[0] == 38) {
                                // link the door to the switch carrying its target id
                                for (int s = 0; s < world.bombs.size(); s++) {
                                    // The first bomb whose getPackedLow equals the door's
                                    // getPackedHigh wins; with no match, behavior is left
                                    // unchanged.
                                    if (world.bombs.at(s).getPackedLow() == world.doors.at(k).getPackedHigh()) {
                                        world.doors.at(k).behavior = world.bombs.at(s);
                                        break;
                                    }
                                }
                            }
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            ConflictResolver.readEntry(reader, kind, value, pos, size);
                            world.addActor(true, world.arrows, kind[0], value[0], pos[0], pos[1], size[0], size[1], null, 0, 0, 0, 0, 0, 0);
                            world.arrows.at(k).readState(reader);
                            // A kind 39 arrow becomes world.exit; if several are saved, the last
                            // one wins.
                            if (kind[0] == 39) {
                                world.exit = world.arrows.at(k);
                            }
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        // Two flag bytes and four ints follow the lists; finishRestore runs only
                        // after all of them are read.
                        world.hasMoved = reader.readUnsignedByte() != 0;
                        world.finished = reader.readUnsignedByte() != 0;
                        world.rollStart = reader.readInt();
                        world.caughtAt = reader.readInt();
                        world.lastCoinAt = reader.readInt();
                        world.moveCount = reader.readInt();
                        world.finishRestore();
                        if (progress != null) {
                            progress.advance(1);
                        }
                        restored = true;
                    }
                    // With freshStart false, a missing saved game cannot be recovered and ends the
                    // load with an exception.
                    if (!restored) {
                        throw new RuntimeException();
                    }
                }
                int background = AGR.getInstance().levels.getBackground(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage());
                AGR.getInstance().showScene(background, null, bounds, null, null);
                AGR.getInstance().loadingBar.advance(1);
                introPending = false;
                // Start of the prompt delay checked below.
                readyTime = pageBox.context.timer.total(false);
            }
            // Index of the prompt item, e.g. 6 for three hint lines.
            int promptItem = 4 + lineCount - 1;
            // First step: 400 units after the load, move the entry from value 0 to 1 and restart
            // its background sequence.
            if (!introPending && pageBox.readEntryValue(promptItem, 0) == 0 && pageBox.context.timer.hasAtLeast(readyTime, 400)) {
                pageBox.stepLastEntry(promptItem, 1);
                pageBox.getItem(promptItem).background.restartSequence();
            }
            // Second step: once that background sequence finishes, start blinking, only if it is
            // not already blinking, so the blink is not restarted every tick.
            if (!introPending && pageBox.readEntryValue(promptItem, 0) == 1 &&
                pageBox.getItem(promptItem).background.isFinished() && !pageBox.isBlinking(promptItem)) {
                pageBox.startBlink(promptItem, -1, 500, true);
            }
            // Fixed idle delay for each tick while the page is shown.
            AGR.getInstance().gameLoop.idleDelay = 25;
        }
    }
    
    private void resetTimer() {
        timeoutClock.restart();
        timeoutMillis = 45000;
    }
    
    /**
     * Finishes any running transition and slides, then runs onTick once, which performs the level
     * load if introPending is still true and the page is active, before switching to nextScreen.
     * It does nothing while the game is exiting.
     */
    final void complete() {
        if (AGR.getInstance().exiting) {
            return;
        }
        if (transitionState == 2) {
            TimedAction.finishTransition(this);
        }
        if (pageBox != null) {
            pageBox.finishSlides();
        }
        onTick();
        manager.setScreen(nextScreen, 0);
    }
}
