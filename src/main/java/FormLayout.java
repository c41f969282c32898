import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The engine behind an ItemList (its {@code context}): the list box and its geometry,
 * scrolling, the title, header, scroll bar, focus bar and arrows, the text styles, and
 * what each event does to a LayerNode.
 *
 * Coordinates: rows (and nodes with contentFlags 0x40000000) are in row coordinates,
 * everything else on the screen; fillOffset turns row coordinates into screen ones.
 *
 * Events (type, then first/second/third and three objects):
 * 0 tick, 2 invalidate (flags |= first), 3 hide (flags &= ~first), 4 erase what changed and
 * collect the areas to repaint (subject = Graphics), 5 paint (flagA: all, else only the
 * collected areas; subject = ColorSet override, detail = clip, extra = Graphics),
 * 6 enter (restart blinking), 7 leave (stop blinking), 8 slide in (first = delay,
 * second/third = speed in px per 500 ms, subject = the row), 9 reset (put sliding nodes at
 * their start), 10 finish slides now, 11 restart frame sequences, 12 blink (first = duration,
 * -1 always; second = interval), 15 busy? (stopped = true while a node still moves),
 * 16 blinking? (stopped = true while a node blinks).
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
    Rect2 rightArea;
    Rect2 spare;
    Vector visibleRegions;
    private Rect2 shownOrigin;

    int edgeA;      // gap between columns
    int edgeB;      // gap between rows
    int edgeC;      // gap left of the choice arrows
    int edgeD;      // gap right of the choice arrows
    int state;      // most columns in a row
    int[] offsetPair; // column widths
    int layoutFlags;
    int anchor;     // space above and below the rows (for row boards)
    int theme;      // auto-scroll start delay
    int lastWidth;  // scroll pending for the next frame
    int lastHeight;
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

    boolean hasPending;    // auto-scroll waits for its start
    boolean needsRelayout; // auto-scroll runs
    boolean stopped;
    boolean hasTrailer;    // the scroll bar is shown

    ElapsedTimer timer;
    MotionState margins;   // auto-scroll: velocity, and time consumed in originX/originY
    Painter scene;

    Panel header;
    Vector childItems;     // header column backgrounds
    Vector childWrappers;  // ItemSlot group frames

    LayerNode label;       // the box frame
    LayerNode sliceA;      // fill above the rows (title, header)
    LayerNode sliceB;      // fill below the rows
    LayerNode sliceC;      // fill behind the rows (the whole band)
    LayerNode sliceD;      // fill behind the scroll bar (over sliceC)
    LayerNode leadItem;    // the title
    LayerNode headerItem;  // the lock beside the title
    LayerNode upItem;
    LayerNode downItem;
    LayerNode scrollTrack;
    LayerNode scrollThumb;
    LayerNode topOverlay;  // choice arrow left
    LayerNode bottomOverlay; // choice arrow right
    LayerNode arrowA;      // selector left of the focused row
    LayerNode arrowB;      // selector right of it
    LayerNode leftSlot;    // focus bar (may be null)
    LayerNode rightSlot;   // scroll bar board (may be null)
    LayerNode overlay;     // line around the rows (may be null)

    private BitmapFont rowFont;
    private BitmapFont headFont;
    private ColorSet normalStyle;
    Object selectedObject; // ColorSet of the focused row
    Object hoverObject;    // ColorSet of disabled rows

    public FormLayout(Rect2 rect, Painter painter, int arrowMode) {
        this.area = new Rect2(rect);
        this.bounds = new Rect2(rect);
        this.viewport = new Rect2(rect);
        this.origin = new Rect2(0, 0, rect.width, rect.height);
        this.contentArea = new Rect2();
        this.rightArea = new Rect2();
        this.spare = new Rect2();
        this.shownOrigin = new Rect2();
        this.visibleRegions = new Vector();
        this.scene = painter;
        this.arrowMode = arrowMode;
        this.alignX = 1;
        this.alignY = 1;
        this.setItemBounds(8, 8, 4, 4, 4, 2, 4, 0, 4, 4, 0, 0);
        this.offsetPair = new int[0];
        this.timer = new ElapsedTimer();
        this.margins = new MotionState();
        this.childItems = new Vector();
        this.childWrappers = new Vector();
        this.label = new LayerNode();
        this.sliceA = new LayerNode();
        this.sliceB = new LayerNode();
        this.sliceC = new LayerNode();
        this.sliceD = new LayerNode();
        this.leadItem = new LayerNode();
        this.headerItem = new LayerNode();
        this.upItem = new LayerNode();
        this.downItem = new LayerNode();
        this.scrollTrack = new LayerNode();
        this.scrollThumb = new LayerNode();
        this.topOverlay = new LayerNode();
        this.bottomOverlay = new LayerNode();
        this.arrowA = new LayerNode();
        this.arrowB = new LayerNode();
        this.topOverlay.flags = 0;
        this.bottomOverlay.flags = 0;
        this.arrowA.flags = 0;
        this.arrowB.flags = 0;
    }

    // fonts for rows and header/title; the row style, the pressed style (lists show no
    // pressed look), the focused row's and the disabled rows' styles
    final void setStyle(BitmapFont rows, BitmapFont head, ColorSet normal, ColorSet pressed, ColorSet highlight, ColorSet disabled) {
        this.rowFont = rows;
        this.headFont = head;
        this.normalStyle = normal;
        this.selectedObject = highlight;
        this.hoverObject = disabled;
    }

    // auto-scroll: starts delay ms after the timer runs, at (velX, velY) px per 500 ms
    final void setStyle(int delay, int velX, int velY) {
        this.theme = delay;
        this.margins.velocityX = velX;
        this.margins.velocityY = velY;
        this.margins.originX = 0;
        this.margins.originY = 0;
        this.hasPending = true;
        this.needsRelayout = false;
    }

    // the font of the header and title (true) or of the rows
    final BitmapFont panelFor(boolean head) {
        return head ? this.headFont : this.rowFont;
    }

    // the text style of row (all rows share it; focus and disabled looks are set when painting)
    final ColorSet skinFor(int row) {
        return this.normalStyle;
    }

    final ItemSlot getWrapper(int index) {
        return (ItemSlot) this.childWrappers.elementAt(index);
    }

    // padding inside the frame, gaps below the title and header, scroll bar and selector
    // gaps, then the column, row and choice-arrow gaps
    final void setItemBounds(int left, int right, int titleGap, int bottom, int barGap, int selectorGap,
                             int top, int headerGap, int columnGap, int rowGap, int arrowLeft, int arrowRight) {
        this.padLeft = left;
        this.padRight = right;
        this.titleGap = titleGap;
        this.padBottom = bottom;
        this.barGap = barGap;
        this.selectorGap = selectorGap;
        this.padTop = top;
        this.headerGap = headerGap;
        this.edgeA = columnGap;
        this.edgeB = rowGap;
        this.edgeC = arrowLeft;
        this.edgeD = arrowRight;
    }

    // selector gap, row and column gaps, choice-arrow gaps, how far the focus bar
    // reaches past its row
    final void setCellMetrics(int selectorGap, int rowGap, int columnGap, int arrowLeft, int arrowRight, int barX, int barY) {
        this.selectorGap = selectorGap;
        this.edgeB = rowGap;
        this.edgeA = columnGap;
        this.edgeC = arrowLeft;
        this.edgeD = arrowRight;
        this.barPadX = barX;
        this.barPadY = barY;
    }

    // the area the box is placed in, and its alignment there (0 left/top, 1 centre, 2 right/bottom)
    final void setScroll(int alignX, int alignY, Rect2 rect) {
        this.alignX = alignX;
        this.alignY = alignY;
        this.area.copyFrom(rect);
    }

    // the box width not given to the rows
    final int contentWidth() {
        return this.bounds.width - this.viewport.width;
    }

    // how many rows of the row font fit into the view
    final int getPageCount() {
        return this.viewport.height / (this.rowFont.gradientSteps + this.edgeB);
    }

    // row coordinates -> screen
    final void fillOffset(Rect2 r) {
        r.translate(this.viewport.left - this.origin.left, this.viewport.top - this.origin.top);
    }

    // the list box in the coordinates of node (where a slide-in starts outside of)
    final void measure(LayerNode node, Rect2 out) {
        out.copyFrom(this.bounds);
        if ((node.contentFlags & 0x40000000) != 0) {
            out.translate(this.origin.left - this.viewport.left, this.origin.top - this.viewport.top);
        }
    }

    private static int frameInset(LayerNode node) {
        return node.contentFlags != 0 ? node.offsetX + node.offsetY : 0;
    }

    private static boolean hasContent(LayerNode node) {
        return node != null && node.contentFlags != 0 && node.contentFlags != 0x100000;
    }

    private static void show(LayerNode node) {
        if (node != null) {
            node.flags |= 7;
        }
    }

    private static void hide(LayerNode node) {
        if (node != null && (node.flags & 4) != 0) {
            node.flags = (node.flags & ~4) | 1;
        }
    }

    private static void place(LayerNode node, int x, int y, int w, int h) {
        node.measure(w, h);
        node.setPosition(x, y);
        node.flags |= 3;
    }

    // Places the box for rows of width x height: title, header, rows, scroll bar, fills.
    final void relayout(int width, int height, int unused) {
        if (this.scene != null) {
            // drop the opaque areas the last layout left in the background (ItemList adds new ones)
            this.scene.release();
        }
        int inset = frameInset(this.label);
        int titleW = 0;
        int titleH = 0;
        if (hasContent(this.leadItem)) {
            titleW = this.leadItem.bounds.width;
            titleH = this.leadItem.bounds.height;
            if (hasContent(this.headerItem)) {
                titleW += this.edgeA + this.headerItem.bounds.width;
                titleH = Math.max(this.headerItem.bounds.height, titleH);
            }
        }
        int titleSpace = titleH > 0 ? titleH + this.titleGap : 0;
        int headH = (this.header != null && this.header.children.size() > 0) ? this.header.bounds.height : 0;
        int headSpace = headH > 0 ? headH + this.headerGap : 0;
        this.contentArea.set(0, 0, width, height);
        int availH = this.area.height - 2 * inset - this.padTop - this.padBottom - 2 * this.anchor - titleSpace - headSpace;
        int barW = 0;
        // room for the scroll bar when the rows overflow (a box filling the width keeps it anyway)
        if ((this.layoutFlags & 0x100) != 0 && (height > availH || (this.layoutFlags & 0x10000) != 0)) {
            barW = Math.max(Math.max(this.upItem.bounds.width, this.downItem.bounds.width),
                    Math.max(this.scrollTrack.bounds.width, this.scrollThumb.bounds.width)) + this.barGap;
        }
        int availW = this.area.width - 2 * inset - this.padLeft - this.padRight - barW;
        int viewW = (this.layoutFlags & 0x10000) != 0 ? availW : Math.min(width, availW);
        int viewH = (this.layoutFlags & 0x8000) != 0 ? availH : Math.min(this.contentArea.height, availH);
        viewW = Math.max(titleW - barW, viewW);
        this.hasTrailer = barW > 0 && this.contentArea.height > viewH;

        this.bounds.setSize(viewW + 2 * inset + this.padLeft + this.padRight + barW,
                viewH + 2 * inset + this.padTop + this.padBottom + 2 * this.anchor + titleSpace + headSpace);
        this.bounds.alignTo(this.area, this.alignX, this.alignY);
        Rect2 inner = new Rect2(this.bounds);
        inner.inset(inset, inset);
        int top = inner.top + this.padTop;
        if (titleH > 0) {
            int x = inner.left + (inner.width - titleW) / 2;
            this.leadItem.setPosition(x, top + (titleH - this.leadItem.bounds.height) / 2);
            this.leadItem.flags |= 3;
            if (hasContent(this.headerItem)) {
                this.headerItem.setPosition(x + titleW - this.headerItem.bounds.width, top + (titleH - this.headerItem.bounds.height) / 2);
                this.headerItem.flags |= 3;
            }
        }
        this.rightArea.set(inner.left + this.padLeft, top + titleSpace, viewW, headH);
        this.viewport.set(inner.left + this.padLeft, this.rightArea.top + headSpace + this.anchor, viewW, viewH);
        this.origin.set(0, 0, viewW, viewH);

        if (this.label.contentFlags != 0) {
            place(this.label, this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
        }
        int rowsTop = this.viewport.top - this.anchor;
        int rowsBottom = this.viewport.top + viewH + this.anchor;
        int barLeft = this.viewport.left + viewW;
        place(this.sliceA, inner.left, inner.top, inner.width, rowsTop - inner.top);
        place(this.sliceB, inner.left, rowsBottom, inner.width, inner.top + inner.height - rowsBottom);
        place(this.sliceC, inner.left, rowsTop, inner.width, rowsBottom - rowsTop);
        place(this.sliceD, barLeft, rowsTop, barW, rowsBottom - rowsTop);
        if (this.overlay != null) {
            place(this.overlay, this.viewport.left - 2, this.viewport.top - 2, viewW + 4, viewH + 4);
        }
        if (this.rightSlot != null) {
            this.rightSlot.measure(barW - this.barGap, viewH);
            this.rightSlot.transformBy(new Rect2(barLeft + this.barGap, this.viewport.top, barW - this.barGap, viewH), 1, 1, 0, 0);
            this.rightSlot.flags |= 3;
        }

        hide(this.leftSlot);
        hide(this.arrowA);
        hide(this.arrowB);
        if ((this.layoutFlags & 0x40000) != 0) {
            show(this.topOverlay);
            show(this.bottomOverlay);
        } else {
            hide(this.topOverlay);
            hide(this.bottomOverlay);
        }
        this.lastWidth = 0;
        this.lastHeight = 0;
        this.shownOrigin.set(0, 0, 0, 0);
    }

    // Places the scroll arrows, track and thumb for the current scroll position.
    final void layoutScrollThumb() {
        if (!this.hasTrailer) {
            hide(this.upItem);
            hide(this.downItem);
            hide(this.scrollTrack);
            hide(this.scrollThumb);
            hide(this.rightSlot);
            return;
        }
        int w = this.bounds.left + this.bounds.width - frameInset(this.label) - this.padRight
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
        int thumbH = trackH * this.origin.height / this.contentArea.height;
        if (this.scrollThumb.content instanceof Sprite) {
            thumbH = Math.max(2 * ((Sprite) this.scrollThumb.content).getFrameHeight(), thumbH);
        }
        thumbH = Math.min(thumbH, trackH);
        int pos = range > 0 ? (trackH - thumbH) * (this.origin.top - this.contentArea.top) / range : 0;
        this.scrollThumb.measure(this.scrollThumb.bounds.width, thumbH);
        this.scrollThumb.setPosition(x + (w - this.scrollThumb.bounds.width) / 2, trackTop + pos);
        show(this.upItem);
        show(this.downItem);
        show(this.scrollTrack);
        show(this.scrollThumb);
        show(this.rightSlot);
    }

    // Moves the focus bar and selectors to r (screen), or hides them (null).
    final void setBarBounds(Rect2 r) {
        if (r == null) {
            hide(this.leftSlot);
            hide(this.arrowA);
            hide(this.arrowB);
            return;
        }
        Rect2 bar = new Rect2(r);
        bar.inset(-this.barPadX, -this.barPadY);
        if (this.leftSlot != null) {
            this.leftSlot.measure(bar.width, bar.height);
            this.leftSlot.transformBy(bar, 1, 1, 0, 0);
            show(this.leftSlot);
        }
        if (this.arrowMode == 0 || this.arrowMode == 1) {
            this.arrowA.bounds.alignTo(bar, 3, 1);
            this.arrowA.bounds.translate(-this.selectorGap, 0);
            show(this.arrowA);
            if (this.arrowMode == 1) {
                this.arrowB.bounds.alignTo(bar, 4, 1);
                this.arrowB.bounds.translate(this.selectorGap, 0);
                show(this.arrowB);
            }
        }
    }

    // events to the box's own nodes (the focus group excepted) and the header
    final void dispatchAll(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        if (type == 4 && !this.origin.matches(this.shownOrigin)) {
            // the rows scrolled: the whole view is repainted
            addRegion((Graphics) subject, new Rect2(this.bounds.left, this.viewport.top - this.anchor, this.bounds.width, this.viewport.height + 2 * this.anchor));
            this.shownOrigin.copyFrom(this.origin);
        }
        if (type == 5 && flagA) {
            this.shownOrigin.copyFrom(this.origin);
        }
        handleItemOp(this.label, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.sliceA, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.sliceB, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.sliceC, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.sliceD, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.overlay, type, flagA, flagB, first, second, third, subject, detail, extra);
        for (int i = 0; i < this.childWrappers.size(); i++) {
            handleItemOp(getWrapper(i).item, type, flagA, flagB, first, second, third, subject, detail, extra);
        }
        handleItemOp(this.leftSlot, type, flagA, flagB, first, second, third, subject, detail, extra);
        for (int i = 0; i < this.childItems.size(); i++) {
            handleItemOp((LayerNode) this.childItems.elementAt(i), type, flagA, flagB, first, second, third, subject, detail, extra);
        }
        if (this.header != null) {
            this.header.handle(type, flagA, flagB, first, second, third, subject, detail, extra);
        }
        handleItemOp(this.leadItem, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.headerItem, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.rightSlot, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.scrollTrack, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.scrollThumb, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.upItem, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.downItem, type, flagA, flagB, first, second, third, subject, detail, extra);
    }

    // events to the focus decorations: selectors and choice arrows
    final void dispatchAllGroups(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        handleItemOp(this.arrowA, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.arrowB, type, flagA, flagB, first, second, third, subject, detail, extra);
        dispatchOverlays(type, flagA, flagB, first, second, third, subject, detail, extra);
    }

    // events to the choice arrows
    final void dispatchOverlays(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        handleItemOp(this.topOverlay, type, flagA, flagB, first, second, third, subject, detail, extra);
        handleItemOp(this.bottomOverlay, type, flagA, flagB, first, second, third, subject, detail, extra);
    }

    // What one event does to one node (see the class comment).
    final void handleItemOp(LayerNode node, int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
        if (node == null) {
            return;
        }
        switch (type) {
            case 0:
                node.update(this.timer);
                if (node.isMotionRunning()) {
                    this.stopped = true;
                }
                break;
            case 2:
                node.flags |= first;
                break;
            case 3:
                node.flags = (node.flags & ~first) | 1;
                break;
            case 4:
                collect(node, (Graphics) subject);
                break;
            case 5:
                paintNode(node, (Graphics) extra, (Rect2) detail, flagA, (ColorSet) subject);
                break;
            case 6:
                if (node.trigger != null) {
                    node.activateTrigger(this.timer.total(false));
                }
                node.flags |= 2;
                break;
            case 7:
                node.deactivateTrigger();
                node.flags |= 2;
                break;
            case 8: {
                Rect2 from = new Rect2();
                measure(node, from);
                node.startMotion(first, second, third, this.timer.total(false), true, from, (Rect2) subject);
                break;
            }
            case 9:
                node.resumeMotion(this.timer.total(false), (ColorSet) subject);
                if (node.isMotionRunning()) {
                    node.flags |= 3;
                    this.stopped = true;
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
                node.startTrigger(this.timer.total(false), first, second, true);
                break;
            case 15:
                if (node.isMotionRunning()) {
                    this.stopped = true;
                }
                break;
            case 16:
                if (node.trigger != null && node.trigger.active) {
                    this.stopped = true;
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
            return new Rect2(this.bounds.left, this.viewport.top - this.anchor, this.bounds.width, this.viewport.height + 2 * this.anchor);
        }
        return new Rect2(this.bounds);
    }

    private Rect2 screenRect(LayerNode node) {
        Rect2 r = new Rect2(node.bounds);
        if ((node.contentFlags & 0x40000000) != 0) {
            fillOffset(r);
        }
        Rect2 clip = clipFor(node);
        r.intersection(clip, r);
        return r;
    }

    private void addRegion(Graphics g, Rect2 r) {
        if (!r.isEmpty()) {
            Rect2 region = new Rect2(r);
            this.visibleRegions.addElement(region);
            if (this.scene != null) {
                this.scene.paint(g, region, 0, 0);
            }
        }
    }

    // A node that moved, changed or blinked: erase where it was and where it goes,
    // and keep both areas for the paint pass.
    private void collect(LayerNode node, Graphics g) {
        if ((node.flags & 3) != 0 || (node.sequence != null && (node.sequence.flags & 2) != 0)) {
            addRegion(g, node.dirty);
            node.dirty.set(0, 0, 0, 0);
            if ((node.flags & 4) != 0 && node.isVisible()) {
                addRegion(g, screenRect(node));
            }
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
        int ox = this.viewport.left - this.origin.left;
        int oy = this.viewport.top - this.origin.top;
        if (all) {
            node.paintAt(g, limit, ox, oy, style, false, true);
            node.flags &= ~1;
            return;
        }
        Rect2 r = screenRect(node);
        r.intersection(limit, r);
        if ((node.flags & 4) != 0 && !r.isEmpty()) {
            Rect2 part = new Rect2();
            for (int i = 0; i < this.visibleRegions.size(); i++) {
                r.intersection((Rect2) this.visibleRegions.elementAt(i), part);
                if (!part.isEmpty()) {
                    node.paintAt(g, part, ox, oy, style, false, false);
                }
            }
            node.dirty.copyFrom(r);
        } else {
            node.dirty.set(0, 0, 0, 0);
        }
        node.flags &= ~3;
    }
}
