class Bounds {
    public short offsetX;
    public short offsetY;
    public int width;
    public int height;
    public short paddingX;
    public short paddingY;

    public Bounds() {
    }
}
