/*
 * Draws the game's menu screens on a MIDP Canvas: the settings panel, the scrolling help and
 * credits page, the exit confirmation and the high-score table. Each screen method draws one frame
 * and reads held keys through isKeyHeld to change its own state or switch screens with
 * changeState. Panels slide up into place: cursorPos or listCursor starts positive, drops by 100
 * each frame until it reaches 0, and is subtracted from every y coordinate. Static fields such as
 * gameState, exitMode and listCursor are shared by the screens, so values set on one screen carry
 * over to the others.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static final int MAX_CHUNK;
    public static Stage[] frames;
    static Button[] slots;
    static int bonusCount;
    static int frameTick;
    static byte fxLevel;
    static byte worldIndex;
    static byte stageIndex;
    static int cameraY;
    static int difficulty;
    static int score;
    static int level;
    static int timer;
    static int[] board;
    static boolean exitRequested;
    static int pendingState;
    private static boolean menuActive;
    private static int[] highScores;
    private static Image bgTileC;
    private static Image iconSprite;
    private static Image iconSpriteEfc;
    private static Image labelImage;
    private static Image titleImage;
    private static Image aboutImage2;
    private static Image helpImage;
    /**
     * First help line shown on the about screen, kept in 0..92; each step also moves the credit
     * lines up by 20 pixels.
     */
    private int scrollLine;
    private static String[] creditLines;
    /**
     * Vertical slide offset for the header and high-score panels; it counts down by 100 per frame
     * and clamps at 0.
     */
    private short cursorPos;
    /**
     * Slide offset for the settings panel and its overlays, handled like cursorPos but shared
     * statically.
     */
    private static short listCursor;
    /**
     * Countdown for the split animation, cycling through 8..0 and then reloading 8.
     */
    private byte blinkTimer;
    private boolean blinkOn2;
    /**
     * Active settings row: 0 is the stepped-level row and 2 is the two-choice row; keys with masks
     * 1 and 2 switch between them.
     */
    private byte dropPhase;
    /**
     * Choice on row 2, 0 or 1, which sets the x position of the animated icon.
     */
    private byte dropLevel;
    static int gameState;
    static Graphics screenGraphics;
    private static Image arrowImage;
    private static String[] helpLines;
    static int gameMode;
    private static Font creditFont;
    private static boolean volumeChanged;
    private static Image[] numberImages;
    /**
     * Bounce offset for the about-screen arrow, cycling 0..3 pixels.
     */
    private int arrowOffset;
    /**
     * Level stepped on settings row 0, clamped to 0..4, which also places the selector.
     */
    private static int exitMode;

    /**
     * Slides the header panel up and draws its sprite pieces with anchor 20 (TOP|LEFT); for
     * example, a cursorPos of 250 becomes 150, then 50, then clamps to 0 on the third call. Then
     * it overlays the page title picked by gameState: 6 or 22.
     */
    private void drawHeader(Graphics g)
    {
        if (cursorPos > 0)
        {
            cursorPos = (short) (cursorPos - 100);

            if (cursorPos <= 0)
            {
                cursorPos = 0;
            } //end if
        } //end if

        g.drawRegion(bgTileC, 108, 0, 54, 49, 0, 186, 270 - cursorPos, 20);
        g.drawRegion(iconSprite, 0, 49, 46, 44, 0, 22, (72 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 131, 49, 47, 44, 0, 172, (72 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 0, 185, 44, 43, 0, 22, (238 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 0, 92, 40, 86, 0, 22, (115 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 140, 88, 38, 104, 0, 181, (109 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 131, 186, 47, 42, 0, 172, (239 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 28, 75, 121, 125, 0, 61, (95 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 35, 194, 107, 34, 0, 66, (247 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 40, 47, 107, 31, 0, 67, (70 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 11, 0, 156, 48, 0, 42, (48 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 0, 141, 115, 54, 0, 22, (196 - 13) - cursorPos, 20);
        g.drawRegion(iconSprite, 68, 141, 110, 54, 0, 109, (194 - 13) - cursorPos, 20);

        if (gameState == 6)
        {
            g.drawImage(aboutImage2, 92, (65 - 13) - cursorPos, 20);
        }

        if (gameState == 22)
        {
            g.drawImage(helpImage, 92, (65 - 13) - cursorPos, 20);
        }
    }

    // Draws the text line by line, breaking at '\n' or where the width exceeds maxWidth.
    private static int drawWrappedText(Graphics g, String s, int maxWidth, int x, int y, int extra, int padding)
    {
        String cpyString;
        int i;
        int j;
        int k;
        int l;
        Font font;
        char c;
        // Each pass draws one line and moves y down 20; the loop only exits through the return
        // once the rest of the text fits.
        for (; ; y += 20) {

            font = g.getFont();
            i = maxWidth;
            k = 0;
            l = 0;
            cpyString = s;
            // Adds character widths until a '\n' or until the running width passes maxWidth; l
            // records where the line breaks. For example, with 7-pixel characters and maxWidth
            // 140, twenty characters sum to exactly 140 and still fit, the 21st makes 147, and the
            // break falls at index 20.
            for (j = 0; j < cpyString.length();)
            {
                c = cpyString.charAt(j);
                if (c == '\n') {
                    l = j + 1;
                    break;
                }
                k += font.charWidth(c);
                if (k > i) {
                    l = j;
                    break;
                }
                j++;
            }
            // l stays 0 when the scan reaches the end of the string, and also when the very first
            // character is already wider than maxWidth; either way the whole remainder is drawn as
            // the last line, centred (anchor 17, TOP|HCENTER), and the y below it is returned.
            if ((j = l) == 0) {
                g.drawString(s, x, y, 17);
                return y + 20;
            
            }
            // After a newline, j points one past it, so the newline is left out of the drawn text
            // and skipped in the remainder; after a width break, j is the overflowing character,
            // which starts the next line.
            if (s.charAt(j - 1) == '\n')
            {
                cpyString = s.substring(0, j - 1);
            }
            else
            {
                cpyString = s.substring(0, j);
            }
            g.drawString(cpyString, x, y, 17);
            s = s.substring(j, s.length());
        }
    }

    private static void drawSelector(Graphics g)
    {
        // x is 65 + 21 * exitMode, so levels 0..4 place the marker at x 65, 86, 107, 128 and 149.
        g.drawRegion(iconSpriteEfc, 93, 0, 25, 24, 0, (65 + (exitMode * 21)), (116 - listCursor), 20);
    }

    private void drawBlinker(Graphics g)
    {
        // While row 2 is active, blinkOn2 flips every frame and the right icon alternates between
        // x 144 and 146, a two-pixel jiggle around its resting x of 145.
        if (dropPhase == 2)
        {
            blinkOn2 = !blinkOn2;
            if (blinkOn2)
            {
                g.drawRegion(iconSpriteEfc, 43, 62, 26, 24, 0, 144, (206 - listCursor), 20);
            }
            else
            {
                g.drawRegion(iconSpriteEfc, 43, 62, 26, 24, 0, 146, (206 - listCursor), 20);
            }
        }
        else
        {
            g.drawRegion(iconSpriteEfc, 43, 62, 26, 24, 0, 145, (206 - listCursor), 20);
        }

        g.drawRegion(iconSpriteEfc, 43, 62, 26, 24, 0, 99, (206 - listCursor), 20);
    }

    private void drawShakeAnimation(Graphics g)
    {
        // Animates only while row 2 is active, at x 95 for choice 0 and x 140 for choice 1.
        if (dropPhase != 2)
        {
            return;
        }
        if (dropLevel == 0)
        {
            // The timer runs 8,7,...,0 and then reloads, a 9-frame cycle: values 8..5 draw the
            // whole 34x29 icon, and values 4..0 draw its four 13-pixel corners, with the right
            // pair pushed 2 pixels further out.
            if (blinkTimer > 0)
            {
                blinkTimer--;
            }
            else
            {
                blinkTimer = 8;
            }
            if (blinkTimer > 4)
            {
                g.drawRegion(iconSpriteEfc, 1, 84, 34, 29, 0, 95, (203 - listCursor), 20);
            }
            if (blinkTimer <= 4)
            {
                g.drawRegion(iconSpriteEfc, 1, 84, 13, 13, 0, 95, (202 - listCursor), 20);
                g.drawRegion(iconSpriteEfc, 22, 84, 13, 13, 0, 118, (202 - listCursor), 20);
                g.drawRegion(iconSpriteEfc, 1, 102, 13, 11, 0, 95, (222 - listCursor), 20);
                g.drawRegion(iconSpriteEfc, 22, 103, 13, 10, 0, 118, (223 - listCursor), 20);
            }
        }
        else
        {
            if (blinkTimer > 0)
            {
                blinkTimer--;
            }
            else
            {
                blinkTimer = 8;
            }
            if (blinkTimer > 4)
            {
                g.drawRegion(iconSpriteEfc, 1, 84, 34, 29, 0, 141, (203 - listCursor), 20);
            }
            if (blinkTimer <= 4)
            {
                g.drawRegion(iconSpriteEfc, 1, 84, 13, 13, 0, 140, (202 - listCursor), 20);
                g.drawRegion(iconSpriteEfc, 22, 84, 13, 13, 0, 163, (202 - listCursor), 20);
                g.drawRegion(iconSpriteEfc, 1, 102, 13, 11, 0, 140, (222 - listCursor), 20);
                g.drawRegion(iconSpriteEfc, 22, 103, 13, 10, 0, 163, (223 - listCursor), 20);
            }
        }
    }

    private void handleMenuInput(Graphics g)
    {
        // Input and arrows for the active row; this runs after the other overlays, so these arrows
        // are drawn on top.
        switch (dropPhase)
        {
            case 0:
                // At level 0 only the right arrow is drawn, at 4 only the mirrored left one
                // (transform 2, TRANS_MIRROR), and between them both.
                if (exitMode == 0)
                {
                    g.drawRegion(iconSpriteEfc, 0, 4, 11, 15, 0, 175, (125 - 3) - listCursor, 20);
                }
                else if (exitMode == 4)
                {
                    g.drawRegion(iconSpriteEfc, 0, 4, 11, 15, 2, 53, (125 - 3) - listCursor, 20);
                }
                else
                {
                    g.drawRegion(iconSpriteEfc, 0, 4, 11, 15, 0, 175, (125 - 3) - listCursor, 20);
                    g.drawRegion(iconSpriteEfc, 0, 4, 11, 15, 2, 53, (125 - 3) - listCursor, 20);
                }

                if (isKeyHeld(4))
                {
                    // Stepping down to 0 stops the music and clears volumeChanged; any other level
                    // restarts it, with track 1 in state 11 and track 0 elsewhere, except in state
                    // 11 under gameMode 1, where it stays stopped.
                    exitMode--;

                    if (exitMode <= 0)
                    {
                        exitMode = 0;
                        stopMusic();
                        volumeChanged = false;
                    }
                    else
                    {
                        volumeChanged = true;
                        g.drawRegion(iconSpriteEfc, 13, 2, 16, 19, 2, 50, (123 - 3) - listCursor, 20);
                        stopMusic();
                        if ((gameState != 11) || (gameMode != 1))
                        {
                            if (gameState == 11)
                            {
                                playMusic(1, -1);
                            }
                            else
                            {
                                playMusic(0, -1);
                            }
                        }
                    }
                }
                if (isKeyHeld(8))
                {
                    volumeChanged = true;
                    // At 4 the increment overshoots to 5 and is clamped back, so music restarts
                    // only when the level really changes.
                    exitMode++;

                    if (exitMode > 4)
                    {
                        exitMode = 4;
                    }
                    else
                    {
                        g.drawRegion(iconSpriteEfc, 13, 2, 16, 19, 0, 172, (124 - 3) - listCursor, 20);
                        stopMusic();
                        if ((gameState != 11) || (gameMode != 1))
                        {
                            if (gameState == 11)
                            {
                                playMusic(1, -1);
                            }
                            else
                            {
                                playMusic(0, -1);
                            }
                        }
                    }
                }
                break;
            case 1:
                g.drawRegion(iconSpriteEfc, 0, 4, 11, 15, 0, 175, (178 - 3) - listCursor, 20);
                g.drawRegion(iconSpriteEfc, 0, 4, 11, 15, 2, 53, (178 - 3) - listCursor, 20);
                if (isKeyHeld(8))
                {
                    g.drawRegion(iconSpriteEfc, 13, 2, 16, 19, 0, 172, (178 - 3) - listCursor, 20);
                }
                break;
            case 2:
                if (isKeyHeld(4))
                {
                    dropLevel = 0;
                }
                if (isKeyHeld(8))
                {
                    dropLevel = 1;
                }
                // On confirm, choice 1 sets menuActive and calls vibrate2(500); choice 0 clears
                // menuActive.
                if (isKeyHeld(1048576))
                {
                    System.out.println(new StringBuffer("shakelr==").append(dropLevel).toString());
                    if (dropLevel == 1)
                    {
                        menuActive = true;
                        vibrate2(500);
                    }
                    else
                    {
                        menuActive = false;
                    }
                } //end if
                break;
        }
    }

    private void drawSettings(Graphics g)
    {
        drawBackground(g);

        // Short-circuit evaluation means the subtraction runs only while listCursor is positive;
        // the compound assignment narrows the result back to short.
        if (listCursor > 0 && (listCursor -= 100) <= 0)
        {
            listCursor = 0;
        }

        g.drawRegion(iconSprite, 0, 50, 178, 35, 0, 30, 64 - listCursor, 20);
        g.drawRegion(iconSprite, 0, 193, 178, 35, 0, 30, 231 - listCursor, 20);
        g.drawRegion(iconSprite, 0, 93, 178, 65, 0, 30, 99 - listCursor, 20);
        g.drawRegion(iconSprite, 0, 0, 178, 48, 0, 29, 40 - listCursor, 20);
        g.drawRegion(iconSprite, 0, 94, 178, 68, 0, 30, 163 - listCursor, 20);
        g.drawRegion(iconSpriteEfc, 0, 48, 115, 13, 0, 63, 123 - listCursor, 20);
        g.drawRegion(iconSpriteEfc, 0, 26, 42, 20, 0, 97, 95 - listCursor, 20);
        g.drawRegion(iconSpriteEfc, 3, 63, 38, 20, 0, 54, 206 - listCursor, 20);
        g.drawRegion(iconSpriteEfc, 32, 0, 57, 24, 0, 90, 53 - listCursor, 20);
        drawSelector(g);
        drawBlinker(g);
        drawShakeAnimation(g);
        handleMenuInput(g);

        // The corner tile at the bottom left is drawn only after the slide has finished.
        if (listCursor == 0)
        {
            g.drawRegion(bgTileC, 53, 0, 55, 49, 0, 0, 271, 20);
        }

        if (isKeyHeld(65536))
        {
            changeState(7);
        }
        // Key mask 1 moves from row 2 to row 0 and mask 2 moves back; each check tests the phase
        // left by the one before it.
        if (isKeyHeld(1) && dropPhase == 2)
        {
            dropPhase = 0;
        }
        if (isKeyHeld(2) && dropPhase == 0)
        {
            dropPhase = 2;
        }
    }

    private void drawAbout(Graphics g)
    {
        drawBackground(g);
        drawHeader(g);
        g.setClip(48, 85, 150, 158);

        // Draws 7 lines from scrollLine while more than 8 remain, otherwise every remaining line.
        // Lines are 20 pixels apart from y 90, are centred at x 120 and wrap at 140 pixels inside
        // the clip window.
        if (helpLines.length - scrollLine > 8)
        {
            for (int line = 0; line < 7; line++)
            {
                drawWrappedText(g, helpLines[scrollLine + line], 140, 120, 90 + line * 20, 20, 17);
            }
        }
        else
        {
            for (int line = 0; line < helpLines.length - scrollLine; line++)
            {
                drawWrappedText(g, helpLines[scrollLine + line], 140, 120, 90 + line * 20, 20, 17);
            }
        }

        g.setFont(creditFont);
        for (int line = 0; line < creditLines.length; line++)
        {
            // Credit lines begin at y 1400 and rise 20 pixels per scroll step; for example, at
            // scrollLine 60 the first credit sits at y 200, inside the clip window that ends at y
            // 243.
            g.drawString(creditLines[line], 120, 1400 - scrollLine * 20 + line * 20, 17);
        }
        // Restores the full 240x320 clip so the arrow and later drawing are not cut off.
        g.setClip(0, 0, 240, 320);

        // scroll arrow, bouncing while more text follows
        if (scrollLine < 92)
        {
            g.drawImage(arrowImage, 187, 230 + arrowOffset, 0);
            arrowOffset++;
            if (arrowOffset >= 4)
            {
                arrowOffset = 0;
            }
        }

        // Either key mask scrolls forward one line per frame, capped at 92; mask 1 scrolls back to
        // no less than 0; mask 131072 resets the scroll and returns to state 7.
        if (isKeyHeld(1048576) || isKeyHeld(2))
        {
            scrollLine++;
            System.out.println(new StringBuffer("about_y==").append(scrollLine).toString());
            if (scrollLine > 92)
            {
                scrollLine = 92;
            }
        }
        if (isKeyHeld(1))
        {
            scrollLine--;
            if (scrollLine < 0)
            {
                scrollLine = 0;
            }
        }
        if (isKeyHeld(131072))
        {
            scrollLine = 0;
            changeState(7);
        }
    }

    private void drawExitConfirm(Graphics g)
    {
        // Draws panel 0; mask 65536 sets exitRequested, and mask 131072 closes the dialog and
        // returns to state 7.
        drawPanel(g, 0);

        if (isKeyHeld(65536))
        {
            exitRequested = true;
        }
        if (isKeyHeld(131072))
        {
            closeDialog();
            changeState(7);
        }
    }

    private void drawHighScores(Graphics g)
    {
        if (cursorPos > 0)
        {
            cursorPos = (short) (cursorPos - 100);

            if (cursorPos <= 0)
            {
                cursorPos = 0;
            }
        }

        drawBackground(g);
        g.drawRegion(iconSprite, 0, 49, 178, 134, 0, 32, 51 - cursorPos, 20);
        g.drawRegion(iconSprite, 0, 134, 178, 94, 0, 32, 185 - cursorPos, 20);
        g.drawRegion(iconSprite, 11, 0, 157, 49, 0, 43, 28 - cursorPos, 20);
        g.drawRegion(labelImage, 0, 0, 38, 19, 0, 61, 79 - cursorPos, 20);
        g.drawRegion(labelImage, 39, 0, 38, 19, 0, 142, 79 - cursorPos, 20);
        g.drawImage(titleImage, 91, 41 - cursorPos, 20);
        g.drawRegion(bgTileC, 108, 0, 54, 49, 0, 186, 270 - cursorPos, 20);

        // rank digits 1..5, the digit strip holds 11 cells
        for (int rank = 1; rank < 6; rank++)
        {
            // The digit strip is split into 11 equal cells; rank r takes cell r and sits (cell
            // height + 10) pixels lower per rank. These digits and the scores are drawn through
            // the static screenGraphics rather than g, so screenGraphics must already refer to the
            // screen being painted.
            screenGraphics.drawRegion(numberImages[0], 0 + rank * numberImages[0].getWidth() / 11, 0,
                    numberImages[0].getWidth() / 11, numberImages[0].getHeight(), 0, 73,
                    100 + rank * (numberImages[0].getHeight() + 10) - cursorPos, 0);
        }
        // Each of the five stored scores is drawn at x 175, 25 pixels below the base y of its row,
        // using the second digit image and the first strip's cell width.
        for (int entry = 0; entry < 5; entry++)
        {
            drawNumber(numberImages[1], highScores[entry], 175,
                    100 + entry * (numberImages[0].getHeight() + 10) + 25 - cursorPos,
                    numberImages[0].getWidth() / 11, 0, 1, screenGraphics);
        }

        if (isKeyHeld(131072))
        {
            changeState(7);
        }
    }

}
