import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        // The cells open at the first stage are new: their notice takes the keys until confirmed.
        assertTrue("the notice of the new cells", (Boolean) MenuHarness.field("hasUnlock"));
        press(RIGHT_SOFT);
        Thread.sleep(300);
        waitScene(106, 1);
        press(LEFT_SOFT);
        assertFalse("confirmed", (Boolean) MenuHarness.field("hasUnlock"));
        press(RIGHT_SOFT);
        waitScene(9, 3);
        waitScene(113, 15);
        assertEquals(0, GameCanvas.worldIndex);
        assertEquals(0, GameCanvas.stageIndex);
        press(LEFT_SOFT);
        waitScene(10, 3);

        // Clearing an awakened sprite in story mode grows the vine beside the board.
        short[][] board = BoardHarness.plant(0, new int[][] {{0, 0}, {0, 1}, {1, 2}});
        GameCanvas.actors[board[0][0]].awakened = true;
        BoardHarness.swap(1, 2, DOWN);
        assertFalse("a line clears", BoardHarness.waitVanishing(1500).isEmpty());
        for (int i = 0; i < 150 && vineFrame() <= 0; i++) {
            Thread.sleep(20);
        }
        assertTrue("the vine grows", vineFrame() > 0);
    }

    /** The frame of the vine actor (type 3) that shows the stage's progress. */
    static int vineFrame() throws Exception {
        java.lang.reflect.Field type = TileSprite.class.getDeclaredField("type");
        java.lang.reflect.Field frame = TileSprite.class.getDeclaredField("frameId");
        type.setAccessible(true);
        frame.setAccessible(true);
        for (TileSprite t : GameCanvas.actors) {
            if (t.slot >= 0 && type.getInt(t) == 3) {
                return frame.getInt(t);
            }
        }
        return -1;
    }
}
