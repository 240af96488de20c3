/*
 * The MIDlet. It creates the one GameCanvas, shows it and starts its frame loop, and it is the
 * object the canvas uses for Display access, vibration and leaving the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    /**
     * The running MIDlet, set by the constructor.
     */
    static Main midlet;
    /**
     * When set, the canvas run loop disposes of player's stream and skips its own logo and sound
     * prompt. It stays false: no start-up sound is played, so the canvas's own flow runs.
     */
    static boolean playing = false;
    /**
     * Holder of a start-up sound; null unless something plays one.
     */
    static Main player;
    Player stream;
    private GameCanvas canvas;

    public Main() {
        midlet = this;
    }

    /**
     * Creates the canvas on the first call, shows it and starts its loop once; later calls (after
     * pauseApp) only show it again. Clears AppState.blocked.
     */
    protected void startApp() {
        AppState.blocked = false;
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startLoop();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    /**
     * Sets AppState.blocked, so the canvas stops drawing until startApp runs again.
     */
    protected void pauseApp() {
        AppState.blocked = true;
    }

    /**
     * Stops the music and tells the application manager that the MIDlet has ended. Public, so the
     * canvas can call it to leave the game.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
        notifyDestroyed();
    }
}
