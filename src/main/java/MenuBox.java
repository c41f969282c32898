/*
 * Shows at most one tip bubble out of 62, with a text label and a pointer sprite. Labels and the
 * last chapter and stage at which each tip applies are read from a resource in loadLabels. The
 * caller checks canShow, then calls open to schedule a tip; update, called repeatedly, turns the
 * scheduled tip into a shown one after openDelay on openTimer, and closes it after autoClose on
 * closeTimer. startTime is shared: it marks the open request first, then the moment the bubble
 * appeared. shownTips keeps each tip from showing twice until reset.
 */
import javax.microedition.lcdui.Graphics;

class MenuBox {
    Rect2 viewBounds;
    Rect2 pointerBounds;
    private BitmapFont font;
    private String[] labels;
    /**
     * One bit per tip, set when the tip first shows; reset clears it.
     */
    BitGrid shownTips = new BitGrid(62, 1, 1);
    int selected;
    boolean enabled;
    boolean showing;
    private boolean closing;
    boolean suppressed;
    private ElapsedTimer openTimer;
    private ElapsedTimer closeTimer;
    /**
     * Set from openTimer in open, then from closeTimer in update once the bubble shows.
     */
    private int startTime;
    private int openDelay;
    private int minShow;
    private int autoClose;
    int pointerFrame;
    int side;
    private Sprite pointerSprite;
    int[] labelWidths;
    int[] labelHeights;
    private int[] lastChapter;
    private int[] lastStage;
    
    MenuBox(BitmapFont font, ElapsedTimer openTimer, ElapsedTimer closeTimer) {
        viewBounds = new Rect2();
        pointerBounds = new Rect2();
        this.font = font;
        labels = new String[62];
        for (int i = 0; i < 62; i++) {
            labels[i] = null;
        }
        selected = -1;
        suppressed = false;
        enabled = true;
        showing = false;
        closing = false;
        startTime = 0;
        openDelay = 0;
        minShow = 0;
        autoClose = 0;
        this.openTimer = openTimer;
        this.closeTimer = closeTimer;
        pointerSprite = null;
        labelWidths = new int[62];
        labelHeights = new int[62];
        lastChapter = new int[62];
        lastStage = new int[62];
        pointerSprite = Sprite.load(69, 4);
        pointerBounds.setSize(pointerSprite.getFrameWidth(), pointerSprite.getFrameHeight());
        loadLabels();
        reset();
    }
    
    final void loadLabels() {
        int offset = 0;
        // Records are read back to back: chapter byte, stage byte, length byte, then that many
        // label bytes. Widths and heights are measured once here for layout.
        byte[] bytes = ByteBuffer.fromResource(Skin.getImagePath(150)).data;
        // each record: last chapter, last stage, label length, label bytes
        for (int i = 0; i < 62; i++) {
            lastChapter[i] = bytes[offset++];
            lastStage[i] = bytes[offset++];
            int len = bytes[offset++];
            labels[i] = Util.decodeLatin1(bytes, offset, len);
            offset += len;
            labelWidths[i] = font.stringWidth(labels[i], 0, labels[i].length());
            labelHeights[i] = font.textHeight(labels[i], 0, labels[i].length());
        }
    }
    
    final void reset() {
        shownTips.clearRow(0, 0);
        suppressed = false;
    }
    
    final int computeX(int positionX, int itemHeight) {
        // Example: positionX 100, itemHeight 10, viewBounds.height 20 gives 100 - 3 - 9 - 19 = 69.
        return (((positionX - 3) - (itemHeight - 1)) - (viewBounds.height - 1));
    }
    
    final int bubbleBottom() {
        return (viewBounds.top + viewBounds.height) - 1;
    }
    
    final int pointerTopAtBubble() {
        return (viewBounds.top - pointerBounds.height) + 1;
    }
    
    /**
     * With lastChapter 2 and lastStage 5, chapter 1 at any stage passes, chapter 2 passes up to
     * stage 5, and chapter 3 fails. While a tip is selected, only a lower index can replace it.
     */
    final boolean canShow(int index, int chapter, int stage) {
        return enabled && suppressed == false && (chapter < lastChapter[index] || chapter == lastChapter[index] &&
            stage <= lastStage[index]) &&
            !shownTips.isSet(index, 0, 0) && (selected == -1 || index < selected);
    }
    
    final void open(int index, int delay, int minShow, int autoClose) {
        // Replacing a visible tip sets closing, so the next update reports the close in
        // results[1].
        if (showing && selected >= 0) {
            closing = true;
        }
        showing = false;
        selected = index;
        startTime = openTimer.total(false);
        this.openDelay = delay;
        this.minShow = minShow;
        this.autoClose = autoClose;
    }
    
    final boolean canClose() {
        // A negative minShow means the tip can never be closed this way.
        return minShow >= 0 && closeTimer.hasAtLeast(startTime, minShow);
    }
    
    final void close() {
        showing = false;
        selected = -1;
    }
    
    final void paint(Graphics graphics, Rect2 clip, int dx, int dy) {
        if (showing) {
            Rect2 box = new Rect2(viewBounds);
            box.translate(dx, dy);
            int left = box.left;
            int top = box.top;
            int right = (box.left + box.width) - 1;
            int bottom = (box.top + box.height) - 1;
            // Rounded box: white interior, black edges inset by 2 at each end, and a black pixel
            // at each corner one step in. Text starts 5 pixels from the left and 2 from the top.
            Util.fillRectClipped(graphics, left + 1, top + 1, right - 1, bottom - 1, UiStyles.whiteColor, clip);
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
            Rect2 target = new Rect2(pointerBounds);
            Rect2 visible = new Rect2();
            target.translate(dx, dy);
            visible.copyFrom(target);
            // The pointer's drawable area is trimmed by its offset from the bubble edge on the
            // chosen side, then clipped; nothing is drawn when it ends up empty.
            if (side == 0) {
                visible.adjustEdges(0, 0, bubbleBottom() - pointerBounds.top, 0);
            } else {
                visible.adjustEdges(0, 0, 0, pointerBounds.top - pointerTopAtBubble());
            }
            if (clip != null) {
                visible.intersection(clip, visible);
            }
            if (!visible.isEmpty()) {
                pointerSprite.drawClipped(graphics, pointerFrame, target, visible);
            }
        }
    }
    
    final void update(boolean[] results) {
        // results[0] reports that a tip just appeared, results[1] that one just closed or was
        // replaced; both are cleared on every call.
        results[0] = false;
        results[1] = false;
        if (showing) {
            if (autoClose >= 0 && closeTimer.hasAtLeast(startTime, autoClose)) {
                close();
                results[1] = true;
            }
        } else if (selected >= 0) {
            if (closing) {
                results[1] = true;
                closing = false;
            }
            if (openTimer.hasAtLeast(startTime, openDelay)) {
                showing = true;
                startTime = closeTimer.total(false);
                shownTips.setBit(selected, 0, 0);
                results[0] = true;
            }
        }
    }
}
