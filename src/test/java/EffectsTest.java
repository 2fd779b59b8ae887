import java.util.concurrent.Callable;

import javax.microedition.media.Manager;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The hero's skill animations carry the screen events (1 sound and shake, 7 slow motion, 9 white
 * flash); tones and the arena music go to MIDP's Manager.playTone only while Game.soundOn.
 */
public class EffectsTest {

    /**
     * Runs the action holding MIDP's tone lock (Manager.playTone is static synchronized) and tells
     * whether, within the time given, a thread waits in Manager.playTone called from Game.tone from
     * the given Game method: the game asked for a tone, with or without an audio device to play it.
     */
    static boolean toneFrom(String method, long ms, Callable<?> action) throws Exception {
        // Manager.playTone is static synchronized, so holding its class lock blocks any tone call.
        // The calling thread then waits inside playTone, where its stack can be sampled. Without
        // the lock, a tone could finish between two samples. The lock is released on return, and
        // blocked threads go on.
        synchronized (Manager.class) {
            action.call();
            // Samples every 20 ms until the time is up.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
                for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
                    // s[0] is the top frame. The chain must be playTone, then tone, then the named
                    // Game method. The length check guards s[2].
                    if (s.length > 2 && s[0].getClassName().equals(Manager.class.getName()) && s[0].getMethodName().equals("playTone")
                            && s[1].getMethodName().equals("tone") && s[2].getClassName().equals("Game") && s[2].getMethodName().equals(method)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Uses a skill with full stamina and no cooldown left. */
    static void skill(char key) throws Exception {
        Object p = Host.get("Game", "player");
        short[] stats = (short[]) Host.get(p, "stats");
        // Full stamina, and every skill's bonus set to 0, so the key press is never refused.
        stats[4] = stats[5];
        for (Object s : (Object[]) Host.get(p, "skills")) Host.set(s, "bonus", Integer.valueOf(0));
        Host.key(key);
    }

    /** Paints the map into an image several times and tells whether any paint came out white. */
    static boolean whitePaint() throws Exception {
        // Same size as the emulated device set in Host.start.
        Object image = Host.call("javax.microedition.lcdui.Image", "createImage", Integer.valueOf(240), Integer.valueOf(320));
        int[] pixel = new int[1];
        // Six tries 30 ms apart, because one paint can fall between flash frames.
        for (int i = 0; i < 6; i++) {
            Host.call(Host.get("Game", "tileMap"), "paint", Host.call(image, "getGraphics"), Host.get("Game", "cameraX"), Host.get("Game", "cameraY"));
            Host.call(image, "getRGB", pixel, 0, 1, 120, 160, 1, 1);
            // Tests the centre pixel with alpha masked off.
            if ((pixel[0] & 0xffffff) == 0xffffff) return true;
            Thread.sleep(30);
        }
        return false;
    }

    @Test
    public void skillEventsShakeSlowFlashAndSoundOnlyWhenOn() throws Exception {
        Host.newGame();
        // The action's return value is ignored here. Only a tone request counts. With sound off,
        // nothing may block in playTone.
        assertFalse("silent while sound is off", toneFrom("shake", 500, () -> {
            skill('1');
            return Host.waitFor("Game", "shakeStrength", 1, 1000);
        }));
        // Checked outside the lock, after the tone check.
        assertTrue("shake", Host.waitFor("Game", "shakeStrength", 1, 1000));

        Host.set("Game", "soundOn", Boolean.TRUE);
        assertTrue("a tone with sound on", toneFrom("shake", 1000, () -> {
            skill('1');
            return null;
        }));

        // The centre must not be white before the flash, or the flash check below would prove
        // nothing.
        assertFalse(whitePaint());
        skill('7');
        // frameMillis goes from 50 to 150 in slow motion, then back to 50.
        assertTrue("slow motion", Host.waitFor("Game", "frameMillis", 150, 1000));
        assertTrue("back to speed", Host.waitFor("Game", "frameMillis", 50, 1500));
        skill('9');
        // skipCollision is true while the flash lasts.
        assertTrue("white flash", Host.waitFor("Actor", "skipCollision", true, 1000) && whitePaint());
        assertTrue(Host.waitFor("Actor", "skipCollision", false, 1000));

        // the arena music: over the east exit to map 1, past the task text, into the arena
        Host.call(Host.get("Game", "player"), "setPosition", Short.valueOf((short) 420), Short.valueOf((short) 330));
        Host.hold(-4, 500);
        assertTrue("the arena map", Host.waitFor("Game", "state", 17, 3000));
        Thread.sleep(600);
        // FIRE passes the task text and right enters the arena. Game.playTrack must ask for a tone
        // during that.
        assertTrue("music", toneFrom("playTrack", 1000, () -> {
            Host.key(-5);
            Host.hold(-4, 400);
            return null;
        }));
        Thread.sleep(200);
        assertTrue("the arena starts", Host.get("Game", "stage") != null);
    }
}
