import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The shop (map 0 shopkeeper) and the warehouse (map 4 keeper), opened by FIRE next to them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    static Object hero;

    /**
     * The 200 ms pause gives the game time to react to the new spot, such as the map 0 west exit
     * used in b_.
     */
    static void at(int x, int y) throws Exception {
        short[] st = (short[]) Host.get(hero, "state");
        st[8] = (short) x;
        st[9] = (short) y;
        Thread.sleep(200);
    }

    static int money() throws Exception {
        return Host.num(hero, "score");
    }

    /** The count of the item stored under uid in a table of the hero or of MenuScreen (the warehouse). */
    static int count(Object owner, String table, int uid) throws Exception {
        // Tables are keyed by the uid as a String; an absent item counts 0, and data[2] holds the
        // count.
        Object item = ((Hashtable) Host.get(owner, table)).get(String.valueOf(uid));
        return item == null ? 0 : ((short[]) Host.get(item, "data"))[2];
    }

    /** FIRE next to a keeper (shop 0 / warehouse 1), then option 0 or 1 of frame 22; leaves the tab row of frame 14. */
    static void open(int mode, int option) throws Exception {
        Host.key(-5);
        assertEquals(22, Host.num("FrameManager", "frameId"));
        assertEquals(mode, Host.num("FrameManager", "optionMode"));
        if (option == 1) Host.key(-2);
        Host.key(-5);
        assertEquals(14, Host.num("FrameManager", "frameId"));
    }

    /** Opens the deal for the item with this uid in the current category (the grid follows tradeItemLists). */
    static void deal(int uid) throws Exception {
        short[][] lists = (short[][]) Host.get("FrameManager", "tradeItemLists");
        short[] list = lists[Host.num("FrameManager", "tradeCategory")];
        if (Host.num("FrameManager", "tradeMode") == 1) Host.key(-1);
        Host.key(-5);
        // A uid that is not in the list runs past its end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; list[i] != uid; i++) Host.key(-4);
        Host.key(-5);
        assertEquals(2, Host.num("FrameManager", "tradeMode"));
    }

    static int uid(Object item) throws Exception {
        return ((short[]) Host.get(item, "data"))[3];
    }

    /**
     * Presses RSK while Game.state is 3; loops forever if it never leaves 3.
     */
    static void close() throws Exception {
        while (Host.num("Game", "state") == 3) Host.key(-7);
    }

    static Object sword() throws Exception {
        Object sword = Host.call("Actor2", "create", Short.valueOf((short) 0), Short.valueOf((short) 0));
        Host.call(hero, "addToEquipped", sword, Boolean.FALSE);
        return sword;
    }

    @Test
    public void a_buyAndSellAtTheShopkeeper() throws Exception {
        Host.newGame();
        hero = Host.get("Game", "player");
        at(225, 420);
        open(0, 0);
        // Adds the difference, which may be negative, so money is exactly 40 whatever the start.
        Host.call(hero, "addMoney", Integer.valueOf(40 - money()));
        int potions = count(hero, "bag", 0);

        // a potion costs 20: three for 40 gold are refused, two are bought with exactly 40
        deal(0);
        // Two RIGHT presses raise the quantity from 1 to 3, which costs 60 against 40 gold.
        Host.key(-4);
        Host.key(-4);
        Host.key(-5);
        assertEquals("\u5bf9\u4e0d\u8d77,\u4f60\u7684\u91d1\u5e01\u4e0d\u8db3!", Host.get("FrameManager", "messageText"));
        assertEquals(40, money());
        Host.key(-5);
        deal(0);
        // A quantity of 2 costs exactly 40, leaving 0.
        Host.key(-4);
        Host.key(-5);
        assertEquals(0, money());
        assertEquals(potions + 2, count(hero, "bag", 0));
        Host.key(-5);
        close();

        // selling pays half the list price; the worn sword is never sold
        Object sword = sword();
        Host.call(hero, "equipItem", sword);
        open(0, 1);
        deal(0);
        Host.key(-5);
        // One potion sells for 10, half of 20.
        assertEquals(10, money());
        assertEquals(potions + 1, count(hero, "bag", 0));
        Host.key(-5);
        // '3' switches to the category that holds the sword.
        Host.key('3');
        deal(100);
        Host.key(-5);
        assertEquals("\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01", Host.get("FrameManager", "messageText"));
        // The refused sale leaves the sword equipped and the money at 10.
        assertEquals(1, count(hero, "equipped", 100));
        assertEquals(10, money());
        Host.key(-5);
        close();
    }

    @Test
    public void b_depositAndWithdrawAtTheWarehouse() throws Exception {
        // The map 0 west exit leads into map 4.
        at(30, 330);
        assertEquals(4, Host.num("Game", "mapIndex"));
        at(120, 100);
        int potions = count(hero, "bag", 0);

        // two spare swords get the same uid one after the other; both stay in the warehouse
        Object spare = sword();
        open(1, 0);
        deal(0);
        Host.key(-5);
        assertEquals(potions - 1, count(hero, "bag", 0));
        // The deposited potion waits in pendingEntries under uid 0.
        assertEquals(1, count("MenuScreen", "pendingEntries", 0));
        Host.key(-5);
        Host.key('3');
        deal(uid(spare));
        Host.key(-5);
        Host.key(-5);
        close();
        spare = sword();
        open(1, 0);
        Host.key(-4);
        deal(uid(spare));
        Host.key(-5);
        // There are two entries although both swords share a uid.
        assertEquals(2, ((Hashtable) Host.get("MenuScreen", "entriesById")).size());
        Host.key(-5);
        close();

        // Option 1 withdraws; the potion count returns to where it started.
        open(1, 1);
        deal(0);
        Host.key(-5);
        assertEquals(potions, count(hero, "bag", 0));
        assertEquals(0, count("MenuScreen", "pendingEntries", 0));
    }
}
