import javax.microedition.lcdui.Graphics;

/**
 * 主菜单屏幕
 */
class GameMenuScreen extends BaseComponent
{
    // ── State ──────────────────────────────────────────────────────────
    private ItemList menu;
    private int state2;
    private TileLayer buffer = new TileLayer();

    /** Text buffers bound to the table cells */
    private final char[][] scratch;
    private final char[] scratchLarge;
    private final char[] scratchLevel;
    private final char[] scratchName;
    private final char[] scratchBuf;
    private final char[] scratchInfo;

    /** Settings changed and must be saved */
    private boolean dirty;
    /** Selection changed and must be saved */
    private boolean pendingSave;

    private int titleX;
    private int titleY;

    /** Sound played when the menu is shown */
    private int frame;

    private Sprite titleSprite;
    private Sprite secondaryIcon = null;
    private final Sprite[] moodIcons = new Sprite[4];
    private Viewport bgTileSet;

    /** Row and state of the last pointer press */
    private int lastCursor;
    private int lastState;

    // ── Constructor ───────────────────────────────────────────────────
    GameMenuScreen()
    {
        super(2, AGR.getInstance().screenManager);
        this.menu = null;
        this.titleSprite = null;
        this.secondaryIcon = null;
        for (int i = 0; i < 4; i++) { this.moodIcons[i] = null; }
        this.dirty = false;
        this.pendingSave = false;
        this.scratch = new char[5][10];
        this.scratchLarge = new char[75];
        this.scratchLevel = new char[10];
        this.scratchName = new char[100];
        this.scratchBuf = new char[100];
        this.scratchInfo = new char[100];
        this.bgTileSet = new Viewport(16, 0, 16711935);
    }

    // ── Helpers ───────────────────────────────────────────────────────
    /**
     * Fills the text buffers with the data of one chapter.
     */
    private void fillItemRows(int lvl)
    {
        LevelMap lm = AGR.getInstance().levelMap;
        StageProgress sp = AGR.getInstance().progress;

        int total = lm.getStageCount(lvl);
        int locks = sp.getLockCount(lvl);

        String levelName;
        if (locks == 0)  { levelName = AGR.getInstance().levelMap.getChapterName(lvl); }
        else             { levelName = AGR.getInstance().texts.strings[10]; }

        Util.copy(scratchLarge, 0, lvl + ". " + levelName);

        // Difficulty
        AGR.getInstance().levelMap.loadChapter(lvl);
        String diffStr;
        switch (AGR.getInstance().levelMap.chapter.difficulty)
        {
            case 0: diffStr = AGR.getInstance().texts.strings[81]; break;
            case 1: diffStr = AGR.getInstance().texts.strings[82]; break;
            case 2: diffStr = AGR.getInstance().texts.strings[83]; break;
            default: diffStr = ""; break;
        }
        Util.copy(scratch[0], 0, diffStr);

        Util.copy(scratch[1], 0, sp.getSolvedCount(lvl) + "/" + total);

        Util.copy(scratch[2], 0, sp.getPerfectCount(lvl) + "/" + total);

        // Info string
        String infoTemplate = (locks == 1) ? AGR.getInstance().texts.strings[61] : AGR.getInstance().texts.strings[62];
        String playedText = Util.replace(infoTemplate, "%d", String.valueOf(locks));
        Util.copy(scratchInfo, 0, playedText);
    }

    private void hideItems(int item0, int item1, int item2)
    {
        if (item0 >= 0) this.menu.setFlags(item0, 4096);
        if (item1 >= 0) this.menu.setFlags(item1, 4096);
        if (item2 >= 0) this.menu.setFlags(item2, 4096);
    }

    private void updateVisibleButtons()
    {
        if (AGR.getInstance().progress.getLockedCount() > 0)
        {
            hideItems(4, 7, -1);
            return;
        }
        hideItems(6, 9, -1);
    }

    /**
     * Fills the text buffers and the map preview of one stage.
     * Returns true if the stage is locked.
     */
    private boolean fillLevelRow(int lvl, int sublevel)
    {
        StageProgress sp = AGR.getInstance().progress;
        int locks = sp.getLockCount(lvl);

        boolean done = false;
        String levelName;
        if (locks == 0) { levelName = AGR.getInstance().levelMap.getStageName(lvl, sublevel); }
        else            { levelName = AGR.getInstance().texts.strings[10]; done = true; }

        Util.copy(scratchLarge, 0, lvl + "-" + sublevel + ". " + levelName);

        sp.formatRank(lvl, sublevel, scratch[0]);
        sp.formatBest(lvl, sublevel, scratch[1]);
        Util.copy(scratch[2], 0, String.valueOf(sp.getMoves(lvl, sublevel)));
        Util.copy(scratch[3], 0, String.valueOf(sp.getClears(lvl, sublevel)));
        Util.formatTime(sp.getBestTime(lvl, sublevel), false, 0, scratch[4]);

        String infoTemplate = (locks == 1) ? AGR.getInstance().texts.strings[64] : AGR.getInstance().texts.strings[65];
        String text = Util.replace(infoTemplate, "%d", String.valueOf(locks));
        Util.copy(scratchInfo, 0, text);

        int[] xy = new int[2];
        AGR.getInstance().levelMap.getPosition(lvl, sublevel, xy);
        this.buffer.setOrigin(xy[0], xy[1]);
        this.buffer.setOverlay(this.moodIcons[AGR.getInstance().levelMap.getIconIndex(lvl, sublevel)], 4);

        LevelMap lm = AGR.getInstance().levelMap;
        lm.loadStage(lvl, sublevel);
        lm.loadCells(lvl, sublevel);
        char[] cells = lm.cells;
        int columns = lm.stage.columns;
        int rows = lm.stage.rows;

        // Clear the preview
        int[] tile = new int[9];
        int height = this.buffer.rowCount * this.buffer.cellSize;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < this.buffer.stride; x++)
            {
                this.buffer.pixels[y * this.buffer.stride + x] = 0;
            }
        }

        // Draw both layers of every cell as a 3x3 tile
        int cell = 0;
        for (int row = 0; row < rows; row++)
        {
            int col = 0;
            while (col < columns)
            {
                for (int layer = 0; layer <= 1; layer++)
                {
                    short index = Tiles.indexes[cells[cell + layer]];
                    if (index > 0)
                    {
                        lm.tileSheet.image.getRGB(tile, 0, 3, index * 3, 0, 3, 3);
                        for (int py = 0; py < 3; py++)
                        {
                            for (int px = 0; px < 3; px++)
                            {
                                int argb = tile[py * 3 + px];
                                if ((argb & ~0xffffff) != 0)
                                {
                                    this.buffer.pixels[(row * 3 + py) * this.buffer.stride + col * 3 + px] = argb;
                                }
                            }
                        }
                    }
                }
                col++;
                cell += 2;
            }
        }
        return done;
    }

    private void updateArrowVisibility()
    {
        StageProgress sp = AGR.getInstance().progress;
        if (sp.getLockedCount() > 0)
        {
            hideItems(3, 8, -1);
            this.menu.clearFlags(12, 4096);
            this.menu.clearFlags(13, 4096);
        }
        else if (sp.getClears(sp.chapter, sp.stage) == 0)
        {
            this.menu.setFlags(5, 4096);
            int[] showItems1 = {8, 9, 10, 11, 12, 13};
            for (int i = 0; i < showItems1.length; i++) { this.menu.clearFlags(showItems1[i], 4096); }
        }
        else if (sp.getPerfects(sp.chapter, sp.stage) == 0)
        {
            hideItems(6, 10, 12);
        }
        else
        {
            hideItems(7, 11, 13);
        }
    }

    /**
     * Centres the title sprite horizontally at the top of the screen.
     */
    private void centerTitle()
    {
        int w = this.titleSprite.getWidth();
        this.titleX = AGR.getInstance().screenRect.x + (AGR.getInstance().screenRect.width - w) / 2;
        this.titleY = AGR.getInstance().screenRect.y + 4;
    }

    private void setMenuEntry(int code, int blueOffset, int itemStyle)
    {
        this.menu.addCell(code, null);
        this.menu.addCell(0, AGR.getInstance().texts.strings[54]);
        this.menu.addCell(512, this.scratchLevel);
    }

    /**
     * Builds the stage table.
     */
    private void buildMenu(boolean trans)
    {
        StageProgress sp = AGR.getInstance().progress;
        int lvl = sp.chapter;
        int maxlvl = sp.stage;
        int totalLevels = AGR.getInstance().levelMap.chapterCount;
        int[] xy2 = new int[2];
        String lbl = null;
        int titleStyle = 7;
        int[] oldToNew = {0, 2, 3, 7, 11, 13, 10, 12};
        if (AGR.getInstance().device.height >= 212)
        {
            lbl = AGR.getInstance().texts.strings[34];
            titleStyle = 0;
        }

        this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop, 2, lbl, 7, titleStyle, 7, 4, 7, 3072, true);
        AGR.getInstance().styles.setColumns(this.menu, 2, 13, 7);

        this.menu.setTablePadding(8, 8, 4, 0, 8, 8, 0);
        this.menu.setScrollRange(15, 0, AGR.getInstance().levelMap.totalStages);
        AGR.getInstance().styles.addRow(this.menu, 0);
        this.menu.addSpacer(256);
        AGR.getInstance().styles.addRow(this.menu, 0);
        this.menu.addColorCell(16711935, 4);
        AGR.getInstance().styles.addRow(this.menu, 32769);
        this.menu.addSpacer(256);
        AGR.getInstance().styles.addRow(this.menu, 32769);
        this.menu.addSpacer(256);
        AGR.getInstance().styles.addItem(this.menu, 40961, 7, 256, AGR.getInstance().texts.strings[69]);
        AGR.getInstance().styles.addItem(this.menu, 40961, 7, 256, AGR.getInstance().texts.strings[59]);
        AGR.getInstance().styles.addItem(this.menu, 40961, 7, 256, AGR.getInstance().texts.strings[60]);
        AGR.getInstance().styles.addItem(this.menu, 41217, 7, 0, AGR.getInstance().texts.strings[36]);
        // Separator
        this.menu.addSpacer(512);
        AGR.getInstance().styles.addItem(this.menu, 32769, 7, 256, AGR.getInstance().texts.strings[66]);
        AGR.getInstance().styles.addItem(this.menu, 40961, 7, 256, AGR.getInstance().texts.strings[70]);
        AGR.getInstance().styles.addItem(this.menu, 41217, 7, 0, AGR.getInstance().texts.strings[43]);
        // Separator
        this.menu.addSpacer(512);
        AGR.getInstance().styles.addItem(this.menu, 41217, 7, 0, AGR.getInstance().texts.strings[37]);
        // Separator
        this.menu.addSpacer(512);
        AGR.getInstance().styles.addItem(this.menu, 33025, 7, 0, AGR.getInstance().texts.strings[46]);
        // Separator
        this.menu.addSpacer(512);
        AGR.getInstance().styles.addItem(this.menu, 41217, 7, 0, AGR.getInstance().texts.strings[38]);
        // Separator
        this.menu.addSpacer(512);

        AGR.getInstance().levelMap.getPosition(-1, -1, xy2);
        for (int grid = 1; grid <= totalLevels; grid++)
        {
            for (int sub = 1; sub <= AGR.getInstance().levelMap.getStageCount(grid); sub++)
            {
                if (grid == 1 && sub == 1)
                {
                    this.buffer.setOrigin(xy2[0], xy2[1]);

                    // Widest values, so the table is laid out for its largest content
                    int mode = AGR.getInstance().mode;
                    lbl = AGR.getInstance().levelMap.getStageTitle(AGR.getInstance().sampleChapters[mode], AGR.getInstance().sampleStages[mode]);
                    Util.copy(scratchLarge, 0, AGR.getInstance().sampleChapters[mode] + "-" + AGR.getInstance().sampleStages[mode] + ". " + lbl);

                    Util.formatTime(0, false, 1, scratch[0]);
                    Util.copy(scratch[1], 0, String.valueOf(999));
                    Util.copy(scratch[2], 0, String.valueOf(65535));
                    Util.copy(scratch[3], 0, String.valueOf(999));
                    Util.formatTime(35999, false, 0, scratch[4]);

                    String text = Util.replace(AGR.getInstance().texts.strings[65], "%d",
                            String.valueOf(AGR.getInstance().progress.getLockCount(AGR.getInstance().levelMap.chapterCount)));
                    Util.copy(scratchInfo, 0, text);

                    this.menu.setLayer(0, 1312, this.buffer);
                    this.menu.bindLabel(2, 256, scratchLarge, 0, -1, null, CodeTable.stageFont);
                    this.menu.bindText(3, 256, scratchInfo);
                    this.menu.bindText(7, 512, this.scratch[0]);
                    this.menu.bindText(11, 512, this.scratch[1]);
                    this.menu.bindText(13, 512, this.scratch[2]);
                    this.menu.bindText(10, 512, this.scratch[3]);
                    this.menu.bindText(12, 512, this.scratch[4]);
                }
                else
                {
                    for (int j = 0; j < oldToNew.length; j++)
                    {
                        this.menu.addPage(oldToNew[j]);
                    }
                }
            }
        }

        // Apply level selection
        boolean done = fillLevelRow(lvl, maxlvl);

        int lksel = AGR.getInstance().levelMap.getStageIndex(lvl, maxlvl);
        this.menu.setPage(0, lksel);
        if (done) this.menu.addFlags(0, 65536);
        else      this.menu.removeFlags(0, 65536);

        for (int j = 1; j < oldToNew.length; j++)
        {
            this.menu.setPage(oldToNew[j], lksel);
        }
        updateArrowVisibility();

        setMenuEntry(33025, 0, 512);

        this.menu.layout();
        if (trans) { StyleBuilder.animate(this.menu, 2, true, true, 2, -1); }
    }

    private void finishMenu(boolean trans)
    {
        this.menu.layout();
        if (trans) { AGR.getInstance().styles.applyEffect(this.menu, 4); StyleBuilder.animate(this.menu, 3, false, true, 0, -1); }
    }

    private void buildOptionList(int headerKey, int[] itemKeys, int count, int itemStyle, boolean trans)
    {
        this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop, 1, AGR.getInstance().texts.strings[headerKey], 7, 0, 7, 7, 0, 0, true);
        this.menu.setPadding(8, 8, 4, 0);
        for (int i = 0; i < count; i++)
        {
            AGR.getInstance().styles.addItem(this.menu, 0, 7, 256, AGR.getInstance().texts.strings[itemKeys[i]]);
        }
        finishMenu(trans);
    }

    private void buildDialog(Object text, int yn_type)
    {
        int focus = 7;
        int row_mode = 0;
        if (text != null && yn_type != 3 && yn_type != 4)
        {
            focus = 0;
            row_mode = 8;
        }
        this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop, 1, text, 1, focus, 7, 7, 7, row_mode, true);
        this.menu.setRowStyle(1, 5, 6);

        String item0, item1 = null, item2 = null;
        int itemstyle0 = 0;
        switch (yn_type)
        {
        case 0: item0 = AGR.getInstance().texts.strings[26]; item1 = AGR.getInstance().texts.strings[13]; break;
        case 2: item0 = AGR.getInstance().texts.strings[9]; item1 = AGR.getInstance().texts.strings[16]; itemstyle0 = 32769; this.menu.setBackgroundColor(6291456); break;
        case 3:
            item0 = AGR.getInstance().texts.strings[56] + " " + AGR.getInstance().session.getChapter() + "-" + AGR.getInstance().session.getStage();
            item1 = AGR.getInstance().texts.strings[116];
            item2 = AGR.getInstance().texts.strings[102];
            break;
        case 4:
            item0 = AGR.getInstance().texts.strings[115] + " " + AGR.getInstance().progress.chapter + "-" + AGR.getInstance().progress.stage;
            item1 = AGR.getInstance().texts.strings[56] + " " + AGR.getInstance().session.getChapter() + "-" + AGR.getInstance().session.getStage();
            item2 = AGR.getInstance().texts.strings[102];
            break;
        default: item0 = AGR.getInstance().texts.strings[16]; break;
        }
        if (item0 != null) { AGR.getInstance().styles.addItem(this.menu, itemstyle0, 7, 256, item0); }
        if (item1 != null) { AGR.getInstance().styles.addItem(this.menu, 0, 7, 256, item1); }
        if (item2 != null) { AGR.getInstance().styles.addItem(this.menu, 0, 7, 256, item2); }
        this.menu.layout();
    }

    //  ══════════════════════════════════════════════════════════════════════
    //  ENTRY / EXIT
    //  ══════════════════════════════════════════════════════════════════════
    final void onEnter(int code)
    {
        super.onEnter(code);
        if (AGR.getInstance().previousScreen != 1 && AGR.getInstance().previousScreen != 9)
        {
            Sprite.drawImage(AGR.getInstance().screenImage.getGraphics(), 121, AGR.getInstance().screenRect);
        }
        this.frame = 37;
        AGR.getInstance().prepare(208);

        if (AGR.getInstance().previousScreen != 9)
        {
            int[] xy = new int[2];

            AGR.getInstance().levelMap.tileSheet.load();

            if (AGR.getInstance().device.height >= 218)
            {
                this.titleSprite = Sprite.loadScaled(124, 1, 1);
                centerTitle();
            }

            for (int i = 0; i < 4; i++) { this.moodIcons[i] = Sprite.load(i, 1); }

            AGR.getInstance().levelMap.getPosition(-1, -1, xy);
            if (AGR.getInstance().device.height >= 232)
            {
                this.secondaryIcon = Sprite.load(118, 8);
                this.buffer.setup(xy[0], xy[1], 12, 2, 3, this.secondaryIcon, 4, null, 0);
            }
            else
            {
                this.buffer.setup(xy[0], xy[1], 2, 2, 3, new Integer(CodeTable.gridColor), 0, null, 0);
            }
            Util.copy(this.scratchLevel, 0, String.valueOf(AGR.getInstance().progress.score));
        }

        SaveManager.getInstance().setBusy(true);
        if (AGR.getInstance().previousScreen != 9 && SaveManager.getInstance().exists(true))
        {
            if (!AGR.getInstance().session.load())
            {
                SaveManager.getInstance().delete();
            }
            else
            {
                String favTxt = Util.replace(AGR.getInstance().texts.strings[55], "%d-%d",
                        AGR.getInstance().session.getChapter() + "-" + AGR.getInstance().session.getStage());
                Util.copy(this.scratchName, 0, favTxt);
            }
            AGR.getInstance().session.close();
        }
        SaveManager.getInstance().setBusy(false);

        this.state2 = 0;

        int previous = AGR.getInstance().previousScreen;
        if (previous != 3 && previous != 4 && previous != 7 && previous != 5)
        {
            if (previous == 6)
            {
                enterState(4, AGR.getInstance().lastSelection);
            }
            else if (previous == 8)
            {
                enterState(5, AGR.getInstance().lastSelection);
            }
            else if (previous == 9)
            {
                if (code == 10) { enterState(10, currentDifficulty()); }
                else if (code == 12) { enterState(12, continueChoice()); }
                else { enterState(0, AGR.getInstance().lastSelection); }
            }
            else
            {
                enterStateWithFlags(0, AGR.getInstance().lastSelection, true, true);
            }
        }
        else
        {
            enterStateWithFlags(2, 0, true, previous != 4);
        }

        this.update();
    }

    final void onExit(int code)
    {
        if (this.dirty || this.pendingSave) { SaveManager.getInstance().save(); this.dirty = false; this.pendingSave = false; }
        if (code == 5) { AGR.getInstance().audio.stop(false); }
        this.manager.cancel();

        if (AGR.getInstance().suspended || code == 5 || code == 0)
        {
            AGR.getInstance().releaseResources();
        }
        if (AGR.getInstance().styles != null) { AGR.getInstance().styles.release(true); }

        this.menu = null;
        if (AGR.getInstance().levelMap != null)
        {
            LevelMap lm = AGR.getInstance().levelMap;
            lm.tileSheet.image = null;
            lm.tileSheet.loaded = false;
            this.buffer.clear();
        }
        this.titleSprite = null;
        this.secondaryIcon = null;
        for (int i = 0; i < 4; i++) { this.moodIcons[i] = null; }

        super.onExit(code);
    }

    private static boolean isListState(int s) { return s == 7 || s == 9; }
    private static boolean isSetState(int s) { return s == 6; }
    private static boolean isConfirmState(int s) { return s == 8; }
    private boolean isMenuState(int s)
    {
        return isListState(s) || isSetState(s) || isConfirmState(s);
    }

    // ══════════════════════════════════════════════════════════════════════
    // RENDERING
    // ══════════════════════════════════════════════════════════════════════
    final void paint(Rect2 clipRect)
    {
        if (!isMenuState(this.state2))
        {
            AGR.getInstance().backdrop.paint(
                AGR.getInstance().screenImage.getGraphics(),
                null,
                0,
                0
            );

            if (this.state2 == 0 && AGR.getInstance().device.height >= 218)
            {
                Rect2 titleSprite = new Rect2(this.titleX, this.titleY, this.titleSprite.getWidth(), this.titleSprite.getHeight());
                this.titleSprite.paint(AGR.getInstance().screenImage.getGraphics(), 0, titleSprite, null, null);
            }
        }
        else
        {
            Util.fillBackground(AGR.getInstance().screenImage.getGraphics(), AGR.getInstance().screenRect, null);
        }

        if (this.menu != null)
        {
            this.menu.draw(AGR.getInstance().screenImage.getGraphics(), true, null);
        }
    }

    private boolean isCancellable()
    {
        return this.state2 != 12 && this.state2 != 10;
    }

    private void showHint()
    {
        AGR.getInstance().audio.play(this.frame, 1, false);
    }

    // ══════════════════════════════════════════════════════════════════════
    // STATE TRANSITIONS
    // ══════════════════════════════════════════════════════════════════════
    private void refresh(boolean force)
    {
        if (isCancellable()) { showHint(); }
        if (force) { this.menu.reset(false); }
        this.menu.start();
    }

    private void enterState(int newState, int animDir)
    {
        setState(newState, animDir, true, false, true);
    }

    private void enterStateQuiet(int newState, int animDir, boolean force)
    {
        setState(newState, animDir, false, false, true);
    }

    private void enterStateWithFlags(int newState, int animDir, boolean transition, boolean force)
    {
        setState(newState, animDir, true, force, true);
    }

    private void setState(int newState, int animType, boolean useTitleStyle, boolean delayRender, boolean flushInput)
    {
        if (newState != 0 && newState != 12 && newState != 10)
        {
            AGR.getInstance().softKeys.setLabels(AGR.getInstance().texts.strings[105], 6, AGR.getInstance().texts.strings[106], 5);
        }
        else
        {
            AGR.getInstance().softKeys.setLabels(AGR.getInstance().texts.strings[110], 6, AGR.getInstance().texts.strings[106], 5);
        }

        if (!this.isMenuState(this.state2) && this.isMenuState(newState))
        {
            Graphics graphics = AGR.getInstance().screenImage.getGraphics();
            this.menu.view.render(2, false, false, 1, 0, 0, null, null, null);
            this.menu.view.render(4, false, false, 0, 0, 0, graphics, null, null);
            this.menu.view.queue.removeAllElements();
        }
        if (this.dirty) { SaveManager.getInstance().save(); this.dirty = false; }

        this.state2 = newState;
        boolean showTitleImmediately = flushInput;
        int restoreCursor = animType;
        boolean transition = useTitleStyle;
        switch (this.state2)
        {
        case 0:
        {
            String lbl = null;
            int titleStyle = 7;
            int[] itemMap = {57, 17, 28, 5, 3};
            if (AGR.getInstance().device.height < 218)
            {
                lbl = AGR.getInstance().texts.strings[101];
                titleStyle = 0;
            }
            this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop, 1, lbl, 7, titleStyle, 7, 7, 0, 0, true);
            this.menu.setPadding(8, 8, lbl == null ? 0 : 4, 0);
            for (int i = 0; i < itemMap.length; i++)
            {
                AGR.getInstance().styles.addRow(this.menu, 0);
                this.menu.addCell(256, AGR.getInstance().texts.strings[itemMap[i]]);
            }
            if (AGR.getInstance().device.height >= 218)
            {
                // Keep the list below the title sprite
                Rect2 listRect = new Rect2(AGR.getInstance().screenRect);
                int titleHeight = this.titleSprite.getHeight();
                listRect.set(listRect.x, listRect.y + 4 + titleHeight, listRect.width, listRect.height - (titleHeight + 4));
                this.menu.setBounds(1, 1, listRect);
            }
            finishMenu(transition);
        }
        break;
        case 1:
        {
            int lvl = AGR.getInstance().progress.chapter;
            int totalLevels = AGR.getInstance().levelMap.chapterCount;
            int[] tailItems = {0, 2, 3, 4, 6, 9};
            this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop, 2, AGR.getInstance().texts.strings[33], 7, 0, 7, 4, 7, 3072, true);
            AGR.getInstance().styles.setColumns(this.menu, 2, 9, 7);

            this.menu.setTablePadding(8, 8, 4, 0, 8, 8, 0);
            AGR.getInstance().styles.addRow(this.menu, 0);
            this.menu.addSpacer(256);
            AGR.getInstance().styles.addRow(this.menu, 0);
            this.menu.addColorCell(16711935, 4);
            AGR.getInstance().styles.addRow(this.menu, 32769);
            this.menu.addSpacer(256);
            AGR.getInstance().styles.addItem(this.menu, 33025, 7, 0, AGR.getInstance().texts.strings[58]);
            this.menu.addSpacer(512);
            AGR.getInstance().styles.addRow(this.menu, 32769);
            this.menu.addSpacer(256);
            AGR.getInstance().styles.addItem(this.menu, 40961, 7, 256, AGR.getInstance().texts.strings[67]);
            AGR.getInstance().styles.addItem(this.menu, 41217, 7, 0, AGR.getInstance().texts.strings[49]);
            this.menu.addSpacer(512);
            AGR.getInstance().styles.addItem(this.menu, 32769, 7, 256, AGR.getInstance().texts.strings[63]);
            AGR.getInstance().styles.addItem(this.menu, 40961, 7, 256, AGR.getInstance().texts.strings[68]);
            AGR.getInstance().styles.addItem(this.menu, 41217, 7, 0, AGR.getInstance().texts.strings[50]);
            this.menu.addSpacer(512);
            for (int i = 1; i <= totalLevels; i++)
            {
                // One letter cell per chapter, disabled while the chapter is locked
                int lockFlag = (AGR.getInstance().progress.getLockCount(i) > 0) ? 65536 : 0;
                TableCell cell = new TableCell();
                cell.set(i + 97 - 1, 1, 1, 0x100504 | lockFlag);
                this.menu.insertCell(0, this.menu.getRow(0).cells.size() - 1, cell);

                if (i == 1)
                {
                    int mode = AGR.getInstance().mode;
                    String lname2 = AGR.getInstance().levelMap.getChapterName(AGR.getInstance().startChapters[mode]);
                    Util.copy(scratchLarge, 0, AGR.getInstance().startChapters[mode] + ". " + lname2);
                    Util.copy(scratch[0], 0, AGR.getInstance().texts.strings[AGR.getInstance().modeTitleIds[mode]]);
                    Util.copy(scratch[1], 0, "0/0");
                    Util.copy(scratch[2], 0, "0/0");
                    String infoTemplate = AGR.getInstance().texts.strings[62];
                    Util.copy(scratchInfo, 0, Util.replace(infoTemplate, "%d",
                            String.valueOf(AGR.getInstance().progress.getLockCount(AGR.getInstance().levelMap.chapterCount))));
                    this.menu.bindLabel(2, 256, this.scratchLarge, 0, -1, null, CodeTable.chapterFont);
                    this.menu.bindText(3, 512, this.scratch[0]);
                    this.menu.bindText(4, 256, this.scratchInfo);
                    this.menu.bindText(6, 512, this.scratch[1]);
                    this.menu.bindText(9, 512, this.scratch[2]);
                }
                else
                {
                    for (int j = 1; j < tailItems.length; j++)
                    {
                        this.menu.addPage(tailItems[j]);
                    }
                }
            }

            this.fillItemRows(lvl);
            for (int j = 0; j < tailItems.length; j++)
            {
                this.menu.setPage(tailItems[j], lvl - 1);
            }
            this.updateVisibleButtons();

            this.setMenuEntry(33025, 0, 512);
            this.menu.layout();
            if (transition) { StyleBuilder.animate(this.menu, 2, true, true, 2, -1); }
        }
        break;
        case 2:
            buildMenu(transition);
            break;
        case 3:
            this.menu = AGR.getInstance().styles.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop, 1, AGR.getInstance().texts.strings[17], 7, 0, 7, 7, 0, 512, true);
            this.menu.setPadding(8, 8, 4, 0);
            this.menu.setRowStyle(1, 9, 6);
            AGR.getInstance().addSoundOption(this.menu, 256, 0, 512, 512);
            AGR.getInstance().addVibrationOption(this.menu, 256, 0, 512, 512);
            AGR.getInstance().addExtraOption(this.menu, 256, 0, 512, 512);
            AGR.getInstance().styles.addItem(this.menu, AGR.getInstance().progress.hasProgress() ? 1 : 0, 7, 256, AGR.getInstance().texts.strings[35]);
            AGR.getInstance().styles.addItem(this.menu, 0, 7, 256, AGR.getInstance().texts.strings[84]);
            AGR.getInstance().styles.addItem(this.menu, 0, 7, 256, AGR.getInstance().texts.strings[102]);
            finishMenu(transition);
            break;
        case 4:
        {
            int[] items = {29, 30, 31, 32, 102};
            buildOptionList(28, items, items.length, 256, transition);
        }
        break;
        case 5:
        {
            int[] items = {94, 95, 96, 97, 98, 102};
            buildOptionList(5, items, items.length, 256, transition);
        }
        break;
        case 6:
            buildDialog(AGR.getInstance().texts.strings[35], 0);
            break;
        case 7:
            buildDialog(Util.replace(AGR.getInstance().texts.strings[55], "%d-%d",
                    AGR.getInstance().session.getChapter() + "-" + AGR.getInstance().session.getStage()), 3);
            break;
        case 8:
        {
            String msg = Util.replace(
                    Util.replace(AGR.getInstance().texts.strings[114], "%d-%d1",
                            AGR.getInstance().session.getChapter() + "-" + AGR.getInstance().session.getStage()),
                    "%d-%d2",
                    AGR.getInstance().progress.chapter + "-" + AGR.getInstance().progress.stage);
            Util.copy(this.scratchBuf, 0, msg);
            buildDialog(this.scratchBuf, 4);
        }
        break;
        case 9:
            buildDialog(null, 2);
            break;
        case 10:
        case 11:
        {
            int[] items = {85, 86};
            buildOptionList(84, items, items.length, 256, transition);
        }
        break;
        case 12:
        {
            int[] items = {26, 13};
            buildOptionList(112, items, items.length, 256, transition);
        }
        break;
        default:
            break;
        }
        if (restoreCursor >= 0)
        {
            this.menu.select(restoreCursor, showTitleImmediately);
        }
        this.frame = (this.state2 != 1 && this.state2 != 2 && this.state2 != 8) ? 37 : 38;
        if (delayRender)
        {
            this.menu.capture();
            this.bgTileSet.begin(AGR.getInstance(), this);
            this.phase = 2;
            return;
        }
        this.phase = 3;
        this.paint((Rect2)null);
        AGR.getInstance().flushScreen();
        this.refresh(false);
    }

    final void activate()
    {
        this.refresh(true);
    }

    final void update()
    {
        if (AGR.getInstance().suspended) { return; }
        if (this.phase == 2)
        {
            AGR.getInstance().loop.delay = this.bgTileSet.step(this);
        }
        if (this.phase == 3)
        {
            this.menu.paint(AGR.getInstance().screenImage.getGraphics());
            AGR.getInstance().flushScreen();
            if (this.menu.active) { this.checkPendingDialog(); }
            AGR.getInstance().loop.delay = 25;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // INPUT
    // ══════════════════════════════════════════════════════════════════════
    private void handleSelect()
    {
        if (!this.menu.active) { this.redrawFrame(); return; }
        int itemId;
        switch (this.state2)
        {
        case 0:
            itemId = this.menu.getSelected();
            AGR.getInstance().lastSelection = itemId;
            switch (itemId)
            {
            case 0:
                if (SaveManager.getInstance().exists(false))
                    this.enterState(7, 0);
                else
                    this.enterState(1, 0);
                break;
            case 1: this.enterState(3, 0); break;
            case 2: this.enterState(4, 0); break;
            case 3: this.enterState(5, 0); break;
            case 4: AGR.getInstance().quit(); return;
            default: return;
            }
            break;
        case 1:
            switch (this.menu.getSelected())
            {
            case 0: this.enterState(2, 0); return;
            default: return;
            }
        case 2:
            switch (this.menu.getSelected())
            {
            case 0:
                if (AGR.getInstance().progress.getLockedCount() == 0)
                {
                    if (SaveManager.getInstance().exists(false))
                        this.enterState(8, 0);
                    else
                        this.startGame();
                }
                return;
            default: return;
            }
        case 3:
            switch (this.menu.getSelected())
            {
            case 0:
            case 1:
            case 2: this.processInput(1, 0, true); break;
            case 3: this.enterState(6, 1); break;
            case 4: this.enterState(11, currentDifficulty()); break;
            case 5: this.enterState(0, 1); return;
            default: return;
            }
            break;
        case 4:
            itemId = this.menu.getSelected();
            AGR.getInstance().lastSelection = itemId;
            switch (itemId)
            {
            case 0:
            case 1:
            case 2:
            case 3: this.manager.show(6, itemId); break;
            case 4: this.enterState(0, 2); return;
            default: return;
            }
            break;
        case 5:
            itemId = this.menu.getSelected();
            AGR.getInstance().lastSelection = itemId;
            switch (itemId)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: this.manager.show(8, itemId); break;
            case 5: this.enterState(0, 3); return;
            default: return;
            }
            break;
        case 6:
            switch (this.menu.getSelected())
            {
            case 0:
                if (SaveManager.getInstance().exists(false))
                {
                    SaveManager.getInstance().delete();
                }
                AGR.getInstance().progress.reset();
                this.scratchLevel[0] = '0';
                this.scratchLevel[1] = '\0';
                this.dirty = true;
                break;
            case 1:
                break;
            default:
                return;
            }
            this.enterStateQuiet(3, 3, false);
            return;
        case 7:
            switch (this.menu.getSelected())
            {
            case 0: this.loadSavedGame(); break;
            case 1:
                SaveManager.getInstance().delete();
                this.enterState(1, 0);
                break;
            case 2: this.enterStateQuiet(0, 0, false); return;
            default: return;
            }
            break;
        case 8:
            switch (this.menu.getSelected())
            {
            case 0:
                SaveManager.getInstance().delete();
                this.startGame();
                break;
            case 1: this.loadSavedGame(); break;
            case 2: this.enterStateQuiet(2, 0, false); return;
            default: return;
            }
            break;
        case 9:
            this.enterStateQuiet(0, 0, false);
            return;
        case 10:
        case 11:
        {
            int newDiff = 0;
            switch (this.menu.getSelected())
            {
            case 0: newDiff = 0; break;
            case 1: newDiff = 1; break;
            default: break;
            }

            if (newDiff != AGR.getInstance().mode)
            {
                AGR.getInstance().changeMode(newDiff);
                // Reload title logo after mode change
                if (AGR.getInstance().device.height >= 218)
                {
                    this.titleSprite = null;
                    this.titleSprite = Sprite.load(124, 1);
                    this.centerTitle();
                }
                this.dirty = true;
            }
            // Return to correct parent based on entry point.
            if (this.state2 == 10)
            {
                if (AGR.getInstance().audio.settings.askOnStart)
                {
                    this.enterState(12, continueChoice());
                    break;
                }
                this.manager.show(0, 0);
                break;
            }
            this.enterState(3, 4);
            return;
        }
        case 12:
        {
            switch (this.menu.getSelected())
            {
            case 0:
                if (AGR.getInstance().audio.settings.soundMode != 2)
                {
                    AGR.getInstance().audio.setMode(2);
                    this.dirty = true;
                }
                break;
            case 1:
                if (AGR.getInstance().audio.settings.soundMode != 0)
                {
                    AGR.getInstance().audio.setMode(0);
                    this.dirty = true;
                }
                break;
            default:
                break;
            }
            this.manager.show(0, 0);
        }
        break;
        default:
            break;
        }
    }

    private void startGame()
    {
        short chapter = AGR.getInstance().progress.chapter;
        short stage = AGR.getInstance().progress.stage;
        AGR.getInstance().prepareGame(true, false, false, true);
        AGR.getInstance().session.begin(chapter, stage);
        LevelMap lm = AGR.getInstance().levelMap;
        lm.loadStage(chapter, stage);
        AGR.getInstance().session.setPuzzle(lm.stage.puzzle);

        AGR.getInstance().freshStart = true;
        this.manager.show(5, 0);
    }

    private void loadSavedGame()
    {
        SaveManager.getInstance().setBusy(true);
        AGR.getInstance().prepareGame(true, false, false, true);
        AGR.getInstance().session.load();

        BufferBytes buf = SaveManager.getInstance().open();
        if (buf != null) { buf.position = 32; AGR.getInstance().timer.elapsed = buf.read(); }
        buf = SaveManager.getInstance().open();
        if (buf != null) { buf.position = 36; AGR.getInstance().options.records.load(buf); }

        StageProgress sp = AGR.getInstance().progress;
        sp.chapter = (short)AGR.getInstance().session.getChapter();
        sp.stage = (short)AGR.getInstance().session.getStage();

        AGR.getInstance().freshStart = false;
        SaveManager.getInstance().setBusy(false);
        this.manager.show(5, 0);
    }

    private static int currentDifficulty()
    {
        switch (AGR.getInstance().mode)
        {
        case 0: return 0;
        case 1: return 1;
        default: return 0;
        }
    }

    private static int continueChoice()
    {
        int d = AGR.getInstance().audio.settings.soundMode;
        if (d >= 2) return 0;
        return 1;
    }

    private void checkPendingDialog()
    {
        if (this.state2 == 0 && AGR.getInstance().pendingNotice)
        {
            AGR.getInstance().pendingNotice = false;
            this.enterState(9, 0);
        }
    }

    private void redrawFrame()
    {
        if (this.phase == 2) { Timer2.finish(this); }
        this.menu.invalidate();
        this.menu.paint(AGR.getInstance().screenImage.getGraphics());
        this.checkPendingDialog();
    }

    /**
     * Moves the selection. In the chapter and stage tables inputType is the
     * horizontal step and direction the vertical one.
     */
    private void processInput(int inputType, int direction, boolean wrapScroll)
    {
        if (!this.menu.active) { this.redrawFrame(); return; }

        if (inputType == 0 && this.state2 != 1 && this.state2 != 2)
        {
            this.menu.moveCursor(direction, wrapScroll);
            this.update();
            return;
        }

        int delta = inputType;
        if (this.state2 == 1)
        {
            if (inputType == 0) { delta = direction; }

            AGR.getInstance().progress.step(delta, true, true);

            this.fillItemRows(AGR.getInstance().progress.chapter);

            this.menu.scrollPage(2, delta);
            this.menu.scrollPage(3, delta);
            this.menu.scrollPage(4, delta);
            this.menu.scrollPage(6, delta);
            this.menu.scrollPage(9, delta);
            this.updateVisibleButtons();
            this.pendingSave = true;
        }
        else if (this.state2 == 2)
        {
            if (inputType == 0)
            {
                short currentLevel = AGR.getInstance().progress.chapter;
                short currentSub = AGR.getInstance().progress.stage;
                int oldTotal = AGR.getInstance().levelMap.getStageIndex(currentLevel, currentSub);

                if (currentSub != 1 && direction < 0)
                {
                    AGR.getInstance().progress.stage = 1;
                }
                else
                {
                    AGR.getInstance().progress.step(direction, true, true);
                }
                int newLevel = AGR.getInstance().progress.chapter;
                int newSub = AGR.getInstance().progress.stage;
                int newTotal = AGR.getInstance().levelMap.getStageIndex(newLevel, newSub);
                delta = newTotal - oldTotal;
            }
            else
            {
                AGR.getInstance().progress.stepStage(delta, true, true, true);
            }

            boolean reset = fillLevelRow(AGR.getInstance().progress.chapter, AGR.getInstance().progress.stage);

            if (reset)
            {
                this.menu.addFlags(0, 65536);
            }
            else
            {
                this.menu.removeFlags(0, 65536);
            }
            this.menu.scrollPage(2, delta);
            this.menu.scrollPage(3, delta);
            this.menu.scrollPage(7, delta);
            this.menu.scrollPage(11, delta);
            this.menu.scrollPage(13, delta);
            this.menu.scrollPage(10, delta);
            this.menu.scrollPage(12, delta);
            this.updateArrowVisibility();
            this.pendingSave = true;
        }

        this.menu.scrollPage(this.menu.getSelected(), delta);

        // Options screen: apply the changed value
        if (this.state2 == 3)
        {
            if (this.menu.getSelected() == 0)
            {
                int newState = this.menu.getValue(0, 1);
                int oldState = AGR.getInstance().audio.settings.soundMode;
                AGR.getInstance().audio.setMode(newState);

                if (newState == 0)
                {
                    AGR.getInstance().audio.halt();
                }
                else if (newState == 1)
                {
                    AGR.getInstance().audio.halt();
                    AGR.getInstance().audio.vibrate(29);
                }
                else
                {
                    if (oldState == 1) { AGR.getInstance().audio.restart(); }
                    if (this.isCancellable()) { this.showHint(); }
                }
                this.dirty = true;
                return;
            }
            if (this.menu.getSelected() == 1)
            {
                AGR.getInstance().audio.setVibration(this.menu.getValue(1, 1) > 0);
                this.dirty = true;
                return;
            }
            if (this.menu.getSelected() == 2)
            {
                AGR.getInstance().options.enabled = this.menu.getValue(2, 1) > 0;
                this.dirty = true;
            }
        }
    }

    /**
     * Routes key, pointer and system events.
     */
    final void handleEvent(int dir, int keyCode, int time)
    {
        switch (dir)
        {
        case 1: // key press
            switch (keyCode)
            {
            case 1:
            case 50: this.processInput(0, -1, true); return;
            case 2:
            case 56: this.processInput(0, 1, true); return;
            case 3:
            case 52: this.processInput(-1, 0, true); return;
            case 4:
            case 54: this.processInput(1, 0, true); return;
            case 5:
            case 53: this.handleSelect(); return;
            case 6:
            case 11:
                switch (this.state2)
                {
                case 0:
                    if (keyCode == 6) { AGR.getInstance().quit(); }
                    break;
                case 1: this.enterState(0, 0); break;
                case 2: this.enterState(1, 0); break;
                case 3: this.enterState(0, 1); break;
                case 4: this.enterState(0, 2); break;
                case 5: this.enterState(0, 3); break;
                case 6: this.enterStateQuiet(3, 3, false); break;
                case 7:
                case 9: this.enterStateQuiet(0, 0, false); break;
                case 8: this.enterStateQuiet(2, 0, false); break;
                case 10:
                    if (keyCode == 6) { AGR.getInstance().quit(); }
                    break;
                case 11: this.enterState(3, 4); break;
                case 12:
                    if (keyCode == 6) { AGR.getInstance().quit(); }
                    break;
                default: break;
                }
                return;
            default:
                return;
            }
        case 4:
            this.manager.cancel();
            if (this.menu != null)
            {
                this.menu.pause();
            }
            return;
        case 5:
            if (this.phase == 2) { Timer2.finish(this); }
            else if (this.isMenuState(this.state2))
            {
                // Rebuild the parent screen underneath, then the dialog again
                int savedState = this.state2;
                int savedCursor = this.menu.getSelected();
                if (isSetState(savedState))
                    this.setState(3, 3, false, false, false);
                else if (isListState(savedState))
                    this.setState(0, 0, false, false, false);
                else if (isConfirmState(savedState))
                    this.setState(2, 0, false, false, false);
                this.enterStateQuiet(savedState, savedCursor, false);
            }
            else
            {
                if (this.isCancellable()) { this.showHint(); }
                this.paint((Rect2)null);
                this.menu.repaint();
            }
            this.update();
            return;
        case 7: // pointer pressed
        {
            lastCursor = -1;
            lastState = -1;
            if (!this.menu.active) { this.redrawFrame(); return; }

            int[] out = new int[2];
            int type = this.menu.hitTest(keyCode, time, true,
                                       this.state2 == 1 || this.state2 == 2, out);
            int selected = this.menu.getSelected();
            switch (type)
            {
            case 3:
                this.processInput(out[0], 0, true);
                return;
            case 4:
                lastCursor = out[0];
                lastState = this.state2;

                if (this.state2 != 1 && this.state2 != 2)
                {
                    if (this.menu.isEnabled(out[0]))
                    {
                        boolean isFavHelp = this.state2 == 3 && (out[0] == 0 || out[0] == 1 || out[0] == 2);
                        if (out[0] != selected)
                        {
                            this.processInput(0, out[0] - selected, isFavHelp);
                            this.menu.paint(AGR.getInstance().screenImage.getGraphics());
                            AGR.getInstance().flushScreen();
                        }
                    }
                    return;
                }
                if (out[0] == 0 && out[1] < 0)
                {
                    return;
                }
                this.handleSelect();
                return;
            default:
                break;
            }
            return;
        }
        case 8: // pointer released
            if (this.menu.active
                    && this.state2 != 1 && this.state2 != 2
                    && this.lastCursor == this.menu.getSelected()
                    && this.lastState == this.state2)
            {
                this.handleSelect();
            }
            return;
        default:
            break;
        }
    }
}
