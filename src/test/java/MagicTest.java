import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

/** Two moves in a row that clear blue sprites fire the blue magic, which clears tiles around a cell. */
public class MagicTest extends BoardHarness {
    @Test
    public void twoBlueMatchesInARowFireTheBlueMagic() throws Exception {
        toChallenge();
        plant(4, new int[][] {{8, 0}, {8, 1}, {7, 2}, {0, 4}, {0, 5}, {1, 6}});
        swap(7, 2, UP);
        assertFalse(waitVanishing(1500).isEmpty());
        assertEquals("the blue icon is armed", 7, GameCanvas.blueMagicAnim);
        assertTrue(waitSettled(8000));
        swap(1, 6, DOWN);
        boolean fired = false;
        Set<Integer> cells = vanishing();
        for (int i = 0; i < 100 && !(fired && cells.size() > 3); i++) {
            fired |= GameCanvas.blueMagicAnim == 9;
            cells = vanishing();
            Thread.sleep(10);
        }
        assertTrue("the blue icon fires", fired);
        assertTrue("the line and more clear: " + cells, cells.containsAll(java.util.Arrays.asList(4, 5, 6)) && cells.size() > 3);

        // A later blast whose centre holds no sprite clears nothing, not the last cell of the one before.
        press(LEFT_SOFT);
        waitScene(11, 2);
        for (int i = 0; i < 20 && (Integer) MenuHarness.field("blastTile") < 0; i++) {
            GameCanvas.explodeArea(0);           // until a blast ends on a sprite
        }
        short[][] board = TileSprite.board;
        TileSprite.board = new short[9][7];
        for (short[] line : TileSprite.board) {
            java.util.Arrays.fill(line, (short) -1);
        }
        int cleared = TileSprite.tilesCleared;
        GameCanvas.explodeArea(0);
        TileSprite.board = board;
        assertEquals("an empty board clears nothing", cleared, TileSprite.tilesCleared);
    }
}
