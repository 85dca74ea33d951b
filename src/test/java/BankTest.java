import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J26: the bank (NPC kind 35) and the portable bank: deposit, withdraw, Set price and Refresh, kept
 * by the stand-in; then the full-bank and full-bag messages.
 */
public class BankTest {

    private static StandInServer.RoleRec me;
    /**
     * The server-side bag and bank of that role; the second test inserts a ring into its bank, and
     * the change stays for the rest of the session.
     */
    private static StandInItems.Holdings held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("bella", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Bella");
        me = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(me);
        // The tests take items from held.bag by position, so start waits until the client lists as
        // many bag items as the server holds.
        Emulator.waitFor("the bag", () -> Item.inventory.size() == held.bag.size());
    }

    /** Moves the focus onto a cell of the bank grid (bank true) or of the bag grid, and opens its menu. */
    private static void pick(boolean bank, int index) throws InterruptedException {
        GameState s = GameState.current;
        if (bank && s.activeList == 0) {
            // The loop runs while selectedIndex is at least (screenWidth - 25) / 24, which is 8 at
            // a width of 240, so the focus ends in cells 0 to 7; one more -1 then leaves the bag
            // grid for the bank grid.
            while (s.selectedIndex >= (GameDraw.screenWidth - 25) / 24) {
                Emulator.press(-1);
            }
            Emulator.press(-1);
        } else if (!bank && s.activeList == 1) {
            // activeList 1 is the bank grid, so -2 is pressed until the focus has left it.
            while (s.activeList == 1) {
                Emulator.press(-2);
            }
        }
        // The bank grid keeps its focus in listIndex and the bag grid in selectedIndex. The index
        // must be a cell that -4 reaches, so callers pass a position found in the list.
        while ((bank ? s.listIndex : s.selectedIndex) != index) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        // Fire opens menu 190 on a bank cell and menu 189 on a bag cell.
        Emulator.waitForScreen(bank ? 190 : 189);
    }

    private static void quantity(int... digits) throws InterruptedException {
        // The entry opens on the whole stack, so -3 is pressed until its count is 0 and the typed
        // digits replace it: a stack of 5 cleared, then '2', leaves 2.
        while (GameDraw.draftEntry.count != 0) {
            Emulator.press(-3);
        }
        for (int digit : digits) {
            Emulator.press('0' + digit);
        }
    }

    private static int index(java.util.Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((Envelope) list.elementAt(i)).payload.itemId == id) {
                return i;
            }
        }
        return -1;
    }

    private static int count(java.util.Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            Envelope e = (Envelope) list.elementAt(i);
            if (e.payload.itemId == id) {
                // Returns 0 for an id that is absent, so a stack moved out entirely reads as 0.
                return e.count;
            }
        }
        return 0;
    }

    private static StandInItems.ItemRec find(java.util.List<StandInItems.ItemRec> list, int id) {
        for (StandInItems.ItemRec item : list) {
            if (item.id == id) {
                return item;
            }
        }
        // A missing item gives null, so a find(...).count check fails with a NullPointerException
        // rather than a count mismatch.
        return null;
    }

    /** Sets a size the client checks (reply 98: kind 19 the bag, 20 the bank). */
    private static void size(int kind, int cells) throws Exception {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.writeInt(cells);
        Emulator.server.push(me, 98, body);
        // Kind 19 waits on bagSlots; any other kind waits on bankSlots.
        Emulator.waitFor("the size", () -> (kind == 19 ? GameDraw.bagSlots : GameDraw.bankSlots) == cells);
    }

    @Test
    public void depositWithdrawAndPriceAreKeptByTheBank() throws Exception {
        // The first bag stack and the first bank stack are the ones moved below; their prefilled
        // counts are 5 and 10.
        StandInItems.ItemRec potions = held.bag.get(0), banked = held.bank.get(0);
        Emulator.talkTo("掌柜");
        Emulator.press(-5);
        Emulator.waitForScreen(80);
        Emulator.waitFor("the bank list", () -> GameState2.bag.size() == held.bank.size());

        pick(false, 0);
        Emulator.press('1');
        Emulator.waitForScreen(192);
        assertEquals("the whole stack", 5, GameDraw.draftEntry.count);
        quantity(2);
        Emulator.press(-6);
        Emulator.waitForScreen(80);
        // Depositing 2 of 5 leaves 5 - 2 = 3 in the bag and 2 in the bank list.
        assertEquals(3, count(Item.inventory, potions.id));
        assertEquals(2, count(GameState2.bag, potions.id));

        pick(true, index(GameState2.bag, banked.id));
        Emulator.press('1');
        Emulator.waitForScreen(191);
        assertEquals("the whole stack", 10, GameDraw.draftEntry.count);
        quantity(4);
        Emulator.press(-6);
        Emulator.waitForScreen(80);
        // Withdrawing 4 of the 10 leaves 10 - 4 = 6 in the bank and 4 in the bag.
        assertEquals(4, count(Item.inventory, banked.id));
        assertEquals(6, count(GameState2.bag, banked.id));

        pick(true, index(GameState2.bag, banked.id));
        // Item 3 opens the price entry, screen 193; the typed 120 is the price checked after
        // Refresh.
        Emulator.press('3');
        Emulator.waitForScreen(193);
        for (char digit : "120".toCharArray()) {
            Emulator.press(digit);
        }
        Emulator.press(-6);
        Emulator.waitForScreen(80);

        // Refresh sends the queued operations and prices, then lists the bank again.
        pick(true, index(GameState2.bag, banked.id));
        // Counts how many command 50 requests have arrived so far, so the wait below needs a
        // listing sent after Refresh.
        int lists = Emulator.server.received[50];
        Emulator.press('4');
        Emulator.waitForScreen(80);
        Emulator.waitFor("the bank listed again", () -> Emulator.server.received[50] > lists
                && count(GameState2.bag, potions.id) == 2 && count(GameState2.bag, banked.id) == 6);
        assertEquals(2, find(held.bank, potions.id).count);
        assertEquals(3, find(held.bag, potions.id).count);
        assertEquals(6, find(held.bank, banked.id).count);
        assertEquals(4, find(held.bag, banked.id).count);
        assertEquals(120, find(held.bank, banked.id).shopPrice);
        Envelope row = (Envelope) GameState2.bag.elementAt(index(GameState2.bag, banked.id));
        // The price sent back with the list arrives in payload.stackCount.
        assertEquals("the price comes back with the list", 120, row.payload.stackCount);
        Emulator.waitFor("the price in the tooltip", () -> GameState.tooltipText.endsWith(" 单价：120"));
        Emulator.backToMap();
    }

    @Test
    public void aFullBankOrBagRefusesAndKeepsTheDialog() throws Exception {
        // A ring in the bank that the bag does not hold (a stack of the bag would take it).
        StandInItems.ItemRec ring = StandInItems.equipment(59, "银戒指", 1, 0, 0, 0);
        // A separate id so that index() finds this row by id.
        ring.id = 59999;
        // held.bank is changed while holding the monitor of Emulator.server, so code that
        // synchronizes on the server never sees the insert half done.
        synchronized (Emulator.server) {
            held.bank.add(0, ring);
        }
        // The portable bank: main menu, 1.Character, 3.Props, the second prop, 2.Open.
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press('3');
        Emulator.waitForScreen(264);
        Emulator.press(-4, -5);
        Emulator.waitForScreen(61);
        Emulator.press('2');
        Emulator.waitForScreen(80);
        Emulator.waitFor("the bank list", () -> GameState2.bag.size() == held.bank.size());
        // Sizes before the refused moves; the checks at the end compare against them.
        int inBag = Item.inventory.size(), inBank = GameState2.bag.size();

        // Setting the bank's slot count to the cells it already lists makes the bank full for the
        // deposit below.
        size(20, inBank);
        pick(false, 1);
        Emulator.press('1');
        Emulator.waitForScreen(192);
        Emulator.press(-6);
        // The refusal comes while screen 192 stays, so OK does not close the quantity dialog on a
        // full bank.
        assertEquals("仓库已满", Emulator.message());
        assertEquals("the dialog stays", 192, Emulator.screen());
        Emulator.press(-7);
        Emulator.waitForScreen(189);
        assertNull(GameDraw.draftEntry);
        Emulator.press(-7);
        Emulator.waitForScreen(80);

        // In the same way, a bag slot count equal to its items makes withdrawing the ring a
        // refused move.
        size(19, inBag);
        pick(true, index(GameState2.bag, ring.id));
        Emulator.press('1');
        Emulator.waitForScreen(191);
        Emulator.press(-6);
        assertEquals("包裹已满", Emulator.message());
        assertEquals("the dialog stays", 191, Emulator.screen());
        Emulator.press(-7, -7);
        Emulator.waitForScreen(80);
        assertEquals(inBag, Item.inventory.size());
        assertEquals(inBank, GameState2.bag.size());
        // Raises the limits to 21 and 32 cells, because otherwise the bag and bank would stay full
        // for the other test, which shares this session.
        size(19, 21);
        size(20, 32);
        Emulator.backToMap();
    }
}
