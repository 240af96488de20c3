import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Story: new game or continue, the new-game question, intro, story pages, map, upgrades, loading, play. */
public class StoryTest extends GameHarness {
    /** From the main menu through a confirmed new game to the intro 109. */
    static void newGame() throws Exception {
        press(LEFT_SOFT);
        waitScene(104, 3);
        press(LEFT_SOFT);
        waitScene(110, 3);
        press(LEFT_SOFT);
        waitScene(117, 3);
        press(LEFT_SOFT);
        waitScene(109, 3);
    }

    /** From the intro 109 through the story pages and the map to the upgrade screen. */
    static void introToUpgrades() throws Exception {
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitScene(16, 3);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitScene(105, 3);
        press(LEFT_SOFT);
        waitScene(106, 3);
    }

    /** Record 1 of the GameData store: world, stage, points, score. */
    static byte[] gameData() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameData", true);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** From the first stage's upgrade screen: loading, the tutorial skipped with LS, play. */
    static void playFirstStage() throws Exception {
        press(RIGHT_SOFT);
        waitScene(113, 15);
        press(LEFT_SOFT);
        waitScene(10, 3);
    }

    @Test
    public void newGameRunsIntroStoryMapUpgradesLoadingAndTheTutorialBeforePlay() throws Exception {
        toMainMenu();
        newGame();
        assertArrayEquals("the new game wiped the save", new byte[] {0, 0, 0, 0}, gameData());
        // Without a save, "continue" is refused.
        press(RIGHT_SOFT);
        waitScene(104, 3);
        press(LEFT_SOFT);
        waitScene(110, 3);
        press(DOWN);
        press(LEFT_SOFT);
        Thread.sleep(300);
        waitScene(110, 1);
        press(UP);
        press(LEFT_SOFT);
        waitScene(117, 3);
        press(LEFT_SOFT);
        waitScene(109, 3);
        introToUpgrades();
        press(RIGHT_SOFT);
        waitScene(9, 3);
        waitScene(113, 15);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(0, GameCanvas.stageIndex);
        press(LEFT_SOFT);
        waitScene(10, 3);
    }
}
