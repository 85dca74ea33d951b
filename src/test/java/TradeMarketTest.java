import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J27: the trade market (main menu Trade, 1.Market): the order lists, Buy gold after its question,
 * Sell gold, Cancel order and Refresh; the stand-in matches buy and sell orders between roles. Then
 * the price and lots the keypad sets, within their clamps, and an order the money can't hold.
 */
public class TradeMarketTest {

    private static StandInServer.RoleRec me;
    private static StandInItems.Holdings held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("tess", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Tess");
        me = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(me);
    }

    /** Sets the role's money and gold in the stand-in and in the client (reply 98 kinds 15, 7). */
    private static void funds(int money, int gold) throws Exception {
        held.money = money;
        held.gold = gold;
        for (int[] v : new int[][] {{15, money}, {7, gold}}) {
            StandInServer.Out body = new StandInServer.Out();
            body.writeByte(v[0]);
            body.writeInt(v[1]);
            Emulator.server.push(me, 98, body);
        }
        Emulator.waitFor("the funds", () -> Role.money == money && Role.tradableGold == gold);
    }

    /** Main menu, Trade (the twelfth entry), 1.Market. */
    private static void market() throws InterruptedException {
        int asked = Emulator.server.received[114];
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-2, -2, -2);
        while (GameState.current.selectedIndex != 11) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(28);
        Emulator.press('1');
        lists(asked);
    }

    private static void lists(int asked) throws InterruptedException {
        Emulator.waitForScreen(226);
        Emulator.waitFor("the order lists", () -> Emulator.server.received[114] > asked);
        Thread.sleep(500);
    }

    /** Types digits on the keypad into link n of the price and lots screen. */
    private static void keys(int link, String digits) throws InterruptedException {
        Emulator.selectLink(link);
        for (char digit : digits.toCharArray()) {
            Emulator.press(digit);
        }
    }

    /** Fire on the market list: menu 239, then Buy gold and yes to its question: screen 196. */
    private static void buyGold() throws InterruptedException {
        Emulator.press(-5);
        Emulator.waitForScreen(239);
        Emulator.press('1');
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        assertTrue(((String) ((Object[]) GameState2.dialogs.elementAt(0))[2]).contains("绑定金币"));
        Emulator.press(-5);
        Emulator.waitForScreen(196);
    }

    @Test
    public void ordersAreMatchedBetweenRolesAndCancelled() throws Exception {
        SecondClient sam = new SecondClient("sam1", "Sam");
        StandInItems.Holdings seller = Emulator.server.items.of(Emulator.server.roles.get(sam.roleId));
        seller.gold = 500;
        sam.send(113, "bii", 2, 2, 5000);
        funds(20000, 150);
        market();
        assertEquals("Sam's sell order", 1, GameState2.marketOrders.size());
        assertEquals(5000, ((int[]) GameState2.marketOrders.elementAt(0))[2]);
        int bound = Role.boundGold;

        buyGold();
        keys(0, "6");
        Emulator.selectLink(1);
        Emulator.press(-3, '2');
        Emulator.press(-6);
        Emulator.waitForScreen(226);
        Emulator.waitFor("the bound gold", () -> Role.boundGold == bound + 200);
        assertEquals("paid at the seller's price", 20000 - 2 * 5000, Role.money);
        assertTrue(GameState2.marketOrders.isEmpty());
        assertEquals(1000 + 2 * 5000, seller.money);
        assertEquals(300, seller.gold);

        // Sell gold: one lot at 9000 stays on the market as the role's own order, then is cancelled.
        Emulator.press(-5);
        Emulator.waitForScreen(239);
        Emulator.press('2');
        Emulator.waitForScreen(197);
        keys(0, "9");
        Emulator.press(-6);
        Emulator.waitForScreen(226);
        Emulator.waitFor("the own order", () -> GameState2.ownOrders.size() == 1);
        assertEquals(50, Role.tradableGold);
        assertEquals(1, Emulator.server.trade.orders.size());
        Emulator.press(-5);
        Emulator.waitForScreen(239);
        Emulator.press('3');
        Emulator.waitForScreen(240);
        Emulator.press(-5);
        Emulator.waitForScreen(239);
        Emulator.press('1');
        Emulator.waitFor("the order cancelled", () -> GameState2.ownOrders.isEmpty() && Role.tradableGold == 150);
        assertTrue(Emulator.server.trade.orders.isEmpty());

        // Back from the own orders (240) to the market's menu: 4.Refresh.
        int asked = Emulator.server.received[114];
        Emulator.press(-7);
        Emulator.waitForScreen(239);
        Emulator.press('4');
        Emulator.waitFor("the lists asked again", () -> Emulator.server.received[114] == asked + 1);
        Emulator.backToMap();
    }

    @Test
    public void theKeypadSetsPriceAndLotsWithinTheirClampsAndTheMoneyMustHoldTheOrder() throws Exception {
        funds(1000, 20);
        // The market NPC's first entry, Trade market, opens the same lists.
        int asked = Emulator.server.received[114];
        Emulator.talkTo("市场管理员");
        Emulator.press(-5);
        lists(asked);
        buyGold();
        keys(0, "200");
        assertEquals("at most 150 thousand", 150, GameDraw.draftEntry.payload.price);
        assertTrue(GameState.current.widget.lines.contains("<输入数字150000>"));
        Emulator.press(-3);
        assertEquals(15, GameDraw.draftEntry.payload.price);
        keys(1, "999");
        assertEquals("at most 99 lots", 99, GameDraw.draftEntry.lots);
        Emulator.press(-6);
        assertEquals("金钱不足！", Emulator.message());
        assertEquals(226, Emulator.screen());
        assertEquals(1000, held.money);
        assertTrue(Emulator.server.trade.orders.isEmpty());

        Emulator.press(-5);
        Emulator.waitForScreen(239);
        Emulator.press('2');
        Emulator.waitForScreen(197);
        keys(0, "0");
        assertEquals("at least 1 thousand", 1, GameDraw.draftEntry.payload.price);
        Emulator.press(-7);
        Emulator.waitForScreen(239);
        assertNull(GameDraw.draftEntry);
        Emulator.backToMap();
    }
}
