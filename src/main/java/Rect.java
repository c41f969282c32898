class Rect {
	public int originX;
	public int originY;
	public int extentX;
	public int extentY;
	public int clipX;
	public int clipY;
	public int clipFlags;

	public Rect() {
	}

	public Rect(Rect rect) {
		copyFrom(rect);
	}

	public final void copyFrom(Rect rect) {
		originX = rect.originX;
		originY = rect.originY;
		extentX = rect.extentX;
		extentY = rect.extentY;
		clipX = rect.clipX;
		clipY = rect.clipY;
		clipFlags = rect.clipFlags;
	}
}
