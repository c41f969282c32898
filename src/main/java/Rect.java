// A rectangle that also carries a frame sequence (LayerNode.sequence: left = base frame,
// top = current frame, then interval, count, mode, lastTime, flags).
class Rect extends Rect2 {
	public int interval;
	public int count;
	public int mode;
	public int lastTime;
	public int flags;

	public Rect() {
	}

	public Rect(int left, int top, int width, int height) {
		super(left, top, width, height);
	}

	/**
	 * Copies the base rectangle and all frame fields.
	 */
	public Rect(Rect rect) {
		copyFrom(rect);
	}

	/**
	 * Frame fields are copied only through this Rect overload; a call that resolves to Rect2's
	 * version skips them.
	 */
	public final void copyFrom(Rect rect) {
		super.copyFrom(rect);
		interval = rect.interval;
		count = rect.count;
		mode = rect.mode;
		lastTime = rect.lastTime;
		flags = rect.flags;
	}
}
