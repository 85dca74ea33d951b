/*
 * Drives the client through mail between two players: money, an item traded for a payment, and a
 * text letter, each then accepted, rejected or cancelled. The user's side goes through the
 * client's screens, while the other player is a `SecondClient` that sends raw commands and reads
 * the replies. Outcomes are checked both in the client's own values and directly in the server's
 * role, item and social records. Setup makes Bob a friend first, because `compose` opens the mail
 * screens from the friend list. The holdings are shared statics, so each test sees whatever money
 * and items the earlier tests left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** J22: mail between two players: money, item trade with a payment, text; accept, reject, cancel. */
public class MailTest {

    /**
     * The other player, driven by its own connection; its `roleId` finds its server record and its
     * row in Nearby.
     */
    static SecondClient bob;
    static StandInServer.RoleRec mia, bobRole;
    /**
     * The server-side holdings of each role, read and changed directly by the tests.
     */
    static StandInItems.Holdings mine, his;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("miami", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Mia");
        // Taken before the second client logs in, so Bob's role is not yet among the map's values.
        mia = Emulator.server.roles.values().iterator().next();
        bob = new SecondClient("bobby", "Bob");
        // Puts Bob on a map tile so that the Nearby list offers his row.
        bob.moveTo(5, 6);
        bobRole = Emulator.server.roles.get(bob.roleId);
        mine = Emulator.server.items.of(mia);
        his = Emulator.server.items.of(bobRole);
        // Bob becomes Mia's friend from Nearby (105, 8.Add friend).
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('8');
        // Checked on the server record, because every later `compose` depends on Bob being in the
        // friend list.
        Emulator.waitFor("the friend", () -> Emulator.server.social.of(mia).friends.contains(bob.roleId));
        Emulator.backToMap();
    }

    /** Friends (54), Bob, 5.Mail (88), then the kind of mail: 1 money (108), 2 item trade (109), 3 text (110). */
    static void compose(char kind) throws InterruptedException {
        SocialTest.social('2', 54);
        Emulator.waitFor("the friend in the list", () -> !GameState2.friendsOnline.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(116);
        Emulator.press('5');
        Emulator.waitForScreen(88);
        Emulator.press(kind);
        // The screen follows from the digit: '1' gives 108 + 0, '2' gives 109 and '3' gives 110.
        Emulator.waitForScreen(108 + kind - '1');
    }

    /** Fire on the current screen's first link of that kind (2 input, 3 command, 5 bag), of that label if given. */
    static void link(int kind, String label) throws InterruptedException {
        // Guards against searching a widget whose links are not built yet.
        Emulator.waitFor("the links", () -> GameState.current.widget != null && !GameState.current.widget.items.isEmpty());
        java.util.Vector items = GameState.current.widget.items;
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            // `item[0]` is an int array whose first element is the link kind, and `item[1]` is the
            // label; a null label takes the first link of that kind.
            if (((int[]) item[0])[0] == kind && (label == null || label.equals(item[1]))) {
                Emulator.selectLink(i);
                Emulator.press(-5);
                return;
            }
        }
        throw new AssertionError("no link " + kind + " " + label);
    }

    static void send() throws InterruptedException {
        link(3, "发送邮件");
    }

    /** The mails of a list (48: 1 received, 2 sent) Bob's client gets: {uid, kind} each. */
    static List<int[]> bobsMail(int list) throws Exception {
        // Only the uid and the kind are kept, but every field between them must still be read in
        // this order so that the stream stays aligned with the reply's layout.
        DataInputStream in = SecondClient.body(bob.send(48, "b", list), 48);
        List<int[]> mails = new java.util.ArrayList<>();
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int uid = in.readInt();
            in.readInt();
            StandInServer.str(in);
            // This byte is consumed either way; only the value 45 is followed by an item body.
            if (in.readByte() == 45) {
                // the item body (Item.readFrom(45)) up to its attributes
                in.readByte();
                in.readInt();
                in.readShort();
                StandInServer.str(in);
                in.readShort();
                // The attributes are length-prefixed, so the short tells how many bytes to skip.
                in.skipBytes(in.readShort());
            }
            in.readByte();
            in.readInt();
            StandInServer.str(in);
            mails.add(new int[] { uid, in.readByte() });
        }
        return mails;
    }

    @Test
    public void moneyAndAnItemForAPaymentReachTheReceiverWhoAccepts() throws Exception {
        compose('1');
        // Kind 2 is the input link, here the amount field.
        link(2, null);
        Emulator.type("100");
        send();
        Emulator.waitForScreen(116);
        // 900 is 1000 less the 100 typed.
        Emulator.waitFor("the money sent", () -> Role.money == 900);
        Emulator.backToMap();
        compose('2');
        // The bag (122): the potions, 2 of them (195), then the payment.
        link(5, null);
        Emulator.waitForScreen(122);
        Emulator.press(-5);
        Emulator.waitForScreen(195);
        // '2' sets the quantity of potions, and the soft key confirms and returns to the trade
        // form.
        Emulator.press('2', -6);
        Emulator.waitForScreen(109);
        link(2, null);
        Emulator.type("30");
        send();
        Emulator.waitForScreen(116);
        // The first bag stack falls to 3 once two potions go into the mail.
        Emulator.waitFor("the potions taken", () -> ((Envelope) Item.inventory.elementAt(0)).count == 3);
        Emulator.backToMap();
        // Bob's mail: accepting the money and the trade, for which he pays 30.
        List<int[]> mails = bobsMail(1);
        assertEquals(2, mails.size());
        for (int[] mail : mails) {
            // Command 51 with 1 accepts the mail of that uid.
            bob.send(51, "ib", mail[0], 1);
        }
        // Bob's money works out as 1000 + 100 received − 30 paid = 1070.
        assertEquals(1000 + 100 - 30, his.money);
        // The traded potions arrive as Bob's last bag record, a stack of 2.
        assertEquals(2, his.bag.get(his.bag.size() - 1).count);
        // Mia's money becomes 900 + 30 from Bob's payment = 930.
        Emulator.waitFor("the payment", () -> Role.money == 930);
        assertTrue(bobsMail(1).isEmpty());
    }

    /** Main menu, 9.Mail (25), the tab (0 received, 1 sent), fire on its first mail. */
    static void openMail(int tab, int screen) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('9');
        Emulator.waitForScreen(25);
        if (tab == 1) {
            // Moves from the received tab to the sent tab.
            Emulator.press(-4);
        }
        Emulator.waitFor("the mail", () -> !(tab == 0 ? Mail.receivedList : Mail.sentList).isEmpty());
        // Moves down from the tabs into the list before fire.
        Emulator.press(-2, -5);
        Emulator.waitForScreen(screen);
    }

    @Test
    public void aMailAskingPaymentIsAcceptedAfterTheQuestionAndASentMailIsCancelled() throws Exception {
        StandInItems.ItemRec potions = his.bag.get(0);
        // Bob offers one of his potions for a payment of 50, with an empty note.
        bob.send(49, "iibiSb", mia.id, potions.id, 1, 50, "", 2);
        // These are snapshots taken before the mail is opened, used for the comparisons after
        // accepting.
        int money = mine.money, stacks = Item.inventory.size();
        openMail(0, 114);
        link(3, "接受");
        // Accepting first asks a question that names the 50 to pay; the key passed answers it.
        assertTrue(SocialTest.answer(-6).contains("50"));
        Emulator.waitFor("the item", () -> Emulator.server.social.mails.isEmpty() && Role.money == money - 50);
        assertEquals(money - 50, mine.money);
        // The potion lands as a new stack, one more than before.
        Emulator.waitFor("the potion in the bag", () -> Item.inventory.size() == stacks + 1);
        Emulator.backToMap();
        // A text mail, then Cancel sending (113) from the sent list.
        compose('3');
        link(2, null);
        Emulator.type("你好");
        send();
        // The letter stays pending on the server until it is cancelled, so it is the only mail
        // left.
        Emulator.waitFor("the letter", () -> Emulator.server.social.mails.size() == 1);
        assertEquals("你好", Emulator.server.social.mails.get(0).note);
        Emulator.backToMap();
        openMail(1, 113);
        link(3, "取消发送");
        Emulator.waitFor("the letter cancelled", () -> Emulator.server.social.mails.isEmpty());
        Emulator.backToMap();
    }

    @Test
    public void composeChecksAndTheStandInsRefusalsAndARejectedTradeGoesBack() throws Exception {
        compose('1');
        // An empty amount is caught with a message, which `answer(-5)` returns and dismisses.
        send();
        assertEquals("请填写赠送金额！", SocialTest.answer(-5));
        link(2, null);
        Emulator.type("0");
        send();
        assertEquals("赠送金额不能为0！", SocialTest.answer(-5));
        // More than Mia holds: the stand-in refuses.
        link(2, null);
        Emulator.type("99999999");
        send();
        assertEquals("金钱不足！", SocialTest.answer(-5));
        Emulator.backToMap();
        compose('3');
        send();
        assertEquals("请书写信件！", SocialTest.answer(-5));
        Emulator.backToMap();
        compose('2');
        send();
        assertEquals("请先选择交易物品！", SocialTest.answer(-5));
        link(5, null);
        Emulator.waitForScreen(122);
        Emulator.press(-5);
        Emulator.waitForScreen(195);
        // '1' puts a single potion into the trade.
        Emulator.press('1', -6);
        Emulator.waitForScreen(109);
        send();
        assertEquals("付款金额不能为0！", SocialTest.answer(-5));
        link(2, null);
        Emulator.type("5");
        send();
        Emulator.waitFor("the trade sent", () -> Emulator.server.social.mails.size() == 1);
        Emulator.backToMap();
        // Bob rejects it: the item goes back to Mia.
        int held = 0;
        for (StandInItems.ItemRec item : mine.bag) {
            held += item.count;
        }
        // Command 51 with 2 rejects the trade, so the item goes back to the sender.
        bob.send(51, "ib", bobsMail(1).get(0)[0], 2);
        int after = 0;
        for (StandInItems.ItemRec item : mine.bag) {
            after += item.count;
        }
        assertEquals(held + 1, after);
        assertTrue(Emulator.server.social.mails.isEmpty());
    }
}
