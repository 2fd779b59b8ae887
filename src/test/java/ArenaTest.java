/*
 * Drives a running game through Host: key presses reach the canvas, and reflection reads and
 * writes game fields, including moving the hero by writing its position shorts directly. The five
 * tests run in name order and share one game, so each starts where the previous one left the hero;
 * only a_ calls Host.newGame. fight and takeReward are also used by CompanionTest. While it plays,
 * fight samples the hero's lowest hp and the highest live projectile count into static fields that
 * the first test checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Enemies and arenas, stage results, death: one hero walks from the start map into the
 * arena (map 1), then the rounds arena east of it (map 3), and dies back in the arena.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {
    /**
     * lowestHp starts at 1 << 30 so the first sample replaces it. Both fields are static and keep
     * their values across tests.
     */
    static int lowestHp = 1 << 30, shotsSeen;

    static Object player() throws Exception { return Host.get("Game", "player"); }
    static short[] state(Object o) throws Exception { return (short[]) Host.get(o, "state"); }
    static short[] stats(Object o) throws Exception { return (short[]) Host.get(o, "stats"); }
    static Object actor(int id) throws Exception { return ((Object[]) Host.get("Game", "actors"))[id]; }
    static boolean is(String cls, String field, int v) throws Exception { return Host.num(cls, field) == v; }

    /**
     * c_ expects this count to grow by exactly one after taking the item reward.
     */
    static int bagAndPets() throws Exception {
        return ((java.util.Hashtable) Host.get(player(), "bag")).size() + ((java.util.Hashtable) Host.get(player(), "summons")).size();
    }

    /** Walks to the nearest awake enemy and presses FIRE while the game is in play, for at most ms. */
    static void fight(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && is("Game", "state", 4)) {
            short[] hero = state(player());
            lowestHp = Math.min(lowestHp, stats(player())[2]);
            shotsSeen = Math.max(shotsSeen, Host.num("Projectile", "liveCount"));
            short[] best = null;
            // Scans actor slots 1 to 63 and considers only objects whose class is exactly Monster.
            for (int i = 1; i < 64; i++) {
                Object a = actor(i);
                short[] s = a != null && a.getClass().getName().equals("Monster") ? state(a) : null;
                // The mask 8200 is 8192 + 8: the target needs bit 8 set and bit 8192 clear, the
                // bits the assertions below call awake and died. The nearest target by x wins.
                if (s != null && (s[2] & 8200) == 8 && (best == null || Math.abs(s[8] - hero[8]) < Math.abs(best[8] - hero[8]))) best = s;
            }
            // With no target, it sleeps and checks again; the loop ends at the deadline or once
            // Game.state leaves 4.
            if (best == null) { Thread.sleep(100); continue; }
            int dx = best[8] - hero[8], dy = best[9] - hero[9];
            // Depth is lined up first, beyond 6 px. Then the hero walks toward the enemy if it is
            // more than 44 px away or faces the other way (hero[16] == 1 against the enemy lying
            // right). Otherwise it presses FIRE. For example, dx = 60 holds -4; dx = 30 with
            // hero[16] == 1 fires.
            if (Math.abs(dy) > 6) Host.hold(dy > 0 ? -2 : -1, 80);
            else if (Math.abs(dx) > 44 || (dx > 0) != (hero[16] == 1)) Host.hold(dx > 0 ? -4 : -3, 80);
            else Host.key(-5);
        }
    }

    /** The results page: waits for its four lines, OK, then the gold (0) or the item (1) and OK until play. */
    static void takeReward(int choice) throws Exception {
        // The result lines finish when rewardPending turns TRUE, and the gold/item choice is up
        // when rewardStage reaches 4; -4 moves the choice to the item before OK.
        assertTrue("the result lines", Host.waitFor("FrameManager", "rewardPending", Boolean.TRUE, 8000));
        Host.key(-5);
        assertTrue("the reward choice", Host.waitFor("FrameManager", "rewardStage", 4, 5000));
        if (choice == 1) Host.key(-4);
        Host.key(-5);
        for (int i = 0; i < 10 && !is("Game", "state", 4); i++) Host.key(-5);
        // achievement popups hold the scene until OK
        for (int i = 0; i < 20 && !is("FrameManager", "rewardIndex", -1); i++) { Host.key(-5); Thread.sleep(200); }
        assertTrue(is("Game", "state", 4));
    }

    @Test
    public void a_enemiesComeInWavesFightAndTheClearedArenaEnds() throws Exception {
        Host.newGame();
        short[] hero = state(player());
        // Places the hero near the east exit by writing position shorts 8 and 9 directly.
        hero[8] = 420; hero[9] = 330;
        Host.hold(-4, 600);
        assertEquals("the east exit leads to the arena map", 1, Host.num("Game", "mapIndex"));
        assertTrue("the arena task dialogue", Host.waitFor("Game", "state", 17, 3000));
        Thread.sleep(700);
        Host.key(-5);
        hero = state(player());
        Host.hold(-4, 300);
        assertNotNull("stepping in starts the arena", Host.get("Game", "stage"));
        // mapBounds[0] reads 47 while the arena holds the hero and 16 once it is free.
        assertEquals("the hero is held in the arena", 47, ((short[]) Host.get("Game", "mapBounds"))[0]);
        assertEquals("the shooter waits for its 3 s wave", 0, state(actor(4))[2] & 8);
        // The x distance to enemy 2 must shrink within 400 ms.
        int far = Math.abs(state(actor(2))[8] - hero[8]);
        Thread.sleep(400);
        assertTrue("an awake enemy walks up", Math.abs(state(actor(2))[8] - hero[8]) < far);
        fight(60000);
        assertTrue("the cleared arena opens the results", Host.waitFor("FrameManager", "frameId", 17, 4000));
        for (int id = 2; id <= 4; id++) assertEquals("enemy " + id + " died", 8192, state(actor(id))[2] & 8192);
        // stats[2] is the hp sampled by fight; stats[3] is the value it returns to when healed, as
        // d_ checks.
        assertTrue("the enemies hit the hero", lowestHp < stats(player())[3]);
        assertTrue("the shooter shot", shotsSeen > 0);
        // Either counts: any experience above 0, or stats[0] past 1.
        assertTrue("the kills paid experience", Host.num(player(), "experience") > 0 || stats(player())[0] > 1);
        assertEquals("the camera is free again", 16, ((short[]) Host.get("Game", "mapBounds"))[0]);
    }

    @Test
    public void b_resultsPayTheGoldAndTheArenaStaysFinished() throws Exception {
        // Money and gold are read before the reward, so the score must grow by exactly goldReward.
        int money = Host.num(player(), "score");
        int gold = Host.num("FrameManager", "goldReward");
        assertTrue("a grade was given", Host.num("FrameManager", "playerLevel") >= 1);
        assertTrue("the time was taken", Host.num(player(), "stageFrames") > 0);
        takeReward(0);
        assertEquals(money + gold, Host.num(player(), "score"));
        assertEquals(Boolean.FALSE, Host.get("Actor", "paused"));
        short[] hero = state(player());
        // Sends the hero back west and walks him right over the arena's entry; the bounds must
        // stay free.
        hero[8] = 50;
        Thread.sleep(200);
        Host.hold(-4, 500);
        assertEquals("a finished arena does not lock again", 16, ((short[]) Host.get("Game", "mapBounds"))[0]);
    }

    @Test
    public void c_clearedRoundsComeBackUntilTheTimeRunsOut() throws Exception {
        short[] hero = state(player());
        hero[8] = 430; hero[9] = 160;
        Host.hold(-4, 400);
        assertEquals("east of the arena is the rounds arena", 3, Host.num("Game", "mapIndex"));
        Host.hold(-4, 400);
        Object spawner = Host.get("Game", "stage");
        assertNotNull(spawner);
        Object first = actor(2);
        while (is("SpawnController", "ticks", 0) && is("Game", "state", 4)) fight(1000);
        assertTrue("round 2 brings the enemies back", actor(2) != first && (state(actor(2))[2] & 8200) == 8);
        assertEquals("the arena still holds the hero", 31, ((short[]) Host.get("Game", "mapBounds"))[0]);
        // Writing 1 into stats[20] of the stage object must end the rounds within 4 s, per the
        // next assertion.
        stats(spawner)[20] = 1;
        assertTrue("the time limit ends it", Host.waitFor("FrameManager", "frameId", 17, 4000));
        int things = bagAndPets();
        takeReward(1);
        assertEquals("the item (a chest or a pet egg) was given", things + 1, bagAndPets());
        Thread.sleep(2000);
        // Two seconds after the results, enemy 2 has the 8192 bit set.
        assertEquals("the enemies left alive walk away", 8192, state(actor(2))[2] & 8192);
    }

    @Test
    public void d_deathReturnsToTheInnLosingATenth() throws Exception {
        Object hero = player();
        // Adding the difference sets the score to exactly 1000, so the loss is easy to check: 1000
        // - 100 = 900, and 95 - 9 = 86, with the 9.5 loss rounded down.
        Host.call(hero, "addMoney", 1000 - Host.num(hero, "score"));
        Host.set(hero, "experience", Integer.valueOf(95));
        short[] s = state(hero);
        s[8] = 20; s[9] = 160;
        assertTrue("back in the arena map", Host.waitFor("Game", "mapIndex", 1, 2000));
        Host.hold(-3, 300);
        // With 1 hp, any hit kills the hero.
        stats(hero)[2] = 1;
        assertTrue("an enemy kills the hero", Host.waitFor("Game", "state", 5, 20000));
        assertEquals("the death notice", 29, Host.num("FrameManager", "frameId"));
        Host.key(-5);
        assertTrue(Host.waitFor("Game", "state", 4, 2000));
        assertEquals("the inn", 4, Host.num("Game", "mapIndex"));
        assertEquals("money -10%", 900, Host.num(hero, "score"));
        assertEquals("experience -10%, rounded down", 86, Host.num(hero, "experience"));
        assertEquals("healed", stats(hero)[3], stats(hero)[2]);
        // 8216 is 8192 + 16 + 8: the 8192 bit must be clear and bits 16 and 8 set.
        assertEquals("shown and awake", 24, s[2] & 8216);
    }

    @Test
    public void e_projectilesFlyAtTheirSpeedAndTheResultsPageSettles() throws Exception {
        // The MIDlet is paused before the shot is driven by hand and restarted at the end.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(150);
        short[] hero = state(player());
        // The shot flies toward the wider half of the 240 px screen; from x 100 it moves +4 a tick
        // and must end at 112.
        int speed = hero[8] < 120 ? 4 : -4;
        Object shot = Host.call("Projectile", "spawn", "arrow", 1, Host.get("Game", "effectSheet"), 0, 1, (int) hero[8], (int) hero[9], 0, speed, 0, 0, -1, player());
        for (int tick = 0; tick < 3; tick++) Host.call("Projectile", "updateAll");
        assertEquals("three even steps", hero[8] + 3 * speed, ((int[]) Host.get(shot, "attrs"))[6]);
        Host.call("Projectile", "destroyAll");

        // the results page slides in from the left; a page as wide as the screen overshoots its place
        short[] page = ((short[][][]) Host.get("UiManager", "records"))[18][1];
        short width = page[11];
        // The page's entry 11 is forced to the screen width, 240, and restored after the loop.
        page[11] = 240;
        Graphics g = Image.createImage(240, 320).getGraphics();
        int frames = 0;
        while (!(Boolean) Host.call("HudRenderer", "slideTransition", g, 18, 0, 0, 13, 0)) assertTrue("it settles", ++frames < 200);
        page[11] = width;
        MIDletBridge.getMIDletAccess().startApp();
    }
}
