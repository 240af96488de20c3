import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Time out in challenge mode: the time-over picture, the top-five update, the results and ranking. */
public class ChallengeTimeOutTest extends GameHarness {
    /** The first enumerated record of the ranking store. */
    static byte[] ranking() throws Exception {
        RecordStore store = RecordStore.openRecordStore("toplist100426", true);
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            return e.hasNextElement() ? store.getRecord(e.nextRecordId()) : new byte[5];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void aTimedOutRoundIsRankedInTheTopFive() throws Exception {
        toChallengeUpgrades();
        press(RIGHT_SOFT);
        waitScene(10, 15);
        TimeOutTest.timeOut();
        waitScene(112, 5);
        Thread.sleep(1500);
        assertEquals("the picture has zoomed to its full size", 6, MenuHarness.field("widthBounceIndex"));

        // This round's cleared-tile count goes into the five, in place of the lowest if larger.
        byte[] before = ranking();
        int[] expected = new int[5];
        for (int i = 0; i < 5; i++) {
            expected[i] = before[i] & 255;
        }
        TileSprite.tilesCleared = expected[0] < 200 ? 200 : expected[0];
        expected[4] = Math.max(expected[4], TileSprite.tilesCleared);
        java.util.Arrays.sort(expected);
        byte[] sorted = new byte[5];
        for (int i = 0; i < 5; i++) {
            sorted[i] = (byte) expected[4 - i];
        }
        press(LEFT_SOFT);
        waitScene(107, 3);
        assertArrayEquals(sorted, ranking());
        assertEquals(5, ranking().length);
        press(LEFT_SOFT);
        waitScene(114, 3);
        press(RIGHT_SOFT);
        waitScene(104, 15);
    }
}
