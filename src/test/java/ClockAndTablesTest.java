import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level clock (Timer) as play uses it, and Rand's ranges and number tables. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClockAndTablesTest extends BoardHarness {
    @BeforeClass
    public static void play() throws Exception {
        toChallenge();
    }

    @Test
    public void a_pauseMenuHoldsTheClockAndResumeGoesOn() throws Exception {
        press(LEFT_SOFT);
        waitScene(11, 2);
        long held = GameCanvas.dialogTimer.getRemaining();
        Thread.sleep(1500);
        assertEquals("held in the pause menu", held, GameCanvas.dialogTimer.getRemaining());
        press(RIGHT_SOFT);
        waitScene(10, 2);
        Thread.sleep(500);
        long now = GameCanvas.dialogTimer.getRemaining();
        assertTrue("counts on from the held time: " + held + " -> " + now, now < held && now > held - 1500);
    }

    @Test
    public void b_clockStopsAtZeroAndTheRoundEnds() throws Exception {
        GameCanvas.dialogTimer.setRemaining(500);
        waitScene(112, 5);
        Thread.sleep(300);
        assertEquals(0L, GameCanvas.dialogTimer.getRemaining());
    }

    @Test
    public void c_rangeIncludesBothEnds() {
        boolean[] seen = new boolean[8];
        for (int i = 0; i < 1000; i++) {
            int row = Rand.range(1, 7);
            assertTrue(row >= 1 && row <= 7);
            seen[row] = true;
        }
        assertFalse(seen[0]);
        for (int row = 1; row <= 7; row++) {
            assertTrue("drawn: " + row, seen[row]);
        }
    }

    @Test
    public void d_readTableParsesTheStageAndTrainingRows() {
        assertArrayEquals("stage rows of world 0", GameCanvas.levelData[0], Rand.readTable(0, 10));
        short[][] rows = Rand.readTable(0, 75);
        for (int i = 0; i < rows.length; i++) {
            String[] fields = GameCanvas.strings[i].split(",");
            assertEquals("row " + i, fields.length, rows[i].length);
            for (int k = 0; k < fields.length; k++) {
                assertEquals("row " + i, Short.parseShort(fields[k].trim()), rows[i][k]);
            }
        }
    }
}
