/**
 * Builds styled ItemList menus. buildList applies fonts, arrow sprites, a title, a frame,
 * background fills and borders chosen by a mode number and flag bits; later calls add rows, header
 * cells, group frames and slide-in animations to that list. The value 7 means no border or frame
 * throughout. Frame sprites are loaded lazily by ensureCache and kept in fields until clearCaches
 * drops them. The mode, item border and tail border given to the last buildList call steer later
 * addRow and addTail calls.
 */
class StyleBuilder {
    private int mode;
    private int itemBorder;
    private int tailBorder;
    private Sprite horzBoard = null;
    private Sprite vertBoard = null;
    private Sprite woodFrame = null;
    private Sprite woodBackground = null;
    private Sprite paperFrame = null;

    public StyleBuilder() {
        // Defaults of 7 mean no mode frame, no item border and no tail border until buildList sets
        // them.
        this.mode = 7;
        this.itemBorder = 7;
        this.tailBorder = 7;
    }

    /**
     * Drops cached sprites so that ensureCache reloads them on next use; horzBoard is kept unless
     * includeHorzBoard is true.
     */
    public final void clearCaches(boolean includeHorzBoard) {
        if (includeHorzBoard) {
            this.horzBoard = null;
        }

        this.vertBoard = null;
        this.woodFrame = null;
        this.woodBackground = null;
        this.paperFrame = null;
    }

    public final ItemList createList(Rect2 rect, Painter painter) {
        // Default list: arrowMode 2, so no selector arrows, no title, mode and every border 7, no
        // flags, and the large title font.
        return this.buildList(rect, painter, 2, null, 7, 7, 7, 7, 7, 0, true);
    }

    public final ItemList createListOptions(Rect2 rect, Painter painter, int arrowMode, Object title, int mode, int focusBarBorder, int scrollBarBorder, int tailBorder, int itemBorder, int flags) {
        return this.buildList(rect, painter, arrowMode, title, mode, focusBarBorder, scrollBarBorder, tailBorder, itemBorder, flags, true);
    }

    /**
     * Order matters here. The style context is set before any part is configured, and the mode is
     * stored and its sprites loaded before the frame switch reads the cache fields. tailBorder and
     * itemBorder are kept for later addTail and addRowWithBorder calls, and the flags reach the
     * list last.
     */
    public final ItemList buildList(Rect2 rect, Painter painter, int arrowMode, Object title, int mode, int focusBarBorder, int scrollBarBorder, int tailBorder, int itemBorder, int flags, boolean useLargeFont) {
        BitmapFont fontSmall = AGR.getInstance().fontSmall;
        BitmapFont fontLarge = AGR.getInstance().fontLarge;
        ItemList list = new ItemList(rect, painter, arrowMode);
        list.context.setStyle(fontSmall, fontSmall, UiStyles.normalStyle, UiStyles.pressedStyle, UiStyles.highlightStyle, UiStyles.disabledStyle);
        // Bit 256 gives the up and down items and the scroll track and thumb sprite content, with
        // both arrows animated.
        if ((flags & 256) != 0) {
            list.context.upItem.setSpriteContent(106, 3, 1, 1048576);
            list.context.downItem.setSpriteContent(107, 3, 1, 1048576);
            list.context.upItem.startSequence(0, 150, 3, 1, 0, true);
            list.context.downItem.startSequence(0, 150, 3, 1, 0, true);
            list.context.scrollTrack.setSpriteContent(108, 1, 1, 537919488);
            list.context.scrollThumb.setSpriteContent(109, 3, 3, 537919488);
        }

        // Bit 1024 picks one pair of choice-arrow sprites and bit 512 alone picks the other; both
        // pairs animate the same way.
        if ((flags & 512) != 0 || (flags & 1024) != 0) {
            if ((flags & 1024) != 0) {
                list.context.choiceArrowLeft.setSpriteContent(110, 3, 1, 1048576);
                list.context.choiceArrowRight.setSpriteContent(111, 3, 1, 1048576);
            } else {
                list.context.choiceArrowLeft.setSpriteContent(112, 3, 1, 1048576);
                list.context.choiceArrowRight.setSpriteContent(113, 3, 1, 1048576);
            }

            list.context.choiceArrowLeft.startSequence(0, 150, 3, 1, 0, true);
            list.context.choiceArrowRight.startSequence(0, 150, 3, 1, 0, true);
        }

        // arrowMode 0 animates only the left selector, 1 animates both sides with the same sprite,
        // and any other value leaves the selectors untouched.
        if (arrowMode == 0 || arrowMode == 1) {
            list.context.selectorLeft.setSpriteContent(95, 4, 1, 1048576);
            list.context.selectorLeft.startSequence(0, 150, 4, 0, 0, true);
            if (arrowMode == 1) {
                list.context.selectorRight.setSpriteContent(95, 4, 1, 1048576);
                list.context.selectorRight.startSequence(0, 150, 4, 0, 0, true);
            }
        }

        // The title always uses focusStyle; useLargeFont only picks the font.
        if (title != null) {
            if (useLargeFont) {
                list.context.title.setTextContent(title, 0, -1, fontLarge, UiStyles.focusStyle, 0);
            } else {
                list.context.title.setTextContent(title, 0, -1, fontSmall, UiStyles.focusStyle, 0);
            }
        }

        if ((flags & 2048) != 0) {
            list.context.titleLock.setSpriteContent(114, 1, 1, 1048576);
        }

        this.mode = mode;
        // Loads the sprites the switch needs: mode 1 both wood sprites, 2 only the wood frame, 3
        // only the wood background, and 4 and 5 the paper frame. Mode 0 loads horzBoard but sets
        // no frame.
        this.ensureCache(mode, true);
        switch(mode) {
            case 1:
            case 2:
            case 3:
                // Mode 3 frames the list with a plain shadow colour instead of the wood sprite;
                // mode 2 fills with a solid zero value instead of the wood background.
                if (mode != 3) {
                    list.context.frame.setContent(this.woodFrame, 5, 7, 806354948);
                } else {
                    list.context.frame.setContent(new Integer(UiStyles.shadowColor), 0, 1, 33554432);
                }

                if (mode != 2) {
                    applyPadding(list, flags, this.woodBackground, 805306372);
                } else {
                    applyPadding(list, flags, new Integer(0), 18087936);
                }
                break;
            case 4:
            case 5:
                // Modes 4 and 5 differ only in the style constant passed with the bevelDark fill.
                list.context.frame.setContent(this.paperFrame, 0, 9, 806354948);
                if (mode == 4) {
                    applyPadding(list, flags, new Integer(UiStyles.bevelDark), 16777216);
                } else {
                    applyPadding(list, flags, new Integer(UiStyles.bevelDark), 18087936);
                }
        }

        if (focusBarBorder != 7) {
            // Bit 262144 widens the focus bar margins from 27 to 34 when its kind is 0.
            list.context.focusBar = this.createBorder(focusBarBorder, true, (flags & 262144) != 0, false);
        }

        if (scrollBarBorder != 7) {
            // The scroll bar border is built vertical, so kind 0 gives the vertBoard sprite with
            // margins 0, 0, 7, 7.
            list.context.scrollBarBoard = this.createBorder(scrollBarBorder, false, false, false);
        }

        this.tailBorder = tailBorder;
        this.itemBorder = itemBorder;
        // Any item border other than 7 sets rowMargin to 6.
        if (itemBorder != 7) {
            list.context.rowMargin = 6;
        }

        // Bit 4096 outlines the rows with the default composite border.
        if ((flags & 4096) != 0) {
            list.context.rowsOutline = createDefaultBorder();
        }

        list.addLayoutFlags(flags);
        return list;
    }

    /**
     * Loads each sprite at most once until clearCaches runs. horizontal matters only for kind 0,
     * where it chooses horzBoard or vertBoard; kinds 6 and 7 load nothing.
     */
    private void ensureCache(int kind, boolean horizontal) {
        switch(kind) {
            case 0:
                if (horizontal) {
                    if (this.horzBoard == null) {
                        this.horzBoard = Sprite.loadFrames(116, 12, 3);
                    }
                } else if (this.vertBoard == null) {
                    this.vertBoard = Sprite.loadFrames(117, 3, 3);
                }
                break;
            case 1:
            case 2:
            case 3:
                if (kind != 3 && this.woodFrame == null) {
                    this.woodFrame = Sprite.loadFrames(118, 8, 8);
                }

                if (kind != 2 && this.woodBackground == null) {
                    this.woodBackground = Sprite.loadFrames(119, 1, 1);
                }
                break;
            case 4:
            case 5:
                if (this.paperFrame == null) {
                    this.paperFrame = Sprite.loadFrames(120, 8, 8);
                }
        }

    }

    /**
     * The same content and style go to fillAbove and fillRows. Bits 4 or 8 blank fillBelow, and
     * bits 16 or 32 blank fillBar, each with null content.
     */
    private static void applyPadding(ItemList list, int flags, Object content, int style) {
        list.context.fillAbove.setContent(content, 0, 0, style);
        if ((flags & 4) == 0 && (flags & 8) == 0) {
            list.context.fillBelow.setContent(content, 0, 0, style);
        } else {
            list.context.fillBelow.setContent(null, 0, 0, 1048576);
        }

        list.context.fillRows.setContent(content, 0, 0, style);
        if ((flags & 16) != 0 || (flags & 32) != 0) {
            list.context.fillBar.setContent(null, 0, 0, 1048576);
        } else {
            list.context.fillBar.setContent(content, 0, 0, style);
        }

    }

    final int getMode() {
        return this.mode;
    }

    /**
     * Returns null only for kind 7; every other kind gets a new node, and a kind without a case
     * below keeps that node without content. The cache is filled first so the sprite fields read
     * below are set.
     */
    private LayerNode createBorder(int kind, boolean horizontal, boolean wide, boolean animated) {
        LayerNode border = null;
        this.ensureCache(kind, horizontal);
        if (kind != 7) {
            border = new LayerNode();
        }

        switch(kind) {
            case 0:
                if (horizontal) {
                    // Horizontal kind 0 uses margins of 27, or 34 when wide, on the first two
                    // sides; the animated flag takes effect only in this branch.
                    int margin = 27;
                    border.setContent(this.horzBoard, 0, 0, 269484036);
                    if (animated) {
                        border.startSequence(0, 150, 4, 2, 0, false);
                    }

                    if (wide) {
                        margin = 34;
                    }

                    border.setMargins(margin, margin, 0, 0);
                    break;
                } else {
                    border.setContent(this.vertBoard, 0, 0, 537919492);
                    border.setMargins(0, 0, 7, 7);
                    break;
                }
            case 1:
            case 2:
                // Kind 1 fills with the wood background sprite and kind 2 with a solid zero value;
                // both get margins of 9.
                if (kind == 1) {
                    border.setImageContent(this.woodFrame, 4, this.woodBackground, 4, 5, 7, 806354944);
                } else {
                    border.setImageContent(this.woodFrame, 4, new Integer(0), 18087936, 5, 7, 806354944);
                }

                border.setMargins(9, 9, 9, 9);
                break;
            case 4:
            case 5:
                if (kind == 4) {
                    border.setImageContent(this.paperFrame, 4, new Integer(UiStyles.bevelDark), 16777216, 0, 9, 806354944);
                } else {
                    border.setImageContent(this.paperFrame, 4, new Integer(UiStyles.bevelDark), 18087936, 0, 9, 806354944);
                }

                border.setMargins(9, 9, 9, 9);
                break;
            case 6:
                border.setContent(new Integer(0), 0, 0, 18087936);
        }

        return border;
    }

    private static LayerNode createDefaultBorder() {
        LayerNode border = new LayerNode();
        border.setCompositeContent(new Integer(0), 16777216, new Integer(UiStyles.bevelLight), 16777216, 0, 1, 0, 0, 3);
        return border;
    }

    public final void addRow(ItemList list, int flags) {
        this.addRowWithBorder(list, flags, 7);
    }

    /**
     * A borderKind of 7 falls back to the itemBorder saved by the last buildList; if that is also
     * 7, the row is added with a null border. Example: itemBorder 4 and borderKind 7 give a
     * paper-framed row.
     */
    public final void addRowWithBorder(ItemList list, int flags, int borderKind) {
        LayerNode border = null;
        if (borderKind == 7) {
            borderKind = this.itemBorder;
        }

        if (borderKind != 7) {
            border = this.createBorder(borderKind, true, false, true);
        }

        list.addRow(flags, border);
    }

    /**
     * Adds a row with the current item border, then calls addObjectItemFull with textFlags and the
     * text.
     */
    public final void addTextRow(ItemList list, int flags, int extra, int textFlags, Object text) {
        this.addRow(list, flags);
        list.addObjectItemFull(textFlags, text, 0, -1, null, null);
    }

    public final void applyStyleAt(ItemList list, int index, int lastRow) {
        // Delegates to addTail with a fixed first row of 2 and the current tail border kind.
        this.addTail(list, 2, lastRow, 7);
    }

    /**
     * With a tailBorder other than 7, records rows firstRow to lastRow and a fresh horizontal
     * border as one ItemSlot in groupFrames; with 7, nothing is added. Each call builds its own
     * LayerNode, so no two slots share a border.
     */
    public final void addTail(ItemList list, int firstRow, int lastRow, int reserved) {
        int kind = this.tailBorder;
        if (kind != 7) {
            LayerNode border = this.createBorder(kind, true, false, false);
            ItemSlot tail = new ItemSlot();
            tail.firstRow = firstRow;
            tail.lastRow = lastRow;
            tail.frame = border;
            list.context.groupFrames.addElement(tail);
        }

    }

    public final void addMarker(ItemList list, int flags, Object content) {
        // Layout bit 16384 adds one default border to headerBorders for each marker.
        if ((list.context.layoutFlags & 16384) != 0) {
            LayerNode border = createDefaultBorder();
            list.context.headerBorders.addElement(border);
        }

        // The header panel is created by the first marker call.
        if (list.context.header == null) {
            list.context.header = new Panel(16, list, null);
        }

        list.context.header.addChild(flags | 16);
        // Example: with maxColumns 2 and a third header child, maxColumns becomes 3.
        if (list.context.header.children.size() > list.context.maxColumns) {
            list.context.maxColumns++;
        }

        SpriteItem item = (SpriteItem)list.context.header.lastChild();
        item.node.setTextContent(content, 0, -1, list.context.fontFor(true), list.context.styleFor(0), flags | 16);
        item.syncSize();
    }

    /**
     * Slides every visible item from index 0 onward, calling slideIn directly.
     */
    public final void slideAll(ItemList list, int direction) {
        slideItems(list, direction, true, true, 0, -1);
    }

    /**
     * direction picks the axis and sign of a 171 offset and the walk order. Items that are not
     * visible are skipped and advance neither the delay nor the alternation. direct chooses
     * slideIn over dispatching event 8 to the item, and the list is reset once every slide is
     * scheduled.
     */
    public static void slideItems(ItemList list, int direction, boolean direct, boolean flag, int first, int count) {
        int delay = 0;
        int start = first;
        int step = 1;
        int dx = 0;
        int dy = 0;
        int sign = 1;
        // The loop stops only when index equals end, so first must lie between 0 and the list
        // size.
        int last = list.getSize() - 1;
        int end = last + 1;
        switch(direction) {
            case 0:
            // Example for direction 0: visible items get x offsets of -171, 171, -171 and so on,
            // all with delay 0. Direction 5 alternates the same way with delays 0, 150, 300.
            case 5:
                dx = 171;
                sign = -1;
                break;
            case 1:
                // walk backwards from the last item
                start = last;
                end = first - 1;
                step = -1;
                dy = 171;
                break;
            // Directions 1 to 4 stagger by 150 per visible item; an unlisted direction moves by
            // zero offsets with the same stagger.
            case 2:
                dy = -171;
                break;
            case 3:
                dx = 171;
                break;
            case 4:
                dx = -171;
        }

        for(int index = start; index != end; index += step) {
            if (list.isVisible(index)) {
                if (direct) {
                    list.slideIn(index, delay, sign * dx, dy, true);
                } else {
                    list.getItem(index).dispatch(8, true, false, delay, sign * dx, dy, null, null, null);
                }

                // alternate sides for modes 0 and 5, stagger the start time except in mode 0
                if (direction == 0) {
                    sign = -sign;
                } else if (direction == 5) {
                    sign = -sign;
                    delay += 150;
                } else {
                    delay += 150;
                }
            }
        }

        list.reset();
    }

    /**
     * Returns null until a horizontal kind-0 cache load, and again after clearCaches(true).
     */
    public final Sprite getHorzBoard() {
        return this.horzBoard;
    }
}
