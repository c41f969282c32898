import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class StatsPanel {
    private int layoutWidth;
    private int layoutHeight;
    private Rect label0 = new Rect();
    private Rect baseBox = new Rect();
    private int baseValue;
    private int accumulated;
    private boolean accumDirty;
    private Rect label1 = new Rect();
    private Rect accumBox = new Rect();
    private int time;
    private boolean timeDirty;
    private boolean timeChanged;
    private Rect label2 = new Rect();
    private Rect timeBox = new Rect();
    private int count;
    private boolean countChanged;
    private Rect label3 = new Rect();
    private Rect countBox = new Rect();
    private int score;
    private boolean scoreChanged;
    private Rect label4 = new Rect();
    private Rect scoreBox = new Rect();
    private ElapsedTimer timer;
    private Rect box = new Rect();
    private Rect layoutRect = new Rect();
    private GlyphCache glyphs;
    private int glyphWidth;
    private int glyphHeight;
    private int contentWidth;
    private int contentHeight;
    private WindowLayer layer;

    StatsPanel(ElapsedTimer timer, GlyphCache glyphs) {
        this.timer = timer;
        this.glyphs = glyphs;
        this.layer = null;
        initRects();
        this.layoutWidth = 1;
        this.layoutHeight = 1;
        reset();
        this.layer = new WindowLayer(null, null, 0, 0);
        this.layer.addBoxAt(75, 3, 3, 268435456);
    }

    private void sizeField(Rect rect, int digits, int extraA, int extraB, int padA, int padB) {
        int total = digits + extraA + extraB;
        // adjacent digit glyphs overlap by one pixel
        rect.setSize(total * this.glyphWidth - (total - 1), this.glyphHeight);
        if (padA > 0) {
            rect.width += padA - 1;
        }
        if (padB > 0) {
            rect.width += padB - 1;
        }
    }

    private static void setSizeFromSprite(Rect rect, Sprite sprite) {
        rect.setSize(sprite.getFrameWidth(), sprite.getFrameHeight());
    }

    private void centerVertically(Rect rect, int left, int top) {
        rect.setPosition(left, top + (this.box.height - rect.height) / 2);
    }

    final void initRects() {
        this.glyphWidth = this.glyphs.flags[5].getFrameWidth();
        this.glyphHeight = this.glyphs.flags[5].getFrameHeight();
        setSizeFromSprite(this.label0, this.glyphs.flags[0]);
        setSizeFromSprite(this.label1, this.glyphs.flags[1]);
        setSizeFromSprite(this.label2, this.glyphs.flags[2]);
        sizeField(this.timeBox, 1, 2, 1, 3, 3);
        setSizeFromSprite(this.label3, this.glyphs.flags[3]);
        sizeField(this.countBox, 3, 0, 0, 0, 0);
        setSizeFromSprite(this.label4, this.glyphs.flags[4]);
        sizeField(this.scoreBox, 4, 0, 0, 0, 0);
    }

    final void computeSize(int[] size, int[] extra) {
        sizeField(this.baseBox, Util.digitCount(this.layoutHeight), Util.digitCount(this.layoutWidth), 0, 4, 0);
        sizeField(this.accumBox, Util.digitCount(this.baseValue), Util.digitCount(this.baseValue), 0, 5, 0);
        this.contentWidth = 0;
        if (this.label0.width > 0) {
            this.contentWidth += this.label0.width + 2;
        }
        if (this.baseBox.width > 0) {
            this.contentWidth += this.baseBox.width + 3;
        }
        this.contentWidth += this.label1.width + 2 + this.accumBox.width + 3 + this.label2.width + 2 + this.timeBox.width + 3 + this.label3.width + 2 + this.countBox.width + 3 + this.label4.width + 2 + this.scoreBox.width;
        this.contentHeight = this.glyphHeight;
        this.contentHeight = Math.max(this.label0.height, this.contentHeight);
        this.contentHeight = Math.max(this.label1.height, this.contentHeight);
        this.contentHeight = Math.max(this.label2.height, this.contentHeight);
        this.contentHeight = Math.max(this.label3.height, this.contentHeight);
        this.contentHeight = Math.max(this.label4.height, this.contentHeight);
        this.box.setSize(this.contentWidth, this.contentHeight);
        size[0] = this.contentWidth + 6;
        size[1] = this.contentHeight + 3 + 2;
        extra[0] = this.contentHeight + 3 + 2;
    }

    final void layout(Rect2 area) {
        int slots = this.baseBox.width > 0 ? 5 : 4;
        this.layoutRect.copyFrom(area);
        this.layer.setBounds(this.layoutRect);
        // spread the spare width evenly over the gaps between groups
        int spare = this.layoutRect.width - (this.box.width + 6);
        this.box.width += spare / (slots - 1) * (slots - 1);
        int gap = 3 + spare / (slots - 1);
        this.box.alignTo(this.layoutRect, 1, 1);
        if ((this.layoutRect.width - this.box.width) % 2 > 0) {
            this.box.left++;
        }
        if ((this.layoutRect.height - this.box.height) % 2 > 0) {
            this.box.top++;
        }
        int cursor = this.box.left;
        centerVertically(this.label0, cursor, this.box.top);
        if (this.label0.width > 0) {
            cursor += this.label0.width + 2;
        }
        centerVertically(this.baseBox, cursor, this.box.top);
        if (this.baseBox.width > 0) {
            cursor += this.baseBox.width + gap;
        }
        centerVertically(this.label1, cursor, this.box.top);
        int pos4 = cursor + (this.label1.width + 2);
        centerVertically(this.accumBox, pos4, this.box.top);
        int pos5 = pos4 + (this.accumBox.width + gap);
        centerVertically(this.label2, pos5, this.box.top);
        int pos6 = pos5 + (this.label2.width + 2);
        centerVertically(this.timeBox, pos6, this.box.top);
        int pos7 = pos6 + (this.timeBox.width + gap);
        centerVertically(this.label3, pos7, this.box.top);
        int pos8 = pos7 + (this.label3.width + 2);
        centerVertically(this.countBox, pos8, this.box.top);
        int pos9 = pos8 + (this.countBox.width + gap);
        centerVertically(this.label4, pos9, this.box.top);
        int pos10 = pos9 + (this.label4.width + 2);
        centerVertically(this.scoreBox, pos10, this.box.top);
    }

    final Rect getBounds() {
        return this.layoutRect;
    }

    final void reset() {
        this.accumulated = 0;
        this.time = 0;
        this.timeDirty = true;
        this.count = 0;
        this.score = 0;
    }

    final int getWidth() {
        return this.layoutWidth;
    }

    final int getHeight() {
        return this.layoutHeight;
    }

    final void setLayoutSize(int height, int width) {
        this.layoutHeight = height;
        this.layoutWidth = width;
    }

    final void setBaseValue(int value) {
        this.baseValue = value;
    }

    final int getBaseValue() {
        return this.baseValue;
    }

    final void addAccumulated(int amount) {
        this.accumulated += amount;
        this.accumDirty = true;
    }

    final int getAccumulated() {
        return this.accumulated;
    }

    final void updateTime(boolean force) {
        if (this.timeDirty) {
            refreshTime();
        }
        this.timeDirty = false;
    }

    private void refreshTime() {
        int previous = this.time;
        int value;
        if ((value = this.timer.total(false) / 100) > 35999) {
            value = 35999;
        }
        this.time = value;
        if (this.time != previous) {
            this.timeChanged = true;
        }
    }

    final int getTime() {
        return this.time;
    }

    final void addCount(int amount) {
        this.count += amount;
        if (this.count > 999) {
            this.count = 999;
        }
        this.countChanged = true;
    }

    final int getCount() {
        return this.count;
    }

    private void addScore(int amount) {
        this.score += amount;
        if (this.score > 65535) {
            this.score = 65535;
        }
        this.scoreChanged = true;
    }

    final void awardForEvent(int eventType) {
        switch (eventType) {
            case 1:
                addScore(100);
                return;
            case 2:
                addScore(200);
                return;
            case 3:
                addScore(300);
                return;
            case 4:
                addScore(100);
                return;
            case 5:
                addScore(200);
                return;
            case 8:
            case 14:
            case 36:
            case 57:
            case 58:
            case 59:
                addScore(0);
                return;
            case 88:
            case 89:
                addScore(100);
                return;
            default:
                return;
        }
    }

    final int getScore() {
        return this.score;
    }

    private void drawNumber(Graphics graphics, Rect rect, int value, int digits, Rect2 clip) {
        // draws the digits right to left, starting at the last cell
        Rect cell = new Rect(rect.left + (digits - 1) * (this.glyphWidth - 1), rect.top, this.glyphWidth, this.glyphHeight);
        for (int i = digits - 1; i >= 0; --i) {
            this.glyphs.flags[5].drawClipped(graphics, value % 10, cell, clip);
            cell.left -= this.glyphWidth - 1;
            value /= 10;
        }
    }

    private void drawCompound(Graphics graphics, Rect rect, int valueA, int digitsA,
                              int valueB, int digitsB, int valueC, int digitsC,
                              int tailGlyph, int tailWidth, int tailGlyph2, int tailWidth2,
                              int spare, Rect2 clip) {
        Rect cell = new Rect();
        if (digitsA < 0) {
            digitsA = Util.digitCount(valueA);
        }
        if (digitsB < 0) {
            digitsB = Util.digitCount(valueB);
        }
        if (digitsC < 0) {
            digitsC = Util.digitCount(valueC);
        }
        sizeField(cell, digitsA, digitsB, digitsC, tailWidth, tailWidth2);
        cell.alignTo(rect, 0, 0);
        drawNumber(graphics, cell, valueA, digitsA, clip);
        if (tailWidth > 0 && digitsB > 0) {
            cell.left += digitsA * (this.glyphWidth - 1);
            cell.width = tailWidth;
            this.glyphs.flags[5].drawClipped(graphics, tailGlyph, cell, clip);
            cell.left += tailWidth - 1;
            drawNumber(graphics, cell, valueB, digitsB, clip);
            if (tailWidth2 > 0 && digitsC > 0) {
                cell.left += digitsB * (this.glyphWidth - 1);
                cell.width = tailWidth2;
                this.glyphs.flags[5].drawClipped(graphics, tailGlyph2, cell, clip);
                cell.left += tailWidth2 - 1;
                drawNumber(graphics, cell, valueC, digitsC, clip);
            }
        }
    }

    private void drawAccum(Graphics graphics, Rect2 clip) {
        int digits = Util.digitCount(this.baseValue);
        drawCompound(graphics, this.accumBox, this.accumulated, digits, this.baseValue, -1, 0, 0, 11, 5, 0, 0, 0, clip);
    }

    private void drawTime(Graphics graphics, Rect2 clip) {
        int minutes = Util.minutesOf(this.time, 1);
        if (minutes < 10) {
            drawCompound(graphics, this.timeBox, minutes, -1, Util.secondsOf(this.time, 1), 2, Util.fractionOf(this.time, 1), 1, 12, 3, 13, 3, 0, clip);
            return;
        }
        drawCompound(graphics, this.timeBox, minutes, -1, Util.secondsOf(this.time, 1), 2, 0, 0, 12, 3, 0, 0, 0, clip);
    }

    private void drawCount(Graphics graphics, Rect2 clip) {
        drawCompound(graphics, this.countBox, this.count, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, clip);
    }

    private void drawScore(Graphics graphics, Rect2 clip) {
        drawCompound(graphics, this.scoreBox, this.score, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, clip);
    }

    final void paint(Graphics graphics, Rect2 clip) {
        Rect clipArea = new Rect();
        if (clip != null) {
            this.layoutRect.intersection(clip, clipArea);
        } else {
            clipArea = this.layoutRect;
        }
        this.layer.paintAll(graphics, clipArea);
        this.glyphs.flags[0].drawClipped(graphics, 0, this.label0, clip);
        drawCompound(graphics, this.baseBox, this.layoutHeight, -1, this.layoutWidth, -1, 0, 0, 10, 4, 0, 0, 0, clip);
        this.glyphs.flags[1].drawClipped(graphics, 0, this.label1, clip);
        drawAccum(graphics, clip);
        this.glyphs.flags[2].drawClipped(graphics, 0, this.label2, clip);
        drawTime(graphics, clip);
        this.glyphs.flags[3].drawClipped(graphics, 0, this.label3, clip);
        drawCount(graphics, clip);
        this.glyphs.flags[4].drawClipped(graphics, 0, this.label4, clip);
        drawScore(graphics, clip);
    }

    private void repaintArea(Graphics graphics, Rect area) {
        this.layer.paintAll(graphics, area);
    }

    final void render(Graphics graphics) {
        if (this.timeDirty) {
            refreshTime();
        }
        if (this.accumDirty) {
            repaintArea(graphics, this.accumBox);
            drawAccum(graphics, null);
            this.accumDirty = false;
        }
        if (this.timeChanged) {
            repaintArea(graphics, this.timeBox);
            drawTime(graphics, null);
            this.timeChanged = false;
        }
        if (this.countChanged) {
            repaintArea(graphics, this.countBox);
            drawCount(graphics, null);
            this.countChanged = false;
        }
        if (this.scoreChanged) {
            repaintArea(graphics, this.scoreBox);
            drawScore(graphics, null);
            this.scoreChanged = false;
        }
    }

    final boolean load() {
        ByteBuffer reader;
        if ((reader = SaveManager.getInstance().getStats()) == null) {
            return false;
        }
        reader.position = 3;
        this.layoutHeight = reader.readInt();
        this.layoutWidth = reader.readInt();
        this.baseValue = reader.readInt();
        this.accumulated = reader.readInt();
        this.time = reader.readInt();
        this.timeDirty = reader.readUnsignedByte() != 0;
        this.count = reader.readInt();
        this.score = reader.readInt();
        return true;
    }

    final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.layoutHeight);
        stream.writeInt(this.layoutWidth);
        stream.writeInt(this.baseValue);
        stream.writeInt(this.accumulated);
        stream.writeInt(this.time);
        stream.writeByte(this.timeDirty ? 1 : 0);
        stream.writeInt(this.count);
        stream.writeInt(this.score);
    }
}
