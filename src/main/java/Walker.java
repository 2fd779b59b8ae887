/*
 * Actor that moves one step per update toward targetX and targetY while state[3] is 100, closing
 * the x gap before the y gap. Each step sets the phase and axis, tries a move at speed 8 and snaps
 * to the target if the move passed it. On arrival, or after four failed moves, it stands, turns
 * back to returnPhase and drops its share of Actor.pendingMoves. Painting picks a horizontal flip
 * from state[16] when present, else from status 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor that walks toward a target position.
 */
public final class Walker extends Actor {
    /** Frame lookup per state. */
    public static final short[][] frameTable = {
            {0},
            {1},
            {0},
            {3},
            {4},
            {5}, {6}, {7}, {8},
            {10}, {11}, {12}, {13}, {14}, {15},
    };

    public byte walkDirection = 0;

    /** Step toward the target position. */
    public final void stepTowardTarget() {
        walkDirection = 1;

        // X is closed first: from (10, 5) to (20, 40) the walker goes in direction 1 until x is
        // 20, then direction 3 until y is 40.
        if (state[8] < targetX) {
            walkDirection = 1;
        } else if (state[8] > targetX) {
            walkDirection = 0;
        } else if (state[9] < targetY) {
            walkDirection = 3;
        } else if (state[9] > targetY) {
            walkDirection = 2;
        }

        // The phase is set again only when the direction changes, so an unchanged walk does not
        // restart it.
        if (walkDirection != state[15]) {
            setPhase((short) walkDirection);
        }

        direction = toAxis((short) walkDirection);
        applyDirection();

        stats[1] = 8;
        // A refused move adds to stuckCount; four refusals end the walk even if the target was not
        // reached.
        if (!tryMove(state[15], 0, 0)) {
            stuckCount++;
        }

        // Clamp to overshoot
        switch (state[15]) {
            case 0:
                if (tryX < targetX) state[8] = targetX;
                break;
            case 1:
                if (tryX > targetX) state[8] = targetX;
                break;
            case 2:
                if (tryY < targetY) state[9] = targetY;
                break;
            case 3:
                if (tryY > targetY) state[9] = targetY;
                break;
        }

        // Check if arrived or stuck too long
        if (stuckCount >= 4 || (state[8] == targetX && state[9] == targetY)) {
            // Stand and face the original direction again
            changeState((short) 0);
            setPhase(returnPhase);
            direction = toAxis(returnPhase);
            applyDirection();

            // Status 2048 marks a pending move; clearing it with the decrement keeps
            // Actor.pendingMoves from dropping twice for one walker.
            if (hasStatus(2048)) {
                clearStatus(2048);
                Actor.pendingMoves--;
            }
        }
    }

    public final boolean isActive() { return false; }
    public final boolean isBlocked() { return false; }

    public final boolean updateState() {
        // On the ground, a nonzero frame step replaces the speed in stats[1], but stepTowardTarget
        // sets it back to 8.
        if (isOnGround() && getFrameStep() != 0) {
            stats[1] = (short) getFrameStep();
        }

        // A true tryRegister skips the walk for this update.
        if (tryRegister()) return false;

        switch (state[3]) {
            case 100:
                stepTowardTarget();
                break;
        }

        return false;
    }

    public final void onStateUpdate() {
        if (state[3] == 100) {
            // Walking uses frame entry 1
            super.setFrame(frameTable[1][0]);
        } else {
            super.setFrame(frameTable[state[3]][0]);
        }
    }

    public final boolean canInteract(Actor actor, int range) { return false; }

    public final void onStateSet() {
        stats = new short[14];
        stats[1] = (short) getActionSpeed();

        // State arrays longer than 16 keep the facing in state[16]: 0 when status 1 is set, else
        // 1; paint flips when it is 0.
        if (state.length > 16) {
            if (hasStatus(1)) {
                state[16] = 0;
            } else {
                state[16] = 1;
            }
        }
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        Animation anim = getAnimation();
        if (anim == null) return;

        boolean flip;
        final boolean hasFacingFlag = state.length > 16;
        if (hasFacingFlag) flip = state[16] == 0;
        else flip = hasStatus(1);
        anim.drawFrame(g, state[7], offsetBuffer[0],
                scrollX, scrollY, flip);
        // The overlay is drawn 50 pixels above the walker and is left out while status 8192 is
        // set.
        if (!hasStatus(8192)) paintOverlay(g, scrollX, scrollY - 50);
    }

    public final byte[][] getBlockData() { return null; }
}
