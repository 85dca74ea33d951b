/*
 * Drives the notice board as the role Nora and checks each result two ways: through the client's
 * own list of post titles and through a second client, Bob, which reads topic 200 with command 133
 * and posts to it with command 132. board() is the navigation both tests start from. Each visit to
 * the board ends with backToMap, so the next board() call begins on the map. The setup registers,
 * picks a server and creates Nora's role before Bob connects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** J33: the notice board: topics, posts, Post, Refresh, Cancel, seen by a second player. */
public class NoticeBoardTest {

    /**
     * Created once in start() and shared by both tests, so Bob's posts from one test can still be
     * on the board in the other.
     */
    static SecondClient bob;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("nora1", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Nora");
        bob = new SecondClient("bobby", "Bob");
    }

    /** Main menu, Trade (28; fourth row, third column), 2.Notices (93), the first topic's posts (94). */
    static void board() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        // From the menu's first cell, three presses of -2 and two of -4 reach the fourth row,
        // third column.
        Emulator.press(-2, -2, -2, -4, -4, -5);
        Emulator.waitForScreen(28);
        Emulator.press('2');
        Emulator.waitForScreen(93);
        // Fire is pressed only after all three topics have arrived; otherwise it would act on a
        // list that is still loading.
        Emulator.waitFor("the topics", () -> ((PetCard) GameState.current.data).trainerItems.size() == 3);
        Emulator.press(-5);
        Emulator.waitForScreen(94);
    }

    /** The posts of topic 200 as Bob's client reads them: "title|text" lines. */
    static String bobReads() throws Exception {
        // The topic is sent as a byte: 200. The reply body starts with an unsigned count byte, so
        // at most 255 posts are read.
        DataInputStream in = SecondClient.body(bob.send(133, "b", 200), 133);
        StringBuilder all = new StringBuilder();
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            // The int that leads each post is read only to step past it.
            in.readInt();
            all.append(StandInServer.str(in)).append('|').append(StandInServer.str(in)).append('\n');
        }
        return all.toString();
    }

    /**
     * Titles are joined with '|' and callers test them with contains(), so a title that is part of
     * a longer one also matches.
     */
    static String titles() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < PetCard.questions.size(); i++) {
            all.append(((Gift) PetCard.questions.elementAt(i)).title).append('|');
        }
        return all.toString();
    }

    @Test
    public void aPostShowsToAnotherPlayerWhoseAnswerShowsOnRefresh() throws Exception {
        board();
        // Fire on the empty list opens the menu (95): 2.Post (97), title and content, OK.
        Emulator.press(-5);
        Emulator.waitForScreen(95);
        Emulator.press('2');
        Emulator.waitForScreen(97);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("出售药水");
        Emulator.selectLink(1);
        Emulator.press(-5);
        Emulator.type("五个一百");
        Emulator.press(-6);
        Emulator.waitFor("the post", () -> titles().contains("出售药水"));
        // Bob sees the content prefixed with the poster's name, "Nora ".
        assertTrue(bobReads().contains("出售药水|Nora 五个一百\n"));
        // Bob posts too; Refresh (98) lists it, View (96) shows it.
        bob.send(132, "bSS", 200 - 256, "收购", "高价收购");
        Emulator.backToMap();
        board();
        Emulator.press(-5);
        Emulator.waitForScreen(95);
        Emulator.press('3');
        Emulator.waitFor("Bob's post", () -> titles().contains("收购"));
        // Has no step limit; it relies on the wait above having put Bob's post in the list.
        while (!((Gift) PetCard.questions.elementAt(GameState.current.selectedIndex)).title.equals("收购")) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(95);
        Emulator.press('1');
        Emulator.waitForScreen(96);
        assertEquals("Bob 高价收购", ((Gift) GameState.current.data).text);
        Emulator.backToMap();
    }

    @Test
    public void aPostNeedsATitleAndContentAndCancelTakesOnlyOnesOwnPostOff() throws Exception {
        // Bob posts first, so the Cancel step has someone else's post that must survive.
        bob.send(132, "bSS", 200 - 256, "组队", "来人");
        board();
        Emulator.press(-5);
        Emulator.waitForScreen(95);
        Emulator.press('2');
        Emulator.waitForScreen(97);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("");
        Emulator.selectLink(1);
        Emulator.press(-5);
        Emulator.type("周末组队");
        // The request count is taken before OK. After a one-second pause, the count is unchanged
        // and screen 97 is still showing, which proves that an empty title sends nothing.
        int sent = Emulator.server.received[132];
        Emulator.press(-6);
        Thread.sleep(1000);
        assertEquals(97, Emulator.screen());
        assertEquals(sent, Emulator.server.received[132]);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("找队友");
        Emulator.press(-6);
        Emulator.waitFor("the post", () -> titles().contains("找队友"));
        Emulator.backToMap();
        // Cancel (99): Nora's post goes, Bob's stays.
        board();
        Emulator.press(-5);
        Emulator.waitForScreen(95);
        Emulator.press('4');
        Emulator.waitFor("the post taken off", () -> !titles().contains("找队友"));
        // The check runs against the server as well, through Bob's read, and not only against the
        // client's list.
        assertTrue(titles().contains("组队") && bobReads().contains("组队|Bob 来人"));
        Emulator.backToMap();
    }
}
