import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** CMIDlet paints the logo splash and the letter animation, then shows the main menu; pause keeps the game. */
public class LaunchTest {

    @Test
    public void splashThenMainMenuAndPauseResume() throws Exception {
        Host.start();
        // splashState 2 is the letter animation.
        assertTrue("the letter animation follows the logo", Host.waitFor("SplashScreen", "splashState", 2, 8000));
        assertTrue("the main menu follows the splash", Host.waitFor("Game", "state", 2, 15000));
        assertEquals(0, Host.num("MenuScreen", "screenState"));
        Thread.sleep(1500); // the splash's last paint holds the loop for a second

        MIDletBridge.getMIDletAccess().pauseApp();
        // Lets a frame already in progress finish before counting.
        Thread.sleep(200);
        int frames = Host.num("Game", "frameCount");
        Thread.sleep(400);
        assertEquals("no frame runs while paused", frames, Host.num("Game", "frameCount"));
        MIDletBridge.getMIDletAccess().startApp();
        // Allows up to 40 × 50 ms = 2 s for the loop to resume.
        for (int i = 0; i < 40 && Host.num("Game", "frameCount") == frames; i++) Thread.sleep(50);
        assertTrue("the loop runs again", Host.num("Game", "frameCount") > frames);
        // Resuming must keep the main menu, not restart the MIDlet.
        assertEquals(2, Host.num("Game", "state"));
    }
}
