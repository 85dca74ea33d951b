/*
 * Drives the prize NPC 福星 through the client for one role made in start: its first menu entry
 * opens the completion reward screen, its second the list of two gift packs, each with a menu to
 * view or redeem the pack. giftMenu walks from the map to one pack's menu, and the tests check
 * screen texts and dialog answers against the money and items the server keeps for the role. All
 * tests share that role, so a pack redeemed in one test stays redeemed in the rest of the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J41: the prize NPC's completion reward and gift packs (view, redeem) against the stand-in. */
public class PrizesTest {

    private static StandInServer.RoleRec me;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("gina", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Gina");
        // Only one role has been created on this server, so the first value is the player's own
        // record.
        me = Emulator.server.roles.values().iterator().next();
    }

    /**
     * Lines are joined with no separator, so a check like endsWith sees wrapped text as one
     * string.
     */
    private static String text(RichTextView view) {
        StringBuilder text = new StringBuilder();
        for (Object line : view.lines) {
            text.append(line);
        }
        return text.toString();
    }

    /** From the map: the gift pack list (183), then the menu (229) of the pack in that row. */
    private static void giftMenu(int row) throws InterruptedException {
        // The NPC card's listItems fills only when the gift pack reply arrives, so the wait comes
        // before moving the cursor.
        PetCard card = Emulator.talkTo("福星");
        PriestTest.select(1);
        Emulator.waitForScreen(183);
        Emulator.waitFor("the gift packs", () -> card.listItems != null && card.listItems.size() == 2);
        // Each press of -2 moves one row down; row must be 0 or 1, the rows the wait guarantees.
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(229);
    }

    @Test
    public void viewAndRedeemAGiftPack() throws Exception {
        // Read from the server before redeeming, so both the server and client money can be
        // checked against money + 500.
        int money = Emulator.server.items.of(me).money;
        giftMenu(0);
        Emulator.press('1');
        Emulator.waitForScreen(230);
        String text = text(GameState.current.widget);
        assertTrue(text, text.endsWith("生命药水5个，金钱500"));
        Emulator.press(-7);
        Emulator.waitForScreen(229);
        Emulator.press('2');
        PriestTest.answer("兑换了新手礼包：生命药水5个，金钱500。", true);
        Emulator.waitForScreen(183);
        assertEquals(money + 500, Emulator.server.items.of(me).money);
        Emulator.waitFor("the money", () -> Role.money == money + 500);
        // Potions are summed over every bag stack with that name; 10 holds only if the role
        // already carried 5 before the pack added 5.
        Emulator.waitFor("the potions", () -> {
            int potions = 0;
            for (int i = 0; i < Item.inventory.size(); i++) {
                Item item = ((Envelope) Item.inventory.elementAt(i)).payload;
                potions += item.name.equals("生命药水") ? ((Envelope) Item.inventory.elementAt(i)).count : 0;
            }
            return potions == 10;
        });
        Emulator.backToMap();
    }

    @Test
    public void aGiftPackIsRedeemedOnce() throws Exception {
        giftMenu(1);
        Emulator.press('2');
        PriestTest.answer("兑换了节日礼包：魔法药水5个，金钱1000。", true);
        // Taken after the first redemption, so the second, refused attempt must leave exactly this
        // amount.
        int money = Emulator.server.items.of(me).money;
        Emulator.backToMap();
        giftMenu(1);
        Emulator.press('2');
        PriestTest.answer("该礼包已经兑换过了！", true);
        assertEquals(money, Emulator.server.items.of(me).money);
        Emulator.backToMap();
    }

    @Test
    public void theCompletionRewardListsTheRegions() throws Exception {
        PriestTest.choose("福星", 0);
        Emulator.waitForScreen(171);
        Emulator.waitFor("the regions", () -> GameState2.regionList.size() == 4);
        // Command 147 is counted by the server, showing the region list was asked for.
        assertTrue(Emulator.server.received[147] > 0);
        Emulator.backToMap();
    }
}
