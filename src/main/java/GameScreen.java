/**
 * Shows a short timed screen before screen 1. onEnter calls showLevel(0), builds a small list
 * menu, starts audioPlayer with 37, paints once and arms a 2000 ms timeout; complete() then hands
 * over to screen 1 through the manager. Events of type 4 and 5 pause and resume the screen, while
 * types 1 and 7 route key codes either to complete() or to stopping the loop. onTick re-renders
 * the menu and sets the game loop's idle delay, and onTick and complete do nothing once AGR
 * reports exiting.
 */
class GameScreen extends BaseComponent {
    /**
     * Null outside the span from onEnter to onExit; handleEvent, onTick and complete test it, so
     * outside that span they leave the menu alone.
     */
    private ItemList menu = null;
    private boolean firstRun = true;

    GameScreen() {
        super(0, AGR.getInstance().screenManager);
    }

    final void onEnter(int mode) {
        super.onEnter(mode);
        this.firstRun = true;
        AGR.getInstance().showLevel(0);
        this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenBounds, AGR.getInstance().renderer);
        this.menu.addRow(0, null);
        this.menu.addIntItem(1048832, 81);
        this.menu.addRow(0, null);
        this.menu.addObjectItem(256, AGR.getInstance().stringTable.strings[25]);
        // layout() runs after every row is added and before slideAll, painting and startTimer.
        this.menu.layout();
        AGR.getInstance().styles.slideAll(this.menu, 0);
        AGR.getInstance().softKeyPanel.showBothKeys();
        AGR.getInstance().audioPlayer.playWith(37, 1, false);
        redrawAll();
        this.menu.startTimer();
        // Arms the 2000 ms timeout, then renders a first frame at once rather than waiting for the
        // loop.
        resetTimer();
        onTick();
    }

    final void onExit(int mode) {
        // The timeout is cancelled before the scene and the style caches are torn down.
        this.manager.cancelTimeout();
        AGR.getInstance().clearScene();
        if (AGR.getInstance().styles != null) {
            AGR.getInstance().styles.clearCaches(true);
        }
        this.menu = null;
        super.onExit(mode);
    }

    final void onPaint(Rect2 area) {
        AGR.getInstance().renderer.paintAt(AGR.getInstance().canvas.getGraphics(), null, 0, 0);
        this.menu.paint(AGR.getInstance().canvas.getGraphics(), true, null);
    }

    private void redrawAll() {
        onPaint(null);
        AGR.getInstance().repaint();
    }

    final void handleEvent(int type, int code, int extra) {
        switch (type) {
            case 1:
                break;
            case 4:
                this.manager.cancelTimeout();
                if (this.menu != null) {
                    this.menu.pauseTimer();
                    return;
                }
                return;
            case 5:
                if (this.firstRun) {
                    AGR.getInstance().audioPlayer.play(37);
                    redrawAll();
                    if (this.menu != null) {
                        this.menu.resumeTimer();
                    }
                    resetTimer();
                    onTick();
                    return;
                }
                if (this.menu != null) {
                    this.menu.resumeTimer();
                }
                complete();
                return;
            case 7:
                // Type 7 is handled as key code 5, so it always completes the screen.
                code = 5;
                break;
            default:
                return;
        }
        switch (code) {
            case 5:
            case 11:
            case 53:
                complete();
                return;
            case 6:
                AGR.getInstance().stopLoop();
                return;
            default:
        }
    }

    final void onTick() {
        if (AGR.getInstance().exiting) {
            return;
        }
        if (this.menu != null) {
            this.menu.render(AGR.getInstance().canvas.getGraphics());
        }
        AGR.getInstance().repaint();
        AGR.getInstance().gameLoop.idleDelay = 25;
    }

    private void resetTimer() {
        this.timeoutClock.restart();
        this.timeoutMillis = 2000;
    }

    final void complete() {
        if (AGR.getInstance().exiting) {
            return;
        }
        if (this.menu != null) {
            this.menu.finishSlides();
        }
        onTick();
        // setScreen calls onExit on this screen first, which sets menu to null.
        this.manager.setScreen(1, 0);
    }
}
