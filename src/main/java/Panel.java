import java.util.Vector;

class Panel {

	int flags;
	ItemList owner;
	Vector children;
	Rect2 bounds;
	LayerNode painter;

	public Panel(int flags, ItemList owner, LayerNode painter) {
		this.owner = owner;
		this.bounds = new Rect2();
		this.children = new Vector(owner.marginX);
		this.flags = flags;
		if((this.flags & 0x2000) != 0)
			this.flags |= 0x1000;
		this.painter = painter;
		if(this.painter != null && (this.flags & 0x10) == 0)
			this.painter.contentFlags |= 0x40000000;
	}

	public final void layout(Rect2 area, int w, int h) {
		FormLayout formlayout = owner.context;
		Rect2 r1 = new Rect2();
		Rect2 r2 = new Rect2(0, 0, w, h);
		if(painter != null)
			painter.transformBy(area, 1, 1, 0, 0);
		r2.alignTo(area, 1, 1);
		bounds.alignTo(r2, (flags & 0x300) >> 8, (flags & 0xc00) >> 10);
		r1.copyFrom(bounds);
		for(int i = 0; i < children.size(); i++) {
			if(i == children.size() - 1 && children.size() < formlayout.offsetPair.length)
				r1.width = bounds.left + bounds.width - r1.left;
			else
				r1.width = formlayout.offsetPair[i];
			((BaseFilter)children.elementAt(i)).layout(r1);
			r1.left += formlayout.offsetPair[i] + formlayout.edgeA;
		}

	}

	public final void dispatch(int i, boolean flag, boolean flag1, int j, int k, int l, Object o1, Object o2, Object o3) {
		FormLayout formlayout = owner.context;
		formlayout.handleItemOp(painter, i, flag, flag1, j, k, l, o1, o2, o3);
	}

	public final void broadcast(int i, boolean flag, boolean flag1, int j, int k, int l, Object o1, Object o2, Object o3) {
		if(i == 5 && (flags & 0x10) == 0)
			flag1 = true;
		for(int i1 = 0; i1 < children.size(); i1++)
			((BaseFilter)children.elementAt(i1)).process(i, flag, flag1, j, k, l, o1, o2, o3);

		if(i == 5 && flag && owner.active && (owner.context.layoutFlags & 0x800000) != 0)
			AGR.getInstance().repaint();
	}

	public final void handle(int i, boolean flag, boolean flag1, int j, int k, int l, Object o1, Object o2, Object o3) {
		dispatch(i, flag, flag1, j, k, l, o1, o2, o3);
		broadcast(i, flag, flag1, j, k, l, o1, o2, o3);
	}

	public final void addChild(int i) {
		SpriteItem spriteitem = new SpriteItem(0, i, this);
		children.addElement(spriteitem);
	}

	public final BaseFilter childAt(int i) {
		return (BaseFilter)children.elementAt(i);
	}

	public final BaseFilter lastChild() {
		return (BaseFilter)children.lastElement();
	}

}
