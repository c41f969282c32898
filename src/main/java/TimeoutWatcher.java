/*
 * Flags a timeout when more than 3000 ms pass between touch calls, counting from the last touch,
 * start or reset, and then notifies the owning GameLoop. start replaces any running Timer with one
 * that runs a RefreshTask every 250 ms. Every method except the constructor is synchronized on
 * this watcher, so the flag, lastTime and the timer fields change under one lock.
 */
import java.util.Timer;

class TimeoutWatcher {
    private boolean timedOut;
    private long lastTime = 0L;
    private Timer timer;
    private RefreshTask ticker;
    private GameLoop owner;
    private boolean active;
    private int timeoutMillis;

    TimeoutWatcher(GameLoop owner, boolean enabled, int timeout) {
        this.owner = owner;
        this.active = true;
        this.timedOut = false;
        this.timeoutMillis = 3000;
    }

    final synchronized void start() {
        if (this.active) {
            // Cancelling first keeps at most one Timer alive per watcher.
            this.stopTimer();
            this.timedOut = false;
            this.timer = new Timer();
            this.lastTime = System.currentTimeMillis();
            this.ticker = new RefreshTask(this);
            this.timer.schedule(this.ticker, 250L, 250L);
        }
    }

    final synchronized void stopTimer() {
        if (this.ticker != null) {
            this.ticker.cancel();
            this.ticker = null;
        }

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    final synchronized boolean isTimedOut() {
        return this.timedOut;
    }

    final synchronized void reset(boolean flag) {
        this.timedOut = false;
        this.lastTime = System.currentTimeMillis();
    }

    public final synchronized void touch() {
        long now = System.currentTimeMillis();
        // Example: lastTime 1000 and a touch at 4500 give a 3500 ms gap, which is over 3000, so
        // timedOut is set.
        if (now - this.lastTime > this.timeoutMillis) {
            this.timedOut = true;
            this.lastTime = now;

            try {
                // notify needs the owner's monitor; if the calling thread lacks it, the
                // IllegalMonitorStateException is ignored and only the flag remains set.
                this.owner.notify();
            } catch (IllegalMonitorStateException e) {
            }
        } else {
            this.lastTime = now;
        }

    }
}
