import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** J7: the official website link opens through platformRequest with the username and version. */
public class WebsiteTest {

    static volatile String url;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Without a window MicroEmulator reports the URL it was asked to open as a message.
        Message.addListener((level, title, text, error) -> url = text);
    }

    @Test
    public void linkOpensTheSiteWithUsernameAndVersion() throws Exception {
        Emulator.press(-4, -4, -4, -5);
        Emulator.waitForScreen(4);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.waitFor("the platform request", () -> url != null);
        assertTrue(url, url.contains("/?username=&version=" + Tribe.version));
    }
}
