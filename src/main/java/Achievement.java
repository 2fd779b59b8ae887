/**
 * Tracks achievement progress in Game.player, unlocks achievements when thresholds are crossed,
 * grants their rewards to a PlayerCharacter and reads their texts. A call to updateProgress
 * compares the stored counter for a progress id with fixed thresholds and calls unlock, which sets
 * achievementReached, runs applyReward, sets achievementRewarded and queues the id with
 * FrameManager. applyReward checks the reached and rewarded flags on Game.player but changes the
 * character it is passed, so a rebuilt character can regain stat rewards through
 * applyAchievements. Each entry of achievementTexts is split on "|" and "||" into title,
 * description and reward text.
 */
public final class Achievement
{
    /**
     * One entry per achievement id (0 to 14), each shaped "title|description||reward". The getters
     * below fail on an entry that lacks "||" or is null.
     */
    public static final String[] achievementTexts = new String[15];
    
    /**
     * Progress is kept in achievementProgress indexed by id. The return value is true only when the
     * stored record changed in cases 1 and 2; case 0 always returns false, even when it unlocks.
     */
    public static final boolean updateProgress(final byte id, final int value) {
        switch (id) {
            case 0: {
                // Progress id 0 accumulates and is never reset here. The else-if chain unlocks
                // only the highest tier reached on this call: 10,000,000 plus 900,000 gives
                // 10,900,000, which unlocks achievement 1 and does not try 0.
                Game.player.achievementProgress[id] += value;
                if (Game.player.achievementProgress[id] >= 18000000) {
                    unlock(Game.player, (byte)2);
                }
                else if (Game.player.achievementProgress[id] >= 10800000) {
                    unlock(Game.player, (byte)1);
                }
                else if (Game.player.achievementProgress[id] >= 1500000) {
                    unlock(Game.player, (byte)0);
                }
                return false;
            }
            case 4: {
                // Keeps the largest value seen and unlocks nothing.
                if (value > Game.player.achievementProgress[id]) {
                    Game.player.achievementProgress[id] = value;
                }
                return false;
            }
            case 1: {
                // Keeps the maximum. For example, a stored 40 and a value 60 stores 60, unlocks
                // achievement 12 and returns true; a later 250 unlocks 13.
                if (value > Game.player.achievementProgress[id]) {
                    Game.player.achievementProgress[id] = value;
                    if (Game.player.achievementProgress[id] >= 200) {
                        unlock(Game.player, (byte)13);
                    }
                    else if (Game.player.achievementProgress[id] >= 50) {
                        unlock(Game.player, (byte)12);
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                // Keeps the minimum, and treats a stored 0 as "no record yet". From 0, a value 45
                // is stored with no unlock; a later 28 replaces it and unlocks achievement 3.
                if (value < Game.player.achievementProgress[id] || Game.player.achievementProgress[id] == 0) {
                    Game.player.achievementProgress[id] = value;
                    if (Game.player.achievementProgress[id] <= 30) {
                        unlock(Game.player, (byte)3);
                    }
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * achievementReached marks an achievement as reached, so a second unlock returns false and grants
     * nothing. The reward runs before achievementRewarded is set, which lets the one-time parts of
     * applyReward, guarded by achievementRewarded, apply on this first grant only.
     */
    public static final boolean unlock(final PlayerCharacter playerCharacter, final byte id) {
        if (Game.player.achievementReached[id]) {
            return false;
        }
        Game.player.achievementReached[id] = true;
        applyReward(playerCharacter, id);
        Game.player.achievementRewarded[id] = true;
        // Runs only after both flags are set, so anything that reacts to the queued id sees the
        // achievement as reached and rewarded.
        FrameManager.queueReward(id);
        return true;
    }
    
    public static final String getDescription(final byte id) {
        // The title holds no "|", so the first "|" ends it. For "A|B||C", start is 2 and end is 3,
        // giving "B".
        final int start = achievementTexts[id].indexOf("|") + 1;
        final int end = achievementTexts[id].indexOf("||");
        return achievementTexts[id].substring(start, end);
    }
    
    public static final String getTitle(final byte id) {
        final int end = achievementTexts[id].indexOf("|");
        final StringBuffer sb = new StringBuffer();
        sb.append(achievementTexts[id].substring(0, end));
        // The suffix reflects the reached flag at the time of the call, so it must be called again
        // after an unlock to show the new state.
        sb.append(Game.player.achievementReached[id] ? "(已达成)" : "(未达成)");
        return sb.toString();
    }
    
    public static final String getRewardText(final byte id) {
        // Skips both bars of "||". An entry with a leading space after them, such as id 5, keeps
        // that space.
        final int start = achievementTexts[id].indexOf("||") + 2;
        final int end = achievementTexts[id].length();
        return achievementTexts[id].substring(start, end);
    }
    
    /**
     * Re-applies only the rewards that hold no one-time part or item, so they can be rebuilt on a
     * fresh character; achievement 1 also adds stats[33] only while achievementRewarded is unset.
     */
    public static final void applyAchievements(final PlayerCharacter playerCharacter) {
        // Ids 3, 8 and 11 add equipment, and ids 0, 2 and 12 only add stats[33] once. They are
        // left out so a rebuild does not add them a second time.
        applyReward(playerCharacter, (byte)1);
        applyReward(playerCharacter, (byte)6);
        applyReward(playerCharacter, (byte)7);
        applyReward(playerCharacter, (byte)9);
        applyReward(playerCharacter, (byte)10);
        applyReward(playerCharacter, (byte)13);
        applyReward(playerCharacter, (byte)14);
    }
    
    /**
     * Unreached achievements and a null character are ignored. Parts guarded by achievementRewarded add
     * stats[33] once; the rest apply on every call.
     */
    public static final void applyReward(final PlayerCharacter playerCharacter, final byte id) {
        // Tests the global player's flags, not the given character's, so the reward only depends
        // on what Game.player has reached.
        if (!Game.player.achievementReached[id]) {
            return;
        }
        if (playerCharacter == null) {
            return;
        }
        switch (id) {
            case 0: {
                if (!Game.player.achievementRewarded[id]) {
                    playerCharacter.stats[33] += 2;
                    break;
                }
                break;
            }
            case 3: {
                // Adds equipment every time it runs. Only unlock calls ids 3, 8 and 11, and unlock
                // returns before this on a second try.
                playerCharacter.addToEquipped(Actor2.create((short)0, (short)80), true);
                break;
            }
            case 4: {
                if (!Game.player.achievementRewarded[id]) {
                    ++playerCharacter.stats[33];
                }
                // The stats[11] part applies on each call, and the stats[33] part only on the
                // first grant.
                ++playerCharacter.stats[11];
                break;
            }
            case 5: {
                if (!Game.player.achievementRewarded[id]) {
                    playerCharacter.stats[33] += 2;
                }
                playerCharacter.stats[11] += 2;
                break;
            }
            case 12: {
                if (!Game.player.achievementRewarded[id]) {
                    ++playerCharacter.stats[33];
                    break;
                }
                break;
            }
            case 1: {
                playerCharacter.stats[4] += 100;
                playerCharacter.stats[5] += 100;
                if (!Game.player.achievementRewarded[id]) {
                    playerCharacter.stats[33] += 2;
                    break;
                }
                break;
            }
            case 2: {
                if (!Game.player.achievementRewarded[id]) {
                    playerCharacter.stats[33] += 2;
                    break;
                }
                break;
            }
            case 6: {
                playerCharacter.stats[2] += 100;
                playerCharacter.stats[3] += 100;
                break;
            }
            case 7: {
                playerCharacter.stats[32] += 25;
                break;
            }
            case 8: {
                playerCharacter.addToEquipped(Actor2.create((short)0, (short)75), true);
                break;
            }
            case 9: {
                playerCharacter.stats[6] += 15;
                break;
            }
            case 10: {
                playerCharacter.stats[32] += 3;
                break;
            }
            case 11: {
                playerCharacter.addToEquipped(Actor2.create((short)0, (short)79), true);
                break;
            }
            case 13: {
                playerCharacter.stats[32] += 3;
                break;
            }
            case 14: {
                playerCharacter.stats[32] += 5;
                break;
            }
        }
    }
    
    static {
        Achievement.achievementTexts[0] = "试玩者|此存档游戏时间累积达到25分钟，奖励2点潜力值。||潜力值增加2点";
        Achievement.achievementTexts[1] = "手机达人|此存档游戏时间累积达到3个小时，奖励100点体力，2点潜力值。||加100点体力,2点潜力值";
        Achievement.achievementTexts[2] = "手机狂人|此存档游戏时间累积达到5小时，奖励2点潜力值。||潜力值增加2点";
        Achievement.achievementTexts[3] = "争分夺秒|30秒内结束任意关卡，获得称号“急速奖章”。||获得称号“急速奖章”";
        Achievement.achievementTexts[4] = "江湖侠客|完成支线任务“二把手”奖励1点潜力值，1点技能点。||增加1点潜力值 1点技能点";
        Achievement.achievementTexts[5] = "实力派|完成支线任务“实力派2”奖励2点潜力值，2点技能点。|| 增加2点潜力2点技能";
        Achievement.achievementTexts[6] = "擂主|完成普通擂台难度挑战，奖励100点生命值上限。||增加100点生命值";
        Achievement.achievementTexts[7] = "擂霸|完成最终难度擂台挑战，奖励掉宝率25点。||掉宝率加25";
        Achievement.achievementTexts[8] = "钢铁侠客|阿龙累积防御曾达到100，获得称号“钢铁侠客”。||获得称号“钢铁侠客”";
        Achievement.achievementTexts[9] = "以暴制暴|阿龙攻击力累积达到150，奖励15点攻击力。||加15点攻击";
        Achievement.achievementTexts[10] = "大富翁|金钱达到5万，奖励3点掉宝率。||加掉宝率3点";
        Achievement.achievementTexts[11] = "超富翁|金钱达到20万，获得称号“超富翁”。||获得称号“超富翁”";
        Achievement.achievementTexts[12] = "连击达人|连击数达到50以上，奖励1点潜力值。||潜力值增加1点";
        Achievement.achievementTexts[13] = "连击狂人|连击数达到200以上，奖励3点掉宝率。||加掉宝率3点";
        Achievement.achievementTexts[14] = "一击千钧|伤害值曾经达到1000以上,奖励5点掉宝率。||加掉宝率5点";
    }
}
