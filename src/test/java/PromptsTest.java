import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * J44: server prompts and small services. A prompt (here a spar invitation, reply 25) is answered
 * with command 25 on yes and on no, and the stand-in acts on it; kind 57 answers the magic number
 * and the level report in a message box, the teleporter's mercenaries open a page (notice -16).
 */
public class PromptsTest {

    static StandInServer.RoleRec role;
    static SecondClient other;
    static volatile String url;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("pina", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Pia");
        role = Emulator.server.roles.values().iterator().next();
        other = new SecondClient("paula", "Paul");
        // Without a window MicroEmulator reports the URL it was asked to open as a message.
        Message.addListener((level, title, text, error) -> url = text);
    }

    /** The other player invites this one to a spar; the prompt shows. */
    private static Object[] invitation() throws Exception {
        other.send(24, "i", role.id);
        Emulator.waitFor("the prompt", () -> !GameState2.dialogs.isEmpty());
        Object[] d = (Object[]) GameState2.dialogs.elementAt(0);
        assertEquals(25, d[0]);
        assertEquals(other.roleId, d[1]);
        assertEquals("Paul邀请你切磋，是否接受？", d[2]);
        return d;
    }

    private static String message() throws InterruptedException {
        Emulator.waitFor("a message", () -> !GameState2.dialogs.isEmpty());
        Object[] d = (Object[]) GameState2.dialogs.elementAt(0);
        assertEquals(-1, d[3]);
        Emulator.press(-5);
        Emulator.waitFor("the message closed", () -> GameState2.dialogs.isEmpty());
        return (String) d[2];
    }

    /** Runs the entry of that code from the open NPC menu. */
    private static void choose(PetCard card, int code) throws InterruptedException {
        int entry = -1;
        for (int i = 0; i < card.menuItems.size(); i++) {
            if (((Byte) ((Object[]) card.menuItems.elementAt(i))[0]).byteValue() == (byte) code) {
                entry = i;
            }
        }
        while (GameState.current.selectedIndex != entry) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    @Test
    public void anInvitationAnsweredYesStartsTheBattle() throws Exception {
        invitation();
        int answers = Emulator.server.received[25];
        Emulator.press(-6);
        Emulator.waitFor("the battle", () -> GameState2.screenId == 5);
        assertEquals(answers + 1, Emulator.server.received[25]);
        assertTrue(Emulator.server.battle.battles.containsKey(role));
        other.send(72, "");
        Emulator.waitFor("the map again", () -> GameState2.screenId == 0);
    }

    @Test
    public void aRefusedInvitationIsToldToTheOneWhoAsked() throws Exception {
        invitation();
        int answers = Emulator.server.received[25];
        Emulator.press(-7);
        Emulator.waitFor("the answer", () -> Emulator.server.received[25] == answers + 1);
        assertTrue(GameState2.dialogs.isEmpty());
        assertFalse(Emulator.server.battle.battles.containsKey(role));
        DataInputStream notice = SecondClient.body(other.moveTo(5, 5), 255);
        assertEquals("Pia拒绝了你的切磋邀请。", StandInServer.str(notice));
    }

    @Test
    public void theMagicNumberTheLevelReportAndTheMercenariesAreAnswered() throws Exception {
        PetCard card = Emulator.talkTo("星术士");
        choose(card, 59);
        assertEquals("你的魔力编号：" + role.id, message());
        choose(card, 134);
        assertEquals("等级汇报：Pia，等级1，经验0/100", message());
        Emulator.backToMap();
        card = Emulator.talkTo("飞鸟");
        choose(card, 155);
        Emulator.waitFor("the mercenaries' page", () -> url != null);
        assertTrue(url, url.endsWith("/mercenaries"));
        Emulator.backToMap();
    }
}
