/*
 * Exercises the props screen (264), reached from the main menu's character entry, against the
 * props the server gives the role. The first test runs the prop menu (61) on five props taken from
 * the server's list in order (shop, bank, map, auto, card) and checks the message or screen each
 * entry gives; the second opens the portable shop's sell dialog (77) and checks how typed digits
 * are clamped to the stack. propMenu finds a prop's cell in Item.equipped by item id and moves the
 * grid cursor onto it, and backTo presses Back until a given screen shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15: the props screen with the gold figures and the prop menu: Use, View, Open by kind,
 * Instructions, Recharge. Then the quantity dialog's bounds, reached from the portable shop.
 */
public class PropsTest {

    private static StandInItems.Holdings held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("mona", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Mia");
        held = Emulator.server.items.of(Emulator.server.roles.values().iterator().next());
        // propMenu indexes Item.equipped, so the client must hold every prop the server gave
        // before any test runs.
        Emulator.waitFor("the props", () -> Item.equipped.size() == held.props.size());
    }

    /** Main menu, 1.Character, then the entry of the digit key. */
    private static void characterMenu(int digit, int screen) throws InterruptedException {
        // -6 opens the main menu (9) and -5 enters its first entry, the character menu (17); the
        // digit key then picks the entry.
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(digit);
        Emulator.waitForScreen(screen);
    }

    /**
     * Each Back waits for the screen to change, so one press is never counted twice; the target
     * must lie on the Back path.
     */
    private static void backTo(int screen) throws InterruptedException {
        while (Emulator.screen() != screen) {
            int from = Emulator.screen();
            Emulator.press(-7);
            Emulator.waitFor("leaving " + from, () -> Emulator.screen() != from);
        }
    }

    /** Moves the cursor of the props grid onto the prop and opens the prop menu (61). */
    private static String[] propMenu(StandInItems.ItemRec prop) throws InterruptedException {
        int index = 0;
        // The cell is found by item id; a prop missing from Item.equipped makes elementAt throw
        // once index runs past the end.
        while (((Envelope) Item.equipped.elementAt(index)).payload.itemId != prop.id) {
            index++;
        }
        while (GameState.current.selectedIndex != index) {
            // -4 moves the cursor one cell forward and -3 one back, so the loop closes in on index
            // from either side.
            Emulator.press(GameState.current.selectedIndex < index ? -4 : -3);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(61);
        // The labels are re-read on every call because some change with state, as the auto prop's
        // second entry does.
        return (String[]) ((Object[]) GameState.current.data)[0];
    }

    private static String[] names(Vector list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Envelope) list.elementAt(i)).payload.name;
        }
        return names;
    }

    @Test
    public void propMenuUsesViewsOpensByKindAndExplains() throws Exception {
        StandInItems.ItemRec shop = held.props.get(0), bank = held.props.get(1), map = held.props.get(2),
                auto = held.props.get(3), card = held.props.get(4);
        // 51 is the key code of '3', the character menu's props entry.
        characterMenu(51, 264);
        // the gold figures over the grid
        assertEquals(held.boundGold, Role.boundGold);
        assertEquals(held.gold, Role.tradableGold);

        assertArrayEquals(new String[] {"1.使用", "2.查看", "3.说明", "4.充值"}, propMenu(card));
        // Key 49 is '1', Use; afterwards both the server's record and the client's last equipped
        // entry hold 2.
        Emulator.press(49);
        assertEquals("使用了双倍经验卡。", Emulator.message());
        assertEquals(2, card.count);
        assertEquals(2, ((Envelope) Item.equipped.lastElement()).count);
        Emulator.press(50);
        assertEquals("双倍经验卡：剩余2个", Emulator.message());
        Emulator.press(51);
        Emulator.waitForScreen(78);
        assertTrue(String.join("", GameState.current.widget.lines).contains("使用后获得的经验加倍。"));
        Emulator.press(-7);
        Emulator.waitForScreen(61);
        // Key 52 ('4') is Recharge, which opens screen 22.
        Emulator.press(52);
        Emulator.waitForScreen(22);
        backTo(264);

        assertArrayEquals(new String[] {"1.查看", "2.打开", "3.说明", "4.充值"}, propMenu(shop));
        Emulator.press(50);
        Emulator.waitForScreen(79);
        Emulator.waitFor("the goods", () -> !GameState2.inventoryChoices.isEmpty());
        // potions, the crafting materials and a pet egg
        assertArrayEquals(new String[] {"生命药水", "魔法药水", "星石", "女神之泪", "红宝石", "铜矿石", "小白蛋"},
                names(GameState2.inventoryChoices));
        backTo(264);
        propMenu(bank);
        Emulator.press(50);
        Emulator.waitForScreen(80);
        Emulator.waitFor("the bank", () -> !GameState2.bag.isEmpty());
        assertEquals(held.bank.get(0).name, names(GameState2.bag)[0]);
        backTo(264);
        propMenu(map);
        Emulator.press(50);
        Emulator.waitForScreen(24);
        // Opening the map prop sets forceAuto, the auto-walk flag.
        assertTrue("auto-walk", GameState2.forceAuto);
        backTo(264);
        // The auto prop's second label toggles: 2.开启 before opening sets BattleView.f_renew, 2.关闭
        // afterwards.
        assertEquals("2.开启", propMenu(auto)[1]);
        Emulator.press(50);
        Emulator.waitForScreen(264);
        assertTrue(BattleView.f_renew);
        assertEquals("2.关闭", propMenu(auto)[1]);
        backTo(14);
    }

    @Test
    public void quantityDialogKeepsItsCountWithinTheStackAndNeverTakesZero() throws Exception {
        StandInItems.ItemRec shop = held.props.get(0);
        characterMenu(51, 264);
        propMenu(shop);
        Emulator.press(50);
        Emulator.waitForScreen(79);
        // The bag's grid has the focus; the potions are its first cell. 1.Sell opens the dialog.
        Emulator.press(-5);
        Emulator.waitForScreen(188);
        Emulator.press(49);
        Emulator.waitForScreen(77);
        assertEquals("the whole stack", 5, GameDraw.draftEntry.count);
        // Typing '3' after 5 would make 53, more than the stack of 5, so the digit is refused and
        // the count stays 5.
        Emulator.press(51);
        assertEquals("no digit past the stack", 5, GameDraw.draftEntry.count);
        // -3 deletes the last digit, taking 5 down to 0.
        Emulator.press(-3);
        Emulator.waitFor("the digit deleted", () -> GameDraw.draftEntry.count == 0);
        // OK with a count of 0 is ignored, so the dialog stays on screen 77.
        Emulator.press(-6);
        assertEquals("0 leaves the dialog open", 77, Emulator.screen());
        // Key 57 is '9'; 9 is above the stack, so the count is capped at 5.
        Emulator.press(57);
        Emulator.waitFor("9 capped at the stack", () -> GameDraw.draftEntry.count == 5);
        // -3 clears the 5 to 0 and '2' (key 50) then gives 2.
        Emulator.press(-3, 50);
        Emulator.waitFor("2", () -> GameDraw.draftEntry.count == 2);
        // Back cancels: the draft is dropped and the bag keeps all 5 potions.
        Emulator.press(-7);
        Emulator.waitForScreen(188);
        assertNull(GameDraw.draftEntry);
        assertEquals(5, ((Envelope) Item.inventory.elementAt(0)).count);
        backTo(14);
    }
}
