import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main once in MicroEmulator's headless 240 x 320 device and drives the one GameCanvas by
 * key presses through the emulator's display, waiting for the scenes its own loop paints.
 */
abstract class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas canvas;

    /** Starts the MIDlet once; options (such as "--rms", "file") go before the MIDlet's name. */
    static synchronized GameCanvas boot(String... options) throws Exception {
        if (canvas == null) {
            String[] args = {"--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320"};
            String[] all = new String[args.length + options.length + 1];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(options, 0, all, args.length, options.length);
            all[all.length - 1] = "Main";
            Headless.main(all);
            for (int i = 0; i < 400 && canvas == null; i++) {
                Thread.sleep(25);
                Displayable d = Main.midlet == null ? null : Display.getDisplay(Main.midlet).getCurrent();
                if (d instanceof GameCanvas) {
                    canvas = (GameCanvas) d;
                }
            }
        }
        return canvas;
    }

    /** Starts the game and takes it by keys through the music prompt (yes) to the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        boot();
        waitScene(100, 20);
        press(LEFT_SOFT);
        waitScene(1, 30);
        press(FIRE);
        waitScene(7, 5);
        Thread.sleep(1500);
        return canvas;
    }

    /** From the main menu through the mode menu's challenge item and the world map to scene 106. */
    static void toChallengeUpgrades() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScene(104, 5);
        Thread.sleep(1000);
        press(UP);
        press(FIRE);
        waitScene(105, 5);
        press(FIRE);
        waitScene(106, 5);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for two frames so the frame loop sees it. */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(200);
        display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits up to the given seconds for the scene, failing with the scene reached. */
    static void waitScene(int scene, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameCanvas.gameState != scene && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals("scene", scene, GameCanvas.gameState);
    }
}
