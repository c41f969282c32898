/**
 * A slide: velocity, the time up to which each axis has moved, start and end points,
 * the delay before it moves, and flags (bit 0 waiting, bit 1 moving).
 * configure sets velocity, times, delay and flags; setRange sets the start and end points.
 * alignSprite places the end points relative to a sprite.
 */
class MotionState {
    public int velocityX;
    public int velocityY;
    public int timeX;
    public int timeY;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int flags;
    public int delay;

    public MotionState() {}

    public MotionState(MotionState other) {
        copyFrom(other);
    }

    public final void copyFrom(MotionState other) {
        this.velocityX = other.velocityX;
        this.velocityY = other.velocityY;
        this.timeX = other.timeX;
        this.timeY = other.timeY;
        this.startX = other.startX;
        this.startY = other.startY;
        this.endX = other.endX;
        this.endY = other.endY;
        this.flags = other.flags;
        this.delay = other.delay;
    }

    public final void configure(int delay, int velX, int velY, int timeX, int timeY, int flags) {
        this.velocityX = velX;
        this.velocityY = velY;
        this.timeX = timeX;
        this.timeY = timeY;
        this.flags = flags;
        this.delay = delay;
    }

    public final void setRange(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    // Aligns a copy of targetRect (or spriteRect) to dirRect by the sign of the velocity
    // and shifts it by the offset between spriteRect and targetRect.
    // When flags bit 3 is clear: setRange(spriteRect, aligned); when set: setRange(aligned, spriteRect).
    public final void alignSprite(Rect2 dirRect, Rect2 targetRect, Rect2 spriteRect) {
        Rect2 aligned = targetRect != null ? new Rect2(targetRect) : new Rect2(spriteRect);

        // Bit 3 swaps alignment codes 3 and 4 on each axis; an axis with zero velocity always uses
        // 5.
        if ((flags & 8) != 0) {
            aligned.alignTo(dirRect, velocityX < 0 ? 4 : velocityX > 0 ? 3 : 5,
                    velocityY < 0 ? 4 : velocityY > 0 ? 3 : 5);
        } else {
            aligned.alignTo(dirRect, velocityX < 0 ? 3 : velocityX > 0 ? 4 : 5,
                    velocityY < 0 ? 3 : velocityY > 0 ? 4 : 5);
        }

        if (targetRect != null) {
            // Moves aligned by the sprite's offset from targetRect, e.g. sprite left 10 and target
            // left 4 shift it by 6.
            aligned.translate(spriteRect.left - targetRect.left, spriteRect.top - targetRect.top);
        }

        // With bit 3 set the aligned point is the start and the sprite's position the end;
        // otherwise the reverse.
        if ((flags & 8) != 0) {
            setRange(aligned.left, aligned.top, spriteRect.left, spriteRect.top);
            return;
        }
        setRange(spriteRect.left, spriteRect.top, aligned.left, aligned.top);
    }

    // true while the motion waits (bit 0) or moves (bit 1)
    public final boolean isActive() {
        // Only bits 0 and 1 count; the other bits never make a motion active.
        return (flags & 1) != 0 || (flags & 2) != 0;
    }

    // Steps both axes by their velocity up to the time now; the distances go to out,
    // the time they took is added to each axis' time.
    public final void advance(int now, int[] out) {
        // Fresh zeroed arrays each call, so nothing carries over between calls; out needs at least
        // two slots.
        int[] stepX = new int[2]; stepX[0] = 0; stepX[1] = 0;
        int[] stepY = new int[2]; stepY[0] = 0; stepY[1] = 0;
        Util.computeStep(velocityX, now, timeX, 500, stepX);
        Util.computeStep(velocityY, now, timeY, 500, stepY);
        // Each axis keeps its own time, so X and Y can advance by different amounts.
        timeX = timeX + stepX[1];
        timeY = timeY + stepY[1];
        out[0] = stepX[0];
        out[1] = stepY[0];
    }
}
