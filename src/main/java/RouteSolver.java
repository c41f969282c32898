/**
 * Drives a view rectangle that pans inside scrollBounds, advanced through a MotionState timed by
 * the shared clock. startPan picks a goal, either the scroll-bounds edge in the given direction or
 * a spot around an anchor, and derives a velocity toward it. stopPan freezes motion at the current
 * view, and centerOn jumps straight to an anchor. The screen offsets convert between view and
 * screen positions.
 */
class RouteSolver {
    Rect2 contentSize = new Rect2();
    Rect2 view = new Rect2();
    Rect2 panGoal = new Rect2();
    Rect2 screenRect = new Rect2();
    Rect2 scrollBounds = new Rect2();
    Rect2 worldBounds = new Rect2();
    MotionState pan;
    boolean tracking;
    boolean returnToTarget;
    ElapsedTimer clock;

    RouteSolver(ElapsedTimer clock) {
        this.clock = clock;
        this.pan = new MotionState();
        this.tracking = true;
        this.returnToTarget = true;
    }

    final int screenOffsetX() {
        return this.screenRect.left - this.view.left;
    }

    final int screenOffsetY() {
        return this.screenRect.top - this.view.top;
    }

    final void placeAround(Rect2 anchor, Rect2 rect) {
        rect.alignTo(anchor, 1, 1);
        rect.keepInside(this.scrollBounds, true);
    }

    final void startPan(int dx, int dy, Rect2 anchor, int speed, boolean force) {
        if (dx != 0 || dy != 0) {
            this.panGoal.setPosition(this.view.left, this.view.top);
            // A direction of -1 or 1 becomes alignment 0 or 2, and an axis with no movement uses
            // 5.
            this.panGoal.alignTo(this.scrollBounds, dx == 0 ? 5 : dx + 1, dy == 0 ? 5 : dy + 1);
            this.returnToTarget = false;
        } else {
            this.placeAround(anchor, this.panGoal);
            this.returnToTarget = true;
        }
        int deltaX = this.panGoal.left - this.view.left;
        int deltaY = this.panGoal.top - this.view.top;
        int length = Util.distance(deltaX, deltaY);
        // scale the offset to the requested speed
        if (length > 0) {
            // Integer division truncates. For example, with deltaX 30, deltaY 40, length 50 and
            // speed 10, the velocity is 6, 8.
            this.pan.velocityX = deltaX * speed / length;
            this.pan.velocityY = deltaY * speed / length;
        } else {
            this.pan.velocityX = 0;
            this.pan.velocityY = 0;
        }
        // Tracking resumes when forced, or when returning to the anchor needs no movement.
        this.tracking = force || this.returnToTarget && this.pan.velocityX == 0 && this.pan.velocityY == 0;
    }

    final void stopPan() {
        // The same clock reading is passed as both times, so the motion starts and ends now.
        this.pan.configure(0, 0, 0, this.clock.total(false), this.clock.total(false), 0);
        this.pan.setRange(0, 0, 0, 0);
        this.panGoal.copyFrom(this.view);
    }

    final void centerOn(Rect2 anchor) {
        this.placeAround(anchor, this.view);
        this.stopPan();
        this.tracking = true;
    }
}
