/*
 * Drives the mall screens: opening the categories, choosing goods, buying, viewing details,
 * gifting and wishing to a friend, and a buy the gold cannot cover. Each outcome is checked twice,
 * in the client's values (`Role` golds, `Item.inventory`) and in the server's holdings for the
 * same role. `category` and `goods` are the navigation every test shares; `goods` expects the
 * goods screen, 60, to be open already. Setup waits until the client's bag matches the server's,
 * so that the later bag comparisons start from equal contents.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J23: the mall (main menu 4.Mall): the categories it asks for as it opens, a category's goods,
 * Buy paid in gold by the stand-in, Instructions, Gift and Wish to a friend; a buy the gold can't
 * pay is refused.
 */
public class MallTest {

    private static StandInServer.RoleRec me;
    private static StandInItems.Holdings held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("molly", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Molly");
        me = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(me);
        // Until this holds, the client's bag is not yet loaded and a size comparison would be
        // meaningless.
        Emulator.waitFor("the bag", () -> Item.inventory.size() == held.bag.size());
    }

    /** Main menu, 4.Mall, the category of that row: its goods (60). */
    private static void category(int row) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('4');
        Emulator.waitForScreen(20);
        // Two category names show that the reply to the request sent on opening has arrived.
        Emulator.waitFor("the categories", () -> ((String[]) ((Object[]) GameState.current.data)[0]).length == 2);
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(60);
        Emulator.waitFor("the goods", () -> !GameState2.shopItems.isEmpty() && ((Envelope) GameState2.shopItems.elementAt(0)).payload.name.length() > 3);
    }

    /** Up into the goods grid, onto the goods of that index, and its menu (62). */
    private static void goods(int index) throws InterruptedException {
        // From the lower list, one up key moves focus into the goods grid.
        if (GameState.current.activeList == 0) {
            Emulator.press(-1);
        }
        while (GameState.current.listIndex != index) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(62);
    }

    /**
     * `holds` searches the server's records, while `inBag` searches the client's bag.
     */
    private static boolean holds(java.util.List<StandInItems.ItemRec> list, String name) {
        for (StandInItems.ItemRec item : list) {
            if (item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inBag(String name) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            if (((Envelope) Item.inventory.elementAt(i)).payload.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buyPaysGoldAndPutsTheGoodsInTheBag() throws Exception {
        // Counts command 116 on the server, to show that opening the mall sends exactly one
        // request.
        int asked = Emulator.server.received[116];
        category(1);
        assertEquals("asked as it opened", asked + 1, Emulator.server.received[116]);
        // The categories stay in the data of the parent screen, 20.
        assertArrayEquals(new String[] {"药品", "装备"}, (String[]) ((Object[]) GameState.current.parent.data)[0]);
        Envelope sword = (Envelope) GameState2.shopItems.elementAt(0);
        assertEquals("勇者之剑", sword.payload.name);
        // These are snapshots of both golds, taken before the buy.
        int bound = Role.boundGold, gold = Role.tradableGold;

        goods(0);
        Emulator.press('2');
        Emulator.waitForScreen(78);
        assertTrue(String.join("", GameState.current.widget.lines).contains("勇者之剑"));
        Emulator.press(-7);
        Emulator.waitForScreen(62);
        Emulator.press('1');
        Emulator.waitForScreen(60);
        Emulator.waitFor("the sword in the bag", () -> inBag("勇者之剑"));
        // The buy takes the price from the two golds together.
        Emulator.waitFor("the golds", () -> Role.boundGold + Role.tradableGold == bound + gold - sword.payload.price);
        // Bound gold pays first: with 50 bound and a price of 80, bound would fall to max(0, 50 −
        // 80) = 0 and the other 30 would come out of tradable gold.
        assertEquals("bound gold first", Math.max(0, bound - sword.payload.price), Role.boundGold);
        assertTrue(holds(held.bag, "勇者之剑"));
        // The client's golds must agree with the server's holdings after the buy.
        assertEquals(held.boundGold, Role.boundGold);
        assertEquals(held.gold, Role.tradableGold);
        Emulator.backToMap();
    }

    @Test
    public void giftAndWishGoToAFriend() throws Exception {
        SecondClient fay = new SecondClient("fay1", "Fay");
        StandInServer.RoleRec friend = Emulator.server.roles.get(fay.roleId);
        // The friend list as the client reads it (reply 19): Fay, online.
        StandInServer.Out friends = new StandInServer.Out();
        friends.writeByte(1);
        friends.writeInt(fay.roleId);
        friends.str("Fay");
        friends.writeByte(89);
        Emulator.server.push(me, 19, friends);
        Emulator.waitFor("the friend", () -> GameState2.friendsOnline.size() == 1);

        category(0);
        int gold = Role.boundGold + Role.tradableGold;
        goods(0);
        // '3' gifts the goods and opens the friend choice, 74, where fire picks Fay.
        Emulator.press('3');
        Emulator.waitForScreen(74);
        Emulator.press(-5);
        Emulator.waitForScreen(62);
        Emulator.waitFor("Fay's potion", () -> holds(Emulator.server.items.of(friend).bag, "大生命药水"));
        Emulator.waitFor("the golds", () -> Role.boundGold + Role.tradableGold < gold);
        // A gift is paid by the giver but lands only in the friend's bag.
        assertTrue("the giver's bag keeps out of it", !holds(held.bag, "大生命药水"));

        Emulator.press('4');
        Emulator.waitForScreen(73);
        Emulator.press(-5);
        assertEquals("已向Fay许愿。", Emulator.message());
        // Another exchange on Fay's client, after which its received blocks are scanned.
        fay.moveTo(5, 5);
        boolean told = false;
        for (Object[] block : fay.received) {
            // The block with id 255 carries UTF-8 text naming the wisher and the goods.
            told |= (Integer) block[0] == 255 && new String((byte[]) block[1], "UTF-8").contains("Molly希望得到大生命药水");
        }
        assertTrue("Fay hears of the wish", told);
        Emulator.backToMap();
    }

    @Test
    public void aBuyTheGoldCannotPayIsRefused() throws Exception {
        category(1);
        Envelope wings = (Envelope) GameState2.shopItems.elementAt(1);
        // The second goods must cost more than both golds together for the refusal to occur.
        assertTrue(wings.payload.price > Role.boundGold + Role.tradableGold);
        int bag = Item.inventory.size(), bound = Role.boundGold;
        goods(1);
        Emulator.press('1');
        assertEquals("金币不足！", Emulator.message());
        Emulator.waitForScreen(60);
        // A refused buy leaves the bag and the bound gold unchanged, on the client and on the
        // server.
        assertEquals(bag, Item.inventory.size());
        assertEquals(bound, Role.boundGold);
        assertEquals(bound, held.boundGold);
        Emulator.backToMap();
    }
}
