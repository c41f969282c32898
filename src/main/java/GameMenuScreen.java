/*
 * Runs a main-menu screen as a state machine of thirteen states (0 to 12): a main list, a chapter
 * browser, a stage browser with a map preview, options, two lists that open screens 6 and 8,
 * language and sound prompts, and four dialogs. setState throws away `menu` and rebuilds it for
 * the new state through the shared style builder, while the browsers bind the reusable char
 * buffers to table cells and refill those buffers in place as the player steps. handleEvent turns
 * key and pointer events into processInput (focus moves and value steps) or handleSelect
 * (activation and state changes). onEnter loads images and the saved-game summary and picks the
 * first state from previousScreenId, onTick drives either the entry transition or per-tick
 * rendering, and onExit writes pending settings and drops the loaded images.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen
 */
class GameMenuScreen extends BaseComponent
{
    // ── State ──────────────────────────────────────────────────────────
    private ItemList menu;
    /**
     * Current state id, 0 to 12; every paint, input and sound decision branches on it, and only
     * setState assigns it.
     */
    private int state;
    /**
     * Map preview for the stage browser; its map field is an ARGB pixel array that fillLevelRow
     * clears and redraws at three pixels per map cell.
     */
    private TileLayer preview = new TileLayer();

    /** Text buffers bound to the table cells */
    private final char[][] cellText;
    /**
     * Each buffer is handed to the list as cell content, and the step handlers later rewrite the
     * arrays with Util.copyString instead of rebuilding the list.
     */
    private final char[] nameText;
    /**
     * Digits of progress.totalScore, shown by the row from addScoreEntry; resetting progress
     * writes "0" and a terminating NUL here.
     */
    private final char[] scoreText;
    /**
     * Filled in onEnter with the saved chapter-stage summary; the state 7 dialog builds its own
     * text again from stats.
     */
    private final char[] savedGameText;
    /**
     * Message for the state 8 dialog, holding both the saved and the current chapter-stage.
     */
    private final char[] dialogText;
    /**
     * Unlock hint under the chapter or stage name, built from a singular or plural template.
     */
    private final char[] unlockText;

    /** Settings changed and must be saved */
    private boolean dirty;
    /** Selection changed and must be saved */
    private boolean pendingSave;

    /**
     * Top-left corner of the title sprite, computed by centerTitle and read by onPaint.
     */
    private int titleX;
    private int titleY;

    /** Sound played when the menu is shown */
    private int enterSound;

    /**
     * Loaded only when the viewport is at least 218 pixels high; onPaint and setState test the
     * same height before using it, so it may stay null on small screens.
     */
    private Sprite titleSprite;
    /**
     * Frame around the preview, loaded only on viewports at least 232 pixels high; otherwise the
     * preview uses a plain grid colour.
     */
    private Sprite previewFrame = null;
    /**
     * One background per index returned by levels.getBackground, loaded in onEnter and dropped in
     * onExit.
     */
    private final Sprite[] backgrounds = new Sprite[4];
    /**
     * Runs the delayed entry of a new list when setState is told to delay rendering; onTick polls
     * it while transitionState is 2.
     */
    private Viewport transition;

    /** Row and state of the last pointer press */
    private int lastCursor;
    /**
     * Pointer-press row and state, compared on release so a tap only selects if finger-up lands on
     * the same row in the same state.
     */
    private int lastState;

    // ── Constructor ───────────────────────────────────────────────────
    GameMenuScreen()
    {
        // Passes the shared screen manager to the base class; all image fields start null and are
        // filled in onEnter.
        super(2, AGR.getInstance().screenManager);
        this.menu = null;
        this.titleSprite = null;
        this.previewFrame = null;
        for (int i = 0; i < 4; i++) { this.backgrounds[i] = null; }
        this.dirty = false;
        this.pendingSave = false;
        // Five cells of ten chars each: the stage browser fills all five, the chapter browser only
        // the first three.
        this.cellText = new char[5][10];
        this.nameText = new char[75];
        this.scoreText = new char[10];
        this.savedGameText = new char[100];
        this.dialogText = new char[100];
        this.unlockText = new char[100];
        // Viewport used by setState when rendering is delayed.
        this.transition = new Viewport(16, 0, 16711935);
    }

    // ── Helpers ───────────────────────────────────────────────────────
    /**
     * Fills the text buffers with the data of one chapter.
     */
    private void fillItemRows(int lvl)
    {
        // Refills the chapter browser's buffers for chapter lvl; it writes through the shared
        // arrays only, so it can be called on every step without touching the list structure.
        LevelMap lm = AGR.getInstance().levels;
        StageProgress sp = AGR.getInstance().progress;

        int total = lm.getStageCount(lvl);
        // Number of stages still to clear before this chapter unlocks; zero means the chapter is
        // open.
        int locks = sp.getRemaining(lvl);

        String levelName;
        // A locked chapter shows string 10 in place of its real name.
        if (locks == 0)  { levelName = AGR.getInstance().levels.getChapterName(lvl); }
        else             { levelName = AGR.getInstance().stringTable.strings[10]; }

        // For example, chapter 3 named "Caves" becomes "3. Caves".
        Util.copyString(nameText, 0, new StringBuffer().append(lvl).append(". ").append(levelName).toString());

        // Difficulty
        AGR.getInstance().levels.loadChapter(lvl);
        String diffStr;
        switch (AGR.getInstance().levels.chapterInfo.difficulty)
        {
            case 0: diffStr = AGR.getInstance().stringTable.strings[81]; break;
            case 1: diffStr = AGR.getInstance().stringTable.strings[82]; break;
            case 2: diffStr = AGR.getInstance().stringTable.strings[83]; break;
            // An unknown difficulty leaves the cell blank rather than failing.
            default: diffStr = ""; break;
        }
        Util.copyString(cellText[0], 0, diffStr);

        // Stages tried over stages in the chapter, for example 4 tried of 12 gives "4/12"; the
        // next line does the same for solved stages.
        Util.copyString(cellText[1], 0, new StringBuffer().append(sp.countTried(lvl)).append("/").append(total).toString());

        Util.copyString(cellText[2], 0, new StringBuffer().append(sp.countSolved(lvl)).append("/").append(total).toString());

        // Info string
        String infoTemplate = (locks == 1) ? AGR.getInstance().stringTable.strings[61] : AGR.getInstance().stringTable.strings[62];
        // The first "%d" in the template is replaced with the remaining count, for example 3 gives
        // "... 3 ...".
        String text = Util.replaceFirst(infoTemplate, "%d", String.valueOf(locks));
        Util.copyString(unlockText, 0, text);
    }

    /**
     * Clears flag 4096 on up to three items; an index of -1 marks an unused slot and is skipped.
     */
    private void showItems(int item0, int item1, int item2)
    {
        if (item0 >= 0) this.menu.clearFlags(item0, 4096);
        if (item1 >= 0) this.menu.clearFlags(item1, 4096);
        if (item2 >= 0) this.menu.clearFlags(item2, 4096);
    }

    /**
     * While the current chapter still has stages to clear, items 4 and 7 get flag 4096 cleared;
     * once it is open, items 6 and 9 do.
     */
    private void updateVisibleButtons()
    {
        if (AGR.getInstance().progress.getCurrentRemaining() > 0)
        {
            showItems(4, 7, -1);
            return;
        }
        showItems(6, 9, -1);
    }

    /**
     * Fills the text buffers and the map preview of one stage.
     * Returns true if the stage is locked.
     */
    private boolean fillLevelRow(int lvl, int sublevel)
    {
        // Refills the stage browser's buffers and redraws the map preview for stage sublevel of
        // chapter lvl, and tells the caller whether the stage is locked so item 0 can be flagged.
        StageProgress sp = AGR.getInstance().progress;
        int locks = sp.getRemaining(lvl);

        // Locked follows the chapter's remaining count, not the stage itself, so every stage of a
        // locked chapter reports true.
        boolean locked = false;
        String levelName;
        if (locks == 0) { levelName = AGR.getInstance().levels.getStageName(lvl, sublevel); }
        else            { levelName = AGR.getInstance().stringTable.strings[10]; locked = true; }

        // For example, chapter 2 stage 5 named "Bridge" becomes "2-5. Bridge".
        Util.copyString(nameText, 0, new StringBuffer().append(lvl).append("-").append(sublevel).append(". ").append(levelName).toString());

        // The five cells hold best time, fewest moves, best score, tries and total play time, in
        // the same order the stage list binds them to items 7, 11, 13, 10 and 12.
        sp.formatBestTime(lvl, sublevel, cellText[0]);
        sp.formatFewestMoves(lvl, sublevel, cellText[1]);
        Util.copyString(cellText[2], 0, String.valueOf(sp.getBestScore(lvl, sublevel)));
        Util.copyString(cellText[3], 0, String.valueOf(sp.getTries(lvl, sublevel)));
        Util.formatTime(sp.getPlayTime(lvl, sublevel), false, 0, cellText[4]);

        // Singular template 64 when one stage remains, plural 65 otherwise.
        String infoTemplate = (locks == 1) ? AGR.getInstance().stringTable.strings[64] : AGR.getInstance().stringTable.strings[65];
        String text = Util.replaceFirst(infoTemplate, "%d", String.valueOf(locks));
        Util.copyString(unlockText, 0, text);

        int[] xy = new int[2];
        // Resizes the preview to this stage's dimensions before drawing, so each stage's preview
        // matches its own map size.
        AGR.getInstance().levels.getDimensions(lvl, sublevel, xy);
        this.preview.setSize(xy[0], xy[1]);
        // The stage's background index picks one of the four sprites loaded in onEnter.
        this.preview.setBackground(this.backgrounds[AGR.getInstance().levels.getBackground(lvl, sublevel)], 4);

        LevelMap lm = AGR.getInstance().levels;
        // loadStage fills stageInfo and decodeTiles fills tiles; both must run before the drawing
        // loop reads width, height and tiles.
        lm.loadStage(lvl, sublevel);
        lm.decodeTiles(lvl, sublevel);
        char[] cells = lm.tiles;
        int columns = lm.stageInfo.width;
        int rows = lm.stageInfo.height;

        // Clear the preview
        int[] tile = new int[9];
        // Zeroes every pixel over rows * cellSize scanlines of scanLength each, so anything left
        // from the previous stage disappears and undrawn pixels stay fully transparent.
        int height = this.preview.rows * this.preview.cellSize;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < this.preview.scanLength; x++)
            {
                this.preview.map[y * this.preview.scanLength + x] = 0;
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
                    // The tile code is mapped through CodeTable.previewFrames to a frame in the
                    // preview strip; a frame index of 0 or less draws nothing for that layer.
                    short index = CodeTable.previewFrames[cells[cell + layer]];
                    if (index > 0)
                    {
                        // Reads a 3x3 block from the preview image starting at x = index * 3, for
                        // example frame 5 reads columns 15 to 17.
                        lm.previewImage.resource.getRGB(tile, 0, 3, index * 3, 0, 3, 3);
                        for (int py = 0; py < 3; py++)
                        {
                            for (int px = 0; px < 3; px++)
                            {
                                int argb = tile[py * 3 + px];
                                // Only pixels with a nonzero alpha byte are copied, so transparent
                                // parts of layer 1 let layer 0 show through.
                                if ((argb & ~0xffffff) != 0)
                                {
                                    // Cell (row, col) lands at pixel (col*3 + px, row*3 + py), for
                                    // example row 2, col 4, py 1, px 0 writes pixel x=12, y=7.
                                    this.preview.map[(row * 3 + py) * this.preview.scanLength + col * 3 + px] = argb;
                                }
                            }
                        }
                    }
                }
                col++;
                cell += 2;
            }
        }
        return locked;
    }

    /**
     * Chooses which stage-browser items get flag 4096 cleared or set, based on four cases in
     * order: chapter still locked, stage never tried, tried but never won, won at least once.
     */
    private void updateArrowVisibility()
    {
        StageProgress sp = AGR.getInstance().progress;
        if (sp.getCurrentRemaining() > 0)
        {
            showItems(3, 8, -1);
            // Items 12 and 13 get flag 4096 set while the chapter is locked.
            this.menu.setFlags(12, 4096);
            this.menu.setFlags(13, 4096);
        }
        else if (sp.getTries(sp.currentLevel, sp.currentStage) == 0)
        {
            this.menu.clearFlags(5, 4096);
            // An untried stage clears the flag on item 5 and sets it on items 8 through 13.
            int[] hiddenItems = {8, 9, 10, 11, 12, 13};
            for (int i = 0; i < hiddenItems.length; i++) { this.menu.setFlags(hiddenItems[i], 4096); }
        }
        else if (sp.getWins(sp.currentLevel, sp.currentStage) == 0)
        {
            showItems(6, 10, 12);
        }
        else
        {
            showItems(7, 11, 13);
        }
    }

    /**
     * Centres the title sprite horizontally at the top of the screen.
     */
    private void centerTitle()
    {
        int w = this.titleSprite.getWidth();
        // For example, a screen 240 wide starting at 0 with a 100-pixel sprite gives titleX = 70;
        // titleY sits 4 pixels below the top.
        this.titleX = AGR.getInstance().screenBounds.left + (AGR.getInstance().screenBounds.width - w) / 2;
        this.titleY = AGR.getInstance().screenBounds.top + 4;
    }

    /**
     * Appends the total-score row, labelled with string 54 and showing scoreText.
     */
    private void addScoreEntry(int code, int blueOffset, int itemStyle)
    {
        this.menu.addRow(code, null);
        this.menu.addObjectItem(0, AGR.getInstance().stringTable.strings[54]);
        this.menu.addObjectItem(512, this.scoreText);
    }

    /**
     * Builds the stage table.
     */
    private void buildMenu(boolean trans)
    {
        // Builds the stage browser (state 2): a fixed set of labelled rows, then one option per
        // stage on each item in entryItems, then the current stage's values and the score row.
        StageProgress sp = AGR.getInstance().progress;
        int lvl = sp.currentLevel;
        int stage = sp.currentStage;
        int totalLevels = AGR.getInstance().levels.sectionCount;
        int[] size = new int[2];
        String lbl = null;
        int titleStyle = 7;
        // Items that carry one option per stage; selectEntry and stepLastEntry use the same
        // indexes to keep them in step with the current stage.
        int[] entryItems = {0, 2, 3, 7, 11, 13, 10, 12};
        // Screens at least 212 pixels high get string 34 as the list header and title style 0;
        // shorter screens get no header.
        if (AGR.getInstance().viewport.height >= 212)
        {
            lbl = AGR.getInstance().stringTable.strings[34];
            titleStyle = 0;
        }

        this.menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, lbl, 7, titleStyle, 7, 4, 7, 3072, true);
        AGR.getInstance().styles.addTail(this.menu, 2, 13, 7);

        this.menu.setVerticalPadding(8, 8, 4, 0, 8, 8, 0);
        // Capacity is set from levels.entryCount before any options are added.
        this.menu.setCapacity(15, 0, AGR.getInstance().levels.entryCount);
        AGR.getInstance().styles.addRow(this.menu, 0);
        this.menu.addChoice(256);
        AGR.getInstance().styles.addRow(this.menu, 0);
        this.menu.addIntegerItem(16711935, 4);
        AGR.getInstance().styles.addRow(this.menu, 32769);
        this.menu.addChoice(256);
        AGR.getInstance().styles.addRow(this.menu, 32769);
        this.menu.addChoice(256);
        AGR.getInstance().styles.addTextRow(this.menu, 40961, 7, 256, AGR.getInstance().stringTable.strings[69]);
        AGR.getInstance().styles.addTextRow(this.menu, 40961, 7, 256, AGR.getInstance().stringTable.strings[59]);
        AGR.getInstance().styles.addTextRow(this.menu, 40961, 7, 256, AGR.getInstance().stringTable.strings[60]);
        AGR.getInstance().styles.addTextRow(this.menu, 41217, 7, 0, AGR.getInstance().stringTable.strings[36]);
        // Separator
        this.menu.addChoice(512);
        AGR.getInstance().styles.addTextRow(this.menu, 32769, 7, 256, AGR.getInstance().stringTable.strings[66]);
        AGR.getInstance().styles.addTextRow(this.menu, 40961, 7, 256, AGR.getInstance().stringTable.strings[70]);
        AGR.getInstance().styles.addTextRow(this.menu, 41217, 7, 0, AGR.getInstance().stringTable.strings[43]);
        // Separator
        this.menu.addChoice(512);
        AGR.getInstance().styles.addTextRow(this.menu, 41217, 7, 0, AGR.getInstance().stringTable.strings[37]);
        // Separator
        this.menu.addChoice(512);
        AGR.getInstance().styles.addTextRow(this.menu, 33025, 7, 0, AGR.getInstance().stringTable.strings[46]);
        // Separator
        this.menu.addChoice(512);
        AGR.getInstance().styles.addTextRow(this.menu, 41217, 7, 0, AGR.getInstance().stringTable.strings[38]);
        // Separator
        this.menu.addChoice(512);

        // Dimensions for chapter -1, stage -1 size the preview for the first entry so the layout
        // reserves room for the largest map.
        AGR.getInstance().levels.getDimensions(-1, -1, size);
        // Walks every stage of every chapter in order, so option n of each item belongs to the nth
        // stage, matching levels.getStageIndex.
        for (int chapter = 1; chapter <= totalLevels; chapter++)
        {
            for (int sub = 1; sub <= AGR.getInstance().levels.getStageCount(chapter); sub++)
            {
                // Only the first stage creates real entries; they are filled with the widest name
                // for the current language and large placeholder numbers so layout sizes each
                // column for its longest content.
                if (chapter == 1 && sub == 1)
                {
                    this.preview.setSize(size[0], size[1]);

                    // Widest values, so the table is laid out for its largest content
                    int language = AGR.getInstance().language;
                    lbl = AGR.getInstance().levels.getStageName(AGR.getInstance().widestStageChapter[language], AGR.getInstance().widestStage[language]);
                    Util.copyString(nameText, 0, new StringBuffer().append(AGR.getInstance().widestStageChapter[language]).append("-").append(AGR.getInstance().widestStage[language]).append(". ").append(lbl).toString());

                    Util.formatTime(0, false, 1, cellText[0]);
                    Util.copyString(cellText[1], 0, String.valueOf(999));
                    Util.copyString(cellText[2], 0, String.valueOf(65535));
                    Util.copyString(cellText[3], 0, String.valueOf(999));
                    Util.formatTime(35999, false, 0, cellText[4]);

                    // Uses the plural template 65 with the remaining count of the last chapter,
                    // again to reserve width.
                    String text = Util.replaceFirst(AGR.getInstance().stringTable.strings[65], "%d",
                            String.valueOf(AGR.getInstance().progress.getRemaining(AGR.getInstance().levels.sectionCount)));
                    Util.copyString(unlockText, 0, text);

                    this.menu.addEntryWith(0, 1312, this.preview);
                    this.menu.addEntryFull(2, 256, nameText, 0, -1, null, CodeTable.stageTitleStyle);
                    this.menu.addEntry(3, 256, unlockText);
                    this.menu.addEntry(7, 512, this.cellText[0]);
                    this.menu.addEntry(11, 512, this.cellText[1]);
                    this.menu.addEntry(13, 512, this.cellText[2]);
                    this.menu.addEntry(10, 512, this.cellText[3]);
                    this.menu.addEntry(12, 512, this.cellText[4]);
                }
                else
                {
                    // Each later stage repeats the last option of each item, adding one more slot
                    // without new content.
                    for (int j = 0; j < entryItems.length; j++)
                    {
                        this.menu.repeatLastOption(entryItems[j]);
                    }
                }
            }
        }

        // Apply level selection
        boolean locked = fillLevelRow(lvl, stage);

        int stageIndex = AGR.getInstance().levels.getStageIndex(lvl, stage);
        // Item 0 and every other entry item are pointed at the current stage's flat index.
        this.menu.selectEntry(0, stageIndex);
        // Flag 65536 on item 0 marks the current stage as locked; handleSelect refuses to start a
        // stage while its chapter has stages remaining.
        if (locked) this.menu.setFirstChoiceFlags(0, 65536);
        else        this.menu.clearFirstChoiceFlags(0, 65536);

        for (int j = 1; j < entryItems.length; j++)
        {
            this.menu.selectEntry(entryItems[j], stageIndex);
        }
        updateArrowVisibility();

        // The score row comes last, after all stage entries.
        addScoreEntry(33025, 0, 512);

        // Layout must run before slideItems so the slide starts from the final positions.
        this.menu.layout();
        if (trans) { StyleBuilder.slideItems(this.menu, 2, true, true, 2, -1); }
    }

    /**
     * Lays out the list and, when trans is true, slides all rows and then items from offset 3.
     */
    private void finishMenu(boolean trans)
    {
        this.menu.layout();
        if (trans) { AGR.getInstance().styles.slideAll(this.menu, 4); StyleBuilder.slideItems(this.menu, 3, false, true, 0, -1); }
    }

    /**
     * Builds a one-column list headed by string headerKey, with one text row per key in the first
     * count entries of itemKeys.
     */
    private void buildOptionList(int headerKey, int[] itemKeys, int count, int itemStyle, boolean trans)
    {
        this.menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 1, AGR.getInstance().stringTable.strings[headerKey], 7, 0, 7, 7, 0, 0, true);
        this.menu.setSpacing(8, 8, 4, 0);
        for (int i = 0; i < count; i++)
        {
            AGR.getInstance().styles.addTextRow(this.menu, 0, 7, 256, AGR.getInstance().stringTable.strings[itemKeys[i]]);
        }
        finishMenu(trans);
    }

    /**
     * Builds a dialog list whose buttons depend on buttonSet: 0 for the reset confirmation, 2 for
     * the save-error notice, 3 for the resume prompt, 4 for the choice between the current stage
     * and the saved one, and anything else for a single button.
     */
    private void buildDialog(Object text, int buttonSet)
    {
        int focus = 7;
        int rowMode = 0;
        // A dialog with message text and an ordinary button set gets focus mode 0 and row mode 8;
        // sets 3 and 4 keep the defaults even with text.
        if (text != null && buttonSet != 3 && buttonSet != 4)
        {
            focus = 0;
            rowMode = 8;
        }
        this.menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 1, text, 1, focus, 7, 7, 7, rowMode, true);
        this.menu.setCellMetrics(1, 5, 6);

        String item0, item1 = null, item2 = null;
        int item0Style = 0;
        switch (buttonSet)
        {
        // Button order must match handleSelect: in state 6, index 0 resets progress and index 1
        // cancels.
        case 0: item0 = AGR.getInstance().stringTable.strings[26]; item1 = AGR.getInstance().stringTable.strings[13]; break;
        case 2: item0 = AGR.getInstance().stringTable.strings[9]; item1 = AGR.getInstance().stringTable.strings[16]; item0Style = 32769; this.menu.addLayoutFlags(6291456); break;
        case 3:
            // For example, a save at chapter 2 stage 4 labels the first button string 56 followed
            // by " 2-4"; the buttons are resume, start over, and back.
            item0 = new StringBuffer().append(AGR.getInstance().stringTable.strings[56]).append(" ").append(AGR.getInstance().stats.getLevel()).append("-").append(AGR.getInstance().stats.getStage()).toString();
            item1 = AGR.getInstance().stringTable.strings[116];
            item2 = AGR.getInstance().stringTable.strings[102];
            break;
        case 4:
            // First button plays the selected stage, second resumes the saved one, third goes
            // back, matching handleSelect state 8.
            item0 = new StringBuffer().append(AGR.getInstance().stringTable.strings[115]).append(" ").append(AGR.getInstance().progress.currentLevel).append("-").append(AGR.getInstance().progress.currentStage).toString();
            item1 = new StringBuffer().append(AGR.getInstance().stringTable.strings[56]).append(" ").append(AGR.getInstance().stats.getLevel()).append("-").append(AGR.getInstance().stats.getStage()).toString();
            item2 = AGR.getInstance().stringTable.strings[102];
            break;
        default: item0 = AGR.getInstance().stringTable.strings[16]; break;
        }
        // Null labels are skipped, so the default set adds only one row.
        if (item0 != null) { AGR.getInstance().styles.addTextRow(this.menu, item0Style, 7, 256, item0); }
        if (item1 != null) { AGR.getInstance().styles.addTextRow(this.menu, 0, 7, 256, item1); }
        if (item2 != null) { AGR.getInstance().styles.addTextRow(this.menu, 0, 7, 256, item2); }
        this.menu.layout();
    }

    //  ══════════════════════════════════════════════════════════════════════
    //  ENTRY / EXIT
    //  ══════════════════════════════════════════════════════════════════════
    final void onEnter(int code)
    {
        // Returning from screen 9 skips the splash redraw, image loading and saved-game check, and
        // instead honours the entry code for the language or sound prompt.
        super.onEnter(code);
        if (AGR.getInstance().previousScreenId != 1 && AGR.getInstance().previousScreenId != 9)
        {
            // Draws sprite 121 over the whole screen unless the previous screen was 1 or 9.
            Sprite.drawFull(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds, false);
        }
        // Main-menu lists use sound 37; setState switches to 38 for the browsers and state 8.
        this.enterSound = 37;
        AGR.getInstance().setScene(208);

        if (AGR.getInstance().previousScreenId != 9)
        {
            int[] xy = new int[2];

            // The preview image must be loaded here because fillLevelRow reads pixels from it with
            // getRGB.
            AGR.getInstance().levels.previewImage.load();

            // Height thresholds: 218 pixels or more shows the title sprite, and 232 or more adds a
            // frame around the preview.
            if (AGR.getInstance().viewport.height >= 218)
            {
                this.titleSprite = Sprite.loadScaled(124, 1, 1);
                centerTitle();
            }

            for (int i = 0; i < 4; i++) { this.backgrounds[i] = Sprite.load(i, 1); }

            AGR.getInstance().levels.getDimensions(-1, -1, xy);
            if (AGR.getInstance().viewport.height >= 232)
            {
                this.previewFrame = Sprite.load(118, 8);
                this.preview.init(xy[0], xy[1], 12, 2, 3, this.previewFrame, 4, null, 0);
            }
            else
            {
                this.preview.init(xy[0], xy[1], 2, 2, 3, new Integer(CodeTable.gridColor), 0, null, 0);
            }
            // Total score is written once per entry; only the progress reset in state 6 changes it
            // later.
            Util.copyString(this.scoreText, 0, String.valueOf(AGR.getInstance().progress.totalScore));
        }

        // The saved-game check runs between setKeepSavedGame(true) and setKeepSavedGame(false).
        SaveManager.getInstance().setKeepSavedGame(true);
        if (AGR.getInstance().previousScreenId != 9 && SaveManager.getInstance().hasSavedGame(true))
        {
            // If the saved stats cannot be loaded, the save is deleted so the menu never offers to
            // resume it.
            if (!AGR.getInstance().stats.load())
            {
                SaveManager.getInstance().clearSavedGame();
            }
            else
            {
                // For example, a save at chapter 3 stage 7 turns "%d-%d" in string 55 into "3-7".
                String savedText = Util.replaceFirst(AGR.getInstance().stringTable.strings[55], "%d-%d",
                        new StringBuffer().append(AGR.getInstance().stats.getLevel()).append("-").append(AGR.getInstance().stats.getStage()).toString());
                Util.copyString(this.savedGameText, 0, savedText);
            }
            // stats is reset after reading so only the summary text survives; loadSavedGame
            // reloads it when the player resumes.
            AGR.getInstance().stats.reset();
        }
        SaveManager.getInstance().setKeepSavedGame(false);

        this.state = 0;

        int previous = AGR.getInstance().previousScreenId;
        // Coming back from screens 3, 4, 5 or 7 reopens the stage browser; from 6 or 8 the list
        // that opened it, focused on the last choice; from 9 the entry code picks the language
        // prompt (10), the sound prompt (12) or the main menu.
        if (previous != 3 && previous != 4 && previous != 7 && previous != 5)
        {
            if (previous == 6)
            {
                enterState(4, AGR.getInstance().lastMenuChoice);
            }
            else if (previous == 8)
            {
                enterState(5, AGR.getInstance().lastMenuChoice);
            }
            else if (previous == 9)
            {
                if (code == 10) { enterState(10, currentLanguage()); }
                else if (code == 12) { enterState(12, soundChoice()); }
                else { enterState(0, AGR.getInstance().lastMenuChoice); }
            }
            else
            {
                enterStateWithFlags(0, AGR.getInstance().lastMenuChoice, true, true);
            }
        }
        else
        {
            // The stage browser entry is delayed through the transition except when returning from
            // screen 4.
            enterStateWithFlags(2, 0, true, previous != 4);
        }

        // Ticks once right away so the first frame appears without waiting for the game loop.
        this.onTick();
    }

    /**
     * Writes settings if either dirty or pendingSave is set, clears both, and releases images and
     * lists so the next onEnter starts fresh.
     */
    final void onExit(int code)
    {
        if (this.dirty || this.pendingSave) { SaveManager.getInstance().saveSettings(); this.dirty = false; this.pendingSave = false; }
        if (code == 5) { AGR.getInstance().audioPlayer.release(false); }
        this.manager.cancelTimeout();

        // The scene is cleared only when the app is exiting or the exit code is 5 or 0.
        if (AGR.getInstance().exiting || code == 5 || code == 0)
        {
            AGR.getInstance().clearScene();
        }
        if (AGR.getInstance().styles != null) { AGR.getInstance().styles.clearCaches(true); }

        this.menu = null;
        if (AGR.getInstance().levels != null)
        {
            LevelMap lm = AGR.getInstance().levels;
            // Dropping the preview image and marking it unloaded makes the next onEnter load it
            // again.
            lm.previewImage.resource = null;
            lm.previewImage.loaded = false;
            this.preview.clear();
        }
        this.titleSprite = null;
        this.previewFrame = null;
        for (int i = 0; i < 4; i++) { this.backgrounds[i] = null; }

        super.onExit(code);
    }

    /**
     * States 6 to 9 are dialogs; isDialogState groups them for painting and resume handling.
     */
    private static boolean isListState(int s) { return s == 7 || s == 9; }
    private static boolean isSetState(int s) { return s == 6; }
    private static boolean isConfirmState(int s) { return s == 8; }
    private boolean isDialogState(int s)
    {
        return isListState(s) || isSetState(s) || isConfirmState(s);
    }

    // ══════════════════════════════════════════════════════════════════════
    // RENDERING
    // ══════════════════════════════════════════════════════════════════════
    final void onPaint(Rect2 clipRect)
    {
        // Non-dialog states repaint the scene and, on the main list with a tall screen, the title
        // sprite; dialog states draw a checker pattern instead, so the dialog appears over the
        // frame left from the parent list.
        if (!isDialogState(this.state))
        {
            AGR.getInstance().renderer.paint(
                AGR.getInstance().canvas.getGraphics(),
                null,
                0,
                0
            );

            if (this.state == 0 && AGR.getInstance().viewport.height >= 218)
            {
                Rect2 titleRect = new Rect2(this.titleX, this.titleY, this.titleSprite.getWidth(), this.titleSprite.getHeight());
                this.titleSprite.paint(AGR.getInstance().canvas.getGraphics(), 0, titleRect, null, null);
            }
        }
        else
        {
            Util.drawCheckers(AGR.getInstance().canvas.getGraphics(), AGR.getInstance().screenBounds, null);
        }

        // menu may still be null before the first setState.
        if (this.menu != null)
        {
            this.menu.paint(AGR.getInstance().canvas.getGraphics(), true, null);
        }
    }

    /**
     * The startup language (10) and sound (12) prompts are not cancellable: no enter sound plays,
     * and the back key can only quit from them.
     */
    private boolean isCancellable()
    {
        return this.state != 12 && this.state != 10;
    }

    /**
     * Plays the state's entry sound once, at priority 1.
     */
    private void playEnterSound()
    {
        AGR.getInstance().audioPlayer.playWith(this.enterSound, 1, false);
    }

    // ══════════════════════════════════════════════════════════════════════
    // STATE TRANSITIONS
    // ══════════════════════════════════════════════════════════════════════
    private void refresh(boolean force)
    {
        // Runs once the list is on screen: plays the entry sound, tells the list it was entered
        // again when force is true, and starts its timer.
        if (isCancellable()) { playEnterSound(); }
        if (force) { this.menu.notifyLeave(false); }
        this.menu.startTimer();
    }

    /**
     * Immediate state change with slide-in animation and no delayed render.
     */
    private void enterState(int newState, int focus)
    {
        setState(newState, focus, true, false, true);
    }

    /**
     * Immediate state change without slide animation, used when going back from dialogs.
     */
    private void enterStateQuiet(int newState, int focus, boolean force)
    {
        setState(newState, focus, false, false, true);
    }

    /**
     * Passes force as delayRender, so a true force runs the Viewport transition before the list
     * becomes active.
     */
    private void enterStateWithFlags(int newState, int focus, boolean transition, boolean force)
    {
        setState(newState, focus, true, force, true);
    }

    /**
     * Central state switch. It sets the soft keys, freezes the old list if a dialog is opening,
     * saves dirty settings, builds the new list, applies focus, and then either starts the delayed
     * transition or paints at once.
     */
    private void setState(int newState, int focus, boolean transition, boolean delayRender, boolean flushInput)
    {
        // States 0, 10 and 12 show string 110 on the first soft key, all others string 105.
        if (newState != 0 && newState != 12 && newState != 10)
        {
            AGR.getInstance().softKeyPanel.setSlots(AGR.getInstance().stringTable.strings[105], 6, AGR.getInstance().stringTable.strings[106], 5);
        }
        else
        {
            AGR.getInstance().softKeyPanel.setSlots(AGR.getInstance().stringTable.strings[110], 6, AGR.getInstance().stringTable.strings[106], 5);
        }

        // When going from a normal state to a dialog, the old list is dispatched twice and its
        // repaint regions are dropped before menu is replaced, so the parent image stays on screen
        // under the dialog.
        if (!this.isDialogState(this.state) && this.isDialogState(newState))
        {
            Graphics graphics = AGR.getInstance().canvas.getGraphics();
            this.menu.context.dispatchAll(2, false, false, 1, 0, 0, null, null, null);
            this.menu.context.dispatchAll(4, false, false, 0, 0, 0, graphics, null, null);
            this.menu.context.repaintRegions.removeAllElements();
        }
        // Dirty settings are written on every state change so leaving the options list saves them.
        if (this.dirty) { SaveManager.getInstance().saveSettings(); this.dirty = false; }

        this.state = newState;
        switch (this.state)
        {
        case 0:
        {
            String lbl = null;
            int titleStyle = 7;
            // Row order must match handleSelect state 0: play, options, the state 4 list, the
            // state 5 list, quit.
            int[] itemMap = {57, 17, 28, 5, 3};
            // Short screens show string 101 as a text header because the title sprite is not drawn
            // there.
            if (AGR.getInstance().viewport.height < 218)
            {
                lbl = AGR.getInstance().stringTable.strings[101];
                titleStyle = 0;
            }
            this.menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 1, lbl, 7, titleStyle, 7, 7, 0, 0, true);
            this.menu.setSpacing(8, 8, lbl == null ? 0 : 4, 0);
            for (int i = 0; i < itemMap.length; i++)
            {
                AGR.getInstance().styles.addRow(this.menu, 0);
                this.menu.addObjectItem(256, AGR.getInstance().stringTable.strings[itemMap[i]]);
            }
            // On tall screens the list is placed below the title; for example, a screen from 0 to
            // 320 with a 60-pixel title gives a list from 64 that is 256 high.
            if (AGR.getInstance().viewport.height >= 218)
            {
                if (this.titleSprite == null) { this.titleSprite = Sprite.loadScaled(124, 1, 1); centerTitle(); }
                // Keep the list below the title sprite
                Rect2 listRect = new Rect2(AGR.getInstance().screenBounds);
                int titleHeight = this.titleSprite.getHeight();
                listRect.set(listRect.left, listRect.top + 4 + titleHeight, listRect.width, listRect.height - (titleHeight + 4));
                this.menu.setPlacement(1, 1, listRect);
            }
            finishMenu(transition);
        }
        break;
        case 1:
        {
            // Chapter browser: one sprite option per chapter on item 0, and five text items that
            // step together with it.
            int lvl = AGR.getInstance().progress.currentLevel;
            int totalLevels = AGR.getInstance().levels.sectionCount;
            int[] tailItems = {0, 2, 3, 4, 6, 9};
            this.menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, AGR.getInstance().stringTable.strings[33], 7, 0, 7, 4, 7, 3072, true);
            AGR.getInstance().styles.addTail(this.menu, 2, 9, 7);

            this.menu.setVerticalPadding(8, 8, 4, 0, 8, 8, 0);
            AGR.getInstance().styles.addRow(this.menu, 0);
            this.menu.addChoice(256);
            AGR.getInstance().styles.addRow(this.menu, 0);
            this.menu.addIntegerItem(16711935, 4);
            AGR.getInstance().styles.addRow(this.menu, 32769);
            this.menu.addChoice(256);
            AGR.getInstance().styles.addTextRow(this.menu, 33025, 7, 0, AGR.getInstance().stringTable.strings[58]);
            this.menu.addChoice(512);
            AGR.getInstance().styles.addRow(this.menu, 32769);
            this.menu.addChoice(256);
            AGR.getInstance().styles.addTextRow(this.menu, 40961, 7, 256, AGR.getInstance().stringTable.strings[67]);
            AGR.getInstance().styles.addTextRow(this.menu, 41217, 7, 0, AGR.getInstance().stringTable.strings[49]);
            this.menu.addChoice(512);
            AGR.getInstance().styles.addTextRow(this.menu, 32769, 7, 256, AGR.getInstance().stringTable.strings[63]);
            AGR.getInstance().styles.addTextRow(this.menu, 40961, 7, 256, AGR.getInstance().stringTable.strings[68]);
            AGR.getInstance().styles.addTextRow(this.menu, 41217, 7, 0, AGR.getInstance().stringTable.strings[50]);
            this.menu.addChoice(512);
            // Chapter i uses sprite content id i + 96, for example chapter 3 uses 99, and flag
            // 65536 is added while the chapter is locked.
            for (int i = 1; i <= totalLevels; i++)
            {
                // One letter cell per chapter, disabled while the chapter is locked
                int lockFlag = (AGR.getInstance().progress.getRemaining(i) > 0) ? 65536 : 0;
                LayerNode cell = new LayerNode();
                cell.setSpriteContent(i + 97 - 1, 1, 1, 0x100504 | lockFlag);
                // Each chapter sprite is added to item 0 at the index of its last child.
                this.menu.addOption(0, this.menu.getItem(0).children.size() - 1, cell);

                // As in buildMenu, the first chapter gets real entries filled with the widest name
                // and difficulty for the language so layout reserves enough width.
                if (i == 1)
                {
                    int language = AGR.getInstance().language;
                    String levelName = AGR.getInstance().levels.getChapterName(AGR.getInstance().widestChapter[language]);
                    Util.copyString(nameText, 0, new StringBuffer().append(AGR.getInstance().widestChapter[language]).append(". ").append(levelName).toString());
                    Util.copyString(cellText[0], 0, AGR.getInstance().stringTable.strings[AGR.getInstance().widestDifficultyText[language]]);
                    Util.copyString(cellText[1], 0, "0/0");
                    Util.copyString(cellText[2], 0, "0/0");
                    String infoTemplate = AGR.getInstance().stringTable.strings[62];
                    Util.copyString(unlockText, 0, Util.replaceFirst(infoTemplate, "%d",
                            String.valueOf(AGR.getInstance().progress.getRemaining(AGR.getInstance().levels.sectionCount))));
                    this.menu.addEntryFull(2, 256, this.nameText, 0, -1, null, CodeTable.chapterTitleStyle);
                    this.menu.addEntry(3, 512, this.cellText[0]);
                    this.menu.addEntry(4, 256, this.unlockText);
                    this.menu.addEntry(6, 512, this.cellText[1]);
                    this.menu.addEntry(9, 512, this.cellText[2]);
                }
                else
                {
                    // Starts at index 1 because item 0 already got its own option for this chapter
                    // above.
                    for (int j = 1; j < tailItems.length; j++)
                    {
                        this.menu.repeatLastOption(tailItems[j]);
                    }
                }
            }

            // Real values replace the placeholders, and every item is pointed at option lvl - 1
            // because chapters count from 1.
            this.fillItemRows(lvl);
            for (int j = 0; j < tailItems.length; j++)
            {
                this.menu.selectEntry(tailItems[j], lvl - 1);
            }
            this.updateVisibleButtons();

            this.addScoreEntry(33025, 0, 512);
            this.menu.layout();
            if (transition) { StyleBuilder.slideItems(this.menu, 2, true, true, 2, -1); }
        }
        break;
        case 2:
            buildMenu(transition);
            break;
        case 3:
            this.menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 1, AGR.getInstance().stringTable.strings[17], 7, 0, 7, 7, 0, 512, true);
            this.menu.setSpacing(8, 8, 4, 0);
            // Options rows, in the order handleSelect state 3 expects: sound mode, ask for sound,
            // tips, reset progress, language, back.
            this.menu.setCellMetrics(1, 9, 6);
            AGR.getInstance().addSoundOption(this.menu, 256, 0, 512, 512);
            AGR.getInstance().addAskSoundOption(this.menu, 256, 0, 512, 512);
            AGR.getInstance().addTipsOption(this.menu, 256, 0, 512, 512);
            // The reset row gets style 1 when there is no progress to reset.
            AGR.getInstance().styles.addTextRow(this.menu, AGR.getInstance().progress.isEmpty() ? 1 : 0, 7, 256, AGR.getInstance().stringTable.strings[35]);
            AGR.getInstance().styles.addTextRow(this.menu, 0, 7, 256, AGR.getInstance().stringTable.strings[84]);
            AGR.getInstance().styles.addTextRow(this.menu, 0, 7, 256, AGR.getInstance().stringTable.strings[102]);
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
            buildDialog(AGR.getInstance().stringTable.strings[35], 0);
            break;
        case 7:
            buildDialog(Util.replaceFirst(AGR.getInstance().stringTable.strings[55], "%d-%d",
                    new StringBuffer().append(AGR.getInstance().stats.getLevel()).append("-").append(AGR.getInstance().stats.getStage()).toString()), 3);
            break;
        case 8:
        {
            String msg = Util.replaceFirst(
                    Util.replaceFirst(AGR.getInstance().stringTable.strings[114], "%d-%d1",
                            new StringBuffer().append(AGR.getInstance().stats.getLevel()).append("-").append(AGR.getInstance().stats.getStage()).toString()),
                    "%d-%d2",
                    new StringBuffer().append(AGR.getInstance().progress.currentLevel).append("-").append(AGR.getInstance().progress.currentStage).toString());
            Util.copyString(this.dialogText, 0, msg);
            buildDialog(this.dialogText, 4);
        }
        break;
        case 9:
            buildDialog(null, 2);
            break;
        // State 10 is the startup language prompt and 11 the one opened from options; they share a
        // list and differ only in where selection and back lead.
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
        // A negative focus leaves the list's own default focus.
        if (focus >= 0)
        {
            this.menu.setFocusIndex(focus, flushInput);
        }
        // The browsers and the state 8 dialog use sound 38; every other state uses 37.
        this.enterSound = (this.state != 1 && this.state != 2 && this.state != 8) ? 37 : 38;
        // Delayed entry: the list is told it was entered, the transition runs, and onTick polls it
        // while transitionState is 2; onTransitionEnd then calls refresh(true).
        if (delayRender)
        {
            this.menu.notifyEnter();
            this.transition.run(AGR.getInstance(), this);
            this.transitionState = 2;
            return;
        }
        // Immediate entry: state 3 means onTick renders every tick from now on.
        this.transitionState = 3;
        this.onPaint(null);
        AGR.getInstance().repaint();
        this.refresh(false);
    }

    final void onTransitionEnd()
    {
        this.refresh(true);
    }

    /**
     * Does nothing while the app exits. In state 2 the transition reports the next idle delay; in
     * state 3 the list renders and the loop ticks every 25 ms.
     */
    final void onTick()
    {
        if (AGR.getInstance().exiting) { return; }
        if (this.transitionState == 2)
        {
            AGR.getInstance().gameLoop.idleDelay = this.transition.tryPerform(this);
        }
        if (this.transitionState == 3)
        {
            this.menu.render(AGR.getInstance().canvas.getGraphics());
            AGR.getInstance().repaint();
            // A pending save-error dialog is only opened once the list has finished animating.
            if (this.menu.active) { this.checkPendingDialog(); }
            AGR.getInstance().gameLoop.idleDelay = 25;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // INPUT
    // ══════════════════════════════════════════════════════════════════════
    private void handleSelect()
    {
        // While the list is still animating, a select press finishes the animation and redraws
        // instead of acting.
        if (!this.menu.active) { this.redrawFrame(); return; }
        int itemId;
        switch (this.state)
        {
        case 0:
            itemId = this.menu.getFocusIndex();
            // lastMenuChoice lets onEnter refocus this row when the player returns from another
            // screen.
            AGR.getInstance().lastMenuChoice = itemId;
            switch (itemId)
            {
            case 0:
                // With a saved game the resume dialog opens first; otherwise the chapter browser.
                if (SaveManager.getInstance().hasSavedGame(false))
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
            switch (this.menu.getFocusIndex())
            {
            case 0: this.enterState(2, 0); return;
            default: return;
            }
        case 2:
            switch (this.menu.getFocusIndex())
            {
            case 0:
                // A stage only starts when its chapter has no stages remaining; with a saved game
                // the player must first choose between it and the selected stage.
                if (AGR.getInstance().progress.getCurrentRemaining() == 0)
                {
                    if (SaveManager.getInstance().hasSavedGame(false))
                        this.enterState(8, 0);
                    else
                        this.startGame();
                }
                return;
            default: return;
            }
        case 3:
            switch (this.menu.getFocusIndex())
            {
            case 0:
            case 1:
            // Selecting a toggle row steps its value as if right were pressed.
            case 2: this.processInput(1, 0, true); break;
            case 3: this.enterState(6, 1); break;
            case 4: this.enterState(11, currentLanguage()); break;
            case 5: this.enterState(0, 1); return;
            default: return;
            }
            break;
        case 4:
            itemId = this.menu.getFocusIndex();
            AGR.getInstance().lastMenuChoice = itemId;
            switch (itemId)
            {
            case 0:
            case 1:
            case 2:
            // Rows 0 to 3 open screen 6 with the row index as its code.
            case 3: this.manager.setScreen(6, itemId); break;
            case 4: this.enterState(0, 2); return;
            default: return;
            }
            break;
        case 5:
            itemId = this.menu.getFocusIndex();
            AGR.getInstance().lastMenuChoice = itemId;
            switch (itemId)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            // Rows 0 to 4 open screen 8 with the row index as its code.
            case 4: this.manager.setScreen(8, itemId); break;
            case 5: this.enterState(0, 3); return;
            default: return;
            }
            break;
        case 6:
            switch (this.menu.getFocusIndex())
            {
            case 0:
                // Confirming the reset deletes any saved game, resets progress and sets the score
                // text to "0"; both buttons return to options focused on the reset row.
                if (SaveManager.getInstance().hasSavedGame(false))
                {
                    SaveManager.getInstance().clearSavedGame();
                }
                AGR.getInstance().progress.reset();
                this.scoreText[0] = '0';
                this.scoreText[1] = '\0';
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
            switch (this.menu.getFocusIndex())
            {
            case 0: this.loadSavedGame(); break;
            case 1:
                SaveManager.getInstance().clearSavedGame();
                this.enterState(1, 0);
                break;
            case 2: this.enterStateQuiet(0, 0, false); return;
            default: return;
            }
            break;
        case 8:
            switch (this.menu.getFocusIndex())
            {
            case 0:
                SaveManager.getInstance().clearSavedGame();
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
            // Any row other than 0 or 1 falls back to language 0.
            int newLanguage = 0;
            switch (this.menu.getFocusIndex())
            {
            case 0: newLanguage = 0; break;
            case 1: newLanguage = 1; break;
            default: break;
            }

            if (newLanguage != AGR.getInstance().language)
            {
                AGR.getInstance().setLanguage(newLanguage);
                // Reload title logo after language change
                if (AGR.getInstance().viewport.height >= 218)
                {
                    this.titleSprite = null;
                    this.titleSprite = Sprite.load(124, 1);
                    this.centerTitle();
                }
                this.dirty = true;
            }
            // Return to correct parent based on entry point.
            if (this.state == 10)
            {
                if (AGR.getInstance().audioPlayer.player.askForSound)
                {
                    this.enterState(12, soundChoice());
                    break;
                }
                this.manager.setScreen(0, 0);
                break;
            }
            // From options, return with focus on the language row.
            this.enterState(3, 4);
            return;
        }
        case 12:
        {
            switch (this.menu.getFocusIndex())
            {
            case 0:
                // Row 0 sets sound mode 2 and row 1 mode 0; dirty is only set when the mode
                // actually changes.
                if (AGR.getInstance().audioPlayer.player.mode != 2)
                {
                    AGR.getInstance().audioPlayer.setSoundMode(2);
                    this.dirty = true;
                }
                break;
            case 1:
                if (AGR.getInstance().audioPlayer.player.mode != 0)
                {
                    AGR.getInstance().audioPlayer.setSoundMode(0);
                    this.dirty = true;
                }
                break;
            default:
                break;
            }
            this.manager.setScreen(0, 0);
        }
        break;
        default:
            break;
        }
    }

    /**
     * Starts the selected stage fresh: resets the game, records chapter and stage in stats, and
     * loads the stage so its coin goal can be copied before screen 5 opens.
     */
    private void startGame()
    {
        short chapter = AGR.getInstance().progress.currentLevel;
        short stage = AGR.getInstance().progress.currentStage;
        AGR.getInstance().resetGame(true, false, false, true);
        AGR.getInstance().stats.setLevelStage(chapter, stage);
        LevelMap lm = AGR.getInstance().levels;
        lm.loadStage(chapter, stage);
        AGR.getInstance().stats.setCoinTotal(lm.stageInfo.coinGoal);

        AGR.getInstance().freshStart = true;
        this.manager.setScreen(5, 0);
    }

    /**
     * Resumes the saved game: reloads stats, restores elapsed play time from the int at byte 32
     * and shown tips from the bits at byte 36, and makes the saved stage the current one.
     */
    private void loadSavedGame()
    {
        SaveManager.getInstance().setKeepSavedGame(true);
        AGR.getInstance().resetGame(true, false, false, true);
        AGR.getInstance().stats.load();

        ByteBuffer buf = SaveManager.getInstance().getSavedGame();
        // Each read fetches the buffer again and sets position, so the two reads do not depend on
        // each other's position.
        if (buf != null) { buf.position = 32; AGR.getInstance().playClock.elapsed = buf.readInt(); }
        buf = SaveManager.getInstance().getSavedGame();
        if (buf != null) { buf.position = 36; AGR.getInstance().tips.shownTips.readBits(buf); }

        StageProgress sp = AGR.getInstance().progress;
        sp.currentLevel = (short)AGR.getInstance().stats.getLevel();
        sp.currentStage = (short)AGR.getInstance().stats.getStage();

        AGR.getInstance().freshStart = false;
        SaveManager.getInstance().setKeepSavedGame(false);
        this.manager.setScreen(5, 0);
    }

    /**
     * Maps the current language to its row in the language list; unknown values focus row 0.
     */
    private static int currentLanguage()
    {
        switch (AGR.getInstance().language)
        {
        case 0: return 0;
        case 1: return 1;
        default: return 0;
        }
    }

    /**
     * Maps the sound mode to the sound prompt's rows: mode 2 or higher focuses row 0, lower modes
     * row 1.
     */
    private static int soundChoice()
    {
        if (AGR.getInstance().audioPlayer.player.mode >= 2) return 0;
        return 1;
    }

    /**
     * A save error is shown only from the main list; the flag is cleared before the dialog opens
     * so it appears once.
     */
    private void checkPendingDialog()
    {
        if (this.state == 0 && AGR.getInstance().saveErrorPending)
        {
            AGR.getInstance().saveErrorPending = false;
            this.enterState(9, 0);
        }
    }

    /**
     * Ends any running transition and slides at once and draws the final frame, so input during
     * animation catches up instead of being lost.
     */
    private void redrawFrame()
    {
        if (this.transitionState == 2) { TimedAction.finishTransition(this); }
        this.menu.finishSlides();
        this.menu.render(AGR.getInstance().canvas.getGraphics());
        this.checkPendingDialog();
    }

    /**
     * Moves the selection by a left/right (horizontal) or an up/down
     * (vertical) step.
     */
    private void processInput(int horizontal, int vertical, boolean wrapScroll)
    {
        // Any input while the list animates only finishes the animation.
        if (!this.menu.active) { this.redrawFrame(); return; }

        // Outside the two browsers, vertical input just moves the focus, wrapping according to
        // wrapScroll.
        if (horizontal == 0 && this.state != 1 && this.state != 2)
        {
            this.menu.moveFocus(vertical, wrapScroll);
            this.onTick();
            return;
        }

        int delta = horizontal;
        if (this.state == 1)
        {
            // In the chapter browser, up and down step the chapter just like left and right.
            if (horizontal == 0) { delta = vertical; }

            AGR.getInstance().progress.stepLevel(delta, true, true);

            this.fillItemRows(AGR.getInstance().progress.currentLevel);

            // Every per-chapter item moves by the same delta so all columns keep showing the
            // current chapter; pendingSave makes onExit store the new selection.
            this.menu.stepLastEntry(2, delta);
            this.menu.stepLastEntry(3, delta);
            this.menu.stepLastEntry(4, delta);
            this.menu.stepLastEntry(6, delta);
            this.menu.stepLastEntry(9, delta);
            this.updateVisibleButtons();
            this.pendingSave = true;
        }
        else if (this.state == 2)
        {
            if (horizontal == 0)
            {
                short currentLevel = AGR.getInstance().progress.currentLevel;
                short currentSub = AGR.getInstance().progress.currentStage;
                int oldIndex = AGR.getInstance().levels.getStageIndex(currentLevel, currentSub);

                // Moving up from any stage but the first jumps to stage 1 of the same chapter;
                // otherwise the chapter itself steps.
                if (currentSub != 1 && vertical < 0)
                {
                    AGR.getInstance().progress.currentStage = 1;
                }
                else
                {
                    AGR.getInstance().progress.stepLevel(vertical, true, true);
                }
                int newLevel = AGR.getInstance().progress.currentLevel;
                int newSub = AGR.getInstance().progress.currentStage;
                int newIndex = AGR.getInstance().levels.getStageIndex(newLevel, newSub);
                // delta becomes the distance between flat stage indexes, for example from index 10
                // to index 8 gives -2, so every item steps by the same count.
                delta = newIndex - oldIndex;
            }
            else
            {
                AGR.getInstance().progress.stepStage(delta, true, true, true);
            }

            boolean locked = fillLevelRow(AGR.getInstance().progress.currentLevel, AGR.getInstance().progress.currentStage);

            if (locked)
            {
                this.menu.setFirstChoiceFlags(0, 65536);
            }
            else
            {
                this.menu.clearFirstChoiceFlags(0, 65536);
            }
            this.menu.stepLastEntry(2, delta);
            this.menu.stepLastEntry(3, delta);
            this.menu.stepLastEntry(7, delta);
            this.menu.stepLastEntry(11, delta);
            this.menu.stepLastEntry(13, delta);
            this.menu.stepLastEntry(10, delta);
            this.menu.stepLastEntry(12, delta);
            this.updateArrowVisibility();
            this.pendingSave = true;
        }

        // The focused item is stepped as well; on the options list this changes the focused row's
        // value.
        this.menu.stepLastEntry(this.menu.getFocusIndex(), delta);

        // Options screen: apply the changed value
        if (this.state == 3)
        {
            if (this.menu.getFocusIndex() == 0)
            {
                // The new sound mode is applied at once: mode 0 stops audio, mode 1 stops audio
                // and vibrates, and higher modes unpause if the old mode was 1 and then play the
                // entry sound.
                int newMode = this.menu.readEntryValue(0, 1);
                int oldMode = AGR.getInstance().audioPlayer.player.mode;
                AGR.getInstance().audioPlayer.setSoundMode(newMode);

                if (newMode == 0)
                {
                    AGR.getInstance().audioPlayer.halt();
                }
                else if (newMode == 1)
                {
                    AGR.getInstance().audioPlayer.halt();
                    AGR.getInstance().audioPlayer.vibrate(29);
                }
                else
                {
                    if (oldMode == 1) { AGR.getInstance().audioPlayer.unpause(); }
                    if (this.isCancellable()) { this.playEnterSound(); }
                }
                this.dirty = true;
                return;
            }
            if (this.menu.getFocusIndex() == 1)
            {
                // Rows 1 and 2 are on/off values; any value above zero means on.
                AGR.getInstance().audioPlayer.setAskForSound(this.menu.readEntryValue(1, 1) > 0);
                this.dirty = true;
                return;
            }
            if (this.menu.getFocusIndex() == 2)
            {
                AGR.getInstance().tips.enabled = this.menu.readEntryValue(2, 1) > 0;
                this.dirty = true;
            }
        }
    }

    /**
     * Routes key, pointer and system events.
     */
    final void handleEvent(int type, int keyCode, int extra)
    {
        // Event types: 1 key press, 4 pause, 5 resume, 7 pointer press, 8 pointer release.
        switch (type)
        {
        case 1: // key press
            switch (keyCode)
            {
            case 1:
            // Codes 50, 56, 52, 54 and 53 equal the MIDP codes of keys 2, 8, 4, 6 and 5, so the
            // number pad works like the arrows and fire.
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
                // Back goes to each state's parent, refocusing the row that opened it; states 0,
                // 10 and 12 quit only on key 6.
                switch (this.state)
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
            // On pause, any pending screen timeout is cancelled and the list timer stops.
            this.manager.cancelTimeout();
            if (this.menu != null)
            {
                this.menu.pauseTimer();
            }
            return;
        case 5:
            // On resume, a running transition is finished. A dialog is rebuilt on top of its
            // freshly rebuilt parent with its focus kept, because the frozen parent image was
            // lost. Any other state repaints and restarts its timer.
            if (this.transitionState == 2) { TimedAction.finishTransition(this); }
            else if (this.isDialogState(this.state))
            {
                // Rebuild the parent screen underneath, then the dialog again
                int savedState = this.state;
                int savedCursor = this.menu.getFocusIndex();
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
                if (this.isCancellable()) { this.playEnterSound(); }
                this.onPaint(null);
                this.menu.resumeTimer();
            }
            this.onTick();
            return;
        case 7: // pointer pressed
        {
            lastCursor = -1;
            lastState = -1;
            if (!this.menu.active) { this.redrawFrame(); return; }

            int[] out = new int[2];
            // The last argument to hitTest is true only in the two browsers.
            int hit = this.menu.hitTest(keyCode, extra, true,
                                       this.state == 1 || this.state == 2, out);
            int selected = this.menu.getFocusIndex();
            switch (hit)
            {
            // Result 3 is a step arrow; out[0] gives the horizontal direction.
            case 3:
                this.processInput(out[0], 0, true);
                return;
            case 4:
                lastCursor = out[0];
                lastState = this.state;

                // Outside the browsers, a tap on an enabled row moves the focus to it; selection
                // waits for the release.
                if (this.state != 1 && this.state != 2)
                {
                    if (this.menu.isEnabled(out[0]))
                    {
                        // Value rows 0 to 2 on the options list are moved to with wrapScroll,
                        // other rows without.
                        boolean wrapScroll = this.state == 3 && (out[0] == 0 || out[0] == 1 || out[0] == 2);
                        if (out[0] != selected)
                        {
                            this.processInput(0, out[0] - selected, wrapScroll);
                            this.menu.render(AGR.getInstance().canvas.getGraphics());
                            AGR.getInstance().repaint();
                        }
                    }
                    return;
                }
                // In the browsers, a tap on item 0 with a negative out[1] is ignored; any other
                // hit selects at once.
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
            // A release selects only if the press landed on the row that is still focused, in the
            // same state, outside the browsers.
            if (this.menu.active
                    && this.state != 1 && this.state != 2
                    && this.lastCursor == this.menu.getFocusIndex()
                    && this.lastState == this.state)
            {
                this.handleSelect();
            }
            return;
        default:
            break;
        }
    }
}
