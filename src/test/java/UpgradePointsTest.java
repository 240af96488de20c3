import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Upgrade point accounting in story mode: a point per level cleared, RIGHT spends and LEFT refunds
 * one (not below 0, not without a free point), and a cell locked for the level cannot be edited.
 */
public class UpgradePointsTest extends GameHarness {
    @Test
    public void storyPointsAreSpentRefundedAndLockedCellsRefuse() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScene(104, 5);
        Thread.sleep(1000);
        press(FIRE);
        waitScene(110, 5);
        press(FIRE);
        waitScene(117, 5);
        press(FIRE);
        waitScene(109, 5);
        press(FIRE);
        press(FIRE);
        waitScene(16, 5);
        press(RIGHT_SOFT);
        waitScene(105, 5);
        press(FIRE);
        waitScene(106, 5);
        press(FIRE);                     // confirms the notice of the cells open here
        press(DOWN);                     // cell 4 (blue magic), open at world 1 level 1
        press(FIRE);
        press(RIGHT);                    // no point earned yet
        assertEquals(0, GameCanvas.blueMagicLevel);
        press(RIGHT_SOFT);
        waitScene(113, 20);
        press(LEFT_SOFT);                // skip the tutorial
        waitScene(10, 5);
        for (int i = 0; i < 40 && GameCanvas.gameState == 10; i++) {
            press(57);                   // '9' clears the level
        }
        waitScene(92, 2);
        press(LEFT_SOFT);
        waitScene(107, 5);
        press(LEFT_SOFT);
        waitScene(106, 5);               // level 2, one point
        press(DOWN);
        press(RIGHT);                    // cell 5 (red magic) is locked at this level
        press(FIRE);
        press(RIGHT);                    // so this moves the cursor and spends nothing
        assertEquals(0, GameCanvas.redMagicLevel);
        press(LEFT);
        press(LEFT);                     // back to cell 4
        press(FIRE);
        press(RIGHT);
        assertEquals(1, GameCanvas.blueMagicLevel);
        press(RIGHT);                    // the pool is empty
        assertEquals(1, GameCanvas.blueMagicLevel);
        press(LEFT);
        press(LEFT);                     // not below 0
        assertEquals(0, GameCanvas.blueMagicLevel);
        press(RIGHT);                    // the refunded point is free again
        assertEquals(1, GameCanvas.blueMagicLevel);
    }
}
