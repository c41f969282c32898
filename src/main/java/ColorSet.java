/**
 * Holds a style number and fill, line and shadow colors as ints, with copying and value equality.
 */
class ColorSet {
    public int style;
    public int fillColor;
    public int lineColor;
    public int shadowColor;

    /**
     * Starts with style 0 and the same value in all three colors.
     */
    public ColorSet() {
        this.style = 0;
        this.fillColor = 0x00FF00FF;
        this.lineColor = 0x00FF00FF;
        this.shadowColor = 0x00FF00FF;
    }

    public ColorSet(int style, int fillColor, int lineColor, int shadowColor) {
        this.style = style;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.shadowColor = shadowColor;
    }

    /**
     * Copies each primitive field, so the two objects change independently afterward.
     */
    public ColorSet(ColorSet other) {
        this.style = other.style;
        this.fillColor = other.fillColor;
        this.lineColor = other.lineColor;
        this.shadowColor = other.shadowColor;
    }

    /**
     * Null or any other type is unequal; equal only when all four fields match.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof ColorSet)) return false;
        ColorSet other = (ColorSet) obj;
        return this.style == other.style
                && this.fillColor == other.fillColor
                && this.lineColor == other.lineColor
                && this.shadowColor == other.shadowColor;
    }
}
