/**
 * Holds how a layer node is placed: its source node, whether it stretches to fill the width or
 * height, and its horizontal and vertical alignment and insets.
 */
class Frame {
    public LayerNode source = null;
    public boolean fillWidth = false;
    public boolean fillHeight = false;
    public int alignX;
    public int alignY;
    public int insetX;
    public int insetY;

    public Frame(LayerNode source, boolean fillWidth, boolean fillHeight, int alignX, int alignY, int insetX, int insetY, boolean defer) {
        this.source = source;
        this.fillWidth = fillWidth;
        this.fillHeight = fillHeight;
        this.alignX = alignX;
        this.alignY = alignY;
        this.insetX = insetX;
        this.insetY = insetY;
    }
}
