class AsyncEncoder extends Thread {
    PlayerController encoder;
    private MoveHistory ring;
    private int[] command;
    private int[] response;
    private boolean paused;
    boolean stopped;
    private boolean busy;
    private long lastTime;
    private int elapsed;
    private boolean waiting;

    public AsyncEncoder(boolean first, boolean second, boolean third, boolean fourth, int value, boolean fifth, boolean sixth, boolean seventh, boolean eighth) {
        this.command = new int[4];
        this.response = new int[4];
        this.paused = false;
        this.stopped = false;
        this.busy = false;
        this.waiting = false;
        this.encoder = new PlayerController(first, second, third, fourth, value, fifth, sixth, seventh, eighth);
        this.ring = new MoveHistory(32, 24, 2, -1);
        this.command[0] = -1;
        this.start();
        return;
    }

    public final void run() {
        while (!this.stopped) {
            try {
                boolean available = false;
                synchronized (this) {
                    while ((this.ring.isEmpty()) && (!this.stopped)) {
                        try {
                            this.wait();
                        } catch (InterruptedException interrupted) {
                        } catch (IllegalMonitorStateException notOwner) {
                        }
                    }
                    available = this.ring.consumeTop(this.command);
                    if (this.waiting) {
                        // after resuming, hold the next command back for up to 500 ms
                        while ((available) && (!this.stopped) && (this.command[0] >= 0)) {
                            long now = System.currentTimeMillis();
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
                synchronized (this.command) {
                    if ((available) && (!this.stopped)) {
                        switch (this.command[0]) {
                            case 0:
                                this.encoder.play(this.command[1], this.command[2], this.command[3] == 1);
                                break;
                            case 1:
                                this.encoder.halt(false);
                                break;
                            default:
                                break;
                        }
                        Thread.yield();
                    }
                }
                synchronized (this) {
                    this.command[0] = -1;
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        return;
    }

    private synchronized void enqueue(int type, int index, int count, int flag) {
        this.ring.push(type, index, count, flag);
        try {
            this.notify();
        } catch (IllegalMonitorStateException notOwner) {
        }
        return;
    }

    private void fetchState(int[] state) {
        int size = this.ring.size();
        state[0] = -1;
        state[1] = 1;
        this.response[0] = -1;
        if (size <= 0) {
            if (this.command[0] < 0) {
                state[0] = this.encoder.lastIndex;
                state[1] = this.encoder.limit;
            } else {
                if (this.command[0] == 0) {
                    state[0] = this.command[1];
                    state[1] = this.command[2];
                }
            }
        } else {
            if ((this.ring.getEntry((size - 1), this.response)) && (this.response[0] == 0)) {
                state[0] = this.response[1];
                state[1] = this.response[2];
            }
        }
        return;
    }

    public final synchronized void play(int index) {
        this.playWith(index, 1, true);
        return;
    }

    public final synchronized void playAt(int index, int count) {
        this.playWith(index, count, true);
        return;
    }

    public final synchronized void playWith(int index, int count, boolean flag) {
        if ((!this.paused) && (this.encoder.isPlayable(index))) {
            if (this.encoder.resolveIndex(index) >= 0) {
                int[] state = new int[2];
                this.fetchState(state);
                boolean lastIsPlay = true;
                if (this.response[0] != 0) {
                    lastIsPlay = false;
                }
                if (this.encoder.isAllowed(index, count, state[0], state[1], flag, lastIsPlay)) {
                    if (this.response[0] == 0) {
                        this.ring.removeRange((this.ring.count - 1), 1);
                    }
                    int flagValue;
                    if (!flag) {
                        flagValue = 0;
                    } else {
                        flagValue = 1;
                    }
                    this.enqueue(0, index, count, flagValue);
                }
            }
        }
        return;
    }

    public final synchronized void tick() {
        return;
    }

    public final synchronized void halt() {
        this.ring.clear();
        this.enqueue(1, 0, 0, 0);
        return;
    }

    final void vibrate(int index) {
        javax.microedition.lcdui.Display.getDisplay(AGR.getInstance()).vibrate(PlayerController.getDelay(index, true));
        return;
    }

    public final synchronized void release(boolean force) {
        this.ring.clear();
        synchronized (this.command) {
            if (this.command[0] == 0) {
                this.command[0] = -1;
            }
        }
        this.encoder.halt(force);
        return;
    }

    public final synchronized void pause() {
        if (!this.paused) {
            this.paused = true;
            this.ring.clear();
        }
        return;
    }

    public final synchronized void unpause() {
        if (this.paused) {
            this.paused = false;
            this.lastTime = System.currentTimeMillis();
            this.elapsed = 0;
            this.waiting = true;
        }
        return;
    }

    final void setDecay(int mode) {
        this.encoder.mode = mode;
        return;
    }

    final void setLoop(boolean enabled) {
        this.encoder.soundEnabled = enabled;
        return;
    }

    final synchronized boolean isPlaying(int index) {
        int[] state = new int[2];
        this.fetchState(state);
        if ((state[0] < 0) || (index != state[0])) {
            return false;
        } else {
            return true;
        }
    }

    final synchronized int getPosition() {
        int position;
        if ((this.response[0] != 0) && (this.command[0] != 0)) {
            position = this.encoder.getWaitTime();
        } else {
            position = 0;
        }
        return position;
    }
}
