import static org.junit.Assert.assertArrayEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Ranking (97): the top five read from the ranking record store at start; RS back to the main menu. */
public class RankingTest extends MenuHarness {
    @Test
    public void showsTheStoredTopFive() throws Exception {
        // The headless device keeps its record stores in memory, which only the game can fill; so
        // this run keeps them in files under a home of its own, where the store "toplist100426"
        // already holds one record of five bytes (in the file layout of MicroEmulator's
        // RecordStoreImpl: name, version, last modified, next id, then id, length, bytes).
        File home = Files.createTempDirectory("ranking").toFile();
        System.setProperty("user.home", home.getPath());
        File suite = new File(home, ".microemulator/suite-null");
        suite.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(suite, "toplist100426.rs")))) {
            out.writeUTF("toplist100426");
            out.writeInt(1);
            out.writeLong(0);
            out.writeInt(2);
            out.writeInt(1);
            out.writeInt(5);
            out.write(new byte[] {(byte) 200, 90, 40, 12, 3});
        }
        boot("--rms", "file");
        toMainMenu();
        keys(DOWN, FIRE); // item 2
        waitScene(97, 3);
        assertArrayEquals(new int[] {200, 90, 40, 12, 3}, (int[]) field("rankingScores"));
        press(RIGHT_SOFT);
        waitScene(7, 3);
    }
}
