import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saved progress: the GameData record read at the next start, continued, and written on a clear. */
public class SaveTest extends GameHarness {
    @Test
    public void continueRestoresASavedLaterWorldAndAClearSavesTheNextStage() throws Exception {
        boot();
        waitScene(100, 20);
        RecordStore store = RecordStore.openRecordStore("GameData", true);
        byte[] saved = {1, 2, 11, 7};
        if (store.getNumRecords() == 0) {
            store.addRecord(saved, 0, 4);
        } else {
            store.setRecord(1, saved, 0, 4);
        }
        store.closeRecordStore();
        // The next start: the program's own constructor reads the record and enters the logos.
        new GameCanvas();
        toMainMenu();
        press(LEFT_SOFT);
        waitScene(104, 3);
        press(LEFT_SOFT);
        waitScene(110, 3);
        press(DOWN);
        press(LEFT_SOFT);
        waitScene(105, 3);
        assertEquals(1, GameCanvas.worldIndex);
        assertEquals(2, GameCanvas.stageIndex);
        assertEquals(7, TileSprite.scoreBonus);
        press(LEFT_SOFT);
        waitScene(106, 3);
        // The upgrade screen of world 2 draws and takes its keys: LS confirms the notice of the
        // cells open there, RS starts the stage.
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitScene(9, 3);
        waitScene(10, 15);
        press('9');
        waitScene(92, 3);
        press(LEFT_SOFT);
        waitScene(107, 3);
        press(LEFT_SOFT);
        waitScene(106, 3);
        assertArrayEquals(new byte[] {1, 3, 12, (byte) TileSprite.scoreBonus}, StoryTest.gameData());
    }
}
