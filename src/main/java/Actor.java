/*
 * Models one game object whose parts depend on a numeric kind. The constructor picks a component
 * mask per kind, and initComponents allocates only the matching optional parts: timer, motion,
 * route, meter, anim, blink and one behavior object. Later methods either null-check those parts
 * or rely on the kind having them. Each frame, think restores timed speed, switches kind-0 modes,
 * runs blinking and advances the animation, while computeMove turns velocity and elapsed time into
 * moveBy steps that also consume route waypoints. slideAlong or bounceOff then correct the
 * position against a rectangle, drawClipped paints and records paintedArea for draw, and readState
 * and writeState serialize the same parts in the same order.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One object holds every kind; which fields are non-null depends on the kind passed to the
 * constructor.
 */
class Actor {
    /**
     * Selects the constructor's component setup, the sprite cell in world.sprites.cells, and the
     * per-kind branches in updateAnimation, drawClipped, readState and writeState.
     */
    short kind;
    /**
     * Row within the sprite: setLevel and setAnimation derive anim.firstFrame as level *
     * anim.frameCount, and drawClipped uses level itself as the frame when there is no anim.
     */
    byte level;
    /**
     * Sixteen state bits; the constructor always sets 0x0002 and 0x0010. drawClipped paints only
     * while 0x0010 is set and clears 0x0002 after drawing, draw clears 0x0001, and blinking
     * toggles 0x0010.
     */
    short flags;
    /**
     * Category bits set per kind in the constructor; isClearFor tests another actor's 0x8400 bits
     * and updateAnimation tests 0x00000010 for kinds 9 to 11.
     */
    int typeMask;

    /**
     * World-space box; left and top move with each step, width and height come from the sprite
     * cell or from per-kind overrides.
     */
    Rect2 bounds = new Rect2();
    /**
     * Region drawClipped actually painted, kept in world coordinates (the draw offset is
     * subtracted) and set empty while hidden, so draw can repaint exactly that area.
     */
    Rect2 paintedArea = new Rect2();

    /**
     * Two independent bytes in one short: the low accessors use bits 0-7, the high accessors bits
     * 8-15.
     */
    private short packedBytes;

    /**
     * Velocity, per-axis step times and the previous position; created only for mask bit 0x0002,
     * yet several movement methods dereference it without a check.
     */
    SpriteSlot motion;
    /**
     * Speed percentage, waypoint queue and collision masks; created for mask bit 0x0004.
     */
    LevelData route;
    /**
     * Pair of shorts from mask bit 0x0008, defaulting to 100 and 4080 and overwritten from initX
     * and initY by the kinds that have it.
     */
    ShortPoint2 meter;

    /**
     * Start time and length from mask bit 0x0001; together with blink it schedules a blink before
     * the length runs out (see think).
     */
    PlayHeader timer;
    /**
     * Frame cycling state from mask bit 0x0010; frame counts from firstFrame, and bit 0x2 of its
     * flags is the cycling direction.
     */
    SizeRecord anim;
    /**
     * Visibility toggling from mask bit 0x0040; blink bit 0x01 means a blink is running and 0x02
     * means it is timed by world.frameClock instead of world.clock.
     */
    private FrameInfo blink;

    /**
     * One kind-specific object: a Record for kind 0, TileData for 14, TileInfo for 87, CellData
     * for 15 to 21, QueueItem for 36, ByteValue for 33, or another Actor for kind 56. The casts
     * throughout assume the matching kind.
     */
    Object behavior;

    /**
     * Shared world that supplies the clocks, random numbers, sprites and camera used by every
     * method here.
     */
    ConflictResolver world;

    // ─── Construction ──────────────────────────────────────────────────

    Actor(int kind, int initialLevel, int x, int y, int vx, int vy,
          ShortPoint start, ConflictResolver world, int packed0, int packed1,
          int flags, int initX, int initY, int targetX, int targetY, int direction) {
        // ORing with 0x0012 makes every new actor start with bits 0x0002 and 0x0010 set, so
        // drawClipped paints it on the first pass.
        this.flags = (short) (0x0012 | flags);
        setPackedLow(packed0);
        setPackedHigh(packed1);
        this.world = world;
        this.kind = (short) kind;
        this.level = (byte) initialLevel;
        bounds.left = x;
        bounds.top = y;

        // Default 16x16 box unless the sprite sheet has a cell for this kind; several kinds then
        // override the size below.
        int w = 16, h = 16;
        if (world.sprites.cells[this.kind] != null) {
            w = world.sprites.getCellWidth(this.kind);
            h = world.sprites.getCellHeight(this.kind);
        }
        bounds.width = w;
        bounds.height = h;

        // Default category for kinds whose case does not assign typeMask; kinds 33 and 34 OR onto
        // it instead of replacing it.
        typeMask = 0x00000400;
        // Every component starts null; initComponents creates only those selected by the kind's
        // mask, so anything not named there stays null.
        timer = null;
        motion = null;
        route = null;
        meter = null;
        anim = null;
        blink = null;
        behavior = null;

        // All component timestamps come from this single reading so they start in step.
        int now = world.clock.total(false);
        // Per kind: choose the component mask, then tune animation, timers, type bits and the
        // route's collision masks.
        switch (this.kind) {
            case 0:
                bounds.setSize(16, 16);
                // 0x0036 gives motion, route, anim and a Record behavior, with room for two
                // waypoints.
                initComponents(0x0036, vx, vy, now, 2);
                anim.frame = (short) world.random.nextInt(3);
                typeMask = 0x00200000;
                // blockMask already holds 0x00000401 from initComponents; each kind ORs its own
                // bits on top.
                route.blockMask |= 0x01000000;
                route.contactMask |= 0x028703E2;
                break;

            case 1: case 2: case 3:
                // 0x0051 gives timer, anim and blink but no motion or route.
                initWithFlags(0x0051, vx, vy, now);
                playAnimation(-1, -1, 250, 8, (byte) 0);
                setTimerFlag(0x01);
                // Lifetime of 10000 to 12000 ms, since nextInt(2001) yields 0 to 2000.
                timer.length = (short) (10000 + world.random.nextInt(2001));
                // think starts a 2000 ms blink, toggling every 100 ms, once the timer is within
                // 2000 ms of its length, for example after 8000 ms when the length is 10000.
                blink.advance = 2000;
                blink.blinkPeriod = 100;
                typeMask = 0x00400000;
                break;

            case 4: case 5:
                bounds.setSize(16, 16);
                initComponents(0x0016, vx, vy, now, 2);
                anim.frame = (short) world.random.nextInt(3);
                typeMask = 0x00100000;
                route.blockMask |= 0x01142060;
                route.contactMask |= 0x00000200;
                break;

            case 6:
                // A stationary kind 6 gets only anim; a moving one also gets motion, route and
                // meter with one waypoint slot.
                if (vx == 0 && vy == 0) {
                    initWithFlags(0x0010, vx, vy, now);
                } else {
                    initComponents(0x001E, vx, vy, now, 1);
                    meter.x = (short) initX;
                    meter.y = (short) initY;
                    typeMask = 0x01000000;
                    route.blockMask |= 0x0136C060;
                    route.contactMask |= 0x00080200;
                }
                // Kind 6 uses 3 frames at 50 ms in mode 3 with the direction bit cleared;
                // updateAnimation then chooses level 0 or 2 from the axis of motion.
                setAnimation(-1, -1, 50, 3, (byte) 3, false);
                break;

            case 7:
                if (vx == 0 && vy == 0) {
                    initWithFlags(0x0000, vx, vy, now);
                } else {
                    initComponents(0x000E, vx, vy, now, 1);
                    meter.x = (short) initX;
                    meter.y = (short) initY;
                    typeMask = 0x01000000;
                    route.blockMask |= 0x0126C060;
                    if (this.kind == 7) route.blockMask |= 0x00100000;
                    route.contactMask |= 0x00080200;
                }
                break;

            case 8:
                if (vx == 0 && vy == 0) {
                    initWithFlags(0x0010, vx, vy, now);
                } else {
                    initComponents(0x001E, vx, vy, now, 1);
                    meter.x = (short) initX;
                    meter.y = (short) initY;
                    typeMask = 0x01000000;
                    route.blockMask |= 0x0126C060;
                    if (this.kind == 7) route.blockMask |= 0x00100000;
                    route.contactMask |= 0x00180200;
                }
                playAnimation(-1, -1, 100, 3, (byte) 0);
                break;

            case 9:
                initComponents(0x0016, vx, vy, now, 1);
                // Leaves kinds 9 to 11 stopped: route speed 0 with no automatic restore, because
                // the delay is -1.
                setSpeedTimed(0, -1, 100, now);
                typeMask = 0x01000000;
                route.blockMask |= 0x01200004;
                route.contactMask |= 0x009603E0;
                break;

            case 10:
                initComponents(0x0016, vx, vy, now, 1);
                setSpeedTimed(0, -1, 100, now);
                typeMask = 0x01000000;
                route.blockMask |= 0x01200000;
                route.contactMask |= 0x009603E2;
                break;

            case 11:
                initComponents(0x0016, vx, vy, now, 1);
                setSpeedTimed(0, -1, 100, now);
                typeMask = 0x01000000;
                route.blockMask |= 0x01200000;
                route.contactMask |= 0x009603E2;
                break;

            case 12:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00000080;
                break;

            case 13:
                initComponents(0x000E, vx, vy, now, 1);
                meter.x = (short) initX;
                meter.y = (short) initY;
                typeMask = 0x00800000;
                route.blockMask |= 0x0004C000;
                route.contactMask |= 0x00080000;
                break;

            case 14:
                // 0x0080 makes behavior a TileData, and the caller's origin, end and direction
                // then replace its defaults.
                initWithFlags(0x0080, vx, vy, now);
                ((TileData) behavior).originX = (short) initX;
                ((TileData) behavior).originY = (short) initY;
                ((TileData) behavior).endX = (short) targetX;
                ((TileData) behavior).endY = (short) targetY;
                ((TileData) behavior).direction = (byte) direction;
                break;

            case 15: case 16: case 17: case 18:
            case 19: case 20: case 21:
                // 0x0200 makes behavior a CellData whose kind, state and timer come from initX,
                // initY and targetX.
                initWithFlags(0x0200, vx, vy, now);
                ((CellData) behavior).kind = (byte) initX;
                ((CellData) behavior).state = (byte) initY;
                ((CellData) behavior).timer = (short) targetX;
                typeMask = 0x00000200;
                break;

            case 22: case 23: case 24: case 25:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 2, (byte) 2);
                // With caller flag 0x0080 the animation rests on its last frame (1 of 2);
                // otherwise the direction bit is cleared. The final updateAnimation keeps mode 2,
                // so no reset undoes this.
                if (hasFlags(0x0080)) {
                    anim.frame = 1;
                } else {
                    clearAnimFlags(0x00000002);
                }
                addFlags(0x0004);
                break;

            case 26: case 27: case 28: case 29:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 2, (byte) 2);
                if (hasFlags(0x0080)) {
                    anim.frame = 1;
                } else {
                    clearAnimFlags(0x00000002);
                }
                addFlags(0x0004);
                break;

            case 30: case 31:
                // Same pattern as kinds 22 to 29, but with four frames, so the resting frame is 3.
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 4, (byte) 2);
                if (hasFlags(0x0080)) {
                    anim.frame = 3;
                } else {
                    clearAnimFlags(0x00000002);
                }
                break;

            case 32:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 4, (byte) 0);
                typeMask = 0x00000100;
                break;

            case 33:
                // 0x0800 makes behavior a ByteValue starting at 127.
                initWithFlags(0x0800, vx, vy, now);
                typeMask |= 0x00020000;
                if (this.level >= 2) addFlags(0x0004);
                break;

            case 34:
                initWithFlags(0x0000, vx, vy, now);
                typeMask |= 0x00040000;
                addFlags(0x0004);
                break;

            case 35:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00000040;
                break;

            case 36:
                // 0x0410 gives anim plus a QueueItem behavior built from bounds; caller flag
                // 0x0040 sets mode 4, which advanceFrame never steps.
                initWithFlags(0x0410, vx, vy, now);
                playAnimation(-1, -1, 75, 3, (byte) 0);
                if (hasFlags(0x0080)) clearAnimFlags(0x00000002);
                if (hasFlags(0x0040)) {
                    anim.mode = 4;
                }
                break;

            case 37:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 100, 3, (byte) 2);
                addAnimFlags(0x00000001);
                addFlags(0x0400);
                break;

            case 38:
                // Horizontal movers become 32 wide and all others 32 tall, before motion.previous
                // is built from bounds.
                if (vx != 0) {
                    bounds.width = 32;
                } else {
                    bounds.height = 32;
                }
                // 0x0012 adds motion so the velocity is stored.
                initWithFlags(0x0012, vx, vy, now);
                playAnimation(-1, -1, 100, 4, (byte) 0);
                addFlags(0x0100);
                addFlags(0x0400);
                break;

            case 39:
                initWithFlags(0x0013, vx, vy, now);
                playAnimation(-1, -1, 150, 6, (byte) 0);
                break;

            case 40:
                initWithFlags(0x0040, vx, vy, now);
                break;

            case 41: case 42: case 71: case 72: case 73:
            case 74: case 75: case 76: case 77: case 78:
            case 79: case 80:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00000010;
                // Kind 71 gets flag 0x0800 only on levels 0 and 1.
                if (this.kind == 71) {
                    if (this.level == 0 || this.level == 1)
                        addFlags(0x0800);
                }
                break;

            case 43: case 44: case 45: case 46:
            case 47: case 55:
                // 0x0003 gives timer and motion; the timer keeps its default 1000 ms length.
                initWithFlags(0x0003, vx, vy, now);
                setTimerFlag(0x01);
                break;

            case 48:
                initWithFlags(0x0013, vx, vy, now);
                playAnimation(-1, -1, 100, 3, (byte) 2);
                setTimerFlag(0x01);
                timer.length = 250;
                break;

            case 49:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 100, 3, (byte) 2);
                addAnimFlags(0x00000001);
                addFlags(0x0400);
                break;

            case 50:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 100, 3, (byte) 2);
                addAnimFlags(0x00000001);
                break;

            case 51: case 52: case 53: case 54:
                initWithFlags(0x0006, vx, vy, now);
                // 0x0006 gives motion and route with no waypoint array; only contactMask is
                // extended here.
                route.contactMask |= 0x01300400;
                typeMask = 0x04000000;
                addFlags(0x0400);
                break;

            case 56:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 100, 3, (byte) 1);
                addFlags(0x0100);
                addFlags(0x0400);
                break;

            case 57: case 58: case 59: case 60:
            case 61: case 62: case 63: case 64:
            case 65: case 81: case 82: case 83:
            case 84: case 85: case 86:
                initWithFlags(0x0000, vx, vy, now);
                break;

            case 66:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 3, (byte) 2);
                addAnimFlags(0x00000001);
                break;

            case 67:
                // Timer length comes from initX, and the 9-frame countdown starts at frame 9 -
                // length / 1000. For example initX 5000 gives frame 4, and frames change every
                // 1000 ms; the final updateAnimation keeps mode 2, so this frame survives.
                initWithFlags(0x0051, vx, vy, now);
                playAnimation(-1, -1, 1000, 9, (byte) 2);
                setTimerFlag(0x01);
                timer.length = (short) initX;
                blink.advance = 2000;
                blink.blinkPeriod = 100;
                anim.frame = (short) (9 - timer.length / 1000);
                break;

            case 68: case 69:
                initWithFlags(0x0010, vx, vy, now);
                // Frame delay is drawn from 1000 to 2000 ms, so actors of these kinds do not all
                // switch frames together.
                playAnimation(-1, -1, 1000 + world.random.nextInt(1001), 3, (byte) 1);
                // Levels 5 to 8 share the category of kinds 41 and 71 to 80; every other level
                // gets 0x00000020.
                if (this.level >= 5 && this.level <= 8)
                    typeMask = 0x00000010;
                else
                    typeMask = 0x00000020;
                if (this.level == 0) addFlags(0x0800);
                break;

            case 70:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00000020;
                // Flag 0x0800 only on levels 0, 1 and 6 to 9.
                if (this.level == 0 || this.level == 1
                        || this.level >= 6 && this.level <= 9) {
                    addFlags(0x0800);
                }
                break;

            case 87:
                // 0x0110 gives anim and a TileInfo behavior whose tag, length and depth come from
                // initX, initY and targetX.
                initWithFlags(0x0110, vx, vy, now);
                playAnimation(-1, -1, 150, 4, (byte) 2);
                ((TileInfo) behavior).tag = (short) initX;
                ((TileInfo) behavior).length = (short) initY;
                ((TileInfo) behavior).depth = (short) targetX;
                if (hasFlags(0x0080))
                    anim.frame = 3;
                else
                    clearAnimFlags(0x00000002);
                addFlags(0x0004);
                break;

            case 88:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 250, 4, (byte) 0);
                typeMask = 0x00010000;
                addFlags(0x0004);
                break;

            case 89:
                // Like the moving kind 6, plus a 4-frame animation and its own category bits.
                initComponents(0x001E, vx, vy, now, 1);
                meter.x = (short) initX;
                meter.y = (short) initY;
                playAnimation(-1, -1, 250, 4, (byte) 0);
                typeMask = 0x02000000;
                route.blockMask |= 0x00044000;
                break;

            case 90:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00001000;
                break;

            case 91:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00002000;
                break;

            case 92:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00004000;
                break;

            case 93:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00088000;
                addFlags(0x0200);
                break;

            default:
                break;
        }

        // The starting waypoint needs a free slot in route.waypoints. Only kinds 0, 4, 5, 9 to 11,
        // 13 and 89, and 6 to 8 when given a velocity, are built with one.
        if (start != null) {
            insertWaypoint(route.waypointCount, start);
        }
        // Final pass sets level, firstFrame and frameDelay for the kind's current state, and
        // resets the frame if the mode moved away from the initial 4.
        updateAnimation(true);
    }

    // ─── Init helpers ──────────────────────────────────────────────────

    private void initWithFlags(int componentFlags, int vx, int vy, int now) {
        // initComponents with no waypoint slots.
        initComponents(componentFlags, vx, vy, now, 0);
    }

    /**
     * Each mask bit creates one component with defaults stamped at now: 0x0001 timer, 0x0002
     * motion, 0x0004 route, 0x0008 meter, 0x0010 anim, 0x0040 blink. Bits 0x0020, 0x0080, 0x0100,
     * 0x0200, 0x0400 and 0x0800 each build a behavior object, and when several are set the last
     * one assigned wins.
     */
    private void initComponents(int mask, int vx, int vy, int now, int waypointCount) {
        if ((mask & 0x0001) != 0) {
            timer = new PlayHeader();
            timer.offset = now;
            timer.length = 1000;
            timer.flags = 0;
        }
        if ((mask & 0x0002) != 0) {
            motion = new SpriteSlot();
            // motion.previous is built from bounds at this point, so each kind sets its final size
            // before calling in.
            motion.previous = new Rect2(bounds);
            motion.timeX = now;
            motion.timeY = now;
            motion.vx = (short) vx;
            motion.vy = (short) vy;
        }
        if ((mask & 0x0004) != 0) {
            route = new LevelData();
            // A zero count leaves waypoints null, and insertWaypoint then has no array to write
            // to.
            if (waypointCount > 0) {
                route.waypoints = new ShortPoint[waypointCount];
            } else {
                route.waypoints = null;
            }
            route.waypointCount = 0;
            // Speed is a percentage: computeMove scales velocity by speed / 100, so 100 means
            // unchanged.
            route.speed = 100;
            route.restoreSpeed = 100;
            route.speedSince = now;
            route.speedDelay = 0;
            // These byte indexes start at -1, which writeState writes as 255 and readState's byte
            // cast turns back into -1.
            route.colorIndex = -1;
            route.shadeIndex = -1;
            route.toneIndex = -1;
            route.count = 0;
            route.routeFlags = 0;
            route.blockMask = 0x00000401;
            route.contactMask = 0;
            route.extra = 0;
        }
        if ((mask & 0x0008) != 0) {
            meter = new ShortPoint2();
            meter.x = 100;
            meter.y = 4080;
        }
        if ((mask & 0x0010) != 0) {
            anim = new SizeRecord();
            anim.firstFrame = 0;
            anim.frame = 0;
            anim.baseDelay = 250;
            anim.frameDelay = 250;
            anim.frameCount = 0;
            // Mode 4 is the mode that advanceFrame skips, so a fresh anim stays on its frame until
            // a setAnimation call changes the mode.
            anim.mode = 4;
            anim.frameTime = now;
            // Bit 0x2 is the direction that advanceFrame passes to Util.cycleIndex as ascending.
            anim.flags = 2;
        }
        if ((mask & 0x0020) != 0) {
            Record r = new Record();
            r.mode = 2;
            r.nextMode = 2;
            r.since = now;
            // A negative duration disables the automatic switch to nextMode in think.
            r.duration = -1;
            behavior = r;
        }
        if ((mask & 0x0040) != 0) {
            blink = new FrameInfo();
            blink.start = now;
            // Duration and period stay -1 until startBlink sets them; think does nothing until
            // blink bit 0x01 is set.
            blink.duration = -1;
            blink.phaseStart = now;
            blink.period = -1;
            blink.advance = 0;
            blink.blinkPeriod = 0;
            blink.flags = 0;
        }
        if ((mask & 0x0080) != 0) {
            TileData td = new TileData();
            td.originX = 0;
            td.originY = 3000;
            td.endX = 500;
            td.endY = 3;
            td.stepSize = -1;
            td.duration = now;
            td.direction = 0;
            behavior = td;
        }
        if ((mask & 0x0100) != 0) {
            TileInfo ti = new TileInfo();
            ti.tag = 0;
            ti.length = 1000;
            ti.depth = 1000;
            ti.position = now;
            behavior = ti;
        }
        if ((mask & 0x0200) != 0) {
            CellData cd = new CellData();
            cd.kind = 0;
            cd.state = 0;
            cd.count = now;
            cd.timer = 3000;
            cd.flags = 0;
            behavior = cd;
        }
        if ((mask & 0x0400) != 0) {
            QueueItem qi = new QueueItem();
            // The QueueItem's layer is built from bounds as they stand at construction.
            qi.layer = new Rect2(bounds);
            qi.index = now;
            qi.flags = 0;
            behavior = qi;
        }
        if ((mask & 0x0800) != 0) {
            ByteValue bv = new ByteValue();
            bv.value = 127;
            behavior = bv;
        }
    }

    // ─── Facing & animation ────────────────────────────────────────────

    final int getFacing() {
        // Maps velocity to the facing offset used in updateAnimation: vertical motion gives 0 for
        // up (vy < 0) and 1 otherwise, horizontal gives 2 for left and 3 for right. Standing still
        // counts as 1.
        int facing;
        if (motion.vx == 0) {
            facing = (motion.vy < 0) ? 0 : 1;
        } else {
            facing = (motion.vx < 0) ? 2 : 3;
        }
        return facing;
    }

    /**
     * A negative newLevel keeps the current level but still recomputes firstFrame; for example
     * level 2 with 3 frames per row gives firstFrame 6.
     */
    final void setLevel(int newLevel) {
        if (newLevel >= 0) {
            level = (byte) newLevel;
        }
        if (anim != null) {
            anim.firstFrame = (short) (level * anim.frameCount);
        }
    }

    private void playAnimation(int newLevel, int startFrame, int duration,
                               int frameCount, byte opts) {
        // Variant of setAnimation that always sets the direction bit.
        setAnimation(newLevel, startFrame, duration, frameCount, opts, true);
    }

    private void setAnimation(int newLevel, int startFrame, int duration,
                              int frameCount, byte opts, boolean forward) {
        // Only the parameters change here, never the current frame; updateAnimation decides
        // whether resetAnimation restarts it.
        if (newLevel >= 0) {
            level = (byte) newLevel;
        }
        if (anim != null) {
            anim.baseDelay = (short) duration;
            anim.frameCount = (short) frameCount;
            anim.mode = opts;
            // A negative startFrame derives firstFrame from level; the explicit values passed for
            // kind 0 equal level * 3 anyway.
            if (startFrame < 0) {
                anim.firstFrame = (short) (level * anim.frameCount);
            } else {
                anim.firstFrame = (short) startFrame;
            }
            if (forward) {
                addAnimFlags(0x00000002);
            } else {
                clearAnimFlags(0x00000002);
            }
        }
    }

    final void refreshAnimation() {
        // Public entry point that always allows a frame reset.
        updateAnimation(true);
    }

    /**
     * Recomputes the animation row and parameters from the kind's current state. With reset true,
     * the frame restarts when the mode differs from the one before the call; readState passes
     * false to keep the restored frame.
     */
    final void updateAnimation(boolean reset) {
        // Remembers the mode before the per-kind branch so that a change can trigger
        // resetAnimation below.
        int oldMode = 4;
        if (anim != null) {
            oldMode = anim.mode;
        }
        switch (kind) {
            // Kind 0 has one row per facing and three frames per row. Record mode 1 uses rows
            // 12-15, mode 0 rows 8-11, stopped or route bit 0x4 rows 4-7 (keeping the current
            // direction), and walking rows 0-3. For example mode 1 facing left gives level 14 and
            // firstFrame 42.
            case 0: {
                int fac = getFacing();
                if (((Record) behavior).mode == 1) {
                    playAnimation(12 + fac, 36 + fac * 3, 150, 3, (byte) 2);
                } else if (((Record) behavior).mode == 0) {
                    playAnimation(8 + fac, 24 + fac * 3, 200, 3, (byte) 2);
                } else if (route.speed == 0 || hasRouteFlag(0x00000004)) {
                    setAnimation(4 + fac, 12 + fac * 3, 220, 3, (byte) 1,
                            hasAnimFlag(0x00000002));
                } else {
                    playAnimation(0 + fac, 0 + fac * 3, 150, 3, (byte) 0);
                }
                break;
            }
            case 4: case 5: {
                int fac = getFacing();
                // While moving, or once world.finished is set, rows 0-3 are used with a delay
                // drawn from 220 to 280 ms and the current direction kept; otherwise rows 4-7.
                if (route.speed > 0 || this.world.finished) {
                    setAnimation(0 + fac, 0 + fac * 3, 220 + this.world
                            .random.nextInt(61), 3, (byte) 1,
                            hasAnimFlag(0x00000002));
                } else {
                    playAnimation(4 + fac, 12 + fac * 3, 150, 3, (byte) 0);
                }
                break;
            }
            case 6:
                // Horizontal motion keeps levels 0-1 and vertical motion levels 2 and up; setLevel
                // is only called when the axis changes.
                if (motion != null) {
                    if (level > 1 && motion.vx != 0) {
                        setLevel(0);
                    } else if (level <= 1 && motion.vy != 0) {
                        setLevel(2);
                    }
                }
                break;
            case 9:
                // Single frozen frame (mode 4): frame 1 when typeMask has 0x00000010, otherwise
                // frame 0.
                if ((typeMask & 0x00000010) != 0) {
                    playAnimation(1, 1, 250, 1, (byte) 4);
                } else {
                    playAnimation(0, 0, 250, 1, (byte) 4);
                }
                break;
            case 10:
                // Category bit 0x00000010 shows frame 13; stopped shows frame 0; moving walks
                // three frames of row 1 + facing.
                if ((typeMask & 0x00000010) != 0) {
                    playAnimation(5, 13, 250, 1, (byte) 4);
                } else if (route.speed == 0 || hasRouteFlag(0x00000004)) {
                    playAnimation(0, 0, 250, 1, (byte) 4);
                } else {
                    int fac = getFacing();
                    playAnimation(1 + fac, 1 + fac * 3, 100, 3, (byte) 0);
                }
                break;
            case 11:
                if ((typeMask & 0x00000010) != 0) {
                    playAnimation(5, 15, 250, 1, (byte) 4);
                } else if (route.speed == 0 || hasRouteFlag(0x00000004)) {
                    playAnimation(0, 0, 250, 3, (byte) 0);
                } else {
                    // Forcing oldMode to 4 while on level 0 makes the mode-0 walk below count as a
                    // change, so resetAnimation restarts the frame even though the idle pose also
                    // uses mode 0.
                    if (level == 0) oldMode = 4;
                    int fac = getFacing();
                    playAnimation(1 + fac, 3 + fac * 3, 150, 3, (byte) 0);
                }
                break;
            case 56:
                // When behavior holds another Actor, its centre is placed against the camera view:
                // columns left, inside and right of the view, and rows above, inside and below.
                // The result picks levels 5/2/6 on the left, 0 above or 1 otherwise in the middle,
                // and 4/3/7 on the right.
                if (behavior != null) {
                    int bx = ((Actor) behavior).bounds.centerX();
                    int by = ((Actor) behavior).bounds.centerY();
                    if (bx < this.world.camera.view.left) {
                        if (by < this.world.camera.view.top)
                            setLevel(5);
                        else if (by < this.world.camera.view.top
                                + this.world.camera.view.height)
                            setLevel(2);
                        else
                            setLevel(6);
                    } else if (bx < this.world.camera.view.left
                            + this.world.camera.view.width) {
                        if (by < this.world.camera.view.top)
                            setLevel(0);
                        else
                            setLevel(1);
                    } else {
                        if (by < this.world.camera.view.top)
                            setLevel(4);
                        else if (by < this.world.camera.view.top
                                + this.world.camera.view.height)
                            setLevel(3);
                        else
                            setLevel(7);
                    }
                }
                break;
            default:
                // Other kinds keep their level; this only recomputes firstFrame.
                setLevel(-1);
                break;
        }
        if (anim != null && reset && anim.mode != oldMode) {
            resetAnimation();
        }
        if (anim != null) {
            switch (kind) {
                case 0: case 4: case 5:
                    // Kinds 4 and 5, and kind 0 on its walking rows (level < 4), shorten the delay
                    // as they speed up: baseDelay / (1 + Util.manhattan(vx, vy) * speed / 5000),
                    // divided again by 3 above speed 100. If Util.manhattan returns 50, a 150 ms
                    // base gives 75 ms at speed 100; at speed 200 it gives 50, then 16 ms.
                    if (kind != 0 || level < 4) {
                        anim.frameDelay = (short) (anim.baseDelay
                                / (1 + Util.manhattan(motion.vx,
                                motion.vy) * route.speed / 5000));
                        if (route.speed > 100)
                            anim.frameDelay /= 3;
                        break;
                    }
                    // falls through
                default:
                    // Every other case uses the unscaled base delay.
                    anim.frameDelay = anim.baseDelay;
                    break;
            }
        }
    }

    final void resetAnimation() {
        // Modes other than 0 and 2 always restart ascending; the frame then goes to the start of
        // the cycle in the current direction, 0 when ascending and frameCount - 1 when descending.
        if (anim.mode != 0 && anim.mode != 2) {
            addAnimFlags(0x00000002);
        }
        if (hasAnimFlag(0x00000002)) {
            anim.frame = 0;
        } else {
            anim.frame = (short) (anim.frameCount - 1);
        }
        anim.frameTime = world.clock.total(false);
    }

    final void advanceFrame() {
        // Steps at most one frame per call, and only when the mode is not 4, there is more than
        // one frame, and frameDelay has elapsed since frameTime.
        if (anim.mode != 4 && anim.frameCount > 1
                && world.clock.hasAtLeast(anim.frameTime, anim.frameDelay)) {
            short oldFrame = anim.frame;
            // The one-element array lets Util.cycleIndex return an updated direction alongside the
            // new frame; that direction is then stored back in bit 0x2.
            boolean ascending[] = {hasAnimFlag(0x00000002)};
            anim.frame = (short) Util.cycleIndex(
                    anim.mode, ascending, anim.frame, anim.frameCount);
            if (ascending[0]) {
                addAnimFlags(0x00000002);
            } else {
                clearAnimFlags(0x00000002);
            }
            // Bit 0x4 marks a frame change since the last drawClipped, which clears it; frameTime
            // restarts only when the frame actually changed.
            if (anim.frame != oldFrame) {
                anim.frameTime = world.clock.total(false);
                addAnimFlags(0x00000004);
            }
        }
    }

    final void draw(Graphics g, int x, int y) {
        // world.paintRegion is given the area recorded by the last drawClipped, so it must run
        // after a drawClipped pass has set paintedArea.
        world.paintRegion(g, paintedArea, x, y);
        removeFlags(0x0001);
    }

    final void drawInBounds(Graphics g, Rect2 area, int x, int y) {
        // Single-pass form: draws only the lower part when the frame is taller than the box.
        drawClipped(g, area, x, y, false);
    }

    /**
     * Paints the current frame into area at offset (x, y). A frame larger than bounds is split:
     * upperPart false draws the part overlapping the box, aligned with alignTo, and upperPart true
     * draws only the overhang above it. Frames that fit, and kind 0 while walking or in Record
     * mode 1, are drawn whole by the false pass only.
     */
    final void drawClipped(Graphics g, Rect2 area, int x, int y,
                            boolean upperPart) {
        Sprite spr = world.sprites.cells[kind];
        if (spr != null) {
            // A hidden actor reports an empty painted area, so draw has nothing to repaint.
            if (!hasFlags(0x0010)) {
                paintedArea.set(0, 0, 0, 0);
            } else {
                Rect2 dst = new Rect2();
                // Without anim the level doubles as the frame index.
                int frame = (anim != null) ? anim.firstFrame + anim.frame : level;
                int sprW = spr.getFrameWidth();
                int sprH = spr.getFrameHeight();
                boolean crop = sprW > this.bounds.width
                        || sprH > this.bounds.height;
                boolean doAll = !crop ||
                        (kind == 0 && (route.speed > 0
                                && !hasRouteFlag(4)
                                || ((Record) behavior).mode == 1));
                if (doAll) {
                    if (!upperPart) {
                        dst.copyFrom(this.bounds);
                        dst.translate(x, y);
                        spr.paint(g, frame, dst, area, paintedArea);
                        // paintedArea comes back in screen space; subtracting the offset stores it
                        // in world space.
                        paintedArea.translate(-x, -y);
                    }
                } else {
                    Rect2 clip = new Rect2();
                    dst.setSize(sprW, sprH);
                    dst.alignTo(this.bounds, 1, 2);
                    dst.translate(x, y);
                    clip.copyFrom(dst);
                    if (upperPart) {
                        // Overhang: from the sprite top, sprite height minus box height rows; for
                        // example a 24-tall frame on a 16-tall box gives 8 rows.
                        clip.height -= this.bounds.height;
                    } else {
                        // Lower part: skip the overhang and keep exactly the box height; only this
                        // pass updates paintedArea.
                        clip.top += dst.height - this.bounds.height;
                        clip.height = this.bounds.height;
                        dst.intersection(area, this.paintedArea);
                        this.paintedArea.translate(-x, -y);
                    }
                    // The clip is narrowed to the caller's area, and nothing is drawn when the two
                    // do not meet.
                    clip.intersection(area, clip);
                    if (!clip.isEmpty()) {
                        spr.drawClipped(g, frame, dst, clip);
                    }
                }
            }
            // These bits are cleared even for a hidden actor, so a frame change or draw request is
            // not carried to the next pass.
            if (anim != null) {
                clearAnimFlags(0x00000004);
            }
            removeFlags(0x0002);
        }
    }

    private int scaleAlongY(int v) {
        // Converts an x offset into the matching y offset along the velocity; for example vx 4, vy
        // 2 and v -6 give -3. Integer division truncates toward zero.
        return v * motion.vy / motion.vx;
    }

    private int scaleAlongX(int v) {
        // Mirror of scaleAlongY: converts a y offset into the matching x offset.
        return v * motion.vx / motion.vy;
    }

    final boolean isClearFor(Actor other, Rect2 obstacle) {
        // The world bounds always count as clear. Any other obstacle counts as clear only when
        // other exists, has one of the 0x8400 type bits and touchesWith reports contact.
        if (obstacle != world.camera.worldBounds) {
            if (other != null
                    && (other.typeMask & 0x8400) != 0
                    && touchesWith(other))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Applies one step (dx, dy) and consumes route waypoints on the way. A waypoint's x is a grid
     * coordinate on the moving axis and its y an action: |y| = 2 reverses (y = 2 also stops), |y|
     * = 1 turns onto the other axis with sign y, and 0 stops. A step that would overshoot is cut
     * to land on the waypoint, and the action fires on a call that starts exactly on it.
     */
    final void moveBy(int dx, int dy, int timeX, int timeY) {
        // delta holds the step actually applied; dx and dy are then reused to remember the
        // requested length.
        int[] delta = {dx, dy};
        if (motion != null) {
            // Records where the step started, so slideAlong, bounceOff and isMoving compare
            // against this position.
            motion.previous.left = bounds.left;
            motion.previous.top = bounds.top;
            setStepTimes(timeX, timeY);
        }
        if (route != null) {
            if (route.waypointCount > 0) {
                // For example left 40, waypoint 48, step 10: the step is cut to 8. On the next
                // call left is 48 and delta[0] becomes 0; with action 1 the full 10 goes down
                // instead, the velocity turns to (0, |vx|) and the waypoint is removed.
                if (motion.vx != 0
                        && Math.abs(route.waypoints[0].x - bounds.left)
                        < Math.abs(-delta[0])) {
                    dx = delta[0];
                    delta[0] = route.waypoints[0].x - bounds.left;
                    if (Math.abs(route.waypoints[0].y) == 1
                            && delta[0] == 0) {
                        // Only for a turn, and only when already on the waypoint, the requested
                        // length is redirected onto the new axis so the step is not lost.
                        delta[1] = (Math.abs(-dx) - Math.abs(delta[0]))
                                * route.waypoints[0].y;
                    } else {
                        delta[1] = 0;
                    }
                    if (delta[0] == 0) {
                        if (Math.abs(route.waypoints[0].y) == 2) {
                            // Reversing goes through setVelocity with resetSpeed, so speed returns
                            // to 100 unless y = 2 then sets it to 0.
                            reverseDirection(true);
                            if (route.waypoints[0].y == 2)
                                setSpeed(0);
                        } else if (Math.abs(route.waypoints[0].y) == 1) {
                            applyVelocity(0,
                                    Math.abs(motion.vx) * route.waypoints[0].y);
                        } else if (route.waypoints[0].y == 0) {
                            setSpeed(0);
                        }
                        removeWaypoint(0);
                    }
                } else if (motion.vy != 0
                        && Math.abs(route.waypoints[0].x - bounds.top)
                        < Math.abs(-delta[1])) {
                    dy = delta[1];
                    delta[1] = route.waypoints[0].x - bounds.top;
                    if (Math.abs(route.waypoints[0].y) == 1
                            && delta[1] == 0) {
                        delta[0] = (Math.abs(-dy) - Math.abs(delta[1]))
                                * route.waypoints[0].y;
                    } else {
                        delta[0] = 0;
                    }
                    if (delta[1] == 0) {
                        if (Math.abs(route.waypoints[0].y) == 2) {
                            reverseDirection(true);
                            if (route.waypoints[0].y == 2)
                                setSpeed(0);
                        } else if (Math.abs(route.waypoints[0].y) == 1) {
                            applyVelocity(Math.abs(motion.vy)
                                    * route.waypoints[0].y, 0);
                        } else if (route.waypoints[0].y == 0) {
                            setSpeed(0);
                        }
                        removeWaypoint(0);
                    }
                }
            }
        }
        // Applied after any waypoint action; a velocity change made above affects the next
        // computeMove, not this step.
        bounds.translate(delta[0], delta[1]);
    }

    /**
     * Converts time since the last step into a displacement per axis. Util.computeStep fills [0]
     * with the distance and [1] with the time it accounts for, which moveBy adds to the step time.
     * A still axis moves 0 and its time jumps to now, so no backlog builds up.
     */
    final void computeMove() {
        if (motion != null) {
            int now = world.clock.total(false);
            int x[] = new int[2];
            int y[] = new int[2];
            if (motion.vx == 0) {
                x[1] = now - motion.timeX;
                x[0] = 0;
            } else {
                // Velocity scaled by the speed percentage; for example vx 4 at speed 50 gives 2,
                // and vx 1 at speed 50 gives 0 because integer division drops the fraction.
                int step = (route != null)
                        ? motion.vx * route.speed / 100 : motion.vx;
                Util.computeStep(step, now, motion.timeX, 500, x);
            }
            if (motion.vy == 0) {
                y[1] = now - motion.timeY;
                y[0] = 0;
            } else {
                int step = (route != null)
                        ? motion.vy * route.speed / 100 : motion.vy;
                Util.computeStep(step, now, motion.timeY, 500, y);
            }
            moveBy(x[0], y[0], motion.timeX + x[1], motion.timeY + y[1]);
        }
    }

    final void nudge(int x, int y) {
        // Shifts bounds without touching motion.previous or the step times; the collision
        // corrections use it.
        bounds.left += x;
        bounds.top += y;
    }

    final void moveAlong(Actor other, Rect2 obstacle) {
        // Clear obstacles, such as the world bounds, are treated as containers to stay inside;
        // others are pushed out of.
        if (isClearFor(other, obstacle)) {
            slideAlong(obstacle);
        } else {
            bounceOff(obstacle);
        }
    }

    /**
     * Keeps the actor inside r. For each axis it checks that the previous box could move in the
     * step's direction while staying in r, recording in depth how much room its leading edge had.
     * If either axis fails, the step is undone; otherwise the step is cut so the leading edge
     * stops at r's edge.
     */
    final void slideAlong(Rect2 r) {
        int[] out = new int[2];
        int depth[] = new int[2];
        // A zero actual move falls back to the velocity, so an axis that did not move still has a
        // direction to test.
        int dx = bounds.left - motion.previous.left;
        if (dx == 0) dx = motion.vx;
        int dy = bounds.top - motion.previous.top;
        if (dy == 0) dy = motion.vy;
        // Moving right or not at all needs r's right edge at or beyond the previous right edge,
        // and no motion also needs the previous box to start inside r; depth is the room left.
        // Moving left needs r.left at or before the previous left, with depth as that non-positive
        // room. The vertical test is the same with top and height.
        boolean free = ((dx >= 0
                ? (r.left + r.width >= motion.previous.left + motion.previous.width
                ? (dx == 0
                ? (motion.previous.left >= r.left
                ? (motion.previous.left + motion.previous.width
                <= r.left + r.width
                ? true
                : false)
                : false)
                : (depth[0] = r.left
                + r.width
                - (motion.previous.left
                + motion.previous.width)) >= 0)
                : false)
                : (depth[0] = r.left
                - motion.previous.left) <= 0)
                && (dy >= 0
                ? (r.top + r.height >= motion.previous.top + motion.previous.height
                ? (dy == 0
                ? (motion.previous.top >= r.top
                ? (motion.previous.top + motion.previous.height
                <= r.top + r.height
                ? true
                : false)
                : false)
                : (depth[1] = r.top
                + r.height
                - (motion.previous.top
                + motion.previous.height)) >= 0)
                : false)
                : (depth[1] = r.top
                - motion.previous.top) <= 0));
        if (!free) {
            // Undoing the whole step puts the box back at motion.previous.
            out[0] = motion.previous.left - bounds.left;
            out[1] = motion.previous.top - bounds.top;
        } else if (motion.vx == 0) {
            // Single-axis motion: correction = room minus distance moved. For example previous
            // left 0, width 16 and r spanning 0 to 20 give depth 4; after moving to left 6 the
            // correction is -2, leaving the right edge at 20.
            out[1] = depth[1]
                    - (bounds.top - motion.previous.top);
            out[0] = 0;
        } else if (motion.vy == 0) {
            out[0] = depth[0]
                    - (bounds.left - motion.previous.left);
            out[1] = 0;
        } else if (depth[1] > 0) {
            if (depth[0] > 0) {
                if (Math.abs(motion.vy * depth[0])
                        < Math.abs(motion.vx * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.previous.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.previous.top);
                    out[0] = scaleAlongX(out[1]);
                }
            } else {
                if (Math.abs(motion.vy * depth[0])
                        < Math.abs(motion.vx * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.previous.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.previous.top);
                    out[0] = scaleAlongX(out[1]);
                }
            }
        } else {
            if (depth[0] > 0) {
                if (Math.abs(motion.vy * depth[0])
                        < Math.abs(motion.vx * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.previous.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.previous.top);
                    out[0] = scaleAlongX(out[1]);
                }
            } else {
                if (Math.abs(motion.vy * depth[0])
                        < Math.abs(motion.vx * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.previous.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.previous.top);
                    out[0] = scaleAlongX(out[1]);
                }
            }
        }
        nudge(out[0], out[1]);
    }

    /**
     * Pushes the actor out of r. Rect2.getEscapeOffset fills escape from the previous box and r.
     * Each escape component used is shortened by one toward zero and reduced by the distance
     * already moved. On diagonal motion the same cross-multiplied test as slideAlong picks the
     * axis to correct, with the other following the velocity ratio; with no usable escape the step
     * is undone.
     */
    final void bounceOff(Rect2 r) {
        int[] out = new int[2];
        int[] escape = new int[2];
        motion.previous.getEscapeOffset(r, escape);
        if (motion.vx != 0 && escape[0] != 0) {
            if (motion.vy != 0 && escape[1] != 0) {
                if (escape[1] > 0) {
                    if (escape[0] > 0) {
                        if (Math.abs(motion.vy * (escape[0] - 1))
                                < Math.abs(motion.vx * (escape[1] - 1))) {
                            out[1] = escape[1]
                                    - 1
                                    - (bounds.top - motion.previous.top);
                            out[0] = scaleAlongX(out[1]);
                        } else {
                            out[0] = escape[0]
                                    - 1
                                    - (bounds.left - motion.previous.left);
                            out[1] = scaleAlongY(out[0]);
                        }
                    } else if (Math.abs(motion.vy * (escape[0] + 1))
                            < Math.abs(motion.vx * (escape[1] - 1))) {
                        out[1] = escape[1]
                                - 1
                                - (bounds.top - motion.previous.top);
                        out[0] = scaleAlongX(out[1]);
                    } else {
                        out[0] = escape[0]
                                + 1
                                - (bounds.left - motion.previous.left);
                        out[1] = scaleAlongY(out[0]);
                    }
                } else if (escape[0] > 0) {
                    if (Math.abs(motion.vy * (escape[0] - 1))
                            < Math.abs(motion.vx * (escape[1] + 1))) {
                        out[1] = escape[1]
                                + 1
                                - (bounds.top - motion.previous.top);
                        out[0] = scaleAlongX(out[1]);
                    } else {
                        out[0] = escape[0]
                                - 1
                                - (bounds.left - motion.previous.left);
                        out[1] = scaleAlongY(out[0]);
                    }
                } else if (Math.abs(motion.vy * (escape[0] + 1))
                        < Math.abs(motion.vx * (escape[1] + 1))) {
                    out[1] = escape[1]
                            + 1
                            - (bounds.top - motion.previous.top);
                    out[0] = scaleAlongX(out[1]);
                } else {
                    out[0] = escape[0]
                            + 1
                            - (bounds.left - motion.previous.left);
                    out[1] = scaleAlongY(out[0]);
                }
            } else if (escape[0] > 0) {
                out[0] = escape[0]
                        - 1
                        - (bounds.left - motion.previous.left);
                out[1] = scaleAlongY(out[0]);
            } else if (escape[0] >= 0) {
                if (escape[1] > 0) {
                    out[0] = motion.previous.left - bounds.left
                            + (bounds.top - motion.previous.top - (escape[1] - 1))
                            * -UiStyles.signOf(motion.vx);
                    out[1] = 0;
                } else if (escape[1] < 0) {
                    out[0] = motion.previous.left - bounds.left
                            + (motion.previous.top - bounds.top + (escape[1] + 1))
                            * -UiStyles.signOf(motion.vx);
                    out[1] = 0;
                } else {
                    out[0] = motion.previous.left - bounds.left;
                    out[1] = motion.previous.top - bounds.top;
                }
            } else {
                out[0] = escape[0]
                        + 1
                        - (bounds.left - motion.previous.left);
                out[1] = scaleAlongY(out[0]);
            }
        } else if (escape[1] > 0) {
            // No x escape is used here, so y is corrected by its escape less one unit, and x
            // follows the velocity ratio.
            out[1] = escape[1]
                    - 1
                    - (bounds.top - motion.previous.top);
            out[0] = scaleAlongX(out[1]);
        } else if (escape[1] < 0) {
            out[1] = escape[1]
                    + 1
                    - (bounds.top - motion.previous.top);
            out[0] = scaleAlongX(out[1]);
        } else if (escape[0] > 0) {
            // Only an x escape applies while motion is on y: the correction goes on y, combining
            // the undone vertical move with the x overlap (less one) signed against vy, and x
            // stays put.
            out[1] = motion.previous.top - bounds.top
                    + (bounds.left - motion.previous.left - (escape[0] - 1))
                    * -UiStyles.signOf(motion.vy);
            out[0] = 0;
        } else if (escape[0] < 0) {
            out[1] = motion.previous.top - bounds.top
                    + (motion.previous.left - bounds.left + (escape[0] + 1))
                    * -UiStyles.signOf(motion.vy);
            out[0] = 0;
        } else {
            // No escape on either axis: undo the whole step.
            out[0] = motion.previous.left - bounds.left;
            out[1] = motion.previous.top - bounds.top;
        }
        nudge(out[0], out[1]);
    }

    final boolean isMoving() {
        // motion.previous is set at the start of each moveBy, so this reports whether the last
        // step, after its corrections, changed the position.
        if (bounds.left == motion.previous.left
                && bounds.top == motion.previous.top) {
            return false;
        }
        return true;
    }

    final void setStepTimes(int x, int y) {
        motion.timeX = x;
        motion.timeY = y;
    }

    final void setPosition(int x, int y) {
        // Unlike moveBy, leaves motion.previous and the step timers alone.
        bounds.left = x;
        bounds.top = y;
    }

    // ─── Per-frame think ───────────────────────────────────────────────

    final void think() {
        // Restores restoreSpeed once speedDelay has elapsed since speedSince. At speed 100, or
        // with a negative delay such as the one setSpeed uses, nothing is pending.
        if (route != null
                && route.speed != 100
                && route.speedDelay >= 0
                && world.clock.hasAtLeast(route.speedSince, route.speedDelay)) {
            route.speedSince = world.clock.total(false);
            setSpeed(route.restoreSpeed);
        }
        if (kind == 0) {
            Record moveMode = (Record) behavior;
            // Switches to nextMode once duration has elapsed; configureMode resets duration to -1,
            // so each scheduled switch happens once.
            if (moveMode.duration >= 0
                    && moveMode.mode != moveMode.nextMode
                    && world.clock.hasAtLeast(moveMode.since, moveMode.duration)) {
                moveMode.since = world.clock.total(false);
                configureMode(moveMode.nextMode, moveMode.nextMode,
                        world.clock.total(false), -1);
            }
        }
        if (blink != null && hasBlinkFlag(0x01)) {
            // The clock chosen by startBlink times both the blink's end and its toggling.
            ElapsedTimer timerSource = hasBlinkFlag(0x02)
                    ? world.frameClock
                    : world.clock;
            // When the blink ends, it stops and leaves the actor visible (0x0010 set); until then
            // 0x0010 flips once per period.
            if (blink.duration >= 0
                    && timerSource.hasAtLeast(blink.start, blink.duration)) {
                blink.start = timerSource.total(false);
                clearBlinkFlags(0x01);
                addFlags(0x0010);
            } else if (timerSource.hasAtLeast(
                    blink.phaseStart,
                    this.blink.period)) {
                blink.phaseStart = timerSource.total(false);
                if (!hasFlags(0x0010)) {
                    addFlags(0x0010);
                } else {
                    removeFlags(0x0010);
                }
            }
        }
        // Starts the blink that precedes expiry, once timer.length - blink.advance ms have passed
        // since timer.offset. It is not restarted while a blink is already running.
        if (blink != null
                && hasTimerFlag(0x01)
                && blink.advance > 0
                && !hasBlinkFlag(0x01)
                && world.clock.hasAtLeast(this.timer.offset,
                timer.length - blink.advance)) {
            startBlink(world.clock.total(false), blink.advance,
                    blink.blinkPeriod, false);
        }
        // Frame stepping comes last, after blinking may have changed visibility.
        if (anim != null) {
            advanceFrame();
        }
    }

    final int getDistance() {
        // Distance to the next grid line ahead on the moving axis; for example left 37 moving
        // right gives |37 - 48| = 11, and exactly on a line gives 0.
        if (motion.vx != 0) {
            return Math.abs(bounds.left
                    - snapToGrid(bounds.left,
                    motion.vx));
        }
        return Math.abs(bounds.top
                - snapToGrid(bounds.top, motion.vy));
    }

    static int snapToGrid(int pos, int dir) {
        // Snaps to a multiple of 16 in the direction of dir: 37 gives 48 for dir > 0 and 32
        // otherwise; -37 gives -48 for dir < 0 and -32 otherwise. Division truncates toward zero,
        // which is why negative positions need their own branch.
        int grid = pos / 16 << 4;
        if (pos >= 0) {
            if (dir > 0 && pos % 16 != 0) {
                grid += 16;
            }
        } else if (dir < 0 && pos % 16 != 0) {
            grid -= 16;
        }
        return grid;
    }

    // ─── Waypoints ─────────────────────────────────────────────────────

    private void insertWaypoint(int index, ShortPoint pos) {
        // Shifts later entries up one slot, so the array needs room for waypointCount + 1 entries.
        for (int i = route.waypointCount; i > index; i--) {
            route.waypoints[i] = route.waypoints[i - 1];
        }
        route.waypoints[index] = pos;
        route.waypointCount++;
    }

    private void removeWaypoint(int index) {
        // Shifts every entry down from the head, so the first waypoint is removed; its only
        // callers pass 0.
        for (int i = 0; i < route.waypointCount - 1; i++) {
            route.waypoints[i] = route.waypoints[i + 1];
        }
        route.waypointCount--;
        // Clearing extra drops the value addWaypoint stored alongside the pending waypoint.
        route.extra = 0;
    }

    final void clearWaypoints() {
        // Only the count is reset; the array keeps its capacity for readState to refill.
        route.waypointCount = 0;
        route.extra = 0;
    }

    /**
     * Places a waypoint with the given action at the next grid line ahead, or one cell further
     * when first is false; for example left 37 moving right gives 48, or 64. An existing head is
     * replaced rather than queued, and col is kept in route.extra.
     */
    final void addWaypoint(int action, int col, boolean first) {
        ShortPoint pos = new ShortPoint(0, 0);
        pos.y = (short) action;
        if (motion.vx != 0) {
            pos.x = (short) snapToGrid(bounds.left, motion.vx);
        } else {
            pos.x = (short) snapToGrid(bounds.top, motion.vy);
        }
        if (!first) {
            // With motion on one axis the sum is ±1, and the shift turns it into one cell of ±16.
            pos.x += (UiStyles.signOf(motion.vx)
                    + UiStyles.signOf(motion.vy)) << 4;
        }
        if (route.waypointCount > 0) {
            route.waypoints[0] = pos;
        } else {
            insertWaypoint(route.waypointCount, pos);
        }
        route.extra = col;
    }

    private void reverseDirection(boolean force) {
        // Negates both components; resetSpeed then restores speed 100 through configureSpeed.
        setVelocity(-motion.vx, -motion.vy, true, true, true);
    }

    final void setDirection(int dx, int dy) {
        // Keeps the current magnitude from Util.manhattan and points it along (dx, dy); for
        // example (0, -1) with magnitude 4 gives (0, -4).
        int speed = Util.manhattan(motion.vx, motion.vy);
        setVelocity(dx * speed, dy * speed, true, true, false);
    }

    final void applyVelocity(int vx, int vy) {
        setVelocity(vx, vy, true, true, false);
    }

    final void setVelocityQuietly(int vx, int vy, boolean unused) {
        // Changes the velocity without refreshing the animation.
        setVelocity(vx, vy, false, true, false);
    }

    final void setVelocity(int vx, int vy, boolean refresh,
                           boolean adjustTiming, boolean resetSpeed) {
        // Timers are adjusted against the old velocity, so this must run before motion.vx and
        // motion.vy are overwritten.
        if (adjustTiming) {
            // a turn on both axes swaps the per-axis step timers
            if (vx != motion.vx && vy != motion.vy) {
                // For example turning from (4, 0) to (0, 4) carries the time already counted on x
                // over to y.
                setStepTimes(motion.timeY, motion.timeX);
            }
            // A faster velocity restarts both timers at now; otherwise computeMove would apply the
            // new speed to time that passed at the old one.
            if (Util.manhattan(vx, vy) > Util.manhattan(motion.vx, motion.vy)) {
                setStepTimes(world.clock.total(false), world.clock.total(false));
            }
        }
        motion.vx = (short) vx;
        motion.vy = (short) vy;
        if (refresh) {
            updateAnimation(true);
        }
        if (resetSpeed) {
            // Resetting speed to 100 with no restore delay discards any pending timed speed.
            configureSpeed(100, -1, 100, world.clock.total(false), adjustTiming);
        }
    }

    /**
     * Sets a speed that stays, because a delay of -1 means think never restores it.
     */
    final void setSpeed(int speed) {
        configureSpeed(speed, -1, 100, world.clock.total(false), true);
    }

    final void setSpeedDelayed(int p1, int delay) {
        configureSpeed(0, delay, 100, world.clock.total(false), true);
    }

    private void setSpeedTimed(
            int speed, int delay, int restoreSpeed, int time) {
        configureSpeed(0, -1, 100, time, true);
    }

    final void configureSpeed(int speed, int delay, int restoreSpeed,
                              int time, boolean adjustTiming) {
        // The same reasoning as in setVelocity: a speed increase must not apply to time already
        // elapsed.
        if (adjustTiming && speed > route.speed) {
            setStepTimes(world.clock.total(false), world.clock.total(false));
        }
        route.speed = (short) speed;
        route.restoreSpeed = (short) restoreSpeed;
        route.speedSince = time;
        route.speedDelay = (short) delay;
        // Refreshing is needed because kind 0, 4, 5, 10 and 11 rows and the scaled frame delay all
        // depend on route.speed.
        updateAnimation(true);
    }

    /**
     * Only valid when behavior is a Record, that is for kind 0; the mode then drives
     * updateAnimation's choice of rows.
     */
    final void configureMode(int mode, int nextMode, int time, int ignored) {
        Record moveMode = (Record) behavior;
        moveMode.mode = (byte) mode;
        moveMode.nextMode = (byte) nextMode;
        moveMode.since = time;
        moveMode.duration = -1;
        updateAnimation(true);
    }

    /**
     * Starts visible, toggles 0x0010 every period and ends after duration on the chosen clock;
     * think drives every step after this.
     */
    final void startBlink(int start, int duration, int period, boolean onFrameClock) {
        addBlinkFlags(0x01);
        blink.start = start;
        blink.duration = (short) duration;
        addFlags(0x0010);
        blink.phaseStart = start;
        blink.period = (short) period;
        if (onFrameClock) {
            addBlinkFlags(0x02);
        } else {
            clearBlinkFlags(0x02);
        }
    }

    final void tallyChoice(int[] counts, int first, int second, int index) {
        // counts[index] goes from 1 to 2 only when it is exactly 1; then counts[first] or
        // counts[second] gains one with even odds from nextInt(2).
        if (counts[index] == 1) {
            counts[index]++;
        }
        if (world.random.nextInt(2) > 0) {
            counts[first]++;
        } else {
            counts[second]++;
        }
    }

    final int addCandidate(int[][] coords, int offset, int x, int y) {
        // Appends (x, y) at row offset when isPassable accepts it and returns the next free row; a
        // rejected point leaves offset unchanged.
        if (isPassable(x, y)) {
            coords[offset][0] = x;
            coords[offset][1] = y;
            offset++;
        }
        return offset;
    }

    /**
     * Not final, so a subclass can narrow it; in this class every point passes.
     */
    boolean isPassable(int dx, int dy) {
        return true;
    }

    // ─── Flags & components ────────────────────────────────────────────

    private void setTimerFlag(int flag) {
        if (timer != null) {
            this.timer.flags
                    = (byte) (this.timer.flags | 1);
        }
    }

    final boolean hasTimerFlag(int flag) {
        // Bit 1 is the one set during per-kind setup, and think requires it before scheduling a
        // blink.
        if (timer != null && Util.testBits(timer.flags, 1)) {
            return true;
        }
        return false;
    }

    final void addRouteFlags(int flags) {
        if (route != null) {
            // Route flags fit in a byte, so only bits 0-7 of the argument are kept.
            route.routeFlags = (byte) (route.routeFlags | flags);
        }
    }

    final void clearRouteFlags(int flags) {
        if (route != null) {
            route.routeFlags = Util.clearBits(route.routeFlags, flags);
        }
    }

    final boolean hasRouteFlag(int flag) {
        // False when there is no route.
        if (this.route != null && Util.testBits(this.route.routeFlags, flag)) {
            return true;
        }
        return false;
    }

    final void addAnimFlags(int flags) {
        if (anim != null) {
            // Animation flags also fit in a byte; nothing happens without anim.
            anim.flags = (byte) (anim.flags | flags);
        }
    }

    final void clearAnimFlags(int flags) {
        if (anim != null) {
            anim.flags = Util.clearBits(anim.flags, flags);
        }
    }

    final boolean hasAnimFlag(int flags) {
        // False when there is no anim, which updateAnimation relies on when it passes the current
        // direction back to setAnimation.
        if (anim != null && Util.testBits(anim.flags, flags)) {
            return true;
        }
        return false;
    }

    private void addBlinkFlags(int flags) {
        if (blink != null) {
            // The blink helpers ignore the call when there is no blink component.
            blink.flags = (byte) (blink.flags | flags);
        }
    }

    private void clearBlinkFlags(int flags) {
        if (blink != null) {
            blink.flags = Util.clearBits(blink.flags, flags);
        }
    }

    private boolean hasBlinkFlag(int flag) {
        if (blink != null && Util.testBits(blink.flags, flag)) {
            return true;
        }
        return false;
    }

    final boolean hasBehaviorFlag(int flag) {
        if (behavior != null && Util.testBits(((CellData) behavior).flags, 0x01)) {
            return true;
        }
        return false;
    }

    final void addFlags(int flags) {
        this.flags |= flags;
    }

    final void removeFlags(int flags) {
        // XOR with -1 is bitwise NOT, so only the given bits are cleared.
        this.flags &= (flags ^ -1);
    }

    final boolean hasFlags(int mask) {
        // flags is sign-extended from a short, so masking with 65535 keeps just the 16 stored
        // bits, and mask bits above 0x8000 never match.
        if ((65535 & (flags & mask)) != 0) {
            return true;
        }
        return false;
    }

    final void setPackedLow(int packed) {
        // Keeps the high byte and replaces the low one with the low 8 bits of the argument.
        packedBytes = (short) (packedBytes & 0xff00 | packed & 0xff);
    }

    final int getPackedLow() {
        return packedBytes & 255;
    }

    final void setPackedHigh(int packed) {
        // Clears the high byte, then ORs in the new one; for example high 0x12 over low 0x34 gives
        // 0x1234.
        packedBytes = (short) (packedBytes & 255);
        packedBytes = (short) (packedBytes | packed << 8);
    }

    final int getPackedHigh() {
        // The short is sign-extended before the shift, and the & 255 leaves just the high byte;
        // for example 0x8034 gives 0x80.
        return packedBytes >>> 8 & 255;
    }

    final boolean overlapsWith(Actor other) {
        // Delegates to Util.isPast with this actor's bounds and velocity, so motion must exist.
        if (Util.isPast(bounds, motion.vx, motion.vy, other.bounds))
            return true;
        return false;
    }

    final boolean touchesWith(Actor other) {
        // Delegates to Util.isBehind with this actor's bounds and velocity; isClearFor calls it on
        // the other actor's bounds.
        if (Util.isBehind(bounds, motion.vx, motion.vy, other.bounds))
            return true;
        return false;
    }

    // ─── Persistence ───────────────────────────────────────────────────

    void readState(ByteBuffer stream) {
        // Reads exactly what writeState wrote, field for field and in the same order. The actor
        // must already be built with the same kind, because only non-null components consume
        // bytes.
        flags = stream.readShort();
        packedBytes = stream.readShort();
        typeMask = stream.readInt();
        if (timer != null) {
            timer.offset = stream.readInt();
            timer.length = stream.readShort();
            timer.flags = (byte) stream.readUnsignedByte();
        }
        if (motion != null) {
            motion.timeX = stream.readInt();
            motion.timeY = stream.readInt();
            motion.previous.left = stream.readShort();
            motion.previous.top = stream.readShort();
        }
        if (route != null) {
            // Waypoints are rebuilt through insertWaypoint into the array from construction, so
            // the saved count must fit its capacity.
            short waypointCount = stream.readShort();
            clearWaypoints();
            for (int i = 0; i < waypointCount; i++) {
                ShortPoint pos = new ShortPoint(0, 0);
                pos.x = stream.readShort();
                pos.y = stream.readShort();
                insertWaypoint(route.waypointCount, pos);
            }
            // Reading unsigned and casting to byte restores -1 from the saved 255.
            route.colorIndex = (byte) stream.readUnsignedByte();
            route.shadeIndex = (byte) stream.readUnsignedByte();
            route.toneIndex = (byte) stream.readUnsignedByte();
            route.count = stream.readShort();
            route.speed = stream.readShort();
            route.restoreSpeed = stream.readShort();
            route.speedSince = stream.readInt();
            route.speedDelay = stream.readShort();
            route.routeFlags = (byte) stream.readUnsignedByte();
            route.extra = stream.readInt();
        }
        if (meter != null) {
            meter.x = stream.readShort();
            meter.y = stream.readShort();
        }
        if (anim != null) {
            anim.frame = stream.readShort();
            anim.frameTime = stream.readInt();
            anim.flags = (byte) stream.readUnsignedByte();
            // The restored flags decide again whether kind 36 is frozen, since the flags on file
            // may differ from those at construction.
            if (kind == 36
                    && hasFlags(0x0040)) {
                anim.mode = 0x4;
            }
        }
        if (blink != null) {
            blink.start = stream.readInt();
            blink.duration = stream.readShort();
            blink.phaseStart = stream.readInt();
            blink.period = stream.readShort();
            blink.flags = (byte) stream.readUnsignedByte();
        }
        // The behavior chain must test kinds in the same order as writeState, so both pick the
        // same branch for each kind.
        if (kind == 0) {
            Record moveMode = (Record) behavior;
            moveMode.mode = (byte) stream.readUnsignedByte();
            moveMode.nextMode = (byte) stream.readUnsignedByte();
            moveMode.since = stream.readInt();
            moveMode.duration = stream.readShort();
        } else if (kind == 14) {
            TileData scrollMov = (TileData) behavior;
            scrollMov.stepSize = stream.readShort();
            scrollMov.duration = stream.readInt();
        } else if (kind == 87) {
            ((TileInfo) behavior).position = stream.readInt();
        } else if (ConflictResolver.isCarrierType(kind)) {
            ((CellData) behavior).count = stream.readInt();
            ((CellData) behavior).flags = (byte) stream.readUnsignedByte();
        } else if (kind == 36) {
            ((QueueItem) behavior).index = stream.readInt();
            ((QueueItem) behavior).flags = stream.readShort();
        } else if (kind == 33) {
            ((ByteValue) behavior).value = (byte) stream.readUnsignedByte();
        }
        // Recomputes level, firstFrame and frameDelay without resetting, so the restored frame and
        // frameTime survive.
        updateAnimation(false);
    }

    /**
     * The order and widths here define the save layout; any change needs the same change in
     * readState.
     */
    void writeState(DataOutputStream out) throws IOException {
        // Bit 0x0008 is never saved, so it is always clear after readState.
        out.writeShort(flags & ~8);
        out.writeShort(packedBytes);
        out.writeInt(typeMask);
        if (timer != null) {
            out.writeInt(timer.offset);
            out.writeShort(timer.length);
            out.writeByte(timer.flags);
        }
        if (motion != null) {
            out.writeInt(motion.timeX);
            out.writeInt(motion.timeY);
            out.writeShort(motion.previous.left);
            out.writeShort(motion.previous.top);
        }
        if (route != null) {
            // The count goes first so readState knows how many x, y pairs follow.
            out.writeShort(route.waypointCount);
            for (int i = 0; i < route.waypointCount; i++) {
                out.writeShort(route.waypoints[i].x);
                out.writeShort(route.waypoints[i].y);
            }
            out.writeByte(route.colorIndex);
            out.writeByte(route.shadeIndex);
            out.writeByte(route.toneIndex);
            out.writeShort(route.count);
            out.writeShort(route.speed);
            out.writeShort(route.restoreSpeed);
            out.writeInt(route.speedSince);
            out.writeShort(route.speedDelay);
            out.writeByte(route.routeFlags);
            out.writeInt(route.extra);
        }
        if (meter != null) {
            out.writeShort(meter.x);
            out.writeShort(meter.y);
        }
        if (anim != null) {
            out.writeShort(anim.frame);
            out.writeInt(anim.frameTime);
            out.writeByte(anim.flags);
        }
        if (blink != null) {
            out.writeInt(blink.start);
            out.writeShort(blink.duration);
            out.writeInt(blink.phaseStart);
            out.writeShort(blink.period);
            out.writeByte(blink.flags);
        }
        // Only the behavior fields that change at run time are saved; the rest come from
        // construction.
        if (kind == 0) {
            Record moveMode = (Record) behavior;
            out.writeByte(moveMode.mode);
            out.writeByte(moveMode.nextMode);
            out.writeInt(moveMode.since);
            out.writeShort(moveMode.duration);
        } else if (kind == 14) {
            TileData scrollMov = (TileData) behavior;
            out.writeShort(scrollMov.stepSize);
            out.writeInt(scrollMov.duration);
        } else if (kind == 87) {
            out.writeInt(((TileInfo) behavior).position);
        } else if (ConflictResolver.isCarrierType(kind)) {
            out.writeInt(((CellData) behavior).count);
            out.writeByte(((CellData) behavior).flags);
        } else if (kind == 36) {
            out.writeInt(((QueueItem) behavior).index);
            out.writeShort(((QueueItem) behavior).flags);
        } else if (kind == 33) {
            out.writeByte(((ByteValue) behavior).value);
        }
    }
}
