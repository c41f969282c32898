class Stopwatch {

	public Stopwatch() {
		reset();
	}

	public void start() {
		running = true;
		startTime = System.currentTimeMillis();
	}

	public final void restart() {
		reset();
		start();
	}

	public void reset() {
		startTime = 0L;
		running = false;
		elapsed = 0;
	}

	public final int elapsedSince(long l, int i) {
		int j = (int)(l - startTime);
		if(j < 0)
			j = 0;
		if(i > 0 && j > i)
			j = i;
		return j;
	}

	public void tick() {
		accumulate(-1);
	}

	public void accumulate(int i) {
		if(!running)
			return;
		long l = System.currentTimeMillis();
		elapsed += elapsedSince(l, i);
		startTime = l;
	}

	public int total(boolean flag) {
		if(flag)
			tick();
		return elapsed;
	}

	public final boolean hasAtLeast(int i, int j) {
		if(elapsed >= i + j)
			return true;
		return false;
	}

	long startTime;
	int elapsed;
	boolean running;
}
