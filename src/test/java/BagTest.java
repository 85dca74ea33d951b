/*
 * Exercises the bag through key presses on one emulated client and checks each result twice: in
 * the client's state (Item.inventory, Role.itemSlots, dialogs and the message bar) and in the
 * server's holdings. Helpers find an item by name, move the cursor onto it and open its menu.
 * Results are read from the message bar or from the first dialog. Items and pets are given by the
 * server, and give() waits until the client shows them. Equip and discard changes reach the server
 * only when the bag is left, which is why server-side asserts come after that step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J14: the bag. The item menu's Use, Equip (bind-on-equip asks first), Unequip, View, Compare and
 * Discard; leaving the bag sends the queued operations and the stand-in keeps them for the next
 * login. Then the checks equip() makes.
 */
public class BagTest {

    /**
     * The server record of the only role that exists when start() runs.
     */
    private static StandInServer.RoleRec role;
    /**
     * The role's server-side holdings: bag, worn slots and pets.
     */
    private static StandInItems.Holdings held;
    /** The role's class: the class pieces of types 26-57 come in blocks of eight per class. */
    private static int cls;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("leon", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Lars");
        role = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(role);
        // The class is the low four bits of look. For example, with cls 1 the class weapon type is
        // 26 + 8 * 1 = 34.
        cls = role.look & 0xf;
        // The server's starting bag has 3 items; the test waits for them and for grade 1 before
        // any test runs.
        Emulator.waitFor("the bag", () -> Item.inventory.size() == 3 && GameState2.localRole.grade == 1);
    }

    /** Main menu, 1.Character, 2.Bag. */
    private static void openBag() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(50);
        Emulator.waitForScreen(34);
    }

    private static void backToMap() throws InterruptedException {
        // Backs out one screen at a time. It waits for the screen to change after each press, so
        // that no key lands twice on the same screen, and it copies the screen into a local
        // because the lambda needs an effectively final value.
        while (Emulator.screen() != 14) {
            int screen = Emulator.screen();
            Emulator.press(-7);
            Emulator.waitFor("leaving " + screen, () -> Emulator.screen() != screen);
        }
    }

    /**
     * Returns the first inventory index with that name, or -1.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            if (((Envelope) Item.inventory.elementAt(i)).payload.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the bag's cursor onto the item and opens its menu (180). */
    private static void itemMenu(String name) throws InterruptedException {
        int index = indexOf(name);
        assertTrue(name + " in the bag", index >= 0);
        // List 0 is the bag grid and list 1 the equipment bar. The cursor is moved to list 0
        // first, then stepped one item at a time toward the index, in either direction.
        while (GameState.current.activeList != 0) {
            Emulator.press(-2);
        }
        while (GameState.current.selectedIndex != index) {
            Emulator.press(GameState.current.selectedIndex < index ? -4 : -3);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(180);
    }

    private static String message() {
        // The newest message-bar line, whose first element is its text.
        return (String) ((Object[]) GameState2.messageBar.lines.lastElement())[0];
    }

    private static String dialog() {
        // The text of the first open dialog, held in element 2 of its Object[].
        return (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
    }

    private static StandInItems.ItemRec give(StandInItems.ItemRec item) throws Exception {
        Emulator.server.items.give(role, item);
        // Type 23 items are pets: they show up in Item.warehouse, whose size must match the
        // server's pet list. Other items are waited for by name in the bag.
        Emulator.waitFor(item.name, () -> item.type == 23 ? Item.warehouse.size() == held.pets.size() : indexOf(item.name) >= 0);
        return item;
    }

    @Test
    public void usedEquippedUnequippedAndDiscardedItemsStaySoAfterANewLogin() throws Exception {
        // The server's starting bag, in its order: a potion, a weapon and a top.
        StandInItems.ItemRec potion = held.bag.get(0), weapon = held.bag.get(1), top = held.bag.get(2);
        openBag();
        itemMenu(potion.name);
        Emulator.press(49); // 1.Use
        // Using a potion lowers its count to 4 right away. The server's count is already 4 when
        // the next line checks it, unlike equip and discard, which wait until the bag is left.
        Emulator.waitFor("a potion less", () -> ((Envelope) Item.inventory.elementAt(indexOf(potion.name))).count == 4);
        assertEquals(4, potion.count);
        Emulator.press(-7);
        itemMenu(weapon.name);
        Emulator.press(49); // 1.Equip
        Emulator.waitForScreen(34);
        // Slot 5 holds the weapon and slot 4 the top.
        assertEquals(weapon.name, Role.itemSlots[5].name);
        itemMenu(top.name);
        Emulator.press(49);
        Emulator.waitFor("the bind question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("装备后会绑定，你要装备吗?", dialog());
        Emulator.press(-6);
        Emulator.waitForScreen(34);
        assertEquals(top.name, Role.itemSlots[4].name);
        // Unequip the weapon: from the bag grid up into the equipment bar, column 1, row 1 is slot 5.
        while (GameState.current.activeList != 1) {
            Emulator.press(-1);
        }
        while (GameState.current.selectedIndex != 5) {
            // Presses -4 while the index is below 4 and -2 otherwise, until the cursor reaches
            // slot 5.
            Emulator.press(GameState.current.selectedIndex < 4 ? -4 : -2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(180);
        Emulator.press(49); // 1.Unequip
        Emulator.waitForScreen(34);
        assertNull(Role.itemSlots[5]);
        itemMenu(potion.name);
        Emulator.press(51); // 3.Discard
        Emulator.waitFor("the discard question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("你真的丢弃" + potion.name + "吗?", dialog());
        Emulator.press(-6);
        Emulator.waitFor("the potions to go", () -> indexOf(potion.name) < 0);
        // Leaving the bag sends the queued operations (command 47).
        Emulator.press(-7);
        // Waits for the worn top and the missing potion, then checks that the weapon is unequipped
        // and that the top is bound.
        Emulator.waitFor("the stand-in to apply them", () -> held.worn[4] == top && !held.bag.contains(potion));
        assertNull(held.worn[5]);
        assertTrue(held.bag.contains(weapon));
        assertEquals("bound on equipping", 3, top.attributes[0] & 0xff);

        backToMap();
        Emulator.exitToTitle();
        // After leaving to the title, -5 goes to the role list (8) and -5 again to the map (14).
        // The bag is then rebuilt from the server, with the weapon in it and neither the discarded
        // potion nor the worn top.
        Emulator.press(-5);
        Emulator.waitForScreen(8);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        Emulator.waitFor("the bag", () -> indexOf(weapon.name) >= 0);
        assertEquals(-1, indexOf(potion.name));
        assertEquals(-1, indexOf(top.name));
        openBag();
        Emulator.waitFor("the worn top", () -> Role.itemSlots[4] != null);
        assertEquals(top.name, Role.itemSlots[4].name);
        assertNull(Role.itemSlots[5]);
        backToMap();
    }

    @Test
    public void viewShowsTheItemAndCompareSetsItAgainstTheWornPiece() throws Exception {
        // Two weapons of the role's class, with 20 and 25 physical attack as the compare text
        // shows.
        StandInItems.ItemRec worn = give(StandInItems.equipment(26 + 8 * cls, "普通短剑", 1, 0, 20, 0));
        StandInItems.ItemRec other = give(StandInItems.equipment(26 + 8 * cls, "优质短剑", 1, 0, 25, 0));
        openBag();
        itemMenu(other.name);
        Emulator.press(51); // 3.Compare; with the weapon slot empty: the item alone
        // With the weapon slot empty, Compare opens screen 78 with only the item. Once the 20
        // weapon is worn, it opens 181 and sets 25 against 20.
        Emulator.waitForScreen(78);
        assertTrue(GameState.current.widget.lines.toString().contains("物理攻击：25"));
        Emulator.press(-7);
        Emulator.waitForScreen(180);
        Emulator.press(-7);
        itemMenu(worn.name);
        Emulator.press(49);
        Emulator.waitForScreen(34);
        itemMenu(other.name);
        Emulator.press(51);
        Emulator.waitForScreen(181);
        String compare = String.join("", GameState.current.widget.lines);
        assertTrue(compare, compare.contains("未装备>>已装备") && compare.contains("物理攻击：25>>20"));
        Emulator.press(-7);
        Emulator.waitForScreen(180);
        Emulator.press(50); // 2.View
        Emulator.waitForScreen(78);
        assertTrue(String.join("", GameState.current.widget.lines).contains(other.name));
        backToMap();

        // Pet gear from a pet's bag (1.Character, 4.Pets, the pet, 2.Bag) against what it wears.
        StandInItems.ItemRec dog = StandInItems.pet("阿黄", 1, 4);
        // The dog's gear slot 0 gets an item with a server id before the pet is given.
        dog.pet.gear[0] = Emulator.server.items.numbered(StandInItems.equipment(81, "旧项圈", 1, 0, 0, 2));
        give(dog);
        give(StandInItems.equipment(81, "新项圈", 1, 0, 0, 4));
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(52);
        Emulator.waitForScreen(43);
        // Steps through the pets until the selected one is the dog.
        while (!((Item) GameState.lockObject).name.equals("阿黄")) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(44);
        Emulator.press(50);
        Emulator.waitForScreen(45);
        itemMenu("新项圈");
        Emulator.press(51);
        Emulator.waitForScreen(181);
        backToMap();
    }

    @Test
    public void equipRefusesTooHighALevelAnotherClassAndPetGearWithoutASummonedPetOfItsLevel() throws Exception {
        give(StandInItems.equipment(26 + 8 * cls, "精良长剑", 10, 0, 30, 0));
        // (cls + 1) % 4 gives another class's weapon type. For example, cls 3 gives (3 + 1) % 4 =
        // 0, which is type 26.
        give(StandInItems.equipment(26 + 8 * ((cls + 1) % 4), "精良木杖", 1, 0, 30, 0));
        give(StandInItems.equipment(81, "宠物项圈", 5, 0, 0, 3));
        give(StandInItems.pet("小狗", 5, 4));
        openBag();
        itemMenu("精良长剑");
        Emulator.press(49);
        // The level-10 sword is refused.
        Emulator.waitFor("the level check", () -> message().equals("人物等级不够！"));
        Emulator.press(-7);
        itemMenu("精良木杖");
        Emulator.press(49);
        Emulator.waitFor("the class check", () -> message().equals("职业不相符！"));
        // A refusal leaves the item menu open (180) and queues nothing in eventQueue for the
        // server.
        assertEquals(180, Emulator.screen());
        assertTrue(GameState2.eventQueue.isEmpty());
        backToMap();

        // Pet gear is equipped from a pet's bag: 1.Character, 4.Pets, the pet, 2.Bag.
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(52);
        Emulator.waitForScreen(43);
        Emulator.press(-5);
        Emulator.waitForScreen(44);
        Emulator.press(50);
        Emulator.waitForScreen(45);
        itemMenu("宠物项圈");
        // The level-5 dog is selected first, and the collar is refused because the dog is not
        // summoned.
        Emulator.press(49);
        Emulator.waitFor("the summoned check", () -> message().equals("宠物必须在召唤状态下才能穿戴装备！"));
        backToMap();
        give(StandInItems.pet("小猫", 1, 3));
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(52);
        Emulator.waitForScreen(43);
        // Selects the pet whose state is 3, the cat given with 3 as its last argument. It is level
        // 1, so the level-5 collar is refused on the pet level check instead.
        while (((Item) GameState.lockObject).state != 3) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(44);
        Emulator.press(50);
        Emulator.waitForScreen(45);
        itemMenu("宠物项圈");
        Emulator.press(49);
        Emulator.waitFor("the pet level check", () -> message().equals("宠物等级不够！"));
        assertEquals(180, Emulator.screen());
        assertTrue(GameState2.eventQueue.isEmpty());
        backToMap();
    }

    @Test
    public void anOutfitWhoseAttributesAreItsDescriptionIsPutOn() throws Exception {
        // Types 77 (outfit) and 78 (special) carry a description, not the equipment layout.
        StandInItems.ItemRec outfit = give(new StandInItems.ItemRec(77, "新春外装", 30, 100, "穿上后外观焕然一新。".toCharArray()));
        openBag();
        itemMenu(outfit.name);
        Emulator.press(49);
        // Putting on the outfit fills slot 14 and takes the outfit out of the bag.
        Emulator.waitFor("the outfit worn", () -> Role.itemSlots[14] != null && Role.itemSlots[14].name.equals(outfit.name));
        assertTrue(indexOf(outfit.name) < 0);
        backToMap();
        // The server records slot 14 only after the bag is left by backToMap().
        Emulator.waitFor("the stand-in's slot 14", () -> held.worn[14] == outfit);
    }
}
