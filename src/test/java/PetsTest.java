import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J36: pets. An egg appraised at the pet NPC becomes the role's pet; the pet bar's menu shows its
 * attributes, renames it and summons it; it learns a skill at the NPC, gets it on the auto-skill
 * order, is enhanced and fed. Then the refusals: the NPC's level checks, releasing a summoned pet,
 * feeding with none summoned, an empty name. Last, a pet listed after a full bag of materials is
 * enhanced.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetsTest {

    private static StandInServer.RoleRec role;
    private static StandInItems.Holdings held;
    private static StandInCraft craft;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("pia1", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Pia");
        role = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(role);
        craft = (StandInCraft) Emulator.server.parts.stream().filter(p -> p instanceof StandInCraft).findFirst().get();
        Emulator.server.items.give(role, new StandInItems.ItemRec(25, "小白蛋", 90, 0, "宠物蛋，鉴定后孵化。".toCharArray()));
        StandInItems.ItemRec food = new StandInItems.ItemRec(20, "宠物口粮", 91, 5, "喂给召唤的宠物。".toCharArray());
        food.count = 3;
        Emulator.server.items.give(role, food);
        Emulator.waitFor("the egg", () -> Item.inventory.size() == 5);
    }

    private static String dialog() {
        return (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
    }

    private static void closeDialog(String text) throws InterruptedException {
        Emulator.waitFor(text, () -> !GameState2.dialogs.isEmpty());
        assertEquals(text, dialog());
        Emulator.press(-6);
        Emulator.waitFor("the dialog closed", () -> GameState2.dialogs.isEmpty());
    }

    /** At the pet NPC: runs the entry with that action id. */
    private static void npcAction(int action) throws InterruptedException {
        PetCard card = Emulator.talkTo("驯兽师");
        for (int k = 0; (((Byte) ((Object[]) card.menuItems.elementAt(GameState.current.selectedIndex))[0]) & 0xff) != action; k++) {
            assertTrue("action " + action, k <= card.menuItems.size());
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    /** On the pet NPC's screen (210): fills slot 0 with the list's entry and runs the action (212, 3). */
    private static void fillAndRun(int entry) throws InterruptedException {
        Emulator.waitForScreen(210);
        while (GameState.current.selectedIndex != entry) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(212);
        Emulator.press('1');
        Emulator.waitForScreen(210);
        Emulator.press(-5);
        Emulator.waitForScreen(212);
        Emulator.press('3');
    }

    /** Main menu, 1.Character, 4.Pets (43), the first pet's menu (44). */
    private static void petMenu() throws InterruptedException {
        Emulator.press(-6, '1');
        Emulator.waitForScreen(17);
        Emulator.press('4');
        Emulator.waitForScreen(43);
        Emulator.press(-5);
        Emulator.waitForScreen(44);
    }

    private static Item pet() {
        return ((Envelope) Item.warehouse.elementAt(0)).payload;
    }

    @Test
    public void a_hatchedNamedSummonedTaughtAndEnhanced() throws Exception {
        // Appraisal lists the bag's eggs: the egg hatches.
        npcAction(92);
        fillAndRun(0);
        closeDialog("鉴定出了小白！");
        Emulator.waitFor("the pet", () -> Item.warehouse.size() == 1);
        Emulator.backToMap();

        // 1.Attributes (40, command 170), 4.Rename, 6.Operate 3.Summon.
        petMenu();
        Emulator.press('1');
        Emulator.waitForScreen(40);
        Emulator.waitFor("the attributes", () -> pet().physAtk == 10);
        Emulator.press(-7);
        Emulator.waitForScreen(44);
        Emulator.press('2');
        Emulator.waitForScreen(45);
        Emulator.press(-7);
        Emulator.waitForScreen(44);
        Emulator.press('4');
        Emulator.waitForScreen(50);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("旺财");
        Emulator.press(-6);
        Emulator.waitFor("the new name", () -> pet().name.equals("旺财") && held.pets.get(0).name.equals("旺财"));
        Emulator.waitForScreen(43);
        Emulator.press(-5);
        Emulator.waitForScreen(44);
        Emulator.press('6');
        Emulator.waitForScreen(219);
        Emulator.press('3');
        Emulator.waitFor("summoned", () -> Role.activePetId == pet().itemId && pet().state == 3);
        Emulator.backToMap();

        // Pet skills at the NPC (209): the first is within the pet's level.
        npcAction(95);
        Emulator.waitForScreen(209);
        PetCard npc = (PetCard) GameState.current.data;
        Emulator.waitFor("the pet skills", () -> npc.listItems != null && npc.listItems.size() == 2);
        Emulator.press(-5);
        Emulator.waitForScreen(200);
        Emulator.press('2');
        Emulator.waitFor("the skill learnt", () -> pet().attachments.size() == 1);
        Emulator.backToMap();

        // 3.Skills (42), the skill's menu, 2.Auto skills (52): order 1, Submit (command 140).
        petMenu();
        Emulator.press('3');
        Emulator.waitForScreen(42);
        while (GameState.current.activeList != 0) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(182);
        Emulator.press('2');
        Emulator.waitForScreen(52);
        while (GameState.current.activeList != 0) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(50);
        Emulator.press('1', -6);
        Emulator.waitForScreen(52);
        Emulator.press(-6);
        int id = pet().itemId;
        Emulator.waitFor("the order kept", () -> craft.autoSkills.getOrDefault(id, java.util.List.of()).equals(java.util.List.of(30)));
        // Again, the bar's menu (123), 2.Clear all: the pet's order is emptied.
        Emulator.waitForScreen(182);
        Emulator.press('2');
        Emulator.waitForScreen(52);
        while (GameState.current.activeList != 1) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(123);
        Emulator.press('2');
        Emulator.waitForScreen(52);
        assertTrue(pet().extraProps.isEmpty());
        Emulator.backToMap();

        // Enhance: the pet in slot 0 (after the bag's materials), 1.Strength.
        npcAction(93);
        Emulator.waitForScreen(210);
        fillAndRun(((java.util.Vector) GameState.current.data).size() - 1);
        Emulator.waitForScreen(222);
        Emulator.press('1');
        Emulator.waitFor("enhanced", () -> craft.enhanced.containsKey(id) && craft.enhanced.get(id)[0] == 1);
        Emulator.backToMap();
        // One more skill slot: the pet's rows on its skills screen.
        npcAction(114);
        fillAndRun(0);
        Emulator.waitFor("a slot more", () -> pet().flag == 1);
        Emulator.backToMap();
    }

    @Test
    public void b_feedingUsesTheFoodOnTheSummonedPet() throws Exception {
        StandInItems.ItemRec food = held.bag.stream().filter(i -> i.type == 20).findFirst().get();
        int before = food.count;
        // Main menu, 0.Keys: Feed (row 9) on digit 4, run from the map.
        Emulator.press(-6, '0');
        Emulator.waitForScreen(26);
        while (GameState.current.activeList != 0 || GameState.current.selectedIndex != 9) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(50);
        Emulator.press('4', -6);
        Emulator.waitForScreen(26);
        Emulator.backToMap();
        Emulator.press('4');
        Emulator.waitFor("one food less", () -> food.count == before - 1);
    }

    @Test
    public void c_refusals() throws Exception {
        // The second skill needs pet level 20.
        int learnt = Emulator.server.received[138];
        npcAction(95);
        Emulator.waitForScreen(209);
        PetCard npc = (PetCard) GameState.current.data;
        Emulator.waitFor("the pet skills", () -> npc.listItems != null && npc.listItems.size() == 2);
        Emulator.press(-2, -5);
        Emulator.waitForScreen(200);
        Emulator.press('2');
        closeDialog("您的宠物等级不够！");
        assertEquals(learnt, Emulator.server.received[138]);
        Emulator.backToMap();
        // Rebirth: the stand-in refuses a pet below level 10.
        npcAction(94);
        fillAndRun(0);
        closeDialog("宠物等级不够！");
        Emulator.backToMap();
        // An empty name is ignored: the box stays.
        petMenu();
        Emulator.press('4');
        Emulator.waitForScreen(50);
        Emulator.press(-6);
        Thread.sleep(500);
        assertEquals(50, Emulator.screen());
        Emulator.press(-7);
        Emulator.waitForScreen(44);
        // Releasing the summoned pet is refused; recalled, it goes.
        Emulator.press('5');
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("你真的要放生旺财吗？", dialog());
        Emulator.press(-6);
        closeDialog("请先召回宠物！");
        assertNotNull(Item.findInWarehouse(pet().itemId));
        Emulator.backToMap();
        petMenu();
        Emulator.press('6');
        Emulator.waitForScreen(219);
        Emulator.press('4');
        Emulator.waitFor("recalled", () -> Role.activePetId == -1);
        Emulator.backToMap();
        // With no pet summoned, Feed refuses.
        Emulator.press('4');
        closeDialog("没有召唤宠物！");
        petMenu();
        Emulator.press('5');
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("released", () -> Item.warehouse.isEmpty() && held.pets.isEmpty());
        assertNull(Item.findInWarehouse(1));
        Emulator.backToMap();
    }

    @Test
    public void d_aPetListedAfterAFullBagOfMaterialsCanBeEnhanced() throws Exception {
        // A bag of 21 materials and a pet: the enhance list (22) runs past the grid's 21 cells.
        held.bag.clear();
        for (int i = 0; i < 21; i++) {
            Emulator.server.items.give(role, StandInCraft.material("星石"));
        }
        Emulator.server.items.give(role, StandInItems.pet("小花", 5, 4));
        Emulator.waitFor("the bag and the pet", () -> Item.inventory.size() == 21 && Item.warehouse.size() == 1);
        npcAction(93);
        Emulator.waitForScreen(210);
        int last = ((java.util.Vector) GameState.current.data).size() - 1;
        assertEquals(21, last);
        for (int i = 0; i < 25 && GameState.current.selectedIndex != last; i++) {
            Emulator.press(-4);
        }
        assertEquals(last, GameState.current.selectedIndex);
        fillAndRun(last);
        Emulator.waitForScreen(222);
        Emulator.press('1');
        int id = pet().itemId;
        Emulator.waitFor("enhanced", () -> craft.enhanced.containsKey(id) && craft.enhanced.get(id)[0] == 1);
        Emulator.backToMap();
    }
}
