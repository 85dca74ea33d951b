import java.util.function.BooleanSupplier;


import org.microemu.app.Headless;

/**
 * Runs the MIDlet Tribe in MicroEmulator (no window) against the stand-in server, and presses keys
 * into its canvas as a user does. Each test class gets its own JVM (pom.xml), so one emulator each.
 */
final class Emulator {

    static StandInServer server;

    private Emulator() {
    }

    /** Starts the stand-in server and the MIDlet, and waits for the title menu. */
    static void start() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("tribe.server", "127.0.0.1:" + server.port() + "/center/GameComm");
        System.setProperty("java.awt.headless", "true");
        new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Tribe" })).start();
        // GameState's statics need the emulator's device: touch them only once the canvas exists.
        waitFor("the canvas", () -> Tribe.canvas != null);
        waitForScreen(0);
    }

    static int screen() {
        return GameState.current == null ? -1 : GameState.current.action;
    }

    /** Presses and releases each key, giving the canvas a few frames after each. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Tribe.canvas.keyPressed(key);
            Thread.sleep(50);
            Tribe.canvas.keyReleased(key);
            Thread.sleep(250);
        }
    }

    /** Holds the key down until the condition holds, as a player holds an arrow to walk. */
    static void hold(int key, String what, BooleanSupplier until) throws InterruptedException {
        Tribe.canvas.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            Tribe.canvas.keyReleased(key);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
        }
    }

    static void waitForScreen(int action) throws InterruptedException {
        waitFor("screen " + action, () -> screen() == action);
        // A few frames for the screen to set itself up.
        Thread.sleep(200);
    }

    /**
     * Moves, as a player does, until the current screen's text view focuses its link n: down to
     * the link's line (at the bottom the selection wraps to the top), then right along the line.
     * Where a link falls depends on the fonts, so no fixed count of keys.
     */
    static void selectLink(int n) throws InterruptedException {
        selectLink(GameState.current.widget, n);
    }

    static void selectLink(RichTextView view, int n) throws InterruptedException {
        int line = ((int[]) ((Object[]) view.items.elementAt(n))[0])[1];
        for (int i = 0; view.focusIndex != n || view.selectedIndex != line; i++) {
            if (i > view.lines.size() + view.items.size()) {
                throw new AssertionError("link " + n + " can't be reached");
            }
            press(view.selectedIndex == line ? -4 : -2);
        }
    }

    /** Waits for a message box, closes it with fire and returns its text. */
    static String message() throws InterruptedException {
        waitFor("a message", () -> !GameState2.dialogs.isEmpty());
        String text = (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
        press(-5);
        waitFor("the box to close", () -> GameState2.dialogs.isEmpty());
        return text;
    }

    /** Types text into the editor the last key opened and confirms it with OK. */
    static void type(String text) throws InterruptedException {
        waitFor("the text editor", () -> GameState2.display.getCurrent() instanceof InputForm);
        InputForm form = (InputForm) GameState2.display.getCurrent();
        form.inputField.setString(text);
        form.commandAction(InputForm.okCommand, form);
        waitFor("the canvas", () -> GameState2.display.getCurrent() == Tribe.canvas);
        Thread.sleep(250);
    }

    /** Registers an account from the title menu (J3) and waits for the server list. */
    static void register(String account, String password, String phone) throws InterruptedException {
        press(-5);
        waitForScreen(6);
        selectLink(0);
        press(-5);
        type(account);
        selectLink(1);
        press(-5);
        type(password);
        // The phone number is typed on the keypad straight into its row.
        selectLink(2);
        for (char digit : phone.toCharArray()) {
            press(digit);
        }
        press(-6);
        waitForScreen(7);
    }

    /** From the server list: refreshes it, picks the server and waits for the role list. */
    static void chooseServer() throws InterruptedException {
        press(-5);
        waitFor("the server rows", () -> !GameState2.serverList.isEmpty());
        press(-5);
        waitForScreen(8);
    }

    /** From the role list: creates a role on the empty slot and waits for the map screen. */
    static void createRole(String nickname) throws InterruptedException {
        press(-5);
        waitForScreen(13);
        press(-2, -2, -2, -5);
        type(nickname);
        press(-6);
        waitForScreen(14);
    }

    /** Presses Back until the map screen is on top. */
    static void backToMap() throws InterruptedException {
        for (int i = 0; screen() != 14; i++) {
            if (i == 10) {
                throw new AssertionError("no way back to the map (screen " + screen() + ")");
            }
            press(-7);
        }
    }

    /**
     * From the map screen: main menu, 5.Pathfind (21), the row of the exit or NPC of that name,
     * fire; for an NPC, waits until the player stands below it.
     */
    static void walkTo(String name) throws InterruptedException {
        GameMap map = GameState2.mapView;
        int row = -1;
        PetCard npc = null;
        for (int i = 0; i < map.cellNames.length; i++) {
            if (map.cellNames[i].equals(name)) {
                row = i;
            }
        }
        for (int i = 0; i < map.npcs.size(); i++) {
            if (((PetCard) map.npcs.elementAt(i)).displayName.equals(name)) {
                row = map.cellIds.length + i;
                npc = (PetCard) map.npcs.elementAt(i);
            }
        }
        press(-6, '5');
        waitForScreen(21);
        while (GameState.current.selectedIndex != row) {
            press(-2);
        }
        press(-5);
        waitForScreen(14);
        if (npc != null) {
            // The player stops on the cell below the NPC.
            PetCard to = npc;
            PlayerState self = Role.localPlayerState;
            waitFor("the walk to " + name, () -> self.tileCol == to.tileCol && self.tileRow == to.tileRow + 1 && self.path.isEmpty());
        }
    }

    /**
     * Walks to the NPC, selects it and opens its menu (16). The NPC still selected from before opens
     * at the first fire; another actor still selected is let go, as walking out of its reach does.
     */
    static PetCard talkTo(String npc) throws InterruptedException {
        walkTo(npc);
        PlayerState self = Role.localPlayerState;
        for (int i = 0; i < GameState2.mapView.npcs.size(); i++) {
            PetCard card = (PetCard) GameState2.mapView.npcs.elementAt(i);
            if (card.displayName.equals(npc) && self.target != null && self.target != card.detailView) {
                self.target.targeted = false;
                self.target = null;
            }
        }
        if (self.target == null) {
            press(-5);
        }
        press(-5);
        waitForScreen(16);
        PetCard card = (PetCard) GameState.current.data;
        if (!card.displayName.equals(npc)) {
            throw new AssertionError("opened " + card.displayName + ", not " + npc);
        }
        return card;
    }

    /**
     * From the map screen: main menu, 3.Social (19), 1.Nearby (53), the row of the player of that
     * id, fire: the player's menu (105).
     */
    static void nearbyMenu(int id) throws InterruptedException {
        press(-6, '3');
        waitForScreen(19);
        press('1');
        waitForScreen(53);
        waitFor("the player nearby", () -> row(id) >= 0);
        while (GameState.current.selectedIndex != row(id)) {
            press(-2);
        }
        press(-5);
        waitForScreen(105);
    }

    private static int row(int id) {
        for (int i = 0; i < Actors.actors.size(); i++) {
            if (((PlayerState) Actors.actors.elementAt(i)).entityId == id) {
                return i;
            }
        }
        return -1;
    }

    /** From the map screen: main menu (9), Exit (30), "1.Login screen"; waits for the title menu. */
    static void exitToTitle() throws InterruptedException {
        press(-6);
        waitForScreen(9);
        // Exit is entry 13 of the three-column grid: four rows down, one column right.
        press(-2, -2, -2, -2, -4, -5);
        waitForScreen(30);
        press(-5);
        waitForScreen(0);
    }
}
