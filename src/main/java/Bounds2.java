/**
 * Mutable box of four edge coordinates; the copy constructor and copyFrom both overwrite every
 * field from a non-null source.
 */
class Bounds2 {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds2() {
    }

    public Bounds2(Bounds2 other) {
        this.copyFrom(other);
    }

    public final void copyFrom(Bounds2 other) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
    }
}
