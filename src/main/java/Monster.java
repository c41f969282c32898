/*
 * Monster behaviour that moves between wandering, fleeing and chasing depending on how far the
 * player is, and saves and restores that state. updateAgainst is called each frame: it measures
 * the offset to the player, and every decideDelay ticks it may take a new step and switch mode.
 * setMode sets new delays and takes one step at once, and the step helpers pick a direction and
 * hand it to turnTo. The clock and random source come from the shared world.
 */
import java.io.DataOutputStream;
import java.io.IOException;

class Monster extends Actor {
    private int decideTick;  // Elapsed timer for decision making
    private int stepTick;    // Elapsed timer for movement
    private short stepDelay;
    private short decideDelay;
    /**
     * Offset from this monster's centre to the player's centre, recomputed on every update.
     */
    private short targetDx;
    private short targetDy;
    private short slowStep;
    private short stepSize;
    private boolean timid;
    private byte mode; // 0=wander, 1=run away, 2=chase
    Monster(int kind, int initialLevel, int x, int y, int vx, int vy, ShortPoint start, ConflictResolver world, int packed0, int packed1, int flags, int initX, int initY, int targetX, int targetY, int direction) {
        super(kind, initialLevel, x, y, vx, vy, start, world, packed0, packed1, flags, initX, initY, targetX, targetY, direction);
        stepTick = world.clock.total(false);
        // 10000 is beyond every distance threshold, so nothing near the monster can set off a mode
        // change before the first real measurement.
        targetDy = targetDx = 10000;
        decideTick = world.clock.total(false);
        stepSize = (short)Util.manhattan(vx, vy);
        // Wandering uses 70% of full speed; for example, with a speed of 3 and 4 the step size is
        // 7 and slowStep is 490 / 100 = 4.
        slowStep = (short)((stepSize * 70) / 100);
        mode = 0;
        // The first decision interval is 15 to 20 ticks.
        decideDelay = (short)(15 + world.random.nextInt(6));
        stepDelay = 0;
        timid = false;
    }

    private void turnTo(int dirX, int dirY, int speed) {
        // When the current velocity points along neither wanted axis, a waypoint keyed by dirX +
        // dirY is queued; otherwise the new velocity is set at once.
        if (UiStyles.signOf(motion.vx) != dirX && UiStyles.signOf(motion.vy) != dirY) {
            addWaypoint(dirX + dirY, 0, true);

        } else {
            clearWaypoints();
            setVelocityQuietly(dirX * speed, dirY * speed, false);
        }
    }

    private void wanderStep() {
        // Up, down, left or right, each equally likely, at the slower speed.
        int index = world.random.nextInt(4);
        int[][] directions = {{0,-1},{0,1},{-1,0},{1,0}};
        turnTo(directions[index][0], directions[index][1], slowStep);
    }

    private void fleeStep() {
        int index = 0;
        int[][] directions = {{0,-1},{0,1},{-1,0},{1,0}};
        int i = 0;
        // Pick random directions until one does not point toward the target
        while (i < 4) {
            index = i + world.random.nextInt(4 - i);
            if ((targetDx != 0 && UiStyles.signOf(targetDx) == directions[index][0]) 
            || (targetDy != 0 && UiStyles.signOf(targetDy) == directions[index][1])) {
                if (index > i) {
                    int[] temp = directions[i];
                    directions[i] = directions[index];
                    directions[index] = temp;
                }
                i++;
            } else {
                break;
            }
        }
        turnTo(directions[index][0], directions[index][1], stepSize);
    }

    private void chaseTarget() {
        int mx = UiStyles.signOf(motion.vx);
        int my = UiStyles.signOf(motion.vy);
        int tx = UiStyles.signOf(targetDx);
        int ty = UiStyles.signOf(targetDy);

        int cx = 0;
        int cy = 0;
        // One axis is chased at a time: x when there is an x offset and either no y offset or a
        // coin flip gives 0, otherwise y.
        if (targetDx != 0 && (targetDy == 0 || world.random.nextInt(2) <= 0)) {
            cx = tx;

        } else {
            cy = ty;
        }
        // If the monster moves along neither chosen component and heads away from the player on an
        // axis, its velocity is reversed first, so turnTo sees the reversed direction.
        if (mx != cx && my != cy && (mx == -tx || my == -ty)) {
            setVelocityQuietly(-motion.vx, -motion.vy, false);
        }
        turnTo(cx, cy, stepSize);
    }

    /**
     * Each case sets the next decision delay, takes one step at once, and sets how long until the
     * next step; stepTick is not reset here.
     */
    private void setMode(int mode) {
        this.mode = (byte)mode;
        switch (this.mode) {
            case 0:
                decideDelay = (short)(15 + world.random.nextInt(6));
                wanderStep();
                stepDelay = (short)(1000 + world.random.nextInt(2001));
                break;
            case 1:
                decideDelay = (short)(10 + world.random.nextInt(6));
                fleeStep();
                stepDelay = (short)(500 + world.random.nextInt(501));
                break;
            case 2:
                decideDelay = (short)(10 + world.random.nextInt(6));
                chaseTarget();
                stepDelay = (short)(500 + world.random.nextInt(501));
                break;
        }
    }

    final void updateAgainst(Actor player) {
        super.think();
        targetDx = (short)(player.bounds.centerX() - bounds.centerX());
        targetDy = (short)(player.bounds.centerY() - bounds.centerY());
        // Animation advances only while the monster is moving.
        if (isMoving()) {
            updateAnimation(true);
        }
        if (world.clock.hasAtLeast(decideTick, decideDelay)) {
            decideTick = world.clock.total(false);
            switch (mode) {
                case 0:
                    if (world.clock.hasAtLeast(stepTick, stepDelay)) {
                        stepTick = world.clock.total(false);
                        wanderStep();
                        stepDelay = (short)(1000 + world.random.nextInt(2001));
                    }
                    // The monster engages only when the player is within 58 on both axes, but it
                    // gives up only beyond 72 on either axis. This gap keeps it from flipping
                    // between modes at the boundary; a player 60 away does not start a chase, yet
                    // a monster already chasing keeps going.
                    if (Math.abs(targetDx) < 58 && Math.abs(targetDy) < 58) {
                        setMode(timid ? 1 : 2);
                    }
                    break;
                case 1:
                    if (world.clock.hasAtLeast(stepTick, stepDelay)) {
                        stepTick = world.clock.total(false);
                        fleeStep();
                        stepDelay = (short)(500 + world.random.nextInt(501));
                    }
                    if (Math.abs(targetDx) > 72 || Math.abs(targetDy) > 72) {
                        setMode(0);
                    }
                    break;
                case 2:
                    if (world.clock.hasAtLeast(stepTick, stepDelay)) {
                        stepTick = world.clock.total(false);
                        chaseTarget();
                        stepDelay = (short)(500 + world.random.nextInt(501));
                    }
                    if (Math.abs(targetDx) > 72 || Math.abs(targetDy) > 72) {
                        setMode(0);
                    }
                    break;
            }
        }
    }

    final boolean isPassable(int dx, int dy) {
        if (mode == 1) {
            // While fleeing, only the exact direction pair (dx, dy) that matches the signs of the
            // target offset is refused.
            return UiStyles.signOf(targetDx) != dx || UiStyles.signOf(targetDy) != dy;
        }
        if (mode == 2) {
            // While chasing, a direction is allowed only if one of its nonzero axes points toward
            // the player.
            return (targetDx != 0 && UiStyles.signOf(targetDx) == dx) || (targetDy != 0 && UiStyles.signOf(targetDy) == dy);
        }
        return true;
    }

    /**
     * Fields are read in the same order writeState writes them, so both methods must change
     * together.
     */
    final void readState(ByteBuffer reader) {
        super.readState(reader);
        stepTick = reader.readInt();
        stepDelay = reader.readShort();
        targetDx = reader.readShort();
        targetDy = reader.readShort();
        // Read unsigned; mode values 0 to 2 fit in one byte either way.
        mode = (byte)reader.readUnsignedByte();
        decideTick = reader.readInt();
        decideDelay = reader.readShort();
        stepSize = reader.readShort();
        slowStep = reader.readShort();
        timid = reader.readUnsignedByte() != 0;
    }

    final void writeState(DataOutputStream output) throws IOException {
        super.writeState(output);
        output.writeInt(stepTick);
        output.writeShort(stepDelay);
        output.writeShort(targetDx);
        output.writeShort(targetDy);
        output.writeByte(mode);
        output.writeInt(decideTick);
        output.writeShort(decideDelay);
        output.writeShort(stepSize);
        output.writeShort(slowStep);
        output.writeByte(timid ? 1 : 0);
    }
}
