/*
 * A companion actor that follows the player, chases enemies, collects pickups from the shared
 * instances list and attacks, driven once per frame by updateState. Each frame chooseTarget sets
 * mode, target and targetKind, and updateState then dispatches on state[3] to a handler that moves
 * to another state through changeState. changeState filters transitions: at 10 health or less, or
 * when aggressive is false, only the follow, non-enemy chase, collect, wait and return states
 * pass, and state 4 needs a weaponSlot and costs the player 20 mana. applyBuff and removeBuff
 * change stats slots, weaponSlot and the static statusFlags, and those flags decide how far the
 * attack chain of states 5, 6 and 7 goes. onStateSet builds stats from the species in state[17],
 * and cloneTemplate makes new instances from templates keyed by stats[17].
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster2
        extends Actor {
    /**
     * Indexed by state[3]. onStateUpdate passes the entry to setFrame on every changeState, so it
     * needs an entry for each state from 0 to 17.
     */
    public static final short[] stateDurations = new short[]{0, 0, 2, 18, 45, 5, 6, 7, 11, 12, 13, 14, 15, 22, 23, 24, 44, 0};
    /**
     * Static list shared by every instance and holding Projectile2 objects. updateState drops
     * entries with status 8192, chooseTarget picks pickups from it, and state 3 applies one to the
     * player and removes it.
     */
    public static Vector instances = new Vector();
    /**
     * Static, so the last onStateSet call sets it for every instance. updateChase uses it as the
     * length of the velocity vector.
     */
    public static int moveSpeed = 7;
    /**
     * One entry per buff id, matching the 22 entries of buffType and buffLevel.
     */
    public final boolean[] buffActive;
    /**
     * cloneTemplate scans this for the first element whose stats[17] matches.
     */
    public static Hashtable templates = new Hashtable(7);
    /**
     * Static, so the bits are shared by all instances. Type-0 buffs set bit 1 (level 0) or bit 2
     * (level 1), and the attack chain tests those two bits through hasFlag.
     */
    public static short statusFlags;
    /**
     * Indexed by buff type, from 0 to 8. Types 3 and 8 are false, so only one buff of each of
     * those types stays active at a time.
     */
    private static final boolean[] stackableBuffs = new boolean[]{true, true, true, false, true, true, true, true, false};
    /**
     * Attack chain step. The value -1 leads to state 5 and phase 0, phase 0 leads to 6 or 7, phase
     * 1 leads to 7, and phase 2 ends in state 17 or 1.
     */
    private byte attackPhase;
    /**
     * 0 means the player, 1 an enemy actor and 2 a pickup. It picks the stopping radius in
     * updateChase and where a finished chase leads.
     */
    private byte targetKind;
    public boolean attached = false;
    private boolean hasAttacked;
    public int petId;
    public int velX;
    public int velY;
    /**
     * Set anew each frame by chooseTarget: -1 when nothing applies, 0 for a pickup, 1 when 300 or
     * more from the player, 2 for an enemy and 4 when 50 or more away. The handlers read the value
     * 3 to enter state 4.
     */
    public byte mode;
    public static boolean aggressive = true;
    /**
     * Parallel to buffLevel and indexed by buff id. For example, buff 14 has type 3 and level 2,
     * so applyBuff sets weaponSlot to 2 and updateCarry enters state 10.
     */
    public static final int[] buffType = new int[]{0, 0, 1, 1, 2, 7, 3, 3, 4, 4, 5, 5, 6, 6, 3, 3, 8, 8, 8, 8, 8, 8};
    public static final int[] buffLevel = new int[]{0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 0, 1, 2, 3, 4, 5};
    /**
     * The value -1 means no type-3 buff is active. Otherwise it holds that buff's level, from 0 to
     * 3, and updateCarry picks state 8 plus this value, which falls in states 8 to 11.
     */
    public short weaponSlot;
    private Actor target;
    /**
     * The point that updateChase steers toward and that distanceToTarget measures to. It is reset
     * to 0,0 on arrival.
     */
    public int aimX;
    public int aimY;

    /**
     * Sizes stats at 38 slots; slots from 27 to 36 hold buff and bonus values.
     */
    public Monster2() {
        this.buffActive = new boolean[22];
        this.weaponSlot = -1;
        this.stats = new short[38];
        this.velX = this.velY = 0;
        this.aimX = this.aimY = 0;
    }

    public final boolean isBlocked() {
        return false;
    }

    public final boolean isActive() {
        // Counts as an active combatant only above 9 health and while following, chasing,
        // collecting or returning.
        if (this.stats[2] >= 10 && (this.state[3] == 1 || this.state[3] == 2 || this.state[3] == 3 || this.state[3] == 17)) {
            return true;
        }
        return false;
    }

    /**
     * Tests bits of the static statusFlags, so a buff applied to one instance affects every
     * instance.
     */
    private final boolean hasFlag(int flag) {
        if ((statusFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private final void addFlag(int flag) {
        statusFlags = (short) (statusFlags | flag);
    }

    private final void clearFlag(int flag) {
        // flag ^ 0xFFFFFFFF is the bitwise complement of flag, so only the bits of flag are cleared.
        statusFlags = (short) (statusFlags & (flag ^ 0xFFFFFFFF));
    }

    public final void applyBuff(int buffId) {
        this.buffActive[buffId] = true;
        // For a type whose stackableBuffs entry is false, turning on this buff turns off its
        // siblings and adds each sibling's itemStats value back to the player's stats[33].
        if (!stackableBuffs[buffType[buffId]]) {
            for (int other = 0; other < 22; ++other) {
                if (buffType[other] != buffType[buffId] || other == buffId || !this.buffActive[other]) continue;
                this.buffActive[other] = false;
                Game.player.stats[33] = (short) (Game.player.stats[33] + DataTables.helperSkillData[40 + other][6]);
            }
        }
        // Every effect below is undone by the matching case in removeBuff, so the amounts in the
        // two methods must stay equal.
        int level = buffLevel[buffId];
        switch (buffType[buffId]) {
            case 0: {
                // Type-0 buffs are ids 0 and 1, with levels 0 and 1, giving bits 1 and 2.
                this.addFlag(1 << level);
                break;
            }
            case 1: {
                // Adds 3, or 5 at level 1, to stats[27].
                this.stats[27] = (short) (this.stats[27] + (3 + 2 * level));
                break;
            }
            case 2: {
                // Sets stats[35], the health percentage that checkHealthThreat compares against;
                // buff 4 at level 0 gives 50.
                this.stats[35] = (short) (50 + 30 * level);
                break;
            }
            case 3: {
                this.weaponSlot = (short) level;
                break;
            }
            case 4: {
                // stats[28] is added to the action speed in changeState and to the player's
                // statValues[7] in applyEquipBonus. Level 1 adds 2.
                this.stats[28] = (short) (this.stats[28] + (1 + level));
                break;
            }
            case 5: {
                // A percentage bonus to stats[7]. recomputeStats applies it at once, so level 1
                // (15%) turns 40 into 46, and then the player's stats are recalculated.
                this.stats[29] = (short) (this.stats[29] + (10 + 5 * level));
                this.recomputeStats();
                Game.player.recalculateStats((byte) 5);
                break;
            }
            case 6: {
                // A percentage bonus to stats[6], which recomputeStats applies at once in the same
                // way.
                this.stats[31] = (short) (this.stats[31] + (5 + 5 * level));
                this.recomputeStats();
                Game.player.recalculateStats((byte) 5);
                break;
            }
            case 7: {
                this.stats[32] = (short) (100 + 100 * level);
                break;
            }
            case 8: {
                // Type-8 buffs are ids 16 to 21, with levels 0 to 5, and read row 40 plus the buff
                // id of both tables. stats[36] is set only when stats[33] becomes 1: level 4 gives
                // 20 and level 5 gives 50, while lower levels give negative values, such as -100
                // at level 0.
                this.stats[33] = DataTables.helperSkillEffects[40 + buffId][0];
                this.stats[34] = DataTables.helperSkillData[40 + buffId][10];
                if (this.stats[33] != 1) break;
                this.stats[36] = (short) (20 + 30 * (level - 4));
            }
        }
    }

    /**
     * Subtracts additive bonuses and resets the set values to defaults. Unlike applyBuff, it does
     * not touch sibling buffs or the player's stats[33].
     */
    public final void removeBuff(int buffId) {
        this.buffActive[buffId] = false;
        int level = buffLevel[buffId];
        switch (buffType[buffId]) {
            case 0: {
                this.clearFlag(1 << level);
                break;
            }
            case 1: {
                this.stats[27] = (short) (this.stats[27] - (3 + 2 * level));
                break;
            }
            case 2: {
                // At -100 the check in checkHealthThreat fires only when the player's health is at
                // or below minus its maximum.
                this.stats[35] = -100;
                break;
            }
            case 3: {
                this.weaponSlot = -1;
                break;
            }
            case 4: {
                this.stats[28] = (short) (this.stats[28] - (1 + level));
                break;
            }
            case 5: {
                this.stats[29] = (short) (this.stats[29] - (10 + 5 * level));
                this.recomputeStats();
                Game.player.recalculateStats((byte) 5);
                break;
            }
            case 6: {
                this.stats[31] = (short) (this.stats[31] - (5 + 5 * level));
                this.recomputeStats();
                Game.player.recalculateStats((byte) 5);
                break;
            }
            case 7: {
                this.stats[32] = 0;
                break;
            }
            case 8: {
                // stats[36] is cleared only when it was set by a type-8 buff with stats[33] equal
                // to 1.
                if (this.stats[33] == 1) {
                    this.stats[36] = 0;
                }
                this.stats[33] = -1;
                this.stats[34] = 0;
            }
        }
    }

    /**
     * Finds the template whose stats[17] equals equipType and returns a new instance built
     * from a copy of its state. Returns null if no template matches.
     */
    public static final Monster2 cloneTemplate(int equipType) {
        Enumeration enumeration = templates.elements();
        while (enumeration.hasMoreElements()) {
            Monster2 template = (Monster2) enumeration.nextElement();
            // Hashtable enumeration order is unspecified, so when several templates share a
            // stats[17] value, any one of them may be cloned.
            if (template.stats[17] != equipType) continue;
            Monster2 copy = new Monster2();
            // Giving the copy its own state array keeps the copy's state changes out of the
            // template. stats comes fresh from the constructor.
            copy.state = new short[template.state.length];
            System.arraycopy(template.state, 0, copy.state, 0, template.state.length);
            copy.init(copy.state);
            return copy;
        }
        return null;
    }

    private void checkHealthThreat() {
        // Asks the player to recover once health drops to the percentage set in stats[35]
        if (Game.player.stats[2] <= this.stats[35] * Game.player.stats[3] / 100) {
            // With stats[35] at 50 and a player maximum of 200, this fires at 100 health or less,
            // on every frame that the condition holds.
            Game.player.useItemOfKind((byte) 0);
        }
    }

    public final boolean updateState() {
        int n;
        // Clears finished pickups from the shared list and skips null entries.
        for (n = 0; n < instances.size(); ++n) {
            Projectile2 pickup;
            if ((pickup = (Projectile2) instances.elementAt(n)) == null || !pickup.hasStatus(8192)) continue;
            instances.removeElementAt(n);
        }
        // Runs before the visibility and dying checks, so it applies even when this instance is
        // hidden.
        this.checkHealthThreat();
        if (!this.hasStatus(16) || this.hasStatus(8192) || Game.player.dying) {
            return false;
        }
        // Levelling is driven by the player's mount, when its stats[15] reaches its stats[16].
        if (Game.player.mount.stats[15] >= Game.player.mount.stats[16]) {
            this.levelUp();
        }
        // Runs before the dispatch, so the handlers see this frame's mode, target and targetKind.
        this.chooseTarget();
        if (this.isOnGround()) {
            this.moveByFrameStep();
        }
        switch (this.state[3]) {
            case 1: {
                this.updateFollow();
                break;
            }
            case 2: {
                this.updateChase();
                break;
            }
            case 3: {
                // The collect state waits for the animation to finish. It then applies the first
                // reachable pickup to the player, removes it and returns to following.
                if (!this.isIdle()) break;
                for (n = 0; n < instances.size(); ++n) {
                    Projectile2 pickup;
                    if ((pickup = (Projectile2) instances.elementAt(n)) == null) continue;
                    if (pickup.hasStatus(8192)) {
                        instances.removeElementAt(n);
                        continue;
                    }
                    if (!pickup.isReachableBy(this)) continue;
                    pickup.applyEffect(Game.player);
                    instances.removeElementAt(n);
                    break;
                }
                // Clearing the aim point makes the next chase compute a fresh heading.
                this.aimX = this.aimY = 0;
                this.changeState((short) 1);
                break;
            }
            case 4: {
                this.updateCarry();
                break;
            }
            case 17: {
                this.updateReturn();
                break;
            }
            case 5: 
            case 6: 
            case 7: {
                this.onMove();
                break;
            }
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: {
                this.updateAttack();
                break;
            }
            case 16: {
                this.updateWait();
                break;
            }
            case 13: 
            case 14: 
            case 15: {
                this.onDeath();
            }
        }
        // Advances offsetBuffer[1] by one frame length only when attackNearby landed no hit this
        // frame.
        if (this.isOnGround() && !this.hasAttacked) {
            this.offsetBuffer[1] = (short) (this.offsetBuffer[1] + this.getFrameLength());
        }
        return false;
    }

    /**
     * Mode 4 falls through into cases 0 and 2 on purpose: it retargets the player and then
     * chases.
     */
    private void updateFollow() {
        switch (this.mode) {
            case 4: {
                this.target = Game.player;
                this.targetKind = 0;
            }
            case 0:
            case 2: {
                this.changeState((short) 2);
                break;
            }
            case 3: {
                this.changeState((short) 4);
                break;
            }
            // When 300 or more from the player, this moves to a fixed offset from the player (15
            // on x, -2 on y), copies the player's facing and waits in state 16.
            case 1: {
                this.setPosition((short) (Game.player.state[8] + 15), (short) (Game.player.state[9] - 2));
                this.direction = Game.player.state[16];
                this.facing = this.toBit(this.direction);
                if (this.state[15] != this.facing) {
                    this.onStart();
                    this.applyFacing();
                }
                this.changeState((short) 16);
            }
        }
    }

    private void updateChase() {
        // Moves by the velocity from the previous frame, and the distance check below still uses
        // the previous aim point.
        this.state[8] = (short) (this.state[8] + this.velX);
        this.state[9] = (short) (this.state[9] + this.velY);
        // The stopping radius is 30 for the player, 25 for an enemy and 6 for a pickup. For
        // example, an enemy aim point 20 away stops the chase.
        if (this.distanceToTarget() < (this.targetKind == 0 ? 30 : this.targetKind == 1 ? 25 : 6)) {
            this.velX = 0;
            this.velY = 0;
            this.aimY = 0;
            this.aimX = 0;
            switch (this.targetKind) {
                case 0: {
                    this.changeState((short) 1);
                    break;
                }
                case 1: {
                    // With only bit 2 set, successive arrivals run state 5, then 7, then 17. With
                    // both bits set, they run 5, 6, 7, then 17.
                    switch (this.attackPhase) {
                        case 0: {
                            if (this.hasFlag(1)) {
                                this.attackPhase = 1;
                                this.changeState((short) 6);
                                break;
                            }
                            if (this.hasFlag(2)) {
                                this.attackPhase = 2;
                                this.changeState((short) 7);
                                break;
                            }
                            this.attackPhase = -1;
                            this.changeState((short) 17);
                            break;
                        }
                        case 1: {
                            if (this.hasFlag(2)) {
                                this.attackPhase = 2;
                                this.changeState((short) 7);
                                break;
                            }
                            this.attackPhase = -1;
                            this.changeState((short) 17);
                            break;
                        }
                        case 2: {
                            this.attackPhase = -1;
                            this.changeState((short) 17);
                            break;
                        }
                        case -1: {
                            this.attackPhase = 0;
                            this.changeState((short) 5);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // With pickups pending, it enters collect. Otherwise it falls back to the
                    // player without changing state, and the next chooseTarget decides.
                    if (instances.size() != 0) {
                        this.changeState((short) 3);
                        break;
                    }
                    this.targetKind = 0;
                    this.target = Game.player;
                    this.mode = 4;
                }
            }
            return;
        }
        if (this.target instanceof Monster) {
            // For a Monster, groundY is used as the aim point instead of the current y.
            this.aimX = this.target.state[8] - 5;
            this.aimY = ((Monster) this.target).groundY;
        } else {
            this.aimX = this.target.state[8] - 5;
            this.aimY = this.target.state[9];
        }
        // Steers toward the aim point: the angle is split by cosine and sine into a velocity of
        // length moveSpeed, which is applied at the start of the next chase frame.
        int angle = Collision.angleTo(this.aimX - this.state[8], this.aimY - this.state[9]);
        this.velX = Collision.scaleCos(moveSpeed, angle);
        this.velY = Collision.scaleSin(moveSpeed, angle);
        // state[16] is 0 when moving toward smaller x, and paint draws that facing flipped.
        if (this.velX < 0) {
            this.state[16] = 0;
        } else {
            this.state[16] = 1;
        }
        this.facing = this.toBit(this.state[16]);
        // onStart and applyFacing run only when the facing bit actually changed.
        if (this.state[15] != this.facing) {
            this.onStart();
            this.applyFacing();
        }
        switch (this.mode) {
            case 3: {
                this.changeState((short) 4);
            }
        }
    }

    /**
     * Weapon states 8 to 12 swing, and they move at stats[1] until the animation ends.
     */
    private void updateAttack() {
        this.attackNearby();
        this.tryMove(this.state[15], this.stats[1], this.stats[1]);
        if (this.isIdle()) {
            this.changeState((short) 1);
        }
    }

    /**
     * Handles attack states 5 to 7. When the animation ends, it either continues the chain,
     * returns to the player, or chases again if the enemy moved off.
     */
    public final void onMove() {
        this.attackNearby();
        if (this.isIdle()) {
            if (this.target instanceof PlayerCharacter) {
                this.changeState((short) 1);
                this.mode = 4;
                this.targetKind = 0;
            } else if (this.target.hasStatus(8192)) {
                this.mode = 4;
                this.targetKind = 0;
                this.target = Game.player;
            } else {
                int dx = this.state[8] - this.aimX;
                int dy = this.state[9] - this.aimY;
                // Continues the chain only while within 9 of the aim point. Farther away, it
                // chases the enemy again.
                if (Collision.sqrt(dx * dx + dy * dy) <= 9) {
                    switch (this.attackPhase) {
                        case 0: {
                            if (this.hasFlag(1)) {
                                this.attackPhase = 1;
                                this.changeState((short) 6);
                                break;
                            }
                            if (this.hasFlag(2)) {
                                this.attackPhase = 2;
                                this.changeState((short) 7);
                                break;
                            }
                            // Here phase 0 leads back to follow (state 1), unlike updateChase,
                            // where the end of the chain leads to state 17.
                            this.attackPhase = 0;
                            this.changeState((short) 1);
                            break;
                        }
                        case 1: {
                            if (this.hasFlag(2)) {
                                this.attackPhase = 2;
                                this.changeState((short) 7);
                                break;
                            }
                            this.attackPhase = 0;
                            this.changeState((short) 1);
                            break;
                        }
                        case 2: {
                            this.attackPhase = 0;
                            this.changeState((short) 1);
                        }
                    }
                } else {
                    this.mode = 2;
                    this.targetKind = 1;
                    this.changeState((short) 2);
                }
            }
        }
        // Runs after the idle handling, so mode 3 or 1 overrides any state chosen above in the
        // same frame.
        switch (this.mode) {
            case 3: {
                this.changeState((short) 4);
                break;
            }
            case 1: {
                this.changeState((short) 16);
            }
        }
        this.tryMove(this.state[15], this.stats[1], this.stats[1]);
    }

    private void updateWait() {
        // Wait state 16 lasts until the animation ends and then hands back to follow, which
        // re-evaluates the mode.
        if (this.isIdle()) {
            this.changeState((short) 1);
        }
    }

    public final void updateCarry() {
        if (this.isIdle()) {
            this.setPosition((short) (Game.player.state[8] + 15), (short) (Game.player.state[9] - 2));
            // The carry state maps to states 8 + weaponSlot. changeState refuses state 4 when
            // weaponSlot is -1, but the weapon buff may be removed during the carry: then follow.
            this.changeState((short) (this.weaponSlot == -1 ? 1 : 8 + this.weaponSlot));
            this.direction = Game.player.state[16];
            this.facing = this.toBit(this.direction);
            if (this.state[15] != this.facing) {
                this.onStart();
                this.applyFacing();
            }
        }
    }

    public final void onDeath() {
        // States 13 to 15, the range that attackNearby gives struck actors as 13 plus
        // getHitReaction, hold until the animation ends and then return to follow.
        if (this.isIdle()) {
            this.changeState((short) 1);
        }
    }

    private void updateReturn() {
        if (this.isIdle()) {
            // Return state 17: when a Monster target is gone, it goes back to following the
            // player; otherwise it chases again.
            if (this.target instanceof Monster && this.target.hasStatus(8192)) {
                this.changeState((short) 1);
                this.mode = 4;
                this.targetKind = 0;
            } else {
                this.changeState((short) 2);
            }
        }
        switch (this.mode) {
            case 1: {
                this.setPosition((short) (Game.player.state[8] + 15), (short) (Game.player.state[9] - 2));
                this.direction = Game.player.state[16];
                this.facing = this.toBit(this.direction);
                if (this.state[15] != this.facing) {
                    this.onStart();
                    this.applyFacing();
                }
                this.changeState((short) 16);
                break;
            }
            case 3: {
                this.changeState((short) 4);
                break;
            }
        }
    }

    /**
     * Draws nothing while the actor is hidden, marked 8192, or the player is dying, which are the
     * same conditions under which updateState does nothing.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (!this.hasStatus(16) || this.hasStatus(8192) || Game.player.dying) {
            return;
        }
        Animation animation = this.getAnimation();
        if (animation == null) {
            return;
        }
        animation.drawFrame(graphics, this.state[7], this.offsetBuffer[0], x, y, this.state[16] == 0);
        if (!this.hasStatus(8192)) {
            // The overlay is drawn 50 pixels above the anchor point.
            this.paintOverlay(graphics, x, y - 50);
        }
    }

    public final void onStateUpdate() {
        super.setFrame(stateDurations[this.state[3]]);
    }

    /**
     * Reads the species row from stats[14]: an empty row gives -1, a row of five entries gives 5,
     * and any other row gives its first entry. onStateSet stores the result in stats[17], the key
     * that cloneTemplate matches.
     */
    public final short getEquipType() {
        if (DataTables.speciesLinks[this.stats[14]].length == 0) {
            return -1;
        }
        if (DataTables.speciesLinks[this.stats[14]].length == 5) {
            return 5;
        }
        return DataTables.speciesLinks[this.stats[14]][0];
    }

    /**
     * Each stat follows a cubic in the level. For example, with coefficients (0,100,0,0) at
     * level 3, the value is 3*3*100/100 = 9.
     */
    private void recomputeStats() {
        int count;
        short level = this.stats[0];
        short[] curveValues = new short[4];
        count = 0;
        // Only growth curves 1, 4, 5 and 11 feed the monster's stats
        for (int i = 0; i < 12; ++i) {
            if (i != 1 && i != 4 && i != 5 && i != 11) continue;
            short cubic = DataTables.statCurves[this.stats[14]][i][0];
            short quadratic = DataTables.statCurves[this.stats[14]][i][1];
            short linear = DataTables.statCurves[this.stats[14]][i][2];
            short constant = DataTables.statCurves[this.stats[14]][i][3];
            // Each term is divided by 100 separately, so fractions are dropped term by term. For
            // example, level 2 with coefficients (10,50,200,150) gives 0 + 2 + 4 + 1 = 7.
            curveValues[count++] = (short) (level * level * level * cubic / 100 + level * level * quadratic / 100 + level * linear / 100 + constant / 100);
        }
        // Curves are used in order 1, 4, 5 and 11. Maximum health adds the flat stats[30], while
        // stats[6] and stats[7] add the percentages in stats[31] and stats[29]; for example, 40
        // with 10% gives 44.
        this.stats[3] = curveValues[0];
        this.stats[3] = (short) (this.stats[3] + this.stats[30]);
        this.stats[6] = curveValues[1];
        this.stats[6] = (short) (this.stats[6] + this.stats[6] * this.stats[31] / 100);
        this.stats[7] = curveValues[2];
        this.stats[7] = (short) (this.stats[7] + this.stats[7] * this.stats[29] / 100);
        this.stats[16] = curveValues[3];
        this.clampStats();
    }

    public final byte[][] getBlockData() {
        return null;
    }

    public final boolean canInteract(Actor actor, int damage) {
        // Damage is reduced by stats[7], so a hit of 30 against 12 removes 18 health. Health is
        // then held at a minimum of 1, so hits never bring this actor to zero.
        this.addHealth(-(damage - this.stats[7]));
        if (this.stats[2] <= 0) {
            this.stats[2] = 1;
        }
        return false;
    }

    private void attackNearby() {
        // Deals damage only on a hit frame while on the ground, so each swing frame is checked
        // once.
        if (!this.isOnGround() || !this.isHitFrame()) {
            return;
        }
        this.hasAttacked = false;
        // Walks the actors in Game.actorOrder and skips any that is null, not nearby, without
        // block flags, inactive, or not overlapping this actor's box.
        for (int i = 0; i < Game.actorCount; ++i) {
            Actor actor;
            if ((actor = Game.actors[Game.actorOrder[i]]) == null || !this.isNearby(actor) || !actor.hasBlockFlags() || !actor.isActive() || !Collision.intersects(this.getFlippedBox(), actor.getMirroredBox())) continue;
            // Targets in states 4-8 dodge with a third of their usual chance
            if ((actor.state[3] == 4 || actor.state[3] == 5 || actor.state[3] == 6 || actor.state[3] == 7 || actor.state[3] == 8) && Collision.chance(actor.stats[13] / 3, 100) || actor.state[3] != 4 && actor.state[3] != 5 && actor.state[3] != 6 && actor.state[3] != 7 && actor.state[3] != 8 && Collision.chance(actor.stats[13], 100)) {
                // A dodge puts the target in state 9 and deals no damage.
                actor.changeState((short) 9);
                continue;
            }
            // Turns the struck actor to face this actor before its hit reaction starts.
            actor.facing = this.compareBit(actor.state[8], this.state[8]);
            actor.changeState((short) (13 + this.getHitReaction()));
            int hitLevel = Game.animations[this.state[6]].hitPower(this.state[7], this.offsetBuffer[0]);
            // Adds a random share of stats[6] as bonus damage; for example, stats[6] of 50 and a
            // roll of 4 adds 2, for 52 in total.
            int extraDamage = Collision.random(10) * this.stats[6] / 100;
            actor.canInteract(this, this.stats[6] + extraDamage);
            int effectId = Collision.random(5) + 33;
            Effect.spawnStatic(Game.effectSheet, (short) effectId, actor.state[8], actor.state[9], (byte) 1);
            // Only hits with a hit power above 4 shake the screen.
            if (hitLevel > 4) {
                Game.shake(5, 400);
            }
            this.hasAttacked = true;
        }
    }

    public final void onStateSet() {
        int dx;
        if (this.stats == null) {
            this.stats = new short[38];
        }
        // Takes the species from state[17] and starts at level 1 with full health; stats[17] must
        // be set before templates are matched.
        this.stats[14] = this.state[17];
        this.stats[15] = 0;
        this.stats[0] = 1;
        this.stats[17] = this.getEquipType();
        this.recomputeStats();
        this.stats[2] = this.stats[3];
        // Places this actor at a small random offset from the first player and at rest.
        if (Game.players[0] != null) {
            dx = (short) (Collision.random(11) - 5);
            int dy = (short) (Collision.random(11) - 5);
            this.state[8] = (short) (Game.players[0].state[8] + dx);
            this.state[9] = (short) (Game.players[0].state[9] + dy);
            this.velX = this.velY = 0;
        }
        this.state[7] = 1;
        moveSpeed = (short) this.getActionSpeed();
        // A zero action speed falls back to 8 so that the chase still moves.
        moveSpeed = moveSpeed == 0 ? 8 : moveSpeed;
        this.setMode((short) 0);
        this.changeState((short) 1);
    }

    private void chooseTarget() {
        // Priority is: being 300 away from the player, then an enemy in battle, then pickups, then
        // drifting 50 away. With -1, none of the mode switches in the handlers act.
        this.mode = -1;
        if (this.distanceToPlayer() >= 300) {
            this.targetKind = 0;
            this.target = Game.player;
            this.mode = 1;
            return;
        }
        // The first actor in actor order that has block flags and is active becomes the enemy. If
        // there is none, mode stays -1 and the previous target is kept.
        if (Game.player.isInBattleState() && this.stats[2] > 10 && aggressive) {
            for (int i = 0; i < Game.actorCount; ++i) {
                Actor actor;
                if ((actor = Game.actors[Game.actorOrder[i]]) == null || !actor.hasBlockFlags() || !actor.isActive()) continue;
                this.target = actor;
                this.targetKind = 1;
                this.mode = 2;
                return;
            }
        } else {
            if (instances.size() != 0) {
                Projectile2 pickup;
                for (int n = 0; n < instances.size(); ++n) {
                    pickup = (Projectile2) instances.elementAt(n);
                    if (0 != pickup.state[3]) continue;
                    int dx = Game.player.state[8] - pickup.state[8];
                    int dy = Game.player.state[9] - pickup.state[9];
                    // The pickup's distance is measured from the player, not from this actor.
                    if (Collision.sqrt(dx * dx + dy * dy) >= 300) continue;
                    this.target = pickup;
                    this.targetKind = 2;
                    this.mode = 0;
                    return;
                }
                // When pickups exist but none qualify, this returns with mode -1, so the
                // 50-distance check is skipped.
                return;
            }
            if (this.distanceToPlayer() >= 50) {
                this.mode = 4;
            }
        }
    }

    public final void changeState(short newState) {
        // At 10 health or less, or when aggressive is off, only states 1, 2 (unless the target is
        // an enemy), 3, 16 and 17 are accepted. For example, state 5 is refused at 8 health.
        if (this.stats[2] <= 10 || !aggressive) {
            if (newState != 1 && (newState != 2 || this.targetKind == 1) && newState != 3 && newState != 16 && newState != 17) {
                return;
            }
        }
        // Entering state 4 needs a weapon buff and takes 20 mana from the player each time.
        if (newState == 4) {
            if (this.weaponSlot == -1) {
                return;
            }
            Game.player.addMana(-20);
        }
        this.requestedState = newState;
        this.previousState = this.state[3];
        this.lastState = this.state[3];
        this.state[3] = newState;
        this.onStateUpdate();
        // Refreshes stats[1], which tryMove uses as its speed, from the action speed plus the
        // stats[28] buff bonus after every accepted change.
        this.stats[1] = (short) (this.getActionSpeed() + this.stats[28]);
    }

    public final int distanceToPlayer() {
        int dx = this.state[8] - Game.players[0].state[8];
        int dy = this.state[9] - Game.players[0].state[9];
        return Collision.sqrt(dx * dx + dy * dy);
    }

    public final int distanceToTarget() {
        int dx = this.state[8] - this.aimX;
        int dy = this.state[9] - this.aimY;
        return Collision.sqrt(dx * dx + dy * dy);
    }

    /**
     * True for the weapon states 8 to 12 that updateAttack handles.
     */
    public final boolean isSpecialState() {
        if (this.state[3] != 8 && this.state[3] != 9 && this.state[3] != 10 && this.state[3] != 11 && this.state[3] != 12) {
            return false;
        }
        return true;
    }

    public final void levelUp() {
        // Raises the level, resets experience and recomputes maximum stats; current health in
        // stats[2] is left unchanged.
        this.stats[0] = (short) (this.stats[0] + 1);
        this.stats[15] = 0;
        this.recomputeStats();
    }

    /**
     * Adds stats[28] and stats[30] to the player's stat values as flat amounts, and stats[29] and
     * stats[31] as percentages of the player's stats[7] and stats[6]. For example, 15 on 40 adds
     * 6.
     */
    public final void applyEquipBonus(PlayerCharacter player) {
        player.statValues[7] = (short) (player.statValues[7] + this.stats[28]);
        player.statValues[5] = (short) (player.statValues[5] + this.stats[29] * player.stats[7] / 100);
        player.statValues[1] = (short) (player.statValues[1] + this.stats[30]);
        player.statValues[4] = (short) (player.statValues[4] + this.stats[31] * player.stats[6] / 100);
    }

    public static final void drawIcon(Graphics graphics, int actionId, short[] animState, int layout, int element) {
        short[] bounds = UiManager.getBounds(layout, element);
        // Builds a new clone on every call, and it needs a template whose stats[17] is 5 because
        // the result is used without a null check. The icon is anchored at the bottom centre of
        // the element's bounds.
        Monster2 pet = Monster2.cloneTemplate(5);
        pet.getAnimation().draw(graphics, actionId, animState, bounds[0] + bounds[2] / 2 - UiManager.offsetX, bounds[1] + bounds[3] - UiManager.offsetY, false);
    }
}
