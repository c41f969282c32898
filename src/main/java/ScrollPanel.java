import javax.microedition.lcdui.Graphics;

/**
 * The loading bar: a row of cells drawn with the PBSegment sprite. The cells fill in
 * as the loading steps are counted with advance(). While loading blocks the game loop,
 * begin(g, total) makes advance() paint the bar straight away and show it.
 */
class ScrollPanel {
    private WindowLayer layer;          // the layer the bar is laid out on
    private Rect2 bounds = new Rect2(); // the bar box, where it was last painted
    private Sprite segment;
    private int frame;                  // sprite frame of a filled cell
    private int segments;               // number of cells
    private int gap;                    // pixels between cells
    private int thickness;              // least height of the bar box
    private int padding;                // empty border around the cells
    private int alignX;
    private int alignY;
    private int repeatX = 1;            // each cell is repeatX x repeatY sprite frames
    private int repeatY = 1;
    private Graphics graphics;          // non-null: advance() paints at once
    private int total;
    private int progress;

    ScrollPanel(WindowLayer layer) {
        this.layer = layer;
        // With no Graphics and total 0, advance() paints nothing and no cell fills until begin()
        // is called again.
        this.begin(null, 0);
    }

    // Starts counting from 0 to total steps.
    final void begin(Graphics g, int total) {
        this.graphics = g;
        this.total = total;
        this.progress = 0;
    }

    final void configure(int frame, int segments, int gap, int thickness, int padding, int alignX, int alignY) {
        this.frame = frame;
        this.segments = segments;
        this.gap = gap;
        this.thickness = thickness;
        this.padding = padding;
        this.alignX = alignX;
        this.alignY = alignY;
    }

    final void setSegment(int repeatX, int repeatY, Sprite segment) {
        this.repeatX = repeatX;
        this.repeatY = repeatY;
        this.segment = segment;
    }

    // Sizes the bar box and puts it at (x, y) in the layer.
    final void layout(int x, int y) {
        int cellW = 0;
        int cellH = 0;
        if (this.segment != null) {
            cellW = this.segment.getFrameWidth() * this.repeatX;
            cellH = this.segment.getFrameHeight() * this.repeatY;
        }
        // Example: 5 cells 12 wide, gap 2, padding 3 gives 60 + 8 + 6 = 74. With no cells, the
        // width is just the padding.
        int width = this.segments * cellW + Math.max(this.segments - 1, 0) * this.gap + (this.padding << 1);
        int height = Math.max(cellH, this.thickness) + (this.padding << 1);
        this.bounds.set(this.layer.bounds.left + x, this.layer.bounds.top + y, width, height);
    }

    final Rect2 getBounds() {
        return this.bounds;
    }

    final int getWidth() {
        return this.bounds.width;
    }

    final int getHeight() {
        return this.bounds.height;
    }

    final int getTotal() {
        return this.total;
    }

    final int getProgress() {
        return this.progress;
    }

    private int filledCells() {
        // No total means no cells, and no division by zero.
        if (this.total <= 0) {
            return 0;
        }
        // Example: 10 cells, 7 of 20 steps gives 70 / 20 = 3 filled. segments * progress must stay
        // within int.
        return this.segments * this.progress / this.total;
    }

    // Counts steps; paints and shows the bar when a cell more is filled.
    final void advance(int steps) {
        int before = this.filledCells();
        // Progress never passes total.
        this.progress = Math.min(this.progress + steps, this.total);
        // Paints only when the filled count changes, not on every step.
        if (this.graphics != null && this.filledCells() != before) {
            Graphics g = this.graphics;
            // The caller's clip is saved and put back after painting.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
            this.paint(g, this.bounds.left, this.bounds.top, this.layer.bounds);
            g.setClip(cx, cy, cw, ch);
            // Asks for this box to be shown on screen now.
            AGR.getInstance().repaintRegion(this.bounds);
        }
    }

    // Draws the filled cells with the box's top-left corner at (x, y).
    final void paint(Graphics g, int x, int y, Rect2 clip) {
        // The box moves to where it is drawn, so getBounds and advance() use the last painted
        // place.
        this.bounds.setPosition(x, y);
        if (this.segment == null) {
            return;
        }
        int cellW = this.segment.getFrameWidth() * this.repeatX;
        int cellH = this.segment.getFrameHeight() * this.repeatY;
        Rect2 cells = new Rect2(0, 0, this.segments * cellW + Math.max(this.segments - 1, 0) * this.gap, cellH);
        cells.alignWithin(this.bounds, this.alignX, this.alignY, this.padding, this.padding);
        int filled = this.filledCells();
        Rect2 cell = new Rect2(cells.left, cells.top, cellW, cellH);
        for (int i = 0; i < filled; i++) {
            // Only filled cells are drawn, each tiled from repeatX by repeatY frames.
            this.segment.drawTiled(g, this.frame, cell, this.segment.getFrameWidth(), this.segment.getFrameHeight(), clip);
            cell.left += cellW + this.gap;
        }
    }
}
