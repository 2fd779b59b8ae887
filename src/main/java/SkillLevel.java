/**
 * Tracks one skill's position as a row index, level, into the DataTables tables, and spends or
 * returns the player's stats[11] points as that index moves. upgrade pays the next row's column-6
 * value and records it in pendingCost and activeCount. refund and disable use activeCount to move
 * level back. enable pays the current row's cost and sets enabled; forceEnable does the same
 * without paying. Each change that alters stats ends with recalculateStats((byte)2).
 */
public final class SkillLevel
{
    public static final int[] thresholds = new int[] {  32, 128, 2048, 8192 };
    /**
     * One message per upgrade return code, in the same order 0, 1, 2.
     */
    public static final String[] messages = new String[3];
    public int   level;
    /**
     * Counts enable or forceEnable calls plus successful upgrades. refund and disable subtract
     * activeCount - 1 from level.
     */
    public int   activeCount;
    public int maxValue;
    public int   limit;
    /**
     * Sum of points paid by upgrade since the last refund. enable's payment is not added.
     */
    public int   pendingCost;
    public int   bonus;
    public boolean enabled;
    
    static {
        SkillLevel.messages[0] = "加点成功!";
        SkillLevel.messages[1] = "技能点不够!";
        SkillLevel.messages[2] = "等级已满!";
    }
    
    public SkillLevel(final int level, final int limit) {
        this.level = level;
        this.activeCount = 0;
        this.enabled = false;
        this.pendingCost = 0;
        this.limit = limit;
        this.maxValue = 250;
        this.bonus = 0;
    }
    
    public SkillLevel(final int level) {
        this(level, 5);
    }
    
    // Returns 0 when upgraded, 1 when skill points are short, 2 when already at the top level
    public final int upgrade() {
        // A value of -1 in column 2 marks the current row as the last one. That check must come
        // first, because getNextCost reads row level + 1.
        if (DataTables.levelData[this.level][2] == -1) {
            return 2;
        }
        if (Game.players[0].stats[11] < this.getNextCost()) {
            return 1;
        }
        // All three getNextCost calls run before level is raised, so they read the same row. With
        // stats[11] at 10 and a cost of 4, stats[11] becomes 6 and pendingCost rises by 4.
        Game.players[0].stats[11] -= this.getNextCost();
        this.pendingCost += this.getNextCost();
        ++this.level;
        ++this.activeCount;
        Game.players[0].recalculateStats((byte)2);
        return 0;
    }
    
    public final short[] getTable() {
        return DataTables.levelParams[this.level];
    }
    
    public final int getIcon() {
        return DataTables.levelData[this.level][0];
    }
    
    /**
     * Refunds every point spent through upgrade and rolls level back by activeCount - 1, leaving
     * activeCount at 1. Returns false without change when activeCount is 1 or less.
     */
    public final boolean refund() {
        if (this.activeCount <= 1) {
            return false;
        }
        Game.players[0].stats[11] += this.pendingCost;
        this.pendingCost = 0;
        this.level -= this.activeCount - 1;
        this.activeCount = 1;
        Game.player.recalculateStats((byte)2);
        return true;
    }
    
    public final String describe() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.describeLevel(false));
        if (this.enabled) {
            // The current-level and next-level texts are joined by "&" only while the skill is
            // enabled.
            sb.append("&");
            sb.append(this.describeLevel(true));
        }
        return sb.toString();
    }
    
    public final String describeLevel(final boolean next) {
        // A level ending in the digit 9, such as 19, gets a fixed text for its next level, so
        // levelText[level + 1] is not read there.
        if (next && this.level % 10 == 9) {
            return "已到最高等级!";
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(next ? "下级," : "本级,");
        sb.append(DataTables.levelText[next ? (this.level + 1) : this.level][1]);
        return sb.toString();
    }
    
    public final short getManaCost() {
        return DataTables.levelData[this.level][9];
    }
    
    public final String getName() {
        return DataTables.levelText[this.level][0];
    }
    
    public final int getCost() {
        return DataTables.levelData[this.level][6];
    }
    
    public final int getNextCost() {
        return DataTables.levelData[this.level + 1][6];
    }
    
    public final boolean isSpecial() {
        return DataTables.levelData[this.level][1] == 2;
    }
    
    public final boolean enable() {
        // Does not check enabled, so a second call pays again and raises activeCount again.
        if (Game.players[0].stats[11] < this.getCost()) {
            return false;
        }
        Game.players[0].stats[11] -= this.getCost();
        ++this.activeCount;
        this.enabled = true;
        Game.players[0].recalculateStats((byte)2);
        return true;
    }
    
    public final void forceEnable() {
        if (this.enabled) {
            System.out.println("技能已经开启过了,请不要重复开启!");
            return;
        }
        ++this.activeCount;
        this.enabled = true;
    }
    
    public final void disable() {
        if (!this.enabled) {
            System.out.println("技能已经尚未开启,不能关闭!");
            return;
        }
        // Moves level back by the upgrade count and sets activeCount to 0. It does not return any
        // points and does not clear pendingCost.
        this.level -= this.activeCount - 1;
        this.activeCount = 0;
        this.enabled = false;
        Game.player.recalculateStats((byte)2);
    }
    
    public final void setBonus(final int bonus) {
        this.bonus = bonus;
        // Negative input is clamped to 0, so bonus is never below zero.
        if (this.bonus < 0) {
            this.bonus = 0;
        }
    }
}
