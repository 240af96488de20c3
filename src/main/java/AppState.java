/*
 * Application lifecycle flag: blocked is set while the MIDlet is paused and cleared when it is
 * started again; the canvas draws nothing while it is set.
 */
public final class AppState {
    static boolean blocked = false;

    private AppState() {
    }
}
