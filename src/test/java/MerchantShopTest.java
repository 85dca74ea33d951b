import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J25: the merchant's shop (NPC kind 17) and the portable shop: buy with the quantity dialog,
 * sell the whole stack for half the price; leaving sends the queued operations, which the
 * stand-in applies to the role's bag and money. Then the buy checks: not enough money, bag full.
 */
public class MerchantShopTest {

    private static StandInServer.RoleRec me;
    private static StandInItems.Holdings held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("mira", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Mira");
        me = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(me);
        Emulator.waitFor("the bag", () -> Item.inventory.size() == held.bag.size());
    }

    /** The merchant's first entry, Item trade, opens its shop (186) with the goods. */
    private static void openMerchant() throws InterruptedException {
        Emulator.talkTo("钱多多");
        Emulator.press(-5);
        Emulator.waitForScreen(186);
        Emulator.waitFor("the goods", () -> ((java.util.Vector) GameState.lockObject).size() == Emulator.server.items.goods.size());
    }

    /** From the bag grid up into the goods grid, onto the goods of that index, and its menu. */
    private static void pickGoods(int index) throws InterruptedException {
        if (GameState.current.activeList == 0) {
            Emulator.press(-1);
        }
        while (GameState.current.listIndex != index) {
            Emulator.press(GameState.current.listIndex < index ? -4 : -3);
        }
        Emulator.press(-5);
    }

    /** Clears the quantity dialog's number and types the digits. */
    private static void quantity(int... digits) throws InterruptedException {
        while (GameDraw.draftEntry.count != 0) {
            Emulator.press(-3);
        }
        for (int digit : digits) {
            Emulator.press('0' + digit);
        }
    }

    private static int bagCount(int id) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            Envelope e = (Envelope) Item.inventory.elementAt(i);
            if (e.payload.itemId == id) {
                return e.count;
            }
        }
        return 0;
    }

    private static StandInItems.ItemRec held(int id) {
        for (StandInItems.ItemRec item : held.bag) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void buyAndSellAtTheMerchantAreAppliedOnLeaving() throws Exception {
        StandInItems.ItemRec potion = Emulator.server.items.goods.get(0);
        StandInItems.ItemRec stack = held.bag.get(0);
        int money = held.money;
        openMerchant();
        pickGoods(0);
        Emulator.waitForScreen(225);
        Emulator.press('1');
        Emulator.waitForScreen(198);
        assertEquals("buys one by default", 1, GameDraw.draftEntry.count);
        quantity(3);
        Emulator.press(-6);
        Emulator.waitForScreen(186);
        assertEquals(money - 3 * potion.price, Role.money);
        Emulator.waitFor("the potions in the bag", () -> bagCount(potion.id) == 3);

        // The bag's first cell holds the starter potions: sold whole by default, half the price back.
        while (GameState.current.activeList != 0) {
            Emulator.press(-2);
        }
        while (GameState.current.selectedIndex != 0) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(188);
        Emulator.press('1');
        Emulator.waitForScreen(77);
        assertEquals("the whole stack", 5, GameDraw.draftEntry.count);
        Emulator.press(-6);
        Emulator.waitForScreen(186);
        assertEquals(money - 3 * potion.price + 5 * stack.price / 2, Role.money);
        assertEquals(0, bagCount(stack.id));

        int before = Emulator.server.received[47];
        Emulator.press(-7);
        Emulator.waitFor("the queued operations", () -> Emulator.server.received[47] > before && GameState2.eventQueue.isEmpty());
        Emulator.waitFor("the stand-in's bag", () -> held(potion.id) != null);
        assertEquals(3, held(potion.id).count);
        assertNull(held(stack.id));
        assertEquals(Role.money, held.money);
        Emulator.backToMap();
    }

    /** Sets a value of the client's (reply 98: kind 19 the bag's size, 15 the money). */
    private static void value(int kind, int value) throws Exception {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.writeInt(value);
        Emulator.server.push(me, 98, body);
        Emulator.waitFor("the value", () -> (kind == 19 ? GameDraw.bagSlots : Role.money) == value);
    }

    @Test
    public void thePortableShopRefusesWhatTheMoneyOrTheBagCannotTake() throws Exception {
        StandInItems.ItemRec potion = Emulator.server.items.goods.get(0);
        // Main menu, 1.Character, 3.Props; the portable shop is the first prop: 2.Open.
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press('3');
        Emulator.waitForScreen(264);
        Emulator.press(-5);
        Emulator.waitForScreen(61);
        Emulator.press('2');
        Emulator.waitForScreen(79);
        Emulator.waitFor("the goods", () -> GameState2.inventoryChoices.size() == Emulator.server.items.goods.size());
        // Money for two potions and a half.
        int money = held.money, bag = Item.inventory.size();
        held.money = potion.price * 5 / 2;
        value(15, held.money);

        pickGoods(0);
        Emulator.waitForScreen(225);
        Emulator.press('1');
        Emulator.waitForScreen(198);
        int affordable = 2;
        quantity(affordable + 1);
        Emulator.press(-6);
        assertEquals("金钱不够！", Emulator.message());
        Emulator.waitForScreen(79);
        assertEquals("lowered to what the money buys", affordable, GameDraw.draftEntry.count);
        assertEquals(held.money, Role.money);
        assertEquals(bag, Item.inventory.size());
        held.money = money;
        value(15, money);

        value(19, bag);
        pickGoods(1);
        Emulator.waitForScreen(225);
        Emulator.press('1');
        Emulator.waitForScreen(198);
        Emulator.press(-6);
        assertEquals("包裹已满", Emulator.message());
        assertEquals("the dialog stays", 198, Emulator.screen());
        assertEquals(money, Role.money);
        Emulator.press(-7);
        Emulator.waitForScreen(225);
        assertNull(GameDraw.draftEntry);
        value(19, 21);
        Emulator.backToMap();
        assertEquals(money, held.money);
    }
}
