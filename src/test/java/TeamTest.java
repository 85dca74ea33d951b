import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** J21: a team of two players: invite and accept, the team list, promote, kick, follow, leave. */
public class TeamTest {

    static SecondClient bob;
    static StandInServer.RoleRec tia;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("tiana", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Tia");
        tia = Emulator.server.roles.values().iterator().next();
        bob = new SecondClient("bobby", "Bob");
        bob.moveTo(5, 6);
    }

    static int id(int i) {
        return ((Role) GameState2.activeRoles.elementAt(i)).id;
    }

    /** Social, 4.Team (56), the row of that member, fire: the member menu (129). */
    static void memberMenu(int id) throws InterruptedException {
        SocialTest.social('4', 56);
        while (id(GameState.current.selectedIndex) != id) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(129);
    }

    /** The replies of that id Bob got since the index. */
    static boolean got(int since, int reply) {
        List<Object[]> all = bob.received;
        for (int i = since; i < all.size(); i++) {
            if ((Integer) all.get(i)[0] == reply) {
                return true;
            }
        }
        return false;
    }

    static String messageBar() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < GameState2.messageBar.lines.size(); i++) {
            Object line = GameState2.messageBar.lines.elementAt(i);
            all.append(line instanceof Object[] ? ((Object[]) line)[0] : line);
        }
        return all.toString();
    }

    @Test
    public void anInvitedPlayerJoinsThenTheLeadIsPassedAndTheMemberFollows() throws Exception {
        int mark = bob.received.size();
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('5');
        Emulator.waitForScreen(53);
        Emulator.backToMap();
        // Bob's client gets the question (12) with its next poll and says yes.
        Emulator.waitFor("the invitation", () -> {
            try {
                bob.moveTo(5, 6);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return got(mark, 12);
        });
        bob.send(12, "ib", tia.id, 1);
        assertTrue(got(mark, 11));
        Emulator.waitFor("the team", () -> GameState2.activeRoles.size() == 2);
        assertEquals(tia.id, id(0));
        assertTrue(Role.localPlayerState.enabled);
        // The leader promotes Bob (120).
        memberMenu(bob.roleId);
        Emulator.press('3');
        Emulator.waitFor("Bob leading", () -> id(0) == bob.roleId);
        assertTrue(!Role.localPlayerState.enabled);
        Emulator.backToMap();
        // Follow (shortcut 3, opcode 112) once the world poll shows the leader here.
        Emulator.waitFor("the leader in the scene", () -> GameState2.focusRole != null && GameState2.focusRole.entityId == bob.roleId);
        Emulator.press('3');
        Emulator.waitFor("following", () -> Emulator.server.received[66] == 1 && Role.localPlayerState.selected);
        assertTrue(messageBar().contains("已经进入跟随状态"));
        // Bob leaves: a team of one ends (13).
        bob.send(13, "");
        Emulator.waitFor("the team ended", () -> GameState2.activeRoles.isEmpty() && !Role.localPlayerState.visible);
    }

    @Test
    public void onlyTheLeaderKicksAndFollowNeedsALeaderOtherThanOneself() throws Exception {
        Emulator.press('3');
        Emulator.waitFor("the refusal", () -> messageBar().contains("没有队伍不能跟随"));
        // Bob invites: the question (12) shows, yes answers it.
        bob.send(10, "i", tia.id);
        assertTrue(SocialTest.answer(-6).contains("Bob"));
        Emulator.waitFor("the team", () -> GameState2.activeRoles.size() == 2 && id(0) == bob.roleId);
        memberMenu(bob.roleId);
        Emulator.press('4');
        assertEquals("您不是队长！", SocialTest.answer(-5));
        assertEquals(0, Emulator.server.received[14]);
        Emulator.backToMap();
        // Bob passes the lead: the leader is refused following and kicks Bob, which ends a team of two.
        bob.send(16, "i", tia.id);
        Emulator.waitFor("the lead", () -> Role.localPlayerState.enabled);
        Emulator.press('3');
        Emulator.waitFor("the refusal", () -> messageBar().contains("自己是队长"));
        memberMenu(bob.roleId);
        Emulator.press('4');
        Emulator.waitFor("the team ended", () -> GameState2.activeRoles.isEmpty());
        Emulator.backToMap();
    }
}
