import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu 11: resume with the countdown going on, help, settings, end the game -> 90 -> 7. */
public class PauseMenuTest extends GameHarness {
    /** From the main menu into a challenge round (scene 10), once its keys are taken. */
    static void toChallengePlay() throws Exception {
        toChallengeUpgrades();
        press(RIGHT_SOFT);
        waitScene(10, 20);
    }

    /** Presses LS until the round's intro lets it open the pause menu, then waits for the slide-in. */
    static void pause() throws Exception {
        for (int i = 0; i < 30 && GameCanvas.gameState == 10; i++) {
            press(LEFT_SOFT);
        }
        waitScene(11, 1);
        Thread.sleep(1000);
    }

    @Test
    public void resumesHelpsSetsAndEndsTheGame() throws Exception {
        toChallengePlay();
        pause();
        long held = GameCanvas.levelTimer.getRemaining();
        Thread.sleep(500);
        assertEquals(held, GameCanvas.levelTimer.getRemaining());
        press(FIRE);                     // 0 resume
        waitScene(10, 1);
        Thread.sleep(1000);
        long left = GameCanvas.levelTimer.getRemaining();
        assertTrue(left + " after " + held, left < held - 500 && left > held - 3000);
        pause();
        press(DOWN);
        press(FIRE);                     // 1 help
        press(RIGHT_SOFT);               // back to the list, not back to play
        assertEquals(11, GameCanvas.gameState);
        press(DOWN);
        press(FIRE);                     // 2 settings
        press(LEFT_SOFT);                // back to the list
        assertEquals(11, GameCanvas.gameState);
        press(DOWN);
        press(FIRE);                     // 3 end the game?
        press(RIGHT_SOFT);               // no
        assertEquals(11, GameCanvas.gameState);
        press(FIRE);
        press(LEFT_SOFT);                // yes
        waitScene(90, 1);
        waitScene(7, 20);
    }
}
