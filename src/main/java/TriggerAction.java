/**
 * Actor that decides a success or failure each update from counts of game state, reporting it
 * through the static result (1 or -1) and a true return. onStateSet copies the condition slots
 * from state into stats, converting the two time limits into frame counts, and updateState then
 * tests the success conditions in slots 19 to 26 before the failure conditions in slots 28 to 35.
 * Each pair holds a setting passed first to Game.compare, with -1 disabling that condition, and a
 * value passed second. Counted actors are those present in the party, summon or enemy lists that
 * lack status 8192.
 */
public final class TriggerAction extends Actor {
    public static byte result = 0;

    /**
     * Checks the success conditions first, then the failure conditions;
     * sets result to 1 or -1 when one of them is met.
     */
    public final boolean updateState() {
        // result is reset on every update, so both checks below always run from a cleared state.
        result = 0;

        if (result != -1) {
            int count;
            boolean met = true;

            // Status 8192 on the player rules out success and, in the failure block, causes
            // failure by itself.
            met &= !Game.player.hasStatus(8192);

            // Success needs at least one enabled condition; with all four set to -1 it can never
            // be met.
            boolean allUnused = stats[19] == -1 && stats[21] == -1
                    && stats[23] == -1 && stats[25] == -1;
            if (allUnused) met = false;

            if (met && stats[19] != -1) {
                count = Game.mapFrames;
                met &= Game.compare(count, stats[19], stats[20]);
            }

            if (met && stats[21] != -1) {
                count = 0;
                // Counts members that exist and lack status 8192; null slots are skipped.
                for (int i = 0; i < Game.partyCount; i++) {
                    Actor actor = Game.actors[Game.partyIndices[i]];
                    if (actor != null && !actor.hasStatus(8192)) count++;
                }
                met &= Game.compare(count, stats[21], stats[22]);
            }

            if (met && stats[23] != -1) {
                count = 0;
                for (int i = 0; i < Game.summonCount; i++) {
                    Actor actor = Game.actors[Game.summonIndices[i]];
                    if (actor != null && !actor.hasStatus(8192)) count++;
                }
                met &= Game.compare(count, stats[23], stats[24]);
            }

            if (met && stats[25] != -1) {
                count = 0;
                for (int i = 0; i < Game.enemyCount; i++) {
                    Actor actor = Game.actors[Game.enemyIndices[i]];
                    if (actor != null && !actor.hasStatus(8192)) count++;
                }
                met &= Game.compare(count, stats[25], stats[26]);
            }

            if (met) {
                result = 1;
                clearSleepFlags();
                return true;
            }
        }

        if (result != 1) {
            int count;
            boolean failed = false;

            failed |= Game.player.hasStatus(8192);

            // Failure is any one enabled condition holding, so the checks stop once one has
            // matched.
            if (!failed && stats[28] != -1) {
                count = Game.mapFrames;
                failed |= Game.compare(count, stats[28], stats[29]);
            }

            if (!failed && stats[30] != -1) {
                count = 0;
                for (int i = 0; i < Game.partyCount; i++) {
                    Actor actor = Game.actors[Game.partyIndices[i]];
                    if (actor != null && !actor.hasStatus(8192)) count++;
                }
                failed |= Game.compare(count, stats[30], stats[31]);
            }

            if (!failed && stats[32] != -1) {
                count = 0;
                for (int i = 0; i < Game.summonCount; i++) {
                    Actor actor = Game.actors[Game.summonIndices[i]];
                    if (actor != null && !actor.hasStatus(8192)) count++;
                }
                failed |= Game.compare(count, stats[32], stats[33]);
            }

            if (!failed && stats[34] != -1) {
                count = 0;
                for (int i = 0; i < Game.enemyCount; i++) {
                    Actor actor = Game.actors[Game.enemyIndices[i]];
                    if (actor != null && !actor.hasStatus(8192)) count++;
                }
                failed |= Game.compare(count, stats[34], stats[35]);
            }

            if (failed) {
                result = -1;
                clearSleepFlags();
                return true;
            }
        }

        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isBlocked() {
        return false;
    }

    public final byte[][] getBlockData() {
        return null;
    }

    public final void onStateSet() {
        stats = new short[37];
        stats[14] = state[15];
        stats[15] = state[16];
        stats[16] = state[17];
        stats[17] = state[18];
        stats[18] = 0;
        stats[19] = state[19];
        // Turns minutes into frames: with a frameMillis of 100, a value of 2 becomes 2 * 60000 /
        // 100 = 1200, compared later against Game.mapFrames; results above 32767 wrap when cast to
        // short.
        stats[20] = (short) (state[20] * 60000 / Game.frameMillis);    // 时间换算
        stats[21] = state[21];
        stats[22] = state[22];
        stats[23] = state[23];
        stats[24] = state[24];
        stats[25] = state[25];
        stats[26] = state[26];
        stats[27] = 0;
        stats[28] = state[27];
        stats[29] = (short) (state[28] * 60000 / Game.frameMillis);    // 时间换算
        stats[30] = state[29];
        stats[31] = state[30];
        stats[32] = state[31];
        stats[33] = state[32];
        stats[34] = state[33];
        stats[35] = state[34];
        // Status 16 is cleared once the slots are set up.
        clearStatus(16);
    }

    public final void onStateUpdate() {
    }
}
