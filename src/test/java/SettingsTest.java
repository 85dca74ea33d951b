import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J30: system settings (screen 23) change as a player sets them, are sent, saved and used. */
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("sara", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Sara");
    }

    /** A known start for each test: every switch on, one chat line, high picture quality. */
    @Before
    public void defaults() {
        Arrays.fill(GameState2.settingFlags, true);
        GameState.chatLineCount = 1;
        GameState.graphicsQuality = 0;
    }

    private static StandInRecords.Records records() {
        for (StandInServer.Part part : Emulator.server.parts) {
            if (part instanceof StandInRecords) {
                return ((StandInRecords) part).of(Emulator.server.roles.values().iterator().next());
            }
        }
        throw new AssertionError("no records part");
    }

    private static void openSettings() throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('7');
        Emulator.waitForScreen(23);
    }

    /** Moves the selection down to the settings row. */
    private static void row(int row) throws InterruptedException {
        while (GameState.current.selectedIndex != row) {
            Emulator.press(-2);
        }
    }

    /** Back on screen 23 saves and sends; Back on the main menu shows the map screen again. */
    private static void back(int sent) throws InterruptedException {
        Emulator.press(-7);
        Emulator.waitForScreen(9);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
        Emulator.waitFor("the settings byte", () -> records().settings == sent);
    }

    /** The labels of the commands the chat editor offers (main menu, Chat, OK key). */
    private static List<String> chatCommands() throws Exception {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        // Chat is the eleventh entry of the three-column grid: row 3, column 1.
        Emulator.press(-2, -2, -2, -4, -5);
        Emulator.waitForScreen(27);
        Emulator.press(-6);
        Emulator.waitFor("the text editor", () -> GameState2.display.getCurrent() instanceof InputForm);
        InputForm form = (InputForm) GameState2.display.getCurrent();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) getCommands.invoke(form)) {
            labels.add(((Command) command).getLabel());
        }
        form.commandAction(InputForm.backCommand, form);
        Emulator.waitFor("the canvas", () -> GameState2.display.getCurrent() == Tribe.canvas);
        Emulator.press(-7);
        Emulator.waitForScreen(9);
        Emulator.press(-7);
        Emulator.waitForScreen(14);
        return labels;
    }

    /**
     * Whether the map screen draws its mini map. The placeholder map's tileset has no mini map
     * colours (GameMap.loadPalette), so it gets one here; the mini map builds its image on the
     * first frame that draws it.
     */
    private static boolean miniMapDrawn() throws InterruptedException {
        GameMap.palette = new int[] { 0x7ab85a };
        GameMap.mapImage = null;
        for (long end = System.currentTimeMillis() + 3000; GameMap.mapImage == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        return GameMap.mapImage != null;
    }

    @Test
    public void switchesAndLevelsAreSentSavedAndUsed() throws Exception {
        assertTrue(miniMapDrawn());
        openSettings();
        // Fire, right and left each change the selected value.
        row(2);
        Emulator.press(-5);
        row(8);
        Emulator.press(-4);
        row(10);
        Emulator.press(-4, -4, -3);
        assertFalse(GameState2.settingFlags[2]);
        assertFalse(GameState2.settingFlags[8]);
        assertEquals(2, GameState.chatLineCount);
        // Only the area channel (bit 2) is off among the eight switches sent.
        back(0x04);
        assertEquals(2 * RichTextView.lineHeight, GameDraw.systemChatPanel.height);
        assertFalse(miniMapDrawn());
        List<String> channels = chatCommands();
        assertFalse(channels.toString(), channels.contains("区域频道"));
        assertTrue(channels.toString(), channels.contains("世界频道"));
        // A restart loads record 2 over the first-start values.
        defaults();
        GameState2.loadRecord(2);
        assertFalse(GameState2.settingFlags[2]);
        assertFalse(GameState2.settingFlags[8]);
        assertTrue(GameState2.settingFlags[3]);
        assertEquals(2, GameState.chatLineCount);
    }

    @Test
    public void eachOfTheFirstEightSwitchesIsOneBitAndLevelsWrap() throws Exception {
        openSettings();
        row(0);
        Emulator.press(-3);
        row(1);
        Emulator.press(-4);
        row(7);
        Emulator.press(-5);
        // Battle animation is the tenth switch: not among the bits sent.
        row(9);
        Emulator.press(-5);
        // One chat line less than 0 wraps to 4, low picture quality after high.
        row(10);
        Emulator.press(-3, -3);
        row(11);
        Emulator.press(-3);
        assertEquals(4, GameState.chatLineCount);
        assertEquals(2, GameState.graphicsQuality);
        // Off is a set bit: team (0), challenge (1), nearby players (7).
        back(0x83);
        assertFalse(GameState2.settingFlags[9]);
    }
}
