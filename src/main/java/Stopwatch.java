/**
 * Sums running time into elapsed. start stamps startTime, and each accumulate while running adds
 * the milliseconds since that stamp, clamped at 0 and at limit when limit is positive, then
 * re-stamps. hasAtLeast tests elapsed against base plus millis, so callers keep a total() value as
 * base.
 */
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

	public final int elapsedSince(long now, int limit) {
		int span = (int)(now - startTime);
		if(span < 0)
			span = 0;
		if(limit > 0 && span > limit)
			span = limit;
		return span;
	}

	public void tick() {
		accumulate(-1);
	}

	public void accumulate(int limit) {
		if(!running)
			return;
		long now = System.currentTimeMillis();
		elapsed += elapsedSince(now, limit);
		startTime = now;
	}

	public int total(boolean update) {
		if(update)
			tick();
		return elapsed;
	}

	public final boolean hasAtLeast(int base, int millis) {
		if(elapsed >= base + millis)
			return true;
		return false;
	}

	long startTime;
	int elapsed;
	boolean running;
}
