import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Music and vibration follow the settings: "no" at the music prompt leaves volume 0, no music and
 * no vibration in the menus; a volume set in the settings brings the menu music back at that level.
 */
public class MusicTest extends MenuHarness {
    @Test
    public void noAtThePromptThenVolumeFromTheSettings() throws Exception {
        boot();
        waitScene(100, 20);
        press(RIGHT_SOFT); // "no"
        waitScene(1, 30);
        press(FIRE);
        waitScene(7, 5);
        assertEquals(0, field("exitMode"));
        assertEquals(false, field("exitRequested"));
        assertNull("no menu music", field("midiPlayer"));
        assertEquals(false, field("menuActive"));
        keys(UP, FIRE); // settings
        waitScene(103, 3);
        assertNull(field("midiPlayer"));
        Thread.sleep(1000); // the panel slides in first
        keys(RIGHT, RIGHT);
        assertEquals(2, field("exitMode"));
        assertNotNull("menu music", field("midiPlayer"));
        press(LEFT_SOFT);
        waitScene(7, 3);
        assertNotNull("music goes on in the menu", field("midiPlayer"));
        assertEquals(0, field("currentMidi")); // the menu track
        assertEquals(2, field("exitMode"));
        assertEquals(false, field("menuActive"));
    }
}
