class RouteSolver {
    Rect2 contentSize = new Rect2();
    Rect2 offset = new Rect2();
    Rect2 cursor = new Rect2();
    Rect2 end = new Rect2();
    Rect2 scrollBounds = new Rect2();
    Rect2 worldBounds = new Rect2();
    MotionState output;
    boolean valid;
    boolean initial;
    ElapsedTimer context;

    RouteSolver(ElapsedTimer clock) {
        this.context = clock;
        this.output = new MotionState();
        this.valid = true;
        this.initial = true;
    }

    final int getWidth() {
        return this.end.left - this.offset.left;
    }

    final int getHeight() {
        return this.end.top - this.offset.top;
    }

    final void placeSegment(Rect2 anchor, Rect2 rect) {
        rect.alignTo(anchor, 1, 1);
        rect.pushOutside(this.scrollBounds, true);
    }

    final void computeDirection(int dx, int dy, Rect2 anchor, int speed, boolean force) {
        if (dx != 0 || dy != 0) {
            this.cursor.setPosition(this.offset.left, this.offset.top);
            this.cursor.alignTo(this.scrollBounds, dx == 0 ? 5 : dx + 1, dy == 0 ? 5 : dy + 1);
            this.initial = false;
        } else {
            this.placeSegment(anchor, this.cursor);
            this.initial = true;
        }
        int deltaX = this.cursor.left - this.offset.left;
        int deltaY = this.cursor.top - this.offset.top;
        int length = Util.distance(deltaX, deltaY);
        // scale the offset to the requested speed
        if (length > 0) {
            this.output.velocityX = deltaX * speed / length;
            this.output.velocityY = deltaY * speed / length;
        } else {
            this.output.velocityX = 0;
            this.output.velocityY = 0;
        }
        this.valid = force || this.initial && this.output.velocityX == 0 && this.output.velocityY == 0;
    }

    final void resetState() {
        this.output.configure(0, 0, 0, this.context.total(false), this.context.total(false), 0);
        this.output.setRange(0, 0, 0, 0);
        this.cursor.copyFrom(this.offset);
    }

    final void centerOn(Rect2 anchor) {
        this.placeSegment(anchor, this.offset);
        this.resetState();
        this.valid = true;
    }
}
