import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J38: the priest (master, marriage, banquet, wedding quests) and the master of ceremonies, with a
 * second player in the team. The team is set up by the stand-in (reply 11) until the team job's
 * own path answers.
 */
public class PriestTest {

    private static StandInServer.RoleRec me;
    private static SecondClient bob;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("alice", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Alice");
        me = Emulator.server.roles.values().iterator().next();
        bob = new SecondClient("bob1", "Bob");
    }

    /** Opens the NPC's menu and runs its entry. */
    static void choose(String npc, int entry) throws InterruptedException {
        Emulator.talkTo(npc);
        select(entry);
    }

    /** Runs the entry of the open menu. */
    static void select(int entry) throws InterruptedException {
        while (GameState.current.selectedIndex != entry) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    /** Waits for the dialog with the text and answers it with OK (yes) or Back (no). */
    static void answer(String text, boolean yes) throws InterruptedException {
        Emulator.waitFor(text, () -> !GameState2.dialogs.isEmpty());
        assertEquals(text, ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        Emulator.press(yes ? -6 : -7);
        Emulator.waitFor("the dialog to close", () -> GameState2.dialogs.isEmpty()
                || !text.equals(((Object[]) GameState2.dialogs.elementAt(0))[2]));
    }

    /** Polls as the second player until a reply with that id comes; returns its body. */
    static DataInputStream gets(SecondClient who, int id) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            who.received.clear();
            who.moveTo(20, 20);
            for (Object[] block : who.received) {
                if ((Integer) block[0] == id) {
                    return SecondClient.body(who.received, id);
                }
            }
        }
        throw new AssertionError("no reply " + id);
    }

    /** Bob invites the player, who says yes (J21); or Bob leaves, which ends a team of two. */
    private static void team(boolean in) throws Exception {
        if (in == Role.localPlayerState.visible) {
            return;
        }
        if (in) {
            bob.send(10, "i", me.id);
            Emulator.waitFor("the invitation", () -> !GameState2.dialogs.isEmpty());
            Emulator.press(-6);
        } else {
            bob.send(13, "");
        }
        Emulator.waitFor("the team", () -> Role.localPlayerState.visible == in);
    }

    private static String characterSheet() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('1');
        Emulator.waitForScreen(17);
        Emulator.press('1');
        Emulator.waitForScreen(33);
        StringBuilder text = new StringBuilder();
        for (Object line : GameState.current.widget.lines) {
            text.append(line);
        }
        Emulator.backToMap();
        return text.toString();
    }

    @Test
    public void takeAMasterMarryHoldTheBanquetAndDivorce() throws Exception {
        team(true);
        StandInServices.Services mine = Emulator.server.services.of(me);
        // Take a master: Bob, the other member of the team, is asked and says yes.
        choose("神父", 0);
        answer("您要进行 拜师 吗？", true);
        DataInputStream asked = gets(bob, 67);
        assertEquals("Alice想拜你为师，是否同意？", StandInServer.str(asked));
        bob.send(67, "b", 1);
        Emulator.waitFor("the master", () -> "Bob".equals(Role.masterName));
        Emulator.backToMap();

        // Bob proposes: Alice's client asks her (reply 67) and her yes goes back with command 67.
        bob.send(67, "b", 4);
        answer("Bob向你求婚，是否同意？", true);
        Emulator.waitFor("the spouse", () -> "Bob".equals(Role.spouseName));
        assertEquals("Alice", Emulator.server.services.of(Emulator.server.roles.get(bob.roleId)).spouse.name);
        String sheet = characterSheet();
        assertTrue(sheet, sheet.contains("配偶：Bob") && sheet.contains("师傅：Bob"));

        // The banquet is asked for at once; a wedding quest after its question.
        int sent = Emulator.server.received[67];
        choose("神父", 3);
        answer("婚宴开始了！", true);
        assertEquals(sent + 1, Emulator.server.received[67]);
        select(4);
        answer("您要进行 彩礼任务 吗？", true);
        answer("你接受了彩礼任务。", true);
        assertTrue(mine.quests.contains(7));
        Emulator.backToMap();

        // The master of ceremonies: groom commands (command 15 {-3, "gmsc"}).
        choose("喜娘", 0);
        answer("新郎指令已发出。", true);
        Emulator.backToMap();

        // Divorce: no team needed; both lose their spouse.
        team(false);
        choose("神父", 2);
        answer("您要进行 申请离婚 吗？", true);
        answer("你们已经离婚了。", true);
        Emulator.waitFor("no spouse", () -> "".equals(Role.spouseName));
        assertEquals(null, mine.spouse);
        Emulator.backToMap();
    }

    @Test
    public void withoutATeamThePriestSendsNothing() throws Exception {
        team(false);
        int sent = Emulator.server.received[67];
        Emulator.talkTo("神父");
        // Take a master, propose and the three wedding quests need a team.
        for (int entry : new int[] {0, 1, 4, 5, 6}) {
            select(entry);
            answer("必须组队才能 " + PetCard.marriageActions[entry], true);
        }
        // In a team, saying no to the question sends nothing either.
        team(true);
        select(0);
        answer("您要进行 拜师 吗？", false);
        Thread.sleep(1000);
        assertEquals(sent, Emulator.server.received[67]);
        Emulator.backToMap();
    }
}
