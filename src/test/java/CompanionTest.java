import org.junit.Test;

import static org.junit.Assert.*;

/** A pet egg hatches a companion that joins on the next map, follows, fights, collects, levels up and carries buffs. */
public class CompanionTest {

    /**
     * The larger of the two gaps on state[8] and state[9]. Gaps of 30 and 40 give 40, so the
     * follow check needs both gaps under 50.
     */
    static int distance(short[] a, short[] b) { return Math.max(Math.abs(a[8] - b[8]), Math.abs(a[9] - b[9])); }

    @Test
    public void thePetFollowsFightsCollectsLevelsAndBuffs() throws Exception {
        Host.newGame();
        Object hero = Host.get("Game", "player");
        // the egg as a reward or the shop gives it
        Host.call(hero, "addToBag", Host.call("Actor2", "create", (short) 1, (short) 46), Boolean.TRUE);
        assertNull("it joins on the next map", Host.get(hero, "mount"));
        short[] h = ArenaTest.state(hero);
        // This is the spot EffectsTest also uses for the east exit to map 1. Holding right from
        // here crosses the exit.
        h[8] = 420; h[9] = 330;
        Host.hold(-4, 600);
        Object pet = Host.get(hero, "mount");
        assertNotNull("the pet came along", pet);
        short[] p = ArenaTest.state(pet);
        assertSame("it is on the map", pet, ArenaTest.actor(p[1]));
        // State 17 is the arena map. The pause and FIRE then step past the task text.
        assertTrue(Host.waitFor("Game", "state", 17, 3000));
        Thread.sleep(700);
        Host.key(-5);

        Host.hold(-2, 1000);
        Thread.sleep(1000);
        assertTrue("it follows the hero", distance(h, p) < 50);

        short[] ps = ArenaTest.stats(pet);
        int level = ps[0], money;
        Host.hold(-1, 900);
        Host.hold(-4, 400);
        boolean hit = false;
        long end = System.currentTimeMillis() + 60000;
        // Stops as soon as one blow lands, when play (state 4) ends, or after 60 s.
        while (System.currentTimeMillis() < end && ArenaTest.is("Game", "state", 4) && !hit) {
            ArenaTest.fight(300);
            hit = ((Boolean) Host.get(pet, "hasAttacked")).booleanValue();
        }
        assertTrue("it lands blows on the enemies", hit);
        ArenaTest.fight(60000);
        assertTrue("its kills and the hero's raise its level", ps[0] > level);
        ArenaTest.takeReward(0);

        // back on the start map it fetches the coins lying there while the hero stands
        h[8] = 45; h[9] = 160;
        Host.hold(-3, 300);
        assertTrue(Host.waitFor("Game", "mapIndex", 0, 2000));
        money = Host.num(hero, "score");
        java.util.Vector coins = (java.util.Vector) Host.get("Monster2", "instances");
        // Polls for up to 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && !coins.isEmpty(); i++) Thread.sleep(100);
        assertTrue("it collected the coin", coins.isEmpty());
        // One coin is worth 50, the same as in LootTest.
        assertEquals(money + 50, Host.num(hero, "score"));

        // helper skill 13 (attack, level 2: +10%) lends the hero a share of his attack
        short attack = ArenaTest.stats(hero)[6];
        Host.call(pet, "applyBuff", 13);
        assertTrue("the buff raises the hero's attack", ArenaTest.stats(hero)[6] > attack);
        // Removing the buff must give back exactly the attack from before, not just a lower one.
        Host.call(pet, "removeBuff", 13);
        assertEquals(attack, ArenaTest.stats(hero)[6]);
    }
}
