import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rule a training step rests on: only a key its code names moves the script on. */
public class TrainingStepTest extends GameHarness {
    @Test
    public void aStepAdvancesOnlyOnTheKeyItsCodeNames() throws Exception {
        TutorialTest.toTutorial();
        press(RIGHT);                    // step 0, code 25 (FIRE or '5')
        assertEquals(0, GameCanvas.trainingStep);
        press(53);                       // '5'
        assertEquals(1, GameCanvas.trainingStep);
        press(FIRE);                     // step 1, code 25
        press(FIRE);                     // step 2, code 25
        assertEquals(3, GameCanvas.trainingStep);
        press(FIRE);                     // step 3, code 12 (UP)
        assertEquals(3, GameCanvas.trainingStep);
        press(50);                       // '2' gives the UP bit
        assertEquals(4, GameCanvas.trainingStep);
        press(UP);                       // step 4, code 12
        press(LEFT);                     // step 5, code 14
        assertEquals(6, GameCanvas.trainingStep);
        press(RIGHT);                    // step 6, codes 15 and 5
        assertEquals(6, GameCanvas.trainingStep);
        press(53);                       // code 5 < 10: bit 1 << (5 + 4), the bit of '5'
        assertEquals(7, GameCanvas.trainingStep);
    }
}
