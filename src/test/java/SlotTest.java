/*
 * Runs the save-slot screens in one game session, in name order, each test starting where the
 * previous one left the game. Before any test the user home is moved to a new temporary folder, so
 * the record stores start empty. a_ starts a story on an empty slot. b_ saves by walking into map
 * 4, returns to the menu, wipes the values it set, and continues, so the restored values can only
 * come from the save. c_ deletes that slot after a cancelled first attempt, and d_ checks the
 * message that continuing an empty slot gives.
 */
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** New game, continue, a slot deleted, the empty-slot message: behind the emulator check, on slot 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotTest {

    /**
     * The status text that an unused slot shows; a_ compares it with the first entry of
     * slotStatus.
     */
    static final String UNUSED = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";

    /** MicroEmulator keeps record stores under user.home: a fresh one gives empty slots. */
    @BeforeClass
    public static void freshSaves() throws Exception {
        // Done in @BeforeClass so that all four tests see the same new folder and the first one
        // finds every slot empty.
        System.setProperty("user.home", Files.createTempDirectory("slots").toString());
    }

    static short[] array(Object owner, String field) throws Exception {
        return (short[]) Host.get(owner, field);
    }

    /** Back to the main menu the way the settings page leaves the game. */
    static void toMenu() throws Exception {
        // Returns to state 2 in the same two steps the settings page uses, then waits up to 3000
        // ms for state 2.
        Host.call("Game", "exitToMenu");
        Host.call("Game", "setState", Integer.valueOf(2));
        assertTrue(Host.waitFor("Game", "state", 2, 3000));
    }

    @Test
    public void a_emptySlotStartsTheStoryThenPlay() throws Exception {
        Host.menu();
        Host.set("Game", "soundOn", Boolean.FALSE);
        Host.pastCheck(0);
        assertEquals(UNUSED, ((String[]) Host.get("SaveSlots", "slotStatus"))[0]);
        Host.key(-5);
        assertTrue("the opening story", Host.waitFor("Game", "state", 15, 5000));
        // Two readings 300 ms apart show that the story text moves on by itself.
        int offset = Host.num("MenuScreen", "scrollOffset");
        Thread.sleep(300);
        assertTrue("it scrolls", Host.num("MenuScreen", "scrollOffset") > offset);
        Host.key('0');
        assertTrue("'0' skips to play", Host.waitFor("Game", "state", 4, 5000));
        assertEquals("the start map", 0, Host.num("Game", "mapIndex"));
    }

    @Test
    public void b_continueLoadsTheSavedSlot() throws Exception {
        Object hero = Host.get("Game", "player");
        array(hero, "stats")[0] = 7;
        // Sets a marker value in flag 30 that must come back after loading.
        array("Game", "flags")[30] = 123;
        // Puts one entry in the warehouse, so that after loading its table must hold exactly 1.
        Host.call("MenuScreen", "addToPending", Host.call("Actor2", "create", Short.valueOf((short) 1), Short.valueOf((short) 2)), Integer.valueOf(3));
        // into map 0's west exit: the inn (map 4) is entered and the slot saved
        Host.call(hero, "setPosition", Short.valueOf((short) 30), Short.valueOf((short) 330));
        assertTrue(Host.waitFor("Game", "mapIndex", 4, 3000));
        Thread.sleep(200);
        // The position is read after the save so the loaded hero must match it.
        short x = array(hero, "state")[8], y = array(hero, "state")[9];
        toMenu();
        // The marker, the warehouse and the map index are reset here, so each check after the load
        // proves the value came from the slot.
        array("Game", "flags")[30] = 0;
        ((Hashtable) Host.get("MenuScreen", "pendingEntries")).clear();
        Host.set("Game", "mapIndex", Integer.valueOf(0));

        Host.pastCheck(1);
        Host.key(-5);
        assertTrue("play", Host.waitFor("Game", "state", 4, 5000));
        hero = Host.get("Game", "player");
        assertEquals("the saved map", 4, Host.num("Game", "mapIndex"));
        assertEquals(x, array(hero, "state")[8]);
        assertEquals(y, array(hero, "state")[9]);
        assertEquals("the hero", 7, array(hero, "stats")[0]);
        assertEquals("the story state", 123, array("Game", "flags")[30]);
        assertEquals("the warehouse", 1, ((Hashtable) Host.get("MenuScreen", "pendingEntries")).size());
    }

    @Test
    public void c_usedSlotIsDeletedAfterTheConfirm() throws Exception {
        toMenu();
        Host.pastCheck(0);
        Host.key(-5);
        assertEquals("\u6b64\u5b58\u6863\u5df2\u7ecf\u4f7f\u7528\uff01", Host.get("FrameManager", "messageText"));
        Host.key(-5);
        Host.key('0');
        // The '0' key asks for a confirmation first; -7 cancels it and the slot is kept, and a
        // second '0' followed by -5 deletes it.
        assertEquals(Boolean.TRUE, Host.get("FrameManager", "confirmDelete"));
        Host.key(-7);
        assertNotNull("cancelled", ((Object[]) Host.get("SaveSlots", "slots"))[0]);
        Host.key('0');
        Host.key(-5);
        assertNull("deleted", ((Object[]) Host.get("SaveSlots", "slots"))[0]);
        // The record store for slot 1 loads nothing once the slot has been deleted.
        assertEquals(Boolean.FALSE, Host.call("SaveSlots", "loadStore", "RMS_SJL_ROL", Integer.valueOf(1)));
        assertEquals("still on the slot list", 2, Host.num("Game", "state"));
    }

    @Test
    public void d_continueOnAnEmptySlotSaysSo() throws Exception {
        Host.key(-7);
        Host.pastCheck(1);
        Host.key(-5);
        assertEquals("\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01", Host.get("FrameManager", "messageText"));
        assertEquals(2, Host.num("Game", "state"));
    }
}
