import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The engine behind an ItemList (its {@code context}): the list box and its geometry,
 * scrolling, the title, header, scroll bar, focus bar and arrows, the text styles, and
 * what each event does to a LayerNode.
 *
 * Coordinates: rows (and nodes with contentFlags 0x40000000) are in row coordinates,
 * everything else on the screen; toScreen turns row coordinates into screen ones.
 *
 * Events (type, then first/second/third and three objects):
 * 0 tick, 2 invalidate (flags |= first), 3 hide (flags &= ~first), 4 erase what changed and
 * collect the areas to repaint (subject = Graphics), 5 paint (flagA: all, else only the
 * collected areas; subject = ColorSet override, detail = clip, extra = Graphics),
 * 6 enter (restart blinking), 7 leave (stop blinking), 8 slide in (first = delay,
 * second/third = speed in px per 500 ms, subject = the row), 9 reset (put sliding nodes at
 * their start), 10 finish slides now, 11 restart frame sequences, 12 blink (first = duration,
 * -1 always; second = interval), 15 busy? (busy = true while a node still moves),
 * 16 blinking? (busy = true while a node blinks).
 *
 * Layout flags: 1 focus does not wrap, 0x100 scroll bar, 0x8000 box fills the area's
 * height, 0x10000 its width, 0x40000 the title is a choice (arrows around it).
 */
class FormLayout {
    Rect2 area;
    Rect2 bounds;
    Rect2 viewport;
    Rect2 origin;
    Rect2 contentArea;
    Rect2 headerArea;
    Rect2 shownView;
    Vector repaintRegions;
    private Rect2 shownOrigin;

    int columnGap;
    int rowGap;
    int arrowGapLeft;    // gap left of the choice arrows
    int arrowGapRight;   // gap right of the choice arrows
    int maxColumns;      // most columns in a row
    int[] columnWidths;
    int layoutFlags;
    int rowMargin;       // space above and below the rows (for row boards)
    int autoScrollDelay; // auto-scroll start delay
    int pendingScrollX;  // scroll pending for the next frame
    int pendingScrollY;
    private int arrowMode;
    private int alignX;
    private int alignY;
    private int padLeft;
    private int padRight;
    private int padTop;
    private int padBottom;
    private int titleGap;
    private int headerGap;
    private int barGap;
    private int selectorGap;
    private int barPadX;
    private int barPadY;

    boolean autoScrollWaiting; // auto-scroll waits for its start
    boolean autoScrolling;     // auto-scroll runs
    boolean busy;
    boolean scrollBarShown;

    ElapsedTimer timer;
    MotionState autoScroll; // auto-scroll: velocity, and time consumed in timeX/timeY
    Painter scene;

    Panel header;
    Vector headerBorders; // header column borders
    Vector groupFrames;   // ItemSlot group frames

    LayerNode frame;          // the box frame
    LayerNode fillAbove;      // fill above the rows (title, header)
    LayerNode fillBelow;      // fill below the rows
    LayerNode fillRows;       // fill behind the rows (the whole band)
    LayerNode fillBar;        // fill behind the scroll bar (over fillRows)
    LayerNode title;
    LayerNode titleLock;      // the lock beside the title
    LayerNode upItem;
    LayerNode downItem;
    LayerNode scrollTrack;
    LayerNode scrollThumb;
    LayerNode choiceArrowLeft;
    LayerNode choiceArrowRight;
    LayerNode selectorLeft;   // selector left of the focused row
    LayerNode selectorRight;  // selector right of it
    LayerNode focusBar;       // focus bar (may be null)
    LayerNode scrollBarBoard; // scroll bar board (may be null)
    LayerNode rowsOutline;    // line around the rows (may be null)

    private BitmapFont rowFont;
    private BitmapFont headFont;
    private ColorSet normalStyle;
    Object focusStyle;    // ColorSet of the focused row
    Object disabledStyle; // ColorSet of disabled rows

    public FormLayout(Rect2 rect, Painter painter, int arrowMode) {
        this.area = new Rect2(rect);
        this.bounds = new Rect2(rect);
        this.viewport = new Rect2(rect);
        this.origin = new Rect2(0, 0, rect.width, rect.height);
        this.contentArea = new Rect2();
        this.headerArea = new Rect2();
        this.shownView = new Rect2();
        this.shownOrigin = new Rect2();
        this.repaintRegions = new Vector();
        this.scene = painter;
        this.arrowMode = arrowMode;
        this.alignX = 1;
        this.alignY = 1;
        // Defaults: padding 8 left and right, 4 top and bottom; title gap 4, no header gap; bar
        // gap 4, selector gap 2; column and row gaps 4; no arrow gaps.
        this.setSpacing(8, 8, 4, 4, 4, 2, 4, 0, 4, 4, 0, 0);
        this.columnWidths = new int[0];
        this.timer = new ElapsedTimer();
        this.autoScroll = new MotionState();
        this.headerBorders = new Vector();
        this.groupFrames = new Vector();
        this.frame = new LayerNode();
        this.fillAbove = new LayerNode();
        this.fillBelow = new LayerNode();
        this.fillRows = new LayerNode();
        this.fillBar = new LayerNode();
        this.title = new LayerNode();
        this.titleLock = new LayerNode();
        this.upItem = new LayerNode();
        this.downItem = new LayerNode();
        this.scrollTrack = new LayerNode();
        this.scrollThumb = new LayerNode();
        this.choiceArrowLeft = new LayerNode();
        this.choiceArrowRight = new LayerNode();
        this.selectorLeft = new LayerNode();
        this.selectorRight = new LayerNode();
        // These four start with flags 0, so they are neither shown nor marked changed. hide()
        // skips them until show() sets all three bits.
        this.choiceArrowLeft.flags = 0;
        this.choiceArrowRight.flags = 0;
        this.selectorLeft.flags = 0;
        this.selectorRight.flags = 0;
    }

    // fonts for rows and header/title; the row style, the pressed style (lists show no
    // pressed look), the focused row's and the disabled rows' styles
    final void setStyle(BitmapFont rows, BitmapFont head, ColorSet normal, ColorSet pressed, ColorSet highlight, ColorSet disabled) {
        this.rowFont = rows;
        this.headFont = head;
        this.normalStyle = normal;
        this.focusStyle = highlight;
        this.disabledStyle = disabled;
    }

    // auto-scroll: starts delay ms after the timer runs, at (velX, velY) px per 500 ms
    final void setAutoScroll(int delay, int velX, int velY) {
        this.autoScrollDelay = delay;
        this.autoScroll.velocityX = velX;
        this.autoScroll.velocityY = velY;
        // Consumed time restarts at zero, so a new velocity does not carry over the old progress.
        this.autoScroll.timeX = 0;
        this.autoScroll.timeY = 0;
        this.autoScrollWaiting = true;
        this.autoScrolling = false;
    }

    // the font of the header and title (true) or of the rows
    final BitmapFont fontFor(boolean head) {
        return head ? this.headFont : this.rowFont;
    }

    // the text style of row (all rows share it; focus and disabled looks are set when painting)
    final ColorSet styleFor(int row) {
        return this.normalStyle;
    }

    final ItemSlot groupFrame(int index) {
        return (ItemSlot) this.groupFrames.elementAt(index);
    }

    // padding inside the frame, gaps below the title and header, scroll bar and selector
    // gaps, then the column, row and choice-arrow gaps
    final void setSpacing(int left, int right, int titleGap, int bottom, int barGap, int selectorGap,
                          int top, int headerGap, int columnGap, int rowGap, int arrowLeft, int arrowRight) {
        this.padLeft = left;
        this.padRight = right;
        this.titleGap = titleGap;
        this.padBottom = bottom;
        this.barGap = barGap;
        this.selectorGap = selectorGap;
        this.padTop = top;
        this.headerGap = headerGap;
        this.columnGap = columnGap;
        this.rowGap = rowGap;
        this.arrowGapLeft = arrowLeft;
        this.arrowGapRight = arrowRight;
    }

    // selector gap, row and column gaps, choice-arrow gaps, how far the focus bar
    // reaches past its row
    final void setCellMetrics(int selectorGap, int rowGap, int columnGap, int arrowLeft, int arrowRight, int barX, int barY) {
        this.selectorGap = selectorGap;
        this.rowGap = rowGap;
        this.columnGap = columnGap;
        this.arrowGapLeft = arrowLeft;
        this.arrowGapRight = arrowRight;
        this.barPadX = barX;
        this.barPadY = barY;
    }

    // the area the box is placed in, and its alignment there (0 left/top, 1 centre, 2 right/bottom)
    final void setPlacement(int alignX, int alignY, Rect2 rect) {
        this.alignX = alignX;
        this.alignY = alignY;
        this.area.copyFrom(rect);
    }

    // the box width not given to the rows
    final int chromeWidth() {
        return this.bounds.width - this.viewport.width;
    }

    // how many rows of the row font fit into the view
    final int getPageCount() {
        return this.viewport.height / (this.rowFont.lineHeight + this.rowGap);
    }

    // row coordinates -> screen
    final void toScreen(Rect2 r) {
        // Example: with the view at top 40 and the list scrolled so origin.top is 30, row y 30
        // lands on screen y 40.
        r.translate(this.viewport.left - this.origin.left, this.viewport.top - this.origin.top);
    }

    // the list box in the coordinates of node (where a slide-in starts outside of)
    final void boxBoundsFor(LayerNode node, Rect2 out) {
        out.copyFrom(this.bounds);
        if ((node.contentFlags & 0x40000000) != 0) {
            // This is the reverse shift of toScreen, so row nodes measure the box in their own
            // coordinates.
            out.translate(this.origin.left - this.viewport.left, this.origin.top - this.viewport.top);
        }
    }

    private static int frameInset(LayerNode node) {
        // A frame without content takes no room around the rows.
        return node.contentFlags != 0 ? node.padding + node.borderWidth : 0;
    }

    private static boolean hasContent(LayerNode node) {
        // Content flags of exactly 0x100000 count as none, so such a title or lock gets no space.
        return node != null && node.contentFlags != 0 && node.contentFlags != 0x100000;
    }

    private static void show(LayerNode node) {
        if (node != null) {
            // Bit 4 marks the node shown. Bits 1 and 2 mark it changed, so the next erase pass
            // takes it in.
            node.flags |= 7;
        }
    }

    private static void hide(LayerNode node) {
        // Only a shown node is touched. Bit 4 goes, and bit 1 is set so the next erase pass clears
        // where it was.
        if (node != null && (node.flags & 4) != 0) {
            node.flags = (node.flags & ~4) | 1;
        }
    }

    private static void place(LayerNode node, int x, int y, int w, int h) {
        node.measure(w, h);
        node.setPosition(x, y);
        // Marks the node changed (bits 1 and 2) but leaves its shown bit as it was.
        node.flags |= 3;
    }

    // Places the box for rows of width x height: title, header, rows, scroll bar, fills.
    final void relayout(int width, int height, int unused) {
        if (this.scene != null) {
            // drop the opaque areas the last layout left in the background (ItemList adds new ones)
            this.scene.clearOpaqueAreas();
        }
        int inset = frameInset(this.frame);
        int titleW = 0;
        int titleH = 0;
        if (hasContent(this.title)) {
            titleW = this.title.bounds.width;
            titleH = this.title.bounds.height;
            if (hasContent(this.titleLock)) {
                titleW += this.columnGap + this.titleLock.bounds.width;
                titleH = Math.max(this.titleLock.bounds.height, titleH);
            }
        }
        // The title gap counts only when a title has height.
        int titleSpace = titleH > 0 ? titleH + this.titleGap : 0;
        int headH = (this.header != null && this.header.children.size() > 0) ? this.header.bounds.height : 0;
        int headSpace = headH > 0 ? headH + this.headerGap : 0;
        this.contentArea.set(0, 0, width, height);
        // Example: area 200 high, inset 2, padding 4 top and bottom, rowMargin 3, title space 16,
        // no header: 200 - 4 - 8 - 6 - 16 = 166.
        int availH = this.area.height - 2 * inset - this.padTop - this.padBottom - 2 * this.rowMargin - titleSpace - headSpace;
        int barW = 0;
        // room for the scroll bar when the rows overflow (a box filling the width keeps it anyway)
        if ((this.layoutFlags & 0x100) != 0 && (height > availH || (this.layoutFlags & 0x10000) != 0)) {
            // The bar column is as wide as its widest part, plus the gap before it.
            barW = Math.max(Math.max(this.upItem.bounds.width, this.downItem.bounds.width),
                    Math.max(this.scrollTrack.bounds.width, this.scrollThumb.bounds.width)) + this.barGap;
        }
        int availW = this.area.width - 2 * inset - this.padLeft - this.padRight - barW;
        // Unless the box fills the width, the view is no wider than the rows.
        int viewW = (this.layoutFlags & 0x10000) != 0 ? availW : Math.min(width, availW);
        int viewH = (this.layoutFlags & 0x8000) != 0 ? availH : Math.min(this.contentArea.height, availH);
        // The view widens so the title fits, and the title may use the bar column too. The box can
        // then grow past the area.
        viewW = Math.max(titleW - barW, viewW);
        // With 0x10000 the bar column stays reserved even when all rows fit and no bar is shown.
        this.scrollBarShown = barW > 0 && this.contentArea.height > viewH;

        this.bounds.setSize(viewW + 2 * inset + this.padLeft + this.padRight + barW,
                viewH + 2 * inset + this.padTop + this.padBottom + 2 * this.rowMargin + titleSpace + headSpace);
        // Size is settled before aligning, because every position below derives from the aligned
        // bounds.
        this.bounds.alignTo(this.area, this.alignX, this.alignY);
        // This is a copy, so bounds keep the frame's outer edge.
        Rect2 inner = new Rect2(this.bounds);
        inner.inset(inset, inset);
        int top = inner.top + this.padTop;
        if (titleH > 0) {
            // The title and its lock are centred as one run across the inner width, bar column
            // included.
            int x = inner.left + (inner.width - titleW) / 2;
            this.title.setPosition(x, top + (titleH - this.title.bounds.height) / 2);
            this.title.flags |= 3;
            if (hasContent(this.titleLock)) {
                this.titleLock.setPosition(x + titleW - this.titleLock.bounds.width, top + (titleH - this.titleLock.bounds.height) / 2);
                this.titleLock.flags |= 3;
            }
        }
        // The header spans the view width only, not the bar column.
        this.headerArea.set(inner.left + this.padLeft, top + titleSpace, viewW, headH);
        this.viewport.set(inner.left + this.padLeft, this.headerArea.top + headSpace + this.rowMargin, viewW, viewH);
        // Every layout scrolls back to the first row.
        this.origin.set(0, 0, viewW, viewH);

        if (this.frame.contentFlags != 0) {
            place(this.frame, this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
        }
        // The row band is the view plus rowMargin above and below, where row boards may reach.
        int rowsTop = this.viewport.top - this.rowMargin;
        int rowsBottom = this.viewport.top + viewH + this.rowMargin;
        int barLeft = this.viewport.left + viewW;
        // The four fills split the inner area: above the band, below it, the band itself, and the
        // bar column over it. The bar column is zero wide without a bar.
        place(this.fillAbove, inner.left, inner.top, inner.width, rowsTop - inner.top);
        place(this.fillBelow, inner.left, rowsBottom, inner.width, inner.top + inner.height - rowsBottom);
        place(this.fillRows, inner.left, rowsTop, inner.width, rowsBottom - rowsTop);
        place(this.fillBar, barLeft, rowsTop, barW, rowsBottom - rowsTop);
        if (this.rowsOutline != null) {
            // A 2 px ring outside the view on every side.
            place(this.rowsOutline, this.viewport.left - 2, this.viewport.top - 2, viewW + 4, viewH + 4);
        }
        if (this.scrollBarBoard != null) {
            // The board covers the bar column without the gap, at view height.
            this.scrollBarBoard.measure(barW - this.barGap, viewH);
            this.scrollBarBoard.alignWithin(new Rect2(barLeft + this.barGap, this.viewport.top, barW - this.barGap, viewH), 1, 1, 0, 0);
            this.scrollBarBoard.flags |= 3;
        }

        // A new layout drops the focus decorations; setBarBounds shows them again.
        hide(this.focusBar);
        hide(this.selectorLeft);
        hide(this.selectorRight);
        if ((this.layoutFlags & 0x40000) != 0) {
            show(this.choiceArrowLeft);
            show(this.choiceArrowRight);
        } else {
            hide(this.choiceArrowLeft);
            hide(this.choiceArrowRight);
        }
        // Pending scroll is dropped. A zero shownOrigin differs from any non-empty origin, so the
        // next erase pass repaints the whole row band.
        this.pendingScrollX = 0;
        this.pendingScrollY = 0;
        this.shownOrigin.set(0, 0, 0, 0);
    }

    // Places the scroll arrows, track and thumb for the current scroll position.
    final void layoutScrollThumb() {
        // Without a bar, every bar part is hidden, the board included.
        if (!this.scrollBarShown) {
            hide(this.upItem);
            hide(this.downItem);
            hide(this.scrollTrack);
            hide(this.scrollThumb);
            hide(this.scrollBarBoard);
            return;
        }
        // Width of the bar column, from past the view and gap to the inner right padding. This is
        // barW - barGap as relayout left it.
        int w = this.bounds.left + this.bounds.width - frameInset(this.frame) - this.padRight
                - (this.viewport.left + this.viewport.width + this.barGap);
        int x = this.viewport.left + this.viewport.width + this.barGap;
        int top = this.viewport.top;
        int bottom = this.viewport.top + this.viewport.height;
        this.upItem.setPosition(x + (w - this.upItem.bounds.width) / 2, top);
        this.downItem.setPosition(x + (w - this.downItem.bounds.width) / 2, bottom - this.downItem.bounds.height);
        int trackTop = top + this.upItem.bounds.height;
        int trackH = bottom - this.downItem.bounds.height - trackTop;
        this.scrollTrack.measure(this.scrollTrack.bounds.width, trackH);
        this.scrollTrack.setPosition(x + (w - this.scrollTrack.bounds.width) / 2, trackTop);
        int range = this.contentArea.height - this.origin.height;
        // The thumb is to the track as the view is to the rows. Example: track 80, view 50, rows
        // 200 gives a thumb of 20.
        int thumbH = trackH * this.origin.height / this.contentArea.height;
        if (this.scrollThumb.content instanceof Sprite) {
            // A sprite thumb is kept at least two frames tall, yet never taller than the track.
            thumbH = Math.max(2 * ((Sprite) this.scrollThumb.content).getFrameHeight(), thumbH);
        }
        thumbH = Math.min(thumbH, trackH);
        // Scales the scroll offset onto the free track. Example: range 150, scrolled 75, track 80,
        // thumb 20: 60 * 75 / 150 = 30. With no range there is no offset and no division by zero.
        int pos = range > 0 ? (trackH - thumbH) * (this.origin.top - this.contentArea.top) / range : 0;
        this.scrollThumb.measure(this.scrollThumb.bounds.width, thumbH);
        this.scrollThumb.setPosition(x + (w - this.scrollThumb.bounds.width) / 2, trackTop + pos);
        show(this.upItem);
        show(this.downItem);
        show(this.scrollTrack);
        show(this.scrollThumb);
        show(this.scrollBarBoard);
    }

    // Moves the focus bar and selectors to r (screen), or hides them (null).
    final void setBarBounds(Rect2 r) {
        if (r == null) {
            hide(this.focusBar);
            hide(this.selectorLeft);
            hide(this.selectorRight);
            return;
        }
        Rect2 bar = new Rect2(r);
        // A negative inset, so the bar reaches barPadX and barPadY past r on each side.
        bar.inset(-this.barPadX, -this.barPadY);
        if (this.focusBar != null) {
            this.focusBar.measure(bar.width, bar.height);
            this.focusBar.alignWithin(bar, 1, 1, 0, 0);
            show(this.focusBar);
        }
        // Mode 0 shows only the left selector, mode 1 both, any other mode none. Selectors keep
        // their size; only their place changes.
        if (this.arrowMode == 0 || this.arrowMode == 1) {
            this.selectorLeft.bounds.alignTo(bar, 3, 1);
            this.selectorLeft.bounds.translate(-this.selectorGap, 0);
            show(this.selectorLeft);
            if (this.arrowMode == 1) {
                this.selectorRight.bounds.alignTo(bar, 4, 1);
                this.selectorRight.bounds.translate(this.selectorGap, 0);
                show(this.selectorRight);
            }
        }
    }

    // events to the box's own nodes (the focus group excepted) and the header
    final void dispatchAll(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        if (type == 4 && !this.origin.matches(this.shownOrigin)) {
            // the rows scrolled: the whole view is repainted
            addRegion((Graphics) subject, new Rect2(this.bounds.left, this.viewport.top - this.rowMargin, this.bounds.width, this.viewport.height + 2 * this.rowMargin));
            // Remembered so one scroll repaints the band once, not on every pass.
            this.shownOrigin.copyFrom(this.origin);
        }
        if (type == 5 && flagA) {
            // A full paint shows the current scroll, so no repaint stays owed for it.
            this.shownOrigin.copyFrom(this.origin);
        }
        // In a paint event this order is the drawing order: later nodes cover earlier ones, so
        // frame and fills go first and the scroll bar last.
        handleItemOp(this.frame, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.fillAbove, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.fillBelow, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.fillRows, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.fillBar, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.rowsOutline, type, flagA, flagB, first, second, third, subject, detail, extra);
        for (int i = 0; i < this.groupFrames.size(); i++) {
            handleItemOp(groupFrame(i).frame, type, flagA, flagB, first, second, third, subject, detail, extra);
        }
        handleItemOp(this.focusBar, type, flagA, flagB, first, second, third, subject, detail, extra);
        for (int i = 0; i < this.headerBorders.size(); i++) {
            handleItemOp((LayerNode) this.headerBorders.elementAt(i), type, flagA, flagB, first, second, third, subject, detail, extra);
        }
        if (this.header != null) {
            this.header.handle(type, flagA, flagB, first, second, third, subject, detail, extra);
        }
        handleItemOp(this.title, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.titleLock, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.scrollBarBoard, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.scrollTrack, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.scrollThumb, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.upItem, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.downItem, type, flagA, flagB, first, second, third, subject, detail, extra);
    }

    // events to the focus decorations: selectors and choice arrows
    final void dispatchFocusDecor(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        handleItemOp(this.selectorLeft, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.selectorRight, type, flagA, flagB, first, second, third, subject, detail, extra);
        dispatchChoiceArrows(type, flagA, flagB, first, second, third, subject, detail, extra);
    }

    // events to the choice arrows
    final void dispatchChoiceArrows(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        handleItemOp(this.choiceArrowLeft, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.choiceArrowRight, type, flagA, flagB, first, second, third, subject, detail, extra);
    }

    // What one event does to one node (see the class comment).
    final void handleItemOp(LayerNode node, int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        if (node == null) {
            return;
        }
        switch (type) {
            case 0:
                node.update(this.timer);
                // busy is only ever set to true in this class, so it must be cleared before
                // dispatching to get a fresh answer.
                if (node.isMotionRunning()) {
                    this.busy = true;
                }
                break;
            case 2:
                node.flags |= first;
                break;
            case 3:
                // Bit 1 is set along with clearing the given bits, so the next erase pass takes
                // the node in.
                node.flags = (node.flags & ~first) | 1;
                break;
            case 4:
                collect(node, (Graphics) subject);
                break;
            case 5:
                paintNode(node, (Graphics) extra, (Rect2) detail, flagA, (ColorSet) subject);
                break;
            case 6:
                // Blinking restarts from the total time. Bit 2 makes the node repaint either way.
                if (node.blink != null) {
                    node.restartBlink(this.timer.total(false));
                }
                node.flags |= 2;
                break;
            case 7:
                node.stopBlink();
                node.flags |= 2;
                break;
            case 8: {
                Rect2 from = new Rect2();
                // The slide starts from outside the box, in the node's own coordinates.
                boxBoundsFor(node, from);
                node.startMotion(first, second, third, this.timer.total(false), true, from, (Rect2) subject);
                break;
            }
            case 9:
                node.resetMotion(this.timer.total(false), (ColorSet) subject);
                if (node.isMotionRunning()) {
                    node.flags |= 3;
                    this.busy = true;
                }
                break;
            case 10:
                if (node.motion != null) {
                    node.motion.flags |= 4;
                    node.flags |= 3;
                }
                break;
            case 11:
                node.restartSequence();
                break;
            case 12:
                node.startBlink(this.timer.total(false), first, second, true);
                break;
            case 15:
                if (node.isMotionRunning()) {
                    this.busy = true;
                }
                break;
            case 16:
                if (node.blink != null && node.blink.active) {
                    this.busy = true;
                }
                break;
            default:
                break;
        }
    }

    // where node may show on the screen: rows inside the view band (with the space kept
    // for row boards above and below it), the rest inside the box
    private Rect2 clipFor(LayerNode node) {
        if ((node.contentFlags & 0x40000000) != 0) {
            return new Rect2(this.bounds.left, this.viewport.top - this.rowMargin, this.bounds.width, this.viewport.height + 2 * this.rowMargin);
        }
        return new Rect2(this.bounds);
    }

    private Rect2 screenRect(LayerNode node) {
        Rect2 r = new Rect2(node.bounds);
        if ((node.contentFlags & 0x40000000) != 0) {
            toScreen(r);
        }
        Rect2 clip = clipFor(node);
        // The intersection is written into r. Row nodes were shifted to screen coordinates first.
        r.intersection(clip, r);
        return r;
    }

    private void addRegion(Graphics g, Rect2 r) {
        // Empty areas are dropped. The area is copied, so callers may reuse theirs. The scene
        // paints the background over it, which is the erase.
        if (!r.isEmpty()) {
            Rect2 region = new Rect2(r);
            this.repaintRegions.addElement(region);
            if (this.scene != null) {
                this.scene.paint(g, region, 0, 0);
            }
        }
    }

    // A node that moved, changed or blinked: erase where it was and where it goes,
    // and keep both areas for the paint pass.
    private void collect(LayerNode node, Graphics g) {
        // Taken in when the node changed (bits 1 or 2), or its sequence moved to a new frame (the
        // sequence's bit 2).
        if ((node.flags & 3) != 0 || (node.sequence != null && (node.sequence.flags & 2) != 0)) {
            addRegion(g, node.dirty);
            // Cleared so the old area is not erased twice.
            node.dirty.set(0, 0, 0, 0);
            // The new area counts only while the node is shown and visible.
            if ((node.flags & 4) != 0 && node.isVisible()) {
                addRegion(g, screenRect(node));
            }
            // Bit 1 goes so the next pass does not erase again. Bit 2 stays until paint clears
            // both.
            node.flags = (node.flags & ~1) | 2;
            if (node.sequence != null) {
                node.sequence.flags &= ~2;
            }
        }
    }

    private void paintNode(LayerNode node, Graphics g, Rect2 clip, boolean all, ColorSet style) {
        Rect2 limit = clipFor(node);
        if (clip != null) {
            limit.intersection(clip, limit);
        }
        // The offset for row nodes, as in toScreen.
        int ox = this.viewport.left - this.origin.left;
        int oy = this.viewport.top - this.origin.top;
        // A full paint draws the node within its clip, leaves dirty unchanged and keeps bit 2.
        if (all) {
            node.paintAt(g, limit, ox, oy, style, false, true);
            node.flags &= ~1;
            return;
        }
        Rect2 r = screenRect(node);
        r.intersection(limit, r);
        // Only shown nodes are drawn, and only where they meet a collected region. Overlapping
        // regions are each painted once.
        if ((node.flags & 4) != 0 && !r.isEmpty()) {
            Rect2 part = new Rect2();
            for (int i = 0; i < this.repaintRegions.size(); i++) {
                r.intersection((Rect2) this.repaintRegions.elementAt(i), part);
                if (!part.isEmpty()) {
                    node.paintAt(g, part, ox, oy, style, false, false);
                }
            }
            // Where the node now stands, for the next erase pass to clear.
            node.dirty.copyFrom(r);
        } else {
            // Nothing was drawn, so there is nothing to erase later.
            node.dirty.set(0, 0, 0, 0);
        }
        node.flags &= ~3;
    }
}
