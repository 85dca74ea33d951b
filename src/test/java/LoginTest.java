import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4: a registered account logs in; a wrong password gets the server's answer. */
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("frank", "secret", "13912345678");
        // Back leaves the server list, then the registration form under it.
        Emulator.press(-7);
        Emulator.waitForScreen(6);
        Emulator.press(-7);
        Emulator.waitForScreen(0);
    }

    @Test
    public void registeredAccountLogsInAndWrongPasswordIsRefused() throws Exception {
        Emulator.press(-4, -5);
        Emulator.waitForScreen(2);
        Emulator.selectLink(1);
        Emulator.press(-5);
        Emulator.type("wrong1");
        Emulator.press(-6);
        Emulator.waitFor("the server's answer", () -> !GameState2.dialogs.isEmpty());
        assertEquals("账号或密码错误！", ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        Emulator.press(-5);
        Emulator.selectLink(1);
        Emulator.press(-5);
        Emulator.type("secret");
        Emulator.press(-6);
        Emulator.waitForScreen(7);
        Emulator.chooseServer();
    }
}
