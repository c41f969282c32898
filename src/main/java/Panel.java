/*
 * Holds one row of an ItemList: its SpriteItem children sit side by side in the owner's FormLayout
 * columns, over an optional background LayerNode. layout places the row and its children, and
 * handle sends an event first to the background through handleItemOp, then to each child's
 * process.
 */
import java.util.Vector;

class Panel {

	int flags;
	ItemList owner;
	Vector children;
	Rect2 bounds;
	LayerNode background;

	/**
	 * Flag 0x2000 implies 0x1000; the background of a row without flag 0x10 gets bit 0x40000000
	 * set.
	 */
	public Panel(int flags, ItemList owner, LayerNode background) {
		this.owner = owner;
		this.bounds = new Rect2();
		this.children = new Vector(owner.columnCapacity);
		this.flags = flags;
		if((this.flags & 0x2000) != 0)
			this.flags |= 0x1000;
		this.background = background;
		if(this.background != null && (this.flags & 0x10) == 0)
			this.background.contentFlags |= 0x40000000;
	}

	/**
	 * Bits 8-9 and 10-11 of flags align bounds inside the w by h box. Example: bounds left 10,
	 * width 200, column widths 50, 60, 70, gap 5, two children. The first child gets left 10 and
	 * width 50. The second starts at 65 and, being last with fewer children than columns,
	 * stretches to width 145. More children than columns would index past columnWidths.
	 */
	public final void layout(Rect2 area, int w, int h) {
		FormLayout context = owner.context;
		Rect2 cell = new Rect2();
		Rect2 box = new Rect2(0, 0, w, h);
		if(background != null)
			background.alignWithin(area, 1, 1, 0, 0);
		box.alignTo(area, 1, 1);
		bounds.alignTo(box, (flags & 0x300) >> 8, (flags & 0xc00) >> 10);
		cell.copyFrom(bounds);
		for(int i = 0; i < children.size(); i++) {
			if(i == children.size() - 1 && children.size() < context.columnWidths.length)
				cell.width = bounds.left + bounds.width - cell.left;
			else
				cell.width = context.columnWidths[i];
			((BaseFilter)children.elementAt(i)).layout(cell);
			cell.left += context.columnWidths[i] + context.columnGap;
		}

	}

	public final void dispatch(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
		owner.context.handleItemOp(background, type, flagA, flagB, first, second, third, subject, detail, extra);
	}

	public final void broadcast(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
		// Event type 5 forces flagB for rows without flag 0x10. Afterwards it repaints when flagA
		// is set, the owner is active and layout flag 0x800000 is on.
		if(type == 5 && (flags & 0x10) == 0)
			flagB = true;
		for(int i = 0; i < children.size(); i++)
			((BaseFilter)children.elementAt(i)).process(type, flagA, flagB, first, second, third, subject, detail, extra);

		if(type == 5 && flagA && owner.active && (owner.context.layoutFlags & 0x800000) != 0)
			AGR.getInstance().repaint();
	}

	public final void handle(int type, boolean flagA, boolean flagB, int first, int second, int third, Object subject, Object detail, Object extra) {
		dispatch(type, flagA, flagB, first, second, third, subject, detail, extra);
		broadcast(type, flagA, flagB, first, second, third, subject, detail, extra);
	}

	public final void addChild(int childFlags) {
		children.addElement(new SpriteItem(0, childFlags, this));
	}

	public final BaseFilter childAt(int index) {
		return (BaseFilter)children.elementAt(index);
	}

	public final BaseFilter lastChild() {
		return (BaseFilter)children.lastElement();
	}

}
