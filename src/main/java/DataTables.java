/**
 * The game's data tables, a few plain rows of this project's own. Ids without a row are null.
 * Item and equipment rows: {icon, price, required level, category, param, 12 values in
 * PlayerCharacter.statValues order}; for equipment the category is the body slot 0..4 and the
 * values are bonuses, for consumables [0] heals HP, [2] restores MP and the rest are permanent.
 */
public final class DataTables {

    public static final short[][] itemData = new short[48][];
    public static final String[][] itemText = new String[48][];
    public static final short[][] equipData = new short[81][];
    public static final String[][] equipText = new String[81][];

    /** Shop 0 only: consumable ids, equipment ids, price rate in tenths. */
    public static final short[][] shopItems = {{0, 1, 2, 4, 5, 6, 8, 46}};
    public static final short[][] shopEquips = {{0, 1, 2, 3, 4, 5}};
    /**
     * 10 tenths is the plain price, a rate of 1.
     */
    public static final short[][] shopRates = {{10}};

    /** Rows 40..61: the 22 helper skills {icon, 0, 0, 0, 0, 0, potential cost, 0, 0, 0, flag}. */
    public static final short[][] helperSkillData = new short[62][];
    /** Rows 40..61: helper skill {name, description}. */
    public static final String[][] helperSkillText = new String[62][];
    /** Rows 56..61 (helper skills 16..21): {effect}; 1 turns on the level 4+ bonus. */
    public static final short[][] helperSkillEffects = new short[62][];
    /** By species: {} is the pet (equip type -1), five entries the icon template (type 5). */
    public static final short[][] speciesLinks = {{}, {}, {0, 0, 0, 0, 0}};

    /**
     * Per class (player) or species (helper), 12 stats of {cubic, square, linear, base} / 100:
     * 1 max HP, 3 max MP, 4 attack, 5 defence, 6 crit, 7 speed, 8 drop rate, 11 experience.
     */
    private static final short[][] HERO = {{0, 0, 0, 0}, {0, 100, 2000, 8000}, {0, 0, 0, 0}, {0, 50, 1000, 4000},
            {0, 20, 300, 1000}, {0, 10, 200, 500}, {0, 0, 0, 500}, {0, 0, 0, 400}, {0, 0, 0, 1000},
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 5000, 0, 5000}};
    private static final short[][] PET = {{0, 0, 0, 0}, {0, 100, 1000, 5000}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {0, 10, 200, 500}, {0, 10, 100, 200}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 2000, 0, 3000}};
    /**
     * Indexed by class or species: 0 the hero's curves, 1 and 2 the same pet curves. Hero max HP
     * (row 1) at level 1 is (100 + 2000 + 8000) / 100 = 101.
     */
    public static final short[][][] statCurves = {HERO, PET, PET};

    /** Class 0: the first levelData row of each of the four skills (even columns); row 1 = level 1. */
    public static final short[][] classSkills = {{1, 0, 11, 0, 21, 0, 31, 0}};
    /** Skill k has rows 10k..10k+9, one per level: {icon, type, -1 on the top level, 0, 0, 0, cost, 0, 0, mana}. */
    public static final short[][] levelData = new short[40][];
    /** Per level row: 12 values; [4] flat damage, [9] attack % of a skill hit. */
    public static final short[][] levelParams = new short[40][];
    /** Per level row: {name, description}. */
    public static final String[][] levelText = new String[40][];

    private static void item(int id, String name, String text, int icon, int price, int category, int param, int hp, int mp) {
        // hp lands in column 5 (value 0) and mp in column 7 (value 2). Column 2, the required
        // level, is always 0 for items.
        itemData[id] = new short[]{(short) icon, (short) price, 0, (short) category, (short) param, (short) hp, 0, (short) mp, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        itemText[id] = new String[]{name, text};
    }

    // Bonus i of the 12 stat values is v.
    private static void equip(int id, String name, String text, int price, int level, int slot, int i, int v) {
        short[] row = new short[17];
        // The icon follows the slot: slots 0..4 use icons 5..9.
        row[0] = (short) (5 + slot);
        row[1] = (short) price;
        row[2] = (short) level;
        row[3] = (short) slot;
        // i must be 0..11, so the value lands in columns 5..16.
        row[5 + i] = (short) v;
        equipData[id] = row;
        equipText[id] = new String[]{name, text};
    }

    static {
        item(0, "小红药", "恢复50点生命", 0, 20, 0, 0, 50, 0);
        item(1, "红药", "恢复150点生命", 0, 50, 0, 0, 150, 0);
        item(2, "大红药", "恢复400点生命", 0, 120, 0, 0, 400, 0);
        item(3, "特效红药", "恢复1000点生命", 0, 300, 0, 0, 1000, 0);
        item(4, "小蓝药", "恢复30点体力", 1, 20, 0, 0, 0, 30);
        item(5, "蓝药", "恢复80点体力", 1, 50, 0, 0, 0, 80);
        item(6, "大蓝药", "恢复200点体力", 1, 120, 0, 0, 0, 200);
        item(7, "特效蓝药", "恢复500点体力", 1, 300, 0, 0, 0, 500);
        item(8, "木宝箱", "打开可得一件装备", 2, 100, 2, 1, 0, 0);
        item(46, "宠物蛋", "孵出一只宠物", 3, 500, 3, 0, 0, 0);
        item(47, "宠物口粮", "恢复100点生命", 4, 10, 1, 0, 100, 0);

        equip(0, "木剑", "攻击+5", 100, 0, 0, 4, 5);
        equip(1, "布衣", "生命+20", 80, 0, 1, 1, 20);
        equip(2, "皮帽", "防御+2", 60, 0, 2, 5, 2);
        equip(3, "布鞋", "速度+1", 60, 0, 3, 7, 1);
        equip(4, "铜戒指", "暴击+3", 120, 0, 4, 6, 3);
        equip(5, "铁剑", "攻击+12", 300, 3, 0, 4, 12);
        equip(75, "称号:铁壁", "防御+5", 0, 0, 4, 5, 5);
        equip(79, "称号:富翁", "掉宝+5", 0, 0, 4, 8, 5);
        equip(80, "称号:神速", "攻击+5", 0, 0, 4, 4, 5);

        // Helper skills by Monster2.buffType and buffLevel.
        String[] names = {"连击", "会心", "救护", "武器", "迅捷", "守护", "强攻", "寻宝", "绝技"};
        String[] texts = {"援护多出一段攻击", "你生命减半时暴击提高", "你生命低时援护为你吃药", "援护换用武器",
                "你的速度提高", "你的防御提高", "你的攻击提高", "援护拾取更远", "援护的特殊技能"};
        // Monster2.buffType and buffLevel need at least 22 entries, and every type must index
        // names (0..8).
        for (int i = 0; i < 22; i++) {
            int type = Monster2.buffType[i], level = Monster2.buffLevel[i];
            // Potential cost is level + 1; only skills 20 and 21 carry flag 1.
            helperSkillData[40 + i] = new short[]{14, 0, 0, 0, 0, 0, (short) (1 + level), 0, 0, 0, (short) (i >= 20 ? 1 : 0)};
            helperSkillText[40 + i] = new String[]{names[type] + (level + 1), texts[type]};
            if (i >= 16) {
                // Only skills 16..21 get an effect row; skills 20 and 21 get 1, the others 0.
                helperSkillEffects[40 + i] = new short[]{(short) (i >= 20 ? 1 : 0)};
            }
        }

        // Four class skills, ten levels each; the charge skill (slot 1) costs mana per hit.
        String[] skills = {"冲拳", "蓄力掌", "旋风腿", "升龙拳"};
        for (int r = 0; r < 40; r++) {
            int k = r / 10, level = r % 10;
            // Row 23 is skill 2 at level 3: icon 12, cost 1 + 3 / 3 = 2, mana 10 + 10 = 20. Only
            // the tenth row of a skill gets -1.
            levelData[r] = new short[]{(short) (10 + k), 1, (short) (level == 9 ? -1 : 0), 0, 0, 0, (short) (1 + level / 3), 0, 0, (short) (10 + 5 * k)};
            short[] p = new short[12];
            // Level 3 gives 25 flat damage and an attack of 50%.
            p[4] = (short) (10 + 5 * level);
            p[9] = (short) (20 + 10 * level);
            levelParams[r] = p;
            levelText[r] = new String[]{skills[k], "伤害+" + p[4] + ",攻击+" + p[9] + "%"};
        }
    }
}
