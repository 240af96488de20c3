import org.junit.Test;

/** Start: logos, the music prompt, loading, the picture, "press any key", the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void startsAndReachesTheMainMenuByKeys() throws Exception {
        boot();
        waitScene(46, 5);
        waitScene(100, 20);
        press(LEFT_SOFT);
        waitScene(90, 2);
        waitScene(1, 30);
        press(FIRE);
        waitScene(7, 5);
    }
}
