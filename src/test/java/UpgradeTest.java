import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The upgrade screen 106 in challenge mode: 24 points, eight cells of 0..3, RS starts the level. */
public class UpgradeTest extends GameHarness {
    /** In edit mode on the current cell: RIGHT n times, then leave edit mode. */
    static void spend(int n) throws Exception {
        press(FIRE);
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void challengePointsFillEveryCellAndRightSoftStartsTheLevel() throws Exception {
        toChallengeUpgrades();
        press(LEFT);                     // cell 0 -> 7 (wraps)
        spend(4);                        // the fourth point is refused: cap 3
        assertEquals(3, GameCanvas.whiteMagicLevel);
        press(RIGHT);                    // 7 -> 0 (wraps)
        spend(3);
        press(RIGHT);                    // -> 1
        spend(3);
        assertEquals(3, GameCanvas.crossItemLevel);
        press(DOWN);                     // -> 5
        spend(3);
        assertEquals(3, GameCanvas.redMagicLevel);
        press(LEFT);                     // -> 4
        spend(3);
        assertEquals(3, GameCanvas.blueMagicLevel);
        press(UP);                       // -> 0
        press(RIGHT);
        press(RIGHT);                    // -> 2
        spend(3);
        press(RIGHT);                    // -> 3
        spend(3);
        assertEquals(3, GameCanvas.lightningItemLevel);
        press(DOWN);                     // -> 7
        press(LEFT);                     // -> 6, the last three of the 24 points
        spend(3);
        assertEquals(3, GameCanvas.yellowMagicLevel);
        press(RIGHT_SOFT);
        waitScene(9, 2);
        waitScene(10, 20);
    }
}
