import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help (22): FIRE/DOWN scroll down a line (at most 92), UP back, RS to the main menu from the top again. */
public class HelpTest extends MenuHarness {
    @Test
    public void scrollsAndGoesBack() throws Exception {
        toMainMenu();
        keys(UP, UP, FIRE); // 0 -> 3 -> 4
        waitScene(22, 3);
        keys(DOWN, FIRE, DOWN);
        assertEquals(3, field("scrollLine"));
        keys(UP, UP, UP, UP);
        assertEquals(0, field("scrollLine"));
        keys(DOWN, DOWN, RIGHT_SOFT);
        waitScene(7, 3);
        assertEquals(0, field("scrollLine"));
    }
}
