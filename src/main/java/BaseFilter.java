/**
 * Base for filters that belong to a Panel: subclasses implement process, and layout, setMode,
 * clearFlags and addFlags are empty hooks they may override. dispatch forwards an item operation
 * to the context that the panel's owner holds. For type 0, it first adjusts the node's flags to
 * the state of the panel's background sequence when that sequence plays once and has flag 2, and
 * context layout flag 128 is set. For types 5, 6 and 9, it replaces the subject with a style
 * chosen from the panel's flags.
 */
abstract class BaseFilter {
    protected int kind;
    protected int layoutFlags;
    protected Panel owner;
    protected Rect2 bounds;
    protected LayerNode item;

    public BaseFilter(int kind, int layoutFlags, Panel owner) {
        this.kind = kind;
        this.layoutFlags = layoutFlags;
        this.owner = owner;
        this.item = null;
        this.bounds = new Rect2();
    }

    public abstract void process(int type, boolean firstFlag, boolean secondFlag, int first, int second, int third, Object subject, Object detail, Object extra);

    public void layout(Rect2 rect) {
    }

    public void setMode(int mode) {
    }

    public void clearFlags(int flags) {
    }

    public void addFlags(int flags) {
    }

    public final void dispatch(LayerNode node, int type, boolean firstFlag, boolean secondFlag, int first, int second, int third, Object subject, Object detail, Object extra) {
        if (node != null) {
            if ((type == 0) && ((this.owner.background != null) && (((this.owner.owner.context.layoutFlags & 128) != 0) && (((this.owner.background.sequence != null) && (Util.playsOnce(this.owner.background.sequence.mode))) && ((this.owner.background.sequence.flags & 2) != 0))))) {
                // Net effect: a node without flag 4 gets flags 2 and 4 once the background has
                // finished. A node with flag 4 gets flag 1 and loses flag 4 while the background
                // is still running. Other nodes keep their flags.
                if (((node.flags & 4) != 0) || (!this.owner.background.isFinished())) {
                    if ((node.flags & 4) == 0) {
                        if (this.owner.background.isFinished()) {
                            node.flags = (node.flags | 6);
                        }
                    } else {
                        if (!this.owner.background.isFinished()) {
                            node.flags = (node.flags | 1);
                            // -5 is the complement of 4, so only bit 4 is cleared.
                            node.flags = (node.flags & -5);
                        }
                    }
                } else {
                    node.flags = (node.flags | 6);
                }
            }
            // All other types pass subject through unchanged.
            if ((type != 5) && ((type != 6) && (type != 9))) {
                this.owner.owner.context.handleItemOp(node, type, firstFlag, secondFlag, first, second, third, subject, detail, extra);
            } else {
                // these event types carry the focused row's style (panel flag 2) or the disabled rows' style instead
                Object chosen;
                if ((this.owner.flags & 2) != 0) {
                    chosen = this.owner.owner.context.focusStyle;
                } else {
                    // Panel flag 32768, or a cleared flag 1, sends no style at all.
                    if (((this.owner.flags & 32768) != 0) || ((this.owner.flags & 1) == 0)) {
                        chosen = null;
                    } else {
                        chosen = this.owner.owner.context.disabledStyle;
                    }
                }
                this.owner.owner.context.handleItemOp(node, type, firstFlag, secondFlag, first, second, third, chosen, detail, extra);
            }
        }
    }
}
