import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J17: lock, unlock and change password send command 136 and the stand-in applies them: the next
 * login takes the new password and refuses the old one, and the lock holds in it until unlocked.
 * Then the checks made before sending.
 */
public class AccountSecurityTest {

    private static StandInServer.Account account;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("olga", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Olaf");
        account = Emulator.server.roles.values().iterator().next().account;
    }

    /** Main menu, 1.Character, then 6.Lock (35), 7.Unlock (36) or 8.Password (10). */
    private static void open(int digit, int screen) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(digit);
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

    private static void login(String password) throws InterruptedException {
        Emulator.selectLink(1);
        Emulator.press(-5);
        Emulator.type(password);
        Emulator.press(-6);
    }

    @Test
    public void aLockHoldsFromTheNextLoginUntilUnlockedAndANewPasswordIsTaken() throws Exception {
        open(54, 35);
        field(0, "lock1");
        field(1, "lock1");
        assertEquals("账号已锁定。", confirm());
        assertEquals("lock1", Emulator.server.items.locks.get(account));
        Emulator.waitForScreen(17);
        Emulator.press(56);
        Emulator.waitForScreen(10);
        field(0, "secret");
        field(1, "better");
        field(2, "better");
        assertEquals("密码修改成功。", confirm());
        assertEquals("better", account.password);

        Emulator.press(-7);
        Emulator.waitForScreen(9);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
        Emulator.exitToTitle();
        // Title, 2.Login: the old password is refused, the new one taken.
        Emulator.press(-4, -5);
        Emulator.waitForScreen(2);
        login("secret");
        Emulator.waitFor("the refusal", () -> !GameState2.dialogs.isEmpty());
        assertEquals("账号或密码错误！", ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        Emulator.press(-5);
        login("better");
        // with a role entered before, the login goes on to the role list
        Emulator.waitForScreen(8);
        Emulator.press(-5);
        Emulator.waitForScreen(14);

        // The lock is in force: discarding the bag's first item (1.Character, 2.Bag, 3.Discard) is
        // refused as the bag is left, and the item comes back.
        Emulator.waitFor("the bag", () -> !Item.inventory.isEmpty());
        Envelope first = (Envelope) Item.inventory.elementAt(0);
        open(50, 34);
        while (GameState.current.activeList != 0) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(180);
        Emulator.press(51);
        Emulator.waitFor("the discard question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("the item to go", () -> !Item.inventory.contains(first));
        Emulator.press(-7);
        assertEquals("账号已锁定，请先解锁！", Emulator.message());
        Emulator.waitFor("the item back", () -> ((Envelope) Item.inventory.elementAt(0)).payload.itemId == first.payload.itemId);
        Emulator.backToMap();
        open(55, 36);
        field(0, "lock1");
        assertEquals("账号已解锁。", confirm());
        assertTrue(Emulator.server.items.locks.isEmpty());
        Emulator.waitForScreen(17);
        Emulator.backToMap();
    }

    @Test
    public void shortOrDifferingNewPasswordsAndAWrongOldOneAreNotSent() throws Exception {
        String password = account.password;
        open(54, 35);
        field(0, "abc");
        field(1, "abc");
        assertEquals("新密码长度至少要四位！", confirm());
        field(1, "abce");
        field(0, "abcd");
        assertEquals("两次输入密码不相同！", confirm());
        Emulator.press(-7);
        Emulator.waitForScreen(17);
        Emulator.press(56);
        Emulator.waitForScreen(10);
        field(0, "wrong");
        field(1, "abcd");
        field(2, "abcd");
        assertEquals("旧密码不正确！", confirm());
        Emulator.press(-7);
        Emulator.waitForScreen(17);
        assertTrue(Emulator.server.items.locks.isEmpty());
        assertEquals(password, account.password);
        Emulator.press(-7);
        Emulator.waitForScreen(9);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
    }
}
