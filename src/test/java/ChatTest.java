import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J19: chat on the channels, emoji and item links, whispers and the history, with other players;
 * Reply on a line whose sender's name has scrolled off answers that sender.
 */
public class ChatTest {

    static SecondClient bob, cid;
    static StandInServer.RoleRec cleo;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("cleo1", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Cleo");
        cleo = Emulator.server.roles.values().iterator().next();
        bob = new SecondClient("bobby", "Bob");
        bob.moveTo(5, 6);
        cid = new SecondClient("cidcid", "Cid");
        cid.moveTo(6, 6);
    }

    /** Main menu, Chat (27; the grid's fourth row, second column), -6: the editor. */
    static InputForm editor() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-2, -2, -2, -4, -5);
        Emulator.waitForScreen(27);
        Emulator.press(-6);
        return form();
    }

    static InputForm form() throws InterruptedException {
        Emulator.waitFor("the text editor", () -> GameState2.display.getCurrent() instanceof InputForm);
        return (InputForm) GameState2.display.getCurrent();
    }

    /** The texts of the chat lines (reply 15) the client got, polling for pushes. */
    static String lines(SecondClient client) throws IOException {
        client.moveTo(6, 6);
        StringBuilder all = new StringBuilder();
        for (Object[] block : client.received) {
            if ((Integer) block[0] == 15) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) block[1]));
                in.readInt();
                all.append(StandInServer.str(in)).append('\n');
            }
        }
        return all.toString();
    }

    static boolean heard(SecondClient client, String text) {
        try {
            return lines(client).contains(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Does the panel's link list hold a link of that kind? */
    static boolean hasLink(RichTextView view, int kind) {
        for (int i = 0; i < view.items.size(); i++) {
            if (((int[]) ((Object[]) view.items.elementAt(i))[0])[0] == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLineWithAnEmojiAndAnItemLinkReachesTheChannelTheSenderIncluded() throws Exception {
        InputForm form = editor();
        form.inputField.setString("看");
        // The emoji picker: one step right, fire.
        form.commandAction(InputForm.emojiCommand, form);
        Emulator.waitFor("the emoji picker", () -> GameState2.display.getCurrent() == GameState.expressionPicker);
        GameState.expressionPicker.keyPressed(-4);
        Thread.sleep(300);
        GameState.expressionPicker.keyPressed(-5);
        form();
        assertEquals("看[表情1]", form.inputField.getString());
        // The bag (249): fire on the first item.
        form.commandAction(InputForm.packCommand, form);
        Emulator.waitForScreen(249);
        Emulator.press(-5);
        form();
        assertEquals("看[表情1][0]", form.inputField.getString());
        Item first = ((Envelope) Item.inventory.elementAt(0)).payload;
        form.commandAction(InputForm.worldChannelCommand, form);
        Emulator.waitFor("the canvas", () -> GameState2.display.getCurrent() == Tribe.canvas);
        String line = "【世】Cleo:看<表情301><图片" + first.itemId + ",";
        Emulator.waitFor("Bob's line", () -> heard(bob, line));
        assertTrue(heard(cid, line));
        // The sender's own line shows the emoji and the item picture, named and linked.
        Emulator.waitFor("Cleo's line", () -> SocialTest.panel(0).contains("<表情301>"));
        assertTrue(SocialTest.panel(0).contains(first.name));
        assertTrue(hasLink(GameDraw.chatPanels[0], 18) && hasLink(GameDraw.chatPanels[0], 7));
        Emulator.backToMap();
    }

    @Test
    public void aWhisperReachesOnlyThePartnerAndTheHistoryListsThePrivateChats() throws Exception {
        // Whisper (91) from Bob's menu: screen 92 under the editor.
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('2');
        InputForm form = form();
        assertEquals(92, Emulator.screen());
        // Too long once the item link is converted: the form, its screen and the menu stay.
        int sent = Emulator.server.received[15];
        form.inputField.setString("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa[0]");
        form.commandAction(InputForm.okCommand, form);
        Thread.sleep(1000);
        assertTrue(GameState2.display.getCurrent() == form);
        assertEquals(92, Emulator.screen());
        assertEquals(105, GameState.current.parent.action);
        assertEquals(sent, Emulator.server.received[15]);
        form.inputField.setString("悄悄话");
        form.commandAction(InputForm.okCommand, form);
        Emulator.waitFor("the canvas", () -> GameState2.display.getCurrent() == Tribe.canvas);
        Emulator.waitFor("Bob's whisper", () -> heard(bob, "【密】Cleo:悄悄话"));
        Emulator.waitFor("Cleo's own line on the whisper tab", () -> SocialTest.panel(2).contains("悄悄话"));
        assertTrue(!heard(cid, "悄悄话"));
        bob.send(15, "iS", cleo.id, "收到");
        Emulator.waitFor("Bob's answer", () -> SocialTest.panel(2).contains("收到"));
        Emulator.backToMap();
        // The history tab (6), Refresh (-6): the stand-in's record of both.
        editor();
        form.commandAction(InputForm.backCommand, form);
        Emulator.waitFor("the canvas", () -> GameState2.display.getCurrent() == Tribe.canvas);
        Emulator.press('6', -6);
        Emulator.waitFor("the history", () -> SocialTest.panel(5).contains("悄悄话") && SocialTest.panel(5).contains("收到"));
        assertTrue(SocialTest.panel(5).contains("<角色Bob," + bob.roleId + ">"));
        Emulator.backToMap();
    }

    @Test
    public void aLineTooLongAfterConversionStaysUnsentAndColouredLinesAreDropped() throws Exception {
        InputForm form = editor();
        int sent = Emulator.server.received[15];
        // An item link grows by the item's id, level and name: 33 typed characters become over 40.
        form.inputField.setString("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa[0]");
        form.commandAction(InputForm.worldChannelCommand, form);
        Thread.sleep(1000);
        assertTrue(GameState2.display.getCurrent() == form);
        assertEquals(sent, Emulator.server.received[15]);
        form.inputField.setString("<短>");
        form.commandAction(InputForm.worldChannelCommand, form);
        Emulator.waitFor("the line", () -> SocialTest.panel(0).contains("Cleo,"  + cleo.id + ">:[短]"));
        Emulator.backToMap();
        bob.send(15, "iS", -4, "<颜色ff0000>红字");
        bob.send(15, "iS", -4, "白字");
        Emulator.waitFor("Bob's plain line", () -> SocialTest.panel(0).contains("白字"));
        assertTrue(!SocialTest.panel(0).contains("红字"));
    }

    @Test
    public void replyOnTheTopLineOfAMessageWhoseNameScrolledOffAnswersItsSender() throws Exception {
        // Bob's long line wraps; then just enough of Cid's lines that the tab's 40-line limit
        // drops Bob's first line (his name), leaving the rest of his message on top.
        RichTextView general = GameDraw.chatPanels[0];
        bob.send(15, "iS", -4, "很长的一句话".repeat(6));
        Emulator.waitFor("Bob's long line", () -> SocialTest.panel(0).contains("很长的一句话很长的一句话"));
        int first = -1;
        for (int i = 0; i < general.lines.size(); i++) {
            if (String.valueOf(general.lines.elementAt(i)).contains("<角色Bob,")) {
                first = i;
            }
        }
        int more = first + 41 - general.lines.size();
        for (int i = 0; i < more; i++) {
            cid.send(15, "iS", -4, "第" + i + "句");
        }
        Emulator.waitFor("Cid's lines", () -> SocialTest.panel(0).contains("第" + (more - 1) + "句"));
        // The chat (27), the general tab, up to its top line, Reply: the editor offers Bob.
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-2, -2, -2, -4, -5);
        Emulator.waitForScreen(27);
        Emulator.press('1');
        while (general.selectedIndex != 0) {
            Emulator.press(-1);
        }
        assertEquals(0, GameState.current.activeList);
        Emulator.press(-6);
        InputForm form = form();
        String partner = InputForm.shortcutCommand.getLabel();
        form.inputField.setString("回你");
        form.commandAction(InputForm.shortcutCommand, form);
        Emulator.waitFor("the canvas", () -> GameState2.display.getCurrent() == Tribe.canvas);
        Emulator.backToMap();
        assertEquals("Bob", partner);
        Emulator.waitFor("Bob's whisper", () -> heard(bob, "【密】Cleo:回你"));
        assertTrue(!heard(cid, "回你"));
    }
}
