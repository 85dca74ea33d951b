import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J18: inspecting another player reached through Social, 1.Nearby: its character (115: its own
 * values, Refresh asks again, a worn item opens) and its pets (103, or the message that it has none;
 * a pet's details, 41).
 */
public class InspectTest {

    private static SecondClient zoe;
    private static StandInServer.RoleRec other;
    private static StandInItems.Holdings held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("ivan", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Ivan");
        zoe = new SecondClient("zoe2", "Zoe");
        zoe.moveTo(5, 6);
        other = Emulator.server.roles.get(zoe.roleId);
        held = Emulator.server.items.of(other);
        Emulator.waitFor("Zoe on the map", () -> row() >= 0);
    }

    @After
    public void backToMap() throws InterruptedException {
        Emulator.backToMap();
    }

    private static int row() {
        for (int i = 0; i < Actors.actors.size(); i++) {
            if (((PlayerState) Actors.actors.elementAt(i)).entityId == zoe.roleId) {
                return i;
            }
        }
        return -1;
    }

    /** Main menu, 3.Social, 1.Nearby, Zoe's row, 1.View (84). */
    private static void view() throws InterruptedException {
        Emulator.nearbyMenu(zoe.roleId);
        Emulator.press('1');
        Emulator.waitForScreen(84);
    }

    private static String text() {
        return GameState.current.widget == null ? "" : String.join("", GameState.current.widget.lines);
    }

    @Test
    public void theCharacterShowsTheOtherRolesValuesAndRefreshBringsItsNewEquipment() throws Exception {
        // values of Zoe's own, not the viewer's
        held.maxHp = 150;
        held.combat[0] = 33;
        view();
        Emulator.press('1');
        Emulator.waitForScreen(115);
        Emulator.waitFor("Zoe's values", () -> text().contains("名字：Zoe"));
        String text = text();
        for (String line : new String[] {"生命上限：" + held.maxHp, "魔力上限：" + held.maxMp, "物理攻击：" + held.combat[0],
                "命中：" + held.combat[7], "人型易伤：0.00%", "植物免伤：0.00%"}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
        // Zoe takes up her sword meanwhile; Refresh asks for her again.
        StandInItems.ItemRec sword = held.bag.get(1);
        held.bag.remove(sword);
        held.worn[5] = sword;
        int sent = Emulator.server.received[21];
        Emulator.press(-6);
        Emulator.waitFor("the refresh", () -> Emulator.server.received[21] == sent + 1);
        Role role = Role.resolveOrCreate(zoe.roleId);
        Emulator.waitFor("the sword", () -> role.getStats().equipIds[5] == sword.id);
        // Up into the equipment bar, onto slot 5: fire views the sword.
        while (GameState.current.activeList != 1) {
            Emulator.press(-1);
        }
        while (GameState.current.selectedIndex != 5) {
            Emulator.press(GameState.current.selectedIndex < 4 ? -4 : -2);
        }
        Emulator.waitFor("the sword's data", () -> sword.name.equals(Item.getById(sword.id).name));
        Emulator.press(-5);
        Emulator.waitForScreen(78);
    }

    @Test
    public void thePetsListTheOtherRolesPetsOrSayItHasNone() throws Exception {
        held.pets.clear();
        view();
        Emulator.press('2');
        Emulator.waitFor("the message", () -> !GameState2.dialogs.isEmpty());
        assertEquals("对方没有使用宠物！", ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        assertEquals(84, Emulator.screen());
        Emulator.press(-5);
        Emulator.server.items.give(other, StandInItems.pet("小白", 3, 3));
        Emulator.press('2');
        Emulator.waitForScreen(103);
        Emulator.waitFor("the pet", () -> GameState2.itemList.size() == 1);
        assertEquals("小白", ((Envelope) GameState2.itemList.elementAt(0)).payload.name);
        Emulator.waitFor("the pet's row", () -> text().contains("小白") && text().contains("3级"));
    }

    @Test
    public void aWoundedPetIsListedAndLeftAndRightGoRoundItsThreeGearSlots() throws Exception {
        held.pets.clear();
        Emulator.server.items.give(other, StandInItems.pet("小黑", 5, 8));
        view();
        Emulator.press('2');
        Emulator.waitForScreen(103);
        Emulator.waitFor("the pet's state", () -> GameState.current.data != null
                && "状态：重伤".equals(((String[]) ((Object[]) GameState.current.data)[3])[3]));
        // Its details (41): down a tab and up again focuses the gear slots; left from the first
        // goes to the third, right from there back to the first; fire on the empty slot stays.
        Emulator.press(-5);
        Emulator.waitForScreen(41);
        Emulator.press(-2, -1);
        assertEquals(1, GameState.current.activeList);
        Emulator.press(-3);
        assertEquals(2, GameState.current.menuIndex);
        Emulator.press(-4);
        assertEquals(0, GameState.current.menuIndex);
        Emulator.press(-3, -5);
        assertEquals(41, Emulator.screen());
        assertEquals(2, GameState.current.menuIndex);
    }
}
