class Frame {
    public LayerNode source = null;
    public boolean mirrorX = false;
    public boolean mirrorY = false;
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;

    public Frame(LayerNode source, boolean mirrorX, boolean mirrorY, int regionX, int regionY, int regionWidth, int regionHeight, boolean defer) {
        this.source = source;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }
}
