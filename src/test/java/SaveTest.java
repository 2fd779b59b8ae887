/*
 * Checks the save slots in two tests that run in name order on one running game. The first fills a
 * new hero with gear, a skill level, a mounted pet, achievement and story data, plus the two
 * static warehouse tables. It then writes and reloads each named store through SaveSlots and
 * compares the results field by field. The second walks into a map so that the slot is saved,
 * leaves to the main menu and changes the live state, then continues from the slot and checks that
 * the saved values came back. Last it starts a new game and finds the warehouse the first test
 * stored.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Each store reads back what it wrote; a map entry saves the slot and Continue brings it back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Builds an item through Actor2.create; these tests pass kind 0 for gear (equipped, compared
     * with bonuses) and kind 1 for bag and warehouse entries.
     */
    static Object item(int kind, int type) throws Exception {
        return Host.call("Actor2", "create", Short.valueOf((short) kind), Short.valueOf((short) type));
    }

    /**
     * Objects.deepEquals compares arrays element by element, so separate short[] or boolean[] with
     * equal contents pass; the failing field's name is the message.
     */
    static void same(Object a, Object b, String... fields) throws Exception {
        for (String f : fields) assertTrue(f, Objects.deepEquals(Host.get(a, f), Host.get(b, f)));
    }

    /** Same keys, and the same item data (or pet state) under each key. */
    static void sameTable(Hashtable a, Hashtable b, String... fields) throws Exception {
        // Equal key sets come first, so a missing or extra entry fails here rather than as a null
        // lookup inside the field loop.
        assertEquals(a.keySet(), b.keySet());
        for (Enumeration k = a.keys(); k.hasMoreElements();) {
            Object key = k.nextElement();
            same(a.get(key), b.get(key), fields);
        }
    }

    @Test
    public void a_eachStoreReadsBackWhatItWrote() throws Exception {
        Host.newGame();
        Object p = Host.get("Game", "player");
        Object sword = item(0, 1);
        Host.call(p, "addToEquipped", sword, Boolean.FALSE);
        Host.call(p, "equipItem", sword);
        Host.call(p, "addToBag", item(1, 0), Boolean.FALSE);
        Host.set(((Object[]) Host.get(p, "skills"))[1], "level", Integer.valueOf(3));
        Host.call(p, "addPet", Host.call("Monster2", "cloneTemplate", Integer.valueOf(-1)));
        Host.call(p, "mountPet", ((Hashtable) Host.get(p, "summons")).elements().nextElement());
        ((boolean[]) Host.get(p, "achievementReached"))[3] = true;
        ((int[]) Host.get(p, "achievementProgress"))[1] = 77;
        ((short[]) Host.get("Game", "flags"))[20] = 5;
        // Task 1's progress of 1 is the value the per-task loop below zeroes and expects the story
        // store to give back.
        Host.set(((Object[]) Host.get("Task", "tasks"))[1], "progress", Short.valueOf((short) 1));
        // Both warehouse tables are static on MenuScreen, outside the player, and go through their
        // own store, RMS_SJL_PUB, near the end.
        Hashtable stored = (Hashtable) Host.get("MenuScreen", "pendingEntries");
        Hashtable storedGear = (Hashtable) Host.get("MenuScreen", "entriesById");
        stored.put("2", item(1, 2));
        storedGear.put("3", item(0, 3));
        // Play is paused from here until the startApp at the end, so stores are written and
        // compared while the game loop is stopped.
        MIDletBridge.getMIDletAccess().pauseApp();

        assertEquals(Boolean.TRUE, Host.call("SaveSlots", "saveStore", "RMS_SJL_ROL", Integer.valueOf(1)));
        assertEquals("a store with nothing to write is not saved", Boolean.FALSE, Host.call("SaveSlots", "saveStore", "RMS_SJL_NONE", Integer.valueOf(1)));
        Host.call("SaveSlots", "loadStore", "RMS_SJL_ROL", Integer.valueOf(1));
        // loadStore puts the read player into SaveSlots.slots[0] rather than replacing
        // Game.player, so p and q are distinct objects to compare.
        Object q = ((Object[]) Host.get("SaveSlots", "slots"))[0];
        assertNotSame(p, q);
        same(p, q, "experience", "maxExperience", "score", "playTime", "stats", "state", "statValues",
                "statBonuses", "nextId", "skillKeyCodes", "achievementProgress", "achievementReached", "achievementRewarded");
        sameTable((Hashtable) Host.get(p, "equipped"), (Hashtable) Host.get(q, "equipped"), "data", "bonuses");
        sameTable((Hashtable) Host.get(p, "bag"), (Hashtable) Host.get(q, "bag"), "data");
        sameTable((Hashtable) Host.get(p, "summons"), (Hashtable) Host.get(q, "summons"), "petId", "state", "stats", "buffActive");
        assertEquals(Host.get(Host.get(p, "mount"), "petId"), Host.get(Host.get(q, "mount"), "petId"));
        // Skills are matched by index, so both arrays must keep the same order.
        for (int i = 0; i < ((Object[]) Host.get(p, "skills")).length; i++) {
            same(((Object[]) Host.get(p, "skills"))[i], ((Object[]) Host.get(q, "skills"))[i],
                    "level", "activeCount", "enabled", "pendingCost", "limit", "maxValue");
        }

        // the story flags, the task progress and the current task, for every task of the data
        short[] flags = ((short[]) Host.get("Game", "flags")).clone();
        // For each task, the story store is saved with that index as the current task; then the
        // flags, Task.currentId and task 1's progress are wiped before loading. Equality
        // afterwards can only come from the store: for t = 2, currentId is set to -1 and the load
        // must set it back to 2.
        Object[] tasks = (Object[]) Host.get("Task", "tasks");
        for (int t = 0; t < tasks.length; t++) {
            if (tasks[t] == null) continue;
            Host.set("Game", "currentTask", Integer.valueOf(t));
            Host.call("SaveSlots", "saveStore", "RMS_SJL_SEN", Integer.valueOf(1));
            // A fresh zeroed array replaces the flags, so the comparison with the clone taken
            // above shows that loading writes every flag back.
            Host.set("Game", "flags", new short[100]);
            Host.set("Task", "currentId", Integer.valueOf(-1));
            Host.set(tasks[1], "progress", Short.valueOf((short) 0));
            Host.call("SaveSlots", "loadStore", "RMS_SJL_SEN", Integer.valueOf(1));
            assertEquals("task " + t + " resumes", t, Host.get("Task", "currentId"));
            assertArrayEquals(flags, (short[]) Host.get("Game", "flags"));
            assertEquals((short) 1, Host.get(tasks[1], "progress"));
        }

        Host.call("SaveSlots", "saveStore", "RMS_SJL_PUB", Integer.valueOf(1));
        // Hashtable.clone is shallow and keeps the same item objects; the live tables are then
        // cleared, so the load must refill these same static tables in place.
        Hashtable before = (Hashtable) stored.clone();
        Hashtable beforeGear = (Hashtable) storedGear.clone();
        stored.clear();
        storedGear.clear();
        Host.call("SaveSlots", "loadStore", "RMS_SJL_PUB", Integer.valueOf(1));
        sameTable(before, stored, "data");
        sameTable(beforeGear, storedGear, "data", "bonuses");
        MIDletBridge.getMIDletAccess().startApp();
    }

    @Test
    public void b_mapEntrySavesAndContinueBringsTheSlotBack() throws Exception {
        // No newGame: this relies on the game, the pet and the warehouse left by the first test.
        Object p = Host.get("Game", "player");
        ((short[]) Host.get(p, "stats"))[0] = 9;
        // The stat 9 and the score 4321 are set just before the map entry, so the slot label's
        // ":9" and the continued hero's score can only come from that save.
        Host.set(p, "score", Integer.valueOf(4321));
        // walk west into the inn: entering a map saves the slot
        Host.call(p, "setPosition", Short.valueOf((short) 60), Short.valueOf((short) 330));
        // From (60,330), holding -3 for 600 ms carries the hero over the exit; waitFor then allows
        // 3 s for map 4.
        Host.hold(-3, 600);
        assertTrue("the inn", Host.waitFor("Game", "mapIndex", 4, 3000));
        // menu, settings page, its last entry "back to the main menu", confirm
        int[] keys = {-7, -3, -5, -2, -2, -2, -2, -2, -2, -5, -5};
        for (int i = 0; i < keys.length; i++) Host.key(keys[i]);
        assertTrue("main menu", Host.waitFor("Game", "state", 2, 3000));
        // Everything changed after the save (flags, current task, sound, a new warehouse entry
        // "99") must read back as the slot's values: flags[20] 5, currentTask 2, sound off, no
        // "99".
        Host.set("Game", "flags", new short[100]);
        Host.set("Game", "currentTask", Integer.valueOf(0));
        Host.set("Game", "soundOn", Boolean.TRUE);
        ((Hashtable) Host.get("MenuScreen", "pendingEntries")).put("99", item(1, 2));

        Host.pastCheck(1);
        // slotStatus holds one label per slot: slot 1 ends with its stat 9, and the unused slot 2
        // shows the fixed text compared below.
        String[] labels = (String[]) Host.get("SaveSlots", "slotStatus");
        assertTrue(labels[0], labels[0].endsWith(":9"));
        assertEquals("\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!", labels[1]);
        Host.key(-5);
        assertTrue("play", Host.waitFor("Game", "state", 4, 5000));
        // the hero where he came into the inn, with his money, worn sword, bag, skill, pet and achievement
        Object q = Host.get("Game", "player");
        assertEquals(4, Host.get("Game", "mapIndex"));
        assertEquals((short) 170, ((short[]) Host.get(q, "state"))[8]);
        assertEquals(4321, Host.get(q, "score"));
        assertEquals(1, ((short[]) Host.get(((Hashtable) Host.get(q, "equipped")).get("101"), "data"))[6]);
        assertTrue(((Hashtable) Host.get(q, "bag")).size() == 1 && Host.get(q, "mount") != null);
        assertEquals(3, Host.get(((Object[]) Host.get(q, "skills"))[1], "level"));
        assertTrue(((boolean[]) Host.get(q, "achievementReached"))[3]);
        // the story and the sound setting of the slot
        assertEquals((short) 5, ((short[]) Host.get("Game", "flags"))[20]);
        assertEquals(2, Host.get("Game", "currentTask"));
        assertEquals(Boolean.FALSE, Host.get("Game", "soundOn"));
        Hashtable stored = (Hashtable) Host.get("MenuScreen", "pendingEntries");
        assertTrue("the saved warehouse, not an unsaved deposit", stored.containsKey("2") && !stored.containsKey("99"));

        // a new game in slot 2 finds the same warehouse
        for (int i = 0; i < keys.length; i++) Host.key(keys[i]);
        assertTrue("main menu", Host.waitFor("Game", "state", 2, 3000));
        ((Hashtable) Host.get("MenuScreen", "pendingEntries")).clear();
        // The warehouse table is emptied before the new game starts, so entry "2" reappearing
        // shows that it is read from the stores rather than kept from play.
        Host.pastCheck(0);
        Host.key(-2);
        Host.key(-5);
        assertTrue("opening story", Host.waitFor("Game", "state", 15, 5000));
        assertNotNull(((Hashtable) Host.get("MenuScreen", "pendingEntries")).get("2"));
    }
}
