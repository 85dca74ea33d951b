import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** J8: from the world back to the title menu, then 'Exit game' stops the game. */
public class ExitTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("ivan", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Ivy");
    }

    @Test
    public void mainMenuExitReturnsToTitleAndExitGameStops() throws Exception {
        Emulator.exitToTitle();
        Emulator.press(-4, -4, -4, -4, -5);
        Emulator.waitForScreen(5);
        Emulator.press(-6);
        Emulator.waitFor("the game to stop", () -> !Tribe.canvas.running);
        assertFalse(Tribe.canvas.running);
    }
}
