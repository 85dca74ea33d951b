import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J5: the server list refreshes from the server, and a server's lines are offered to choose from. */
public class ServerListTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.server.lines.add("一线");
        Emulator.server.lines.add("二线");
        Emulator.register("grace", "secret", "13912345678");
    }

    @Test
    public void refreshChooseServerThenLine() throws Exception {
        Emulator.press(-5);
        Emulator.waitFor("the server rows", () -> !GameState2.serverList.isEmpty());
        assertEquals("本机服务器", ((String[]) GameState2.serverList.elementAt(0))[0]);
        Emulator.press(-5);
        Emulator.waitForScreen(11);
        assertEquals(2, GameState2.choiceList.size());
        Emulator.press(-2, -5);
        Emulator.waitForScreen(8);
    }
}
