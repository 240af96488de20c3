import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Touch: any touch on "press any key" (1); in menus only the bottom corners, as LS (left) and RS (right). */
public class TouchTest extends MenuHarness {
    @Test
    public void cornersActAsSoftKeys() throws Exception {
        boot();
        waitScene(100, 20);
        press(LEFT_SOFT);
        waitScene(1, 30);
        touch(120, 160);
        waitScene(7, 5);
        Thread.sleep(1500);
        touch(120, 310); // between the corners: nothing
        touch(20, 310); // LS: item 0
        waitScene(104, 3);
        touch(220, 310); // RS: back
        waitScene(7, 3);
        touch(220, 310); // RS: the exit overlay
        touch(220, 310); // RS: closes it
        Thread.sleep(300);
        assertEquals(7, GameCanvas.gameState);
        touch(220, 310);
        touch(20, 310); // LS: "yes"
        waitScene(60, 3);
        display().pointerPressed(20, 310); // "进入": ActionThread, then quit
        waitQuit(5);
    }
}
