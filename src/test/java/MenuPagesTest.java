/*
 * Walks the in-game menu through the running MIDlet: its page ring, the bag's use, equip, details
 * and discard actions, and the world map, then calls the equip level rule directly. The tests
 * share the static hero set by a_ and run in name order. Each one ends back in play (state 4), so
 * the next can open the menu again with the right soft key.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The in-game menu and its page ring, the bag, the world map; the equip level rule. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

    /**
     * Set only in a_; b_ to d_ reuse it.
     */
    static Object hero;

    static int frame() throws Exception {
        return Host.num("FrameManager", "frameId");
    }

    static short[] stats() throws Exception {
        return (short[]) Host.get(hero, "stats");
    }

    static Object item(int kind, int id) throws Exception {
        return Host.call("Actor2", "create", Short.valueOf((short) kind), Short.valueOf((short) id));
    }

    @Test
    public void a_menuOpensAndPagesCycle() throws Exception {
        Host.newGame();
        hero = Host.get("Game", "player");
        Host.key(-7);
        assertEquals("RSK opens the menu", 3, Host.num("Game", "state"));
        assertEquals("on the status page", 1, frame());
        // The order of frameIds the pages visit. Going forward alternates '3' and the right key,
        // and going back alternates '1' and the left key, so both keys of each pair are tested.
        int[] ring = {2, 4, 5, 24, 7, 1};
        for (int i = 0; i < ring.length; i++) {
            Host.key(i % 2 == 0 ? '3' : -4);
            assertEquals(ring[i], frame());
        }
        for (int i = ring.length - 2; i >= -1; i--) {
            // With i = -1, Java's remainder is -1 and not 0, so the last step back uses the left
            // key and wraps to the status page, frame 1.
            Host.key(i % 2 == 0 ? '1' : -3);
            assertEquals(i < 0 ? 1 : ring[i], frame());
        }
        Host.key(-7);
        assertTrue("RSK closes it back to play", Host.waitFor("Game", "state", 4, 1000));
    }

    @Test
    public void b_bagUseEquipDiscardDetails() throws Exception {
        Host.call(hero, "addToBag", item(1, 0), Boolean.FALSE);
        Host.call(hero, "addToBag", item(1, 0), Boolean.FALSE);
        Host.call(hero, "addToEquipped", item(0, 0), Boolean.FALSE);   // uid 100, level 0
        Host.call(hero, "addToEquipped", item(0, 5), Boolean.FALSE);   // uid 105, level 3
        java.util.Hashtable bag = (java.util.Hashtable) Host.get(hero, "bag");
        java.util.Hashtable worn = (java.util.Hashtable) Host.get(hero, "equipped");
        // Lowering health to 20 makes the potion's effect visible: 20 + 50 = 70.
        stats()[2] = 20;
        Host.keys(-7, '3', -2, -5, -5, -2, -5);            // bag, consumables, first potion, use
        assertEquals("使用成功!", Host.message());
        assertEquals(70, stats()[2]);
        assertEquals("one potion left", 1, ((short[]) Host.get(bag.get("0"), "data"))[2]);
        short attack = stats()[6];
        Host.keys('9', -5, -5, -2, -5);                    // equipment, first piece, equip
        assertEquals("装备成功", Host.message());
        // Stats slot 22 holds the uid of the worn piece, here 100.
        assertEquals(100, stats()[22]);
        assertEquals(attack + 5, stats()[6]);
        Host.keys(-4, -5, -2, -5);                         // the level 3 sword at level 1
        assertEquals("等级不够", Host.message());
        Host.keys(-5, -5);                                 // details
        assertEquals(2, Host.num("FrameManager", "itemActionState"));
        assertSame(worn.get("105"), Host.get("FrameManager", "selectedItem"));
        Host.key(-7);
        // Level 3 meets the sword's requirement, so equipping it now succeeds.
        stats()[0] = 3;
        Host.keys(-5, -2, -5);                             // equipping it takes the first one off
        assertEquals("装备成功", Host.message());
        assertEquals(105, stats()[22]);
        // The piece taken off gets a 0 in data[6].
        assertEquals(0, ((short[]) Host.get(worn.get("100"), "data"))[6]);
        Host.keys(-5, -2, -2, -5, -5);                     // discard what is worn
        assertEquals("不能丢弃已装备的物品!", Host.message());
        Host.keys(-5, -2, -2, -5, -5);                     // the list put the worn one first: discard the other
        assertNull(worn.get("100"));
        assertNotNull(worn.get("105"));
        Host.keys(-7, -7, -7);                             // grid, categories, tabs, play
        assertTrue(Host.waitFor("Game", "state", 4, 1000));
    }

    @Test
    public void c_worldMapMarksTheCurrentMap() throws Exception {
        // From the status page, two steps back along the ring (1, then 7, then 24) reach the world
        // map.
        Host.keys(-7, '1', '1');
        assertEquals(24, frame());
        assertNotNull(Host.get("FrameManager", "mapImage"));
        // Overlay slot 7 holds the map marker.
        Object marker = ((Object[]) Host.get("Effect", "overlays"))[7];
        int[] at = (int[]) Host.get("FrameManager", "MAP_MARKERS");
        int map = Host.num("Game", "mapIndex");
        assertEquals(95, Host.num(marker, "spriteId"));
        // The marker sits at the current map's pair in MAP_MARKERS plus an offset of 52, 78; map
        // 0, for example, uses at[0] and at[1].
        assertEquals(at[map * 2] + 52, Host.num(marker, "posX"));
        assertEquals(at[map * 2 + 1] + 78, Host.num(marker, "posY"));
        Host.key(-7);
        assertTrue(Host.waitFor("Game", "state", 4, 1000));
        assertNull("leaving drops the picture", Host.get("FrameManager", "mapImage"));
    }

    @Test
    public void d_equipLevelRule() throws Exception {
        Object sword = item(0, 5);
        Host.call(hero, "addToEquipped", sword, Boolean.FALSE);
        stats()[0] = 2;
        // equipItem returns 1 when the hero's level is below the item's, 0 on success and 3 for a
        // piece already worn.
        assertEquals("below the required level", 1, Host.call(hero, "equipItem", sword));
        stats()[0] = 3;
        assertEquals("at the required level", 0, Host.call(hero, "equipItem", sword));
        assertEquals("already worn", 3, Host.call(hero, "equipItem", sword));
    }
}
