/*
 * Checks coin pickups, the reward roll and opening a chest, on a new game started by the first
 * test. NAME_ASCENDING runs the tests in letter order, so b_ and c_ reuse a_'s game and hero and
 * cannot run alone. The first three tests drive the running MIDlet through Host's key presses and
 * reflection, then poll state arrays that the game keeps changing. pickupReach needs no running
 * game: it sets MovingSprite state arrays by hand and calls isReachableBy directly.
 */
import java.util.Hashtable;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Pickups, the reward roll and the chest, on the start map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LootTest {

    static Object hero() throws Exception { return Host.get("Game", "player"); }
    static int money() throws Exception { return Host.num(hero(), "score"); }

    @Test
    public void a_pickupsBounceRestBlinkAndFirePicksThemUp() throws Exception {
        Host.newGame();
        Vector pickups = (Vector) Host.get("Monster2", "instances");
        short[] h = ArenaTest.state(hero());
        short[] c = ArenaTest.state(pickups.elementAt(0));
        Host.key(-5);
        // The hero is not yet near the coin, so FIRE starts an attack swing (hero state 5 to 7)
        // and leaves the coin in the list. h and c are read again after each key, so the test
        // relies on them being the sprites' live arrays.
        assertTrue("out of reach FIRE attacks", h[3] >= 5 && h[3] <= 7 && pickups.size() == 1);
        // Walking has to end within pickup reach (24 px across, 12 px in depth, as pickupReach
        // checks), so the hero stops 4 px short in depth and 16 px short across.
        walk(-2, h, 9, c[9] - 4);
        walk(-4, h, 8, c[8] - 16);
        int money = money();
        Host.key(-5);
        assertEquals("FIRE next to the coin takes it", money + 50, money());
        assertEquals(0, pickups.size());
        assertTrue("with a notice", ((Vector) Host.get("Game", "bubbles")).size() > 0);

        // a dropped coin, as a dying enemy leaves it at its feet
        Object coin = Host.cls("MovingSprite").newInstance();
        // The drop sits at the hero's own position (slots 8 and 9); pickupReach shows slot 3 as
        // the phase and slot 2 as the gone mark.
        Host.set(coin, "state", new short[] {1, -1, 24, 0, 0, -1, 1, 0, h[8], h[9], 0, 0, 0, 0, 0, 10, 1});
        Host.call(coin, "onStateSet");
        // Phase 1 is the bounce, during which the coin cannot be picked up.
        Host.call(coin, "changeState", (short) 1);
        c = ArenaTest.state(coin);
        pickups.addElement(coin);
        Thread.sleep(100);
        assertTrue("it jumps up", c[9] < h[9]);
        assertTrue("it lands", waitRest(c));
        assertEquals("where it fell", h[9], c[9]);
        // Pushing the tick near its end skips the long rest, so the blink phase (2) begins within
        // the next 200 ms.
        Host.set(coin, "tick", Integer.valueOf(399));
        Thread.sleep(200);
        assertEquals("it blinks before it goes", 2, c[3]);
        for (int i = 0; i < 40 && pickups.contains(coin); i++) Thread.sleep(50);
        assertFalse("then it is gone", pickups.contains(coin));
    }

    /** Holds a direction key until state[i] passes the target (repeated taps would run). */
    static void walk(int key, short[] h, int i, int target) throws Exception {
        Host.key(key, true);
        // Gives up after 300 polls of 10 ms, about 3 s. It only works for keys that raise
        // state[i].
        for (int t = 0; t < 300 && h[i] < target; t++) Thread.sleep(10);
        Host.key(key, false);
        // The pause lets the walk settle before the caller reads positions or presses another key.
        Thread.sleep(150);
    }

    static boolean waitRest(short[] c) throws Exception {
        // Polls up to 60 times at 50 ms, about 3 s, until phase 0, the resting state.
        for (int i = 0; i < 60 && c[3] != 0; i++) Thread.sleep(50);
        return c[3] == 0;
    }

    @Test
    public void b_theRewardRollGivesTheItemItStopsOn() throws Exception {
        Hashtable worn = (Hashtable) Host.get(hero(), "equipped");
        int before = worn.size();
        // what the ROLL scene entry does
        Host.set("FrameManager", "rewardType", Byte.valueOf((byte) 1));
        // Frame 60 with reward type 1 is the roll screen, and game state 3 lets FrameManager take
        // the keys.
        Host.call("FrameManager", "setFrame", 60);
        Host.call("Game", "setState", 3);
        Thread.sleep(300);
        Host.key(-5);
        // FIRE is ignored until rewardTicks reaches 60, so the state stays 3.
        assertEquals("not before the bar is full", 3, Host.num("Game", "state"));
        assertTrue(Host.waitFor("FrameManager", "rewardTicks", 60, 5000));
        Object item = Host.get("FrameManager", "currentItem");
        Host.key(-5);
        assertTrue(Host.waitFor("Game", "state", 4, 1000));
        assertEquals(before + 1, worn.size());
        assertTrue(worn.contains(item));
    }

    @Test
    public void c_aChestInTheBagOpensIntoEquipment() throws Exception {
        Hashtable bag = (Hashtable) Host.get(hero(), "bag");
        Hashtable worn = (Hashtable) Host.get(hero(), "equipped");
        // A chest is kind 1, id 8; the test opens it from the equipment tab.
        Host.call(hero(), "addToBag", Host.call("Actor2", "create", (short) 1, (short) 8), Boolean.TRUE);
        int before = worn.size();
        // menu, bag page, the equipment tab, its list
        for (int k : new int[] {-7, '3', -5, -4, -5}) Host.key(k);
        // The bag is keyed by the string of an item's data[3], so this steps right, at most 8
        // times, until the selected item is one held in the bag.
        for (int i = 0; i < 8 && bag.get(String.valueOf(((short[]) Host.get(Host.get("FrameManager", "selectedItem"), "data"))[3])) == null; i++) Host.key(-4);
        // its action menu: open
        for (int k : new int[] {-5, -2, -5}) Host.key(k);
        assertEquals("opening", 3, Host.num("FrameManager", "itemActionState"));
        // Opening runs until openProgress reaches 60, and only then does FIRE take effect.
        assertTrue(Host.waitFor("FrameManager", "openProgress", 60, 5000));
        Host.key(-5);
        assertTrue("the chest is used up", bag.isEmpty());
        assertEquals(before + 1, worn.size());
        assertEquals(3, Host.num("Game", "state"));
    }

    /** Pickup reach: resting or blinking, within 24 px across and 12 px in depth. */
    @Test
    public void pickupReach() {
        MovingSprite coin = new MovingSprite();
        MovingSprite hero = new MovingSprite();
        coin.state = new short[17];
        hero.state = new short[17];
        coin.state[8] = 100; coin.state[9] = 100;
        // Each row is {dx, dy, expected}: 24 and 12 are still in reach in either direction, while
        // 25 across or 13 in depth are not.
        int[][] reach = {{24, 12, 1}, {-24, -12, 1}, {25, 0, 0}, {0, 13, 0}, {0, -13, 0}};
        for (int[] r : reach) {
            hero.state[8] = (short) (100 + r[0]);
            hero.state[9] = (short) (100 + r[1]);
            assertEquals(r[0] + "," + r[1], r[2] == 1, coin.isReachableBy(hero));
        }
        hero.state[8] = 100; hero.state[9] = 100;
        coin.state[3] = 1;
        assertFalse("not while it bounces", coin.isReachableBy(hero));
        coin.state[3] = 2;
        assertTrue("while it blinks", coin.isReachableBy(hero));
        // Setting 8192 in slot 2 marks the coin as gone, which rules out the pickup even while it
        // blinks.
        coin.state[2] = 8192;
        assertFalse("not once gone", coin.isReachableBy(hero));
    }
}
