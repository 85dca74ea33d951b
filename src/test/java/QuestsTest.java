import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    private static Quest quest(int id) {
        return Quest.findByQuestId((short) id);
    }

    /** On the NPC's menu: waits for its quest rows, moves onto the row of the quest and opens it. */
    private static Quest openRow(PetCard npc, int id) throws InterruptedException {
        Emulator.waitFor("the quest rows", () -> row(npc, id) >= 0);
        while (GameState.current.selectedIndex != row(npc, id)) {
            Emulator.press(-2);
        }
        Quest quest = (Quest) ((Object[]) npc.menuItems.elementAt(row(npc, id)))[1];
        Emulator.press(-5);
        Emulator.waitForScreen(31);
        return quest;
    }

    private static int row(PetCard npc, int id) {
        for (int i = 0; i < npc.menuItems.size(); i++) {
            Object[] entry = (Object[]) npc.menuItems.elementAt(i);
            if (((Byte) entry[0]).byteValue() == 0 && ((Quest) entry[1]).questId == id) {
                return i;
            }
        }
        return -1;
    }

    /** Main menu, 2.Quests; moves onto the quest's row (row 0 is the search) and opens it. */
    private static void openFromList(int id) throws InterruptedException {
        Emulator.press(-6, '2');
        Emulator.waitForScreen(18);
        int row = GameState2.questList.indexOf(quest(id)) + 1;
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(31);
    }

    /** Emulator.selectLink on the quest's own text view. */
    private static void selectLink(int n) throws InterruptedException {
        RichTextView view = ((Quest) GameState.current.data).panel;
        for (int i = 0; view.focusIndex != n || view.selectedIndex != ((int[]) ((Object[]) view.items.elementAt(n))[0])[1]; i++) {
            assertTrue("link " + n + " can't be reached", i <= view.lines.size());
            Emulator.press(-2);
        }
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
        selectLink(0);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        PlayerState self = Role.localPlayerState;
        Emulator.waitFor("the walk to the merchant", () -> self.tileCol == 17 && self.tileRow == 21 && self.children.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(16);
        PetCard merchant = (PetCard) GameState.current.data;
        openRow(merchant, 1);
        Emulator.waitFor("the reward", () -> Role.tempIndex == money + 200);
        assertTrue(log.done.contains(1));
        assertFalse(GameState2.questList.contains(quest(1)));
        Emulator.backToMap();
    }
}
