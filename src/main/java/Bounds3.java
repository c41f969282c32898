class Bounds3 {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public boolean empty;

    public Bounds3() {
        return;
    }

    public Bounds3(Bounds3 other) {
        this.copyFrom(other);
        return;
    }

    public final void copyFrom(Bounds3 other) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
        this.empty = other.empty;
        return;
    }
}
