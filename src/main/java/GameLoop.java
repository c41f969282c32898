/**
 * Runs the game on its own thread as an event pump. Other threads call postEvent to queue typed
 * events, and run removes them one at a time, sending each to the game's tick, show, hide, key or
 * pointer handler. The queue and the flags are shared through this object's monitor, and notify
 * wakes the waiting loop. While idle, the loop posts a tick every idleDelay milliseconds, and a
 * watchdog timeout forces a hide followed by a show. requestStop ends the loop, after which the
 * application is asked to quit.
 */
public class GameLoop extends Thread {

    /**
     * Each entry is four ints: the type, then a key code or pointer x, then pointer y, then a
     * fourth value that this class always sets to 0.
     */
    private MoveHistory eventQueue = new MoveHistory(32, 16, 4, 0);
    private TimeoutWatcher watchdog;
    private AGR game;
    private boolean stopped = false;
    private boolean paused = false;
    private int lastScreenId;
    private boolean stopSoundOnSuspend;
    /**
     * Idle wait in milliseconds before a tick is posted; at 0 or below the loop does not wait at
     * all.
     */
    int idleDelay = 25;


    GameLoop(AGR game) {
        this.game = game;
        this.lastScreenId = -1;
        stopSoundOnSuspend = false;
        int[] prop = AGR.getInstance().readIntArrayProperty("AA-StopSoundImmediatelyOnSuspend");
        if (null != prop && prop[0] > 0) {
            stopSoundOnSuspend = true;
        }

        prop = AGR.getInstance().readIntArrayProperty("AA-SuspendConfig");

        watchdog = new TimeoutWatcher(this, true, 3000);
    }

    public final void run() {
        final int[] event = new int[4];
        watchdog.start();
        // One seeded tick makes the first pass dispatch at once.
        eventQueue.push(0, 0, 0, 0);
        while (!stopped) {
            try {
                synchronized (this) {
                    while (eventQueue.isEmpty() &&
                            !stopped &&
                            !watchdog.isTimedOut()) {
                        try {
                            // The wait is timed while running and untimed while paused, so when
                            // paused only a notify from postEvent or requestStop resumes it.
                            if (!paused) {
                                if (idleDelay > 0) {
                                    this.wait(idleDelay);
                                }
                            } else {
                                this.wait();
                            }
                        } catch (InterruptedException ex) {
                        } catch (IllegalMonitorStateException ex1) {
                        }
                        // A timed wait that found nothing still yields a tick, unless the game is
                        // suspended or exiting.
                        if (eventQueue.isEmpty() && !stopped && !paused && !watchdog.isTimedOut() && !game.suspended && !game.exiting) {
                            postEvent(0, 0, 0);
                        }
                    }
                    // pushFront puts the hide ahead of any queued events and the show behind them;
                    // handling the show clears paused and restarts the watchdog.
                    if (watchdog.isTimedOut() && !stopped && !paused) {
                        // watchdog timed out: queue a hide, then a show, and pause the loop
                        eventQueue.pushFront(2, 0, 0, 0);
                        eventQueue.push(1, 0, 0, 0);
                        watchdog.reset(false);
                        paused = true;
                    }
                }

                boolean hasEvent;
                synchronized (this) {
                    // Only the removal is locked; dispatch runs outside the monitor, so posting
                    // threads are not blocked while the game handles an event.
                    hasEvent = eventQueue.consumeTop(event);
                }
                if (hasEvent) {
                    if (!stopped) {
                        if (event[0] == 9 && !acceptsDrag()) {
                            // drag events are dropped unless the screen takes drags
                        } else {
                            final int posX = event[1];
                            final int posY = event[2];
                            // Types 3 and 6, and any other unlisted type, are consumed with no
                            // action.
                            switch (event[0]) {
                                case 0:
                                    game.tick();
                                    break;
                                case 1:
                                    game.onShow();
                                    watchdog.start();
                                    paused = false;
                                    break;
                                case 2:
                                    game.onHide();

                                    break;

                                case 4:
                                    game.onKeyPressed(posX);
                                    break;
                                case 5:
                                    game.onKeyReleased(posX);
                                    break;

                                case 7:
                                    game.onPointerPressed(posX, posY);
                                    break;
                                case 8:
                                    game.onPointerReleased(posX, posY);
                                    break;
                                case 9:
                                    game.onPointerDragged(posX, posY);
                                    break;
                                default:
                                    break;
                            }
                            if (null != game && null != game.screenManager) {
                                // Recorded after each dispatch for acceptsDrag.
                                this.lastScreenId = game.screenManager.getScreenId();

                            }

                            Thread.yield();
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("GT:ex:").append(ex.toString()).toString());
                ex.printStackTrace();
            } catch (OutOfMemoryError er) {
                // The error is rethrown, so the thread ends without the shutdown steps after the
                // loop.
                Runtime.getRuntime().freeMemory();
                throw er;
            }
        }
        watchdog.stopTimer();
        AGR.getInstance().quit();
    }


    final synchronized void requestStop() {
        stopped = true;
        try {
            this.notify();
        } catch (IllegalMonitorStateException ex) {
        }
    }

    final void suspendSound() {
        // Acts only if the constructor found the stop-immediately property set.
        if (this.stopSoundOnSuspend && null != game && null != game.audioPlayer) {
            game.audioPlayer.release(true);
        }
    }

    final void pauseSound() {
        if (null != game && null != game.audioPlayer) {
            game.audioPlayer.pause();
        }
    }
    
    final boolean acceptsDrag() {
        // Before the first dispatch, lastScreenId is -1, so early drags are dropped.
        return lastScreenId == 8 ||
                lastScreenId == 7 ||
                lastScreenId == 4;
    }

    final synchronized void postEvent(int inEventType, int inFirstValue, int inSecondValue) {

        int compressEvent = -1;
        // Example: with the queue [drag, tick], a new drag skips the tick, finds the drag at index
        // 0 and overwrites its position, so the queue stays at two entries.
        if (inEventType == 9) {
            // a drag directly after another drag replaces the older one
            for (int i = eventQueue.count -1; i >= 0; i--) {
                final int type = eventQueue.getType(i);
                if (type != 0) {
                    if (type == 9) {
                        compressEvent = i;
                    }
                    break;
                }
            }
        }

        if (compressEvent >= 0) {
            eventQueue.setEntry(compressEvent, inEventType, inFirstValue, inSecondValue, 0);
        } else {
            eventQueue.push(inEventType, inFirstValue, inSecondValue, 0);
            if (inEventType == 9) {
                compressEvent = eventQueue.count-1;
            }
            // Key presses, pointer presses and new drags get a tick queued right after them.
            switch (inEventType) {
                case 4:
                case 7:
                case 9:
                    eventQueue.push(0, 0, 0, 0);
                    break;
                default:
            }
        }
        if (compressEvent >= 0) {
            int run = eventQueue.countRun(0, compressEvent-1, false);
            eventQueue.removeRange(compressEvent - run, run);
        }

        // Pausing here makes the loop wait without a timeout once the queue drains, until another
        // event is posted or a stop is requested.
        if (inEventType == 2) {
            watchdog.stopTimer();
            paused = true;
        }

        try {
            this.notify();
        } catch (IllegalMonitorStateException ex) {
        }
    }
}
