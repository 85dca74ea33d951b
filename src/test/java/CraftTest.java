import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J35: crafting. At the blacksmith the bag's items fill the slot screen of each list entry and the
 * action sends command 130: the weapon is refined, punched (after the bind question), gets a gem
 * set and removed, is repaired; the top is decomposed (after its question). A recipe text; ores
 * bought at the merchant counted on the crafter's recipe, which is synthesized. Then the slot
 * checks, the +7 refine question, the full-body repair and a synthesis without materials. Last, the
 * unseal and washing screens' rows: an agent slot names its own solidifier, the menu key views the
 * highlighted equipment.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraftTest {

    private static StandInServer.RoleRec role;
    private static StandInItems.Holdings held;
    private static StandInItems.ItemRec weapon, top;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("cora", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Cora");
        role = Emulator.server.roles.values().iterator().next();
        held = Emulator.server.items.of(role);
        weapon = held.bag.get(1);
        top = held.bag.get(2);
        for (String name : new String[] {"星石", "女神之泪", "红宝石"}) {
            Emulator.server.items.give(role, StandInCraft.material(name));
        }
        Emulator.waitFor("the materials", () -> Item.inventory.size() == 6);
    }

    private static String dialog() {
        return (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
    }

    private static void answer(String text, int key) throws InterruptedException {
        Emulator.waitFor(text, () -> !GameState2.dialogs.isEmpty());
        assertEquals(text, dialog());
        Emulator.press(key);
        Emulator.waitFor("the dialog closed", () -> GameState2.dialogs.isEmpty());
    }

    /** The client's copy of a bag item. */
    private static Item inBag(StandInItems.ItemRec item) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            Item held = ((Envelope) Item.inventory.elementAt(i)).payload;
            if (held.itemId == item.id) {
                return held;
            }
        }
        return null;
    }

    private static int index(StandInItems.ItemRec item) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            if (((Envelope) Item.inventory.elementAt(i)).payload.itemId == item.id) {
                return i;
            }
        }
        return -1;
    }

    /** At the blacksmith: the list of entry i (265-273), then its row (the slot screen, 211). */
    private static void slotScreen(int entry, int row) throws InterruptedException {
        PetCard npc = Emulator.talkTo("老铁");
        while (GameState.current.selectedIndex != entry) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(265 + entry);
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(211);
        assertTrue(npc != null);
    }

    /** On the slot screen: fire on each bag item puts it in the next slot. */
    private static void fill(StandInItems.ItemRec... items) throws InterruptedException {
        for (StandInItems.ItemRec item : items) {
            int i = index(item);
            while (GameState.current.activeList != 0) {
                Emulator.press(-2);
            }
            while (GameState.current.selectedIndex != i) {
                Emulator.press(GameState.current.selectedIndex < i ? -4 : -3);
            }
            Emulator.press(-5);
        }
    }

    /** The menu key (274), 2.<the action>. */
    private static void act() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(274);
        Emulator.press('2');
    }

    private static StandInItems.ItemRec bag(String name) {
        return held.bag.stream().filter(i -> i.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    public void a_refinePunchSetRemoveRepairDecomposeSynthesize() throws Exception {
        // Equipment growth, Refine: the weapon, a star stone, a goddess tear.
        slotScreen(2, 0);
        fill(weapon, bag("星石"), bag("女神之泪"));
        act();
        Emulator.waitFor("refined +1", () -> inBag(weapon).attributes[13] >> 8 == 1);
        Emulator.waitFor("the materials used", () -> Item.inventory.size() == 4);
        Emulator.waitForScreen(211);
        Emulator.press(-7);
        // Punch binds: the question first.
        Emulator.waitForScreen(267);
        Emulator.press(-2, -5);
        Emulator.waitForScreen(211);
        fill(weapon);
        act();
        answer("打孔后该装备将会与角色绑定，要继续吗？", -6);
        Emulator.waitFor("a hole", () -> inBag(weapon).attributes[17] >> 8 == 1 && (inBag(weapon).attributes[0] & 0xff) == 3);
        Emulator.press(-7);
        // Set a gem in the hole, then take it out from its slot.
        Emulator.waitForScreen(267);
        Emulator.press(-2, -5);
        Emulator.waitForScreen(211);
        fill(weapon, bag("红宝石"));
        act();
        Emulator.waitFor("the gem set", () -> (inBag(weapon).attributes[17] & 0xff) == 1 && bag("红宝石") == null);
        Emulator.press(-7);
        Emulator.waitForScreen(267);
        Emulator.press(-2, -5);
        Emulator.waitForScreen(211);
        fill(weapon);
        while (GameState.current.activeList != 1) {
            Emulator.press(-1);
        }
        while (GameState.current.scrollColOffset != 1) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("the gem out", () -> (inBag(weapon).attributes[17] & 0xff) == 0);
        Emulator.backToMap();

        // Repair (269), normal repair.
        weapon.attributes[15] = 40;
        slotScreen(4, 0);
        fill(weapon);
        act();
        Emulator.waitFor("repaired", () -> inBag(weapon).attributes[15] == 100);
        Emulator.backToMap();

        // Washing (272): the weapon, the question, its first attribute washed.
        Emulator.talkTo("老铁");
        while (GameState.current.selectedIndex != 7) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(272);
        fill(weapon);
        act();
        answer("是否要洗练该属性？", -6);
        Emulator.waitFor("washed", () -> inBag(weapon).attributes[18] == 0 && inBag(weapon).attributes[20] == 20);
        Emulator.backToMap();

        // Decompose (211 at once): the top, after the question, becomes a fragment.
        PetCard npc = Emulator.talkTo("老铁");
        while (GameState.current.selectedIndex != 9) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(211);
        fill(top);
        act();
        answer("是否要分解该装备？", -6);
        Emulator.waitFor("the fragment", () -> inBag(top) == null && bag("装备碎片") != null);
        Emulator.backToMap();

        // Upgrade with materials offers the recipe (189): its text on screen 278.
        slotScreen(2, 5);
        fill(weapon);
        Emulator.press(-6);
        Emulator.waitForScreen(274);
        Emulator.press('4');
        Emulator.waitForScreen(278);
        assertTrue(((String) GameState.current.data).startsWith(weapon.name));
        Emulator.backToMap();

        // Two ores bought at the merchant (186, 225, the quantity 198), sent on leaving.
        Emulator.talkTo("钱多多");
        Emulator.press(-5);
        Emulator.waitForScreen(186);
        Emulator.waitFor("the goods", () -> ((java.util.Vector) GameState.lockObject).size() == Emulator.server.items.goods.size());
        Emulator.press(-1);
        while (GameState.current.listIndex != 5) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(225);
        Emulator.press('1');
        Emulator.waitForScreen(198);
        Emulator.press(-3, '2', -6);
        Emulator.waitForScreen(186);
        Emulator.press(-7);
        Emulator.waitFor("the ores", () -> bag("铜矿石") != null && bag("铜矿石").count == 2);
        Emulator.backToMap();

        // The crafter's recipes (54, 258), the recipe (259) counting the ores held, Synthesize (59).
        Emulator.talkTo("巧手");
        Emulator.press(-5);
        Emulator.waitForScreen(258);
        PetCard crafter = (PetCard) GameState.current.data;
        Emulator.waitFor("the recipe", () -> crafter.listItems.size() == 1);
        Emulator.press(-5);
        Emulator.waitForScreen(259);
        int ores = Item.inventory.indexOf(((SaveRecord) GameState.current.data).items[1].payload);
        assertTrue("the ores counted", ores >= 0 && ((Envelope) Item.inventory.elementAt(ores)).count == 2);
        Emulator.press(-6);
        answer("合成了铜戒指。", -6);
        Emulator.waitFor("the ring", () -> bag("铜戒指") != null && bag("铜矿石") == null);
        Emulator.backToMap();
        assertTrue(npc != null);
    }

    @Test
    public void b_slotChecksRefineQuestionFullRepairAndMissingMaterials() throws Exception {
        // Refine needs three slots: the weapon alone is refused.
        int sent = Emulator.server.received[130];
        slotScreen(2, 0);
        fill(weapon);
        act();
        answer("请填满所有格子。", -6);
        assertEquals(sent, Emulator.server.received[130]);
        Emulator.backToMap();

        // At +6 the refine asks first; no sends nothing, yes refines.
        Emulator.server.items.give(role, StandInCraft.material("星石"));
        Emulator.server.items.give(role, StandInCraft.material("女神之泪"));
        Emulator.waitFor("the materials", () -> bag("星石") != null && index(bag("女神之泪")) >= 0);
        weapon.attributes[13] = 6 << 8;
        StandInServer.Out body = new StandInServer.Out();
        weapon.writeEnvelope(body, 1);
        Emulator.server.push(role, 46, body);
        Emulator.waitFor("+6", () -> inBag(weapon).attributes[13] >> 8 == 6);
        slotScreen(2, 0);
        fill(weapon, bag("星石"), bag("女神之泪"));
        act();
        answer("装备精练至7级以上（包括7级），失败可能会导致装备完全损毁，要继续吗？", -7);
        assertEquals(sent, Emulator.server.received[130]);
        Emulator.waitForScreen(274);
        Emulator.press('2');
        answer("装备精练至7级以上（包括7级），失败可能会导致装备完全损毁，要继续吗？", -6);
        Emulator.waitFor("+7", () -> inBag(weapon).attributes[13] >> 8 == 7);
        Emulator.backToMap();

        // Full-body repair (the repair list's third row) asks, then repairs what is worn.
        StandInItems.ItemRec worn = StandInItems.equipment(58, "护身符", 1, 0, 0, 0);
        worn.attributes[15] = 10;
        held.worn[StandInItems.slot(58)] = worn;
        slotScreenList(4);
        Emulator.press(-2, -2, -5);
        answer("是否修理你身上穿的所有装备?", -6);
        Emulator.waitFor("the worn piece repaired", () -> worn.attributes[15] == 100);
        Emulator.backToMap();

        // Synthesis without the materials.
        Emulator.talkTo("巧手");
        Emulator.press(-5);
        Emulator.waitForScreen(258);
        PetCard crafter = (PetCard) GameState.current.data;
        Emulator.waitFor("the recipe", () -> crafter.listItems.size() == 1);
        Emulator.press(-5);
        Emulator.waitForScreen(259);
        Emulator.press(-6);
        answer("材料不足！", -6);
        Emulator.backToMap();
    }

    /** At the blacksmith: the list of entry i. */
    private static void slotScreenList(int entry) throws InterruptedException {
        Emulator.talkTo("老铁");
        while (GameState.current.selectedIndex != entry) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(265 + entry);
    }

    @Test
    public void c_unsealAndWashRowsShowTheirOwnItems() throws Exception {
        // Unseal (270): a rare blade whose first attribute is sealed and its second open; the
        // solidifier put in the second's agent slot is named on that row.
        StandInItems.ItemRec blade = StandInItems.equipment(26, "稀世之刃", 70, 0, 10, 0);
        blade.attributes[21] = 1;
        blade.attributes[22] = 50;
        blade.attributes[23] = 10;
        Emulator.server.items.give(role, blade);
        Emulator.server.items.give(role, StandInCraft.material("凝固剂"));
        Emulator.waitFor("the blade and the solidifier", () -> inBag(blade) != null && bag("凝固剂") != null && index(bag("凝固剂")) >= 0);
        slotScreenList(5);
        // The second fire passes the two text rows; the third offers the open attribute (282).
        fill(blade, bag("凝固剂"), bag("凝固剂"));
        Emulator.waitForScreen(282);
        Emulator.press('1');
        Emulator.waitForScreen(270);
        assertEquals("凝固剂", GameState.craftRowLabels[3]);
        Emulator.backToMap();

        // Washing (272): the menu key on the equipment row, highlighted, offers to view it (78).
        slotScreenList(7);
        fill(weapon);
        while (GameState.current.activeList != 1) {
            Emulator.press(-1);
        }
        Emulator.press(-6);
        Emulator.waitForScreen(274);
        Emulator.press('3');
        Emulator.waitForScreen(78);
        assertEquals(weapon.id, ((Item) GameState.current.data).itemId);
        Emulator.backToMap();
    }
}
