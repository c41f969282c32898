class SpriteItem extends BaseFilter {
    LayerNode node = new LayerNode();

    public SpriteItem(int kind, int flags, Panel panel) {
        super(0, flags, panel);
    }

    public final void syncSize() {
        this.point.setSize(this.node.bounds.width, this.node.bounds.height);
        if ((this.level & 0x10) == 0) {
            this.node.contentFlags |= 0x40000000;
        }
    }

    public final void layout(Rect2 area) {
        if ((this.level & 8) != 0) {
            this.node.bounds.width = area.width;
        }
        this.node.alignWithin(area, (this.level & 0x300) >> 8, (this.level & 0xc00) >> 10, 0, 0);
        this.point.copyFrom(this.node.bounds);
    }

    public final void process(int type, boolean firstFlag, boolean secondFlag, int first, int second, int third, Object subject, Object detail, Object extra) {
        super.dispatch(this.node, type, firstFlag, secondFlag, first, second, third, subject, detail, extra);
    }
}
