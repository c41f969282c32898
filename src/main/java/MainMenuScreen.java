/**
 * Shows a title list and a loading list, holding the version string and a loading bar, animates
 * them in, then runs the game's initialisation and moves to screen 2. onEnter builds both lists,
 * starts the viewport transition and sets transitionState to 2. onTick polls that transition while
 * the state is 2. In state 3 it renders the lists, and the first time both report active it
 * releases them and calls initGame with the loading bar sized to the resource cell count.
 * handleEvent and complete let a key press or a resume cut the animations short, and complete
 * switches to screen 2 unless the game is exiting.
 */
class MainMenuScreen extends BaseComponent {
    private ItemList titleList = null;
    private ItemList loadingList = null;
    /**
     * Handed to the loading bar as its segment; resetScreen(false) keeps it because the bar is
     * restarted in onTick while still holding it.
     */
    private Sprite barSegment = null;
    /**
     * Set again on every entry and cleared once initGame has run, so the load step happens at most
     * once per entry.
     */
    private boolean loadPending = true;
    private Viewport viewport = new Viewport(16, 0, 16711935);

    MainMenuScreen() {
        super(1, AGR.getInstance().screenManager);
    }

    /**
     * The bar segment is dropped only when dropSegment is true, which onExit passes but the load
     * step in onTick does not.
     */
    private void resetScreen(boolean dropSegment) {
        AGR.getInstance().clearScene();
        if(AGR.getInstance().styles != null) {
            AGR.getInstance().styles.clearCaches(true);
        }
        this.titleList = null;
        this.loadingList = null;
        if(dropSegment) {
            this.barSegment = null;
        }
    }

    /**
     * Dereferences both lists without null checks, so it relies on onEnter having built them.
     */
    final void onTransitionEnd() {
        AGR.getInstance().audioPlayer.playWith(37, 1, false);
        this.titleList.startTimer();
        this.loadingList.startTimer();
        this.resetTimer();
    }

    private void resumeTimers() {
        if(this.titleList != null) {
            this.titleList.resumeTimer();
        }

        if(this.loadingList != null) {
            this.loadingList.resumeTimer();
        }

    }

    final void onEnter(int state) {
        super.onEnter(state);
        this.loadPending = true;
        this.barSegment = Sprite.loadFrames(115, 1, 1);
        AGR.getInstance().setScene(203);
        this.titleList = AGR.getInstance().styles.createList(AGR.getInstance().screenBounds, AGR.getInstance().renderer);
        this.titleList.setPlacement(1, 0, AGR.getInstance().screenBounds);
        this.titleList.addRow(0, null);
        this.titleList.addIntItem(1048576, 124);
        this.titleList.layout();
        // A null graphics and zero steps only prepare the bar for display; the real step count is
        // given in onTick when loading starts.
        AGR.getInstance().loadingBar.begin(null, 0);
        AGR.getInstance().loadingBar.configure(0, 30, 2, 10, 2, 1, 1);
        AGR.getInstance().loadingBar.setSegment(1, 1, this.barSegment);
        AGR.getInstance().loadingBar.layout(0, 0);
        this.loadingList = AGR.getInstance().styles.createList(AGR.getInstance().screenBounds, AGR.getInstance().renderer);
        this.loadingList.setPlacement(1, 2, AGR.getInstance().screenBounds);
        this.loadingList.addRow(0, null);
        this.loadingList.addObjectItem(256, AGR.getInstance().versionString);
        this.loadingList.addRow(0, null);
        this.loadingList.addValueItem(320, AGR.getInstance().loadingBar);
        this.loadingList.layout();
        AGR.getInstance().styles.slideAll(this.titleList, 1);
        this.loadingList.slideIn(0, 500, 0, -85, true);
        this.loadingList.slideIn(1, 3000, 0, -85, true);
        this.loadingList.reset();
        AGR.getInstance().softKeyPanel.showBothKeys();
        this.viewport.run(AGR.getInstance(), this);
        // State 2 marks the viewport transition as running; the immediate onTick polls it once so
        // idleDelay is set at once.
        this.transitionState = 2;
        this.onTick();
    }

    final void onExit(int state) {
        this.manager.cancelTimeout();
        this.resetScreen(true);
        super.onExit(state);
    }

    final void onPaint(Rect2 area) {
        AGR.getInstance().renderer.paint(AGR.getInstance().canvas.getGraphics(), null, 0, 0);
        this.titleList.paint(AGR.getInstance().canvas.getGraphics(), true, null);
        this.loadingList.paint(AGR.getInstance().canvas.getGraphics(), true, null);
    }

    final void handleEvent(int event, int key, int extra) {
        // Events 1 and 7 fall through to the key switch below, and event 7 has its key forced to 5
        // so it acts like key 5; events 4 and 5 are handled entirely here and other events are
        // ignored.
        switch(event) {
        case 1:
            break;
        case 4:
            this.manager.cancelTimeout();
            if(this.titleList != null) {
                this.titleList.pauseTimer();
            }

            if(this.loadingList != null) {
                this.loadingList.pauseTimer();
            }

            return;
        case 5:
            if(this.transitionState == 2) {
                TimedAction.finishTransition(this);
                this.onTick();
                return;
            }

            // Before loading, a resume repaints at once, resumes the list timers, re-arms the 4000
            // timeout and ticks; after loading it goes straight to complete.
            if(this.loadPending) {
                AGR.getInstance().audioPlayer.play(37);
                this.onPaint(null);
                AGR.getInstance().repaint();
                this.resumeTimers();
                this.resetTimer();
                this.onTick();
                return;
            }

            this.resumeTimers();
            this.complete();
            return;
        case 7:
            key = 5;
            break;
        default:
            return;
        }

        switch(key) {
        // Keys 5, 11 and 53 skip ahead through complete, and key 6 stops the game loop.
        case 5:
        case 11:
        case 53:
            this.complete();
            return;
        case 6:
            AGR.getInstance().stopLoop();
        }
    }

    final void onTick() {
        if(!AGR.getInstance().exiting) {
            if(this.transitionState == 2) {
                AGR.getInstance().gameLoop.idleDelay = this.viewport.tryPerform(this);
            }

            if(this.transitionState == 3) {
                if(this.titleList != null) {
                    this.titleList.render(AGR.getInstance().canvas.getGraphics());
                }

                if(this.loadingList != null) {
                    this.loadingList.render(AGR.getInstance().canvas.getGraphics());
                }

                AGR.getInstance().repaint();
                // Loading waits until both lists report active; resetScreen(false) then frees the
                // lists and caches, and a collection is requested before initGame runs.
                if(this.loadPending && this.titleList.active && this.loadingList.active) {
                    this.resetScreen(false);
                    System.gc();
                    // One bar step per resource cell plus 8 more; for example, 40 cells give a
                    // 48-step bar.
                    int steps = AGR.getInstance().resources.countCells() + 8;
                    AGR.getInstance().loadingBar.begin(AGR.getInstance().canvas.getGraphics(), steps);
                    AGR.getInstance().initGame();
                    this.loadPending = false;
                }

                AGR.getInstance().gameLoop.idleDelay = 25;
            }

        }
    }

    private void resetTimer() {
        this.timeoutClock.restart();
        this.timeoutMillis = 4000;
    }

    /**
     * Forces any running transition and slides to their end and ticks once more so onTick sees the
     * finished state, then switches to screen 2 with argument 0.
     */
    final void complete() {
        if(!AGR.getInstance().exiting) {
            if(this.transitionState == 2) {
                TimedAction.finishTransition(this);
            }

            if(this.titleList != null) {
                this.titleList.finishSlides();
            }

            if(this.loadingList != null) {
                this.loadingList.finishSlides();
            }

            this.onTick();
            this.manager.setScreen(2, 0);
        }

    }
}
