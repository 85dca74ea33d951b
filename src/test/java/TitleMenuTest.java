import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1: the title menu scrolls with the arrow keys and opens the screen of each entry. */
public class TitleMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void arrowsPickTheEntryAndFireOpensItsScreen() throws Exception {
        // Entries 1-3: login (2), network settings (3), official website (4); Back returns.
        for (int entry = 1; entry <= 3; entry++) {
            Emulator.press(-4);
            assertEquals(entry, GameState.current.selectedIndex);
            Emulator.press(-5);
            Emulator.waitForScreen(1 + entry);
            Emulator.press(-7);
            Emulator.waitForScreen(0);
        }
        Emulator.press(-1, -1, -1);
        assertEquals(0, GameState.current.selectedIndex);
        Emulator.press(-5);
        Emulator.waitForScreen(6);
    }
}
