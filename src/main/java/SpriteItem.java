/**
 * Adapts a LayerNode to BaseFilter layout. syncSize copies the node's size into bounds, layout
 * fits the node into an area and copies its bounds back, and process forwards events with the node
 * as target.
 */
class SpriteItem extends BaseFilter {
    LayerNode node = new LayerNode();

    public SpriteItem(int kind, int flags, Panel panel) {
        super(0, flags, panel);
    }

    public final void syncSize() {
        this.bounds.setSize(this.node.bounds.width, this.node.bounds.height);
        if ((this.layoutFlags & 0x10) == 0) {
            this.node.contentFlags |= 0x40000000;
        }
    }

    public final void layout(Rect2 area) {
        if ((this.layoutFlags & 8) != 0) {
            this.node.bounds.width = area.width;
        }
        // Example: layoutFlags 0x500 yields 1 and 1 for these two arguments.
        this.node.alignWithin(area, (this.layoutFlags & 0x300) >> 8, (this.layoutFlags & 0xc00) >> 10, 0, 0);
        this.bounds.copyFrom(this.node.bounds);
    }

    public final void process(int type, boolean firstFlag, boolean secondFlag, int first, int second, int third, Object subject, Object detail, Object extra) {
        super.dispatch(this.node, type, firstFlag, secondFlag, first, second, third, subject, detail, extra);
    }
}
