/*
 * Runs its tests in name order on the one challenge round that play starts. Each test plants its
 * own board through plant, so the outcome of one swap is known beforehand.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Matching, falling and refilling, combos and the reshuffle, on boards planted in one round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest extends BoardHarness {
    @BeforeClass
    public static void play() throws Exception {
        toChallenge();
    }

    /**
     * Cells are coded as line * 10 + col, the form waitVanishing returns, and the sorted set makes
     * the comparison ignore order.
     */
    static TreeSet<Integer> cells(Integer... cells) {
        return new TreeSet<Integer>(Arrays.asList(cells));
    }

    @Test
    public void a_lineOfThreeAcrossClearsAndTheBoardRefills() throws Exception {
        plant(0, new int[][] {{4, 0}, {4, 1}, {3, 2}});
        swap(3, 2, UP);
        assertEquals(cells(40, 41, 42), waitVanishing(1500));
        assertTrue("no holes left", waitSettled(8000));
    }

    @Test
    public void b_lineOfThreeDownClears() throws Exception {
        plant(0, new int[][] {{0, 6}, {1, 6}, {2, 5}});
        swap(2, 5, RIGHT);
        assertEquals(cells(6, 16, 26), waitVanishing(1500));
    }

    @Test
    public void c_twoInALineStayAndTheSwapGoesBack() throws Exception {
        // Only two of colour 0 sit side by side, and the swap at (3, 3) completes no line, so the
        // board must come back unchanged.
        plant(0, new int[][] {{4, 0}, {4, 1}});
        int[][] before = colours();
        swap(3, 3, UP);
        assertTrue("nothing clears", waitVanishing(1500).isEmpty());
        assertTrue(waitSettled(3000));
        assertArrayEquals("swapped back", before, colours());
    }

    @Test
    public void d_twoLinesAtOnceAreACombo() throws Exception {
        plant(0, new int[][] {{6, 0}, {6, 1}, {7, 2}, {8, 2}, {6, 3}});
        Thread.sleep(2100);
        int score = TileSprite.scoreBonus;
        swap(6, 3, LEFT);
        assertEquals(cells(60, 61, 62, 72, 82), waitVanishing(1500));
        assertEquals("two lines in a row", 4, GameCanvas.comboTotal);
        assertEquals("the second line of the chain scores", score + 10, TileSprite.scoreBonus);
    }

    @Test
    public void e_boardWithoutMovesIsDealtAgain() throws Exception {
        // Planting no cells leaves a board without any move, which should make the game replace
        // the board array.
        short[][] board = plant(0, new int[0][]);
        for (int i = 0; i < 100 && board == TileSprite.board; i++) {
            Thread.sleep(20);
        }
        assertNotSame("dealt again", board, TileSprite.board);
        for (int i = 0; i < 150 && !(settled() && findMove() != null); i++) {
            Thread.sleep(20);
        }
        assertNotNull("until a move is left " + java.util.Arrays.deepToString(colours()), findMove());
    }
}
