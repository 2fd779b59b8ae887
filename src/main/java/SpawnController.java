/*
 * Runs an encounter over a list of up to 127 spawned actors. It wakes each spawn by its own
 * trigger mode, counts down two timers and decides when the encounter ends. onStateSet must run
 * first: it builds stats from state and scales the time fields by 1000 / Game.frameMillis.
 * activate then resets the timers, locks the camera, starts a track, wakes the spawns that trigger
 * at once and installs itself as Game.stage. While status 8 is set, each updateState checks
 * triggers, ticks the timers and on an end condition starts a countdown whose expiry sets status
 * 8192. applyRewardTier scores player 0 and picks one of three reward rows.
 */
import javax.microedition.lcdui.Graphics;

public final class SpawnController extends Actor
{

    public SpawnController()
    {
        // Fixed capacity of 127 ids; registerSpawn silently drops any spawn beyond it.
        spawnIds = new short[127];
    }

    public final void activate()
    {
        ticks = 0;
        animCounter = 0;
        // stats[20] and stats[21] are the running countdowns, reloaded here from stats[17] and
        // stats[18]. A zero source never expires, because checkEndCondition also needs stats[17]
        // or stats[18] to be positive.
        stats[20] = stats[17];
        stats[21] = stats[18];
        Game.lockCamera(this.getAnimBox(),15);
        int trackId;
        // stats[15] holds state[16] as copied in onStateSet; the value 1 selects track 15, and any
        // other value selects 14.
        if(stats[15] == 1)
        {
            trackId = 15;
        } else
        {
            trackId = 14;
        }
        Game.playTrack(trackId);
        // Only spawns with trigger mode state[17] == 0 wake here; the other modes wait for
        // checkTriggers. Ids that no longer resolve, or whose actor already has status 8192, are
        // skipped.
        for(int i = 0; i < spawnCount; i++)
        {
            Actor monster;
            if((monster = Game.findActor(spawnIds[i])) != null && !monster.hasStatus(8192) && monster.state[17] == 0)
            {
                monster.setAwakeFlags();
            }
        }

        setAwakeFlags();
        Game.stage = this;
        // These per-stage counters on the player are the inputs that applyRewardTier scores later,
        // so they must be cleared when the encounter starts.
        Game.player.stageFrames = 0;
        Game.player.damageTaken = 0;
        Game.player.maxCombo = 0;
        Game.player.barAnimFrame = 49;
    }

    /**
     * Spawns that are missing, or that have status 8192, 8 or 16, are skipped. Otherwise state[17]
     * selects the trigger: 1 wakes on overlap with the camera bounds; 2 wakes once the actor named
     * by state[19] has status 8192; 3 wakes after a delay taken from state[18]; 4 wakes when the
     * stats[2] of the actor named by state[19] drops below state[18]. Any other mode does nothing.
     */
    public final void checkTriggers(boolean cameraOnly)
    {
        for(int i = 0; i < spawnCount; i++)
        {
            Actor monster;
            if((monster = Game.findActor(spawnIds[i])) == null || monster.hasStatus(8192) || monster.hasStatus(8) || monster.hasStatus(16))
            {
                continue;
            }
            // When cameraOnly is set only camera-triggered spawns are checked.
            if (cameraOnly && monster.state[17] != 1)
            {
                continue;
            }
            switch(monster.state[17])
            {
                default:
                    break;

                case 1:
                    if(Collision.intersects(Game.cameraBounds, monster.getAnimBox()))
                    {
                        monster.setAwakeFlags();
                    }
                    break;

                case 2:
                    Actor linked;
                    if((linked = Game.findActor(monster.state[19])) != null && linked.hasStatus(8192))
                    {
                        monster.setAwakeFlags();
                    }
                    break;

                case 3:
                    // The delay is counted in updateState frames through animCounter, with a fixed
                    // divisor of 50. For example, state[18] = 3 gives 3000 / 50 = 60 frames.
                    if(animCounter >= (monster.state[18] * 1000) / 50)
                    {
                        monster.setAwakeFlags();
                    }
                    break;

                case 4:
                    Actor watched;
                    if((watched = Game.findActor(monster.state[19])) != null && watched.stats[2] < monster.state[18])
                    {
                        monster.setAwakeFlags();
                    }
                    break;
            }
        }

    }

    public final boolean updateState()
    {
        // Everything below runs only while status 8 is set; otherwise the method just returns
        // false.
        if(hasStatus(8))
        {
            animCounter++;
            // When tryRegister reports true, the frame ends here without checking triggers or
            // timers.
            if(tryRegister())
            {
                return false;
            }
            checkTriggers(false);
            // A positive stats[23] means the end is already decided, so the timers and end checks
            // are skipped until it runs out. At zero, if stats[16] (from state[17]) is 1, every
            // live Monster spawn is sent to state 12. The controller then sets status 8192 and
            // returns true, which is the only true result.
            if(stats[23] > 0)
            {
                stats[23]--;
                if(stats[23] == 0)
                {
                    if(stats[16] == 1)
                    {
                        for(int i = 0; i < spawnCount; i++)
                        {
                            Actor monster;
                            if((monster = Game.findActor(spawnIds[i])) != null && !monster.hasStatus(8192) && (monster instanceof Monster))
                            {
                                monster.changeState((short)12);
                            }
                        }

                    }
                    clearSleepFlags();
                    setStatus(8192);
                    return true;
                }
                return false;
            }
            // The timers stop at 0, and checkEndCondition reads 0 as expiry.
            if(stats[20] > 0)
            {
                stats[20]--;
            }
            if(stats[21] > 0)
            {
                stats[21]--;
            }
            if(checkEndCondition())
            {
                // The length check guards the read of state[34]. A clear-type end with that flag
                // set restarts the current map instead of counting down: it bumps the static
                // ticks, reloads the map, re-enters the player and empties Monster2.instances.
                if(state.length > 34 && state[34] == 1 && endMode == 0)
                {
                    ticks++;
                    Game.startMap(Game.mapIndex);
                    TileMap.setViewMode(Game.mapIndex);
                    Game.player.onEnter(false);
                    Monster2.instances.removeAllElements();
                    return false;
                }
                // The countdown comes from stats[22] (state[21] scaled); a value of zero or less
                // becomes 1, so the encounter ends on the next update. For example, state[21] = 2
                // with frameMillis 100 gives 20 frames.
                if(stats[22] <= 0)
                {
                    stats[23] = 1;
                } else
                {
                    stats[23] = stats[22];
                }
                setStatus(16384);
            }
        }
        return false;
    }

    public final void onStateSet()
    {
        // A fresh array replaces any earlier stats on each call, which is why activate and
        // updateState depend on this having run first.
        stats = new short[39];
        stats[14] = state[15];
        stats[15] = state[16];
        stats[16] = state[17];
        // Values are scaled in int and then cast to short. For example, state[18] = 30 with
        // frameMillis 50 gives 600 frames; results above 32767 wrap when cast.
        stats[17] = (short)(state[18] * 1000 / Game.frameMillis);
        stats[18] = (short)(state[19] * 1000 / Game.frameMillis);
        stats[19] = state[20];
        stats[22] = (short)(state[21] * 1000 / Game.frameMillis);
        // Copies three reward rows of four shorts into stats[24..35]: threshold, gold, weapon and
        // armor. The rows start at 24, 28 and 32, as applyRewardTier reads them.
        for(int i = 0; i < 12; i++)
        {
            stats[24 + i] = state[22 + i];
        }

    }

    public final void onStateUpdate()
    {
    }

    public final void paint(Graphics g, int x, int y)
    {
    }

    public final byte[][] getBlockData()
    {
        return null;
    }

    public final boolean isBlocked()
    {
        return false;
    }

    public final boolean isActive()
    {
        return false;
    }

    /**
     * An empty spawn list reports false, so an encounter with no spawns cannot end by clearing.
     * Ids that no longer resolve count as cleared; only a found spawn without status 8192 but with
     * status 512 blocks the clear.
     */
    private boolean allSpawnsCleared()
    {
        if(spawnCount == 0)
        {
            return false;
        }
        for(int i = 0; i < spawnCount; i++)
        {
            Actor monster;
            if((monster = Game.findActor(spawnIds[i])) != null && !monster.hasStatus(8192) && monster.hasStatus(512))
            {
                return false;
            }
        }

        return true;
    }

    public final boolean checkEndCondition()
    {
        // Clearing wins over the two timers; the chosen mode is kept in endMode.
        endMode = -1;
        if(allSpawnsCleared())
        {
            endMode = 0;
        } else
        if(stats[17] > 0 && stats[20] == 0)
        {
            endMode = 1;
        } else
        if(stats[18] > 0 && stats[21] == 0)
        {
            endMode = 2;
        }
        if(endMode != -1)
        {
            return true;
        }
        return false;
    }

    public final void registerSpawn(Actor monster)
    {
        // The id is read from state[1], and repeats are not checked, so registering the same actor
        // twice uses two slots.
        short id = monster.state[1];
        if(spawnCount < 127)
        {
            spawnIds[spawnCount++] = id;
        }
    }

    public final void applyRewardTier()
    {
        // Three parts of up to 50 points each: best combo, elapsed time and damage taken, for at
        // most 150. For example, a combo of 230 gives 30, 95 seconds gives 30 and 40% damage gives
        // 30, for a total of 90.
        short score = 0;
        if(Game.players[0].maxCombo >= 500)
        {
            score += 50;
        } else
        if(Game.players[0].maxCombo >= 200)
        {
            score += 30;
        } else
        if(Game.players[0].maxCombo >= 100)
        {
            score += 20;
        } else
        if(Game.players[0].maxCombo >= 50)
        {
            score += 10;
        }
        // elapsed time in seconds; faster clears score more
        int seconds = (int)(Game.players[0].stageFrames * Game.frameMillis / 1000L);
        if(seconds >= 240)
        {
            score += 0;
        } else
        if(seconds >= 180)
        {
            score += 10;
        } else
        if(seconds >= 120)
        {
            score += 20;
        } else
        if(seconds >= 60)
        {
            score += 30;
        } else
        {
            score += 50;
        }
        // Damage is taken as a percent of player 0's stats[3], and a stats[3] of 0 throws
        // ArithmeticException. For example, 60 damage against 120 gives 50, which scores 20. A
        // negative percent adds nothing.
        int damagePercent = Game.players[0].damageTaken * 100 / Game.players[0].stats[3];
        if(damagePercent >= 200)
        {
            score += 0;
        } else
        if(damagePercent >= 100)
        {
            score += 10;
        } else
        if(damagePercent >= 50)
        {
            score += 20;
        } else
        if(damagePercent > 0)
        {
            score += 30;
        } else
        if(damagePercent == 0)
        {
            score += 50;
        }
        // Thresholds are tested from the top row down, so the best row met wins. With stats[32] =
        // 120 and stats[28] = 80, a score of 90 gets row two. A score below stats[24] leaves the
        // FrameManager fields unchanged.
        if(score >= stats[32])
        {
            FrameManager.playerLevel = 3;
            FrameManager.goldReward = stats[33];
            FrameManager.weaponId = stats[34];
            FrameManager.armorId = stats[35];
        } else
        if(score >= stats[28])
        {
            FrameManager.playerLevel = 2;
            FrameManager.goldReward = stats[29];
            FrameManager.weaponId = stats[30];
            FrameManager.armorId = stats[31];
        } else
        if(score >= stats[24])
        {
            FrameManager.playerLevel = 1;
            FrameManager.goldReward = stats[25];
            FrameManager.weaponId = stats[26];
            FrameManager.armorId = stats[27];
        }
    }

    /**
     * The number of filled entries at the front of spawnIds; every loop reads only up to this
     * bound.
     */
    private short spawnCount;
    private short[] spawnIds;
    /**
     * Static, so it is shared by all instances; it counts map restarts triggered from updateState.
     */
    public static int ticks;
    /**
     * -1 means no end; 0 means cleared; 1 means the stats[17] timer ran out; 2 means the stats[18]
     * timer ran out.
     */
    public byte endMode;
}
