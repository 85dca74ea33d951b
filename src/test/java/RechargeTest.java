/*
 * Each test drives the client through key presses from the main menu to one row of the recharge
 * list, fills that row's form and checks the message box and the server's count of command 123.
 * The role is set up once for the whole class. Each test ends with Emulator.backToMap(), so the
 * next one starts from the map. One test first pushes a new recharge list as command 123 and opens
 * the card form from that list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J24: the recharge list (main menu 6.Recharge), card recharge (164) with its fields and amount
 * choice, and the activation code (281) send command 123. Recharge is billing: the stand-in
 * answers not paid, and the client shows that answer. Then the card form's checks.
 */
public class RechargeTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("rita", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Rita");
    }

    /** Main menu, 6.Recharge, the way of that row. */
    private static void open(int row, int screen) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('6');
        Emulator.waitForScreen(22);
        // The rows come from the server, so this waits for both entries before moving the
        // selection down to the row.
        Emulator.waitFor("the recharge list", () -> GameState2.entries.size() == 2);
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(screen);
    }

    private static void field(int link, String text) throws InterruptedException {
        Emulator.selectLink(link);
        Emulator.press(-5);
        Emulator.type(text);
    }

    /** OK, then the message box that answers it; closes the box. */
    private static String confirm() throws InterruptedException {
        Emulator.press(-6);
        return Emulator.message();
    }

    @Test
    public void aCardRechargeIsSentAndAnsweredNotPaid() throws Exception {
        open(0, 164);
        assertEquals("充值卡", GameState.current.buttonLabels[0]);
        // Taking the counter before acting lets the check work by difference, because other tests
        // in the class also send command 123.
        int sent = Emulator.server.received[123];
        field(0, "12345678");
        field(1, "8888");
        // The amounts are the list's "10|30|50": the second one.
        Emulator.selectLink(3);
        Emulator.press(-5);
        // Links 0 and 1 are the two fields, so link 3 picks the second amount, and the chosen
        // index stored here is 1.
        assertEquals(1, ActionPanel.rawData[1]);
        assertEquals("充值未成功。", confirm());
        assertEquals(sent + 1, Emulator.server.received[123]);
        Emulator.backToMap();
    }

    @Test
    public void amountsWithoutTheClosingMarkAreEachListedOnce() throws Exception {
        // The body holds a byte count of two entries, then for each entry a name, an int and an
        // amounts string; the activation code entry has null in place of its amounts.
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(2);
        body.str("充值卡");
        body.writeInt(1);
        body.str("10|30|50");
        body.str("激活码");
        body.writeInt(2);
        body.str(null);
        Emulator.server.push(Emulator.server.roles.values().iterator().next(), 123, body);
        // Checking the first entry's amounts text makes sure open() reads the pushed list and not
        // the one from before.
        Emulator.waitFor("the new list", () -> GameState2.entries.size() == 2
                && "10|30|50".equals(((Object[]) ((Object[]) GameState2.entries.elementAt(0))[1])[1]));
        open(0, 164);
        Emulator.waitFor("the amounts", () -> ActionPanel.rawData != null);
        // "10|30|50" must become exactly three ids, with no value repeated.
        assertEquals("[10, 30, 50]", java.util.Arrays.toString(ActionPanel.itemIds));
        Emulator.backToMap();
    }

    @Test
    public void anActivationCodeIsSentAndAnsweredNotPaid() throws Exception {
        open(1, 281);
        assertEquals("激活码", GameState.current.buttonLabels[0]);
        int sent = Emulator.server.received[123];
        field(0, "GIFT2024");
        assertEquals("充值未成功。", confirm());
        assertEquals(sent + 1, Emulator.server.received[123]);
        Emulator.backToMap();
    }

    @Test
    public void theCardFormNeedsBothFieldsAndAnAmount() throws Exception {
        open(0, 164);
        int sent = Emulator.server.received[123];
        field(0, "12345678");
        field(1, "");
        // An empty password should give no dialog at all; the sleep leaves the client time to show
        // one if it wrongly did.
        Emulator.press(-6);
        Thread.sleep(500);
        assertEquals("no password: nothing happens", 0, GameState2.dialogs.size());
        field(1, "8888");
        assertEquals("请先选择对应的面额！", confirm());
        // When there is no amount, the refusal keeps the form on screen 164 and sends nothing.
        assertEquals(164, Emulator.screen());
        assertEquals(sent, Emulator.server.received[123]);
        Emulator.backToMap();
    }
}
