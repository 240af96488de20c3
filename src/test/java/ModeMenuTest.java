import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode menu (104): story, challenge and tutorial lead to 110, 105 and 9; RS goes back to the main menu. */
public class ModeMenuTest extends MenuHarness {
    @Test
    public void eachModeLeadsToItsScene() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScene(104, 3);
        press(RIGHT_SOFT);
        waitScene(7, 3);
        press(FIRE);
        waitScene(104, 3);
        press(FIRE); // item 0: story
        waitScene(110, 3);
        assertEquals(0, GameCanvas.gameMode);
        press(RIGHT_SOFT);
        waitScene(104, 3);
        keys(UP, FIRE); // item 1: challenge
        waitScene(105, 3);
        assertEquals(1, GameCanvas.gameMode);
        press(RIGHT_SOFT);
        waitScene(104, 3);
        keys(DOWN, LEFT_SOFT); // item 2: tutorial
        waitScene(9, 3);
        assertEquals(2, GameCanvas.gameMode);
    }
}
