import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Achievements (progress, unlock, reward, popup) and the settings page of the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    /**
     * Set by a_, which starts the game; b_ plays on in that same game, so the tests depend on
     * their name order.
     */
    static Object hero;

    static short[] stats() throws Exception {
        return (short[]) Host.get(hero, "stats");
    }

    /** Holds FIRE for 1.6 s in play; true when the attack went on past the first hit (states 6, 7). */
    static boolean comboWhileHeld() throws Exception {
        short[] st = (short[]) Host.get(hero, "state");
        boolean combo = false;
        Host.key(-5, true);
        // 32 polls at 50 ms cover the 1.6 s hold; a single sighting of state 6 or 7 is enough.
        for (int i = 0; i < 32; i++, Thread.sleep(50)) combo |= st[3] == 6 || st[3] == 7;
        Host.key(-5, false);
        // The pause keeps this attack apart from the keys the caller presses next.
        Thread.sleep(600);
        return combo;
    }

    /** RSK, then LEFT from the status page to settings, FIRE into its list (cursor 0). */
    static void settings() throws Exception {
        Host.key(-7);
        Host.key(-3);
        // Fails at once if LEFT did not reach the settings page (frame 7).
        assertEquals(7, Host.num("FrameManager", "frameId"));
        Host.key(-5);
    }

    @Test
    public void a_playTimeUnlocksWithRewardAndPopup() throws Exception {
        Host.newGame();
        hero = Host.get("Game", "player");
        int potential = stats()[33];
        ((int[]) Host.get(hero, "achievementProgress"))[0] = 1500000 - 500;
        assertTrue("the popup shows", Host.waitFor("FrameManager", "rewardIndex", 0, 3000));
        assertTrue(((boolean[]) Host.get(hero, "achievementReached"))[0]);
        // The reward is +2 potential.
        assertEquals(potential + 2, stats()[33]);
        Host.key(-7);
        assertEquals("the popup holds play", 4, Host.num("Game", "state"));
        assertTrue(Host.waitFor("FrameManager", "rewardShown", false, 3000));
        // FIRE closes the popup; rewardIndex goes back to -1.
        Host.key(-5);
        assertEquals(-1, Host.num("FrameManager", "rewardIndex"));

        // money 50000 pays +3 drop rate once; it stays through a recalculation
        int drop = stats()[32];
        Host.call(hero, "addMoney", Integer.valueOf(50000));
        // A second payment checks that the reward is paid once: +3, not +6.
        Host.call(hero, "addMoney", Integer.valueOf(1));
        // The bonus must survive a recalculation.
        Host.call(hero, "recalculateStats", Byte.valueOf((byte) 1));
        assertEquals(drop + 3, stats()[32]);
        assertTrue(Host.waitFor("FrameManager", "rewardIndex", 10, 3000));
        assertTrue(Host.waitFor("FrameManager", "rewardShown", false, 3000));
        Host.key(-5);
    }

    @Test
    public void b_settingsPage() throws Exception {
        settings();
        Host.key(-5);
        assertTrue(((String) Host.get("FrameManager", "infoText")).startsWith("\u6700\u9ad8\u8fde\u51fb"));
        Host.key(-5);
        Host.key(-2);
        Host.key(-5);
        assertEquals("the achievement list", 5, Host.num("FrameManager", "settingsSubState"));
        Host.key(-7);

        // combo off (cursor 3) and assist off (cursor 5), each with its confirm
        Host.key(-2);
        Host.key(-4);
        Host.key(-5);
        Host.key(-5);
        assertEquals(Boolean.FALSE, Host.get("Game", "comboEnabled"));
        Host.key(-2);
        Host.key(-4);
        Host.key(-5);
        Host.key(-5);
        assertEquals(Boolean.FALSE, Host.get("Monster2", "aggressive"));
        Host.key(-7);
        Host.key(-7);
        assertFalse("held FIRE gives one hit", comboWhileHeld());

        settings();
        // Combo goes back on, so held FIRE must chain again.
        Host.key(-2);
        Host.key(-2);
        Host.key(-5);
        Host.key(-5);
        Host.key(-7);
        Host.key(-7);
        assertTrue("held FIRE goes on with the combo", comboWhileHeld());

        // the last entry: back to the main menu
        settings();
        for (int i = 0; i < 6; i++) Host.key(-2);
        Host.key(-5);
        // The second FIRE confirms; state 2 is the main menu.
        Host.key(-5);
        assertTrue(Host.waitFor("Game", "state", 2, 3000));
    }
}
