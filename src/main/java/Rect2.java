/**
 * Integer rectangle given by its top-left corner and size, where the right and bottom edges are
 * exclusive at left+width and top+height. Besides plain setters, it offers overlap tests, union
 * and intersection into a caller-supplied result, alignment against another rectangle, clamping
 * inside another, and splitting into the pieces left after removing an overlap. Results go into
 * existing objects or arrays, so callers supply the storage.
 */
public class Rect2 {
    public int left;//类似x轴
    public int top;//类似y轴
    public int width;
    public int height;

    public Rect2() {
        left = 0;
        top = 0;
        width = 0;
        height = 0;
    }

    public Rect2(Rect2 other) {
        this.left = other.left;
        this.top = other.top;
        this.width = other.width;
        this.height = other.height;
    }

    public Rect2(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Zero or negative sizes count as empty, which is how a failed intersection shows up.
     */
    public final boolean isEmpty() {
        if (width <= 0 || height <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when all four fields are equal.
     */
    public final boolean matches(Rect2 other) {
        if (left == other.left && top == other.top && width == other.width && height == other.height) {
            return true;
        } else {
            return false;
        }
    }

    public final void set(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final void copyFrom(Rect2 other) {
        left = other.left;
        top = other.top;
        width = other.width;
        height = other.height;
    }

    public final void setPosition(int left, int top) {
        this.left = left;
        this.top = top;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Moves each side inward by dx or dy, so the width shrinks by 2*dx; negative values grow the
     * rectangle.
     */
    public final void inset(int dx, int dy) {
        left += dx;
        top += dy;
        width -= 2 * dx;
        height -= 2 * dy;
    }

    /**
     * Each edge moves inward by its own amount; the size shrinks by the sum of the opposite
     * insets.
     */
    public final void adjustEdges(int leftInset, int rightInset, int topInset, int bottomInset) {
        left += leftInset;
        top += topInset;
        width -= leftInset + rightInset;
        height -= topInset + bottomInset;
    }

    final void translate(int dx, int dy) {
        left += dx;
        top += dy;
    }

    public final int centerX() {
        // Integer division truncates; a width of 5 at left 0 gives a center of 2.
        return left + width / 2;
    }

    public final int centerY() {
        return top + height / 2;
    }

    public final boolean intersects(Rect2 other) {
        // Edges are exclusive, so rectangles that only touch do not intersect.
        if ((left >= other.left + other.width) || (other.left >= left + width) || (top >= other.top + other.height) || (other.top >= top + height)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean intersectsWithMargin(Rect2 other, int marginX, int marginY) {
        // Shrinks other by the margins on each side before testing. Positive margins demand a
        // deeper overlap, while negative ones also accept near misses.
        if (left >= other.left + other.width - marginX || other.left + marginX >= left + width || top >= other.top + other.height - marginY || other.top + marginY >= top + height) {
            return false;
        } else {
            return true;
        }
    }

    public final void union(Rect2 other, Rect2 result) {
        int right = this.left + this.width;
        int otherRight = other.left + other.width;
        int bottom = this.top + this.height;
        int otherBottom = other.top + other.height;
        result.left = Math.min(this.left, other.left);
        result.top = Math.min(this.top, other.top);
        result.width = Math.max(right, otherRight) - result.left;
        result.height = Math.max(bottom, otherBottom) - result.top;
    }

    /**
     * If the rectangles are disjoint, width or height comes out non-positive, which isEmpty
     * reports.
     */
    public final void intersection(Rect2 other, Rect2 result) {
        int right = this.left + this.width;
        int otherRight = other.left + other.width;
        int bottom = this.top + this.height;
        int otherBottom = other.top + other.height;
        result.left = Math.max(this.left, other.left);
        result.top = Math.max(this.top, other.top);
        result.width = Math.min(right, otherRight) - result.left;
        result.height = Math.min(bottom, otherBottom) - result.top;
    }

    //包含
    public final boolean contains(Rect2 other) {
        // True when this rectangle lies within other; equal edges still count.
        if (left >= other.left && left + width <= other.left + other.width && top >= other.top && top + height <= other.top + other.height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per axis, gives the shift that moves this rectangle just far enough to overlap other by one
     * unit, or 0 if the ranges already overlap. Example: left 0, width 10, other at 15 gives
     * offset 6, so the right edge becomes 16.
     */
    public final void getEscapeOffset(Rect2 other, int[] offset) {
        if (this.left + this.width <= other.left) {
            offset[0] = other.left - (this.left + this.width) + 1;
        } else if (this.left >= other.left + other.width) {
            offset[0] = other.left + other.width - this.left - 1;
        } else {
            offset[0] = 0;
        }

        if (this.top + this.height <= other.top) {
            offset[1] = other.top - (this.top + this.height) + 1;
        } else if (this.top >= other.top + other.height) {
            offset[1] = other.top + other.height - this.top - 1;
        } else {
            offset[1] = 0;
        }

    }

    public final void alignWithin(Rect2 bounds, int alignX, int alignY, int insetX, int insetY) {
        // Works on a copy, so bounds stays unchanged.
        Rect2 inner = new Rect2(bounds);
        inner.inset(insetX, insetY);
        this.alignTo(inner, alignX, alignY);
    }

    public final void alignTo(Rect2 target, int alignX, int alignY) {
        // 0 aligns the left edges, 1 centers, and 2 aligns the right edges. 3 places this just
        // left of target and 4 just right of it. Any other value leaves left unchanged.
        switch(alignX) {
            case 0:
                this.left = target.left;
                break;
            case 1:
                this.left = target.left + (target.width - this.width) / 2;
                break;
            case 2:
                this.left = target.left + target.width - this.width;
                break;
            case 3:
                this.left = target.left - this.width;
                break;
            case 4:
                this.left = target.left + target.width;
        }

        // The same codes apply on the vertical axis; other values leave top unchanged.
        switch(alignY) {
            case 0:
                this.top = target.top;
                break;
            case 1:
                this.top = target.top + (target.height - this.height) / 2;
                break;
            case 2:
                this.top = target.top + target.height - this.height;
                break;
            case 3:
                this.top = target.top - this.height;
                break;
            case 4:
                this.top = target.top + target.height;
        }

    }

    public final void moveInside(Rect2 other) {
        this.keepInside(other, true);
    }

    /**
     * The tests always compare this with other; moveSelf only picks which one is moved onto the
     * other's edges. Example: with other at 0 and width 100, and this at 90 with width 20, this
     * moves to left 80.
     */
    public final void keepInside(Rect2 other, boolean moveSelf) {
        Rect2 moved;
        Rect2 anchor;
        if (moveSelf) {
            moved = this;
            anchor = other;
        } else {
            moved = other;
            anchor = this;
        }

        // Too wide to fit, or sticking out on the left: the left edges are aligned first.
        if (other.width < this.width || this.left < other.left) {
            moved.left = anchor.left;
        } else if (this.left + this.width > other.left + other.width) {
            moved.left = anchor.left + anchor.width - moved.width;
        }

        if (other.height < this.height || this.top < other.top) {
            moved.top = anchor.top;
        } else if (this.top + this.height > other.top + other.height) {
            moved.top = anchor.top + anchor.height - moved.height;
        }

    }

    /**
     * Writes up to four non-overlapping pieces covering this minus other, so pieces needs room for
     * four. Example: (0,0,10,10) minus (3,3,4,4) gives top, bottom, left and right pieces. It
     * returns 0 when other covers this.
     */
    public final int subtract(Rect2 other, Rect2[] pieces) {
        int count = 0;
        if (!this.intersects(other)) {
            pieces[0] = new Rect2(this);
            return 1;
        } else {
            // The top and bottom bands take the full width; the side slices only span the vertical
            // overlap, so no area is counted twice.
            if (this.top < other.top) {
                pieces[count++] = new Rect2(this.left, this.top, this.width, other.top - this.top);
            }

            if (other.top + other.height < this.top + this.height) {
                pieces[count++] = new Rect2(this.left, other.top + other.height, this.width, this.top + this.height - (other.top + other.height));
            }

            int sliceTop = 0;
            int sliceHeight = 0;
            // The overlap band is only computed when at least one side slice will be produced.
            if (this.left < other.left || other.left + other.width < this.left + this.width) {
                sliceTop = Math.max(this.top, other.top);
                sliceHeight = Math.min(this.top + this.height, other.top + other.height) - sliceTop;
            }

            if (this.left < other.left) {
                pieces[count++] = new Rect2(this.left, sliceTop, other.left - this.left, sliceHeight);
            }

            if (other.left + other.width < this.left + this.width) {
                pieces[count++] = new Rect2(other.left + other.width, sliceTop, this.left + this.width - (other.left + other.width), sliceHeight);
            }

            return count;
        }
    }
}
