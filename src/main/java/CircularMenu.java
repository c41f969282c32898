/*
 * Keeps a list of LayerNode items of which the selected one alone is laid out and gets events.
 * addItem grows the menu to its largest item, setMode moves the selection by a signed step count
 * with wrap-around, skipping items whose flag bit 0 is set, and selectItem aligns the new item and
 * hands it the previous item's dirty area and motion. With no valid selection, including the
 * initial -1, setMode and the flag methods do nothing and layout aligns only the menu.
 */
import java.util.Vector;

class CircularMenu extends BaseFilter {
    Vector items = new Vector(this.owner.owner.choiceCapacity);
    private int selected = -1;

    public CircularMenu(int kind, int layoutFlags, Panel panel) {
        super(1, layoutFlags, panel);
    }

    public final void layout(Rect2 area) {
        this.bounds.alignTo(area, (this.layoutFlags & 768) >> 8, (this.layoutFlags & 3072) >> 10);
        if(UiStyles.isInRange(this.selected, 0, this.items.size() - 1)) {
            LayerNode item = this.itemAt(this.selected);
            item.alignWithin(this.bounds, (item.contentFlags & 768) >> 8, (item.contentFlags & 3072) >> 10, 0, 0);
        }

    }

    public final void process(int type, boolean firstFlag, boolean secondFlag, int first, int second, int third, Object subject, Object detail, Object extra) {
        super.dispatch(this.itemAt(this.selected), type, firstFlag, secondFlag, first, second, third, subject, detail, extra);
    }

    public final void addItem(LayerNode item) {
        this.items.addElement(item);
        this.bounds.width = Math.max(item.bounds.width, this.bounds.width);
        this.bounds.height = Math.max(item.bounds.height, this.bounds.height);
        item.contentFlags |= 1073741824;
    }

    /**
     * Example with four items, selected 1 and steps 2: index 2 counts moved to 1, index 3 brings
     * it to 2 and is taken unless its bit 0 is set, in which case 0, 1 and 2 follow until one is
     * clear or four candidates have been tried.
     */
    public final void setMode(int steps) {
        if(steps != 0 && UiStyles.isInRange(this.selected, 0, this.items.size() - 1)) {
            int direction = UiStyles.signOf(steps);
            int position = this.selected + direction;
            int moved = 0;
            int tried = 0;

            // Walk around the list by the given steps, then on to the next item without flag 1 (none in a whole round: stay)
            while(true) {
                // Java's % keeps the dividend's sign, so going back from index 0 gives -1 % 4 =
                // -1, corrected to 3.
                int index = position % this.items.size();
                if(index < 0) {
                    index += this.items.size();
                }

                if(moved != steps) {
                    moved += direction;
                }

                if((this.itemAt(index).contentFlags & 1) == 0 && moved == steps) {
                    // Landing on the current item dispatches nothing; otherwise the focus
                    // decoration is notified before the switch and the new item gets event type 2
                    // after it.
                    if(this.selected != index) {
                        this.owner.owner.context.dispatchFocusDecor(2, false, false, 1, 0, 0, null, null, null);
                        this.selectItem(index);
                        this.process(2, false, false, 1, 0, 0, null, null, null);
                        this.owner.owner.revealFocus();
                    }

                    return;
                }

                if(moved == steps && ++tried >= this.items.size()) {
                    return;
                }

                position = index + direction;
            }
        }
    }

    /**
     * Any index is stored, even out of range, which is how -1 clears the selection.
     */
    public final void selectItem(int index) {
        if(UiStyles.isInRange(index, 0, this.items.size() - 1)) {
            LayerNode item = this.itemAt(index);
            item.measureAndAlign(0, 0, this.bounds, (item.contentFlags & 768) >> 8, (item.contentFlags & 3072) >> 10, 0, 0);
            if(UiStyles.isInRange(this.selected, 0, this.items.size() - 1)) {
                LayerNode previous = this.itemAt(this.selected);
                // The new item inherits the previous item's dirty area and, if it has none, its
                // motion, realigned to the boxBoundsFor area; the previous item then drops the
                // motion.
                item.dirty.copyFrom(previous.dirty);
                if(previous.motion != null && item.motion == null) {
                    Rect2 area = new Rect2();
                    this.owner.owner.context.boxBoundsFor(item, area);
                    item.motion = previous.motion;
                    item.motion.alignSprite(area, null, item.bounds);
                    previous.motion = null;
                }
            }
        }

        this.selected = index;
    }

    public final int getSelected() {
        return this.selected;
    }

    public final LayerNode getSelectedItem() {
        return this.itemAt(this.selected);
    }

    public final void addFlags(int flags) {
        if(UiStyles.isInRange(this.selected, 0, this.items.size() - 1)) {
            this.itemAt(this.selected).contentFlags |= flags;
        }

    }

    public final void clearFlags(int flags) {
        if(UiStyles.isInRange(this.selected, 0, this.items.size() - 1)) {
            this.itemAt(this.selected).contentFlags &= ~flags;
        }

    }

    private LayerNode itemAt(int index) {
        return (LayerNode)this.items.elementAt(index);
    }
}
