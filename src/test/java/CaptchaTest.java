import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J43: the anti-cheat captcha. The stand-in sends a code drawn into an image at the start of a
 * battle; in battle the right soft key opens dialog 179 with the image and the code field, and
 * OK sends the typed code (command 179). A right code is accepted; a wrong one is refused with a
 * new image, and the third wrong one sends the player back to the role list.
 */
public class CaptchaTest {

    static StandInServer.RoleRec role;
    static SecondClient other;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("cora", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Cora");
        // Logged in again, the role list holds the role (the list a player goes back to).
        Emulator.exitToTitle();
        Emulator.press(-5);
        Emulator.waitForScreen(8);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        role = Emulator.server.roles.values().iterator().next();
        other = new SecondClient("carl", "Carl");
        // a captcha with every battle rather than every third
        Emulator.server.battle.captchaEvery = 1;
    }

    /** A sneak attack by the other player starts a battle, which brings the captcha. */
    private static void battle() throws Exception {
        other.send(124, "ib", role.id, 0);
        Emulator.waitFor("the battle", () -> GameState2.screenId == 5 && GameState2.battleScreen == GameState.current);
        Emulator.waitFor("the battle keys", () -> GameState2.battleView.f_inputDelay == 0);
    }

    private static Object[] dialog() throws InterruptedException {
        Emulator.waitFor("a dialog", () -> !GameState2.dialogs.isEmpty());
        return (Object[]) GameState2.dialogs.elementAt(0);
    }

    /** The message box's text; fire closes it. */
    private static String message() throws InterruptedException {
        Object[] d = dialog();
        assertEquals(-1, d[3]);
        Emulator.press(-5);
        Emulator.waitFor("the message closed", () -> GameState2.dialogs.isEmpty());
        return (String) d[2];
    }

    /** Right soft key in battle, the code typed into the dialog's field, OK. */
    private static void typeCode(String code) throws InterruptedException {
        Emulator.waitFor("the captcha image", () -> GameState2.captchaData != null);
        Emulator.press(-7);
        assertEquals(179, dialog()[0]);
        assertNotNull(GameState.bgImage);
        RichTextView form = GameState2.dialogView;
        Emulator.waitFor("the dialog's form", () -> !form.items.isEmpty());
        for (int i = 0; ((int[]) ((Object[]) form.items.elementAt(form.focusIndex))[0])[0] != 2; i++) {
            assertEquals("the code field can't be reached", true, i < 5);
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.type(code);
        Emulator.press(-6);
    }

    @Test
    public void theRightCodeTypedInBattleIsAccepted() throws Exception {
        battle();
        typeCode(Emulator.server.battle.codes.get(role));
        assertEquals("验证成功！", message());
        assertNull(Emulator.server.battle.codes.get(role));
        other.send(72, "");
        Emulator.waitFor("the map again", () -> GameState2.screenId == 0);
    }

    @Test
    public void aWrongCodeIsRefusedAndTheThirdSendsThePlayerBackToTheRoleList() throws Exception {
        battle();
        typeCode("0");
        assertEquals("验证码错误，请重新输入！", message());
        // with a new image to type from
        typeCode("0");
        message();
        typeCode("0");
        assertEquals("验证码错误次数过多，请重新选择角色。", message());
        Emulator.waitForScreen(8);
        // Entering the world again ends the battle the role was taken out of.
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        Emulator.waitFor("the map again", () -> GameState2.screenId == 0);
    }
}
