import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J37: skills. The class's skills (reply 28 on entering the world) on the skills screen, a skill
 * set on a digit and kept in record 8 + class, its description; a skill learnt at the class's
 * trainer; then the rank check, the other class's trainer, change of class and rebirth.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {

    /**
     * The only role on the server when start reads it; the low four bits of its look hold the
     * class, which the class change later rewrites.
     */
    private static StandInServer.RoleRec role;
    /**
     * Class index 0-3 read once in start and never refreshed, so after the class change it still
     * names the base class.
     */
    private static int job;
    /** The trainer of each base class. */
    private static final String[] TRAINERS = {"莫里", "安娜", "雷恩", "夜影"};

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("kai1", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Kai");
        role = Emulator.server.roles.values().iterator().next();
        // Keeps the low four bits of look; a look ending in hex 2 gives class 2, which selects
        // TRAINERS[2] and the third expected skill name.
        job = role.look & 0xf;
        // More than one skill is needed because index 0 of the list is Attack and the class skill
        // follows it; the job check waits until the client agrees with the server on the class.
        Emulator.waitFor("the skills", () -> GameState2.skillList.size() > 1 && GameState2.localRole.job == job);
    }

    /**
     * Linear search of the client's skill list by typeId; null means the role lacks that skill,
     * which the waits use to spot a newly learnt one.
     */
    private static UnitInfo skill(int type) {
        for (int i = 0; i < GameState2.skillList.size(); i++) {
            UnitInfo skill = (UnitInfo) GameState2.skillList.elementAt(i);
            if (skill.typeId == type) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Element 2 of the first queued dialog; elementAt throws on an empty queue, so callers wait
     * for a dialog first.
     */
    private static String dialog() {
        return (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
    }

    /** At the NPC: runs the entry with that action id. */
    private static void npcAction(String npc, int action) throws InterruptedException {
        PetCard card = Emulator.talkTo(npc);
        // Each pass reads the action id byte of the highlighted entry, masked to 0-255, and
        // presses -2; the assert fails once the presses exceed the entry count, so a missing
        // action fails instead of looping forever.
        for (int k = 0; (((Byte) ((Object[]) card.menuItems.elementAt(GameState.current.selectedIndex))[0]) & 0xff) != action; k++) {
            assertTrue("action " + action + " at " + npc, k <= card.menuItems.size());
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    @Test
    public void a_skillOnADigitKeptAndASkillLearnt() throws Exception {
        // Main menu, 1.Character, 5.Skills (48): Attack, then the class's first skill.
        Emulator.press(-6, '1');
        Emulator.waitForScreen(17);
        Emulator.press('5');
        Emulator.waitForScreen(48);
        Object[] data = (Object[]) GameState.current.data;
        // Slot 1 of the screen data is the skill list; element 1 is the class's first skill, after
        // Attack at element 0.
        java.util.Vector list = (java.util.Vector) data[1];
        UnitInfo first = (UnitInfo) list.elementAt(1);
        assertEquals(new String[] {"重击", "火球术", "圣光", "背刺"}[job], first.name);
        while (GameState.current.selectedIndex != 1) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(39);
        Emulator.press('1');
        Emulator.waitForScreen(50);
        Emulator.press('3', -6);
        Emulator.waitForScreen(48);
        // Digit bindings are keyed by digit plus ten times the current skill page: digit 3 is key
        // 3 on page 0 and key 13 on page 1.
        assertEquals(first, GameState2.skillTable.get(new Integer(3 + GameState2.skillPage * 10)));
        // 2.Description shows the level, the level needed and the price.
        Emulator.press(-5);
        Emulator.waitForScreen(39);
        Emulator.press('2');
        Emulator.waitForScreen(51);
        Emulator.press(-7);
        Emulator.waitForScreen(39);
        // 3.Combo (52): the skill as step 1.
        Emulator.press('3');
        Emulator.waitForScreen(52);
        while (GameState.current.selectedIndex != 1) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(50);
        Emulator.press('1', -6);
        Emulator.waitForScreen(52);
        assertEquals(first, GameState2.linkedTable.get(new Integer(1)));
        Emulator.press(-7);
        Emulator.waitForScreen(39);
        Emulator.press(-7);
        Emulator.waitForScreen(48);
        // Back saves record 8 + class; it is read back as it was.
        Emulator.press(-7);
        Emulator.waitForScreen(17);
        // Clearing the table before loadRecord proves the binding comes back from record 8 + job
        // and not from memory.
        GameState2.skillTable.clear();
        GameState2.loadRecord(8 + job);
        assertEquals(first, GameState2.skillTable.get(new Integer(3 + GameState2.skillPage * 10)));
        Emulator.backToMap();

        // The class's trainer: Learn (171) lists the skills (199); the second one, 2.Learn.
        int money = Emulator.server.items.of(role).money;
        // The learn action id is 101 + class index.
        npcAction(TRAINERS[job], 101 + job);
        Emulator.waitForScreen(199);
        PetCard trainer = (PetCard) GameState.current.data;
        // The list arrives after the screen opens, so the test waits for all three entries.
        Emulator.waitFor("the class skills", () -> trainer.listItems != null && trainer.listItems.size() == 3);
        UnitInfo second = (UnitInfo) trainer.listItems.elementAt(1);
        Emulator.press(-2, -5);
        Emulator.waitForScreen(200);
        Emulator.press('2');
        Emulator.waitFor("the skill learnt", () -> skill(second.typeId) != null);
        assertEquals(1, skill(second.typeId).subType);
        // The price is the entry's extra field: with 1000 money and extra 200 the client must show
        // 800.
        Emulator.waitFor("the price paid", () -> Role.money == money - second.extra);
        Emulator.backToMap();
    }

    @Test
    public void b_rankCheckAndAnotherClassesTrainer() throws Exception {
        // Count of command 27 so far; an unchanged count after the refusal shows no command 27 was
        // sent.
        int before = Emulator.server.received[27];
        npcAction(TRAINERS[job], 101 + job);
        Emulator.waitForScreen(199);
        PetCard trainer = (PetCard) GameState.current.data;
        Emulator.waitFor("the class skills", () -> trainer.listItems != null && trainer.listItems.size() == 3);
        // The third skill needs level 10.
        Emulator.press(-2, -2, -5);
        Emulator.waitForScreen(200);
        Emulator.press('2');
        Emulator.waitFor("the refusal", () -> !GameState2.dialogs.isEmpty());
        assertEquals("您的等级不够！", dialog());
        Emulator.press(-6);
        assertEquals(before, Emulator.server.received[27]);
        Emulator.backToMap();
        // Another class's trainer only says where to go: its entry opens nothing.
        int other = (job + 1) % 4, lists = Emulator.server.received[171];
        npcAction(TRAINERS[other], 101 + other);
        // No screen change is expected, so a fixed one-second pause gives the client time before
        // the check that it stayed on screen 16.
        Thread.sleep(1000);
        assertEquals(16, Emulator.screen());
        assertEquals(lists, Emulator.server.received[171]);
        Emulator.backToMap();
    }

    @Test
    public void c_changeClassAndRebirth() throws Exception {
        // Action 96 + class index opens class change; the new class id is 5 + 2 * job, so class 1
        // becomes 7.
        npcAction(TRAINERS[job], 96 + job);
        Emulator.waitForScreen(223);
        Emulator.press('2');
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("你真的要转职为" + PetCard.classNames[5 + 2 * job] + "吗？", dialog());
        Emulator.press(-6);
        Emulator.waitFor("the new class", () -> GameState2.localRole.job == 5 + 2 * job);
        // The server's role record changes too: the low bits of its look now hold the new class.
        assertEquals(5 + 2 * job, role.look & 0xf);
        Emulator.backToMap();

        npcAction(TRAINERS[job], 100);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("你真的要转生吗？", dialog());
        Emulator.press(-6);
        // Finds the craft part among the server's parts; get() throws if none is registered.
        StandInCraft craft = (StandInCraft) Emulator.server.parts.stream().filter(p -> p instanceof StandInCraft).findFirst().get();
        // Rebirths are counted per role id with 0 as default, so exactly one rebirth is expected.
        Emulator.waitFor("the rebirth", () -> craft.rebirths.getOrDefault(role.id, 0) == 1);
        Emulator.backToMap();
    }
}
