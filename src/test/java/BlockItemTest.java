/*
 * Plants a line of four in a challenge round, waits for the block item it leaves, and fires on it.
 * The item's kind (its animId divided by 12) picks the effect checked: 0 added time, 2 shown
 * moves, any other kind cleared tiles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A line of four leaves a block item; fire on it uses it (time, cross, eye or lightning). */
public class BlockItemTest extends BoardHarness {
    @Test
    public void lineOfFourLeavesAnItemThatFireUses() throws Exception {
        toChallenge();
        plant(0, new int[][] {{4, 0}, {4, 1}, {4, 3}, {3, 2}});
        swap(3, 2, UP);
        TileSprite box = null;
        // Polls for up to 200 x 20 ms until cell (4, 2) holds an idle item.
        for (int i = 0; i < 200 && (box == null || box.color != -1 || box.state != 0); i++) {
            Thread.sleep(20);
            box = tile(4, 2);
        }
        assertEquals("a block item in the cell that completed the line", -1, box.color);
        int kind = box.animId / 12;
        assertTrue(waitSettled(8000));
        // The count and the clock are read after settling, so only the item's effect changes them.
        int cleared = TileSprite.tilesCleared;
        long clock = GameCanvas.levelTimer.getRemaining();
        moveCursor(4, 2);
        press(FIRE);
        Thread.sleep(3000);
        for (int[] row : colours()) {
            for (int colour : row) {
                assertTrue("the item is used up", colour != -2);
            }
        }
        switch (kind) {
            case 0:
                assertTrue("time is added", GameCanvas.levelTimer.getRemaining() > clock);
                break;
            case 2:
                assertTrue("the moves are shown", GameCanvas.timedEffectActive);
                break;
            default:
                assertTrue("cross or lightning clears tiles", TileSprite.tilesCleared > cleared);
        }
    }
}
