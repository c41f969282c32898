/*
 * Plays MIDI sounds for 39 keys through a pool of MMAPI players. The constructor probes how many
 * players the device will hold by creating, realizing and prefetching up to maxPlayers of them,
 * lowers that limit on failure, sets aside one pending slot and caches resource bytes for some
 * keys. play checks mode, priority and availability, picks a slot, stops or briefly waits out the
 * current sound and starts the new one; halt only stops. play, halt and the media callback
 * playerUpdate synchronize on this object, share currentIndex and currentKey, and playerUpdate's
 * notify wakes a waiting play or halt.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class PlayerController implements PlayerListener {
    /**
     * One entry per key 0 to 38; resourceName turns a key's entry into a resource path through
     * Skin.getImagePath.
     */
    private static int[] resourceKeys = new int[]{164, -1, 179, 180, 165, 182, 183, 167, 168, 189, 190, 166, 181, 187, 188, 170, 171, 172, 192, 193, 194, 169, 173, 176, 178, 186, 191, 184, 185, 174, 160, 163, 156, 159, 161, 169, 162, 157, 158};
    private int[] keyTable;
    private int currentIndex;
    int currentKey;
    /**
     * Lower numbers win: isAllowed refuses a request with a higher priority number while a key
     * plays.
     */
    int currentPriority;
    private int playerCount;
    int trackCount;
    /**
     * With the defaults, slots 0-29 and 30-59 are two slots for each key 0-29 and slots from 60
     * hold keys 30 and up; shift and trackCount both 0 make every slot an extra one.
     */
    private int shift;
    /**
     * Highest preloaded track slot, closed at the end of construction; it and later track slots
     * get players on demand, and playerUpdate recreates it after closing an ended extra sound. -1
     * when unused.
     */
    private int pendingIndex;
    private int pendingKey;
    /**
     * On-demand track slot last given a player, or -1; play closes it before opening another
     * on-demand or an extra slot.
     */
    private int primaryIndex;
    private int maxPlayers;
    private boolean keepAlive;
    private boolean rewindEnabled;
    private boolean exclusive;
    private boolean skipOptional;
    private boolean paused;
    private boolean looping;
    private boolean timeCheck;
    private boolean skipWait;
    private boolean waitOnEnd;
    private boolean disabled;
    private Player[] players;
    /**
     * started marks players started once, so loop-count setup runs only on the first start;
     * toggled, one per key, picks which of a key's two track slots plays next.
     */
    private boolean[] started;
    private boolean[] toggled;
    private long lastActionTime;
    private boolean ready;
    private Stopwatch tracker = new Stopwatch();
    /**
     * Resource bytes per key, filled by the constructor for some keys below 30, so createPlayer
     * can read them from memory instead of the resource stream.
     */
    private ByteBuffer[] dataCache;
    /**
     * Loaded and saved with the settings; 0 and 1 make isPlayable refuse every key.
     */
    int mode = 3;
    boolean askForSound = true;

    public PlayerController(boolean keepAlive, boolean rewindEnabled, boolean exclusive, boolean skipOptional, int maxPlayers, boolean looping, boolean timeCheck, boolean waitOnEnd, boolean disabled) {
        this.playerCount = 39;
        this.keyTable = resourceKeys;
        this.keepAlive = keepAlive;
        this.rewindEnabled = rewindEnabled;
        this.exclusive = exclusive;
        this.paused = false;
        this.shift = 30;
        this.trackCount = 60;
        this.skipOptional = skipOptional;
        this.maxPlayers = maxPlayers;
        this.looping = looping;
        this.ready = false;
        this.timeCheck = timeCheck;
        this.skipWait = false;
        this.waitOnEnd = waitOnEnd;
        this.disabled = disabled;
        // No players wanted: shift and trackCount 0 send every key to an extra slot. Otherwise a
        // negative or too large limit becomes 61, one more than the track slots.
        if(this.maxPlayers == 0) {
            this.shift = this.trackCount = 0;
        } else if(this.maxPlayers < 0 || this.maxPlayers > this.trackCount + 1) {
            this.maxPlayers = this.trackCount + 1;
        }

        System.out.println(new StringBuffer().append("config: ").append(this.keepAlive).append(" ").append(this.rewindEnabled).append(" ").append(this.exclusive).append(" ").append(false).append(" ").append(this.trackCount).append(" ").append(this.maxPlayers).append(" ").append(this.skipOptional).toString());
        this.pendingIndex = -1;
        this.pendingKey = -1;
        this.primaryIndex = -1;
        this.players = new Player[this.playerCount << 1];
        this.started = new boolean[this.playerCount << 1];
        this.toggled = new boolean[this.playerCount];
        this.dataCache = new ByteBuffer[this.playerCount];
        this.setCurrent(-1, -1);
        this.currentPriority = 1;

        for(int slot = 0; slot < this.playerCount << 1; ++slot) {
            this.players[slot] = null;
            this.started[slot] = false;
            if(slot < this.playerCount) {
                this.toggled[slot] = true;
                this.dataCache[slot] = null;
            }
        }

        int created = 0;
        int counted = 0;
        int failed = 0;

        // Find how many players the device can keep: create, then realize, then prefetch
        for(int slot = 0; slot < this.trackCount; ++slot) {
            int key = this.indexToKey(slot);
            // Unavailable keys leave their slot null and do not count toward maxPlayers; a failed
            // create ends probing at once.
            if(this.isAvailable(key) && !this.createPlayer(slot, key)) {
                failed = 1;
                break;
            }

            if(this.players[slot] != null) {
                ++created;
                ++counted;
                if(counted == this.maxPlayers) {
                    break;
                }
            }
        }

        if(failed == 0) {
            counted = 0;

            // Realize and prefetch walk the same slots and stop after the same player count, so
            // without failure all three phases cover the same players.
            for(int slot = 0; slot < this.trackCount; ++slot) {
                if(!this.realizeSlot(slot)) {
                    failed = 1;
                    break;
                }

                if(this.players[slot] != null) {
                    ++counted;
                    if(counted == this.maxPlayers) {
                        break;
                    }
                }
            }

            if(failed == 0) {
                counted = 0;

                for(int slot = 0; slot < this.trackCount; ++slot) {
                    if(!this.prefetchSlot(slot)) {
                        failed = 1;
                        break;
                    }

                    if(this.players[slot] != null) {
                        ++counted;
                        if(counted == this.maxPlayers) {
                            break;
                        }
                    }
                }
            }
        }

        // Fewer sounds than the limit: check that a player for the first available extra key can
        // also be created, realized and prefetched, then close it.
        if(failed == 0 && counted < this.maxPlayers) {
            for(int slot = this.trackCount; slot < this.playerCount << 1; ++slot) {
                int key = this.indexToKey(slot);
                if(this.isAvailable(key)) {
                    if(!this.createPlayer(slot, key) || !this.realizeSlot(slot) || !this.prefetchSlot(slot)) {
                        failed = 1;
                    }

                    if(this.players[slot] != null) {
                        this.closePlayer(slot);
                    }
                    break;
                }
            }
        }

        if(failed != 0) {
            // The limit becomes the count that got through the failing phase, minus one above 2,
            // and the surplus is closed from the highest slots. Example: 5 created, realize fails
            // on the fourth: counted 3, limit 2, three players closed.
            if(counted <= 2) {
                this.maxPlayers = counted;
            } else {
                this.maxPlayers = counted - 1;
            }

            this.closeLastPlayers(created - this.maxPlayers);
            counted = this.maxPlayers;
            new StringBuffer().append("Max Players: ").append(this.maxPlayers).toString();
            if(counted == 0) {
                this.shift = this.trackCount = 0;
            }
        }

        // The last preloaded slot is released and recreated once a track ends
        if(counted > 0 && counted == this.maxPlayers) {
            int slot;
            for(slot = this.trackCount - 1; slot >= 0 && this.players[slot] == null; --slot) {
                ;
            }

            if(slot >= 0) {
                this.pendingIndex = slot;
                this.pendingKey = this.indexToKey(slot);
                this.closePlayer(this.pendingIndex);
            }
        }

        // Cache keys from the pending key up to 29 that are available and are the pending key or,
        // when not exclusive, have no player in their first slot; with shift 0 every available key
        // from there is cached. Keys 30 and up are never cached.
        for(int key = this.pendingKey >= 0 ? this.pendingKey : this.shift; key < 30; ++key) {
            if(this.isAvailable(key) && (key >= this.shift || key == this.pendingKey || !this.exclusive && this.players[this.keyToIndex(key)] == null)) {
                this.dataCache[key] = ByteBuffer.fromResource(this.resourceName(key));
            }
        }

    }

    /**
     * In exclusive mode a key whose first slot lies beyond the pending slot is replaced by key 0;
     * preloaded keys, the pending key and extra keys are kept.
     */
    public final int resolveKey(int key) {
        if(this.exclusive) {
            int index = this.keyToIndex(key);
            if(this.exclusive && this.isAfterPending(index) && index != this.pendingIndex) {
                key = 0;
            }
        }

        return key;
    }

    public final boolean isPlayable(int key) {
        if(this.mode != 0 && this.mode != 1) {
            return key >= 0 && key < this.playerCount && this.isAvailable(key);
        } else {
            return false;
        }
    }

    /**
     * Example: key 37 playing at priority 1; a request for key 5 at priority 2 is refused, and the
     * same key again only plays with restart. In looping mode an unforced key below 29 is refused
     * while any key 0-29 plays.
     */
    public final boolean isAllowed(int key, int priority, int currentKey, int currentPriority, boolean restart, boolean force) {
        if(currentKey >= 0 && priority > currentPriority) {
            return false;
        } else if(key == currentKey && !restart) {
            return false;
        } else {
            return this.looping && !force && key < 29 && currentKey >= 0 && currentKey < 30 ? false : true;
        }
    }

    public final synchronized void play(int key, int priority, boolean restart) {
        if(this.isPlayable(key) && this.isAllowed(key, priority, this.currentKey, this.currentPriority, restart, false)) {
            this.lastActionTime = System.currentTimeMillis();
            int resolved;
            if((resolved = this.resolveKey(key)) < 0) {
                return;
            }

            int index = this.keyToIndex(resolved);
            if(!this.isExtra(index)) {
                // Track keys alternate between slot k and k+30 when the second slot lies before
                // the pending one, is the pending one, or nothing is pending: toggled starts true,
                // so key 4 plays in slot 4, then 34, then 4.
                int alternate = index + this.shift;
                if(!this.isAfterPending(alternate) || alternate == this.pendingIndex) {
                    // Alternate between the two slots of the track
                    boolean wasToggled = this.toggled[resolved];
                    this.toggled[resolved] = !this.toggled[resolved];
                    if(!wasToggled) {
                        index = alternate;
                    }
                }
            }

            // waitNearEnd gets the target slot so it can let a nearly finished sound in that same
            // slot end before stopCurrent stops it.
            this.waitNearEnd(false, index);
            this.stopCurrent(false, false);
            // An on-demand player other than the target is closed when switching to an extra or
            // another on-demand slot, and every extra player is closed before the new one is made.
            if(this.primaryIndex >= 0 && (this.isExtra(index) || this.isAfterPending(index) && index != this.primaryIndex)) {
                this.closePlayer(this.primaryIndex);
            }

            this.closeExtraPlayers();
            this.createPlayer(index, resolved);
            if(this.players[index] == null) {
                return;
            }

            this.setCurrent(index, resolved);
            this.currentPriority = priority;
            // A failed start gets one retry with a freshly created player; if that fails too,
            // nothing is current.
            if(!this.startCurrent()) {
                this.closePlayer(this.currentIndex);
                this.createPlayer(this.currentIndex, this.currentKey);
                if(this.players[this.currentIndex] == null) {
                    this.setCurrent(-1, -1);
                    return;
                }

                if(!this.startCurrent()) {
                    this.closePlayer(this.currentIndex);
                    this.setCurrent(-1, -1);
                }
            }

            System.currentTimeMillis();
        }

    }

    /**
     * Target -1 never matches the current slot, so waitNearEnd waits only for an extra sound or
     * when release is asked.
     */
    public final synchronized void halt(boolean release) {
        this.waitNearEnd(release, -1);
        this.stopCurrent(true, release);
    }

    private void setCurrent(int index, int key) {
        this.currentIndex = index;
        this.currentKey = key;
    }

    /**
     * Example with shift 30 and trackCount 60: slot 45 gives key 15 and slot 62 key 32; keyToIndex
     * maps 15 to 15 and 32 back to 62.
     */
    private int indexToKey(int index) {
        return index >= this.trackCount ? index - this.shift : index % this.shift;
    }

    private int keyToIndex(int key) {
        return key >= this.shift ? key + this.shift : key;
    }

    private String resourceName(int key) {
        return Skin.getImagePath(this.keyTable[key]);
    }

    /**
     * The first group needs the controller enabled, the second also needs optional sounds kept,
     * all other keys pass; every key also needs a non-null, non-empty resource name.
     */
    private boolean isAvailable(int key) {
        int enabled;
        switch(key) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                enabled = this.disabled?0:1;
                break;
            case 1:
            case 2:
            case 5:
            case 9:
            case 10:
            case 18:
            case 21:
                enabled = !this.disabled && !this.skipOptional?1:0;
                break;
            default:
                enabled = 1;
        }

        if(enabled == 0) {
            return false;
        } else {
            String name;
            return (name = this.resourceName(key)) != null?name.compareTo("") != 0:false;
        }
    }

    /**
     * Looped keys get an endless loop count and their end of media is ignored unless a wait is
     * being skipped.
     */
    private static boolean isLooped(int key) {
        return key == 37 || key == 38;
    }

    private boolean isExtra(int index) {
        return index >= this.trackCount;
    }

    /**
     * False when nothing is pending and for extra slots.
     */
    private boolean isAfterPending(int index) {
        return this.pendingIndex >= 0 && !this.isExtra(index) && index >= this.pendingIndex;
    }

    /**
     * An existing player is kept and counts as success. A new one reads cached bytes when present,
     * else the resource stream, and registers this controller as listener; an on-demand track slot
     * is recorded as primaryIndex.
     */
    private boolean createPlayer(int index, int key) {
        if(this.players[index] == null) {
            this.started[index] = false;
            try {
                if(this.dataCache[key] != null) {
                    this.players[index] = Manager.createPlayer(new ByteArrayInputStream(this.dataCache[key].data), "audio/midi");
                } else {
                    this.players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourceName(key)), "audio/midi");
                }

                this.players[index].addPlayerListener(this);
                if(this.isAfterPending(index)) {
                    this.primaryIndex = index;
                }

                new StringBuffer().append("Created").append(index).toString();
                return true;
            } catch (java.lang.Exception e) {
                new StringBuffer().append("Create Failed").append(index).toString();
                // Set only if the failure came after assignment, for example in addPlayerListener.
                if(this.players[index] != null) {
                    this.closePlayer(index);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * realizeSlot and prefetchSlot treat an empty slot as success and report only an exception as
     * failure.
     */
    private boolean realizeSlot(int index) {
        if(this.players[index] != null) {
            try {
                this.players[index].realize();
                new StringBuffer().append("Realized").append(index).toString();
            } catch (java.lang.Exception e) {
                new StringBuffer().append("Realize Failed").append(index).toString();
                return false;
            }
        }

        return true;
    }

    private boolean prefetchSlot(int index) {
        if(this.players[index] != null) {
            try {
                this.players[index].prefetch();
                new StringBuffer().append("Prefetched").append(index).toString();
            } catch (java.lang.Exception e) {
                new StringBuffer().append("Prefetch Failed").append(index).toString();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when there is nothing to start and false only on an exception; each successful
     * start restarts the tracker.
     */
    private boolean startCurrent() {
        if(this.currentIndex >= 0 && this.players[this.currentIndex] != null) {
            // MMAPI accepts setLoopCount only while a player is not started, hence only before the
            // first start.
            if(isLooped(this.currentKey) && !this.started[this.currentIndex]) {
                try {
                    this.players[this.currentIndex].setLoopCount(-1);
                } catch (java.lang.Exception e) {
                    ;
                }
            }

            try {
                if(this.started[this.currentIndex]) {
                    if(!this.rewindEnabled) {
                        this.players[this.currentIndex].setMediaTime(-1L);
                    }

                    this.players[this.currentIndex].start();
                } else {
                    this.players[this.currentIndex].start();
                    this.started[this.currentIndex] = true;
                }

                this.tracker.restart();
                return true;
            } catch (java.lang.Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Waits only with timeCheck, for a started current player that is an extra, or when skip is
     * set, or when without rewindEnabled the same slot plays again. Times are microseconds:
     * duration 2000000 and media time 1900000 leave 100000, under 150000, so it waits up to 150
     * ms.
     */
    private void waitNearEnd(boolean skip, int index) {
        if(this.timeCheck && this.currentIndex >= 0 && this.players[this.currentIndex] != null && (this.isExtra(this.currentIndex) || skip || !this.rewindEnabled && this.currentIndex == index) && this.players[this.currentIndex].getState() == Player.STARTED) {
            long mediaTime = this.players[this.currentIndex].getMediaTime();
            long duration;
            // Give a track that is about to end a moment to finish
            if((duration = this.players[this.currentIndex].getDuration()) > 0L && mediaTime >= 0L && duration >= mediaTime && duration - mediaTime < 150000L) {
                new StringBuffer().append("Dur = ").append(duration).toString();
                new StringBuffer().append("MT = ").append(mediaTime).toString();
                new StringBuffer().append("Diff = ").append(duration - mediaTime).toString();
                // While set, playerUpdate closes the ended player, even a looped one, and does not
                // recreate the pending slot.
                this.skipWait = skip;
                try {
                    // wait releases this object's monitor, so the synchronized playerUpdate can
                    // run and end the wait early with notify.
                    this.wait(150L);
                } catch (java.lang.Exception e) {
                    ;
                }

                this.skipWait = false;
            }
        }
    }

    /**
     * Extra slots and releases are closed, other tracks stopped and closed only if stop throws;
     * whenever a current player existed, nothing is current afterwards.
     */
    private void stopCurrent(boolean halting, boolean release) {
        if(this.currentIndex >= 0 && this.players[this.currentIndex] != null) {
            // With keepAlive a regular track is left to finish on its own
            if(!this.keepAlive || this.isExtra(this.currentIndex) || halting || release) {
                if(!this.isExtra(this.currentIndex) && !release) {
                    try {
                        this.players[this.currentIndex].stop();
                    } catch (java.lang.Exception e) {
                        this.closePlayer(this.currentIndex);
                    }
                } else {
                    this.closePlayer(this.currentIndex);
                }
            }

            this.setCurrent(-1, -1);
        }

    }

    /**
     * Acts only on the current player. End of media, ignored for looped keys unless skipWait,
     * closes it if it is an extra and waitOnEnd is off or if skipWait is set, recreates the
     * pending slot after a non-skipped close, then clears the current sound and wakes waitNearEnd.
     * A started event starts the tracker; exceptions are swallowed.
     */
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        try {
            if(event.compareTo("endOfMedia") == 0 && this.currentIndex >= 0 && this.players[this.currentIndex] != null && player == this.players[this.currentIndex] && (this.skipWait || !isLooped(this.currentKey)) && player.getState() != Player.STARTED) {
                if(this.isExtra(this.currentIndex) && !this.waitOnEnd || this.skipWait) {
                    this.closePlayer(this.currentIndex);
                    if(!this.skipWait && this.pendingIndex >= 0) {
                        this.createPlayer(this.pendingIndex, this.pendingKey);
                    }
                }

                this.setCurrent(-1, -1);
                this.notify();
            }

            if(event.compareTo("started") == 0 && this.currentIndex >= 0 && this.players[this.currentIndex] != null && player == this.players[this.currentIndex]) {
                this.tracker.start();
            }
        } catch (java.lang.Exception e) {
            ;
        }

    }

    /**
     * Errors from close are ignored, including the NullPointerException of an empty slot; the
     * slot, its started flag and a matching primaryIndex are reset regardless.
     */
    private void closePlayer(int index) {
        try {
            this.players[index].close();
        } catch (java.lang.Exception e) {
            ;
        }

        this.players[index] = null;
        this.started[index] = false;
        if(index == this.primaryIndex) {
            this.primaryIndex = -1;
        }

    }

    final void closeExtraPlayers() {
        for(int index = this.trackCount; index < this.playerCount << 1; ++index) {
            if(this.players[index] != null) {
                this.closePlayer(index);
            }
        }

    }

    /**
     * Closes up to count players, scanning track slots from the highest down; extra slots are
     * untouched.
     */
    final void closeLastPlayers(int count) {
        if(count <= 0) {
            return;
        }

        int closed = 0;

        for(int index = this.trackCount - 1; index >= 0; --index) {
            if(this.players[index] != null) {
                this.closePlayer(index);
                ++closed;
                if(closed == count) {
                    break;
                }
            }
        }

    }

    /**
     * Returns one of two millisecond values per key, the first when shortest is true; unlisted
     * keys give 0. Example: key 30 gives 5000 or 6000.
     */
    static int getDelay(int key, boolean shortest) {
        int shortDelay = 0;
        int longDelay = 0;
        switch(key) {
            case 0:
            case 3:
            case 4:
            case 7:
            case 8:
            case 11:
            case 19:
            case 20:
            case 22:
            case 34:
                shortDelay = 1000;
                longDelay = 2000;
                break;
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 18:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                shortDelay = 500;
                longDelay = 1000;
                break;
            case 15:
            case 16:
            case 17:
            case 31:
                shortDelay = 2000;
                longDelay = 3000;
                break;
            case 30:
                shortDelay = 5000;
                longDelay = 6000;
                break;
            case 32:
            case 33:
            case 36:
                shortDelay = 3000;
                longDelay = 4000;
                break;
            case 37:
                shortDelay = 41000;
                longDelay = 46000;
                break;
            case 38:
                shortDelay = 28000;
                longDelay = 32000;
        }

        return shortest?shortDelay:longDelay;
    }

    /**
     * Settings bytes 3 and 4 hold mode and the ask-for-sound flag, the same positions saveSettings
     * writes; without settings it returns false and keeps the defaults.
     */
    final boolean loadSettings() {
        ByteBuffer buffer;
        if((buffer = SaveManager.getInstance().getSettings()) == null) {
            return false;
        } else {
            buffer.position = 3;
            this.mode = buffer.readUnsignedByte();
            this.askForSound = buffer.readUnsignedByte() != 0;
            return true;
        }
    }

    final void saveSettings(ByteBuffer buffer) {
        buffer.position = 3;
        buffer.writeByte((byte)this.mode);
        buffer.writeByte((byte)(this.askForSound?1:0));
    }

    /**
     * Reads the total of the stopwatch that startCurrent restarts and the started event starts.
     */
    final int getWaitTime() {
        return this.tracker.total(true);
    }
}
