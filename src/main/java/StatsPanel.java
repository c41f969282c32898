/*
 * Draws a one-line status strip showing level and stage, coins out of a total, time, moves and
 * score, using label sprites hudSprites[0..4] and digit frames of hudSprites[5]. The constructor
 * sizes the fixed fields through initRects. computeSize must run before layout, because layout
 * centres and spreads the box that computeSize set, then places each label and value rect from
 * left to right. paint draws the whole strip over the layer's background; render redraws only the
 * fields whose changed flag is set, after repainting that field's background. load and save share
 * one field order, and moves, score and time are capped.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class StatsPanel {
    private int stage;
    private int level;
    private Rect levelLabel = new Rect();
    private Rect levelBox = new Rect();
    private int coinTotal;
    private int coins;
    private boolean coinsChanged;
    private Rect coinsLabel = new Rect();
    private Rect coinsBox = new Rect();
    private int time;
    private boolean timeRunning;
    private boolean timeChanged;
    private Rect timeLabel = new Rect();
    private Rect timeBox = new Rect();
    private int moves;
    private boolean movesChanged;
    private Rect movesLabel = new Rect();
    private Rect movesBox = new Rect();
    private int score;
    private boolean scoreChanged;
    private Rect scoreLabel = new Rect();
    private Rect scoreBox = new Rect();
    /**
     * Read by refreshTime while timeRunning is true.
     */
    private ElapsedTimer timer;
    /**
     * Holds the content size set by computeSize; layout widens and positions it inside layoutRect.
     */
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
        this.stage = 1;
        this.level = 1;
        reset();
        this.layer = new WindowLayer(null, null, 0, 0);
        this.layer.addBoxAt(75, 3, 3, 268435456);
    }

    private void sizeField(Rect rect, int digits, int extraA, int extraB, int padA, int padB) {
        // Example: timeBox uses 1+2+1 digits and two pads of 3; with glyphWidth 8 that is 4*8-3 =
        // 29, plus 2 and 2, giving 33. Each pad also loses one pixel because drawCompound overlaps
        // separators with digits.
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
        // Uses box.height, so computeSize must have run first; an odd height difference rounds
        // down, leaving the extra pixel below.
        rect.setPosition(left, top + (this.box.height - rect.height) / 2);
    }

    final void initRects() {
        // Each digit cell is one frame of hudSprites[5], and its size drives every sizeField call.
        this.glyphWidth = this.glyphs.hudSprites[5].getFrameWidth();
        this.glyphHeight = this.glyphs.hudSprites[5].getFrameHeight();
        setSizeFromSprite(this.levelLabel, this.glyphs.hudSprites[0]);
        setSizeFromSprite(this.coinsLabel, this.glyphs.hudSprites[1]);
        setSizeFromSprite(this.timeLabel, this.glyphs.hudSprites[2]);
        // Fixed widths: time holds 1, 2 and 1 digits with two 3-pixel separators, moves holds 3
        // digits and score holds 4.
        sizeField(this.timeBox, 1, 2, 1, 3, 3);
        setSizeFromSprite(this.movesLabel, this.glyphs.hudSprites[3]);
        sizeField(this.movesBox, 3, 0, 0, 0, 0);
        setSizeFromSprite(this.scoreLabel, this.glyphs.hudSprites[4]);
        sizeField(this.scoreBox, 4, 0, 0, 0, 0);
    }

    final void computeSize(int[] size, int[] extra) {
        // The level and coin boxes depend on current values, so they are sized here rather than in
        // initRects. Coins gets the total's digit count twice, once for the count and once for the
        // total.
        sizeField(this.levelBox, Util.digitCount(this.level), Util.digitCount(this.stage), 0, 4, 0);
        sizeField(this.coinsBox, Util.digitCount(this.coinTotal), Util.digitCount(this.coinTotal), 0, 5, 0);
        this.contentWidth = 0;
        // A zero-width level label or box adds no gap, and layout then counts 4 groups instead of
        // 5.
        if (this.levelLabel.width > 0) {
            this.contentWidth += this.levelLabel.width + 2;
        }
        if (this.levelBox.width > 0) {
            this.contentWidth += this.levelBox.width + 3;
        }
        // 2 pixels follow each label, and 3 pixels separate the groups.
        this.contentWidth += this.coinsLabel.width + 2 + this.coinsBox.width + 3 + this.timeLabel.width + 2 + this.timeBox.width + 3 + this.movesLabel.width + 2 + this.movesBox.width + 3 + this.scoreLabel.width + 2 + this.scoreBox.width;
        this.contentHeight = this.glyphHeight;
        this.contentHeight = Math.max(this.levelLabel.height, this.contentHeight);
        this.contentHeight = Math.max(this.coinsLabel.height, this.contentHeight);
        this.contentHeight = Math.max(this.timeLabel.height, this.contentHeight);
        this.contentHeight = Math.max(this.movesLabel.height, this.contentHeight);
        this.contentHeight = Math.max(this.scoreLabel.height, this.contentHeight);
        this.box.setSize(this.contentWidth, this.contentHeight);
        // The 6 extra pixels of width match the 6 that layout subtracts; the height gets 5 extra,
        // and extra[0] reports the same height.
        size[0] = this.contentWidth + 6;
        size[1] = this.contentHeight + 3 + 2;
        extra[0] = this.contentHeight + 3 + 2;
    }

    final void layout(Rect2 area) {
        int slots = this.levelBox.width > 0 ? 5 : 4;
        this.layoutRect.copyFrom(area);
        this.layer.setBounds(this.layoutRect);
        // spread the spare width evenly over the gaps between groups
        int spare = this.layoutRect.width - (this.box.width + 6);
        // Example: width 200 and box 150 give a spare of 44. With 5 groups, each of the 4 gaps
        // grows by 11, so the box grows by 44 and gap becomes 14. A spare of 45 also gives 11,
        // dropping the remainder, and a negative spare shrinks the gaps.
        this.box.width += spare / (slots - 1) * (slots - 1);
        int gap = 3 + spare / (slots - 1);
        this.box.alignTo(this.layoutRect, 1, 1);
        // An odd leftover moves the box one pixel right or down.
        if ((this.layoutRect.width - this.box.width) % 2 > 0) {
            this.box.left++;
        }
        if ((this.layoutRect.height - this.box.height) % 2 > 0) {
            this.box.top++;
        }
        // The cursor walks left to right: label, 2 pixels, value, gap, then the next label.
        int cursor = this.box.left;
        centerVertically(this.levelLabel, cursor, this.box.top);
        if (this.levelLabel.width > 0) {
            cursor += this.levelLabel.width + 2;
        }
        centerVertically(this.levelBox, cursor, this.box.top);
        if (this.levelBox.width > 0) {
            cursor += this.levelBox.width + gap;
        }
        centerVertically(this.coinsLabel, cursor, this.box.top);
        int coinsX = cursor + (this.coinsLabel.width + 2);
        centerVertically(this.coinsBox, coinsX, this.box.top);
        int timeLabelX = coinsX + (this.coinsBox.width + gap);
        centerVertically(this.timeLabel, timeLabelX, this.box.top);
        int timeX = timeLabelX + (this.timeLabel.width + 2);
        centerVertically(this.timeBox, timeX, this.box.top);
        int movesLabelX = timeX + (this.timeBox.width + gap);
        centerVertically(this.movesLabel, movesLabelX, this.box.top);
        int movesX = movesLabelX + (this.movesLabel.width + 2);
        centerVertically(this.movesBox, movesX, this.box.top);
        int scoreLabelX = movesX + (this.movesBox.width + gap);
        centerVertically(this.scoreLabel, scoreLabelX, this.box.top);
        int scoreX = scoreLabelX + (this.scoreLabel.width + 2);
        centerVertically(this.scoreBox, scoreX, this.box.top);
    }

    final Rect getBounds() {
        return this.layoutRect;
    }

    final void reset() {
        // Level, stage and coin total are kept; timeRunning is set again so render reads the
        // timer.
        this.coins = 0;
        this.time = 0;
        this.timeRunning = true;
        this.moves = 0;
        this.score = 0;
    }

    final int getStage() {
        return this.stage;
    }

    final int getLevel() {
        return this.level;
    }

    final void setLevelStage(int level, int stage) {
        this.level = level;
        this.stage = stage;
    }

    final void setCoinTotal(int value) {
        this.coinTotal = value;
    }

    final int getCoinTotal() {
        return this.coinTotal;
    }

    final void addCoins(int amount) {
        this.coins += amount;
        this.coinsChanged = true;
    }

    final int getCoins() {
        return this.coins;
    }

    /**
     * Takes one last reading if the clock is running, then freezes time until reset or load sets
     * timeRunning again.
     */
    final void updateTime(boolean force) {
        if (this.timeRunning) {
            refreshTime();
        }
        this.timeRunning = false;
    }

    private void refreshTime() {
        int previous = this.time;
        int value;
        // Example: a timer total of 123456 gives 1234, and anything above 3599999 is held at
        // 35999. timeChanged is set only when the value moves, so render skips redraws when
        // nothing changed.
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

    final void addMoves(int amount) {
        this.moves += amount;
        // 999 is the largest value the 3-digit moves box can show.
        if (this.moves > 999) {
            this.moves = 999;
        }
        this.movesChanged = true;
    }

    final int getMoves() {
        return this.moves;
    }

    private void addScore(int amount) {
        this.score += amount;
        // Capped at 65535; scoreChanged is set even when the amount is zero.
        if (this.score > 65535) {
            this.score = 65535;
        }
        this.scoreChanged = true;
    }

    /**
     * Events 1, 4, 88 and 89 add 100, events 2 and 5 add 200, and event 3 adds 300. The zero-point
     * events still flag the score for redraw, and any other event is ignored.
     */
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
            this.glyphs.hudSprites[5].drawClipped(graphics, value % 10, cell, clip);
            cell.left -= this.glyphWidth - 1;
            value /= 10;
        }
    }

    private void drawCompound(Graphics graphics, Rect rect, int valueA, int digitsA,
                              int valueB, int digitsB, int valueC, int digitsC,
                              int tailGlyph, int tailWidth, int tailGlyph2, int tailWidth2,
                              int spare, Rect2 clip) {
        Rect cell = new Rect();
        // A negative digit count means use the value's own digit count.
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
        // The second number and its separator appear only when the separator has width and the
        // second number has digits. The third number has the same conditions and is drawn only
        // after the second.
        if (tailWidth > 0 && digitsB > 0) {
            cell.left += digitsA * (this.glyphWidth - 1);
            cell.width = tailWidth;
            this.glyphs.hudSprites[5].drawClipped(graphics, tailGlyph, cell, clip);
            // The separator overlaps the next digit by one pixel, just as digits overlap each
            // other.
            cell.left += tailWidth - 1;
            drawNumber(graphics, cell, valueB, digitsB, clip);
            if (tailWidth2 > 0 && digitsC > 0) {
                cell.left += digitsB * (this.glyphWidth - 1);
                cell.width = tailWidth2;
                this.glyphs.hudSprites[5].drawClipped(graphics, tailGlyph2, cell, clip);
                cell.left += tailWidth2 - 1;
                drawNumber(graphics, cell, valueC, digitsC, clip);
            }
        }
    }

    private void drawCoins(Graphics graphics, Rect2 clip) {
        int digits = Util.digitCount(this.coinTotal);
        // The coin count is zero-padded to the total's width, followed by separator frame 11 of
        // width 5 and then the total.
        drawCompound(graphics, this.coinsBox, this.coins, digits, this.coinTotal, -1, 0, 0, 11, 5, 0, 0, 0, clip);
    }

    private void drawTime(Graphics graphics, Rect2 clip) {
        int minutes = Util.minutesOf(this.time, 1);
        // Below 10 minutes the time shows minutes, frame 12, two-digit seconds, frame 13 and one
        // fraction digit. From 10 minutes on, the fraction and its separator are left out.
        if (minutes < 10) {
            drawCompound(graphics, this.timeBox, minutes, -1, Util.secondsOf(this.time, 1), 2, Util.fractionOf(this.time, 1), 1, 12, 3, 13, 3, 0, clip);
            return;
        }
        drawCompound(graphics, this.timeBox, minutes, -1, Util.secondsOf(this.time, 1), 2, 0, 0, 12, 3, 0, 0, 0, clip);
    }

    private void drawMoves(Graphics graphics, Rect2 clip) {
        drawCompound(graphics, this.movesBox, this.moves, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, clip);
    }

    private void drawScore(Graphics graphics, Rect2 clip) {
        drawCompound(graphics, this.scoreBox, this.score, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, clip);
    }

    final void paint(Graphics graphics, Rect2 clip) {
        // The layer background is clipped to both the strip and clip, while the sprites get the
        // raw clip.
        Rect clipArea = new Rect();
        if (clip != null) {
            this.layoutRect.intersection(clip, clipArea);
        } else {
            clipArea = this.layoutRect;
        }
        this.layer.paintAll(graphics, clipArea);
        this.glyphs.hudSprites[0].drawClipped(graphics, 0, this.levelLabel, clip);
        // Draws level, then frame 10 of width 4, then stage, each with its own digit count.
        drawCompound(graphics, this.levelBox, this.level, -1, this.stage, -1, 0, 0, 10, 4, 0, 0, 0, clip);
        this.glyphs.hudSprites[1].drawClipped(graphics, 0, this.coinsLabel, clip);
        drawCoins(graphics, clip);
        this.glyphs.hudSprites[2].drawClipped(graphics, 0, this.timeLabel, clip);
        drawTime(graphics, clip);
        this.glyphs.hudSprites[3].drawClipped(graphics, 0, this.movesLabel, clip);
        drawMoves(graphics, clip);
        this.glyphs.hudSprites[4].drawClipped(graphics, 0, this.scoreLabel, clip);
        drawScore(graphics, clip);
    }

    private void repaintArea(Graphics graphics, Rect area) {
        this.layer.paintAll(graphics, area);
    }

    final void render(Graphics graphics) {
        // Only changed fields are redrawn, each after its background is restored through the
        // layer; labels and the level box are drawn only by paint.
        if (this.timeRunning) {
            refreshTime();
        }
        if (this.coinsChanged) {
            repaintArea(graphics, this.coinsBox);
            drawCoins(graphics, null);
            this.coinsChanged = false;
        }
        if (this.timeChanged) {
            repaintArea(graphics, this.timeBox);
            drawTime(graphics, null);
            this.timeChanged = false;
        }
        if (this.movesChanged) {
            repaintArea(graphics, this.movesBox);
            drawMoves(graphics, null);
            this.movesChanged = false;
        }
        if (this.scoreChanged) {
            repaintArea(graphics, this.scoreBox);
            drawScore(graphics, null);
            this.scoreChanged = false;
        }
    }

    final boolean load() {
        ByteBuffer reader;
        if ((reader = SaveManager.getInstance().getSavedGame()) == null) {
            return false;
        }
        // Skips the first three bytes, which this class does not read; the fields follow in save's
        // order as 4-byte ints plus one byte for timeRunning.
        reader.position = 3;
        this.level = reader.readInt();
        this.stage = reader.readInt();
        this.coinTotal = reader.readInt();
        this.coins = reader.readInt();
        this.time = reader.readInt();
        this.timeRunning = reader.readUnsignedByte() != 0;
        this.moves = reader.readInt();
        this.score = reader.readInt();
        return true;
    }

    final void save(DataOutputStream stream) throws IOException {
        // Writes 29 bytes, seven ints and one byte, in the order load reads them.
        stream.writeInt(this.level);
        stream.writeInt(this.stage);
        stream.writeInt(this.coinTotal);
        stream.writeInt(this.coins);
        stream.writeInt(this.time);
        stream.writeByte(this.timeRunning ? 1 : 0);
        stream.writeInt(this.moves);
        stream.writeInt(this.score);
    }
}
