import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An interruption (hideNotify) pauses play and its clocks; only the raw left soft key -6 or a touch
 * in the bottom-left box resumes, and from play the game resumes into the pause menu 11.
 */
public class InterruptionTest extends GameHarness {
    @Test
    public void hideNotifyPausesUntilLeftSoftOrTouch() throws Exception {
        PauseMenuTest.toChallengePlay();
        Thread.sleep(3000);              // past the round's intro
        canvas.hideNotify();
        canvas.showNotify();
        long held = GameCanvas.levelTimer.getRemaining();
        press(-21);                      // an alias of LS, but not the raw -6
        press(FIRE);
        Thread.sleep(300);
        assertEquals(10, GameCanvas.gameState);
        assertEquals(held, GameCanvas.levelTimer.getRemaining());
        press(LEFT_SOFT);
        waitScene(11, 1);
        Thread.sleep(1000);
        canvas.hideNotify();
        press(FIRE);                     // ignored while paused
        assertEquals(11, GameCanvas.gameState);
        canvas.pointerPressed(20, 310);
        canvas.pointerReleased(20, 310);
        press(FIRE);                     // the menu takes keys again: resume
        waitScene(10, 1);
    }
}
