import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J16: shortcut keys. A row is set on a digit on either page, kept in record 7, and the digit runs
 * it on the map. Then a refused digit and the key menu's Restore default, Clear all, Clear current.
 */
public class ShortcutKeysTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("nina", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Nils");
    }

    /** Main menu, 0.Keys. */
    private static void openKeys() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(48);
        Emulator.waitForScreen(26);
    }

    /** Fire on the row opens "Set shortcut" (50). */
    private static void setRow(int row) throws InterruptedException {
        while (GameState.current.activeList != 0 || GameState.current.selectedIndex != row) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(50);
    }

    /** The opcode the key runs, -1 for none. */
    private static int code(int key) {
        Object[] entry = (Object[]) GameState2.shortcutTable.get(new Integer(key));
        return entry == null ? -1 : ((int[]) entry[0])[1];
    }

    private static String[] keyMenu() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(123);
        return (String[]) ((Object[]) GameState.current.data)[0];
    }

    @Test
    public void aRowSetOnADigitOfEitherPageIsKeptAndRunsFromTheMap() throws Exception {
        openKeys();
        assertEquals(0, GameState2.shortcutPage);
        setRow(6); // 地图, the world map (24)
        Emulator.press(53);
        Emulator.press(-6);
        Emulator.waitForScreen(26);
        assertEquals(24, code(5));
        Emulator.press(48); // the second page
        Emulator.waitFor("page 2", () -> GameState2.shortcutPage == 1);
        setRow(0); // 包裹, the bag (34)
        Emulator.press(50);
        Emulator.press(-6);
        Emulator.waitForScreen(26);
        assertEquals(34, code(12));
        // Back saves record 7; a restart reads it back.
        Emulator.press(-7);
        Emulator.waitForScreen(9);
        GameState2.shortcutTable.clear();
        GameState2.loadRecord(7);
        assertEquals(24, code(5));
        assertEquals(34, code(12));

        Emulator.press(-7);
        Emulator.waitForScreen(14);
        Emulator.press(50);
        Emulator.waitForScreen(34);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
        Emulator.press(42); // '*' turns the page
        Emulator.press(53);
        Emulator.waitForScreen(24);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
    }

    @Test
    public void aDigitOutside1To9IsRefused() throws Exception {
        openKeys();
        Set<Object> keys = new HashSet<>(GameState2.shortcutTable.keySet());
        setRow(1);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("0");
        Emulator.press(-6);
        Emulator.waitFor("the refusal", () -> !GameState2.dialogs.isEmpty());
        assertEquals("请输入数字1-9", ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        Emulator.press(-5);
        assertEquals(keys, GameState2.shortcutTable.keySet());
        Emulator.press(-7);
        Emulator.waitForScreen(9);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
    }

    @Test
    public void keyMenuClearsAllRestoresTheDefaultsAndClearsTheCurrentKey() throws Exception {
        openKeys();
        assertArrayEquals(new String[] {"1.恢复默认", "2.清空所有"}, keyMenu());
        Emulator.press(50);
        Emulator.waitForScreen(26);
        assertTrue(GameState2.shortcutTable.isEmpty());
        keyMenu();
        Emulator.press(49);
        Emulator.waitForScreen(26);
        assertEquals(14, GameState2.shortcutTable.size());
        assertEquals(34, code(1));
        // Down past the last row: the focus is on the row of nine keys.
        while (GameState.current.activeList != 1) {
            Emulator.press(-2);
        }
        while (GameState.current.menuIndex != 2) {
            Emulator.press(-4);
        }
        int key = 3 + GameState2.shortcutPage * 10;
        assertTrue(GameState2.shortcutTable.containsKey(new Integer(key)));
        assertEquals("3.清除当前", keyMenu()[2]);
        Emulator.press(51);
        Emulator.waitForScreen(26);
        assertFalse(GameState2.shortcutTable.containsKey(new Integer(key)));
        assertEquals(13, GameState2.shortcutTable.size());
        Emulator.press(-7);
        Emulator.waitForScreen(9);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
    }
}
