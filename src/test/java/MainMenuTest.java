/*
 * Checks the main menu over the map: arrow moves reach each of the 15 entries, and each entry
 * opens its own screen. Digits 9 and 0 open their entries directly. While the menu is open, the
 * arrows move its selection and leave the player's tile unchanged. Back returns to the map, which
 * is left with no parent screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J9: the menu soft key opens the main menu over the map; each entry opens its screen. */
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("mia1", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Mia");
    }

    @Test
    public void arrowsAndFireOpenEveryEntry() throws Exception {
        // Indexed by entry; the entries lie three per row, so the arrow path is derived from the
        // index.
        int[] screens = { 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 166 };
        for (int entry = 0; entry < screens.length; entry++) {
            Emulator.press(-6);
            Emulator.waitForScreen(9);
            for (int row = 0; row < entry / 3; row++) {
                Emulator.press(-2);
            }
            for (int col = 0; col < entry % 3; col++) {
                Emulator.press(-4);
            }
            // A wrong path fails here, before fire opens some other screen.
            assertEquals(entry, GameState.current.selectedIndex);
            Emulator.press(-5);
            Emulator.waitForScreen(screens[entry]);
            Emulator.backToMap();
        }
    }

    @Test
    public void digitsOpenTheirEntriesAndZeroTheKeys() throws Exception {
        Emulator.press(-6, '9');
        Emulator.waitForScreen(25);
        Emulator.backToMap();
        Emulator.press(-6, '0');
        Emulator.waitForScreen(26);
        Emulator.backToMap();
    }

    @Test
    public void theMenuTakesTheArrowsAndBackShowsTheMapAgain() throws Exception {
        PlayerState self = Role.localPlayerState;
        int row = self.tileRow, col = self.tileCol;
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-2, -2, -4);
        assertEquals(7, GameState.current.selectedIndex);
        // An unchanged tile shows that the arrows went to the menu and not to the map.
        assertEquals(row, self.tileRow);
        assertEquals(col, self.tileCol);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
        // The wait and recheck show that the map stays up and nothing reopens over it.
        Thread.sleep(500);
        assertEquals(14, Emulator.screen());
        assertEquals(null, GameState.current.parent);
    }
}
