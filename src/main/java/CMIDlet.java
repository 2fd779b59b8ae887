/*
 * Connects the MIDlet lifecycle to a single Game canvas. startApp creates the game once and puts
 * it on screen, and pauseApp forwards to the game's hideNotify. destroyApp tells the platform the
 * MIDlet is finished and then clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{

    /**
     * Set in the constructor so that static code can reach the MIDlet for Display lookups.
     */
    public static CMIDlet instance;
    public static Game game;

    public CMIDlet()
    {
        instance = this;
    }

    public final void destroyApp(boolean unconditional)
    {
        instance.notifyDestroyed();
        instance = null;
        game = null;
    }

    public final void pauseApp()
    {
        game.hideNotify();
    }

    public final void startApp()
    {
        if(game == null)
            game = new Game();
        // Setting the shown canvas again would hide it in MicroEmulator; a resume restarts its loop.
        if(Display.getDisplay(instance).getCurrent() != game)
            Display.getDisplay(instance).setCurrent(game);
        else
            game.showNotify();
    }
}
