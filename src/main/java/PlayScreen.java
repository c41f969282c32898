/*
 * Runs one stage of play: it builds the pause menu, turns key and pointer events into moves,
 * camera pans or menu actions, and ends, restarts or leaves the stage. onEnter sets up the menu,
 * registers four key sequences and starts an entry transition. While transitionState is 2, onTick
 * steps the transition; once it is 3, onTick matches the menu to the requested pause state,
 * advances both clocks, paints and checks whether the stage is over. The paused field holds the
 * requested pause state and active says whether the menu is showing; input handlers only flip
 * paused, and onTick opens or closes the menu when the two differ. savedTime and savedScore mark
 * where the last unrecorded stretch of play began, so recordPlay adds only the time and score
 * gained since then.
 */
import javax.microedition.lcdui.Graphics;

class PlayScreen extends BaseComponent implements Painter {

    /**
     * Requested pause state. Keys 6, 11 and 42 flip it and a matched key sequence clears it;
     * onTick compares it with active and opens or closes the menu when they differ.
     */
    private boolean paused;
    /**
     * Set by a pointer press in look mode so that a later release can leave look mode. Every
     * pointer press clears it first.
     */
    private boolean dragging;
    /**
     * When false, onTick does not resume the play clock even when world.paint reports it may
     * resume. Set by updateMode while a tip is showing and by refreshDropState.
     */
    private boolean allowDrop;
    /**
     * Key whose press started a camera pan in look mode; only a release of that same key stops the
     * pan. 0 means no key is panning.
     */
    private int lastKey;
    private boolean lookMode;
    /**
     * Holds the menu state during the entry transition: onEnter moves active here and clears
     * active, and onTransitionEnd moves it back.
     */
    private boolean wasActive;
    private boolean active;
    /**
     * Set when the sound or tips entry changes. resumeGame then saves settings once and clears it.
     */
    private boolean settingsChanged;

    private ItemList menu;
    /**
     * Label of the look entry. loadHintText rewrites it in place, and the menu shows the new text
     * after finishItem and layout.
     */
    private char[] textBuffer = new char[30];
    /**
     * Feeds keys to the sequences registered in onEnter; a full match calls onMessage. Input that
     * is not part of a sequence resets its history.
     */
    private KeySequenceMatcher cheatCodes = new KeySequenceMatcher();

    /**
     * Pauses both clocks and empties the world's move history. Each step checks for null, so it
     * can run on a hide event before the world or the clocks exist.
     */
    private static void clearAll() {
        // Stop both timers and drop any queued moves
        if (AGR.getInstance().playClock != null) {
            AGR.getInstance().playClock.pause(false);
        }

        if (AGR.getInstance().frameClock != null) {
            AGR.getInstance().frameClock.pause(false);
        }

        if (AGR.getInstance().world != null) {
            AGR.getInstance().world.moveHistory.removeAllElements();
        }
    }

    /**
     * Entry transition started in onEnter and stepped by onTick through tryPerform while
     * transitionState is 2.
     */
    private Viewport transition = new Viewport(16, 0, 16711935);
    /**
     * Game time from stats at the last start mark; recordPlay subtracts it to get the time not yet
     * recorded.
     */
    private int savedTime;
    private int savedScore;

    PlayScreen() {
        // Registers as component 7 with the shared screen manager.
        super(7, AGR.getInstance().screenManager);

        this.menu = null;
        this.allowDrop = true;
        this.savedTime = 0;
        this.savedScore = 0;
        this.settingsChanged = false;
        this.active = false;
    }

    /**
     * Painter callbacks that this screen does not need; both are empty.
     */
    public final void addOpaqueArea(Object ox, Rect2 clip, int flags) {
    }

    public final void clearOpaqueAreas() {
    }

    /**
     * Starts the play clock unless the menu is up, a tip is up, or the world is idle outside look
     * mode. With a tip up it only records in allowDrop whether the world was busy. The frame clock
     * is started on first use and resumed after that. For example, an idle world with no tip
     * leaves the play clock paused until the first move.
     */
    private void updateMode(boolean approve) {
        if (!this.active) {
            if (AGR.getInstance().tips.showing) {
                this.allowDrop = !approve;
            } else if (!approve || this.lookMode) {
                tryAdvance();
            }
        }

        if (!AGR.getInstance().frameClock.running) {
            AGR.getInstance().frameClock.start();
        } else {
            AGR.getInstance().frameClock.resume(true);
        }
    }

    private void loadHintText() {
        // Stores the look mode the label was built for, so onTick can see a change and reload the
        // label before it shows the menu.
        this.lastLookMode = this.lookMode;
        if (this.lookMode) {
            Util.copyString(this.textBuffer, 0, AGR.getInstance().stringTable.strings[22]);
        } else {
            Util.copyString(this.textBuffer, 0, AGR.getInstance().stringTable.strings[21]);
        }
    }

    final void onMessage(String code) {
        // Sequences registered in onEnter
        if (code.compareTo("99779977") != 0 && code.compareTo("RRLLRRLL") != 0) {
            if ((code.compareTo("77997799") == 0 || code.compareTo("LLRRLLRR") == 0) && !AGR.getInstance().world.isFinished()) {
                AGR.getInstance().progress.allUnlocked = true;
            }
            return;
        }

        // A stopped, finished play clock means a new attempt begins here, so it counts as a try,
        // as in tryAdvance.
        if (!AGR.getInstance().playClock.running && AGR.getInstance().playClock.isFinished()) {
            AGR.getInstance().progress.incrementTries(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage());
        }

        ConflictResolver screen = AGR.getInstance().world;
        if (!screen.isFinished()) {
            // Credits the coins still in play, both resting and moving, and sets cleared, which
            // onTick reads as the end of the stage.
            screen.stats.addCoins(screen.coins.size() + screen.movingCoins.size());
            screen.cleared = true;
        }
    }

    private void updateLookItem() {
        // Sets or clears flag 1 on item 2, the look entry, depending on whether the world can look
        // around.
        if (!AGR.getInstance().world.canLookAround()) {
            this.menu.setFlags(2, 1);
        } else {
            this.menu.clearFlags(2, 1);
        }
    }

    private void updateRestartItem() {
        // Sets or clears flag 1 on item 1, the restart entry, depending on whether the world is
        // finished.
        if (AGR.getInstance().world.finished) {
            this.menu.setFlags(1, 1);
        } else {
            this.menu.clearFlags(1, 1);
        }
    }

    /**
     * A return from screen 8, which menu item 5 opens, resumes a paused stage: the background is
     * redrawn, look mode may be restored, item 5 gets focus and the menu shows. From any other
     * screen the world is prepared and play starts with the menu hidden.
     */
    final void onEnter(int previous) {
        super.onEnter(previous);

        if (AGR.getInstance().previousScreenId == 8) {
            Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);
        }

        if (AGR.getInstance().previousScreenId == 8) {
            AGR.getInstance().levels.markUsedSprites(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage(), AGR.getInstance().resources);
            AGR.getInstance().resources.flushCells(null);
            AGR.getInstance().levels.drawBackground(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage(), AGR.getInstance().world);
        }

        // If the camera rectangle is as wide as the stats bounds, one opaque area covering the
        // clip rectangle is enough; otherwise both rectangles are registered.
        if (AGR.getInstance().world.camera.screenRect.width == AGR.getInstance().stats.getBounds().width) {
            AGR.getInstance().renderer.addOpaqueArea(new Integer(16711935), AGR.getInstance().clipRect, 0);
        } else {
            Rect2 before = AGR.getInstance().world.camera.screenRect;
            Rect2 after = AGR.getInstance().stats.getBounds();

            AGR.getInstance().renderer.addOpaqueArea(new Integer(16711935), before, 0);
            AGR.getInstance().renderer.addOpaqueArea(new Integer(16711935), after, 0);
        }

        // screenBounds must hold the clip rectangle before the menu is created from it.
        AGR.getInstance().screenBounds.copyFrom(AGR.getInstance().clipRect);

        this.menu = AGR.getInstance().styles.createListOptions(AGR.getInstance().screenBounds, this,
            0, AGR.getInstance().stringTable.strings[18],
            1, 0,
            7, 7, 7, 0x20200 | 8);

        this.menu.setSpacing(4, 8, 4, 4);
        this.menu.setCellMetrics(1, 11, 6);
        // Items 0 and 1 are the resume and restart entries; handleMenuInput relies on this order,
        // followed by look (2), sound (3), tips (4), then items 5 and 6.
        this.menu.addRow(0, null);
        this.menu.addObjectItem(0, AGR.getInstance().stringTable.strings[19]);
        this.menu.addRow(0, null);
        this.menu.addObjectItem(0, AGR.getInstance().stringTable.strings[20]);
        this.updateRestartItem();

        // Look mode comes back only after screen 8 and only if the world can still look around. If
        // it cannot, tips are unsuppressed again, since setLookMode(true) had suppressed them.
        if (AGR.getInstance().previousScreenId == 8 && AGR.getInstance().savedLookMode) {
            this.lookMode = AGR.getInstance().world.canLookAround();
            if (!this.lookMode) {
                AGR.getInstance().tips.suppressed = false;
            }
        } else {
            this.lookMode = false;
        }

        this.loadHintText();
        this.menu.addRow(0, null);
        this.menu.addObjectItem(0, this.textBuffer);
        this.updateLookItem();
        AGR.getInstance().addSoundOption(this.menu, 0, 0, 512, 512);
        AGR.getInstance().addTipsOption(this.menu, 0, 0, 512, 512);
        this.menu.addRow(0, null);
        this.menu.addObjectItem(0, AGR.getInstance().stringTable.strings[94]);
        this.menu.addRow(0, null);
        // The label of item 6 depends on whether the last save failed.
        this.menu.addObjectItem(0, AGR.getInstance().saveFailed ? AGR.getInstance().stringTable.strings[3] : AGR.getInstance().stringTable.strings[4]);
        this.menu.layout();
        if (AGR.getInstance().previousScreenId == 8) {
            this.menu.setFocusIndex(5, true);
        } else {
            this.menu.setFocusIndex(0, true);
        }

        // Clears earlier registrations before adding the four sequences, so entering again does
        // not register them twice.
        this.cheatCodes.clear();
        this.cheatCodes.register("99779977", this);
        this.cheatCodes.register("RRLLRRLL", this);
        this.cheatCodes.register("77997799", this);
        this.cheatCodes.register("LLRRLLRR", this);
        if (AGR.getInstance().previousScreenId != 8) {
            AGR.getInstance().world.prepare();
        }

        // paused is set equal to active so that onTick does not toggle the menu at once.
        // showStatus runs while active still holds the real value, so the soft keys match the menu
        // state.
        this.active = AGR.getInstance().previousScreenId == 8;
        this.wasActive = false;
        this.paused = this.active;
        this.lastKey = 0;
        this.showStatus();

        // The menu is hidden while the transition plays; onTransitionEnd restores it from
        // wasActive. Setting transitionState to 2 and calling onTick runs the first step.
        this.wasActive = this.active;
        this.active = false;
        this.transition.run(AGR.getInstance(), this);
        this.transitionState = 2;
        this.onTick();
    }

    final void onExit(int next) {
        // Best score is updated only when the stage is finished.
        this.recordPlay(AGR.getInstance().world.isFinished());
        AGR.getInstance().audioPlayer.release(false);
        this.manager.cancelTimeout();

        // Screen 3 is the one opened when a stage ends, so any saved game is cleared. On the way
        // to any other screen, an unfinished running game is saved, or a saved game is cleared if
        // the clock is running or finished, and settings are saved.
        if (next != 3) {
            Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);
            SaveManager.getInstance().setKeepSettings(false);
            if (AGR.getInstance().playClock.running && !AGR.getInstance().world.isFinished()) {
                SaveManager.getInstance().saveGame();
            } else if (SaveManager.getInstance().hasSavedGame(false) && (AGR.getInstance().playClock.running || AGR.getInstance().playClock.isFinished())) {
                SaveManager.getInstance().clearSavedGame();
            }
            SaveManager.getInstance().saveSettings();
        } else if (SaveManager.getInstance().hasSavedGame(false)) {
            SaveManager.getInstance().clearSavedGame();
        }

        // The game is kept only when going to screen 8, which resumes this screen.
        if (next != 8) {
            AGR.getInstance().resetGame(false, true, true, false);
        }

        AGR.getInstance().tips.close();
        // counterP is 1 if the menu is showing, or if the transition is still running and the menu
        // was showing before it; otherwise it is 0.
        AGR.getInstance().counterP = !this.active && (this.transitionState != 2 || !this.wasActive) ? 0 : 1;
        AGR.getInstance().counterQ = this.menu.getFocusIndex();
        AGR.getInstance().counterR = this.transitionState;
        AGR.getInstance().savedLookMode = this.lookMode;

        this.cheatCodes.clear();
        AGR.getInstance().clearScene();
        if (AGR.getInstance().styles != null) {
            AGR.getInstance().styles.clearCaches(next != 8);
        }

        this.menu = null;
        AGR.getInstance().resources.clearRange(1);
        AGR.getInstance().world.background.clear();
        super.onExit(next);
    }

    /**
     * Draws the checkered cover over the camera area and then the menu on top.
     */
    private void paintOverlay(Rect view) {
        Util.drawCheckers(AGR.getInstance().canvas.getGraphics(), AGR.getInstance().world.camera.screenRect, null);
        this.menu.paint(AGR.getInstance().canvas.getGraphics(), true, null);
    }

    final void onPaint(Rect2 clip) {
        this.paint(AGR.getInstance().canvas.getGraphics(), null, 0, 0);

        // The menu is drawn after the scene so it stays on top.
        if (this.active) {
            this.menu.paint(AGR.getInstance().canvas.getGraphics(), true, null);
        }
    }

    public final void paint(Graphics g, Rect2 clip, int x, int y) {
        // A null clip falls back to the whole viewport. The layers are drawn in order: renderer,
        // world, stats, then the checkered cover while the menu shows.
        if (clip == null) {
            clip = AGR.getInstance().viewport;
        }

        AGR.getInstance().renderer.paintAll(g, clip);
        AGR.getInstance().world.paintScene(g, true, clip);
        AGR.getInstance().stats.paint(g, clip);

        if (this.active) {
            Util.drawCheckers(g, AGR.getInstance().world.camera.screenRect, clip);
        }
    }

    final void onTransitionEnd() {
        // Brings back the menu state that onEnter held in wasActive.
        this.active = this.wasActive;
        if (this.active) {
            this.paintOverlay(null);
        }

        boolean idle = AGR.getInstance().world.isIdle();
        this.showTipIfIdle(idle);
        AGR.getInstance().world.showTip(1, 0, 250, -1);
        if (this.active) {
            this.menu.startTimer();
        }

        // Sound 33 plays only when play resumes on an idle world without the menu.
        if (!this.active && idle) {
            AGR.getInstance().audioPlayer.play(33);
        }

        this.updateMode(idle);
        // Resets the baseline so time spent before the transition ended is not recorded.
        this.saveStartMarks();
    }

    final void onTick() {
        // world.paint fills these: flags[0] asks for refreshDropState and flags[1] lets the play
        // clock resume.
        boolean[] flags = new boolean[2];

        // Nothing runs once the app is exiting.
        if (AGR.getInstance().exiting) {
            return;
        }

        if (this.transitionState == 2) {
            AGR.getInstance().gameLoop.idleDelay = this.transition.tryPerform(this);
        }

        if (this.transitionState == 3) {
            // Opening the menu resets the key history, halts audio, stops both clocks and
            // refreshes the item flags before drawing the cover. Closing it goes through
            // resumeGame.
            if (this.paused != this.active) {
                if (this.paused) {
                    this.cheatCodes.history.size = 0;
                    AGR.getInstance().audioPlayer.halt();
                    clearAll();
                    this.updateRestartItem();

                    // The look label is reloaded and laid out again only if look mode changed
                    // since it was last built.
                    if (this.lookMode != this.lastLookMode) {
                        this.loadHintText();
                        this.menu.finishItem(2);
                        this.menu.layout();
                    }

                    this.updateLookItem();
                    this.menu.reset();
                    this.menu.releaseFocus(true);
                    this.menu.setFocusIndex(0, true);
                    this.active = true;
                    this.paintOverlay(null);
                    this.menu.startTimer();
                } else {
                    this.resumeGame();
                }
            }

            AGR.getInstance().frameClock.accumulate(-1);
            AGR.getInstance().playClock.accumulate(103);
            if (this.active) {
                this.menu.render(AGR.getInstance().canvas.getGraphics());
            } else {
                AGR.getInstance().world.paint(AGR.getInstance().canvas.getGraphics(), flags);
                if (flags[1] && this.allowDrop) {
                    AGR.getInstance().playClock.resume(false);
                }

                if (flags[0]) {
                    this.refreshDropState();
                }

                AGR.getInstance().stats.render(AGR.getInstance().canvas.getGraphics());

                // The stage ends when it was cleared, or when no coins are left, the armadillo is not caught,
                // 4 s have passed since the last coin, and sound 31 is done or past its delay
                boolean stageOver;
                // Cleared stages end at once; otherwise every condition in the comment above must
                // hold.
                ConflictResolver screen = AGR.getInstance().world;
                if (!screen.cleared) {
                    if (screen.coins.size() == 0 && screen.movingCoins.size() == 0 && !screen.caught && screen.clock.hasAtLeast(screen.lastCoinAt, 4000)) {
                        if (!screen.sounds.isPlaying(31)) {
                            stageOver = true;
                        } else {
                            stageOver = screen.sounds.getPosition() > PlayerController.getDelay(31, false);
                        }
                    } else {
                        stageOver = false;
                    }
                } else {
                    stageOver = true;
                }

                // Stage end comes first, then a restart the world allows, then leaving look mode
                // once the world is finished.
                if (stageOver) {
                    this.manager.setScreen(3, 0);
                } else if (AGR.getInstance().world.canRestart(true)) {
                    AGR.getInstance().repaint();
                    this.restartLevel();
                } else if (this.lookMode && (AGR.getInstance().world.isFinished() || AGR.getInstance().world.finished)) {
                    this.setLookMode(false);
                }
            }

            // After the transition the loop polls every 10 units; soft keys and repaint are
            // skipped if another screen has become current.
            AGR.getInstance().gameLoop.idleDelay = 10;
            if (this.componentId == this.manager.screen.componentId) {
                this.showStatus();
                AGR.getInstance().repaint();
            }
        }
    }

    /**
     * If the play clock is stopped, it starts it and counts a try when the previous run had
     * finished; otherwise it resumes it. For example, the first move after a finished run counts
     * as a new try.
     */
    private void tryAdvance() {
        if (!AGR.getInstance().playClock.running) {
            if (AGR.getInstance().playClock.isFinished()) {
                AGR.getInstance().progress.incrementTries(AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage());
            }

            AGR.getInstance().playClock.start();
            return;
        }

        AGR.getInstance().playClock.resume(true);
    }

    private void recordPlay(boolean updateBest) {
        StatsPanel stats = AGR.getInstance().stats;
        StageProgress progress = AGR.getInstance().progress;
        int level = stats.getLevel();
        int stage = stats.getStage();
        // Time is rounded to tens at both ends before subtracting. Example: savedTime 14 and time
        // 127 give (132/10) - (19/10) = 13 - 1 = 12.
        int playTime = (stats.getTime() + 5) / 10 - (this.savedTime + 5) / 10;
        int scoreGain = stats.getScore() - this.savedScore;

        // Records are indexed from 0, while level and stage start at 1. Total play time is capped
        // at 35999.
        progress.records[level - 1][stage - 1].playTime += playTime;
        if (progress.records[level - 1][stage - 1].playTime > 35999) {
            progress.records[level - 1][stage - 1].playTime = 35999;
        }

        progress.addScore(scoreGain);
        if (updateBest && progress.beatsBestScore(level, stage, stats.getScore())) {
            progress.setBestScore(level, stage, stats.getScore());
        }
    }

    /**
     * Event 1 is a key press with x and y as direction deltas, 2 and 3 are key press and release
     * for panning, 7 and 8 are pointer press and release with x and y as a position.
     */
    private void handleInput(int event, int key, int x, int y) {
        boolean repaintRequired = false;

        // Every pointer press starts by forgetting the previous drag and pressed item.
        if (event == 7) {
            this.dragging = false;
            this.pressedItem = -1;
        }

        if (event == 2) {
            // In look mode a held direction pans the camera; a second key does not restart the pan
            // while another key holds it.
            if (this.lookMode && key != this.lastKey) {
                AGR.getInstance().world.panCamera(x, y, null, 58);
                this.lastKey = key;
            }
        } else if (event == 3) {
            if (this.lookMode && key == this.lastKey) {
                AGR.getInstance().world.camera.stopPan();
                this.lastKey = 0;
            }
        } else if (this.active) {
            // While the menu accepts input, only codes 3 and 4 feed the sequences; any other event
            // resets their history. A match clears paused, so onTick closes the menu.
            if (this.menu.active) {
                if (event == 1 && (key == 3 || key == 4)) {
                    if (this.cheatCodes.feedKey(key)) {
                        this.paused = false;
                    }
                } else {
                    this.cheatCodes.history.size = 0;
                }

                // Hit result 4 focuses the touched item by moving focus by the difference from the
                // current focus, if that item is enabled.
                if (event == 7) {
                    int[] item = new int[1];
                    int result = this.menu.hitTest(x, y, true, false, item);
                    int focus = this.menu.getFocusIndex();
                    switch (result) {
                        case 3:
                            this.handleMenuInput(item[0], 0);
                            break;
                        case 4:
                            this.pressedItem = item[0];
                            if (this.menu.isEnabled(item[0]) && item[0] != focus) {
                                this.handleMenuInput(0, item[0] - focus);
                                this.menu.render(AGR.getInstance().canvas.getGraphics());
                                repaintRequired = true;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (event == 8) {
                    if (this.pressedItem == this.menu.getFocusIndex()) {
                        if (this.pressedItem != 3 && this.pressedItem != 4) {
                            this.handleMenuInput(0, 0);
                        } else {
                            this.handleMenuInput(1, 0);
                        }
                    }
                } else {
                    // For key events the deltas become the arguments: left and right change the
                    // focused entry's value, up and down move focus. For example, key 4 passes
                    // change 1, move 0.
                    this.handleMenuInput(x, y);
                }
            } else if (event != 8) {
                // While the menu is still sliding, any event except a release finishes the slide
                // at once.
                this.menu.finishSlides();
                this.menu.render(AGR.getInstance().canvas.getGraphics());
                repaintRequired = true;
            }
        } else {
            // Gameplay input. It always resets the sequence history, since sequences count only
            // while the menu shows.
            boolean success = false;
            this.cheatCodes.history.size = 0;

            if (this.lookMode) {
                if (event == 7) {
                    this.dragging = true;
                } else if (event == 8) {
                    // A release leaves look mode only after a press here and only if no drag took
                    // place.
                    if (this.dragging && !AGR.getInstance().isDragging()) {
                        this.setLookMode(false);
                        repaintRequired = true;
                    }
                } else if (key == 5) {
                    this.setLookMode(false);
                    repaintRequired = true;
                }
            } else {
                // Releases do nothing during normal play.
                if (event == 8) {
                    return;
                }

                // A paused play clock means this input starts play. A pointer press is turned into
                // a direction first, and a tip is closed only if it allows closing.
                if (AGR.getInstance().playClock.isPaused()) {
                    if (event == 7) {
                        key = AGR.getInstance().world.directionAt(x, y);
                        x = Util.dirX(key);
                        y = Util.dirY(key);
                    }

                    if (key == 5) {
                        if (AGR.getInstance().tips.showing) {
                            if (AGR.getInstance().tips.canClose()) {
                                this.tryAdvance();
                                AGR.getInstance().tips.close();
                                AGR.getInstance().world.paintFrame(AGR.getInstance().canvas.getGraphics(), true);
                                repaintRequired = true;
                            }
                        } else {
                            this.tryAdvance();
                        }
                    } else if ((x != 0 || y != 0) && (!AGR.getInstance().tips.showing || AGR.getInstance().tips.canClose())) {
                        boolean forceClose = false;

                        this.tryAdvance();
                        if (AGR.getInstance().tips.showing) {
                            AGR.getInstance().tips.close();
                            AGR.getInstance().world.paintFrame(AGR.getInstance().canvas.getGraphics(), true);
                            forceClose = true;
                            repaintRequired = true;
                        }

                        // After a tip was just closed, tryMove receives false as its last
                        // argument.
                        success = AGR.getInstance().world.tryMove(x, y, !forceClose);
                    }
                } else if (AGR.getInstance().world.canRestart(false)) {
                    // When the world allows a restart, any input restarts the stage.
                    this.restartLevel();
                } else if (AGR.getInstance().world.finished) {
                    // On a finished stage, a tap or the select key goes to the end screen.
                    if (event == 7 || key == 5) {
                        this.manager.setScreen(3, 0);
                    }
                } else {
                    if (event == 7) {
                        int direction = AGR.getInstance().world.directionAt(x, y);

                        x = Util.dirX(direction);
                        y = Util.dirY(direction);
                    }

                    if (x != 0 || y != 0) {
                        success = AGR.getInstance().world.tryMove(x, y, true);
                    }
                }
            }

            // After a move, a camera that has panned away is recentered and the whole frame is
            // redrawn; otherwise only the tips layer is repainted.
            if (success) {
                if (AGR.getInstance().world.isPannedAway()) {
                    AGR.getInstance().world.recenter();
                    AGR.getInstance().world.paintFrame(AGR.getInstance().canvas.getGraphics(), false);
                } else {
                    ConflictResolver screen = AGR.getInstance().world;
                    screen.tips.paint(AGR.getInstance().canvas.getGraphics(), screen.camera.screenRect, screen.camera.screenOffsetX(), screen.camera.screenOffsetY());
                }

                this.refreshDropState();
                repaintRequired = true;
            }
        }

        // Soft keys and repaint apply only while this screen is current.
        if (this.componentId == this.manager.screen.componentId) {
            this.showStatus();
            if (repaintRequired) {
                AGR.getInstance().repaint();
            }
        }
    }

    /**
     * Maps the two codes for each direction to a unit delta, for example 4 or 54 to (1, 0). Select
     * (5 or 53) is passed on as key 5 with no delta, and other codes are dropped.
     */
    private void handleDirection(int event, int key) {
        switch (key) {
            case 1:
            case 50:
                this.handleInput(event, key, 0, -1);
                return;
            case 2:
            case 56:
                this.handleInput(event, key, 0, 1);
                return;
            case 3:
            case 52:
                this.handleInput(event, key, -1, 0);
                return;
            case 4:
            case 54:
                this.handleInput(event, key, 1, 0);
                return;
            case 5:
            case 53:
                this.handleInput(event, 5, 0, 0);
                break;
            default:
                break;
        }
    }

    private void refreshDropState() {
        // Records whether the play clock was running and pauses it. onTick resumes it when the
        // world allows, and only if it was running here.
        this.allowDrop = !AGR.getInstance().playClock.isPaused();
        AGR.getInstance().playClock.pause(false);
    }

    private void showStatus() {
        int menuText;
        int selectText;
        int selectKey;

        // With the menu up the select slot shows string 106 on key 5. During play, the select key
        // is 0 unless look mode, a paused clock, a possible restart or a finished stage gives it
        // something to do.
        if (this.active) {
            menuText = 109;
            selectText = 106;
            selectKey = 5;
        } else {
            menuText = 107;
            selectText = this.lookMode ? 111 : 16;
            if (!this.lookMode && !AGR.getInstance().playClock.isPaused() && !AGR.getInstance().world.canRestart(false) && !AGR.getInstance().world.finished) {
                selectKey = 0;
            } else {
                selectKey = 5;
            }
        }

        int lookText = this.lookMode ? 111 : 108;
        // The look slots get key 49 only when the world can look around.
        int lookKey = AGR.getInstance().world.canLookAround() ? 49 : 0;

        AGR.getInstance().softKeyPanel.setSlotsFull(
            AGR.getInstance().stringTable.strings[menuText], 6, AGR.getInstance().stringTable.strings[selectText], selectKey,
            AGR.getInstance().stringTable.strings[lookText], lookKey, AGR.getInstance().stringTable.strings[lookText], lookKey);
    }

    private void setLookMode(boolean enabled) {
        // Closes the menu first, so the change is seen in play.
        if (this.active) {
            this.resumeGame();
        }

        if (enabled) {
            // Entering look mode starts the play clock and closes any tip. Leaving it pans the
            // camera back to (0, 0) and forgets the panning key.
            this.tryAdvance();

            if (AGR.getInstance().tips.showing) {
                AGR.getInstance().tips.close();
                AGR.getInstance().world.paintFrame(AGR.getInstance().canvas.getGraphics(), true);
            }
        }

        this.lookMode = enabled;
        if (this.lookMode) {
            AGR.getInstance().world.setLooking(true);
        } else {
            AGR.getInstance().world.setLooking(false);
            AGR.getInstance().world.panCamera(0, 0, null, 58);
            this.lastKey = 0;
        }

        // Tips stay suppressed for as long as look mode is on.
        AGR.getInstance().tips.suppressed = enabled;
    }

    private void restartLevel() {
        // The old attempt is recorded with best score before the reset, and the menu and look mode
        // are cleared so the new attempt starts in play.
        Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);

        this.paused = false;
        this.active = false;

        if (this.lookMode) {
            this.setLookMode(false);
        }

        this.recordPlay(true);
        AGR.getInstance().audioPlayer.release(false);
        AGR.getInstance().resetGame(true, true, false, false);
        System.gc();
        AGR.getInstance().tips.close();
        AGR.getInstance().world.load(AGR.getInstance().levels, AGR.getInstance().stats.getLevel(), AGR.getInstance().stats.getStage(), true, null);
        AGR.getInstance().world.prepare();

        this.showStatus();

        // Two Viewport steps are chained for the restart animation; it runs to the end here
        // instead of through onTick.
        TimedAction anim = new ScreenSequence(new Viewport(-16, 0, 0), new Viewport(16, 0, 16711935));
        anim.run(AGR.getInstance(), this);
        // Play the transition, busy-waiting out each step's delay
        while (anim.isRunning()) {
            anim.perform();
            int delay = anim.getRemainingWait();
            long start = System.currentTimeMillis();
            long current;

            // Waits out the step delay; it also stops if the clock goes backwards. For example, a
            // delay of 40 spins until 40 ms have passed.
            do {
                current = System.currentTimeMillis();
            } while (start <= current && current < start + delay);
        }

        AGR.getInstance().repaint();
        AGR.getInstance().world.showFirstTip();
        AGR.getInstance().audioPlayer.play(33);

        // A fresh attempt counts as idle. New start marks keep the restart's time out of the next
        // record.
        this.updateMode(true);
        this.saveStartMarks();
    }

    private void saveStartMarks() {
        // Track segment of playtime that hasn't been added to StageProgress.
        this.savedTime = AGR.getInstance().stats.getTime();
        this.savedScore = AGR.getInstance().stats.getScore();
    }

    private void resumeGame() {
        // Idle is read before anything changes, so the tip and clock decisions below see the world
        // as it was under the menu.
        boolean idle = AGR.getInstance().world.isIdle();

        if (this.settingsChanged) {
            SaveManager.getInstance().saveSettings();
            this.settingsChanged = false;
        }

        // Clearing paused together with active stops onTick from opening the menu again.
        this.paused = false;
        this.active = false;

        this.showTipIfIdle(idle);
        // Closes a tip if tips were turned off in the menu.
        if (!AGR.getInstance().tips.enabled) {
            AGR.getInstance().tips.close();
        }

        this.onPaint(null);
        this.updateMode(idle);
    }

    private void showTipIfIdle(boolean idle) {
        // Tips appear only during play outside look mode, on an idle world.
        if (!this.active && idle && !this.lookMode) {
            AGR.getInstance().world.showFirstTip();
        }
    }

    /**
     * Event 1 is a key press, 2 and 3 are key press and release for panning, 4 hides the app, 5
     * shows it again, 7 and 8 are pointer press and release with code and extra as coordinates,
     * and 9 is a pointer drag.
     */
    final void handleEvent(int event, int code, int extra) {
        switch (event) {
            case 1:
                // A key press during the entry transition finishes it at once before the key is
                // handled.
                if (this.transitionState == 2) {
                    TimedAction.finishTransition(this);
                }

                switch (code) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 50:
                    case 52:
                    case 53:
                    case 54:
                    case 56:
                        this.handleDirection(event, code);
                        return;
                    case 6:
                    case 11:
                    case 42:
                        // Only the request is flipped; onTick opens or closes the menu.
                        this.paused = !this.paused;
                        return;
                    case 35:
                        this.cheatCodes.history.size = 0;
                        if (!AGR.getInstance().world.finished) {
                            this.restartLevel();
                        }
                        return;
                    case 49:
                    case 51:
                        if (AGR.getInstance().world.canLookAround()) {
                            this.setLookMode(!this.lookMode);
                        }
                        return;
                    case 55:
                    case 57:
                        // Codes 55 and 57 count toward the sequences only while the menu shows.
                        if (this.active && this.cheatCodes.feedKey(code)) {
                            this.paused = false;
                        }
                        return;
                    default:
                        this.cheatCodes.history.size = 0;
                        return;
                }
            case 2:
            case 3:
                // Panning only runs after the transition ends and only for direction codes; select
                // is not included.
                if (this.transitionState == 3) {
                    switch (code) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            this.handleDirection(event, code);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                // On hide, the clocks stop and the timeout and menu timer pause so no time passes
                // while hidden.
                this.cheatCodes.history.size = 0;
                clearAll();
                this.manager.cancelTimeout();
                if (this.menu != null) {
                    this.menu.pauseTimer();
                }
                break;
            case 5:
                if (this.transitionState == 2) {
                    TimedAction.finishTransition(this);
                } else {
                    // On show, the tip and clocks are restored as after resumeGame, but the menu
                    // state is left as it was.
                    boolean idle = AGR.getInstance().world.isIdle();
                    this.showTipIfIdle(idle);
                    this.onPaint(null);
                    this.updateMode(idle);

                    if (this.menu != null) {
                        this.menu.resumeTimer();
                    }
                }
                this.onTick();
                return;
            case 7:
            case 8:
                if (this.transitionState == 2) {
                    TimedAction.finishTransition(this);
                }
                this.handleInput(event, 0, code, extra);
                return;
            case 9:
                // Drags move the camera only in look mode; the deltas are negated so the view
                // follows the pointer.
                if (this.lookMode) {
                    // Pan the view by the pointer delta
                    int dx = -AGR.getInstance().dragDeltaX(code);
                    int dy = -AGR.getInstance().dragDeltaY(extra);
                    RouteSolver view = AGR.getInstance().world.camera;
                    view.pan.startX += dx;
                    view.pan.startY += dy;
                    // Stops any glide and tracking so the camera stays where it was dragged.
                    view.pan.velocityX = 0;
                    view.pan.velocityY = 0;
                    view.tracking = false;
                    view.returnToTarget = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * (0, 0) chooses the focused item, a nonzero change steps the focused entry's value, and a
     * nonzero move shifts focus.
     */
    private void handleMenuInput(int change, int move) {
        if (change == 0 && move == 0) {
            switch (this.menu.getFocusIndex()) {
                case 0:
                case 3:
                case 4:
                    this.resumeGame();
                    return;
                case 1:
                    this.restartLevel();
                    return;
                case 2:
                    this.setLookMode(!this.lookMode);
                    return;
                case 5:
                    this.manager.setScreen(8, 0);
                    return;
                case 6:
                    this.manager.setScreen(2, 0);
                    break;
                default:
                    break;
            }
            return;
        }

        if (change != 0) {
            this.menu.stepLastEntry(this.menu.getFocusIndex(), change);
            if (this.menu.getFocusIndex() == 3) {
                // A new sound mode takes effect at once and plays sound 29 as a sample.
                AGR.getInstance().audioPlayer.setSoundMode(this.menu.readEntryValue(3, 1));
                AGR.getInstance().audioPlayer.halt();
                AGR.getInstance().audioPlayer.play(29);
                this.settingsChanged = true;
                return;
            }

            if (this.menu.getFocusIndex() == 4) {
                // Tips are on when the tips entry has a value above 0.
                AGR.getInstance().tips.enabled = this.menu.readEntryValue(4, 1) > 0;
                this.settingsChanged = true;
                return;
            }
        } else if (move != 0) {
            this.menu.moveFocus(move, true);
        }
    }

    private boolean dragFlag;

    /**
     * Menu item under the last pointer press; -1 when none.
     */
    private int pressedItem;

    /**
     * Look mode that the current look label was built for.
     */
    private boolean lastLookMode;
}
