class MapView {
    Rect2 contentSize = new Rect2();
    Rect2 viewSize = new Rect2();
    Rect2 scrollSize = new Rect2();
    Rect2 screenRect = new Rect2();
    Rect2 scrollBounds = new Rect2();
    Rect2 worldBounds = new Rect2();
    Rect2 offset = new Rect2();
    MotionState pan;
    boolean tracking;
    boolean following;
    ElapsedTimer context;

    MapView(ElapsedTimer context) {
        this.context = context;
        this.pan = new MotionState();
        this.tracking = true;
        this.following = true;
    }

    final int getWidth() {
        return this.screenRect.left - this.viewSize.left;
    }

    final int getHeight() {
        return this.screenRect.top - this.viewSize.top;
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
            this.scrollSize.setPosition(this.viewSize.left, this.viewSize.top);
            Rect2 cursorRect = this.scrollSize;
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
            this.following = false;
        } else {
            this.placeSegment(anchor, this.scrollSize);
            this.following = true;
        }
        int deltaX = (this.scrollSize.left - this.viewSize.left);
        int deltaY = (this.scrollSize.top - this.viewSize.top);
        int length = Util.distance(deltaX, deltaY);
        // scale the offset to the requested speed
        if (length > 0) {
            direction[0] = ((deltaX * speed) / length);
            direction[1] = ((deltaY * speed) / length);
        } else {
            direction[0] = 0;
            direction[1] = 0;
        }
        this.pan.velocityX = direction[0];
        this.pan.velocityY = direction[1];
        boolean nowValid;
        if (!force) {
            if ((!this.following) || ((this.pan.velocityX != 0) || (this.pan.velocityY != 0))) {
                nowValid = false;
            } else {
                nowValid = true;
            }
        } else {
            nowValid = true;
        }
        this.tracking = nowValid;
        return;
    }

    final void resetState() {
        this.pan.configure(0, 0, 0, this.context.total(false), this.context.total(false), 0);
        this.pan.setRange(0, 0, 0, 0);
        this.scrollSize.copyFrom(this.viewSize);
        return;
    }

    final void centerOn(Rect2 anchor) {
        this.placeSegment(anchor, this.viewSize);
        this.resetState();
        this.tracking = true;
        return;
    }
}
