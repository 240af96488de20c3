/*
 * Start-up choices read by the canvas run loop when Main.playing is set: muted skips the
 * start-up switch altogether, and fastMode takes the same branch as choosing music on at the
 * in-canvas sound prompt. Both stay false, so the canvas's own logo and sound prompt run.
 */
public final class Settings {
    static boolean muted = false;
    static boolean fastMode = false;

    private Settings() {
    }
}
