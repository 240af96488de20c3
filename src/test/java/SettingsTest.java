import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Settings (103): volume 0..4 with the menu music on row 0, vibration chosen on row 2 and applied by FIRE, LS back. */
public class SettingsTest extends MenuHarness {
    @Test
    public void volumeAndVibrationFollowTheKeys() throws Exception {
        toMainMenu(); // music "yes": volume 4
        keys(UP, FIRE); // item 3
        waitScene(103, 3);
        assertEquals(4, field("musicVolume"));
        keys(RIGHT, LEFT);
        assertEquals(3, field("musicVolume"));
        assertNotNull("menu music", field("midiPlayer"));
        keys(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, field("musicVolume"));
        assertNull("music stopped at 0", field("midiPlayer"));
        press(RIGHT);
        assertEquals(1, field("musicVolume"));
        assertNotNull("music again", field("midiPlayer"));
        keys(DOWN, LEFT);
        assertEquals(true, field("vibrationOn")); // not applied before FIRE
        press(FIRE);
        assertEquals(false, field("vibrationOn"));
        keys(RIGHT, FIRE);
        assertEquals(true, field("vibrationOn"));
        keys(UP, RIGHT); // back on row 0
        assertEquals(2, field("musicVolume"));
        press(LEFT_SOFT);
        waitScene(7, 3);
    }
}
