class RouteSolver {
    Rect2 origin = new Rect2();
    Rect2 start = new Rect2();
    Rect2 cursor = new Rect2();
    Rect2 end = new Rect2();
    Rect2 target = new Rect2();
    Rect2 pivot = new Rect2();
    Rect2 offset = new Rect2();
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
        return this.end.left - this.start.left;
    }

    final int getHeight() {
        return this.end.top - this.start.top;
    }

    final void placeSegment(Rect2 source, Rect2 segment) {
        segment.alignTo(source, 1, 1);
        Rect2 bounds = this.target;
        Rect2 current = segment;
        segment.pushOutside(bounds, true);
    }

    final void computeDirection(int dx, int dy, Rect2 anchor, int speed, boolean force) {
        int[] direction = new int[2];
        if ((dx != 0) || (dy != 0)) {
            this.cursor.setPosition(this.start.left, this.start.top);
            Rect2 cursorRect = this.cursor;
            Rect2 targetRect = this.target;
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
        int deltaX = (this.cursor.left - this.start.left);
        int deltaY = (this.cursor.top - this.start.top);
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
        this.cursor.copyFrom(this.start);
        return;
    }

    final void moveTo(Rect2 anchor) {
        this.placeSegment(anchor, this.start);
        this.resetState();
        this.valid = true;
        return;
    }
}
