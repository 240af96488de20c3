import org.junit.Test;

/** Time out in story mode: the failure message, retry through the upgrade screen, or give up. */
public class TimeOutTest extends GameHarness {
    /** Lets the running stage's clock run out at once. */
    static void timeOut() {
        GameCanvas.levelTimer.setRemaining(200);
    }

    @Test
    public void aStageTimedOutCanBeRetriedOrGivenUp() throws Exception {
        toMainMenu();
        StoryTest.newGame();
        StoryTest.introToUpgrades();
        press(LEFT_SOFT);                // confirms the notice of the cells open at the first stage
        StoryTest.playFirstStage();
        timeOut();
        waitScene(108, 5);
        press(LEFT_SOFT);
        waitScene(106, 3);
        StoryTest.playFirstStage();
        timeOut();
        waitScene(108, 5);
        press(RIGHT_SOFT);
        waitScene(90, 3);
        waitScene(104, 15);
    }
}
