/*
 * Drives the main menu of the running MIDlet: its six entries, the start refusal, the help and
 * about pages, text wrapping, more games and exit. @BeforeClass opens the menu and hooks a Logger
 * appender that gathers every message into log. @Before returns to the main menu with the first
 * entry selected. Tests run in name order, so e_, which ends the MIDlet, comes last.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.*;

/** Main menu, the emulator check, help and about, wrapping, more games and exit (ends the MIDlet: last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Shared by all tests and never cleared, so b_ counts matches over everything logged so far.
     */
    static final StringBuffer log = new StringBuffer();

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) Host.key(code);
    }

    @BeforeClass
    public static void start() throws Exception {
        Host.menu();
        // the MIDlet's output and MicroEmulator's messages go to its Logger (set up by the start)
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                log.append(e.getMessage()).append('\n');
            }
        });
        // the splash's last paint holds the loop for a second after the state changed
        int frame = Host.num("Game", "frameCount");
        while (Host.num("Game", "frameCount") < frame + 5) Thread.sleep(50);
    }

    /** Each test starts on the main menu with Start selected, whatever the test before left. */
    @Before
    public void mainMenu() throws Exception {
        int screen = Host.num("MenuScreen", "screenState");
        // Screen 6 is the exit dialog, which closes with the left soft key. Every other screen
        // goes back with the right soft key.
        if (screen != 0) Host.key(screen == 6 ? -6 : -7); // the exit dialog's No is the left soft key
        // With six entries that wrap, at most six down presses reach index 0.
        for (int i = 0; i < 6 && Host.num("MenuScreen", "selectedIndex") != 0; i++) Host.key(-2);
    }

    @Test
    public void a_sixEntriesCycledWithTheArrows() throws Exception {
        for (int i = 1; i <= 6; i++) {
            Host.key(-2);
            // The sixth press wraps back to 0, hence i % 6.
            assertEquals(i % 6, Host.num("MenuScreen", "selectedIndex"));
        }
        Host.key(-1);
        assertEquals("up wraps to Exit", 5, Host.num("MenuScreen", "selectedIndex"));
        Host.key(-4);
        assertEquals(0, Host.num("MenuScreen", "selectedIndex"));
        Host.key(-3);
        assertEquals(5, Host.num("MenuScreen", "selectedIndex"));
    }

    @Test
    public void b_startAndContinueRefusedInTheEmulator() throws Exception {
        Host.key(-5);
        Host.key(-2);
        Host.key(-5);
        Thread.sleep(200);
        String refusal = "\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01";
        // Splitting with limit -1 keeps the trailing empty piece, so the piece count minus one is
        // the number of times the message appears.
        assertEquals("Start and Continue both refuse", 2, log.toString().split(refusal, -1).length - 1);
        assertEquals(0, Host.num("MenuScreen", "screenState"));
        assertEquals(2, Host.num("Game", "state"));
    }

    @Test
    public void c_helpAndAboutPages() throws Exception {
        // Three down presses from index 0 select Help, entry 3.
        keys(-2, 3);
        Host.key(-5);
        assertEquals("Help", 4, Host.num("MenuScreen", "screenState"));
        // the wrapping, and so the page count, depends on the fonts of the machine
        String[] lines = (String[]) Host.get("Game", "wrappedLines");
        int pages = Host.num("MenuScreen", "pageCount");
        // This is the page count rounded up; 13 lines, for example, give (13 + 5) / 6 = 3 pages.
        assertEquals("six lines a page", (lines.length + 5) / 6, pages);
        // every line fits the screen in the font the canvas draws with
        Graphics g = Image.createImage(240, 320).getGraphics();
        Host.call(Host.get("CMIDlet", "game"), "paint", g);
        Font font = g.getFont();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 220);
        }
        for (int page = 1; page <= pages; page++) {
            Host.key(-4);
            // On the help screen selectedIndex is the page index. Pressing right `pages` times
            // therefore stops at pages - 1.
            assertEquals("right turns to the next page, and stops on the last", Math.min(page, pages - 1), Host.num("MenuScreen", "selectedIndex"));
        }
        // This starts one page below the last and goes to -1, so the final left press checks the
        // clamp at page 0.
        for (int page = pages - 2; page >= -1; page--) {
            Host.key(-3);
            assertEquals("left turns back, and stops on the first", Math.max(page, 0), Host.num("MenuScreen", "selectedIndex"));
        }
        Host.key(-7);
        assertEquals(0, Host.num("MenuScreen", "screenState"));
        assertEquals("back on Help", 3, Host.num("MenuScreen", "selectedIndex"));
        Host.key(-2);
        Host.key(-5);
        assertEquals("About", 5, Host.num("MenuScreen", "screenState"));
        assertTrue(((String[]) Host.get("Game", "wrappedLines"))[0].startsWith("\u4e00\u6b3e"));
        Host.key(-7);
        assertEquals(4, Host.num("MenuScreen", "selectedIndex"));
    }

    @Test
    public void d_wrapping() throws Exception {
        Font font = (Font) Host.get("Fonts", "defaultFont");
        assertArrayEquals("'&' and a newline break the line", new String[] {"ab", "", "cd", "ef"},
                (String[]) Host.call("Collision", "wrapText", "ab&&cd\nef", font, 200));
        String han = "\u4e00\u4e8c\u4e09\u56db\u4e94";
        assertArrayEquals("no line wider than the width", new String[] {han, han, han},
                (String[]) Host.call("Collision", "wrapText", han + han + han, font, font.stringWidth(han)));
        assertArrayEquals("breaks at the last space", new String[] {"aa bb", "cc"},
                (String[]) Host.call("Collision", "wrapText", "aa bb cc", font, font.stringWidth("aa bb")));
    }

    @Test
    public void e_moreGamesAndExit() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Two down presses from Start select More games, entry 2.
        keys(-2, 2);
        Host.key(-5);
        assertEquals("More games", 3, Host.num("MenuScreen", "screenState"));
        Host.key(-7);
        assertEquals("back to the menu", 0, Host.num("MenuScreen", "screenState"));
        Host.key(-1);
        Host.key(-5);
        assertEquals("Exit", 6, Host.num("MenuScreen", "screenState"));
        // In the exit dialog the left soft key is No and the right soft key is Yes.
        Host.key(-6);
        assertEquals("no", 0, Host.num("MenuScreen", "screenState"));
        Host.key(-1);
        Host.key(-5);
        Host.key(-7);
        assertEquals("yes shows the link page", Boolean.TRUE, Host.get("SplashScreen", "moreGamesPage"));
        // From the link page the left soft key ends the MIDlet.
        Host.key(-6);
        // Polls up to 100 times at 50 ms, about 5 s, for the MIDlet's destroyed flag.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Host.get(midlet, "destroyed")); i++) Thread.sleep(50);
        assertEquals("the MIDlet ended", Boolean.TRUE, Host.get(midlet, "destroyed"));
        Thread.sleep(300);
        // Exiting this way must log a request to open the game's link.
        assertTrue(log.toString().contains("following URL: http://wap.games.example/?from=game"));
    }
}
