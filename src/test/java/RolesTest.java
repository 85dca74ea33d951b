import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J6: create a role, see it in the role list, enter the world with it, delete it. */
public class RolesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("heidi", "secret", "13912345678");
        Emulator.chooseServer();
    }

    private static void quickEnter() throws InterruptedException {
        Emulator.exitToTitle();
        Emulator.press(-5);
        Emulator.waitForScreen(8);
        assertEquals(1, GameState2.inventoryList.size());
    }

    @Test
    public void createEnterAndDeleteARole() throws Exception {
        Emulator.createRole("Bob");
        quickEnter();
        assertEquals("Bob", ((String[]) ((Object[]) GameState2.inventoryList.elementAt(0))[0])[0]);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        // As after a restart: the account and password come back from record 1.
        GameState.accountInput = GameState.passwordInput = "";
        GameState2.loadRecord(1);
        quickEnter();
        // Menu (12), "2.Delete character", then yes in the confirm box.
        Emulator.press(-7);
        Emulator.waitForScreen(12);
        Emulator.press(-2, -5);
        Emulator.waitFor("the confirm box", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("the role to go", () -> GameState2.inventoryList.isEmpty());
    }
}
