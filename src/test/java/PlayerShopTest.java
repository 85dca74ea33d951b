import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J28: another player's shop, its bank items priced with Set price (command 94): Social, Nearby,
 * the player, 3.Shop lists them (command 95); Buy with the quantity dialog sends command 96 and
 * the stand-in moves the items and the money between the roles. Then the money check.
 */
public class PlayerShopTest {

    private static StandInItems.Holdings held, sams;
    private static SecondClient sam;
    private static StandInItems.ItemRec potions;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("pippa", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Pia");
        held = Emulator.server.items.of(Emulator.server.roles.values().iterator().next());
        sam = new SecondClient("sam2", "Sam");
        sams = Emulator.server.items.of(Emulator.server.roles.get(sam.roleId));
        potions = sams.bank.get(0);
        sam.moveTo(5, 6);
        Emulator.waitFor("Sam nearby", () -> Actors.actors.size() == 1);
    }

    /** Main menu, 3.Social, 1.Nearby, Sam, 3.Shop: his shop (85) with the goods. */
    private static void samsShop() throws InterruptedException {
        Emulator.nearbyMenu(sam.roleId);
        Emulator.press('3');
        Emulator.waitForScreen(85);
        assertEquals("Sam的商店", GameState.current.data);
        Emulator.waitFor("the goods", () -> GameState2.shopGoods.size() == 1);
    }

    /** Up into the goods, Buy, the quantity typed on the keypad, OK. */
    private static void buy(String digits) throws InterruptedException {
        if (GameState.current.activeList == 0) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(187);
        Emulator.press('1');
        Emulator.waitForScreen(198);
        assertEquals("one by default", 1, GameDraw.draftEntry.count);
        Emulator.press(-3);
        for (char digit : digits.toCharArray()) {
            Emulator.press(digit);
        }
        Emulator.press(-6);
    }

    private static int inBag(String name) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            Envelope e = (Envelope) Item.inventory.elementAt(i);
            if (e.payload.name.equals(name)) {
                return e.count;
            }
        }
        return 0;
    }

    @Test
    public void buyingMovesTheItemsAndTheMoneyBetweenTheRoles() throws Exception {
        // Sam prices the potions in his bank at 30 each (Set price, command 94).
        sam.send(94, "bii", 1, potions.id, 30);
        int money = Role.money, samsMoney = sams.money, stock = potions.count;
        samsShop();
        Envelope goods = (Envelope) GameState2.shopGoods.elementAt(0);
        assertEquals(potions.id, goods.payload.itemId);
        assertEquals("the price Sam set", 30, goods.payload.stackCount);

        int sent = Emulator.server.received[96];
        buy("4");
        Emulator.waitForScreen(85);
        Emulator.waitFor("the money paid", () -> Role.money == money - 4 * 30);
        assertEquals(sent + 1, Emulator.server.received[96]);
        assertEquals(samsMoney + 4 * 30, sams.money);
        assertEquals(stock - 4, potions.count);
        Emulator.waitFor("the potions in the bag", () -> inBag(potions.name) == 4);
        Emulator.waitFor("the shop listed again", () -> ((Envelope) GameState2.shopGoods.elementAt(0)).count == stock - 4);

        // Refresh asks for the shop again.
        int asked = Emulator.server.received[95];
        Emulator.press(-5);
        Emulator.waitForScreen(187);
        Emulator.press('3');
        Emulator.waitFor("the shop asked again", () -> Emulator.server.received[95] == asked + 1);
        Emulator.backToMap();
    }

    @Test
    public void aBuyTheMoneyCannotPayStaysWithTheClient() throws Exception {
        sam.send(94, "bii", 1, potions.id, 400);
        int money = Role.money, affordable = money / 400;
        samsShop();
        int sent = Emulator.server.received[96];
        buy(String.valueOf(affordable + 1));
        Emulator.waitFor("the message", () -> !GameState2.dialogs.isEmpty());
        assertEquals("金钱不够！", ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        Emulator.press(-5);
        Emulator.waitForScreen(85);
        assertEquals("lowered to what the money buys", affordable, GameDraw.draftEntry.count);
        assertEquals(sent, Emulator.server.received[96]);
        assertEquals(money, Role.money);
        Emulator.backToMap();
    }
}
