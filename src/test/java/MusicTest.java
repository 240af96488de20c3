import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Music and vibration follow the settings: "no" at the music prompt leaves volume 0, no music and
 * no vibration in the menus (SettingsTest has the volume keys bringing the music back).
 */
public class MusicTest extends MenuHarness {
    @Test
    public void noAtThePromptLeavesMusicAndVibrationOff() throws Exception {
        boot();
        waitScene(100, 20);
        press(RIGHT_SOFT); // "no"
        waitScene(1, 30);
        press(FIRE);
        waitScene(7, 5);
        assertEquals(0, field("musicVolume"));
        assertEquals(false, field("musicOn"));
        assertNull("no menu music", field("midiPlayer"));
        assertEquals(false, field("vibrationOn"));
    }
}
