import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Maps and their view modes, the scripted scene of map 2, its two key prompts, and
 * TriggerAction's conditions on the paused scene. One game, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {

    /**
     * Wall and floor tile colours as read back from the painted image.
     */
    static final int WALL = 0x605850, FLOOR = 0x487840;

    interface Cond {
        boolean holds() throws Exception;
    }

    static Object actor(int id) throws Exception {
        return ((Object[]) Host.get("Game", "actors"))[id];
    }

    static short[] st(Object actor) throws Exception {
        return (short[]) Host.get(actor, "state");
    }

    static short[] hero() throws Exception {
        return st(Host.get("Game", "player"));
    }

    static void at(int x, int y) throws Exception {
        hero()[8] = (short) x;
        hero()[9] = (short) y;
        // Lets a frame run with the new position.
        Thread.sleep(150);
    }

    static boolean until(Cond c, long ms) throws Exception {
        // Polls every 20 ms. The last check happens after the loop, so a condition met right at
        // the deadline still returns true.
        for (long end = System.currentTimeMillis() + ms; !c.holds() && System.currentTimeMillis() < end;) Thread.sleep(20);
        return c.holds();
    }

    /** Holds a key until the condition holds (at most 10 s); true if it did. */
    static boolean hold(int key, Cond c) throws Exception {
        Host.key(key, true);
        boolean held = until(c, 10000);
        Host.key(key, false);
        return held;
    }

    /** Holds a key until the hero is on the map, its scene built (enterMap's new entryInside). */
    static void enter(int key, int map) throws Exception {
        // A new entryInside object marks a fresh entry, even when the target map is the one
        // already shown.
        Object before = Host.get("Game", "entryInside");
        assertTrue(hold(key, () -> Host.get("Game", "entryInside") != before && Host.num("Game", "mapIndex") == map));
    }

    /** Calls paint of the canvas or of the tile map at the camera into a fresh image; its pixels. */
    static int[] paint(boolean tilesOnly) throws Exception {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        if (tilesOnly) {
            Host.call(Host.get("Game", "tileMap"), "paint", g, Integer.valueOf(Host.num("Game", "cameraX")), Integer.valueOf(Host.num("Game", "cameraY")));
        } else {
            Host.call(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(), "paint", g);
        }
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /**
     * The tiles on screen are the map's at the camera: walls on the outer ring; in the scaled view
     * the far layer's pillars (every 4th cell) scroll at (464 - 240) / (width + 1 - 240) of it.
     */
    static void assertTiles(String where) throws Exception {
        Object map = Host.get("Game", "tileMap");
        int w = Host.num(map, "pixelWidth"), h = Host.num(map, "pixelHeight");
        int cx = Host.num("Game", "cameraX"), cy = Host.num("Game", "cameraY");
        boolean scaled = ((Boolean) Host.get("TileMap", "scaledView")).booleanValue();
        int[] rgb = paint(true);
        // Samples at 8 px steps, 4 px into each 8 px cell.
        for (int y = 4; y < 320; y += 8) {
            for (int x = 4; x < 240; x += 8) {
                // The outer 16 px ring of the map is wall.
                boolean wall = cx + x < 16 || cy + y < 16 || cx + x >= w - 16 || cy + y >= h - 16;
                // Far layer offset: with w 480 and cx 100, 100 * 224 / 241 = 92.
                int bx = x + cx * 224 / (w + 1 - 240);
                // Pillars sit where both cell indices are 2 mod 4. The far layer has no vertical
                // offset.
                wall |= scaled && bx / 16 % 4 == 2 && y / 16 % 4 == 2;
                assertEquals(where + " at " + x + "," + y, wall ? WALL : FLOOR, rgb[y * 240 + x] & 0xffffff);
            }
        }
    }

    @Test
    public void a_mapsLoadScrollAndChangeWithTheirViewMode() throws Exception {
        Host.newGame();
        assertEquals(0, Host.num("Game", "mapIndex"));
        assertFalse(((Boolean) Host.get("TileMap", "scaledView")).booleanValue());
        // Down until the camera's y is 320.
        assertTrue(hold(-2, () -> Host.num("Game", "cameraY") == 320));
        assertTiles("map 0 bottom");
        // back up across the wrap of the tile buffer
        assertTrue(hold(-1, () -> hero()[9] <= 330));
        assertTiles("map 0 middle");
        enter(-4, 1);
        // Map 1's view flags switch the scaled view on.
        assertEquals(2, Host.num("Game", "viewFlags"));
        assertTrue(((Boolean) Host.get("TileMap", "scaledView")).booleanValue());
        // the first visit gives the arena task; while its text shows, the view is held on x 100
        assertTrue(Host.waitFor("Game", "state", 17, 2000));
        Host.set("Game", "cameraX", Integer.valueOf(100));
        Thread.sleep(200);
        assertTiles("map 1 scaled");
        Host.key(-5);
        // Two FIRE presses, 400 ms apart, page through and close the task text.
        Thread.sleep(400);
        Host.key(-5);
        assertTrue(Host.waitFor("Game", "state", 4, 2000));
        assertTiles("map 1 scaled, camera on the hero");
        enter(-3, 0);
        assertFalse(((Boolean) Host.get("TileMap", "scaledView")).booleanValue());
        // Coming in from the east leaves the camera at x 240.
        assertEquals(240, Host.num("Game", "cameraX"));
        assertTiles("map 0 east");
    }

    @Test
    public void b_scriptedScene() throws Exception {
        // map 2 from the north exit of map 0: the entry's scripted input walks the hero up
        at(240, 70);
        enter(-1, 2);
        // The pending mode may already have turned into state 8 before the 500 ms wait sees it.
        assertTrue(Host.waitFor("Game", "pendingMode", 8, 500) || Host.num("Game", "state") == 8);
        assertTrue("the cutscene follows the script", Host.waitFor("Game", "state", 8, 2000));
        assertTrue("the script walked the hero up", hero()[9] < 420);
        // the guide follows his keyframe track (100,440) -> (160,380) -> (160,300)
        Object guide = actor(1);
        boolean between = false;
        // Samples x through the whole cutscene to catch a point strictly between the keys.
        while (Host.num("Game", "state") == 8) {
            between |= st(guide)[8] > 100 && st(guide)[8] < 160;
            Thread.sleep(20);
        }
        assertTrue("moved between the keys", between);
        assertEquals(160, st(guide)[8]);
        assertEquals(300, st(guide)[9]);
        assertEquals(4, Host.num("Game", "state"));

        // the enemy comes to the hero; no enemy left: the trigger succeeds and lights the lamp
        for (int i = 0; i < 60 && Host.num("TriggerAction", "result") != 1; i++) Host.key(-5);
        assertEquals(1, Host.num("TriggerAction", "result"));
        assertEquals(1, ((short[]) Host.get("Game", "flags"))[9]);
        Thread.sleep(100);
        assertEquals("the lamp: variable 9 equals its 1", 1, st(actor(3))[7]);

        // FIRE at the guide: the merchant task and its reward; then he walks to the shrine
        assertTrue(hold(-1, () -> hero()[9] <= 322));
        Host.key(-5);
        assertEquals(17, Host.num("Game", "state"));
        Object task = ((Object[]) Host.get("Task", "tasks"))[2];
        assertEquals(2, Host.num("Game", "currentTask"));
        assertEquals(1, Host.num(task, "progress"));
        assertTrue(((String) Host.get("Game", "dialogueText")).indexOf("\u91d1\u94b1+100") > 0);
        Thread.sleep(500);
        Host.key(-5);
        assertTrue(Host.waitFor("Game", "state", 4, 2000));
        // State 100 is the move of startMove, as in e_anActorSentToAPointTurnsToIt.
        assertTrue("the guide walks", until(() -> st(guide)[3] == 100, 1000));
        assertTrue(until(() -> st(guide)[8] == 216 && st(guide)[9] == 120 && st(guide)[3] == 0, 8000));

        // the merchant of map 0 ends the task and pays
        at(160, 430);
        enter(-2, 0);
        at(240, 390);
        Object hero = Host.get("Game", "player");
        int money = Host.num(hero, "score");
        Host.key(-5);
        assertEquals(2, Host.num(task, "progress"));
        assertEquals(money + 100, Host.num(hero, "score"));
        assertEquals(0, Host.num("Game", "currentTask"));
        assertTrue((Boolean) Host.get("Game", "showNotice"));
        assertTrue(((String) Host.get("Game", "noticeText")).endsWith((String) Host.get(task, "title")));
        while (Host.num("Game", "state") == 3) Host.key(-7);

        // back on map 2 (no cutscene now) with the enemy again: after a minute the trigger fails
        at(240, 70);
        enter(-1, 2);
        // Waits for the map to run a few frames before mapFrames is forced.
        assertTrue(until(() -> Host.num("Game", "mapFrames") > 2, 1000));
        // 1200 frames is the minute, as d_triggerConditions shows with 1199 and 1200.
        Host.set("Game", "mapFrames", Integer.valueOf(1200));
        assertTrue(until(() -> Host.num("TriggerAction", "result") == -1, 1000));
        assertEquals(3, ((short[]) Host.get("Game", "flags"))[9]);
        Thread.sleep(100);
        assertEquals("the lamp: variable 9 above its 1", 2, st(actor(3))[7]);
    }

    @Test
    public void c_keyPrompts() throws Exception {
        // the shrine zone becomes the selection and puts up the prompt with its hint
        at(160, 175);
        // Held until the shrine zone (actor 4) becomes the selection.
        assertTrue(hold(-1, () -> Host.get("Game", "selectedUnit") == actor(4)));
        assertTrue(Host.waitFor("CheatCodeScreen", "firstVisit", true, 500));
        Object prompt = actor(5);
        assertSame(prompt, Host.get("CheatCodeScreen", "instance"));
        int[] rgb = paint(false);
        boolean hint = false;
        // Rows 236 to 249, searched for either banner colour.
        for (int i = 236 * 240; i < 250 * 240; i++) hint |= (rgb[i] & 0xffffff) == 3143407 || (rgb[i] & 0xffffff) == 0xffffff;
        assertTrue("the hint banner", hint);
        // '3' is not in the code. Its prompt has a hint, so it is passed over.
        int[] keys = {'1', '3', '2', '7', '9'};
        for (int i = 0; i < keys.length; i++) Host.key(keys[i]);
        assertTrue("a wrong key is passed over", (Boolean) Host.get(prompt, "complete"));
        // the completion text, then the scene's reward roll
        assertTrue(Host.waitFor("FrameManager", "frameId", 60, 3000));
        assertFalse((Boolean) Host.get("CheatCodeScreen", "firstVisit"));
        assertTrue(Host.waitFor("FrameManager", "rewardTicks", 60, 5000));
        Host.key(-5);
        assertTrue(Host.waitFor("Game", "state", 4, 2000));

        // the stone: no hint; stage effects, a wrong key shakes, then the end effect
        at(70, 275);
        assertTrue(hold(-1, () -> Host.get("Game", "selectedUnit") == actor(7)));
        // Bit 8192 of slot 2 is the bit d_triggerConditions sets for a gone hero.
        assertTrue("the shrine is let go", (st(actor(4))[2] & 8192) != 0);
        assertTrue(Host.waitFor("CheatCodeScreen", "firstVisit", true, 500));
        prompt = actor(8);
        Host.key('2');
        Host.key('3', true);
        // '3' is wrong for the stone, and it must shake the screen within 150 ms.
        assertTrue("shaken", until(() -> Host.num("Game", "shakeTicks") > 0, 150));
        Host.key('3', false);
        Host.key('8');
        assertEquals(1, Host.num(prompt, "stage"));
        Host.key('4');
        Host.key('6');
        assertTrue((Boolean) Host.get(prompt, "complete"));
        assertTrue("the end effect plays", (Boolean) Host.get("CheatCodeScreen", "firstVisit"));
        // During the end effect the centre pixel is not floor.
        assertTrue((paint(false)[160 * 240 + 120] & 0xffffff) != FLOOR);
        assertTrue(Host.waitFor("CheatCodeScreen", "firstVisit", false, 3000));
        assertTrue((st(prompt)[2] & 8192) != 0);
    }

    @Test
    public void d_triggerConditions() throws Exception {
        // Paused, so the counts stay fixed and only this test's TriggerActions update.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(150);
        // map 2: the guide (party 1) and the enemy (1) are there, no summon
        assertEquals(1, Host.num("Game", "partyCount"));
        assertEquals(1, Host.num("Game", "enemyCount"));
        Host.set("Game", "mapFrames", Integer.valueOf(1199));
        // success: time, party, summon, enemy (op, value); failure the same; -1 = unused
        assertEquals("nothing set", 0, trigger(-1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0));
        assertEquals("just short of a minute", 0, trigger(5, 1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0));
        Host.set("Game", "mapFrames", Integer.valueOf(1200));
        assertEquals("a minute", 1, trigger(5, 1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0));
        // Party == 1 and summon == 0 hold, but enemy == 0 does not (one enemy), so nothing is
        // decided.
        assertEquals("every set condition", 0, trigger(5, 1, 0, 1, 0, 0, 0, 0, -1, 0, -1, 0, -1, 0, -1, 0));
        // enemy > 0 holds, so every set condition holds.
        assertEquals(1, trigger(5, 1, 0, 1, 0, 0, 4, 0, -1, 0, -1, 0, -1, 0, -1, 0));
        // The time failure (< 1) is false but summon == 0 is true, and one failure is enough.
        assertEquals("any failure", -1, trigger(-1, 0, -1, 0, -1, 0, -1, 0, 2, 1, -1, 0, 0, 0, -1, 0));
        // Party <= 1 meets both success and failure. Success wins.
        assertEquals("success first", 1, trigger(-1, 0, 3, 1, -1, 0, -1, 0, -1, 0, 3, 1, -1, 0, -1, 0));
        short[] hero = hero();
        hero[2] |= 8192;
        assertEquals("a gone hero fails", -1, trigger(-1, 0, 3, 1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0));
        // Cleared before resuming so the hero stays in play.
        hero[2] &= ~8192;
        MIDletBridge.getMIDletAccess().startApp();
    }

    @Test
    public void e_anActorSentToAPointTurnsToIt() throws Exception {
        Object enemy = actor(6);
        short[] s = st(enemy);
        // Target 30 px up or down, away from the hero's side.
        int x = s[8], y = s[9] + (hero()[9] > s[9] ? -30 : 30);
        s[15] = 0;   // heading left
        Host.call(enemy, "startMove", Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(0), Boolean.FALSE);
        // 3 s for the move (state 100) to end.
        assertTrue(until(() -> st(enemy)[3] != 100, 3000));
        assertEquals(x, st(enemy)[8]);
        assertEquals(y, st(enemy)[9]);
    }

    @Test
    public void f_aSheetLoadsFromAStreamOfShortReads() throws Exception {
        // The classes directory comes from the "classes" property, falling back to target/classes.
        byte[] png = Files.readAllBytes(Paths.get(System.getProperty("classes", "target/classes"), "bin", "digits.png"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);       // frame tables from another sheet
        out.writeShort(0);
        out.writeByte(1);       // one palette
        out.writeShort(0);      // no palette rows: one plain image
        out.writeInt(png.length);
        out.write(png);
        Object sheet = Host.call("SpriteSheet", "load", Host.trickle(bytes.toByteArray()));
        // 75 px, the width of digits.png, so the image survived the short reads whole.
        assertEquals(75, ((Image) Host.get(sheet, "image")).getWidth());
    }

    /** A new TriggerAction with these conditions; TriggerAction.result after one update. */
    static int trigger(int... conditions) throws Exception {
        short[] state = new short[35];
        state[0] = 4;
        state[1] = 70;
        state[5] = -1;
        // The 16 condition values go in slots 19 to 34.
        for (int i = 0; i < 16; i++) state[19 + i] = (short) conditions[i];
        Object t = Host.cls("TriggerAction").newInstance();
        Host.call(t, "init", state);
        boolean done = (Boolean) Host.call(t, "updateState");
        int result = Host.num("TriggerAction", "result");
        // updateState reports done exactly when the result is not 0.
        assertEquals(result != 0, done);
        return result;
    }
}
