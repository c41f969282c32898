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

    RouteSolver(ElapsedTimer context) {
        this.context = context;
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

    final void placeSegment(Rect2 source, Rect2 segment) {
        segment.alignTo(source, 1, 1);
        Rect2 bounds = this.scrollBounds;
        Rect2 current = segment;
        segment.pushOutside(bounds, true);
    }

    final void computeDirection(int dx, int dy, Rect2 anchor, int speed, boolean force) {
        int[] direction = new int[2];
        if ((dx != 0) || (dy != 0)) {
            this.cursor.setPosition(this.offset.left, this.offset.top);
            Rect2 cursorRect = this.cursor;
            Rect2 targetRect = this.scrollBounds;
            int alignX;
            if (dx == 0) {
                alignX = 5;
            } else {
                alignX = (dx + 1);
            }
            int alignY;
            if (dy == 0) {
                alignY = 5;
            } else {
                alignY = (dy + 1);
            }
            cursorRect.alignTo(targetRect, alignX, alignY);
            this.initial = false;
        } else {
            this.placeSegment(anchor, this.cursor);
            this.initial = true;
        }
        int deltaX = (this.cursor.left - this.offset.left);
        int deltaY = (this.cursor.top - this.offset.top);
        int length = Util.distance(deltaX, deltaY);
        // scale the offset to the requested speed
        if (length > 0) {
            direction[0] = ((deltaX * speed) / length);
            direction[1] = ((deltaY * speed) / length);
        } else {
            direction[0] = 0;
            direction[1] = 0;
        }
        this.output.velocityX = direction[0];
        this.output.velocityY = direction[1];
        boolean nowValid;
        if (!force) {
            if ((!this.initial) || ((this.output.velocityX != 0) || (this.output.velocityY != 0))) {
                nowValid = false;
            } else {
                nowValid = true;
            }
        } else {
            nowValid = true;
        }
        this.valid = nowValid;
        return;
    }

    final void resetState() {
        this.output.configure(0, 0, 0, this.context.total(false), this.context.total(false), 0);
        this.output.setRange(0, 0, 0, 0);
        this.cursor.copyFrom(this.offset);
        return;
    }

    final void centerOn(Rect2 anchor) {
        this.placeSegment(anchor, this.offset);
        this.resetState();
        this.valid = true;
        return;
    }
}
