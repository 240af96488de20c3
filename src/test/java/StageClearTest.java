import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level cleared: message, results, next stage, next world, the won game. */
public class StageClearTest extends GameHarness {
    @Test
    public void clearedStagesLeadToTheNextWorldAndTheWonGame() throws Exception {
        toMainMenu();
        StoryTest.newGame();
        StoryTest.introToUpgrades();
        press(LEFT_SOFT);                // confirms the notice of the cells open at the first stage
        StoryTest.playFirstStage();
        GameCanvas.stageIndex = 9;
        press('9');
        waitScene(92, 3);
        press(LEFT_SOFT);
        waitScene(107, 3);
        press(LEFT_SOFT);
        waitScene(105, 3);
        assertEquals("next world", 1, GameCanvas.worldIndex);
        assertArrayEquals(new byte[] {1, 0, 1, (byte) TileSprite.scoreBonus}, StoryTest.gameData());
        press(LEFT_SOFT);
        waitScene(106, 3);
        press(LEFT_SOFT);                // the notice of the cells new in world 2
        press(RIGHT_SOFT);
        waitScene(10, 15);
        press('9');
        waitScene(92, 3);
        GameCanvas.worldIndex = 2;
        GameCanvas.stageIndex = 9;
        press(LEFT_SOFT);
        waitScene(107, 3);
        press(LEFT_SOFT);
        waitScene(118, 3);
        press(RIGHT_SOFT);
        waitScene(90, 3);
        assertArrayEquals("the won game wiped the save", new byte[] {0, 0, 0, 0}, StoryTest.gameData());
    }
}
