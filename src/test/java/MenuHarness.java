import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/** Helpers of the menu tests: touches, reading the canvas's private state, and seeing the MIDlet end. */
abstract class MenuHarness extends GameHarness {
    /** Touches the screen at (x, y) and lifts, as a finger would. */
    static void touch(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(200);
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** The value of a GameCanvas field, static or of the running canvas. */
    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** Presses a key that ends the MIDlet (so no release follows) and waits for the end. */
    static void pressToQuit(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        waitQuit(5);
    }

    /** Waits up to the given seconds for the MIDlet to be destroyed (its context leaves MIDletBridge). */
    static void waitQuit(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (MIDletBridge.getMIDletContext(Main.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertNull("MIDlet still running", MIDletBridge.getMIDletContext(Main.midlet));
    }

    /** Presses keys one after another. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }
}
