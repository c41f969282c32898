class Frame {
    public LayerNode source = null;
    public boolean mirrorX = false;
    public boolean mirrorY = false;
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;

    public Frame(LayerNode source, boolean fillWidth, boolean fillHeight, int alignX, int alignY, int insetX, int insetY, boolean defer) {
        this.source = source;
        this.mirrorX = fillWidth;
        this.mirrorY = fillHeight;
        this.regionX = alignX;
        this.regionY = alignY;
        this.regionWidth = insetX;
        this.regionHeight = insetY;
    }
}
