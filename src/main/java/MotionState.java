/**
 * Velocity vector + position origin + target + range + flags + type.
 * configure sets velocity and origin; setRange sets the start and end points.
 * alignSprite places the end points relative to a sprite.
 * isSolid returns true when flag bits 0 or 1 are set.
 */
class MotionState {
    public int velocityX;
    public int velocityY;
    public int originX;
    public int originY;
    public int targetX;
    public int targetY;
    public int rangeMin;
    public int rangeMax;
    public int flags;
    public int type;

    public MotionState() {}

    public MotionState(MotionState other) {
        copyFrom(other);
    }

    public final void copyFrom(MotionState other) {
        this.velocityX = other.velocityX;
        this.velocityY = other.velocityY;
        this.originX = other.originX;
        this.originY = other.originY;
        this.targetX = other.targetX;
        this.targetY = other.targetY;
        this.rangeMin = other.rangeMin;
        this.rangeMax = other.rangeMax;
        this.flags = other.flags;
        this.type = other.type;
    }

    public final void configure(int type, int velX, int velY, int originX, int originY, int flags) {
        this.velocityX = velX;
        this.velocityY = velY;
        this.originX = originX;
        this.originY = originY;
        this.flags = flags;
        this.type = type;
    }

    public final void setRange(int minX, int minY, int maxX, int maxY) {
        this.targetX = minX;
        this.targetY = minY;
        this.rangeMin = maxX;
        this.rangeMax = maxY;
    }

    // alignSprite(dirRect, targetRect, sprite) — aligns a copy of targetRect (or sprite) to dirRect
    // by the sign of the velocity and shifts it by the offset between sprite and targetRect.
    // When flags bit 3 is clear: setRange(sprite, aligned); when set: setRange(aligned, sprite).
    public final void alignSprite(Rect2 dirRect2, Rect2 targetRect2, Rect2 spriteRect2) {
        Rect2 direction = targetRect2 != null ? new Rect2(targetRect2) : new Rect2(spriteRect2);

        if ((flags & 8) != 0) {
            direction.alignTo(dirRect2, velocityX < 0 ? 4 : velocityX > 0 ? 3 : 5,
                    velocityY < 0 ? 4 : velocityY > 0 ? 3 : 5);
        } else {
            direction.alignTo(dirRect2, velocityX < 0 ? 3 : velocityX > 0 ? 4 : 5,
                    velocityY < 0 ? 3 : velocityY > 0 ? 4 : 5);
        }

        if (targetRect2 != null) {
            direction.translate(spriteRect2.left - targetRect2.left, spriteRect2.top - targetRect2.top);
        }

        if ((flags & 8) != 0) {
            setRange(direction.left, direction.top, spriteRect2.left, spriteRect2.top);
            return;
        }
        setRange(spriteRect2.left, spriteRect2.top, direction.left, direction.top);
    }

    // isSolid() — checks flags bits 0 and 1
    public final boolean isSolid() {
        return (flags & 1) != 0 || (flags & 2) != 0;
    }

    // advance(dt) — steps both axes by their velocity; the stepped amounts go to out,
    // the remainders are added to originX/originY.
    public final void advance(int dt, int[] out) {
        int[] vcamOutA = new int[2]; vcamOutA[0] = 0; vcamOutA[1] = 0;
        int[] vcamOutB = new int[2]; vcamOutB[0] = 0; vcamOutB[1] = 0;
        Util.computeStep(velocityX, dt, originX, 500, vcamOutA);
        Util.computeStep(velocityY, dt, originY, 500, vcamOutB);
        originX = originX + vcamOutA[1];
        originY = originY + vcamOutB[1];
        out[0] = vcamOutA[0];
        out[1] = vcamOutB[0];
    }
}
