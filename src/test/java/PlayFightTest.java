import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Attack and combos, skills, levelling and HUD, and the damage, critical hit, combo bonus
 * and level rules, on the lone monster of the scripted map (2), north of the start map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayFightTest {

    /**
     * Set once in toTheMonster and shared: the tests run in name order, and each one starts from
     * the fight state the previous one left.
     */
    static Object hero, monster;

    static short[] state(Object a) throws Exception {
        return (short[]) Host.get(a, "state");
    }

    static short[] stats(Object a) throws Exception {
        return (short[]) Host.get(a, "stats");
    }

    /** Waits until the hero is in the given state; false on time-out. */
    static boolean heroIn(int s, long ms) throws Exception {
        // Polls every 5 ms. The loop condition re-checks the clock before each read, so a state
        // reached right at the deadline still counts as a time-out.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (state(hero)[3] == s) return true;
        }
        return false;
    }

    /** Has the hero stand (idle, he takes a first key only to stand up) facing the monster. */
    static void stand() throws Exception {
        // Slot 8 is x. A positive dx means the monster is on the +x side, the side key -4 walks to
        // in PlayMoveTest.
        int dx = state(monster)[8] - state(hero)[8];
        // A key goes out only when the hero lies in state 21 or slot 16 disagrees with the
        // monster's side. With dx 0 the facing is never taken as wrong.
        if (state(hero)[3] == 21 || dx != 0 && dx > 0 != (state(hero)[16] == 1)) Host.key(dx >= 0 ? -4 : -3);
        assertTrue(heroIn(0, 3000));
    }

    /** Once the monster stands in reach, turns to it, presses the key and returns the first HP lost (0: none in 2 s). */
    static int hit(int code) throws Exception {
        // The in-loop assertion fails the test after 3 s rather than returning, so hit() never
        // presses while the monster is out of reach or not in state 1.
        for (long end = System.currentTimeMillis() + 3000; state(monster)[3] != 1 || Math.abs(state(monster)[8] - state(hero)[8]) > 30; Thread.sleep(5)) {
            assertTrue("the monster stands in reach", System.currentTimeMillis() < end);
        }
        stand();
        // Reset before every blow so the post-skill invulnerability set in toTheMonster does not
        // run out over a long test.
        Host.set("PlayerCharacter", "cooldownFrames", Integer.valueOf(30000));
        // HP is read after stand(), so a hit landed while turning is not counted.
        int hp = stats(monster)[2];
        Host.key(code, true);
        // Returns at the first HP change, or after 2 s (result 0). The key stays down until then,
        // so the press cannot end before the blow lands.
        for (long end = System.currentTimeMillis() + 2000; stats(monster)[2] == hp && System.currentTimeMillis() < end; ) Thread.sleep(2);
        Host.key(code, false);
        return hp - stats(monster)[2];
    }

    static int cost(Object skill) throws Exception {
        return ((Number) Host.call(skill, "getManaCost")).intValue();
    }

    @BeforeClass
    public static void toTheMonster() throws Exception {
        Host.newGame();
        hero = Host.get("Game", "player");
        // Walks right first so that the following up key reaches the north exit of map 0.
        Host.hold(-4, 1300);
        Host.key(-1, true);
        assertTrue("the north exit", Host.waitFor("Game", "mapIndex", 2, 15000));
        Host.key(-1, false);
        // State 8 is the entry scene of map 2. It must start before it can be waited out as state
        // 4.
        assertTrue(Host.waitFor("Game", "state", 8, 3000));
        assertTrue("the entry scene ends", Host.waitFor("Game", "state", 4, 15000));
        // Slot 6 of the actors is the lone monster of map 2, the same actor SceneTest calls the
        // enemy.
        monster = ((Object[]) Host.get("Game", "actors"))[6];
        // the monster does not strike back (the hero's post-skill invulnerability, kept on)
        Host.set("PlayerCharacter", "cooldownFrames", Integer.valueOf(30000));
        // Waits up to 8 s until the monster's y (slot 9) is within 6 px of the hero's, so later
        // hits only need the x check in hit().
        for (long end = System.currentTimeMillis() + 8000; Math.abs(state(monster)[9] - state(hero)[9]) > 6; Thread.sleep(50)) {
            assertTrue("the monster comes", System.currentTimeMillis() < end);
        }
        // known numbers: attack 100, no crit; the monster has no defence or evasion and much HP
        short[] st = stats(hero);
        // Attack 100 makes every percentage bonus below equal the same number of HP.
        st[6] = 100;
        st[8] = 0;
        st[5] = st[4] = 999;
        stats(monster)[7] = stats(monster)[13] = 0;
        // 30000 HP lets the many hits of the following tests land without a kill.
        stats(monster)[3] = stats(monster)[2] = 30000;
        // the best combo is on record already: no achievement popup holds the fight
        ((int[]) Host.get(hero, "achievementProgress"))[1] = 1000;
    }

    @Test
    public void a_chainComboCounterKnockBackAndDamageNumbers() throws Exception {
        int x = Math.abs(state(monster)[8] - state(hero)[8]), stamina = stats(hero)[4];
        Vector seen = new Vector();
        boolean digits = false;
        // The presses go out on their own thread so this thread can sample the hero's states while
        // they are sent. Exceptions are dropped, and then the chain assertion fails instead.
        Thread presses = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 3; i++) Host.key(-5);
                } catch (Exception e) {
                }
            }
        };
        presses.start();
        // Runs until all presses are sent and the hero is back to 0, capped at 3 s.
        for (long end = System.currentTimeMillis() + 3000; presses.isAlive() || state(hero)[3] != 0; Thread.sleep(5)) {
            Short s = Short.valueOf(state(hero)[3]);
            // Keeps each swing state once, in first-seen order. Idle (0) and 21 are left out, so
            // only the chain remains.
            if (!seen.contains(s) && s.shortValue() != 0 && s.shortValue() != 21) seen.addElement(s);
            // the combo count: digit sprites and the suffix, action 32 of the effect pack
            Object[] effects = (Object[]) Host.get("Effect", "effects");
            // Sticky over the whole loop: the digits may be gone by the time the chain ends.
            for (int i = 0; i < effects.length; i++) digits |= effects[i] != null && Host.num(effects[i], "spriteId") == 32;
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals("the three-hit chain", "[5, 6, 7]", seen.toString());
        assertTrue("the combo count is shown", digits);
        // The counter adds 50 per hit, so three hits give 150.
        assertEquals("three hits in the counter", 3, Host.num(hero, "actionTicks") / 50);
        // stats[17] is the per-swing cost, paid once per hit.
        assertEquals("each swing costs stamina", stamina - 3 * stats(hero)[17], stats(hero)[4]);
        assertTrue("knocked back", Math.abs(state(monster)[8] - state(hero)[8]) > x);
        Object bubble = ((Vector) Host.get("Game", "bubbles")).lastElement();
        assertEquals(13, Host.num(bubble, "kind"));
        // 100 to 109: attack 100 with no combo bonus and up to 9 extra.
        assertTrue("damage number", Host.num(bubble, "value") >= 100 && Host.num(bubble, "value") <= 109);
    }

    @Test
    public void b_damageCritAndComboBonus() throws Exception {
        // With combo off, a press swings once (see c_comboSwitch), so hit() measures one blow.
        Host.set("Game", "comboEnabled", Boolean.FALSE);
        // combo count -> damage range for attack 100: +5%, +20%, +50%, x2, x3, x5
        int[][] tiers = {{0, 100, 109}, {5, 105, 114}, {20, 120, 130}, {30, 150, 163}, {50, 200, 218}, {75, 300, 327}, {100, 500, 545}};
        for (int[] t : tiers) {
            // The counter holds 50 per hit, so a count of 20 is stored as 1000.
            Host.set(hero, "actionTicks", Integer.valueOf(t[0] * 50));
            int damage = hit(-5);
            assertTrue("combo " + t[0] + ": " + damage, damage >= t[1] && damage <= t[2]);
        }
        // Chance 100 makes this blow a critical hit for certain. Its range is the no-combo
        // 100..109 doubled.
        stats(hero)[8] = 100;
        Host.set(hero, "actionTicks", Integer.valueOf(0));
        int damage = hit(-5);
        assertTrue("a critical hit doubles: " + damage, damage >= 200 && damage <= 218);
        assertTrue("and flings the monster", ((Boolean) Host.get(monster, "airborne")).booleanValue() || state(monster)[3] == 4);
        stats(hero)[8] = 0;

        // the protection setting (44 = 0) leaves 1 HP after a blow of exactly the health left
        MIDletBridge.getMIDletAccess().pauseApp();
        short[] flags = (short[]) Host.get("Game", "flags");
        flags[44] = 0;
        stats(hero)[2] = 50;
        // The amount is offset by the monster's stats[6] and the hero's stats[7], so the blow
        // comes to exactly the 50 HP left.
        Host.call(hero, "canInteract", monster, Integer.valueOf(50 - stats(monster)[6] + stats(hero)[7]));
        flags[44] = 1;
        int hp = stats(hero)[2];
        // Full HP back before resuming, so the hero does not stay at 1 HP for the later tests.
        stats(hero)[2] = stats(hero)[3];
        MIDletBridge.getMIDletAccess().startApp();
        // Asserted after startApp, so a failure does not leave the app paused for the next tests.
        assertEquals(1, hp);
    }

    @Test
    public void c_comboSwitch() throws Exception {
        // switched on, a held FIRE key keeps the chain going; switched off, it swings once
        for (int on = 1; on >= 0; on--) {
            Host.set("Game", "comboEnabled", Boolean.valueOf(on == 1));
            stand();
            int swings = 0, last = 0;
            Host.key(-5, true);
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) {
                int s = state(hero)[3];
                // Counts each entry into a swing state 5 to 7. A chain 5, 6, 7 counts 3; one swing
                // held in 5 counts 1.
                if (s >= 5 && s <= 7 && s != last) swings++;
                last = s;
            }
            Host.key(-5, false);
            assertTrue("combo switch " + on + ": " + swings, on == 1 ? swings >= 3 : swings == 1);
        }
    }

    @Test
    public void d_skills() throws Exception {
        Object[] skills = (Object[]) Host.get(hero, "skills");
        // Counter reset, so the skill hit carries no combo bonus.
        Host.set(hero, "actionTicks", Integer.valueOf(0));
        int stamina = stats(hero)[4];
        // '1': skill 0 adds its table's [4] and [9] % of the attack to the hit, costs its stamina
        // and cools down 250 frames; a second press while cooling is refused
        short[] table = (short[]) Host.call(skills[0], "getTable");
        // At attack 100, table[4] and table[9] percent are that many HP. What remains is the usual
        // 0..9 spread.
        int damage = hit('1') - 100 - table[4] - table[9];
        assertTrue("skill damage + " + damage, damage >= 0 && damage <= 9);
        assertEquals(stamina - cost(skills[0]), stats(hero)[4]);
        // bonus counts down the 250 cooling frames. Just after use it is still above 200.
        int cooling = Host.num(skills[0], "bonus");
        assertTrue("cooling", cooling > 200);
        stand();
        Host.key('1');
        assertEquals("refused while cooling down", stamina - cost(skills[0]), stats(hero)[4]);
        // Still counting down, so the refused press did not restart the cooldown.
        assertTrue("cooling down", Host.num(skills[0], "bonus") < cooling);
        // '7' and '9': skills 2 and 3 (states 13, 14)
        int[][] keys = {{'7', 13, 2}, {'9', 14, 3}};
        for (int[] k : keys) {
            stand();
            stamina = stats(hero)[4];
            Host.key(k[0], true);
            assertTrue(heroIn(k[1], 1000));
            Host.key(k[0], false);
            assertEquals(stamina - cost(skills[k[2]]), stats(hero)[4]);
            assertTrue(Host.num(skills[k[2]], "bonus") > 200);
        }
        // '3' held charges (state 12), paying on entry and on every swing, and ends when let go
        stand();
        stamina = stats(hero)[4];
        Host.key('3', true);
        Thread.sleep(1500);
        assertEquals("charging", 12, state(hero)[3]);
        // At least three costs after 1.5 s: the entry plus two or more swings.
        assertTrue("pays while held", stamina - stats(hero)[4] >= 3 * cost(skills[1]));
        Host.key('3', false);
        assertTrue(heroIn(8, 1000));
    }

    @Test
    public void e_levelUpHudAndRegeneration() throws Exception {
        // the kill's 20 experience passes the 100 of level 1: level 2, a skill point, refilled bars
        Host.set(hero, "experience", Integer.valueOf(90));
        // One HP, so the single blow kills and hit() returns 1.
        stats(monster)[2] = 1;
        assertEquals(1, hit(-5));
        assertTrue("the world waits for the banner", Host.waitFor("Actor", "paused", Boolean.TRUE, 3000));
        // Waits for both edges of the pause, so the stats below are read after the banner.
        assertTrue(Host.waitFor("Actor", "paused", Boolean.FALSE, 3000));
        short[] st = stats(hero);
        assertEquals(2, st[0]);
        assertEquals(1, st[11]);
        assertEquals(0, Host.num(hero, "experience"));
        // HP and stamina are refilled to their new maxima.
        assertTrue(st[3] > 101 && st[2] == st[3] && st[4] == st[5]);
        assertNotNull("the skill point mark", ((Object[]) Host.get("Effect", "overlays"))[1]);
        // HUD: the health bar (60 px at 32,6) shows half, the stamina bar (32,16) is full
        st[2] = (short) (st[3] / 2);
        // 240 x 320, the screen size the camera rules in PlayMoveTest assume.
        Image screen = Image.createImage(240, 320);
        // paint is called by reflection so it draws into this image's Graphics.
        Method paint = Host.cls("Game").getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(Host.get("CMIDlet", "game"), screen.getGraphics());
        int[] px = new int[1];
        int[][] expect = {{42, 8, 0xe02020}, {82, 8, 0x303030}, {82, 18, 0x20a0e0}};
        for (int[] e : expect) {
            screen.getRGB(px, 0, 1, e[0], e[1], 1, 1);
            // Alpha is masked off before comparing the colour.
            assertEquals(e[2], px[0] & 0xffffff);
        }
        // stamina comes back by stats[18] every 20 frames while standing
        st[4] = 0;
        Thread.sleep(1500);
        assertTrue(st[4] >= st[18] && st[4] % st[18] == 0);
    }

    @Test
    public void f_levelThresholdsAndStatCurves() throws Exception {
        // Table 0 of the curves. Its rows are picked by the second column of slots.
        short[][] curves = ((short[][][]) Host.get("DataTables", "statCurves"))[0];
        // stat slot (-1: experience to the next level) and its cubic curve in the level
        int[][] slots = {{3, 1}, {5, 3}, {6, 4}, {7, 5}, {-1, 11}};
        // Starts at level 2, where e_levelUpHudAndRegeneration left the hero.
        for (int level = 2; level <= 4; level++) {
            short[] st = stats(hero);
            assertEquals(level, st[0]);
            for (int[] s : slots) {
                short[] c = curves[s[1]];
                // Each term is truncated on its own. Level 2 with c = {50, 100, 200, 300} gives 4
                // + 4 + 4 + 3 = 15.
                int v = level * level * level * c[0] / 100 + level * level * c[1] / 100 + level * c[2] / 100 + c[3] / 100;
                assertEquals(v, s[0] < 0 ? Host.num(hero, "maxExperience") : st[s[0]]);
            }
            int points = st[11], need = Host.num(hero, "maxExperience");
            Host.set(hero, "experience", Integer.valueOf(need - 1));
            // Gives the game frames to check the experience.
            Thread.sleep(300);
            assertEquals("one short stays", level, st[0]);
            Host.set(hero, "experience", Integer.valueOf(need));
            Thread.sleep(300);
            assertEquals("the threshold levels up", level + 1, st[0]);
            // A point only when the new level is even: 2 to 3 none, 3 to 4 one.
            assertEquals("a skill point on even levels", points + ((level + 1) % 2 == 0 ? 1 : 0), st[11]);
        }
    }
}
