import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J2: the network mode chosen on screen 3 is kept and used for the next connection; a connection
 * that can't reach its server gives up with the restart notice (last: it stops the server).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkSettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void chosenModeIsKeptAndUsedForTheNextConnection() throws Exception {
        Emulator.press(-4, -4, -5);
        Emulator.waitForScreen(3);
        // The first two rows are stored swapped: row 1, "WAP high-speed", is mode 10.
        Emulator.press(-2, -7);
        Emulator.waitForScreen(0);
        assertEquals(10, GameState2.networkMode);
        Emulator.press(-5);
        Emulator.waitForScreen(3);
        // Row 3, "WAP network B", connects directly; it is stored as mode 13.
        Emulator.press(-2, -2, -6);
        Emulator.waitForScreen(0);
        assertEquals(13, GameState2.networkMode);
        Emulator.press(-5);
        Emulator.waitForScreen(3);
        assertEquals(3, GameState.current.selectedIndex);
        Emulator.press(-7);
        Emulator.waitForScreen(0);
        Emulator.press(-3, -3);
        Emulator.register("dave", "secret", "13912345678");
        assertEquals(13, GameState2.connection.serverType);
    }

    @Test
    public void unreachableServerEndsInTheRestartNotice() throws Exception {
        Emulator.server.stop();
        // Refreshing the server list posts a request that can't get through.
        Emulator.press(-5);
        // Eleven failed posts in a row, two seconds apart, give up.
        Thread.sleep(20000);
        assertEquals("网络信号中断，请重新启动游戏.", Emulator.message());
    }
}
