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

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
        }
    }

    static void waitForScreen(int action) throws InterruptedException {
        waitFor("screen " + action, () -> screen() == action && GameState.current.touchState != 0);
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
}
