import org.junit.Test;

import static org.junit.Assert.*;

/** The hero walks four ways, runs on a double tap, stops at walls and the map's edge; the camera follows. */
public class PlayMoveTest {

    static short[] state(Object hero) throws Exception {
        return (short[]) Host.get(hero, "state");
    }

    /** The camera keeps the hero 120 px from the left and 200 px from the top, inside the map. */
    static void assertCamera(Object hero) throws Exception {
        Object map = Host.get("Game", "tileMap");
        int w = Host.num(map, "pixelWidth"), h = Host.num(map, "pixelHeight");
        // x is clamped to 0..w - 240. With w 480: hero x 100 gives 0, 300 gives 180, 500 gives
        // 240.
        assertEquals(Math.min(Math.max(state(hero)[8] - 120, 0), w - 240), Host.num("Game", "cameraX"));
        assertEquals(Math.min(Math.max(state(hero)[9] - 200, 0), h - 320), Host.num("Game", "cameraY"));
    }

    /** Pixels walked (or run, after a first tap) to the right in 500 ms of holding the key. */
    static int stride(Object hero, boolean tap) throws Exception {
        // A 60 ms tap and a 60 ms gap make the following hold the second press of a double tap.
        if (tap) {
            Host.key(-4, true);
            Thread.sleep(60);
            Host.key(-4, false);
            Thread.sleep(60);
        }
        Host.key(-4, true);
        // The first 150 ms are left out, so the start of the move is not counted.
        Thread.sleep(150);
        int x = state(hero)[8];
        Thread.sleep(500);
        // Checked while still held: 2 is running, 1 walking.
        assertEquals(tap ? 2 : 1, state(hero)[3]);
        x = state(hero)[8] - x;
        Host.key(-4, false);
        // Lets the hero stop before the next stride or check.
        Thread.sleep(150);
        return x;
    }

    @Test
    public void walkRunWallsEdgeAndCamera() throws Exception {
        Host.newGame();
        Object hero = Host.get("Game", "player");
        Object map = Host.get("Game", "tileMap");
        // key, axis (8 x, 9 y), sign, facing
        int[][] walks = {{-4, 8, 1, 1}, {-3, 8, -1, 0}, {-2, 9, 1, 3}, {-1, 9, -1, 2}};
        for (int[] w : walks) {
            short[] before = state(hero).clone();
            Host.hold(w[0], 400);
            short[] after = state(hero);
            // At least 9 px the right way in 400 ms of holding.
            assertTrue("key " + w[0] + " moves the hero", (after[w[1]] - before[w[1]]) * w[2] >= 9);
            // 17 - axis is the other axis (17 - 8 = 9, 17 - 9 = 8), which must not change.
            assertEquals("one axis only", before[17 - w[1]], after[17 - w[1]]);
            assertEquals("facing", w[3], after[15]);
            assertCamera(hero);
        }

        // double tap right: the second press, held, runs (state 2) faster than a walk
        int walk = stride(hero, false);
        int run = stride(hero, true);
        // Integer math: a walk of 30 needs a run above 45.
        assertTrue("runs faster than a walk: " + run + " vs " + walk, run > walk * 3 / 2);
        Thread.sleep(300);
        assertEquals("the run ends when the key is let go", 0, state(hero)[3]);
        assertCamera(hero);

        // a wall tile 40 px ahead stops the walk in front of it
        short[] s = state(hero);
        // Aligned to the 16 px tile grid: hero x 100 gives 140 / 16 * 16 = 128.
        int wallX = (s[8] + 40) / 16 * 16;
        Host.call(map, "setTileAt", (byte) 2, wallX, (int) s[9], (byte) 1);
        Host.hold(-4, 1000);
        // Stops in the 8 px before the wall tile, never inside it.
        assertTrue("stopped by the wall", state(hero)[8] < wallX && state(hero)[8] >= wallX - 8);

        // the map's left edge
        Host.hold(-3, 5000);
        short[] bounds = (short[]) Host.get("Game", "mapBounds");
        // Within 4 px of the map's left bound after 5 s.
        assertTrue("stopped at the edge", state(hero)[8] >= bounds[0] && state(hero)[8] < bounds[0] + 4);
        assertCamera(hero);
    }
}
