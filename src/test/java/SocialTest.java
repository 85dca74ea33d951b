/*
 * Exercises the social screens of the main client against a second player, Bob, whose SecondClient
 * sends commands directly. Each step acts in the client and then waits until the client's
 * GameState2 lists and the server's social record for Ann agree. A friend is added from the nearby
 * menu and followed offline, online, to a teleport and out of the list. A blacklisted player's
 * chat is shown to be dropped until he is taken off the list. Enemies written straight into the
 * server record are listed and removed, and a report is counted on Bob's record. TeamTest reuses
 * social and answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J20: nearby players, friends, blacklist, enemies and the player menus, with a second player. */
public class SocialTest {

    /**
     * Placed at cell (5, 6) in start so he appears nearby; the teleport later expects that cell.
     */
    static SecondClient bob;
    static StandInServer.RoleRec ann;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("annie", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Ann");
        // Ann is still the only role here because Bob is created after this line, so
        // iterator().next() picks her.
        ann = Emulator.server.roles.values().iterator().next();
        bob = new SecondClient("bobby", "Bob");
        bob.moveTo(5, 6);
    }

    /** Main menu, 3.Social (19), then the entry of that digit. */
    static void social(char entry, int screen) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('3');
        Emulator.waitForScreen(19);
        Emulator.press(entry);
        Emulator.waitForScreen(screen);
    }

    static ListEntry entry(java.util.Vector list, int id) {
        // Matching goes through ListEntry.equals on a new ListEntry(id); returns null when absent.
        int i = list.indexOf(new ListEntry(id));
        return i < 0 ? null : (ListEntry) list.elementAt(i);
    }

    /** Answers the dialog on top: -6 yes, -7 no; returns its text. */
    static String answer(int key) throws InterruptedException {
        // Waits first because elementAt(0) throws on an empty list; the text is read before the
        // key press dismisses the dialog.
        Emulator.waitFor("a dialog", () -> !GameState2.dialogs.isEmpty());
        String text = (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
        Emulator.press(key);
        return text;
    }

    @Test
    public void aFriendAddedFromNearbyShowsOnlineThenOffline() throws Exception {
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('8');
        // Digit 8 on the nearby menu adds Bob; the wait checks Ann's friend set on the server, not
        // the client.
        Emulator.waitFor("the friend", () -> Emulator.server.social.of(ann).friends.contains(bob.roleId));
        Emulator.backToMap();
        social('2', 54);
        Emulator.waitFor("the friend in the list", () -> entry(GameState2.friendsOnline, bob.roleId) != null);
        // A nameKnown of 89 is what the later waits read as online; any other value counts as
        // offline.
        assertEquals(89, entry(GameState2.friendsOnline, bob.roleId).nameKnown);
        // The friend menu (116) offers View and Shop while the friend is online.
        Emulator.press(-5);
        Emulator.waitForScreen(116);
        assertTrue(((int[]) ((Object[]) GameState.current.data)[1])[0] > 0);
        Emulator.backToMap();
        // Bob logs out: reply 20 tells Ann.
        bob.send(2, "");
        Emulator.waitFor("the friend offline", () -> entry(GameState2.friendsOnline, bob.roleId).nameKnown != 89);
        // Bob sends command 112 with format "ib", his id and 1, after which Ann's list shows him
        // online again.
        bob.send(112, "ib", bob.roleId, 1);
        Emulator.waitFor("the friend online", () -> entry(GameState2.friendsOnline, bob.roleId).nameKnown == 89);
        // Teleport (119) from the friend menu: to Bob's cell.
        social('2', 54);
        Emulator.press(-5);
        Emulator.waitForScreen(116);
        Emulator.press('8');
        Emulator.waitForScreen(14);
        // The teleport must land on row 5, column 6, where moveTo(5, 6) put Bob.
        Emulator.waitFor("the teleport", () -> Role.localPlayerState.tileRow == 5 && Role.localPlayerState.tileCol == 6);
        // Break off (118) asks first.
        social('2', 54);
        Emulator.press(-5);
        Emulator.waitForScreen(116);
        Emulator.press('7');
        assertTrue(answer(-6).contains("Bob"));
        Emulator.waitFor("the friend gone", () -> !GameState2.friendsOnline.contains(new ListEntry(bob.roleId)));
        assertTrue(Emulator.server.social.of(ann).friends.isEmpty());
        Emulator.backToMap();
    }

    /**
     * Joins every line of chat panel n; an Object[] line contributes its element 0, any other line
     * is appended as it is.
     */
    static String panel(int n) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < GameDraw.chatPanels[n].lines.size(); i++) {
            Object line = GameDraw.chatPanels[n].lines.elementAt(i);
            all.append(line instanceof Object[] ? ((Object[]) line)[0] : line);
        }
        return all.toString();
    }

    @Test
    public void aBlockedPlayersChatIsDroppedUntilTakenOffTheBlacklist() throws Exception {
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('9');
        assertTrue(answer(-6).contains("Bob"));
        Emulator.waitFor("the blacklist", () -> GameState2.blacklist.contains(new ListEntry(bob.roleId)));
        assertTrue(Emulator.server.social.of(ann).blacklist.contains(bob.roleId));
        Emulator.backToMap();
        // Sent while Bob is blacklisted; the final assertion expects this text to be missing from
        // panel 0.
        bob.send(15, "iS", -4, "blocked");
        // The blacklist (58): fire takes Bob off it.
        social('6', 58);
        Emulator.press(-5);
        // -5 on the blacklist removes the highlighted entry, and Bob is the only one.
        Emulator.waitFor("the blacklist emptied", () -> GameState2.blacklist.isEmpty());
        assertTrue(Emulator.server.social.of(ann).blacklist.isEmpty());
        Emulator.backToMap();
        bob.send(15, "iS", -4, "welcome");
        // Waiting for the later line before checking that the earlier one is absent gives the
        // blocked line the same time to arrive.
        Emulator.waitFor("the chat line", () -> panel(0).contains("welcome"));
        assertTrue(!panel(0).contains("blocked"));
    }

    @Test
    public void enemiesAreListedAndTakenOffAndAReportIsSent() throws Exception {
        // Written straight into Ann's server record, so the client learns of the enemy only when
        // the friend list is opened next.
        Emulator.server.social.of(ann).enemies.add(bob.roleId);
        // The friend list brings the enemies (125) along.
        social('2', 54);
        Emulator.backToMap();
        social('7', 59);
        Emulator.waitFor("the enemy", () -> GameState2.enemies.contains(new ListEntry(bob.roleId)));
        Emulator.press(-5);
        Emulator.waitFor("the enemies emptied", () -> GameState2.enemies.isEmpty());
        assertTrue(Emulator.server.social.of(ann).enemies.isEmpty());
        Emulator.backToMap();
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('7');
        Emulator.waitForScreen(53);
        // The report is counted on Bob's social record, looked up through his role.
        Emulator.waitFor("the report", () -> Emulator.server.social.of(Emulator.server.roles.get(bob.roleId)).reports == 1);
        answer(-5);
        Emulator.backToMap();
    }
}
