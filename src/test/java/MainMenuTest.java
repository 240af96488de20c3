import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu: the five items along the fixed UP/DOWN graph, the exit overlay, and the exit page's RS quit. */
public class MainMenuTest extends MenuHarness {
    @Test
    public void itemsFollowTheGraphAndTheExitOverlayLeadsToTheExitPage() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE); // 0 -> 2 -> 1 -> 4 -> 3: settings
        waitScene(103, 3);
        press(LEFT_SOFT);
        waitScene(7, 3);
        keys(UP, UP, FIRE); // 0 -> 3 -> 4: help
        waitScene(22, 3);
        press(RIGHT_SOFT);
        waitScene(7, 3);
        keys(DOWN, FIRE); // 0 -> 2: ranking
        waitScene(97, 3);
        press(RIGHT_SOFT);
        waitScene(7, 3);
        keys(RIGHT_SOFT, RIGHT, FIRE); // overlay, "no": closes it
        Thread.sleep(300);
        assertEquals(7, GameCanvas.gameState);
        keys(RIGHT_SOFT, RIGHT_SOFT, FIRE); // overlay opened and closed by RS; FIRE chooses item 0
        waitScene(104, 3);
        press(RIGHT_SOFT);
        waitScene(7, 3);
        keys(RIGHT_SOFT, LEFT, LEFT_SOFT); // overlay, "yes"
        waitScene(60, 3);
        pressToQuit(RIGHT_SOFT); // "退出": destroyApp
        assertEquals(60, GameCanvas.gameState);
    }
}
