import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tutorial mode: mode menu item 2 -> 9 -> 113, each step passed by its key, then 115 -> 90 -> 104. */
public class TutorialTest extends GameHarness {
    /** The key each of the 25 steps of s.bin 41..65 asks for (code 25 and 15 take FIRE). */
    static final int[] STEP_KEYS = {FIRE, FIRE, FIRE, UP, UP, LEFT, FIRE, UP, FIRE, FIRE, DOWN, DOWN, DOWN,
        RIGHT, RIGHT, FIRE, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE};

    /** From the main menu to the first tutorial step. */
    static void toTutorial() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScene(104, 5);
        Thread.sleep(1000);
        press(DOWN);
        press(FIRE);
        waitScene(9, 5);
        waitScene(113, 20);
        Thread.sleep(1000);
    }

    @Test
    public void stepsByTheirKeysToTheEndAndBackToTheModeMenu() throws Exception {
        toTutorial();
        assertEquals(2, GameCanvas.gameMode);
        for (int step = 0; step < STEP_KEYS.length; step++) {
            assertEquals("step", step, GameCanvas.trainingStep);
            press(STEP_KEYS[step]);
            Thread.sleep(300);
        }
        waitScene(115, 2);
        press(LEFT_SOFT);
        waitScene(90, 2);
        waitScene(104, 20);
    }
}
