/*
 * Size of the game screen in pixels.
 */
public final class ScreenSize {
    static final int width = 240;
    static final int height = 320;

    private ScreenSize() {
    }
}
