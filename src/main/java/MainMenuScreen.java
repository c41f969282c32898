class MainMenuScreen extends BaseComponent {
    private ItemList firstList = null;
    private ItemList secondList = null;
    private Sprite titleSprite = null;
    private boolean needsLayout = true;
    private Viewport viewport = new Viewport(16, 0, 16711935);

    MainMenuScreen() {
        super(1, AGR.getInstance().inputController);
    }

    private void resetScreen(boolean dropTitle) {
        AGR.getInstance().clearScene();
        if(AGR.getInstance().camera != null) {
            AGR.getInstance().camera.clearCaches(true);
        }
        this.firstList = null;
        this.secondList = null;
        if(dropTitle) {
            this.titleSprite = null;
        }
    }

    final void reset() {
        AGR.getInstance().audioPlayer.playWith(37, 1, false);
        this.firstList.ensureScroll();
        this.secondList.ensureScroll();
        this.resetTimer();
    }

    private void finishScrolls() {
        if(this.firstList != null) {
            this.firstList.finishScroll();
        }

        if(this.secondList != null) {
            this.secondList.finishScroll();
        }

    }

    final void onEnter(int state) {
        super.onEnter(state);
        this.needsLayout = true;
        this.titleSprite = Sprite.loadFrames(115, 1, 1);
        AGR.getInstance().setScene(203);
        this.firstList = AGR.getInstance().camera.createRecord(AGR.getInstance().screenBounds, AGR.getInstance().renderer);
        this.firstList.applyBounds(1, 0, AGR.getInstance().screenBounds);
        this.firstList.addInfoItem(0, null);
        this.firstList.addIntItem(1048576, 124);
        this.firstList.layout();
        AGR.getInstance().menuController.begin(null, 0);
        AGR.getInstance().menuController.configure(0, 30, 2, 10, 2, 1, 1);
        AGR.getInstance().menuController.setItems(1, 1, this.titleSprite);
        AGR.getInstance().menuController.layout(0, 0);
        this.secondList = AGR.getInstance().camera.createRecord(AGR.getInstance().screenBounds, AGR.getInstance().renderer);
        this.secondList.applyBounds(1, 2, AGR.getInstance().screenBounds);
        this.secondList.addInfoItem(0, null);
        this.secondList.addObjectItem(256, AGR.getInstance().versionString);
        this.secondList.addInfoItem(0, null);
        this.secondList.addValueItem(320, AGR.getInstance().menuController);
        this.secondList.layout();
        AGR.getInstance().camera.applyStyleFull(this.firstList, 1);
        this.secondList.sendValue(0, 500, 0, -85, true);
        this.secondList.sendValue(1, 3000, 0, -85, true);
        this.secondList.reset();
        AGR.getInstance().menuState.fillBoth();
        this.viewport.run(AGR.getInstance(), this);
        this.internalComponentFlags = 2;
        this.onTick();
    }

    final void onExit(int state) {
        this.internalManager.clearScreen();
        this.resetScreen(true);
        super.onExit(state);
    }

    final void onPaint(Rect2 area) {
        AGR.getInstance().renderer.paint(AGR.getInstance().canvas.getGraphics(), null, 0, 0);
        this.firstList.paint(AGR.getInstance().canvas.getGraphics(), true, null);
        this.secondList.paint(AGR.getInstance().canvas.getGraphics(), true, null);
    }

    final void handleEvent(int event, int key, int extra) {
        switch(event) {
        case 1:
            break;
        case 4:
            this.internalManager.clearScreen();
            if(this.firstList != null) {
                this.firstList.stopScroll();
            }

            if(this.secondList != null) {
                this.secondList.stopScroll();
            }

            return;
        case 5:
            if(this.internalComponentFlags == 2) {
                TimedAction.resetPlayer(this);
                this.onTick();
                return;
            }

            if(this.needsLayout) {
                AGR.getInstance().audioPlayer.play(37);
                this.onPaint(null);
                AGR.getInstance().repaint();
                this.finishScrolls();
                this.resetTimer();
                this.onTick();
                return;
            }

            this.finishScrolls();
            this.complete();
            return;
        case 7:
            key = 5;
            break;
        default:
            return;
        }

        switch(key) {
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
            if(this.internalComponentFlags == 2) {
                AGR.getInstance().gameLoop.idleDelay = this.viewport.tryPerform(this);
            }

            if(this.internalComponentFlags == 3) {
                if(this.firstList != null) {
                    this.firstList.render(AGR.getInstance().canvas.getGraphics());
                }

                if(this.secondList != null) {
                    this.secondList.render(AGR.getInstance().canvas.getGraphics());
                }

                AGR.getInstance().repaint();
                if(this.needsLayout && this.firstList.active && this.secondList.active) {
                    this.resetScreen(false);
                    System.gc();
                    int top = AGR.getInstance().resources.countCells() + 8;
                    AGR.getInstance().menuController.begin(AGR.getInstance().canvas.getGraphics(), top);
                    AGR.getInstance().initGame();
                    this.needsLayout = false;
                }

                AGR.getInstance().gameLoop.idleDelay = 25;
            }

        }
    }

    private void resetTimer() {
        this.drawingStopwatch.restart();
        this.internalOldPivot = 4000;
    }

    final void complete() {
        if(!AGR.getInstance().exiting) {
            if(this.internalComponentFlags == 2) {
                TimedAction.resetPlayer(this);
            }

            if(this.firstList != null) {
                this.firstList.notifyUpdate();
            }

            if(this.secondList != null) {
                this.secondList.notifyUpdate();
            }

            this.onTick();
            this.internalManager.setScreen(2, 0);
        }

    }
}
