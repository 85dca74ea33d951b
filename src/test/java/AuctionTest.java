/*
 * Drives the auction screens by key presses on one emulated client that holds the only role, Alma,
 * while a second client, Sam, lists and bids by sending raw commands. Each step waits for a screen
 * id or for client state to change before the next key. The client's bag and lot lists
 * (Item.inventory, SaveRecord.sharedQueue and sharedList) are checked against the server's lots
 * and holdings. Form links are reached by index: link() turns an index into a line selection plus
 * right-moves. Each test returns to the map at its end, so the next one can start from the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J29: the auction house (main menu Trade, 3.Bidding and 4.Auction): list an item from the bag,
 * a second player bids on it, the lot seen among the role's auctioned lots and cancelled; search,
 * bid and buy now on another role's lot; paging the results; then the forms' checks.
 */
public class AuctionTest {

    /**
     * The server record of Alma, taken as the first entry of roles while it is the only role,
     * before Sam's client is made.
     */
    private static StandInServer.RoleRec me;
    /**
     * Alma's server-side holdings, whose bag is compared with the client's inventory.
     */
    private static StandInItems.Holdings held;
    private static SecondClient sam;
    /**
     * Sam's server-side holdings, looked up through the role id his client reports.
     */
    private static StandInItems.Holdings sams;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("alma", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Alma");
        me = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(me);
        sam = new SecondClient("sam3", "Sam");
        sams = Emulator.server.items.of(Emulator.server.roles.get(sam.roleId));
        // Waits until the client bag is as long as the server's, so that indexOf() searches a
        // complete inventory.
        Emulator.waitFor("the bag", () -> Item.inventory.size() == held.bag.size());
    }

    /** Main menu, Trade (the twelfth entry), then 3.Bidding (227) or 4.Auction (228). */
    private static void trade(int digit, int screen) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-2, -2, -2);
        // The loop stops on selectedIndex 11 rather than after a fixed number of presses, so Trade
        // is reached from wherever the cursor rests.
        while (GameState.current.selectedIndex != 11) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(28);
        Emulator.press(digit);
        Emulator.waitForScreen(screen);
    }

    /** Follows link n of the current form: down to its line, right to it, fire. */
    private static void link(int n) throws InterruptedException {
        // Each widget item is an Object[] whose first element is an int[]; element 2 is the number
        // of right-moves from the first link on that line. For example, an offset of 1 on link 3
        // gives selectLink(2) and then one right press.
        int offset = ((int[]) ((Object[]) GameState.current.widget.items.elementAt(n))[0])[2];
        Emulator.selectLink(n - offset);
        for (int i = 0; i < offset; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
    }

    /** Link n counted from the form's last link (0: the last). */
    private static void fromEnd(int n) throws InterruptedException {
        // With 8 form items, fromEnd(0) follows link 7 and fromEnd(2) follows link 5.
        link(GameState.current.widget.items.size() - 1 - n);
    }

    private static void field(int n, String text) throws InterruptedException {
        link(n);
        Emulator.type(text);
    }

    /** On the listing form: <Bag>, the bag's item at that index, one of it. */
    private static void pickItem(int index) throws InterruptedException {
        // <Bag> is counted back from the end, so it is found both on an empty form and on one that
        // already holds a picked item (8 entries).
        link(GameState.current.widget.items.size() - 7);
        Emulator.waitForScreen(122);
        while (GameState.current.selectedIndex != index) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(195);
        // '1' takes one of the item and -6 confirms. The form then gains the item's entries, and
        // the wait for 8 of them shows the pick has landed.
        Emulator.press('1');
        Emulator.press(-6);
        Emulator.waitForScreen(228);
        Emulator.waitFor("the item on the form", () -> GameState.current.widget.items.size() == 8);
    }

    /**
     * Returns the first inventory index whose name matches, or -1 when there is none.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            if (((Envelope) Item.inventory.elementAt(i)).payload.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts matches by name, for the cases where the bag can already hold an item of that name.
     */
    private static int count(String name) {
        int n = 0;
        for (int i = 0; i < Item.inventory.size(); i++) {
            n += ((Envelope) Item.inventory.elementAt(i)).payload.name.equals(name) ? 1 : 0;
        }
        return n;
    }

    /** From a list of lots (245 or 246): the first lot's menu, Item view: the lot (244). */
    private static SaveRecord openLot(int menu) throws InterruptedException {
        Emulator.press(-5);
        Emulator.waitForScreen(menu);
        Emulator.press('1');
        Emulator.waitForScreen(244);
        // The lot record is the screen's data, but its items and lines are filled in only when the
        // reply arrives, hence the wait.
        SaveRecord lot = (SaveRecord) GameState.current.data;
        Emulator.waitFor("the lot", () -> lot.items != null && GameState.current.widget.items.size() > 2);
        return lot;
    }

    @Test
    public void aListedLotTakesABidAndIsCancelled() throws Exception {
        // The item at index 1 of the server bag; the client copy is found by name, not by
        // position.
        StandInItems.ItemRec weapon = held.bag.get(1);
        trade('4', 228);
        pickItem(indexOf(weapon.name));
        field(2, "100");
        field(3, "500");
        // 12 hours: the second of the three times.
        fromEnd(2);
        fromEnd(0);
        assertEquals("物品已经上架拍卖。", Emulator.message());
        // Listing moves the item into exactly one server lot and takes it out of both the server
        // bag and the client bag.
        assertEquals(1, Emulator.server.trade.lots.size());
        StandInTrade.Lot listed = Emulator.server.trade.lots.get(0);
        assertEquals(weapon.name, listed.item.name);
        assertEquals(12, listed.hours);
        Emulator.waitFor("the weapon out of the bag", () -> indexOf(weapon.name) == -1);
        assertTrue(!held.bag.contains(weapon));

        // Sam bids 150 on it.
        sam.send(176, "ii", listed.code, 150);
        Emulator.press(-7);
        Emulator.waitForScreen(28);
        Emulator.press('3');
        Emulator.waitForScreen(227);
        fromEnd(0);
        Emulator.waitForScreen(246);
        // sharedQueue holds the role's own lots; here only the one just listed.
        Emulator.waitFor("the own lots", () -> SaveRecord.sharedQueue.size() == 1);
        SaveRecord lot = openLot(247);
        // values[0] is the current bid and values[1] the buy-now price typed into field 3.
        assertEquals("Sam's bid", 150, lot.values[0]);
        assertEquals(500, lot.values[1]);
        sam.send(176, "ii", listed.code, 180);
        // Records how many 174 requests have arrived before the refresh, so the wait proves that a
        // new request returned Sam's second bid of 180.
        int asked = Emulator.server.received[174];
        link(1);
        Emulator.waitFor("the lot refreshed", () -> Emulator.server.received[174] > asked && lot.values[0] == 180);

        // Cancelling clears the client list and the server lots, and it returns the weapon to the
        // bag.
        link(2);
        assertEquals("拍卖已经取消。", Emulator.message());
        Emulator.waitForScreen(246);
        assertTrue(SaveRecord.sharedQueue.isEmpty());
        assertTrue(Emulator.server.trade.lots.isEmpty());
        Emulator.waitFor("the weapon back in the bag", () -> indexOf(weapon.name) != -1);
        Emulator.backToMap();
    }

    @Test
    public void anotherRolesLotIsFoundBidOnAndBoughtAtOnce() throws Exception {
        StandInItems.ItemRec sword = sams.bag.get(1);
        // Sam lists his sword with a start price of 100 and a buy-now price of 300, the two values
        // the later asserts check.
        sam.send(175, "ibiib", sword.id, 1, 100, 300, 8);
        // Snapshots taken before the purchase, so its effects can be checked as differences.
        int money = Role.money, samsMoney = sams.money, swords = count(sword.name);
        trade('3', 227);
        // Type: weapon (the first check box); the name typed last time is kept: cleared.
        link(0);
        field(19, "");
        // rawData[0] being 1 shows that link(0) ticked the weapon type box.
        assertEquals(1, ActionPanel.rawData[0]);
        fromEnd(1);
        Emulator.waitForScreen(245);
        Emulator.waitFor("the results", () -> SaveRecord.sharedList.size() == 1);
        assertEquals(sword.name, ((SaveRecord) SaveRecord.sharedList.elementAt(0)).name);
        SaveRecord lot = openLot(248);
        assertEquals(100, lot.values[0]);

        // A bid of 50 is below the current 100, so it is refused without being sent, and the input
        // is raised to current + 1 = 101. The second link(3) sends that 101.
        field(2, "50");
        link(3);
        assertEquals("你竞标的价格低于当前价！", Emulator.message());
        assertEquals("the bid set one above", "101", GameState.valueInput);
        link(3);
        Emulator.waitFor("the bid taken", () -> lot.values[0] == 101);
        assertEquals(me, Emulator.server.trade.lots.get(0).bidder);

        // Buy now moves 300 from Alma to Sam, puts the sword in Alma's bag and removes the lot.
        link(4);
        assertEquals("购买成功！", Emulator.message());
        Emulator.waitFor("the money paid", () -> Role.money == money - 300);
        assertEquals(samsMoney + 300, sams.money);
        Emulator.waitFor("the sword in the bag", () -> count(sword.name) == swords + 1);
        assertTrue(Emulator.server.trade.lots.isEmpty());
        Emulator.backToMap();
    }

    @Test
    public void resultsArePagedTwentyAtATime() throws Exception {
        // 22 lots with ids 80000 to 80021 give one full page of 20 and a second page of 2. Each
        // ring is added to Sam's server bag first, so his listing command finds it.
        for (int i = 0; i < 22; i++) {
            sams.bag.add(StandInItems.equipment(59, "铜戒指", 1, 0, 0, 0));
            sams.bag.get(sams.bag.size() - 1).id = 80000 + i;
            sam.send(175, "ibiib", 80000 + i, 1, 10, 20, 24);
        }
        trade('3', 227);
        field(19, "铜戒指");
        fromEnd(1);
        Emulator.waitForScreen(245);
        Emulator.waitFor("the first page", () -> SaveRecord.sharedList.size() == 20);
        Emulator.press(-5);
        Emulator.waitForScreen(248);
        // The menu data's second element is an int[]; a negative [1] means there is no previous
        // page and a negative [2] means there is no next page. '3' moves forward a page and '2'
        // moves back.
        assertTrue("no page before the first", ((int[]) ((Object[]) GameState.current.data)[1])[1] < 0);
        Emulator.press('3');
        Emulator.waitForScreen(245);
        Emulator.waitFor("the second page", () -> SaveRecord.sharedList.size() == 2);
        Emulator.press(-5);
        Emulator.waitForScreen(248);
        assertTrue("no page after the last", ((int[]) ((Object[]) GameState.current.data)[1])[2] < 0);
        Emulator.press('2');
        Emulator.waitForScreen(245);
        Emulator.waitFor("the first page again", () -> SaveRecord.sharedList.size() == 20);
        // Locks the server object while the lots are cleared, so that later tests start with no
        // lots.
        synchronized (Emulator.server) {
            Emulator.server.trade.lots.clear();
        }
        Emulator.backToMap();
    }

    @Test
    public void theFormsCheckWhatTheyNeedInOrder() throws Exception {
        trade('3', 227);
        // A search with neither a type nor a name is refused, and the screen stays on 227.
        fromEnd(1);
        assertEquals("类型和物品名字必须有一项不为空！", Emulator.message());
        assertEquals(227, Emulator.screen());
        Emulator.press(-7);
        Emulator.waitForScreen(28);
        Emulator.press('4');
        Emulator.waitForScreen(228);
        // The 175 count is snapshotted so the final assert shows that none of the refused
        // submissions reached the server.
        int sent = Emulator.server.received[175];
        fromEnd(0);
        assertEquals("你还没有提交拍卖物品！", Emulator.message());
        StandInItems.ItemRec bound = StandInItems.equipment(59, "绑定戒指", 1, 3, 0, 0);
        Emulator.server.items.give(me, bound);
        Emulator.waitFor("the bound ring", () -> indexOf("绑定戒指") != -1);
        // The server gives this ring, but listing it is refused on the client.
        pickItem(indexOf("绑定戒指"));
        fromEnd(0);
        assertEquals("不可以拍卖该物品", Emulator.message());
        pickItem(0);
        fromEnd(0);
        assertEquals("你还没有填写起拍价！", Emulator.message());
        field(2, "10");
        fromEnd(0);
        assertEquals("你还没有填写一口价！", Emulator.message());
        field(3, "20");
        fromEnd(0);
        assertEquals("你还没有选择拍卖时间！", Emulator.message());
        assertEquals(sent, Emulator.server.received[175]);
        Emulator.press(-7);
        Emulator.waitForScreen(28);
        // Leaving the auction screens clears ActionPanel.rawData.
        assertNull(ActionPanel.rawData);
        Emulator.backToMap();
    }
}
