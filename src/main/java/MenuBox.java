import javax.microedition.lcdui.Graphics;

class MenuBox {
    Rect2 viewBounds;
    Rect2 contentBounds;
    private BitmapFont font;
    private String[] labels;
    BitGrid scroller = new BitGrid(62, 1, 1);
    int selected;
    boolean enabled;
    boolean pending;
    private boolean closing;
    boolean dirty;
    private ElapsedTimer lookupA;
    private ElapsedTimer lookupB;
    private int cursorIndex;
    private int anchorX;
    private int anchorY;
    private int alignment;
    int scrollX;
    int scrollY;
    private Sprite itemFont;
    int[] labelWidths;
    int[] labelHeights;
    private int[] hotspotX;
    private int[] hotspotY;
    
    MenuBox(BitmapFont font, ElapsedTimer openTimer, ElapsedTimer closeTimer) {
        viewBounds = new Rect2();
        contentBounds = new Rect2();
        this.font = font;
        labels = new String[62];
        for (int i = 0; i < 62; i++) {
            labels[i] = null;
        }
        selected = -1;
        dirty = false;
        enabled = true;
        pending = false;
        closing = false;
        cursorIndex = 0;
        anchorX = 0;
        anchorY = 0;
        alignment = 0;
        lookupA = openTimer;
        lookupB = closeTimer;
        itemFont = null;
        labelWidths = new int[62];
        labelHeights = new int[62];
        hotspotX = new int[62];
        hotspotY = new int[62];
        itemFont = Sprite.load(69, 4);
        contentBounds.setSize(itemFont.getFrameWidth(), itemFont.getFrameHeight());
        loadLabels();
        reset();
    }
    
    final void loadLabels() {
        int offset = 0;
        byte[] bytes = ByteBuffer.fromResource(Skin.getImagePath(150)).data;
        // each record: hotspot x, hotspot y, label length, label bytes
        for (int i = 0; i < 62; i++) {
            hotspotX[i] = bytes[offset++];
            hotspotY[i] = bytes[offset++];
            int len = bytes[offset++];
            labels[i] = Util.decodeLatin1(bytes, offset, len);
            offset += len;
            labelWidths[i] = font.stringWidth(labels[i], 0, labels[i].length());
            labelHeights[i] = font.textHeight(labels[i], 0, labels[i].length());
        }
    }
    
    final void reset() {
        scroller.clearRow(0, 0);
        dirty = false;
    }
    
    final int computeX(int positionX, int itemHeight) {
        return (((positionX - 3) - (itemHeight - 1)) - (viewBounds.height - 1));
    }
    
    final int getRight() {
        return (viewBounds.top + viewBounds.height) - 1;
    }
    
    final int getLeft() {
        return (viewBounds.top - contentBounds.height) + 1;
    }
    
    final boolean contains(int index, int x, int y) {
        return enabled && dirty == false && (x < hotspotX[index] || x == hotspotX[index] &&
            y <= hotspotY[index]) &&
            !scroller.isSet(index, 0, 0) && (selected == -1 || index < selected);
    }
    
    final void open(int index, int a, int b, int side) {
        if (pending && selected >= 0) {
            closing = true;
        }
        pending = false;
        selected = index;
        cursorIndex = lookupA.total(false);
        anchorX = a;
        anchorY = b;
        alignment = side;
    }
    
    final boolean hasTarget() {
        return anchorY >= 0 && lookupB.hasAtLeast(cursorIndex, anchorY);
    }
    
    final void close() {
        pending = false;
        selected = -1;
    }
    
    final void paint(Graphics graphics, Rect2 clip, int dx, int dy) {
        if (pending) {
            Rect2 box = new Rect2(viewBounds);
            box.translate(dx, dy);
            int left = box.left;
            int top = box.top;
            int right = (box.left + box.width) - 1;
            int bottom = (box.top + box.height) - 1;
            Util.fillRectClipped(graphics, left + 1, top + 1, right - 1, bottom - 1, 0xFFFFFF, clip);
            Util.fillRectClipped(graphics, left + 2, top, right - 2, top, 0, clip);
            Util.fillRectClipped(graphics, left + 2, bottom, right - 2, bottom, 0, clip);
            Util.fillPixelClipped(graphics, left + 1, top + 1, 0, clip);
            Util.fillPixelClipped(graphics, left + 1, bottom - 1, 0, clip);
            Util.fillPixelClipped(graphics, right - 1, top + 1, 0, clip);
            Util.fillPixelClipped(graphics, right - 1, bottom - 1, 0, clip);
            Util.fillRectClipped(graphics, left, top + 2, left, bottom - 2, 0, clip);
            Util.fillRectClipped(graphics, right, top + 2, right, bottom - 2, 0, clip);
            font.draw(graphics, labels[selected], 0, labels[selected].length(), (box.left + 2) + 3, box.top + 2,
                TextStyle.LABEL, clip);
            Rect2 target = new Rect2(contentBounds);
            Rect2 visible = new Rect2();
            target.translate(dx, dy);
            visible.copyFrom(target);
            if (scrollY == 0) {
                visible.adjustEdges(0, 0, getRight() - contentBounds.top, 0);
            } else {
                visible.adjustEdges(0, 0, 0, contentBounds.top - getLeft());
            }
            if (clip != null) {
                visible.intersection(clip, visible);
            }
            if (!visible.isEmpty()) {
                itemFont.drawClipped(graphics, scrollX, target, visible);
            }
        }
    }
    
    final void update(boolean[] results) {
        results[0] = false;
        results[1] = false;
        if (pending) {
            if (alignment >= 0 && lookupB.hasAtLeast(cursorIndex, alignment)) {
                close();
                results[1] = true;
            }
        } else if (selected >= 0) {
            if (closing) {
                results[1] = true;
                closing = false;
            }
            if (lookupA.hasAtLeast(cursorIndex, anchorX)) {
                pending = true;
                cursorIndex = lookupB.total(false);
                scroller.setBit(selected, 0, 0);
                results[0] = true;
            }
        }
    }
}
