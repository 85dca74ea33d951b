/*
 * Fills the registration form on screen 6 twice with bad entries and once with good ones: a
 * three-letter account is refused for its length, then a three-digit phone number is refused.
 * After the full number is entered, the form registers, moves to screen 7 and sets the login name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3: registration checks the account, password and phone number, then registers. */
public class RegistrationTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void checksTheEntriesThenRegisters() throws Exception {
        Emulator.press(-5);
        Emulator.waitForScreen(6);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("eve");
        Emulator.selectLink(1);
        Emulator.press(-5);
        Emulator.type("secret");
        Emulator.press(-6);
        // The account is only three letters long, which is below the four-character minimum the
        // message states.
        assertEquals("用户名和密码长度至少要四位！", Emulator.message());
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("evelyn");
        Emulator.selectLink(2);
        // OK (-6) is pressed right after just three digits, so the phone check refuses the number.
        Emulator.press('1', '0', '5', -6);
        assertEquals("请输入正确的手机号码！", Emulator.message());
        Emulator.press(-3, -3, -3);
        for (char digit : "13912345678".toCharArray()) {
            Emulator.press(digit);
        }
        Emulator.press(-6);
        Emulator.waitForScreen(7);
        assertEquals("evelyn", Role.loginName);
    }
}
