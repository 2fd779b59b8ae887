/*
 * Drives the skill page and the helper-skill page through key presses, and calls skill and pet
 * methods directly by reflection through Host, checking the point counts in the hero's stats array
 * and the mount's buff flags. The four tests run in name order and share one game: a_ starts a new
 * game and stores the hero, b_ gives the hero the mount that d_ later reads, and c_ and d_ depend
 * on the points left by earlier tests. Each page test ends with two back presses and waits for
 * game state 4.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The skill page, the helper-skill page; the skill-point and buff-exclusivity rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillPagesTest {

    /**
     * Set only by a_, so the later tests need a_ to run first, which the name-ordered runner gives
     * them.
     */
    static Object hero;

    /**
     * Index 11 is the count that skill upgrades spend and resets return; index 33 is the count
     * that helper skills spend.
     */
    static short[] stats() throws Exception {
        return (short[]) Host.get(hero, "stats");
    }

    static Object skill(int i) throws Exception {
        return ((Object[]) Host.get(hero, "skills"))[i];
    }

    static int level(int i) throws Exception {
        return Host.num(skill(i), "level");
    }

    static boolean[] buffs() throws Exception {
        // Reads the mount's flags, so it only works once b_ has given the hero a mount.
        return (boolean[]) Host.get(Host.get(hero, "mount"), "buffActive");
    }

    @Test
    public void a_skillUpgradeAndReset() throws Exception {
        Host.newGame();
        hero = Host.get("Game", "player");
        // Kept so the level checks are relative to the starting level, whatever that is.
        int first = level(0);
        Host.keys(-7, '3', '3', -2, -5, -2, -5);           // skill page, first skill, upgrade
        assertEquals("技能点不够!", Host.message());
        stats()[11] = 2;
        Host.keys(-5, -2, -5);
        assertEquals("加点成功!", Host.message());
        assertEquals(first + 1, level(0));
        assertEquals(1, stats()[11]);
        Host.keys(-5, -2, -2, -5, -5);                     // reset, confirm
        assertEquals(first, level(0));
        assertEquals("the point comes back", 2, stats()[11]);
        Host.keys(-5, -2, -2, -5);                         // nothing left to reset
        assertEquals("当前等级为1,不能洗点!", Host.message());
        Host.keys(-7, -7);
        // Up to 1000 ms for the game to return to state 4 after the page is closed.
        assertTrue(Host.waitFor("Game", "state", 4, 1000));
    }

    @Test
    public void b_helperSkillsOnAndOff() throws Exception {
        Host.keys(-7, '3', '3', '3', -5, -5, -2, -5);      // helper page, first skill, turn on
        assertEquals("你尚无援护!", Host.message());
        Host.keys(-7, -7);
        // a pet egg hatches into a companion who comes along on the next map entry
        Host.call(hero, "addToBag", Host.call("Actor2", "create", Short.valueOf((short) 1), Short.valueOf((short) 46)), Boolean.FALSE);
        short[] at = (short[]) Host.get(hero, "state");
        // Re-enters map 0 at the hero's current x and y (state indices 8 and 9) so the hatched
        // companion joins as the mount.
        Host.call("Game", "enterMap", Integer.valueOf(0), Short.valueOf(at[8]), Short.valueOf(at[9]), Integer.valueOf(1), Boolean.TRUE);
        assertNotNull(Host.get(hero, "mount"));
        stats()[33] = 3;
        Host.keys(-7, '3', '3', '3', -5, -5, -2, -5);      // skill 0 costs 1
        assertEquals("技能开启成功!", Host.message());
        Host.keys(-4, -5, -2, -5);                         // skill 1 costs 2
        assertEquals("技能开启成功!", Host.message());
        assertEquals(0, stats()[33]);
        Host.keys(-4, -5, -2, -5);
        assertEquals("潜力值不足,不能开启该技能!", Host.message());
        Host.keys(-3, -5, -2, -2, -5);                     // skill 1 off: its points come back
        assertFalse(buffs()[1]);
        assertTrue(buffs()[0]);
        // Turning skill 1 off returns its 2 points, 0 to 2, while skill 0 stays on.
        assertEquals(2, stats()[33]);
        Host.keys(-5, -2, -2, -5);
        assertEquals("该技能尚未开启,不用关闭!", Host.message());
        Host.keys(-7, -7);
        assertTrue(Host.waitFor("Game", "state", 4, 1000));
    }

    @Test
    public void c_skillPointRules() throws Exception {
        Object s = skill(2);
        int first = level(2);
        stats()[11] = 100;
        int spent = 0;
        while (((Number) Host.call(s, "upgrade")).intValue() == 0) spent++;
        assertEquals("the top level stops it", 2, ((Number) Host.call(s, "upgrade")).intValue());
        assertEquals(first + spent, level(2));
        // More than one point per level on average means at least one upgrade cost more than 1.
        assertTrue("costs grow with the level", 100 - stats()[11] > spent);
        assertEquals(Boolean.TRUE, Host.call(s, "refund"));
        assertEquals("reset refunds all", 100, stats()[11]);
        assertEquals(first, level(2));
        assertEquals(Boolean.FALSE, Host.call(s, "refund"));
        // A new SkillLevel built at the starting level has nothing spent, so refund gives false
        // and leaves the level as it is.
        Object untaken = Host.cls("SkillLevel").getConstructor(int.class).newInstance(Integer.valueOf(first));
        assertEquals(Boolean.FALSE, Host.call(untaken, "refund"));
        assertEquals("a skill never taken keeps its level", first, Host.num(untaken, "level"));
    }

    @Test
    public void d_buffExclusivity() throws Exception {
        Object pet = Host.get(hero, "mount");
        // Starts from 0 so the refund from the replaced weapon buff shows as exactly 1.
        stats()[33] = 0;
        Host.call(pet, "applyBuff", Integer.valueOf(6));   // weapon 1 (type 3)
        Host.call(pet, "applyBuff", Integer.valueOf(7));   // weapon 2 replaces it and refunds its cost
        assertFalse(buffs()[6]);
        assertTrue(buffs()[7]);
        assertEquals(1, stats()[33]);
        assertEquals(1, Host.num(pet, "weaponSlot"));
        Host.call(pet, "applyBuff", Integer.valueOf(2));   // crit 1 and 2 (type 1) stack
        Host.call(pet, "applyBuff", Integer.valueOf(3));
        assertTrue(buffs()[2] && buffs()[3]);
        assertEquals("no refund", 1, stats()[33]);
    }
}
