/*
 * Walks quests through the client for one role and checks the server's quest log for it. The
 * village head's menu rows of kind 0 carry a Quest and open its text on screen 31, where OK
 * accepts; the main menu's quest list (18) reopens a held quest with its details and a Delete
 * button. openRow and openFromList move the cursor onto a quest's row, and quest looks the quest
 * up in the client's table, which the tests read as null once the quest is not held. Counters of
 * received commands show what the client sent, and @After returns to the map so each test starts
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12: quests. The village head's quest rows open the quest text; Accept takes the quest into the
 * quest list (details, progress, reward); the end NPC's row hands it in for the reward. Then
 * delete, search and the phases the screens go by.
 */
public class QuestsTest {

    private static StandInServer.RoleRec role;
    private static StandInQuests.Log log;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("quin", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Quin");
        role = Emulator.server.roles.values().iterator().next();
        log = Emulator.server.quests.of(role);
    }

    @After
    public void backToMap() throws InterruptedException {
        // Runs after every test, failed ones too, so the next test always starts from the map.
        Emulator.backToMap();
    }

    private static Quest quest(int id) {
        // The waits treat a null result as the quest not being held by the client.
        return Quest.findByQuestId((short) id);
    }

    /** On the NPC's menu: waits for its quest rows, moves onto the row of the quest and opens it. */
    private static Quest openRow(PetCard npc, int id) throws InterruptedException {
        // Quest rows arrive after the menu opens, so the test waits for the row before steering.
        Emulator.waitFor("the quest rows", () -> row(npc, id) >= 0);
        // row is looked up again on each pass, since rows can still be added while the cursor
        // moves.
        while (GameState.current.selectedIndex != row(npc, id)) {
            Emulator.press(-2);
        }
        // Taken before -5, because the menu gives way to the quest text screen.
        Quest quest = (Quest) ((Object[]) npc.menuItems.elementAt(row(npc, id)))[1];
        Emulator.press(-5);
        Emulator.waitForScreen(31);
        return quest;
    }

    private static int row(PetCard npc, int id) {
        for (int i = 0; i < npc.menuItems.size(); i++) {
            Object[] entry = (Object[]) npc.menuItems.elementAt(i);
            // Only entries whose kind byte is 0 carry a Quest, so the cast is guarded by that
            // test; the first match wins.
            if (((Byte) entry[0]).byteValue() == 0 && ((Quest) entry[1]).questId == id) {
                return i;
            }
        }
        return -1;
    }

    /** Main menu, 2.Quests; moves onto the quest's row (row 0 is the search) and opens it. */
    private static void openFromList(int id) throws InterruptedException {
        // '2' picks the main menu's quest entry.
        Emulator.press(-6, '2');
        Emulator.waitForScreen(18);
        // Row 0 is the search, so list index 2 is row 3; a quest not in the list gives -1 + 1 = 0,
        // the search row.
        int row = GameState2.questList.indexOf(quest(id)) + 1;
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(31);
    }

    private static String text() {
        return String.join("", ((Quest) GameState.current.data).panel.lines);
    }

    @Test
    public void aQuestTakenAtTheVillageHeadIsHandedInAtItsEndNpcForTheReward() throws Exception {
        StandInItems.Holdings held = Emulator.server.items.of(role);
        int money = held.money;
        PetCard head = Emulator.talkTo("村长");
        openRow(head, 1);
        // A quest not yet taken shows Accept on its second button; a held one shows Delete
        // instead.
        assertEquals("接受任务", GameState.current.buttonLabels[1]);
        Emulator.press(-6);
        Emulator.waitFor("the quest in the list", () -> quest(1) != null);
        assertTrue(log.taken.contains(StandInQuests.find(1)));
        Emulator.backToMap();
        openFromList(1);
        String text = text();
        assertTrue(text, text.contains("拜访商人钱多多") && text.contains("金钱"));
        assertEquals("删除该任务", GameState.current.buttonLabels[1]);
        // The end NPC's link walks there and selects it.
        Emulator.selectLink(((Quest) GameState.current.data).panel, 0);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        PlayerState self = Role.localPlayerState;
        // The merchant stands next to tile (17, 21); an empty path means the walk has ended, so -5
        // then talks to him (16).
        Emulator.waitFor("the walk to the merchant", () -> self.tileCol == 17 && self.tileRow == 21 && self.path.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(16);
        PetCard merchant = (PetCard) GameState.current.data;
        openRow(merchant, 1);
        // The reward is 200 money over the server amount read before the quest was taken.
        Emulator.waitFor("the reward", () -> Role.money == money + 200);
        assertTrue(log.done.contains(1));
        assertFalse(GameState2.questList.contains(quest(1)));
        Emulator.backToMap();
    }

    private static String dialog() {
        return (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
    }

    /** At the village head: opens the quest's row and accepts it. */
    private static void accept(int id) throws InterruptedException {
        openRow(Emulator.talkTo("村长"), id);
        Emulator.press(-6);
        Emulator.waitFor("the quest in the list", () -> quest(id) != null);
        Emulator.backToMap();
    }

    @Test
    public void deletingAQuestAsksFirstThenDropsItAndTheVillageHeadOffersItAgain() throws Exception {
        accept(3);
        openFromList(3);
        // Command 35 is counted to check that only the confirmed delete is sent.
        int sent = Emulator.server.received[35];
        Emulator.press(-6);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("你真的要删除<颜色ff0000>巡视帝都<颜色6b4c61>任务吗?", dialog());
        // No keeps it.
        Emulator.press(-7);
        Emulator.waitFor("the question closed", () -> GameState2.dialogs.isEmpty());
        assertEquals(31, Emulator.screen());
        Emulator.press(-6);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        // The second OK confirms; the client drops the quest and shows the list (18).
        Emulator.press(-6);
        Emulator.waitForScreen(18);
        Emulator.waitFor("the quest gone", () -> quest(3) == null);
        assertEquals(sent + 1, Emulator.server.received[35]);
        assertFalse(log.taken.contains(StandInQuests.find(3)));
        Emulator.backToMap();
        PetCard head = Emulator.talkTo("村长");
        Emulator.waitFor("the quest offered again", () -> row(head, 3) >= 0);
        // Phase 0 means the quest is offered again as new, not resumed.
        assertEquals(0, ((Quest) ((Object[]) head.menuItems.elementAt(row(head, 3)))[1]).phase);
        Emulator.backToMap();
    }

    @Test
    public void progressCountsTheBagAndOnlyACompleteQuestIsHandedInTakingItsItems() throws Exception {
        StandInItems.Holdings held = Emulator.server.items.of(role);
        accept(2);
        openFromList(2);
        // 5/8 is the bag's potion count against the 8 the quest asks for.
        assertTrue(text(), text().contains("生命药水  5/8"));
        Emulator.backToMap();
        // In progress at its end NPC: OK only closes the text.
        openRow(Emulator.talkTo("村长"), 2);
        // 已接受 marks a quest held but unfinished; OK only closes the text, so command 42 stays at
        // its old count.
        assertEquals("已接受", GameState.current.buttonLabels[1]);
        int sent = Emulator.server.received[42];
        Emulator.press(-6);
        Emulator.waitForScreen(16);
        assertEquals(sent, Emulator.server.received[42]);
        Emulator.backToMap();
        // Three more potions: the stand-in tells the quest complete (reply 56) with the next poll.
        StandInItems.ItemRec potions = new StandInItems.ItemRec(1, "生命药水", 1, 10, new char[] {1, 50});
        potions.count = 3;
        Emulator.server.items.give(role, potions);
        Emulator.waitFor("the quest complete", () -> quest(2).phase == 2);
        assertTrue(TeamTest.messageBar().contains(quest(2).title + " 已完成!"));
        int exp = held.exp;
        openRow(Emulator.talkTo("村长"), 2);
        // Handing in takes the potions and gives a magic potion, with 80 experience on top of what
        // the server recorded.
        Emulator.waitFor("the reward item", () -> has("魔法药水") && !has("生命药水"));
        assertEquals(exp + 80, Role.experience);
        assertTrue(log.done.contains(2));
        Emulator.backToMap();
    }

    private static boolean has(String name) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            if (((Envelope) Item.inventory.elementAt(i)).payload.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSearchNamesTheQuestsLeftToTakeAndRefreshes() throws Exception {
        // Expected names, in the server's quest order: every quest neither held nor done, with the
        // village head's name appended.
        java.util.List<String> open = new java.util.ArrayList<>();
        for (StandInQuests.QuestDef q : StandInQuests.QUESTS) {
            if (!log.taken.contains(q) && !log.done.contains(q.id)) {
                open.add(q.title + "（村长）");
            }
        }
        Emulator.press(-6, '2');
        Emulator.waitForScreen(18);
        // The search row is selected by default when the list opens.
        assertEquals(0, GameState.current.selectedIndex);
        Emulator.press(-5);
        Emulator.waitForScreen(32);
        Emulator.waitFor("the names", () -> open.equals(new java.util.ArrayList<Object>(GameState2.nameList)));
        // OK on the search screen (32) asks for the names again, sending command 91 once more.
        int sent = Emulator.server.received[91];
        Emulator.press(-6);
        Emulator.waitFor("the search again", () -> Emulator.server.received[91] == sent + 1);
        Emulator.backToMap();
    }
}
