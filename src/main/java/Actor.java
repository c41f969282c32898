import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Actor {
    short kind;
    byte level;
    short flags;
    int typeMask;

    Rect2 bounds = new Rect2();
    Rect2 paintedArea = new Rect2();

    private short packedBytes;

    SpriteSlot motion;
    LevelData route;
    ShortPoint2 meter;

    PlayHeader timer;
    SizeRecord anim;
    private FrameInfo blink;

    Object behavior;

    ConflictResolver world;

    // ─── Construction ──────────────────────────────────────────────────

    Actor(int kind, int initialLevel, int x, int y, int vx, int vy,
          ShortPoint start, ConflictResolver world, int packed0, int packed1,
          int flags, int initX, int initY, int targetX, int targetY, int direction) {
        this.flags = (short) (0x0012 | flags);
        setPackedLow(packed0);
        setPackedHigh(packed1);
        this.world = world;
        this.kind = (short) kind;
        this.level = (byte) initialLevel;
        bounds.left = x;
        bounds.top = y;

        int w = 16, h = 16;
        if (world.effects.cells[this.kind] != null) {
            w = world.effects.getCellWidth(this.kind);
            h = world.effects.getCellHeight(this.kind);
        }
        bounds.width = w;
        bounds.height = h;

        typeMask = 0x00000400;
        timer = null;
        motion = null;
        route = null;
        meter = null;
        anim = null;
        blink = null;
        behavior = null;

        int now = world.clock.total(false);
        switch (this.kind) {
            case 0:
                bounds.setSize(16, 16);
                initComponents(0x0036, vx, vy, now, 2);
                anim.y1 = (short) world.renderer.nextInt(3);
                typeMask = 0x00200000;
                route.timeLimit |= 0x01000000;
                route.scoreGoal |= 0x028703E2;
                break;

            case 1: case 2: case 3:
                initWithFlags(0x0051, vx, vy, now);
                playAnimation(-1, -1, 250, 8, (byte) 0);
                setTimerFlag(0x01);
                timer.length = (short) (10000 + world.renderer.nextInt(2001));
                blink.advance = 2000;
                blink.padding = 100;
                typeMask = 0x00400000;
                break;

            case 4: case 5:
                bounds.setSize(16, 16);
                initComponents(0x0016, vx, vy, now, 2);
                anim.y1 = (short) world.renderer.nextInt(3);
                typeMask = 0x00100000;
                route.timeLimit |= 0x01142060;
                route.scoreGoal |= 0x00000200;
                break;

            case 6:
                if (vx == 0 && vy == 0) {
                    initWithFlags(0x0010, vx, vy, now);
                } else {
                    initComponents(0x001E, vx, vy, now, 1);
                    meter.x = (short) initX;
                    meter.y = (short) initY;
                    typeMask = 0x01000000;
                    route.timeLimit |= 0x0136C060;
                    route.scoreGoal |= 0x00080200;
                }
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
                    route.timeLimit |= 0x0126C060;
                    if (this.kind == 7) route.timeLimit |= 0x00100000;
                    route.scoreGoal |= 0x00080200;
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
                    route.timeLimit |= 0x0126C060;
                    if (this.kind == 7) route.timeLimit |= 0x00100000;
                    route.scoreGoal |= 0x00180200;
                }
                playAnimation(-1, -1, 100, 3, (byte) 0);
                break;

            case 9:
                initComponents(0x0016, vx, vy, now, 1);
                setSpeedTimed(0, -1, 100, now);
                typeMask = 0x01000000;
                route.timeLimit |= 0x01200004;
                route.scoreGoal |= 0x009603E0;
                break;

            case 10:
                initComponents(0x0016, vx, vy, now, 1);
                setSpeedTimed(0, -1, 100, now);
                typeMask = 0x01000000;
                route.timeLimit |= 0x01200000;
                route.scoreGoal |= 0x009603E2;
                break;

            case 11:
                initComponents(0x0016, vx, vy, now, 1);
                setSpeedTimed(0, -1, 100, now);
                typeMask = 0x01000000;
                route.timeLimit |= 0x01200000;
                route.scoreGoal |= 0x009603E2;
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
                route.timeLimit |= 0x0004C000;
                route.scoreGoal |= 0x00080000;
                break;

            case 14:
                initWithFlags(0x0080, vx, vy, now);
                ((TileData) behavior).originX = (short) initX;
                ((TileData) behavior).originY = (short) initY;
                ((TileData) behavior).endX = (short) targetX;
                ((TileData) behavior).endY = (short) targetY;
                ((TileData) behavior).direction = (byte) direction;
                break;

            case 15: case 16: case 17: case 18:
            case 19: case 20: case 21:
                initWithFlags(0x0200, vx, vy, now);
                ((CellData) behavior).kind = (byte) initX;
                ((CellData) behavior).state = (byte) initY;
                ((CellData) behavior).timer = (short) targetX;
                typeMask = 0x00000200;
                break;

            case 22: case 23: case 24: case 25:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 2, (byte) 2);
                if (hasFlags(0x0080)) {
                    anim.y1 = 1;
                } else {
                    clearAnimFlags(0x00000002);
                }
                addFlags(0x0004);
                break;

            case 26: case 27: case 28: case 29:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 2, (byte) 2);
                if (hasFlags(0x0080)) {
                    anim.y1 = 1;
                } else {
                    clearAnimFlags(0x00000002);
                }
                addFlags(0x0004);
                break;

            case 30: case 31:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 150, 4, (byte) 2);
                if (hasFlags(0x0080)) {
                    anim.y1 = 3;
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
                if (vx != 0) {
                    bounds.width = 32;
                } else {
                    bounds.height = 32;
                }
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
                if (this.kind == 71) {
                    if (this.level == 0 || this.level == 1)
                        addFlags(0x0800);
                }
                break;

            case 43: case 44: case 45: case 46:
            case 47: case 55:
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
                route.scoreGoal |= 0x01300400;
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
                initWithFlags(0x0051, vx, vy, now);
                playAnimation(-1, -1, 1000, 9, (byte) 2);
                setTimerFlag(0x01);
                timer.length = (short) initX;
                blink.advance = 2000;
                blink.padding = 100;
                anim.y1 = (short) (9 - timer.length / 1000);
                break;

            case 68: case 69:
                initWithFlags(0x0010, vx, vy, now);
                playAnimation(-1, -1, 1000 + world.renderer.nextInt(1001), 3, (byte) 1);
                if (this.level >= 5 && this.level <= 8)
                    typeMask = 0x00000010;
                else
                    typeMask = 0x00000020;
                if (this.level == 0) addFlags(0x0800);
                break;

            case 70:
                initWithFlags(0x0000, vx, vy, now);
                typeMask = 0x00000020;
                if (this.level == 0 || this.level == 1
                        || this.level >= 6 && this.level <= 9) {
                    addFlags(0x0800);
                }
                break;

            case 87:
                initWithFlags(0x0110, vx, vy, now);
                playAnimation(-1, -1, 150, 4, (byte) 2);
                ((TileInfo) behavior).tag = (short) initX;
                ((TileInfo) behavior).length = (short) initY;
                ((TileInfo) behavior).depth = (short) targetX;
                if (hasFlags(0x0080))
                    anim.y1 = 3;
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
                initComponents(0x001E, vx, vy, now, 1);
                meter.x = (short) initX;
                meter.y = (short) initY;
                playAnimation(-1, -1, 250, 4, (byte) 0);
                typeMask = 0x02000000;
                route.timeLimit |= 0x00044000;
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

        if (start != null) {
            insertWaypoint(route.width, start);
        }
        updateAnimation(true);
    }

    // ─── Init helpers ──────────────────────────────────────────────────

    private void initWithFlags(int componentFlags, int vx, int vy, int now) {
        initComponents(componentFlags, vx, vy, now, 0);
    }

    private void initComponents(int mask, int dirX, int dirY, int now, int waypointCount) {
        if ((mask & 0x0001) != 0) {
            timer = new PlayHeader();
            timer.offset = now;
            timer.length = 1000;
            timer.kind = 0;
        }
        if ((mask & 0x0002) != 0) {
            motion = new SpriteSlot();
            motion.sprite = new Rect2(bounds);
            motion.x = now;
            motion.y = now;
            motion.width = (short) dirX;
            motion.height = (short) dirY;
        }
        if ((mask & 0x0004) != 0) {
            route = new LevelData();
            if (waypointCount > 0) {
                route.tiles = new ShortPoint[waypointCount];
            } else {
                route.tiles = null;
            }
            route.width = 0;
            route.height = 100;
            route.depth = 100;
            route.seed = now;
            route.flags = 0;
            route.colorIndex = -1;
            route.shadeIndex = -1;
            route.toneIndex = -1;
            route.count = 0;
            route.paletteIndex = 0;
            route.timeLimit = 0x00000401;
            route.scoreGoal = 0;
            route.extra = 0;
        }
        if ((mask & 0x0008) != 0) {
            meter = new ShortPoint2();
            meter.x = 100;
            meter.y = 4080;
        }
        if ((mask & 0x0010) != 0) {
            anim = new SizeRecord();
            anim.x1 = 0;
            anim.y1 = 0;
            anim.x2 = 250;
            anim.y2 = 250;
            anim.unit = 0;
            anim.mode = 4;
            anim.extra = now;
            anim.style = 2;
        }
        if ((mask & 0x0020) != 0) {
            Record r = new Record();
            r.mode = 2;
            r.nextMode = 2;
            r.since = now;
            r.duration = -1;
            behavior = r;
        }
        if ((mask & 0x0040) != 0) {
            blink = new FrameInfo();
            blink.xOffset = now;
            blink.width = -1;
            blink.yOffset = now;
            blink.height = -1;
            blink.advance = 0;
            blink.padding = 0;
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
        int facing;
        if (motion.width == 0) {
            facing = (motion.height < 0) ? 0 : 1;
        } else {
            facing = (motion.width < 0) ? 2 : 3;
        }
        return facing;
    }

    final void setLevel(int newLevel) {
        if (newLevel >= 0) {
            level = (byte) newLevel;
        }
        if (anim != null) {
            anim.x1 = (short) (level * anim.unit);
        }
    }

    private void playAnimation(int newLevel, int startFrame, int duration,
                               int frameCount, byte opts) {
        setAnimation(newLevel, startFrame, duration, frameCount, opts, true);
    }

    private void setAnimation(int newLevel, int startFrame, int duration,
                              int frameCount, byte opts, boolean forward) {
        if (newLevel >= 0) {
            level = (byte) newLevel;
        }
        if (anim != null) {
            anim.x2 = (short) duration;
            anim.unit = (short) frameCount;
            anim.mode = opts;
            if (startFrame < 0) {
                anim.x1 = (short) (level * anim.unit);
            } else {
                anim.x1 = (short) startFrame;
            }
            if (forward) {
                addAnimFlags(0x00000002);
            } else {
                clearAnimFlags(0x00000002);
            }
        }
    }

    final void refreshAnimation() {
        updateAnimation(true);
    }

    final void updateAnimation(boolean reset) {
        int oldMode = 4;
        if (anim != null) {
            oldMode = anim.mode;
        }
        switch (kind) {
            case 0: {
                int fac = getFacing();
                if (((Record) behavior).mode == 1) {
                    playAnimation(12 + fac, 36 + fac * 3, 150, 3, (byte) 2);
                } else if (((Record) behavior).mode == 0) {
                    playAnimation(8 + fac, 24 + fac * 3, 200, 3, (byte) 2);
                } else if (route.height == 0 || hasRouteFlag(0x00000004)) {
                    setAnimation(4 + fac, 12 + fac * 3, 220, 3, (byte) 1,
                            hasAnimFlag(0x00000002));
                } else {
                    playAnimation(0 + fac, 0 + fac * 3, 150, 3, (byte) 0);
                }
                break;
            }
            case 4: case 5: {
                int fac = getFacing();
                if (route.height > 0 || this.world.finished) {
                    setAnimation(0 + fac, 0 + fac * 3, 220 + this.world
                            .renderer.nextInt(61), 3, (byte) 1,
                            hasAnimFlag(0x00000002));
                } else {
                    playAnimation(4 + fac, 12 + fac * 3, 150, 3, (byte) 0);
                }
                break;
            }
            case 6:
                if (motion != null) {
                    if (level > 1 && motion.width != 0) {
                        setLevel(0);
                    } else if (level <= 1 && motion.height != 0) {
                        setLevel(2);
                    }
                }
                break;
            case 9:
                if ((typeMask & 0x00000010) != 0) {
                    playAnimation(1, 1, 250, 1, (byte) 4);
                } else {
                    playAnimation(0, 0, 250, 1, (byte) 4);
                }
                break;
            case 10:
                if ((typeMask & 0x00000010) != 0) {
                    playAnimation(5, 13, 250, 1, (byte) 4);
                } else if (route.height == 0 || hasRouteFlag(0x00000004)) {
                    playAnimation(0, 0, 250, 1, (byte) 4);
                } else {
                    int fac = getFacing();
                    playAnimation(1 + fac, 1 + fac * 3, 100, 3, (byte) 0);
                }
                break;
            case 11:
                if ((typeMask & 0x00000010) != 0) {
                    playAnimation(5, 15, 250, 1, (byte) 4);
                } else if (route.height == 0 || hasRouteFlag(0x00000004)) {
                    playAnimation(0, 0, 250, 3, (byte) 0);
                } else {
                    if (level == 0) oldMode = 4;
                    int fac = getFacing();
                    playAnimation(1 + fac, 3 + fac * 3, 150, 3, (byte) 0);
                }
                break;
            case 56:
                if (behavior != null) {
                    int bx = ((Actor) behavior).bounds.centerX();
                    int by = ((Actor) behavior).bounds.centerY();
                    if (bx < this.world.camera.offset.left) {
                        if (by < this.world.camera.offset.top)
                            setLevel(5);
                        else if (by < this.world.camera.offset.top
                                + this.world.camera.offset.height)
                            setLevel(2);
                        else
                            setLevel(6);
                    } else if (bx < this.world.camera.offset.left
                            + this.world.camera.offset.width) {
                        if (by < this.world.camera.offset.top)
                            setLevel(0);
                        else
                            setLevel(1);
                    } else {
                        if (by < this.world.camera.offset.top)
                            setLevel(4);
                        else if (by < this.world.camera.offset.top
                                + this.world.camera.offset.height)
                            setLevel(3);
                        else
                            setLevel(7);
                    }
                }
                break;
            default:
                setLevel(-1);
                break;
        }
        if (anim != null && reset && anim.mode != oldMode) {
            resetAnimation();
        }
        if (anim != null) {
            switch (kind) {
                case 0: case 4: case 5:
                    if (kind != 0 || level < 4) {
                        anim.y2 = (short) (anim.x2
                                / (1 + Util.manhattan(motion.width,
                                motion.height) * route.height / 5000));
                        if (route.height > 100)
                            anim.y2 /= 3;
                        break;
                    }
                    // falls through
                default:
                    anim.y2 = anim.x2;
                    break;
            }
        }
    }

    final void resetAnimation() {
        if (anim.mode != 0 && anim.mode != 2) {
            addAnimFlags(0x00000002);
        }
        if (hasAnimFlag(0x00000002)) {
            anim.y1 = 0;
        } else {
            anim.y1 = (short) (anim.unit - 1);
        }
        anim.extra = world.clock.total(false);
    }

    final void advanceFrame() {
        if (anim.mode != 4 && anim.unit > 1
                && world.clock.hasAtLeast(anim.extra, anim.y2)) {
            short oldFrame = anim.y1;
            boolean ascending[] = {hasAnimFlag(0x00000002)};
            anim.y1 = (short) Util.cycleIndex(
                    anim.mode, ascending, anim.y1, anim.unit);
            if (ascending[0]) {
                addAnimFlags(0x00000002);
            } else {
                clearAnimFlags(0x00000002);
            }
            if (anim.y1 != oldFrame) {
                anim.extra = world.clock.total(false);
                addAnimFlags(0x00000004);
            }
        }
    }

    final void draw(Graphics g, int x, int y) {
        world.paintRegion(g, paintedArea, x, y);
        removeFlags(0x0001);
    }

    final void drawInBounds(Graphics g, Rect2 area, int x, int y) {
        drawClipped(g, area, x, y, false);
    }

    final void drawClipped(Graphics g, Rect2 area, int x, int y,
                            boolean upperPart) {
        Sprite spr = world.effects.cells[kind];
        if (spr != null) {
            if (!hasFlags(0x0010)) {
                paintedArea.set(0, 0, 0, 0);
            } else {
                Rect2 dst = new Rect2();
                int frame = (anim != null) ? anim.x1 + anim.y1 : level;
                int sprW = spr.getFrameWidth();
                int sprH = spr.getFrameHeight();
                boolean crop = sprW > this.bounds.width
                        || sprH > this.bounds.height;
                boolean doAll = !crop ||
                        (kind == 0 && (route.height > 0
                                && !hasRouteFlag(4)
                                || ((Record) behavior).mode == 1));
                if (doAll) {
                    if (!upperPart) {
                        dst.copyFrom(this.bounds);
                        dst.translate(x, y);
                        spr.paint(g, frame, dst, area, paintedArea);
                        paintedArea.translate(-x, -y);
                    }
                } else {
                    Rect2 clip = new Rect2();
                    dst.setSize(sprW, sprH);
                    dst.alignTo(this.bounds, 1, 2);
                    dst.translate(x, y);
                    clip.copyFrom(dst);
                    if (upperPart) {
                        clip.height -= this.bounds.height;
                    } else {
                        clip.top += dst.height - this.bounds.height;
                        clip.height = this.bounds.height;
                        dst.intersection(area, this.paintedArea);
                        this.paintedArea.translate(-x, -y);
                    }
                    clip.intersection(area, clip);
                    if (!clip.isEmpty()) {
                        spr.drawClipped(g, frame, dst, clip);
                    }
                }
            }
            if (anim != null) {
                clearAnimFlags(0x00000004);
            }
            removeFlags(0x0002);
        }
    }

    private int scaleAlongY(int v) {
        return v * motion.height / motion.width;
    }

    private int scaleAlongX(int v) {
        return v * motion.width / motion.height;
    }

    final boolean isClearFor(Actor other, Rect2 obstacle) {
        if (obstacle != world.camera.worldBounds) {
            if (other != null
                    && (other.typeMask & 0x8400) != 0
                    && touchesWith(other))
                return true;
            return false;
        }
        return true;
    }

    final void moveBy(int dx, int dy, int homeX, int homeY) {
        int[] delta = {dx, dy};
        if (motion != null) {
            motion.sprite.left = bounds.left;
            motion.sprite.top = bounds.top;
            setHome(homeX, homeY);
        }
        if (route != null) {
            if (route.width > 0) {
                if (motion.width != 0
                        && Math.abs(route.tiles[0].x - bounds.left)
                        < Math.abs(-delta[0])) {
                    dx = delta[0];
                    delta[0] = route.tiles[0].x - bounds.left;
                    if (Math.abs(route.tiles[0].y) == 1
                            && delta[0] == 0) {
                        delta[1] = (Math.abs(-dx) - Math.abs(delta[0]))
                                * route.tiles[0].y;
                    } else {
                        delta[1] = 0;
                    }
                    if (delta[0] == 0) {
                        if (Math.abs(route.tiles[0].y) == 2) {
                            reverseDirection(true);
                            if (route.tiles[0].y == 2)
                                setSpeed(0);
                        } else if (Math.abs(route.tiles[0].y) == 1) {
                            applyVelocity(0,
                                    Math.abs(motion.width) * route.tiles[0].y);
                        } else if (route.tiles[0].y == 0) {
                            setSpeed(0);
                        }
                        removeWaypoint(0);
                    }
                } else if (motion.height != 0
                        && Math.abs(route.tiles[0].x - bounds.top)
                        < Math.abs(-delta[1])) {
                    dy = delta[1];
                    delta[1] = route.tiles[0].x - bounds.top;
                    if (Math.abs(route.tiles[0].y) == 1
                            && delta[1] == 0) {
                        delta[0] = (Math.abs(-dy) - Math.abs(delta[1]))
                                * route.tiles[0].y;
                    } else {
                        delta[0] = 0;
                    }
                    if (delta[1] == 0) {
                        if (Math.abs(route.tiles[0].y) == 2) {
                            reverseDirection(true);
                            if (route.tiles[0].y == 2)
                                setSpeed(0);
                        } else if (Math.abs(route.tiles[0].y) == 1) {
                            applyVelocity(Math.abs(motion.height)
                                    * route.tiles[0].y, 0);
                        } else if (route.tiles[0].y == 0) {
                            setSpeed(0);
                        }
                        removeWaypoint(0);
                    }
                }
            }
        }
        bounds.translate(delta[0], delta[1]);
    }

    final void computeMove() {
        if (motion != null) {
            int now = world.clock.total(false);
            int x[] = new int[2];
            int y[] = new int[2];
            if (motion.width == 0) {
                x[1] = now - motion.x;
                x[0] = 0;
            } else {
                int step = (route != null)
                        ? motion.width * route.height / 100 : motion.width;
                Util.computeStep(step, now, motion.x, 500, x);
            }
            if (motion.height == 0) {
                y[1] = now - motion.y;
                y[0] = 0;
            } else {
                int step = (route != null)
                        ? motion.height * route.height / 100 : motion.height;
                Util.computeStep(step, now, motion.y, 500, y);
            }
            moveBy(x[0], y[0], motion.x + x[1], motion.y + y[1]);
        }
    }

    final void nudge(int x, int y) {
        bounds.left += x;
        bounds.top += y;
    }

    final void moveAlong(Actor other, Rect2 obstacle) {
        if (isClearFor(other, obstacle)) {
            slideAlong(obstacle);
        } else {
            bounceOff(obstacle);
        }
    }

    final void slideAlong(Rect2 r) {
        int[] out = new int[2];
        int depth[] = new int[2];
        int dx = bounds.left - motion.sprite.left;
        if (dx == 0) dx = motion.width;
        int dy = bounds.top - motion.sprite.top;
        if (dy == 0) dy = motion.height;
        boolean free = ((dx >= 0
                ? (r.left + r.width >= motion.sprite.left + motion.sprite.width
                ? (dx == 0
                ? (motion.sprite.left >= r.left
                ? (motion.sprite.left + motion.sprite.width
                <= r.left + r.width
                ? true
                : false)
                : false)
                : (depth[0] = r.left
                + r.width
                - (motion.sprite.left
                + motion.sprite.width)) >= 0)
                : false)
                : (depth[0] = r.left
                - motion.sprite.left) <= 0)
                && (dy >= 0
                ? (r.top + r.height >= motion.sprite.top + motion.sprite.height
                ? (dy == 0
                ? (motion.sprite.top >= r.top
                ? (motion.sprite.top + motion.sprite.height
                <= r.top + r.height
                ? true
                : false)
                : false)
                : (depth[1] = r.top
                + r.height
                - (motion.sprite.top
                + motion.sprite.height)) >= 0)
                : false)
                : (depth[1] = r.top
                - motion.sprite.top) <= 0));
        if (!free) {
            out[0] = motion.sprite.left - bounds.left;
            out[1] = motion.sprite.top - bounds.top;
        } else if (motion.width == 0) {
            out[1] = depth[1]
                    - (bounds.top - motion.sprite.top);
            out[0] = 0;
        } else if (motion.height == 0) {
            out[0] = depth[0]
                    - (bounds.left - motion.sprite.left);
            out[1] = 0;
        } else if (depth[1] > 0) {
            if (depth[0] > 0) {
                if (Math.abs(motion.height * depth[0])
                        < Math.abs(motion.width * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.sprite.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.sprite.top);
                    out[0] = scaleAlongX(out[1]);
                }
            } else {
                if (Math.abs(motion.height * depth[0])
                        < Math.abs(motion.width * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.sprite.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.sprite.top);
                    out[0] = scaleAlongX(out[1]);
                }
            }
        } else {
            if (depth[0] > 0) {
                if (Math.abs(motion.height * depth[0])
                        < Math.abs(motion.width * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.sprite.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.sprite.top);
                    out[0] = scaleAlongX(out[1]);
                }
            } else {
                if (Math.abs(motion.height * depth[0])
                        < Math.abs(motion.width * depth[1])) {
                    out[0] = depth[0]
                            - (bounds.left - motion.sprite.left);
                    out[1] = scaleAlongY(out[0]);
                } else {
                    out[1] = depth[1]
                            - (bounds.top - motion.sprite.top);
                    out[0] = scaleAlongX(out[1]);
                }
            }
        }
        nudge(out[0], out[1]);
    }

    final void bounceOff(Rect2 r) {
        int[] out = new int[2];
        int[] escape = new int[2];
        motion.sprite.getEscapeOffset(r, escape);
        if (motion.width != 0 && escape[0] != 0) {
            if (motion.height != 0 && escape[1] != 0) {
                if (escape[1] > 0) {
                    if (escape[0] > 0) {
                        if (Math.abs(motion.height * (escape[0] - 1))
                                < Math.abs(motion.width * (escape[1] - 1))) {
                            out[1] = escape[1]
                                    - 1
                                    - (bounds.top - motion.sprite.top);
                            out[0] = scaleAlongX(out[1]);
                        } else {
                            out[0] = escape[0]
                                    - 1
                                    - (bounds.left - motion.sprite.left);
                            out[1] = scaleAlongY(out[0]);
                        }
                    } else if (Math.abs(motion.height * (escape[0] + 1))
                            < Math.abs(motion.width * (escape[1] - 1))) {
                        out[1] = escape[1]
                                - 1
                                - (bounds.top - motion.sprite.top);
                        out[0] = scaleAlongX(out[1]);
                    } else {
                        out[0] = escape[0]
                                + 1
                                - (bounds.left - motion.sprite.left);
                        out[1] = scaleAlongY(out[0]);
                    }
                } else if (escape[0] > 0) {
                    if (Math.abs(motion.height * (escape[0] - 1))
                            < Math.abs(motion.width * (escape[1] + 1))) {
                        out[1] = escape[1]
                                + 1
                                - (bounds.top - motion.sprite.top);
                        out[0] = scaleAlongX(out[1]);
                    } else {
                        out[0] = escape[0]
                                - 1
                                - (bounds.left - motion.sprite.left);
                        out[1] = scaleAlongY(out[0]);
                    }
                } else if (Math.abs(motion.height * (escape[0] + 1))
                        < Math.abs(motion.width * (escape[1] + 1))) {
                    out[1] = escape[1]
                            + 1
                            - (bounds.top - motion.sprite.top);
                    out[0] = scaleAlongX(out[1]);
                } else {
                    out[0] = escape[0]
                            + 1
                            - (bounds.left - motion.sprite.left);
                    out[1] = scaleAlongY(out[0]);
                }
            } else if (escape[0] > 0) {
                out[0] = escape[0]
                        - 1
                        - (bounds.left - motion.sprite.left);
                out[1] = scaleAlongY(out[0]);
            } else if (escape[0] >= 0) {
                if (escape[1] > 0) {
                    out[0] = motion.sprite.left - bounds.left
                            + (bounds.top - motion.sprite.top - (escape[1] - 1))
                            * -UiStyles.signOf(motion.width);
                    out[1] = 0;
                } else if (escape[1] < 0) {
                    out[0] = motion.sprite.left - bounds.left
                            + (motion.sprite.top - bounds.top + (escape[1] + 1))
                            * -UiStyles.signOf(motion.width);
                    out[1] = 0;
                } else {
                    out[0] = motion.sprite.left - bounds.left;
                    out[1] = motion.sprite.top - bounds.top;
                }
            } else {
                out[0] = escape[0]
                        + 1
                        - (bounds.left - motion.sprite.left);
                out[1] = scaleAlongY(out[0]);
            }
        } else if (escape[1] > 0) {
            out[1] = escape[1]
                    - 1
                    - (bounds.top - motion.sprite.top);
            out[0] = scaleAlongX(out[1]);
        } else if (escape[1] < 0) {
            out[1] = escape[1]
                    + 1
                    - (bounds.top - motion.sprite.top);
            out[0] = scaleAlongX(out[1]);
        } else if (escape[0] > 0) {
            out[1] = motion.sprite.top - bounds.top
                    + (bounds.left - motion.sprite.left - (escape[0] - 1))
                    * -UiStyles.signOf(motion.height);
            out[0] = 0;
        } else if (escape[0] < 0) {
            out[1] = motion.sprite.top - bounds.top
                    + (motion.sprite.left - bounds.left + (escape[0] + 1))
                    * -UiStyles.signOf(motion.height);
            out[0] = 0;
        } else {
            out[0] = motion.sprite.left - bounds.left;
            out[1] = motion.sprite.top - bounds.top;
        }
        nudge(out[0], out[1]);
    }

    final boolean isMoving() {
        if (bounds.left == motion.sprite.left
                && bounds.top == motion.sprite.top) {
            return false;
        }
        return true;
    }

    final void setHome(int x, int y) {
        motion.x = x;
        motion.y = y;
    }

    final void setPosition(int x, int y) {
        bounds.left = x;
        bounds.top = y;
    }

    // ─── Per-frame think ───────────────────────────────────────────────

    final void think() {
        if (route != null
                && route.height != 100
                && route.flags >= 0
                && world.clock.hasAtLeast(route.seed, route.flags)) {
            route.seed = world.clock.total(false);
            setSpeed(route.depth);
        }
        if (kind == 0) {
            Record moveMode = (Record) behavior;
            if (moveMode.duration >= 0
                    && moveMode.mode != moveMode.nextMode
                    && world.clock.hasAtLeast(moveMode.since, moveMode.duration)) {
                moveMode.since = world.clock.total(false);
                configureMode(moveMode.nextMode, moveMode.nextMode,
                        world.clock.total(false), -1);
            }
        }
        if (blink != null && hasBlinkFlag(0x01)) {
            ElapsedTimer timerSource = hasBlinkFlag(0x02)
                    ? world.board
                    : world.clock;
            if (blink.width >= 0
                    && timerSource.hasAtLeast(blink.xOffset, blink.width)) {
                blink.xOffset = timerSource.total(false);
                clearBlinkFlags(0x01);
                addFlags(0x0010);
            } else if (timerSource.hasAtLeast(
                    blink.yOffset,
                    this.blink.height)) {
                blink.yOffset = timerSource.total(false);
                if (!hasFlags(0x0010)) {
                    addFlags(0x0010);
                } else {
                    removeFlags(0x0010);
                }
            }
        }
        if (blink != null
                && hasTimerFlag(0x01)
                && blink.advance > 0
                && !hasBlinkFlag(0x01)
                && world.clock.hasAtLeast(this.timer.offset,
                timer.length - blink.advance)) {
            startBlink(world.clock.total(false), blink.advance,
                    blink.padding, false);
        }
        if (anim != null) {
            advanceFrame();
        }
    }

    final int getDistance() {
        if (motion.width != 0) {
            return Math.abs(bounds.left
                    - snapToGrid(bounds.left,
                    motion.width));
        }
        return Math.abs(bounds.top
                - snapToGrid(bounds.top, motion.height));
    }

    static int snapToGrid(int pos, int dir) {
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
        for (int i = route.width; i > index; i--) {
            route.tiles[i] = route.tiles[i - 1];
        }
        route.tiles[index] = pos;
        route.width++;
    }

    private void removeWaypoint(int index) {
        for (int i = 0; i < route.width - 1; i++) {
            route.tiles[i] = route.tiles[i + 1];
        }
        route.width--;
        route.extra = 0;
    }

    final void clearWaypoints() {
        route.width = 0;
        route.extra = 0;
    }

    final void addWaypoint(int action, int col, boolean first) {
        ShortPoint pos = new ShortPoint(0, 0);
        pos.y = (short) action;
        if (motion.width != 0) {
            pos.x = (short) snapToGrid(bounds.left, motion.width);
        } else {
            pos.x = (short) snapToGrid(bounds.top, motion.height);
        }
        if (!first) {
            pos.x += (UiStyles.signOf(motion.width)
                    + UiStyles.signOf(motion.height)) << 4;
        }
        if (route.width > 0) {
            route.tiles[0] = pos;
        } else {
            insertWaypoint(route.width, pos);
        }
        route.extra = col;
    }

    private void reverseDirection(boolean force) {
        setVelocity(-motion.width, -motion.height, true, true, true);
    }

    final void setDirection(int dx, int dy) {
        int speed = Util.manhattan(motion.width, motion.height);
        setVelocity(dx * speed, dy * speed, true, true, false);
    }

    final void applyVelocity(int vx, int vy) {
        setVelocity(vx, vy, true, true, false);
    }

    final void setVelocityQuietly(int vx, int vy, boolean unused) {
        setVelocity(vx, vy, false, true, false);
    }

    final void setVelocity(int vx, int vy, boolean refresh,
                           boolean adjustTiming, boolean resetSpeed) {
        if (adjustTiming) {
            // a turn on both axes swaps the per-axis step timers
            if (vx != motion.width && vy != motion.height) {
                setHome(motion.y, motion.x);
            }
            if (Util.manhattan(vx, vy) > Util.manhattan(motion.width, motion.height)) {
                setHome(world.clock.total(false), world.clock.total(false));
            }
        }
        motion.width = (short) vx;
        motion.height = (short) vy;
        if (refresh) {
            updateAnimation(true);
        }
        if (resetSpeed) {
            configureSpeed(100, -1, 100, world.clock.total(false), adjustTiming);
        }
    }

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
        if (adjustTiming && speed > route.height) {
            setHome(world.clock.total(false), world.clock.total(false));
        }
        route.height = (short) speed;
        route.depth = (short) restoreSpeed;
        route.seed = time;
        route.flags = (short) delay;
        updateAnimation(true);
    }

    final void configureMode(int mode, int nextMode, int time, int ignored) {
        Record moveMode = (Record) behavior;
        moveMode.mode = (byte) mode;
        moveMode.nextMode = (byte) nextMode;
        moveMode.since = time;
        moveMode.duration = -1;
        updateAnimation(true);
    }

    final void startBlink(int start, int duration, int period, boolean onFrameClock) {
        addBlinkFlags(0x01);
        blink.xOffset = start;
        blink.width = (short) duration;
        addFlags(0x0010);
        blink.yOffset = start;
        blink.height = (short) period;
        if (onFrameClock) {
            addBlinkFlags(0x02);
        } else {
            clearBlinkFlags(0x02);
        }
    }

    final void tallyChoice(int[] counts, int first, int second, int index) {
        if (counts[index] == 1) {
            counts[index]++;
        }
        if (world.renderer.nextInt(2) > 0) {
            counts[first]++;
        } else {
            counts[second]++;
        }
    }

    final int addCandidate(int[][] coords, int offset, int x, int y) {
        if (isPassable(x, y)) {
            coords[offset][0] = x;
            coords[offset][1] = y;
            offset++;
        }
        return offset;
    }

    boolean isPassable(int dx, int dy) {
        return true;
    }

    // ─── Flags & components ────────────────────────────────────────────

    private void setTimerFlag(int flag) {
        if (timer != null) {
            this.timer.kind
                    = (byte) (this.timer.kind | 1);
        }
    }

    final boolean hasTimerFlag(int flag) {
        if (timer != null && Util.testBits(timer.kind, 1)) {
            return true;
        }
        return false;
    }

    final void addRouteFlags(int flags) {
        if (route != null) {
            route.paletteIndex = (byte) (route.paletteIndex | flags);
        }
    }

    final void clearRouteFlags(int flags) {
        if (route != null) {
            route.paletteIndex = Util.clearBits(route.paletteIndex, flags);
        }
    }

    final boolean hasRouteFlag(int flag) {
        if (this.route != null && Util.testBits(this.route.paletteIndex, flag)) {
            return true;
        }
        return false;
    }

    final void addAnimFlags(int flags) {
        if (anim != null) {
            anim.style = (byte) (anim.style | flags);
        }
    }

    final void clearAnimFlags(int flags) {
        if (anim != null) {
            anim.style = Util.clearBits(anim.style, flags);
        }
    }

    final boolean hasAnimFlag(int flags) {
        if (anim != null && Util.testBits(anim.style, flags)) {
            return true;
        }
        return false;
    }

    private void addBlinkFlags(int flags) {
        if (blink != null) {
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
        this.flags &= (flags ^ -1);
    }

    final boolean hasFlags(int mask) {
        if ((65535 & (flags & mask)) != 0) {
            return true;
        }
        return false;
    }

    final void setPackedLow(int packed) {
        packedBytes = (short) (packedBytes & 0xff00 | packed & 0xff);
    }

    final int getPackedLow() {
        return packedBytes & 255;
    }

    final void setPackedHigh(int packed) {
        packedBytes = (short) (packedBytes & 255);
        packedBytes = (short) (packedBytes | packed << 8);
    }

    final int getPackedHigh() {
        return packedBytes >>> 8 & 255;
    }

    final boolean overlapsWith(Actor other) {
        if (Util.isPast(bounds, motion.width, motion.height, other.bounds))
            return true;
        return false;
    }

    final boolean touchesWith(Actor other) {
        if (Util.isBehind(bounds, motion.width, motion.height, other.bounds))
            return true;
        return false;
    }

    // ─── Persistence ───────────────────────────────────────────────────

    void readState(ByteBuffer stream) {
        flags = stream.readShort();
        packedBytes = stream.readShort();
        typeMask = stream.readInt();
        if (timer != null) {
            timer.offset = stream.readInt();
            timer.length = stream.readShort();
            timer.kind = (byte) stream.readUnsignedByte();
        }
        if (motion != null) {
            motion.x = stream.readInt();
            motion.y = stream.readInt();
            motion.sprite.left = stream.readShort();
            motion.sprite.top = stream.readShort();
        }
        if (route != null) {
            short width = stream.readShort();
            clearWaypoints();
            for (int i = 0; i < width; i++) {
                ShortPoint pos = new ShortPoint(0, 0);
                pos.x = stream.readShort();
                pos.y = stream.readShort();
                insertWaypoint(route.width, pos);
            }
            route.colorIndex = (byte) stream.readUnsignedByte();
            route.shadeIndex = (byte) stream.readUnsignedByte();
            route.toneIndex = (byte) stream.readUnsignedByte();
            route.count = stream.readShort();
            route.height = stream.readShort();
            route.depth = stream.readShort();
            route.seed = stream.readInt();
            route.flags = stream.readShort();
            route.paletteIndex = (byte) stream.readUnsignedByte();
            route.extra = stream.readInt();
        }
        if (meter != null) {
            meter.x = stream.readShort();
            meter.y = stream.readShort();
        }
        if (anim != null) {
            anim.y1 = stream.readShort();
            anim.extra = stream.readInt();
            anim.style = (byte) stream.readUnsignedByte();
            if (kind == 36
                    && hasFlags(0x0040)) {
                anim.mode = 0x4;
            }
        }
        if (blink != null) {
            blink.xOffset = stream.readInt();
            blink.width = stream.readShort();
            blink.yOffset = stream.readInt();
            blink.height = stream.readShort();
            blink.flags = (byte) stream.readUnsignedByte();
        }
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
        updateAnimation(false);
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeShort(flags & ~8);
        out.writeShort(packedBytes);
        out.writeInt(typeMask);
        if (timer != null) {
            out.writeInt(timer.offset);
            out.writeShort(timer.length);
            out.writeByte(timer.kind);
        }
        if (motion != null) {
            out.writeInt(motion.x);
            out.writeInt(motion.y);
            out.writeShort(motion.sprite.left);
            out.writeShort(motion.sprite.top);
        }
        if (route != null) {
            out.writeShort(route.width);
            for (int i = 0; i < route.width; i++) {
                out.writeShort(route.tiles[i].x);
                out.writeShort(route.tiles[i].y);
            }
            out.writeByte(route.colorIndex);
            out.writeByte(route.shadeIndex);
            out.writeByte(route.toneIndex);
            out.writeShort(route.count);
            out.writeShort(route.height);
            out.writeShort(route.depth);
            out.writeInt(route.seed);
            out.writeShort(route.flags);
            out.writeByte(route.paletteIndex);
            out.writeInt(route.extra);
        }
        if (meter != null) {
            out.writeShort(meter.x);
            out.writeShort(meter.y);
        }
        if (anim != null) {
            out.writeShort(anim.y1);
            out.writeInt(anim.extra);
            out.writeByte(anim.style);
        }
        if (blink != null) {
            out.writeInt(blink.xOffset);
            out.writeShort(blink.width);
            out.writeInt(blink.yOffset);
            out.writeShort(blink.height);
            out.writeByte(blink.flags);
        }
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
