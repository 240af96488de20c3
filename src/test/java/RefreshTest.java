import static org.junit.Assert.*;

import org.junit.Test;

/** The '#' refresh: the item flies to the board, which is dealt anew; two per level, then nothing. */
public class RefreshTest extends BoardHarness {
    @Test
    public void hashDealsANewBoardTwicePerLevel() throws Exception {
        toChallenge();
        for (int i = 0; i < 2; i++) {
            short[][] board = TileSprite.board;
            press(KEY_HASH);
            assertSame("the item is still on its way", board, TileSprite.board);
            for (int t = 0; t < 100 && board == TileSprite.board; t++) {
                Thread.sleep(30);
            }
            assertNotSame("a new board", board, TileSprite.board);
            assertTrue(waitSettled(3000));
        }
        short[][] board = TileSprite.board;
        press(KEY_HASH);
        Thread.sleep(2000);
        assertSame("the stock is used up", board, TileSprite.board);
    }
}
