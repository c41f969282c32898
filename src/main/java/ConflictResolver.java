import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game world (AGR.gameScreen): the actors of one stage, the rules of play
 * (the armadillo rolls until something stops it, coins, fruit, monsters), the
 * camera (RouteSolver) and the drawing of the map area; saves and restores a stage.
 * Positions are pixels unless c/r (tile column/row) is said.
 */
class ConflictResolver {
    ElapsedTimer clock;      // play clock: all actor timing
    ElapsedTimer frameClock; // frame clock: blinking, camera pans
    RandomSource random;
    StatsPanel stats;
    GlyphCache sprites;      // sprites per actor kind
    AsyncEncoder sounds;
    MenuBox tips;            // tip bubbles
    WindowLayer background;  // background of the map
    RouteSolver camera;

    Actor target;            // the armadillo
    Object exit;             // the stage's exit actor, if any
    boolean finished;        // all coins collected: stage won
    boolean cleared;         // stage completed by cheat
    boolean hasMoved;        // the first move was made
    boolean caught;          // the armadillo was caught: stage restarts
    boolean looking;         // look mode
    int rollStart;           // time the last roll began
    int caughtAt;            // time the armadillo was caught
    int lastCoinAt;          // time the last coin was collected
    int moveCount;           // moves made
    int chapter, stage;
    int[] mapSize = new int[2];
    Actor[][][] cellGrid;    // [row][col][layer]: map objects by their tile
    private boolean dirty;
    private int lastTime = -1;

    Hashtable resultsA = new Hashtable();
    Hashtable leftPanel = new Hashtable();
    Hashtable rightPanel = new Hashtable();

    ActorVector actors = new ActorVector();       // every actor, in drawing order
    ActorVector blocks = new ActorVector();       // walls and scenery (addSpriteAt)
    ActorVector coins = new ActorVector();        // coins left (kind 88)
    ActorVector movingCoins = new ActorVector();  // moving coins left (kind 89)
    ActorVector gates = new ActorVector();        // gates, kinds 22-31
    ActorVector decalSprites = new ActorVector(); // other map objects (addEntity)
    ActorVector pipes = new ActorVector();        // timed objects, kind 14
    ActorVector bombs = new ActorVector();        // phased objects, kind 87
    ActorVector bodies = new ActorVector();       // carriers, kinds 15-21
    Vector crates = new Vector();                 // the same, in map order
    ActorVector monsters = new ActorVector();     // monsters
    ActorVector blockers = new ActorVector();     // movers, kinds 6-11 (addEntityEx)
    ActorVector bridges = new ActorVector();      // movers, kind 13 (addTileSprite)
    ActorVector fruit = new ActorVector();        // fruit
    ActorVector candidates = new ActorVector();
    ActorVector activeCells = new ActorVector();
    ActorVector ladders = new ActorVector();
    ActorVector activePieces = new ActorVector();
    ActorVector doors = new ActorVector();
    ActorVector ceilingSprites = new ActorVector();
    ActorVector labelSprites = new ActorVector();
    ActorVector eastCells = new ActorVector();
    ActorVector barSprites = new ActorVector();
    ActorVector arrows = new ActorVector();
    ActorVector menuSprites = new ActorVector();
    ActorVector directionPieces = new ActorVector();
    ActorVector guardCells = new ActorVector();
    ActorVector leftQueue = new ActorVector();
    ActorVector blocked = new ActorVector();
    ActorVector mirrorCells = new ActorVector();
    ActorVector beamSprites = new ActorVector();
    ActorVector pendingSprites = new ActorVector();
    ActorVector extraLists = new ActorVector();
    ActorVector deferredSprites = new ActorVector();
    ActorVector groups = new ActorVector();
    ActorVector auxCells = new ActorVector();
    ActorVector auxSprites = new ActorVector();
    Vector moveHistory = new Vector();            // a move asked for while rolling

    ConflictResolver(ElapsedTimer playClock, ElapsedTimer frameClock, RandomSource random, StatsPanel stats,
                     GlyphCache sprites, AsyncEncoder sounds, MenuBox tips) {
        this.clock = playClock;
        this.frameClock = frameClock;
        this.random = random;
        this.stats = stats;
        this.sprites = sprites;
        this.sounds = sounds;
        this.tips = tips;
        this.background = new WindowLayer(null, null, 0x40000000, 1);
        this.camera = new RouteSolver(frameClock);
    }

    // ─── Stage set-up ──────────────────────────────────────────────────

    final void reset() {
        cleared = false;
        looking = false;
        camera.tracking = true;
        camera.returnToTarget = true;
        camera.stopPan();
        dirty = true;
    }

    final void load(LevelMap map, int c, int s, boolean fresh, ScrollPanel progress) {
        chapter = c;
        stage = s;
        map.getDimensions(c, s, mapSize);
        // Indexed [row][col][layer]: mapSize[1] rows by mapSize[0] columns, with two objects per
        // tile.
        cellGrid = new Actor[mapSize[1]][mapSize[0]][2];
        // buildStage runs only for a fresh load; either way the background is drawn from the map.
        if (fresh) {
            map.buildStage(c, s, this, null, progress);
        }
        map.drawBackground(c, s, this);
        background.setBounds(camera.contentSize);
        dirty = true;
    }

    // after a load or a restore, before play: the camera on the armadillo
    final void prepare() {
        if (target != null) {
            camera.centerOn(target.bounds);
        }
        // -1 matches no clock time, so the next paint always runs update once.
        lastTime = -1;
        dirty = true;
    }

    final void followTarget() {
        camera.placeAround(target.bounds, camera.view);
    }

    // ─── Creation (LevelMap callbacks) ─────────────────────────────────

    final void addActor(boolean register, ActorVector list, int kind, int level, int x, int y, int vx, int vy,
                      ShortPoint start, int packed0, int packed1, int flags, int initX, int initY, int targetX) {
        Actor a;
        // Kinds 4 and 5 become Monster, so update steers them with updateAgainst instead of think.
        if (kind == 4 || kind == 5) {
            a = new Monster(kind, level, x, y, vx, vy, start, this, packed0, packed1, flags, initX, initY, targetX, 0, 0);
        } else {
            a = new Actor(kind, level, x, y, vx, vy, start, this, packed0, packed1, flags, initX, initY, targetX, 0, 0);
        }
        list.addElement(a);
        if (register) {
            updateSprite(a, true);
        }
    }

    // adds a new actor to the world (drawn, updated, filed by tile) or marks one for redrawing
    final void updateSprite(Actor a, boolean add) {
        if (add) {
            actors.addElement(a);
            // Only actors without motion are filed by tile; movers are never put in cellGrid.
            if (a.motion == null && cellGrid != null) {
                // Tiles are 16 px, so >> 4 turns pixels into a tile: left 37 is column 2.
                int c = a.bounds.left >> 4;
                int r = a.bounds.top >> 4;
                if (r >= 0 && r < mapSize[1] && c >= 0 && c < mapSize[0]) {
                    // The first object on a tile takes layer 0 and any later one takes layer 1, so
                    // a third object replaces the second.
                    cellGrid[r][c][cellGrid[r][c][0] == null ? 0 : 1] = a;
                }
            }
        }
        a.addFlags(0x0002);
        dirty = true;
    }

    // the armadillo
    final void addArmadillo(int kind, int x, int y, int vx, int vy) {
        target = new Actor(kind, 0, x, y, vx, vy, null, this, 0, 0, 0, 0, 0, 0, 0, 0);
        target.setSpeed(0);
        updateSprite(target, true);
    }

    // fruit, kinds 1-3
    final void addFruit(int kind, int x, int y, boolean shown) {
        addActor(true, fruit, kind, 0, x, y, 0, 0, null, 0, 0, 0, 0, 0, 0);
        if (!shown) {
            // fruit.last() is the actor addActor has just appended; clearing 0x0010 hides it.
            fruit.last().removeFlags(0x0010);
        }
    }

    // monsters, kinds 4 and 5
    final void addMonster(int kind, int c, int r, int vx, int vy) {
        // c << 4 turns a tile into pixels: column 3 is x 48.
        addActor(true, monsters, kind, 0, c << 4, r << 4, vx, vy, null, 0, 0, 0, 0, 0, 0);
    }

    // map objects: coins, gates and the rest
    final void addEntity(int kind, int level, int c, int r, int vx, int vy, int packed0, int packed1, int flags) {
        ActorVector list;
        if (kind == 88) {
            list = coins;
        } else if (kind == 89) {
            list = movingCoins;
        } else if (kind >= 22 && kind <= 31) {
            list = gates;
        } else {
            list = decalSprites;
        }
        addActor(true, list, kind, level, c << 4, r << 4, vx, vy, null, packed0, packed1, flags, 0, 0, 0);
    }

    // walls and scenery
    final void addSpriteAt(int kind, int level, int c, int r, int vx, int vy, int packed0, int packed1, int flags) {
        addActor(true, blocks, kind, level, c << 4, r << 4, vx, vy, null, packed0, packed1, flags, 0, 0, 0);
    }

    // movers, kinds 6-11; meter = (meterX, range)
    final void addEntityEx(int kind, int level, int c, int r, int vx, int vy, int packed0, int packed1, int meterX, int range) {
        addActor(true, blockers, kind, level, c << 4, r << 4, vx, vy, null, packed0, packed1, 0, meterX, range, 0);
    }

    // movers, kind 13
    final void addTileSprite(int kind, int level, int x, int y, int vx, int vy, int meterX, int range) {
        addActor(true, bridges, kind, level, x, y, vx, vy, null, 0, 0, 0, meterX, range, 0);
    }

    // moving coins, kind 89
    final void addMovingCoin(int kind, int level, int x, int y, int vx, int vy, int meterX, int range) {
        addActor(true, movingCoins, kind, level, x, y, vx, vy, null, 0, 0, 0, meterX, range, 0);
    }

    // kind 14: TileData origin (phase, t1), end (t2, n), direction
    final void addTimedSprite(int level, int c, int r, int vx, int vy, int phase, int t1, int t2, int n, int dir) {
        Actor a = new Actor(14, level, c << 4, r << 4, vx, vy, null, this, 0, 0, 0, phase, t1, t2, n, dir);
        pipes.addElement(a);
        updateSprite(a, true);
    }

    // kind 87: TileInfo tag, length, depth
    final void addPhasedSprite(int level, int c, int r, int vx, int vy, int phase, int t1, int t2) {
        addActor(true, bombs, 87, level, c << 4, r << 4, vx, vy, null, 0, 0, 0, phase, t1, t2);
    }

    static boolean isCarrierType(int kind) {
        return kind >= 15 && kind <= 21;
    }

    // up to max actors from index first on whose typeMask meets mask and that overlap area; returns the count
    final int findObjects(Rect2 area, Actor[] found, Actor except, int first, int max, int mask, boolean movingOnly) {
        int n = first;
        // Filling starts at found[first], so found must hold at least max entries; the loop stops
        // once max is reached.
        for (int i = 0; i < actors.size() && n < max; i++) {
            Actor a = actors.at(i);
            if (a != except && (a.typeMask & mask) != 0 && (!movingOnly || a.motion != null)
                    && a.bounds.intersects(area)) {
                found[n++] = a;
            }
        }
        return n - first;
    }

    private void remove(Actor a) {
        actors.removeElement(a);
        // The tile is worked out from the current bounds, so the actor must still be on the tile
        // it was filed under for its cell to be cleared.
        if (a.motion == null && cellGrid != null) {
            int c = a.bounds.left >> 4;
            int r = a.bounds.top >> 4;
            if (r >= 0 && r < mapSize[1] && c >= 0 && c < mapSize[0]) {
                for (int l = 0; l < 2; l++) {
                    if (cellGrid[r][c][l] == a) {
                        cellGrid[r][c][l] = null;
                    }
                }
            }
        }
        dirty = true;
    }

    // ─── State queries (PlayScreen) ────────────────────────────────────

    final boolean isFinished() {
        return finished || cleared;
    }

    // the map is larger than the view: look mode is possible
    final boolean canLookAround() {
        return camera.scrollBounds.width > camera.view.width
                || camera.scrollBounds.height > camera.view.height;
    }

    // the camera was panned away from the armadillo
    final boolean isPannedAway() {
        return !camera.tracking;
    }

    final void recenter() {
        camera.centerOn(target.bounds);
        dirty = true;
    }

    final boolean isIdle() {
        return !hasMoved;
    }

    // the armadillo was caught; auto: and the pause before the automatic restart is over
    final boolean canRestart(boolean auto) {
        if (!caught) {
            return false;
        }
        // An automatic restart waits 2000 ms of play clock after the catch; a manual one does not
        // wait.
        return !auto || clock.hasAtLeast(caughtAt, 2000);
    }

    // ─── Input ─────────────────────────────────────────────────────────

    // sets the armadillo rolling in (dx, dy); while it rolls the move waits (if queue) until it stops
    final boolean tryMove(int dx, int dy, boolean queue) {
        if (target == null || caught || finished || cleared) {
            return false;
        }
        // Speed above 0 means the armadillo is still rolling. Only the latest queued move is kept.
        if (target.route.speed > 0) {
            if (queue) {
                moveHistory.removeAllElements();
                moveHistory.addElement(new int[] {dx, dy});
            }
            return false;
        }
        Rect2 next = new Rect2(target.bounds);
        // dx and dy are in tiles; the check covers the one tile next to the armadillo.
        next.translate(dx << 4, dy << 4);
        Actor[] found = new Actor[1];
        // The move is refused if the next tile fails the world-bounds check or holds any actor in
        // the armadillo's block mask.
        if (!next.contains(camera.worldBounds)
                || findObjects(next, found, target, 0, 1, blockMask(target), false) > 0) {
            return false;
        }
        target.setDirection(dx, dy);
        // The roll continues at this speed until collide reports a hit in update.
        target.setSpeed(100);
        hasMoved = true;
        rollStart = clock.total(false);
        moveCount++;
        stats.addMoves(1);
        return true;
    }

    // direction 1 up, 2 down, 3 left, 4 right from the armadillo to screen point (x, y); 0 on it
    final int directionAt(int x, int y) {
        int dx = x - (target.bounds.centerX() + camera.screenOffsetX());
        int dy = y - (target.bounds.centerY() + camera.screenOffsetY());
        // Within 8 px of the centre on both axes the result is 0. Ties go to the vertical axis;
        // for example dx -20, dy 10 gives 3 (left).
        if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
            return 0;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 3 : 4;
        }
        return dy < 0 ? 1 : 2;
    }

    // ─── Look mode ─────────────────────────────────────────────────────

    final void setLooking(boolean on) {
        looking = on;
        if (on) {
            camera.stopPan();
            camera.tracking = false;
            camera.returnToTarget = false;
        }
    }

    // pans the camera toward the (dx, dy) edge, or back to anchor (the armadillo if null) when both are 0
    final void panCamera(int dx, int dy, Rect2 anchor, int speed) {
        camera.startPan(dx, dy, anchor != null ? anchor : target.bounds, speed, false);
        // Both axes of the pan are timed from now on the frame clock, which advance measures
        // against.
        camera.pan.timeX = frameClock.total(false);
        camera.pan.timeY = camera.pan.timeX;
    }

    private boolean stepCamera() {
        int left = camera.view.left;
        int top = camera.view.top;
        if (camera.tracking) {
            if (target != null) {
                followTarget();
            }
        } else {
            int[] step = new int[2];
            MotionState pan = camera.pan;
            pan.advance(frameClock.total(false), step);
            int x = left + step[0] + pan.startX;
            int y = top + step[1] + pan.startY;
            // a pan stops at its goal
            if (pan.velocityX > 0 && x > camera.panGoal.left || pan.velocityX < 0 && x < camera.panGoal.left) {
                x = camera.panGoal.left;
            }
            if (pan.velocityY > 0 && y > camera.panGoal.top || pan.velocityY < 0 && y < camera.panGoal.top) {
                y = camera.panGoal.top;
            }
            // startX and startY are one-time offsets; they are added once and then cleared.
            pan.startX = 0;
            pan.startY = 0;
            camera.view.setPosition(x, y);
            camera.view.keepInside(camera.scrollBounds, true);
            // Once the goal is reached, a pan with returnToTarget hands the camera back to the
            // armadillo. This needs target to be non-null.
            if (camera.returnToTarget && camera.view.left == camera.panGoal.left
                    && camera.view.top == camera.panGoal.top) {
                camera.centerOn(target.bounds);
            }
        }
        // A true result makes paint redraw.
        return left != camera.view.left || top != camera.view.top;
    }

    // ─── Tips ──────────────────────────────────────────────────────────

    // shows tip index (after delay ms; closable after minShow ms; closes itself after autoClose ms, -1 never) if it applies here
    final void showTip(int index, int delay, int minShow, int autoClose) {
        if (tips.canShow(index, chapter, stage)) {
            tips.open(index, delay, minShow, autoClose);
        }
    }

    // shows the first tip for this stage not shown yet
    final void showFirstTip() {
        // The search scans tip indices 0-61. The first tip that applies opens at once, can be
        // closed after 250 ms and never closes by itself.
        for (int i = 0; i < 62; i++) {
            if (tips.canShow(i, chapter, stage)) {
                tips.open(i, 0, 250, -1);
                return;
            }
        }
    }

    // puts the opened bubble above the armadillo (below when there is no room), inside the view
    private void placeBubble() {
        int sel = tips.selected;
        Rect2 box = tips.viewBounds;
        Rect2 tip = tips.pointerBounds;
        // The box is the label plus 10 px in width and 4 px in height.
        box.setSize(tips.labelWidths[sel] + 10, tips.labelHeights[sel] + 4);
        tip.alignTo(target.bounds, 1, 3);
        box.alignTo(tip, 1, 3);
        tips.side = 0;
        // Above is tried first; if the box would stick out over the view's top, both box and
        // pointer flip below. side 0 means above, 1 means below.
        if (box.top < camera.view.top) {
            tip.alignTo(target.bounds, 1, 4);
            box.alignTo(tip, 1, 4);
            tips.side = 1;
        }
        // Moves the pointer 1 px away from the box, up when above and down when below.
        tip.top += tips.side == 0 ? -1 : 1;
        tips.pointerFrame = tips.side;
        box.keepInside(camera.view, true);
    }

    // ─── Play ──────────────────────────────────────────────────────────

    private static int blockMask(Actor a) {
        int mask = a.route != null ? a.route.blockMask : 0;
        if (a.kind == 0) {
            // A kind-0 actor must have a route, which is dereferenced here.
            mask |= a.route.contactMask & 0x00000020;  // rocks, walls, bushes
        }
        return mask;
    }

    // stops a just-moved actor at the nearest obstacle on its way and inside the stage
    private boolean collide(Actor a) {
        boolean hit = false;
        Rect2 swept = new Rect2();
        // The swept area covers the previous and current bounds, so a fast mover cannot skip over
        // a thin obstacle in one step.
        a.motion.previous.union(a.bounds, swept);
        // At most 8 candidates are weighed.
        Actor[] found = new Actor[8];
        int n = findObjects(swept, found, a, 0, found.length, blockMask(a), false);
        Actor nearest = null;
        int best = 0;
        for (int i = 0; i < n; i++) {
            // Manhattan distance from the previous position, e.g. offsets 16 and 0 give 16. On a
            // tie, the first actor found wins.
            int d = Math.abs(found[i].bounds.left - a.motion.previous.left)
                    + Math.abs(found[i].bounds.top - a.motion.previous.top);
            if (nearest == null || d < best) {
                nearest = found[i];
                best = d;
            }
        }
        if (nearest != null) {
            a.moveAlong(nearest, nearest.bounds);
            hit = true;
        }
        // The world-bounds check runs after the obstacle check, so it has the last word.
        if (!a.bounds.contains(camera.worldBounds)) {
            a.moveAlong(null, camera.worldBounds);
            hit = true;
        }
        return hit;
    }

    // the armadillo meets coins, fruit and monsters
    private void touch(int now) {
        // The loop goes backwards because remove deletes from actors during it.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor a = actors.at(i);
            // Contact is counted within a 3 px margin on each axis.
            if (a == target || !a.bounds.intersectsWithMargin(target.bounds, 3, 3)) {
                continue;
            }
            // Coins are matched by the 0x02010000 bits of the armadillo's contact mask.
            if ((a.typeMask & target.route.contactMask & 0x02010000) != 0) {
                remove(a);
                coins.removeElement(a);
                movingCoins.removeElement(a);
                stats.addCoins(1);
                stats.awardForEvent(a.kind);
                lastCoinAt = now;
                // The stage is won only when both coin lists are empty; any queued move is
                // dropped.
                if (coins.size() == 0 && movingCoins.size() == 0) {
                    finished = true;
                    moveHistory.removeAllElements();
                    sounds.play(31);
                } else {
                    sounds.play(21);
                }
            } else if (a.kind >= 1 && a.kind <= 3) {
                remove(a);
                fruit.removeElement(a);
                stats.awardForEvent(a.kind);
                sounds.play(3);
            } else if ((a.kind == 4 || a.kind == 5) && !finished) {
                caught = true;
                caughtAt = now;
                target.setSpeed(0);
                moveHistory.removeAllElements();
                sounds.play(30);
                return;
            }
        }
    }

    private void update() {
        int now = clock.total(false);
        // The loop goes backwards because expired fruit is removed from actors inside it.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor a = actors.at(i);
            if (a == target) {
                continue;
            }
            // Visibility is taken before the update, so a change of 0x0010 is noticed and forces a
            // redraw.
            boolean shown = a.hasFlags(0x0010);
            if (a instanceof Monster && target != null && !caught) {
                ((Monster) a).updateAgainst(target);
                a.computeMove();
                if (a.isMoving()) {
                    collide(a);
                    dirty = true;
                }
            } else {
                a.think();
            }
            if (a.hasAnimFlag(0x00000004) || shown != a.hasFlags(0x0010)) {
                a.clearAnimFlags(0x00000004);
                dirty = true;
            }
            // fruit lasts its time
            if (a.kind >= 1 && a.kind <= 3 && clock.hasAtLeast(a.timer.offset, a.timer.length)) {
                remove(a);
                fruit.removeElement(a);
            }
        }
        if (target != null) {
            target.think();
            if (target.route.speed > 0) {
                target.computeMove();
                // A hit against an obstacle or the world edge ends the roll.
                if (collide(target)) {
                    target.setSpeed(0);
                }
                dirty = true;
            }
            if (target.hasAnimFlag(0x00000004)) {
                target.clearAnimFlags(0x00000004);
                dirty = true;
            }
            if (!caught && !finished && !cleared) {
                touch(now);
            }
            // A queued move is replayed once the roll ends. The queue is emptied first and
            // replayed with queue false, so it cannot queue itself again.
            if (target.route.speed == 0 && moveHistory.size() > 0) {
                int[] move = (int[]) moveHistory.elementAt(0);
                moveHistory.removeAllElements();
                tryMove(move[0], move[1], false);
            }
        }
    }

    // ─── Drawing ───────────────────────────────────────────────────────

    // per tick: moves the world and the camera, updates the tip bubble, redraws what changed.
    // flags[0]: a tip bubble opened; flags[1]: no tip bubble is showing.
    final void paint(Graphics g, boolean[] flags) {
        int now = clock.total(false);
        // The world updates at most once per play-clock time, however often paint runs.
        if (now != lastTime) {
            update();
            lastTime = now;
        }
        if (stepCamera()) {
            dirty = true;
        }
        tips.update(flags);
        if (flags[0]) {
            placeBubble();
        }
        if (flags[0] || flags[1]) {
            dirty = true;
        }
        // flags[1] goes back to the caller, after the checks above have read it.
        flags[1] = !tips.showing;
        if (dirty) {
            paintFrame(g, true);
        }
    }

    final void paintFrame(Graphics g, boolean withTips) {
        paintScene(g, withTips, null);
    }

    // draws the map area inside clip (screen coordinates; null = all): background, actors, tip bubble
    final void paintScene(Graphics g, boolean withTips, Rect2 clip) {
        Rect2 area = new Rect2(camera.screenRect);
        if (clip != null) {
            area.intersection(clip, area);
        }
        if (area.isEmpty()) {
            return;
        }
        int ox = camera.screenOffsetX();
        int oy = camera.screenOffsetY();
        background.paintAt(g, area, ox, oy);
        Rect2 view = new Rect2(area);
        view.translate(-ox, -oy);
        // map objects, then the moving actors over them, then the parts of tall sprites that stand above their tile
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < actors.size(); i++) {
                Actor a = actors.at(i);
                if ((pass == 2 || (a.motion == null) == (pass == 0)) && a.bounds.intersectsWithMargin(view, -16, -32)) {
                    a.drawClipped(g, area, ox, oy, pass == 2);
                }
            }
        }
        if (withTips) {
            tips.paint(g, area, ox, oy);
        }
        // dirty is cleared only by a full redraw; a clipped one leaves it set.
        if (clip == null) {
            dirty = false;
        }
    }

    // redraws the world rectangle r (drawn at offset ox, oy)
    final void paintRegion(Graphics g, Rect2 r, int ox, int oy) {
        Rect2 clip = new Rect2(r);
        // World coordinates are turned into the screen coordinates paintScene expects.
        clip.translate(ox, oy);
        paintScene(g, true, clip);
    }

    // ─── Save and restore ──────────────────────────────────────────────

    // the record GameplayScreen reads back: map-object mask, 10 lists, counted entries, flags and times
    final void save(DataOutputStream out) throws IOException {
        // Moving actors store their current position in motion.previous, which finishRestore moves
        // them back to.
        for (int i = 0; i < actors.size(); i++) {
            Actor a = actors.at(i);
            if (a.motion != null) {
                a.motion.previous.setPosition(a.bounds.left, a.bounds.top);
            }
        }
        // Two bits per tile: bit 0 for kind 42, bit 1 for the kinds listed below.
        BitGrid mask = new BitGrid(mapSize[0], mapSize[1], 2);
        // the bits LevelMap.buildStage tests: objects that can be taken away
        for (int r = 0; r < mapSize[1]; r++) {
            for (int c = 0; c < mapSize[0]; c++) {
                for (int l = 0; l < 2; l++) {
                    Actor a = cellGrid[r][c][l];
                    if (a == null) {
                        continue;
                    }
                    switch (a.kind) {
                        case 42:
                            mask.setBit(c, r, 0);
                            break;
                        case 6: case 7: case 14: case 36: case 57: case 58: case 59: case 88:
                            mask.setBit(c, r, 1);
                            break;
                    }
                }
            }
        }
        // The order of the sections is the record format; reordering or dropping a write shifts
        // everything read after it.
        mask.writeBits(out);
        writeList(out, blocks, false);
        writeList(out, gates, true);
        writeList(out, decalSprites, true);
        writeList(out, pipes, false);
        writeList(out, bombs, false);
        writeList(out, bodies, true);
        writeList(out, ladders, true);
        writeList(out, mirrorCells, true);
        writeList(out, coins, false);
        writeList(out, beamSprites, false);
        // Empty sections are still written as count 0 so the layout stays the same.
        out.writeShort(0);                         // objects taken from the tile grid
        out.writeShort(0);                         // creatures
        out.writeShort(monsters.size());
        for (int i = 0; i < monsters.size(); i++) {
            Actor a = monsters.at(i);
            // Monster positions are written in tiles, without a level.
            writeEntry(out, a, false, true, true, true);
            a.writeState(out);
        }
        writeCounted(out, bridges, true, false);
        writeCounted(out, blockers, true, true);
        writeCounted(out, movingCoins, true, false);
        // The armadillo and the fruit below are written in tiles; fruit has no velocity.
        writeEntry(out, target, false, false, true, true);
        target.writeState(out);
        out.writeShort(fruit.size());
        for (int i = 0; i < fruit.size(); i++) {
            writeEntry(out, fruit.at(i), false, false, true, false);
            fruit.at(i).writeState(out);
        }
        out.writeShort(0);                         // chests
        out.writeShort(0);                         // doors
        out.writeShort(0);                         // exits
        out.writeByte(hasMoved ? 1 : 0);
        out.writeByte(finished ? 1 : 0);
        // These are play-clock times.
        out.writeInt(rollStart);
        out.writeInt(caughtAt);
        out.writeInt(lastCoinAt);
        out.writeInt(moveCount);
    }

    private static void writeList(DataOutputStream out, ActorVector list, boolean positioned) throws IOException {
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            Actor a = list.at(i);
            if (positioned) {
                out.writeShort(a.bounds.left);
                out.writeShort(a.bounds.top);
            }
            a.writeState(out);
        }
    }

    private static void writeCounted(DataOutputStream out, ActorVector list, boolean withLevel, boolean inTiles)
            throws IOException {
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            writeEntry(out, list.at(i), withLevel, inTiles, true, true);
            list.at(i).writeState(out);
        }
    }

    // kind u8, [level s8], [x, y s16: pixels, or the tile when inTiles], [vx, vy s16]
    private static void writeEntry(DataOutputStream out, Actor a, boolean withLevel, boolean inTiles, boolean withPos,
                                   boolean withVel) throws IOException {
        out.writeByte(a.kind);
        if (withLevel) {
            out.writeByte(a.level);
        }
        if (withPos) {
            // writeShort keeps only the low 16 bits, so a value must fit in -32768..32767.
            out.writeShort(inTiles ? a.bounds.left >> 4 : a.bounds.left);
            out.writeShort(inTiles ? a.bounds.top >> 4 : a.bounds.top);
        }
        if (withVel) {
            out.writeShort(a.motion != null ? a.motion.vx : 0);
            out.writeShort(a.motion != null ? a.motion.vy : 0);
        }
    }

    // the counterpart of writeEntry: an array left null is not in the record
    static void readEntry(ByteBuffer in, int[] kind, int[] level, int[] pos, int[] vel) {
        kind[0] = in.readUnsignedByte();
        if (level != null) {
            // The cast restores the sign of the s8 level: 0xFF reads back as -1.
            level[0] = (byte) in.readUnsignedByte();
        }
        if (pos != null) {
            pos[0] = in.readShort();
            pos[1] = in.readShort();
        }
        if (vel != null) {
            vel[0] = in.readShort();
            vel[1] = in.readShort();
        }
    }

    // the state of the actors LevelMap.buildStage re-created into list, in the same order
    final void readList(ByteBuffer in, Vector list, boolean positioned) {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // list must already hold at least count actors in the saved order; otherwise elementAt
            // throws ArrayIndexOutOfBoundsException.
            Actor a = (Actor) list.elementAt(i);
            if (positioned) {
                // Java evaluates arguments left to right, so x is read before y.
                a.setPosition(in.readShort(), in.readShort());
            }
            a.readState(in);
        }
    }

    // after a restore: moving actors stand where they were saved
    final void finishRestore() {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = actors.at(i);
            if (a.motion != null) {
                // Puts each mover back at the position save stored in motion.previous.
                a.setPosition(a.motion.previous.left, a.motion.previous.top);
            }
            // Every actor is marked for redrawing after the restore.
            a.addFlags(0x0002);
        }
        dirty = true;
    }
}
