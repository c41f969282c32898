/**
 * Runs a background thread that carries out sound commands one at a time, so callers never wait on
 * the player. Synchronized methods such as play, halt, pause and unpause push typed entries into a
 * MoveHistory queue under this object's monitor and wake the thread. The run loop takes the top
 * entry into command and, after an unpause, may hold it back. It then passes it to
 * PlayerController: type 0 plays and type 1 halts. fetchState reports the sound that callers
 * should treat as current, and it also records the newest queued entry in lastQueued, which later
 * calls read.
 */
class AsyncEncoder extends Thread {
    PlayerController player;
    private MoveHistory queue;
    /**
     * Holds the entry being executed as type, index, priority and restart flag; type -1 means
     * nothing is being executed.
     */
    private int[] command;
    /**
     * Set only by fetchState to the newest queued entry; its type stays -1 when the queue is empty
     * or the entry could not be read.
     */
    private int[] lastQueued;
    private boolean paused;
    /**
     * The run loop and both of its waits end once this is true.
     */
    boolean stopped;
    private boolean busy;
    private long lastTime;
    /**
     * Milliseconds counted since the last unpause, used only while waiting is set.
     */
    private int elapsed;
    private boolean waiting;

    public AsyncEncoder(boolean keepAlive, boolean rewindEnabled, boolean exclusive, boolean skipOptional, int maxPlayers, boolean looping, boolean timeCheck, boolean waitOnEnd, boolean disabled) {
        this.command = new int[4];
        this.lastQueued = new int[4];
        this.paused = false;
        this.stopped = false;
        this.busy = false;
        this.waiting = false;
        this.player = new PlayerController(keepAlive, rewindEnabled, exclusive, skipOptional, maxPlayers, looping, timeCheck, waitOnEnd, disabled);
        this.queue = new MoveHistory(32, 24, 2, -1);
        // Starting idle makes fetchState fall back to the player's own key and priority.
        this.command[0] = -1;
        // Started last, so the thread sees every field already set.
        this.start();
    }

    public final void run() {
        while (!this.stopped) {
            try {
                boolean available = false;
                synchronized (this) {
                    // The loop repeats the check after each wake-up, so a spurious wake or an
                    // interrupt cannot read an empty queue; enqueue supplies the notify.
                    while ((this.queue.isEmpty()) && (!this.stopped)) {
                        try {
                            this.wait();
                        } catch (InterruptedException interrupted) {
                        } catch (IllegalMonitorStateException notOwner) {
                        }
                    }
                    // Nothing was taken when this is false, and the rest of the pass then does
                    // nothing.
                    available = this.queue.consumeTop(this.command);
                    if (this.waiting) {
                        // after resuming, hold the next command back for up to 500 ms
                        while ((available) && (!this.stopped) && (this.command[0] >= 0)) {
                            long now = System.currentTimeMillis();
                            // Clamping to zero stops a backward clock jump from reducing elapsed.
                            // For example, if a play is taken 120 ms after unpause, the loop waits
                            // in 10 ms steps, each of which releases the monitor, until elapsed
                            // reaches 500.
                            int passed = Math.max((int) (now - this.lastTime), 0);
                            this.elapsed += passed;
                            this.lastTime = now;
                            if (this.elapsed >= 500) {
                                break;
                            }
                            try {
                                this.wait(10L);
                            } catch (InterruptedException interrupted) {
                            } catch (IllegalMonitorStateException notOwner) {
                            }
                        }
                        this.waiting = false;
                    }
                }
                // Dispatch holds only the command lock, so callers of play or halt are not blocked
                // while the player works, and release waits here for a dispatch in progress.
                synchronized (this.command) {
                    if ((available) && (!this.stopped)) {
                        switch (this.command[0]) {
                            case 0:
                                // The restart flag was stored as 1 or 0 by playWith.
                                this.player.play(this.command[1], this.command[2], this.command[3] == 1);
                                break;
                            case 1:
                                this.player.halt(false);
                                break;
                            default:
                                break;
                        }
                        Thread.yield();
                    }
                }
                synchronized (this) {
                    // Reset under the monitor, so fetchState in the synchronized methods sees the
                    // thread as idle again.
                    this.command[0] = -1;
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Callers already hold the monitor, which notify needs; there is only one waiting thread to
     * wake.
     */
    private synchronized void enqueue(int type, int index, int priority, int restart) {
        this.queue.push(type, index, priority, restart);
        try {
            this.notify();
        } catch (IllegalMonitorStateException notOwner) {
        }
    }

    /**
     * Writes index and priority into state. With an empty queue and an idle thread, it uses the
     * player's currentKey and currentPriority. With an empty queue and a running play, it uses
     * that play's index and priority. With a running halt, it gives -1 and 1. With a non-empty
     * queue, it uses the last entry only if it is a play, otherwise -1 and 1.
     */
    private void fetchState(int[] state) {
        int size = this.queue.size();
        state[0] = -1;
        state[1] = 1;
        this.lastQueued[0] = -1;
        if (size <= 0) {
            if (this.command[0] < 0) {
                state[0] = this.player.currentKey;
                state[1] = this.player.currentPriority;
            } else {
                if (this.command[0] == 0) {
                    state[0] = this.command[1];
                    state[1] = this.command[2];
                }
            }
        } else {
            if ((this.queue.getEntry((size - 1), this.lastQueued)) && (this.lastQueued[0] == 0)) {
                state[0] = this.lastQueued[1];
                state[1] = this.lastQueued[2];
            }
        }
    }

    /**
     * Priority 1 with restart set.
     */
    public final synchronized void play(int index) {
        this.playWith(index, 1, true);
    }

    public final synchronized void playAt(int index, int priority) {
        this.playWith(index, priority, true);
    }

    /**
     * Ignored while paused or when the player rejects the index. If the newest queued entry is a
     * play, an allowed request replaces it rather than joining it, so a queue holding play 3
     * becomes play 5 after play(5).
     */
    public final synchronized void playWith(int index, int priority, boolean restart) {
        if ((!this.paused) && (this.player.isPlayable(index))) {
            if (this.player.resolveKey(index) >= 0) {
                int[] state = new int[2];
                this.fetchState(state);
                boolean lastIsPlay = true;
                if (this.lastQueued[0] != 0) {
                    lastIsPlay = false;
                }
                if (this.player.isAllowed(index, priority, state[0], state[1], restart, lastIsPlay)) {
                    if (this.lastQueued[0] == 0) {
                        this.queue.removeRange((this.queue.count - 1), 1);
                    }
                    int restartValue;
                    if (!restart) {
                        restartValue = 0;
                    } else {
                        restartValue = 1;
                    }
                    this.enqueue(0, index, priority, restartValue);
                }
            }
        }
    }

    public final synchronized void tick() {
    }

    /**
     * Pending commands are dropped, and the halt runs on the worker thread after any current
     * dispatch.
     */
    public final synchronized void halt() {
        this.queue.clear();
        this.enqueue(1, 0, 0, 0);
    }

    /**
     * Passes getDelay's value as the vibration length in milliseconds, which Display.vibrate
     * takes.
     */
    final void vibrate(int index) {
        javax.microedition.lcdui.Display.getDisplay(AGR.getInstance()).vibrate(PlayerController.getDelay(index, true));
    }

    /**
     * Unlike halt, this stops the player on the calling thread at once. Marking a running play as
     * idle keeps fetchState and isPlaying from still reporting it.
     */
    public final synchronized void release(boolean force) {
        this.queue.clear();
        synchronized (this.command) {
            if (this.command[0] == 0) {
                this.command[0] = -1;
            }
        }
        this.player.halt(force);
    }

    /**
     * Already-taken commands still run, but playWith ignores new requests until unpause.
     */
    public final synchronized void pause() {
        if (!this.paused) {
            this.paused = true;
            this.queue.clear();
        }
    }

    /**
     * Arms the 500 ms hold in run for the first command taken after resuming.
     */
    public final synchronized void unpause() {
        if (this.paused) {
            this.paused = false;
            this.lastTime = System.currentTimeMillis();
            this.elapsed = 0;
            this.waiting = true;
        }
    }

    final void setSoundMode(int soundMode) {
        this.player.mode = soundMode;
    }

    final void setAskForSound(boolean askForSound) {
        this.player.askForSound = askForSound;
    }

    /**
     * True only when the reported index is valid and equals index.
     */
    final synchronized boolean isPlaying(int index) {
        int[] state = new int[2];
        this.fetchState(state);
        if ((state[0] < 0) || (index != state[0])) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads lastQueued from the latest fetchState. It returns the player's wait time only when
     * neither the newest queued entry nor the running command is a play; otherwise it returns 0.
     */
    final synchronized int getPosition() {
        int position;
        if ((this.lastQueued[0] != 0) && (this.command[0] != 0)) {
            position = this.player.getWaitTime();
        } else {
            position = 0;
        }
        return position;
    }
}
