class GameplayScreen extends BaseComponent {
    private ItemList pageBox = null;
    private String title;
    private String text = null;
    private Sprite font = null;
    private boolean introPending = true;
    private Viewport highlightColor = new Viewport(0, 16, 0xFF00FF);
    private int lineCount;
    private int phase;
    private int scrollPos;
    
    GameplayScreen() {
        super(5, AGR.getInstance().inputController);
    }
    
    final void reset() {
        AGR.getInstance().audioPlayer.play(32);
        pageBox.notifyLeave(false);
        pageBox.ensureScroll();
        resetTimer();
    }
    
    private void releaseFrame() {
        if (pageBox != null) {
            pageBox.finishScroll();
        }
    }
    
    final void loadLevel(int phase) {
        super.loadLevel(phase);
        introPending = true;
        this.phase = 7;
        font = Sprite.load(115, 1);
        LevelMap level = AGR.getInstance().levelState;
        int x = AGR.getInstance().layout.getSelectedX();
        int y = AGR.getInstance().layout.getSelectedY();
        level.loadTile(x, y);
        text = level.tileInfo.depth;
        AGR.getInstance().fontSmall.handleEscapes(text.toCharArray(), 0);
        AGR.getInstance().resources.attach(null);
        AGR.getInstance().showLevel(AGR.getInstance().levelState.getDirection(AGR.getInstance().layout.getSelectedX(), AGR.getInstance().layout.getSelectedY()));
        title = (new StringBuffer()).append(AGR.getInstance().paletteTable.strings[8]).append(" ").append(String.valueOf(AGR.getInstance().layout.getSelectedX())).append("-").append(String.valueOf(AGR.getInstance().layout.getSelectedY())).toString();
        pageBox = AGR.getInstance().camera.createRecordOptions(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, title, 7, 0, 7, 4, 7, 0x100080);
        pageBox.applyMetricsC(8, 8, 4, 0, 8, 8, 0);
        pageBox.addObjectItem(0, null);
        pageBox.addObjectItemFull(0x100, AGR.getInstance().levelState.tileName(AGR.getInstance().layout.getSelectedX(), AGR.getInstance().layout.getSelectedY()), 0, -1, AGR.getInstance().fontLarge, TextStyle.TITLE);
        pageBox.addObjectItem(0, null);
        pageBox.addIntegerItem(0xFF00FF, 15);
        lineCount = 0;
        // split the description into lines at real or escaped ("\\n") line breaks
        int length = text.length();
        int start = 0;
        int i;
        for (i = 0; i < length; i++) {
            int skip = 0;
            if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                skip = 2;
            } else if (text.charAt(i) == '\n') {
                skip = 1;
            }
            if (skip > 0) {
                pageBox.addObjectItem(0, null);
                pageBox.addObjectItemAt(0x100, text, start, i - start);
                lineCount++;
                i = start = i + skip;
            }
        }
        if (start != i) {
            pageBox.addObjectItem(0, null);
            pageBox.addObjectItemAt(0x100, text, start, i - start);
            lineCount++;
        }
        pageBox.addObjectItem(0, null);
        pageBox.addIntegerItem(0xFF00FF, 17);
        AGR.getInstance().menuController.begin(null, 0);
        AGR.getInstance().menuController.configure(0, 13, 2, 10, 2, 1, 1);
        AGR.getInstance().menuController.setItems(1, 1, font);
        AGR.getInstance().menuController.layout(0, 0);
        AGR.getInstance().camera.applyStyleWithLevel(pageBox, 0, 0);
        pageBox.addFrameEntry(0x100);
        pageBox.addEntryLast(0x540, AGR.getInstance().menuController);
        pageBox.addEntryAt(0x500, AGR.getInstance().paletteTable.strings[100]);
        pageBox.applyLastEntry(0);
        AGR.getInstance().camera.applyStyleAt(pageBox, 2, (2 + lineCount) - 1);
        pageBox.layout();
        pageBox.sendTouch(0, 0, 0xFFFFFF55, 0);
        pageBox.reset();
        pageBox.notifyEnter();
        AGR.getInstance().softKeys.addTail(AGR.getInstance().paletteTable.strings[105], 6, AGR.getInstance().paletteTable.strings[16], 5);
        highlightColor.run(AGR.getInstance(), this);
        offset = 2;
        update();
    }
    
    final void onExit(int phase) {
        AGR.getInstance().audioPlayer.release(false);
        owner.clearScreen();
        AGR.getInstance().reset();
        if (AGR.getInstance().camera != null) {
            AGR.getInstance().camera.setPursuit(true);
        }
        pageBox = null;
        text = null;
        font = null;
        super.onExit(phase);
    }
    
    final void drawScreen(Rect2 clip) {
        AGR.getInstance().renderer.drawText(AGR.getInstance().canvas.getGraphics(), null);
        pageBox.paint(AGR.getInstance().canvas.getGraphics(), true, null);
    }
    
    final void handleKey(int key, int code, int extra) {
        switch (key) {
            case 1:
                break;
            case 4:
                owner.clearScreen();
                if (pageBox != null) {
                    pageBox.invalidate();
                }
                return;
            case 5:
                if (offset == 2) {
                    TimedAction.resetPlayer(this);
                    update();
                    return;
                }
                if (introPending) {
                    drawScreen(null);
                    AGR.getInstance().exit();
                    releaseFrame();
                    resetTimer();
                    update();
                    return;
                }
                releaseFrame();
                returnToMenu();
                return;
            case 7:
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
                if (introPending) {
                    introPending = false;
                } else {
                    AGR.getInstance().resetGame(true, true, true, false);
                }
                phase = 2;
                break;
            default:
                return;
        }
        returnToMenu();
    }
    
    final void update() {
        if (AGR.getInstance().exiting) {
            return;
        }
        if (offset == 2) {
            AGR.getInstance().gameLoop.delay = highlightColor.nextDelay(this);
        }
        if (offset == 3) {
            if (pageBox != null) {
                pageBox.drawBackground(AGR.getInstance().canvas.getGraphics());
            }
            AGR.getInstance().exit();
            if (introPending && pageBox.active) {
                Rect2 rect2 = new Rect2();
                int x = AGR.getInstance().layout.getSelectedX();
                int y = AGR.getInstance().layout.getSelectedY();
                
                rect2.copyFrom(AGR.getInstance().renderer.getHeight(4));
                AGR.getInstance().reset();
                AGR.getInstance().camera.setPursuit(false);
                AGR.getInstance().resources.setMode(1);
                System.gc();
                AGR.getInstance().levelState.loadLevel(x, y, AGR.getInstance().resources);
                int width = AGR.getInstance().resources.getWidth();
                boolean firstRun = AGR.getInstance().firstRun;
                int[] origin = new int[2];
                AGR.getInstance().levelState.getOrigin(x, y, origin);
                int shift = origin[1];
                if (!firstRun) {
                    shift += 15;
                }
                AGR.getInstance().menuController.begin(AGR.getInstance().canvas.getGraphics(), width + shift + 1);
                AGR.getInstance().resources.attach(AGR.getInstance().menuController);
                AGR.getInstance().layoutViews(x, y);
                if (AGR.getInstance().firstRun) {
                    AGR.getInstance().gameScreen.load(AGR.getInstance().levelState, x, y, true, AGR.getInstance().menuController);
                } else {
                    AGR.getInstance().gameScreen.load(AGR.getInstance().levelState, x, y, false, AGR.getInstance().menuController);
                    // restore the saved game state into the freshly loaded level
                    GameWorld world = AGR.getInstance().gameScreen;
                    LevelMap level = AGR.getInstance().levelState;
                    MenuController progress = AGR.getInstance().menuController;
                    boolean restored;
                    ByteReader reader;
                    if ((reader = SaveStore.getInstance().readSave()) == null) {
                        restored = false;
                    } else {
                        reader.position = 44;
                        int[] kind = new int[1];
                        int[] value = new int[1];
                        int[] pos = new int[2];
                        int[] size = new int[2];
                        BitGrid visited = new BitGrid(world.mapSize[0], world.mapSize[1], 2);
                        visited.load(reader);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        level.restoreTiles(world.cursor.getSelectedX(), world.cursor.getSelectedY(), world, visited, progress);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        world.readList(reader, world.scenery, false);
                        world.readList(reader, world.pickups, true);
                        world.readList(reader, world.bonuses, true);
                        world.readList(reader, world.markers, false);
                        world.readList(reader, world.switches, false);
                        world.readList(reader, world.keys, true);
                        world.readList(reader, world.coins, true);
                        world.readList(reader, world.gems, true);
                        world.readList(reader, world.enemies, false);
                        world.readList(reader, world.particles, false);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        short count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, null);
                            if (kind[0] == 6) {
                                world.tileObjects.addElement(world.cells[pos[1] / 16][pos[0] / 16][1]);
                            }
                            world.tileObjects.at(k).setValue(value[0]);
                            world.tileObjects.at(k).load(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, size);
                            world.addCreature(kind[0], value[0], pos[0], pos[1], size[0], size[1]);
                            world.creatures.at(k).load(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, null, pos, size);
                            world.addProjectile(kind[0], pos[0], pos[1], size[0], size[1]);
                            world.projectiles.at(k).load(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, size);
                            world.addPlatform(kind[0], value[0], pos[0], pos[1], size[0], size[1], 0, 0);
                            world.platforms.at(k).load(reader);
                            world.register(world.platforms.at(k));
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, size);
                            world.addLift(kind[0], value[0], pos[0], pos[1], size[0], size[1], 0, 0, 0, 0);
                            world.lifts.at(k).load(reader);
                            world.register(world.lifts.at(k));
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, size);
                            world.addGuard(kind[0], value[0], pos[0], pos[1], size[0], size[1], 0, 0);
                            world.guards.at(k).load(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        GameWorld.readEntry(reader, kind, null, pos, size);
                        world.addPlayer(kind[0], pos[0], pos[1], size[0], size[1]);
                        world.player.load(reader);
                        world.register(world.player);
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, null, pos, null);
                            world.addCheckpoint(kind[0], pos[0], pos[1], false);
                            world.checkpoints.at(k).load(reader);
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, null);
                            world.addChest(kind[0], value[0], pos[0], pos[1], 0, 0, 0);
                            world.chests.at(k).load(reader);
                            if (world.chests.at(k).contents != null) {
                                WorldObject[] found = new WorldObject[1];
                                if (world.findObjects(world.chests.at(k).area, found, null, 0, 1, 32, false) > 0) {
                                    found[0].state = 16;
                                }
                            }
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        count = reader.readShort();
                        for (int k = 0; k < count; k++) {
                            GameWorld.readEntry(reader, kind, value, pos, size);
                            world.addDoor(kind[0], value[0], pos[0], pos[1], size[0], size[1]);
                            world.doors.at(k).load(reader);
                            if (kind[0] == 38) {
                                // link the door to the switch carrying its target id
                                for (int s = 0; s < world.switches.size(); s++) {
                                    if (world.switches.at(s).getId() == world.doors.at(k).getTargetId()) {
                                        world.doors.at(k).linkedSwitch = world.switches.at(s);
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
                            GameWorld.readEntry(reader, kind, value, pos, size);
                            world.addExit(kind[0], value[0], pos[0], pos[1], size[0], size[1]);
                            world.exits.at(k).load(reader);
                            if (kind[0] == 39) {
                                world.mainExit = world.exits.at(k);
                            }
                        }
                        if (progress != null) {
                            progress.advance(1);
                        }
                        world.timed = reader.readByte() != 0;
                        if (world.timed) {
                            world.cursor.setTotal(world.enemies.size() + world.guards.size());
                            world.timerRunning = true;
                        }
                        world.finished = reader.readByte() != 0;
                        world.savedScore = reader.readInt();
                        world.savedTime = reader.readInt();
                        world.savedLives = reader.readInt();
                        world.savedDeaths = reader.readInt();
                        world.finishRestore();
                        if (progress != null) {
                            progress.advance(1);
                        }
                        restored = true;
                    }
                    if (!restored) {
                        throw new RuntimeException();
                    }
                }
                int direction = AGR.getInstance().levelState.getDirection(AGR.getInstance().layout.getSelectedX(), AGR.getInstance().layout.getSelectedY());
                AGR.getInstance().startLevel(direction, null, rect2, null, null);
                AGR.getInstance().menuController.advance(1);
                introPending = false;
                scrollPos = pageBox.owner.timer.total(false);
            }
            int i = 4 + lineCount - 1;
            if (!introPending && pageBox.getFocusIndex(i, 0) == 0 && pageBox.owner.timer.covers(scrollPos, 400)) {
                pageBox.setStateFlags(i, 1);
                pageBox.getItem(i).effect.finish();
            }
            if (!introPending && pageBox.getFocusIndex(i, 0) == 1 &&
                pageBox.getItem(i).effect.isBlocked() && !pageBox.isEnabled(i)) {
                pageBox.addEntry(i, -1, 500, true);
            }
            AGR.getInstance().gameLoop.delay = 25;
        }
    }
    
    private void resetTimer() {
        Timer2.stop();
        index = 45000;
    }
    
    final void returnToMenu() {
        if (AGR.getInstance().exiting) {
            return;
        }
        if (offset == 2) {
            TimedAction.resetPlayer(this);
        }
        if (pageBox != null) {
            pageBox.releaseFocus();
        }
        update();
        owner.showScreen(phase, 0);
    }
}
