/**
 * Extends Stopwatch with a pause flag that starts set, so time counts only after start. While
 * running, accumulate adds elapsedSince(now, limit) to elapsed only when unpaused, and always
 * moves startTime to now, so any paused span drops out. pause only sets the flag and does not fold
 * in time first. resume(true) calls accumulate while still paused, which discards the paused
 * interval. total(true) and tick fold in time first, and isFinished reports whether elapsed equals
 * zero.
 */
class ElapsedTimer extends Stopwatch {
    private boolean paused = true;

    public ElapsedTimer() {
    }

    public final void start() {
        this.paused = false;
        super.start();
    }

    public final void reset() {
        this.paused = true;
        super.reset();
    }

    public final void pause(boolean flag) {
        if (this.running && !this.paused) {
            this.paused = true;
        }

    }

    public final void resume(boolean update) {
        if (this.running) {
            if (this.paused) {
                if (update) {
                    this.accumulate(-1);
                }

                this.paused = false;
            }

        }
    }

    public final boolean isFinished() {
        if (this.elapsed == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void tick() {
        this.accumulate(-1);
    }

    public final void accumulate(int limit) {
        if (this.running) {
            long now = System.currentTimeMillis();
            if (!this.paused) {
                this.elapsed += this.elapsedSince(now, limit);
            }

            this.startTime = now;
        }
    }

    public final int getElapsed() {
        return this.total(false);
    }

    public final int total(boolean update) {
        if (update) {
            this.accumulate(-1);
        }

        return this.elapsed;
    }

    public final boolean isPaused() {
        return this.paused;
    }
}
