/*
 * Drives one challenge-round move through the keys: the cursor wraps at the edge, '5' grabs a cell
 * that has a move, that move's arrow swaps it, then the cleared line vanishes and the board
 * refills.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Play a level: the cursor, grabbing with '5', swapping by an arrow, a line clears, the board refills. */
public class PlayLevelTest extends BoardHarness {
    @Test
    public void grabSwapAndClearALine() throws Exception {
        toChallenge();
        // Read before any move so the last assertion can see the level clock fall.
        long clock = GameCanvas.levelTimer.getRemaining();
        moveCursor(4, 0);
        press(LEFT);
        assertEquals("the cursor wraps to the right edge", 6, TileSprite.curRow);
        // Entries 0 and 1 give the cell to grab, and entry 2 the arrow key code that swaps it into
        // a line.
        int[] move = findMove();
        assertNotNull("a fresh board has a move", move);
        moveCursor(move[0], move[1]);
        press(KEY_5);
        assertTrue("grabbed", TileSprite.holding);
        press(move[2]);
        assertFalse("dropped by the swap", TileSprite.holding);
        assertFalse("a line clears", waitVanishing(1500).isEmpty());
        assertTrue("fallen and refilled, no holes " + describe(), waitSettled(8000));
        assertTrue("tiles cleared", TileSprite.tilesCleared >= 3);
        assertTrue("the clock counts down", GameCanvas.levelTimer.getRemaining() < clock);
    }
}
