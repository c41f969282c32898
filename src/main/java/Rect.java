class Rect {
	public int left;
	public int top;
	public int interval;
	public int count;
	public int mode;
	public int lastTime;
	public int flags;

	public Rect() {
	}

	public Rect(Rect rect) {
		copyFrom(rect);
	}

	public final void copyFrom(Rect rect) {
		left = rect.left;
		top = rect.top;
		interval = rect.interval;
		count = rect.count;
		mode = rect.mode;
		lastTime = rect.lastTime;
		flags = rect.flags;
	}
}
