/*
 * Stand-in for an outside link service: the original opened an external link (the "more games"
 * page) when the player left through the main menu or the promotion page. This thread only asks
 * the platform to open the URL given by the application property "Link-URL", if the JAD or
 * manifest has one, and otherwise does nothing. Every exception is swallowed.
 */
public final class ActionThread extends Thread {
    ActionThread(GameCanvas canvas) {
    }

    public void run() {
        try {
            Main midlet = Main.midlet;
            if (midlet == null) {
                return;
            }
            String url = midlet.getAppProperty("Link-URL");
            if (url != null && url.length() > 0) {
                midlet.platformRequest(url);
            }
        } catch (Exception ex) {
        }
    }
}
