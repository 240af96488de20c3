import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu item 1: starts the ActionThread link and quits. */
public class MainMenuLinkTest extends MenuHarness {
    @Test
    public void itemOneQuits() throws Exception {
        toMainMenu();
        keys(DOWN, DOWN); // 0 -> 2 -> 1
        pressToQuit(FIRE);
        assertEquals(7, GameCanvas.gameState);
    }
}
