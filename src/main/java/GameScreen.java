class GameScreen extends BaseComponent {
    private ItemList menu = null;
    private boolean firstRun = true;

    GameScreen() {
        super(0, AGR.instance().inputController);
    }

    final void onShow(int mode) {
        super.onShow(mode);
        this.firstRun = true;
        AGR.instance().showLevel(0);
        this.menu = AGR.instance().camera.createRecord(AGR.instance().screenBounds, AGR.instance().renderer);
        this.menu.addObjectItem(0, null);
        this.menu.addIntItem(1048832, 81);
        this.menu.addObjectItem(0, null);
        this.menu.addObjectItem(256, AGR.instance().paletteTable.strings[25]);
        this.menu.layout();
        AGR.instance().camera.animate(this.menu, 0);
        AGR.instance().menuState.reset();
        AGR.instance().audioPlayer.playWith(37, 1, false);
        redrawAll();
        this.menu.ensureScroll();
        resetTimer();
        onUpdate();
    }

    final void onLeave(int mode) {
        this.owner.clearScreen();
        AGR.instance().clearScene();
        if (AGR.instance().camera != null) {
            StyleBuilder camera;
            (camera = AGR.instance().camera).clearCaches(true);
        }
        this.menu = null;
        super.onLeave(mode);
    }

    final void onPaint(Rect area) {
        AGR.instance().renderer.paintAt(AGR.instance().canvas.getGraphics(), null, 0, 0);
        this.menu.paint(AGR.instance().canvas.getGraphics(), true, null);
    }

    private void redrawAll() {
        onPaint(null);
        AGR.instance().repaint();
    }

    final void onKey(int key, int action, int extra) {
        switch (key) {
            case 1:
                break;
            case 4:
                this.owner.clearScreen();
                if (this.menu != null) {
                    this.menu.stopScroll();
                    return;
                }
                return;
            case 5:
                if (this.firstRun) {
                    AGR.instance().audioPlayer.play(37);
                    redrawAll();
                    if (this.menu != null) {
                        this.menu.finishScroll();
                    }
                    resetTimer();
                    onUpdate();
                    return;
                }
                if (this.menu != null) {
                    this.menu.finishScroll();
                }
                returnToMenu();
                return;
            case 7:
                action = 5;
                break;
            default:
                return;
        }
        switch (action) {
            case 5:
            case 11:
            case 53:
                returnToMenu();
                return;
            case 6:
                AGR.instance().startLoop();
                return;
            default:
        }
    }

    final void onUpdate() {
        if (AGR.instance().exiting) {
            return;
        }
        if (this.menu != null) {
            this.menu.render(AGR.instance().canvas.getGraphics());
        }
        AGR.instance().repaint();
        AGR.instance().gameLoop.interval = 25;
    }

    private void resetTimer() {
        this.state.stop();
        this.index = 2000;
    }

    final void returnToMenu() {
        if (AGR.instance().exiting) {
            return;
        }
        if (this.menu != null) {
            this.menu.notifyUpdate();
        }
        onUpdate();
        this.owner.setScreen(1, 0);
    }
}
