class ElapsedTimer extends Stopwatch {
    private boolean running2 = true;

    public ElapsedTimer() {
    }

    public final void start() {
        this.running2 = false;
        super.start();
    }

    public final void reset() {
        this.running2 = true;
        super.reset();
    }

    public final void resumeTimed(boolean flag) {
        if (this.running && !this.running2) {
            this.running2 = true;
        }

    }

    public final void pauseTimed(boolean update) {
        if (this.running) {
            if (this.running2) {
                if (update) {
                    this.accumulate(-1);
                }

                this.running2 = false;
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
            if (!this.running2) {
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

    public final boolean isRunning() {
        return this.running2;
    }
}
