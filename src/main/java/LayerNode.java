/*
 * Holds one drawable item (a tile layer, sprite, scroll panel, text cell, colour frame, colour
 * fill or a two-part composite) and paints it into a clipped rectangle. The kind is chosen only by
 * bits in contentFlags, which both measure and paintContent test in the same order. A caller sets
 * content, which measures it, then calls update once per frame and paint or paintAt. The update
 * call moves the bounds, steps the frame index and toggles the paint bit in flags. Motion,
 * sequence, blink and margin records start null and are created only by their start or set
 * methods.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single renderable element within a layered UI system.
 *
 * <p>A {@code LayerNode} stores optional content (text, sprites, fills, tile maps,
 * or nested {@link DualContent} / {@link Cell} compositions), manages bounds,
 * margins, motion, frame-sequence animation, and blinking.
 * The last painted area is kept as the dirty region.</p>
 */
class LayerNode {

    // ------------------------------------------------------------------
    //  Content storage
    // ------------------------------------------------------------------
    int         flags;
    /**
     * Inset applied between the two parts of a composite, added to borderWidth, before the second
     * part is painted.
     */
    int         padding;
    /**
     * Line width of a colour frame, and part of the composite inset together with padding.
     */
    int         borderWidth;
    /**
     * Placed size and position; measure sets the size, while motion, alignment and addOffset move
     * it.
     */
    Rect2       bounds     = new Rect2();
    /**
     * Clipped area from the last paintAt that had updateDirty set; it is empty when the node was
     * hidden or fully clipped.
     */
    Rect2       dirty      = new Rect2();
    /**
     * Its runtime type must match the kind selected by contentFlags, because measure and
     * paintContent cast it without checking.
     */
    Object      content;
    int         contentFlags;

    /**
     * These four stay null until their start or set method runs, and clear() sets them back to
     * null.
     */
    MotionState   motion;
    Rect          sequence;
    Bounds3       blink;
    Bounds2       margins;

    public LayerNode()
    {
        // Flags 0 match no branch in measure, so the new node gets a 0x0 size.
        setContentFull(null, 0, 0, 0, 0, 0, false);
        // Bit 4 gates painting in paintAt and is the bit blink toggles; bit 2 is cleared by each
        // paint that updates dirty.
        flags    = 6;
        motion   = null;
        sequence = null;
        blink    = null;
        margins  = null;
    }

    // ------------------------------------------------------------------
    //  Content setters
    // ------------------------------------------------------------------

    public final void setContent(Object value, int pad, int border, int valueFlags) { setContentFull(value, pad, border, valueFlags, 0, 0, true); }
    public final void setContentAt(Object value, int pad, int border, int valueFlags, int width, int height) { setContentFull(value, pad, border, valueFlags, width, height, true); }

    /**
     * The size is remeasured right after storing, so bounds always match the new content; width
     * and height only count where the content kind gives no size of its own.
     */
    public final void setContentFull(Object value, int pad, int border, int valueFlags,
                               int width, int height, boolean clear)
    {
        if (clear) content = null;
        content      = value;
        padding      = pad;
        borderWidth  = border;
        contentFlags = valueFlags;
        measure(width, height);
    }

    /**
     * Passes zero width and height on, so unless valueFlags picks a measured kind the composite
     * ends up 0x0 in size.
     */
    public final void setImageContent(Object image, int imageFlags,
                                Object text, int textFlags,
                                int pad, int border, int valueFlags)
    {
        setCompositeContent(image, 4, text, textFlags,
                            pad, border, valueFlags, 0, 0);
    }

    public final void setCompositeContent(Object image, int imageFlags,
                                    Object text, int textFlags,
                                    int pad, int border, int valueFlags, int width, int height)
    {
        // Bit 0x4000000 sends paintAt to the two-part branch; measure has no branch for
        // DualContent, so the given width and height set the size.
        setContentAt(new DualContent(image, imageFlags, text, textFlags),
                            pad, border,
                            valueFlags | 0x4000000 | 0x8000000,
                            width, height);
    }

    public final void setSpriteContent(int resId, int pieces, int perFrame, int valueFlags)
    {
        setSpriteContentFull(resId, pieces, perFrame, valueFlags, 0, 0, false);
    }

    public final void setSpriteContentFull(int resId, int pieces, int perFrame, int valueFlags,
                                   int width, int height, boolean clear)
    {
        Sprite spr = Sprite.loadFrames(resId, pieces, perFrame);
        // Bit 4 selects the sprite branches, which size the node from the frame width and height;
        // clearing 0x80000 removes that skip bit from the stored flags.
        setContentAt(spr, 0, 0,
                           (valueFlags | 4 | 0x8000000) & ~0x80000, width, height);
    }

    public final void setTextContent(Object text, int start, int count, BitmapFont font,
                               ColorSet style, int valueFlags)
    {
        setTextContentFull(text, start, count, font, style, valueFlags, true, false);
    }

    public final void setTextContentFull(Object text, int start, int count, BitmapFont font,
                                   ColorSet style, int valueFlags, boolean clear, boolean refresh)
    {
        Cell cell = new Cell(text, start, count, font, style);
        // Setting 0x800000 selects the text-cell branch, and clearing 0x400000 matters because
        // that bit would skip that branch in both measure and paintContent.
        setContent(cell, 0, 0,
                            (valueFlags | 0x800000 | 0x8000000)
                            & ~0x400000);
    }

    /**
     * Releases all held content and motion, sequence, blink, and margin data.
     */
    public final void clear()
    {
        content  = null;
        contentFlags = 0;
        motion   = null;
        sequence = null;
        blink    = null;
        margins  = null;
    }

    // ------------------------------------------------------------------
    //  Measurement
    // ------------------------------------------------------------------

    /**
     * Measures content dimensions and applies the margins.
     */
    public final void measure(int w, int h)
    {
        // Branches are tested in a fixed order: tile layer, sprite, then (unless 0x80000) scroll
        // panel, then (unless 0x400000) text cell; any other kind keeps the given w and h.
        if ((contentFlags & 0x20) != 0)
        {
            TileLayer tiles = (TileLayer) content;
            // Cell grid plus shift plus border and padding on both sides, e.g. 10 cols of 8 px,
            // colShift 2, border 1, pad 2 gives 80 + 2 + 2 + 4 = 88.
            w = tiles.cols * tiles.cellSize + tiles.colShift + (2 * tiles.borderWidth) + (2 * tiles.pad);
            h = tiles.rows * tiles.cellSize + tiles.rowShift + (2 * tiles.borderWidth) + (2 * tiles.pad);
        }
        else if ((contentFlags & 4) != 0)
        {
            // Bits 0x10000000 and 0x20000000 keep the caller's width or height instead of the
            // frame size.
            if ((contentFlags & 0x10000000) == 0)
                w = ((Sprite) content).getFrameWidth();
            if ((contentFlags & 0x20000000) == 0)
                h = ((Sprite) content).getFrameHeight();
        }
        else if ((contentFlags & 0x80000) == 0)
        {
            if ((contentFlags & 0x40) != 0)
            {
                w = ((ScrollPanel) content).getWidth();
                h = ((ScrollPanel) content).getHeight();
            }
            else if ((contentFlags & 0x400000) == 0)
            {
                if ((contentFlags & 0x800000) != 0)
                {
                    Cell cell = (Cell) content;
                    if (cell.value == null)
                    {
                        // A null value gets zero width but a full line height, so an empty label
                        // still takes up one line.
                        w = 0;
                        h = cell.font.lineHeight;
                    }
                    else if (cell.value instanceof String)
                    {
                        String s = (String) cell.value;
                        // A negative length means the rest of the text: the whole String here, or
                        // up to the point Util.stringLength finds in the char array below.
                        int cnt = cell.length < 0 ? s.length() : cell.length;
                        w = cell.font.stringWidth(s, cell.offset, cnt);
                        h = cell.font.textHeight(s, cell.offset, cnt);
                    }
                    else
                    {
                        char[] chars = (char[]) cell.value;
                        int cnt = cell.length < 0 ? Util.stringLength(chars, 0) : cell.length;
                        w = cell.font.measureWidth(chars, cell.offset, cnt);
                        h = cell.font.measureHeight(new String(chars, cell.offset, cnt), 0, cnt, null, null);
                    }
                }
            }
        }
        bounds.setSize(w, h);
        // Margins go in negated and only on a non-empty size, so a 0x0 node stays empty; margins
        // set later take effect at the next measure.
        if (margins != null && !bounds.isEmpty())
            bounds.adjustEdges(-margins.left, -margins.top, -margins.right, -margins.bottom);
    }

    /**
     * Sets the position of the bounds directly.
     */
    public final void setPosition(int x, int y) { bounds.setPosition(x, y); }

    /**
     * Positions the node within the given rectangle.
     */
    public final void alignWithin(Rect2 area, int alignX, int alignY,
                           int insetX, int insetY)
    {
        bounds.alignWithin(area, alignX, alignY, insetX, insetY);
    }

    /**
     * Measures content and then positions within the given rectangle.
     */
    public final void measureAndAlign(int width, int height,
                                    Rect2 area, int alignX, int alignY,
                                    int insetX, int insetY)
    {
        // Measure runs first because alignment uses the new width and height.
        measure(width, height);
        alignWithin(area, alignX, alignY, insetX, insetY);
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    private void paintContent(Graphics g, Object content, int contentFlags,
                               Rect2 area, Rect2 region, ColorSet style)
    {
        if ((contentFlags & 0x20) != 0)
        {
            TileLayer tiles = (TileLayer) content;
            // Working copy, so the insets below never change the caller's area.
            Rect2 tileRect = new Rect2(area);
            Rect2 temp = new Rect2();
            tileRect.inset(tiles.borderWidth, tiles.borderWidth);
            if ((tiles.backgroundFlags & 4) != 0)
                ((Sprite) tiles.background).drawTiled(g, 0, tileRect,
                    ((Sprite) tiles.background).getFrameWidth(),
                    ((Sprite) tiles.background).getFrameHeight(), region);
            // Undoes the border inset, so the border is drawn around the full area.
            tileRect.inset(-tiles.borderWidth, -tiles.borderWidth);
            if ((tiles.borderFlags & 4) != 0)
                ((Sprite) tiles.border).drawNineSlice(g, 0, tileRect, region);
            else
                Util.drawFrame(g, tileRect, tiles.borderWidth, ((Integer) tiles.border).intValue(), region);
            // Moves inside border and padding, then by half of each shift, so the shift is spread
            // evenly around the grid.
            tileRect.inset(tiles.borderWidth + tiles.pad, tiles.borderWidth + tiles.pad);
            tileRect.inset(tiles.colShift / 2, tiles.rowShift / 2);
            // Keeps the unclipped grid origin, so the pixel offset into the map can be found after
            // clipping.
            temp.copyFrom(tileRect);
            if (region != null)
                tileRect.intersection(region, tileRect);
            if (!tileRect.isEmpty())
                g.drawRGB(tiles.map,
                    (tileRect.top - temp.top) * tiles.scanLength + tileRect.left - temp.left,
                    tiles.scanLength,
                    tileRect.left, tileRect.top, tileRect.width, tileRect.height, true);
            // When the area starts above the top edge and the border is a plain colour, a strip
            // built from area.left, area.top + borderWidth, area.width and height -area.top is
            // filled with the border colour.
            if (area.top < 0 && (tiles.borderFlags & 4) == 0)
            {
                tileRect.set(area.left, area.top + tiles.borderWidth, area.width, -area.top);
                Util.fillClipped(g, tileRect, ((Integer) tiles.border).intValue(), region);
            }
            return;
        }
        if ((contentFlags & 4) != 0)
        {
            // The frame is the sequence base plus the current index, and 0 with no sequence;
            // startSequence resets the base to 0.
            int frame = sequence != null ? sequence.left + sequence.top : 0;
            ((Sprite) content).paint(g, frame, area, region, null);
        }
        else if ((contentFlags & 0x80000) == 0)
        {
            if ((contentFlags & 0x40) != 0)
                ((ScrollPanel) content).paint(g, area.left, area.top, region);
            else if ((contentFlags & 0x400000) == 0)
            {
                if ((contentFlags & 0x800000) != 0)
                {
                    Cell cell = (Cell) content;
                    // A style passed to paintAt overrides the cell's own colours.
                    ColorSet use = style != null ? style : cell.style;
                    if (cell.value instanceof String)
                        cell.font.draw(g, (String) cell.value, cell.offset,
                            cell.length < 0 ? ((String) cell.value).length() : cell.length,
                            area.left, area.top, use, region);
                    else if (cell.value instanceof char[])
                    {
                        char[] chars = (char[]) cell.value;
                        BitmapFont font = cell.font;
                        int cnt = cell.length < 0 ? Util.stringLength(chars, 0) : cell.length;
                        // Char-array text is drawn by rendering it to an image first, unlike the
                        // String path that draws directly.
                        TextImage img = font.renderText(
                            new String(chars, cell.offset, cnt),
                            0, cnt, use);
                        img.paint(g, area.left, area.top, region);
                    }
                }
                else if ((contentFlags & 0x2000000) != 0)
                {
                    // 0xFF00FF is treated as a transparent color
                    if (((Integer) content).intValue() != 0xFF00FF)
                        Util.drawFrame(g, area, borderWidth, ((Integer) content).intValue(), region);
                }
                else if ((contentFlags & 0x1000000) != 0)
                {
                    // Bit 0x20000 draws a checker pattern in place of the fill colour.
                    if ((contentFlags & 0x20000) != 0)
                        Util.drawCheckers(g, area, region);
                    else if (((Integer) content).intValue() != 0xFF00FF)
                        Util.fillClipped(g, area, ((Integer) content).intValue(), region);
                }
            }
        }
    }

    /**
     * Paints the node at its position relative to the given clip rectangle.
     */
    public final void paint(Graphics g, Rect2 clip)
    {
        // No offset, no style override, and dirty is updated.
        paintAt(g, clip, 0, 0, null, false, true);
    }

    /**
     * Paints the node with additional offset and color override.
     */
    public final void paintAt(Graphics g, Rect2 clip, int ox, int oy,
                        ColorSet style, boolean forceMargin, boolean updateDirty)
    {
        Rect2 result = new Rect2();

        // Clearing bit 4 (as blink does) skips painting, but result stays empty and is still
        // written to dirty below.
        if ((flags & 4) != 0)
        {
            Rect2 target = new Rect2(bounds);
            // The offset applies only to nodes with bit 0x40000000; others ignore ox and oy.
            if ((contentFlags & 0x40000000) != 0)
                target.translate(ox, oy);
            if (clip != null)
                target.intersection(clip, result);
            else
                result.copyFrom(target);
            // The intersection is only used to decide whether to paint; the content itself gets
            // the full target and clip as its region.
            if (result.width > 0 && result.height > 0)
            {
                if ((contentFlags & 0x4000000) != 0)
                {
                    DualContent dual = (DualContent) content;
                    paintContent(g, dual.first, dual.firstFlags, target, clip, style);
                    // The second part is painted inside the first, inset by padding plus
                    // borderWidth on every side.
                    target.inset(padding + borderWidth, padding + borderWidth);
                    paintContent(g, dual.second, dual.secondFlags, target, clip, style);
                }
                else
                    paintContent(g, content, contentFlags, target, clip, style);
            }
        }
        if (updateDirty)
        {
            dirty.copyFrom(result);
            // Bit 2 clears only here, so it marks a node moved or changed since it was last
            // painted with updateDirty set.
            flags &= ~2;
        }
    }

    /**
     * Returns {@code true} if this node or its frame sequence has a pending repaint.
     */
    public final boolean needsUpdate()
    {
        // Bit 1 is set by addOffset, restartSequence and blink, and bit 2 of the sequence flags by
        // a frame step.
        return (flags & 1) != 0
            || (sequence != null && (sequence.flags & 2) != 0);
    }

    /**
     * Returns {@code true} if the node has content and non-zero bounds.
     */
    public final boolean isVisible()
    {
        // Flags of 0, or exactly 0x100000, count as no content, and a fill of the transparent
        // colour counts as invisible.
        return contentFlags != 0
            && contentFlags != 0x100000
            && ((contentFlags & 0x1000000) == 0 || ((Integer) content).intValue() != 0xFF00FF)
            && !bounds.isEmpty();
    }

    /**
     * Translates the node bounding box by the given offsets.
     */
    public final void addOffset(int dx, int dy)
    {
        bounds.translate(dx, dy);
        // A zero move marks nothing, so a node at rest never asks to be repainted.
        if (dx != 0 || dy != 0)
            flags |= 3;
    }

    // ------------------------------------------------------------------
    //  Update loop
    // ------------------------------------------------------------------

    /**
     * Advances motion, sequence, and blink state for one frame.
     */
    public final void update(ElapsedTimer timer)
    {
        // The one time reading used for this whole frame; the later calls read it again only to
        // stamp new start times.
        int now = timer.total(false);

        // Bit 2 means moving: the motion record works out this frame's step, which goes through
        // addOffset so the move also marks the node for repaint.
        if (motion != null && (motion.flags & 2) != 0)
        {
            int[] offset = {0, 0};
            motion.advance(now, offset);
            addOffset(offset[0], offset[1]);
        }
        // Only one step happens per update, however many intervals have passed since lastTime.
        if (sequence != null && timer.hasAtLeast(sequence.lastTime, sequence.interval))
        {
            int previous = sequence.top;
            // The direction travels in a one-element array so that Util.cycleIndex can flip it,
            // e.g. at a ping-pong end; the result is stored back into bit 1.
            boolean[] forward = { (sequence.flags & 1) != 0 };
            sequence.top = Util.cycleIndex(sequence.mode, forward, sequence.top, sequence.count);
            if (forward[0])
                sequence.flags |= 1;
            else
                sequence.flags &= ~1;
            // lastTime and the changed bit only move when the index changes, so at an index that
            // stays put the interval test keeps passing on every later update.
            if (sequence.top != previous)
            {
                sequence.lastTime = timer.total(false);
                sequence.flags |= 2;
            }
        }

        if (motion != null)
        {
            Rect2 pos = bounds;
            MotionState m = motion;
            // Runs after the step above, so a step that overshoots is snapped back to the end
            // point in the same frame.
            if ((m.flags & 2) != 0
                || ((m.flags & 1) != 0 && (m.flags & 4) != 0))
            {
                boolean doneX = false, doneY = false;
                // Bit 4 snaps an axis with a non-zero velocity straight to its end; otherwise an
                // axis ends once Util.hasPassed reports its position past endX or endY.
                if (m.velocityX != 0 && (m.flags & 4) != 0
                    || Util.hasPassed(pos.left, m.velocityX, m.endX))
                { doneX = true; pos.left = m.endX; }
                if (m.velocityY != 0 && (m.flags & 4) != 0
                    || Util.hasPassed(pos.top, m.velocityY, m.endY))
                { doneY = true; pos.top = m.endY; }
                // An axis with no velocity counts as finished, and the motion stops once both axes
                // are done, clearing bits 1, 2 and 4.
                if ((m.velocityX == 0 || doneX) && (m.velocityY == 0 || doneY))
                    m.flags &= ~7;
            }
            else if ((m.flags & 1) != 0)
            {
                // Bit 1 means waiting: after delay has passed since timeX, and only while the
                // timer runs, the motion switches to moving.
                if (timer.running && timer.hasAtLeast(m.timeX, m.delay))
                {
                    // Moving on by exactly delay keeps the schedule from drifting, e.g. timeX
                    // 1000, delay 300, now 1320 gives a start of 1300, not 1320.
                    m.timeX += m.delay;
                    m.timeY = m.timeX;
                    m.flags &= ~1;
                    m.flags |= 2;
                }
            }
        }

        if (blink != null && blink.active)
        {
            // A negative duration never ends; otherwise the blink stops and the node stays shown
            // once duration has passed since startTime.
            if (blink.duration >= 0 && timer.hasAtLeast(blink.startTime, blink.duration))
            {
                blink.startTime = timer.total(false);
                stopBlink();
            }
            else if (timer.hasAtLeast(blink.blinkTime, blink.blinkInterval))
            {
                blink.blinkTime = timer.total(false);
                // A shown node is hidden and marked for repaint (bit 1); a hidden one is shown
                // again with bits 2 and 4.
                if ((flags & 4) != 0)
                {
                    flags |= 1;
                    flags &= ~4;
                }
                else
                    flags |= 6;
            }
        }
    }

    // ------------------------------------------------------------------
    //  Motion API
    // ------------------------------------------------------------------

    /**
     * Starts a slide at speedX/speedY (pixels per 500 ms) that begins after delay.
     */
    public final void startMotion(int delay, int speedX, int speedY, int now,
                           boolean slideIn, Rect2 start, Rect2 target)
    {
        // The record is reused if one exists, so starting again overwrites the earlier motion.
        if (motion == null)
            motion = new MotionState();
        motion.configure(delay, speedX, speedY, now,
                    now,
                    slideIn ? 8 : 0);
        // The start and target rectangles set the motion's path relative to the current bounds.
        motion.alignSprite(start, target, bounds);
    }

    /**
     * Returns {@code true} if a motion animation is active.
     */
    public final boolean isMotionRunning()
    {
        return motion != null && motion.isActive();
    }

    /**
     * Restarts the motion timer at the given time and moves to its start point if the motion has a velocity.
     */
    public final void resetMotion(int now, ColorSet style)
    {
        if (motion != null)
        {
            MotionState m = motion;
            // Stops any current movement before choosing between waiting and idle.
            m.flags &= ~2;
            m.timeY = now;
            m.timeX = now;
            if (m.velocityX != 0 || m.velocityY != 0)
            {
                // With a velocity the node goes back to its start point and waits out the delay
                // again from now.
                m.flags |= 1;
                bounds.left = m.startX;
                bounds.top = m.startY;
            }
            else
                m.flags &= ~1;
        }
    }

    // ------------------------------------------------------------------
    //  Frame sequence API
    // ------------------------------------------------------------------

    /**
     * Configures the frame sequence timing and playback direction.
     */
    public final void startSequence(int unusedStart, int interval, int count, int mode,
                              int unusedEnd, boolean forward)
    {
        if (sequence == null)
            sequence = new Rect();
        Rect s = sequence;
        // Base and index both start at 0, so the first painted frame is sprite frame 0.
        s.left = 0;
        s.top = 0;
        s.interval = interval;
        s.count = count;
        s.mode = mode;
        // With lastTime 0, the first step comes one interval after time 0 rather than after this
        // call.
        s.lastTime = 0;
        // Bit 1 holds the direction; bit 2, the changed marker, starts clear.
        s.flags = forward ? 1 : 0;
    }

    /**
     * Puts the frame sequence on its last frame when it runs forward, on its first when it runs backward.
     */
    public final void restartSequence()
    {
        if (sequence != null)
        {
            sequence.top = (sequence.flags & 1) != 0
                       ? sequence.count - 1 : 0;
        }
        // Bits 1 and 2 are set even with no sequence, so the node is repainted anyway.
        flags |= 3;
    }

    /**
     * Toggles playback direction of the frame sequence.
     */
    public final void toggleReverse()
    {
        if (sequence != null)
        {
            if ((sequence.flags & 1) != 0)
                sequence.flags &= ~1;
            else
                sequence.flags |= 1;
        }
    }

    /**
     * Returns {@code true} if the frame sequence has reached its end.
     */
    public final boolean isFinished()
    {
        // Which index counts as the end depends on the mode and the current direction, both passed
        // to Util.isEdgeIndex.
        return sequence != null && Util.isEdgeIndex(sequence.mode, sequence.top,
               sequence.count, (sequence.flags & 1) != 0);
    }

    // ------------------------------------------------------------------
    //  Blink API
    // ------------------------------------------------------------------

    /**
     * Starts blinking at time start for duration (-1: no end), toggling every interval.
     */
    public final void startBlink(int start, int duration, int interval, boolean active)
    {
        if (blink == null)
            blink = new Bounds3();
        Bounds3 t = blink;
        t.startTime = start;
        t.duration = duration;
        // blinkTime starts at start, so the first toggle comes one interval later; the paint bit
        // in flags is left as it is.
        t.blinkTime = start;
        t.blinkInterval = interval;
        t.active = active;
    }

    /**
     * Restarts a blink started before, from the given time.
     */
    public final void restartBlink(int timestamp)
    {
        if (blink != null)
        {
            // The node is shown again first, so a restart always begins from the visible state.
            flags |= 4;
            blink.active = true;
            blink.startTime = timestamp;
            blink.blinkTime = timestamp;
        }
    }

    /**
     * Stops blinking and makes the node visible.
     */
    public final void stopBlink()
    {
        if (blink != null)
        {
            blink.active = false;
            // Setting bit 4 makes sure a blink stopped halfway through doesn't leave the node
            // hidden.
            flags |= 4;
        }
    }

    // ------------------------------------------------------------------
    //  Margins API
    // ------------------------------------------------------------------

    /**
     * Sets the margin rectangle around the node (negative space).
     */
    public final void setMargins(int left, int top, int right, int bottom)
    {
        // Created on first use; the values change bounds only at the next measure call.
        if (margins == null)
            margins = new Bounds2();
        margins.left   = left;
        margins.top    = top;
        margins.right  = right;
        margins.bottom = bottom;
    }
}
