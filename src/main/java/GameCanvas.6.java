/*
 * Runs the whole game as a state machine driven from paint. Each repaint first takes one key state
 * from a six-slot ring buffer and works out which keys were newly pressed or double-tapped, then
 * switches on gameState to update and draw that screen. Most data lives in static fields shared
 * with helpers such as setState, isKeyHeld, drawBoard and the TileSprite statics. A screen moves
 * to another by calling setState with the next state number from inside its branch. After every
 * frame the soft-key bits are released, so one press acts only once. Drawing assumes a fixed
 * 240x320 area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas hosts every screen. Its instance fields hold only values local to this canvas: the
 * bobbing offsets, the sliding world-name bar, the world marker table and the last state seen.
 * Everything else is static and shared with the other game classes.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int BASE_VALUE;
    public static SpriteFrame[] spriteFrames;
    static Animation[] animations;
    static TileSprite[] tiles;
    static int spriteCount;
    static byte[][][] mapData;
    static int selectedRow;
    /**
     * Swap animation counters. When a flying item lands, phase, frame and step are reset to 0 and
     * direction to 4, together with the selection fields below.
     */
    static byte swapPhase;
    static byte swapFrame;
    static byte swapStep;
    static byte swapDirection;
    /**
     * -1 means no tile is selected; the item landing code writes -1 here and into targetTile.
     */
    static int selectedTile;
    static int selectionCount;
    static int targetTile;
    static int dragEndX;
    static int dragEndY;
    /**
     * Per-kind tile tallies; this canvas only declares them.
     */
    static int[] tileCounts;
    private static Image promoImage;
    /**
     * Number of levels in each world. Once levelIndex passes levelsPerWorld[worldIndex] - 1, the
     * result screen moves on to the next world.
     */
    private static int[] levelsPerWorld;
    static int levelIndex;
    /**
     * Set when the last level of a world has just been cleared. On the world map the back key then
     * releases game assets and returns to the main menu, instead of going to the mode menu.
     */
    private static boolean worldCleared;
    static int bonusTicks;
    static final short[][][] LEVEL_DATA;
    /**
     * A two-row image: the top half is drawn at the bottom-left as the left soft-key label, and
     * the bottom half at the bottom-right. States 108 and 115 set it to null when they are left.
     */
    private static Image softkeyLabels;
    private static String[] messageLines;
    /**
     * Size of one frame in the guide strip; frame n is the region that starts at x = n *
     * guideFrameWidth in guideImages[0].
     */
    private static int guideFrameWidth;
    private static int guideFrameHeight;
    private static int guideFrame;
    /**
     * Horizontal shift of the guide strip from its x of 240; skipping the tutorial sets it back to
     * 0.
     */
    private static int guideOffset;
    static boolean soundOn;
    static boolean overlayVisible;
    static int itemIndex;
    static GameTimer mainTimer;
    /**
     * How many items the 32768 key can still launch. Each launch lowers it by one, with a floor of
     * 0.
     */
    private static int itemStock;
    /**
     * Both timers are reset when the tutorial is skipped, just before play starts.
     */
    static GameTimer dialogTimer;
    private static Image buttonImage;
    private static Image dialogImage;
    /**
     * Decides whether text and arrows are drawn on top of the dialog box; it is set outside paint.
     */
    private static boolean dialogOpen;
    /**
     * Slide-in position and speed of the dialog panel in states 111 and 113; the offset is clamped
     * at 0 or 20 and the speed never drops below 5 or 10.
     */
    private static int panelOffset;
    private static int panelSpeed;
    private static Image resultImage;
    private static Image resultFrameImage;
    /**
     * Set on every path that releases the game assets and reloads the menu images.
     */
    private static boolean returnedToMenu;
    private static boolean gameCompleted;
    private static int loadingProgress;
    /**
     * Number of the current screen, dispatched by the switch in paint and changed through
     * setState.
     */
    static int gameState;
    private static int frameCount;
    /**
     * The Graphics passed to the current paint call, kept so that helpers draw without taking a
     * parameter. It is valid only while paint runs.
     */
    static Graphics screenGraphics;
    /**
     * Instance copy of the last state painted, used only to log a line when gameState changes.
     */
    private int lastGameState;
    static int menuIndex;
    private static boolean paused;
    /**
     * 0 starts a new game through the confirmation state 117; 1 resumes from the saved world and
     * level.
     */
    static int continueChoice;
    private static Image backdropImage;
    private static Image softkeyImage;
    private static Image arrowImage;
    /**
     * Page 0 to 2 of the story text in state 16. Page 2 lets the backdrop scroll further, to 200
     * instead of 120.
     */
    private static int storyPage;
    private static int storyScroll;
    private static int introPage;
    /**
     * Grows by 20 each frame in state 116 until both values reach 300.
     */
    private static int fadeWidth;
    private static int fadeHeight;
    /**
     * 0 plays the worlds in order, and the map cursor follows worldIndex. 1 lets the map arrows
     * pick a world and sends a finished level to the mode result 114. Any value other than 2 shows
     * the skip key in the tutorial.
     */
    static int playMode;
    /**
     * Vertical bob of the world marker, cycling 0,1,2,3.
     */
    private int markerBob;
    /**
     * Per world, the x and y where the map marker is drawn, indexed by worldCursor.
     */
    private int[][] worldMarkers;
    /**
     * How many pixels of the name bar rise above the bottom edge, since the bar is drawn at y =
     * 320 - nameBarOffset.
     */
    private int nameBarOffset;
    private int nameBarSpeed;
    private boolean nameBarSliding;
    /**
     * World whose name is on the bar. It changes to worldCursor only while the bar is fully
     * lowered, so the name never switches in view.
     */
    private static int shownWorld;
    private static String worldMapTitle;
    private static String[] worldNames;
    private static int worldCursor;
    private static int savedWorld;
    private static int savedLevel;
    private static int savedScore;
    private static int creditsScroll;
    private static int victoryScroll;
    /**
     * Copy of totalCleared taken when a saved game is continued; it is zeroed on a full reset.
     */
    private static int clearedAtContinue;
    /**
     * Count of levels finished in order-play mode, capped at 39.
     */
    private static int totalCleared;
    /**
     * Eight entries, all set to -1 by every full reset.
     */
    private static int[] recordSlots;
    /**
     * Only entries 4 (name bar), 5 (map header) and 7 (marker) are used by this canvas.
     */
    private static Image[] mapImages;
    private static Font textFont;
    private static int fontHeight;
    /**
     * Key state of the previous frame, used to find keys that went down this frame.
     */
    private static int previousKeys;
    private static int pressedKeys;
    /**
     * Keys double-tapped this frame; the value lasts one frame only.
     */
    private static int doubleTapKeys;
    private static int lastTapKeys;
    /**
     * Frames since the last single tap; a repeat counts as a double tap only while this is below
     * 4.
     */
    private static int tapTicks;
    private static int currentKeys;
    /**
     * Ring of six pending key states. keyWriteIndex is the next slot to fill and keyReadIndex the
     * next to read, so the two are equal when the queue is empty.
     */
    private static int[] keyQueue;
    private static int keyWriteIndex;
    private static int keyReadIndex;
    /**
     * Shared text table indexed by number; this canvas reads entries 97 to 100 for the intro and
     * story pages.
     */
    public static String[] strings;
    static boolean tutorialMode;
    static int stageProgress;
    static boolean musicOn;
    /**
     * Sprite moved off screen when the tutorial is skipped: -25600 in its 8.8 fixed-point position
     * is -100 pixels.
     */
    private static TileSprite focusActor;
    private static Image[] guideImages;
    static int worldIndex;
    private static Image itemIcon;
    private static Image comboDigits;
    private static Image comboFlash;
    private static Image hitImage;
    private static Image bonusDigits;
    /**
     * Three flight frames of the launched item, cycled 0,1,2.
     */
    private static Image[] itemFrames;
    private static Image menuSoftkey;
    private static Image skipSoftkey;
    private static Image resultSoftkey;
    static boolean hintsEnabled;
    private int arrowBob;
    /**
     * Item counts and upgrade levels below are all zeroed together whenever a game is continued or
     * started over.
     */
    private static int experience;
    static int upgradePoints;
    static int thirdItemCount;
    /**
     * Extends the timed effect by 5000 ms per level; level 0 gives 5000 ms.
     */
    private static int timedEffectLevel;
    static int attackLevel;
    static int defenseLevel;
    static int firstItemCount;
    static int secondItemCount;
    private static int[] upgradeLevels;
    /**
     * Set back to 0 whenever the second item is used.
     */
    static int hintStep;
    static long timedEffectStart;
    static boolean timedEffectActive;
    /**
     * Read in the landing frame, which compares it against a 5000 ms gap.
     */
    private static long itemLandTime;
    private static int itemX;
    private static int itemY;
    private static int itemFrame;
    private static boolean itemFlying;
    private static byte itemType;
    /**
     * Pixels the flying item moves on each axis per frame. It is 30 at launch and set to 40 after
     * landing.
     */
    private static int itemSpeed;
    /**
     * Height the bonus number rises above its tile, in steps of 2 up to 10.
     */
    static int bonusRise;
    private static int comboFrame;
    /**
     * Vertical shift of the combo display from y=80, moving from 0 down to -10 before the display
     * hides.
     */
    private static int comboRise;
    static boolean comboShown;
    /**
     * Match counter shown divided by 3; it is cleared once 2000 ms pass after comboTime.
     */
    static int comboCount;
    private static int hitFrame;
    static boolean hitShown;
    static long comboTime;

    /**
     * The system calls this once per frame, and it does both the update and the drawing for the
     * current state, so the game only advances as repaints arrive. An exception from any state is
     * printed and the frame ends, but the soft-key release after the try block still runs.
     */
    protected final void paint(Graphics graphics) {
        // While the application is blocked, nothing is drawn and no key state is taken, so queued
        // presses wait for the next frame.
        if (AppState.blocked) {
            return;
        }
        try {
            // Stored before any helper runs, because helpers draw through screenGraphics rather
            // than a parameter.
            screenGraphics = graphics;
            graphics.setFont(textFont);
            graphics.setFont(textFont);
            // take the next queued key state, or the current one when the queue is empty
            int keys;
            if (keyWriteIndex == keyReadIndex) {
                keys = currentKeys;
            } else {
                keys = keyQueue[keyReadIndex];
                // The read index wraps modulo 6 (slot 5 is followed by slot 0), so each queued
                // state is used by exactly one frame.
                keyReadIndex = (keyReadIndex + 1) % 6;
            }
            // Keeps only the bits that are down now but were up last frame. For example, previous
            // 0b0110 and current 0b0101 give pressed 0b0001.
            pressedKeys = ~previousKeys & keys;
            previousKeys = keys;
            tapTicks++;
            // the same key pressed again within a few frames counts as a double tap
            if (pressedKeys != 0) {
                // tapTicks was set to 0 at the first press and rises by one before this check each
                // frame, so a second press of the same mask within three frames counts. Clearing
                // lastTapKeys means a third quick press starts a new tap and does not double
                // again.
                if (lastTapKeys != 0 && tapTicks < 4 && lastTapKeys == pressedKeys) {
                    doubleTapKeys = pressedKeys;
                    lastTapKeys = 0;
                } else {
                    tapTicks = 0;
                    doubleTapKeys = 0;
                    lastTapKeys = pressedKeys;
                }
            } else if (doubleTapKeys != 0) {
                doubleTapKeys = 0;
            }
            if (paused) {
                // Music is stopped on every paused frame. The screen is cleared to black over the
                // fixed 240x320 area, while the border uses the real canvas size.
                stopMusic();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                graphics.setFont(textFont);
                drawWrappedText(graphics,
                        "\u6e38\u620f\u5df2\u6682\u505c,\u8bf7\u6309\u201c\u6062\u590d\u201d\u7ee7\u7eed\u6e38\u620f.",
                        200, getWidth() >> 1, (getHeight() >> 1) - 40, 20, 17);
                // Resume label at the bottom-left, placed from the font height so that it sits 3
                // pixels above the bottom edge.
                graphics.drawString("\u6062\u590d", 5, 320 - textFont.getHeight() - 3, 0);
            } else {
                if (lastGameState != gameState) {
                    System.out.println(new StringBuffer("===================s_gameStatus : ").append(gameState)
                            .append("=====================").toString());
                }
                lastGameState = gameState;
                switch (gameState) {
                    case 1:
                        // Loading work only; nothing is drawn in this state.
                        updateLoading();
                        break;
                    case 3:
                        paintLogo(graphics);
                        break;
                    case 6:
                        paintSplash(graphics);
                        break;
                    case 7:
                        paintTitle(graphics);
                        break;
                    case 9:
                        // Advances the load step first, so the bar drawn reflects this frame's
                        // progress.
                        advanceLoading();
                        drawLoadingScreen(screenGraphics, loadingProgress);
                        break;
                    case 10:
                        // Key 8192 jumps straight to state 92, which then leads to the level
                        // result screen 107.
                        if (isKeyHeld(8192)) {
                            setState(92);
                        }
                        if (isKeyHeld(16)) {
                            // Each item key passes its current count to the matching use routine;
                            // the second item also restarts the hint sequence.
                            useFirstItem(firstItemCount);
                        }
                        if (isKeyHeld(32)) {
                            hintStep = 0;
                            useSecondItem(secondItemCount);
                        }
                        if (isKeyHeld(64)) {
                            useThirdItem(thirdItemCount);
                        }
                        // Board logic runs before drawing, so the frame shows the new positions;
                        // HUD, item, bonus, combo and hit effects are drawn afterwards on top of
                        // the board.
                        updateBoard();
                        drawBoard(graphics);
                        drawHud();
                        // an item flies towards the board and takes effect when it lands
                        if (itemFlying) {
                            screenGraphics.drawImage(itemFrames[itemFrame], itemX, itemY, 3);
                            // Both axes move by the same itemSpeed and are clamped on their own at
                            // the landing point (150,146). Speed grows by 4 and wraps to 4 once it
                            // reaches 30. From launch at (51,45) with speed 30: the next frame is
                            // at (81,75) with speed 4, then (85,79) with speed 8, and so on.
                            itemX = (itemX += itemSpeed) < 150 ? itemX : 150;
                            itemY = (itemY += itemSpeed) < 146 ? itemY : 146;
                            itemSpeed = (itemSpeed += 4) < 30 ? itemSpeed : 4;
                            // On landing the item acts on the board through applyItem(3, 3). Type
                            // 1 starts the timed effect clock and type 2 sets
                            // TileSprite.itemTriggered. The flight fields are then cleared and the
                            // speed is set to 40.
                            if (itemX == 150 && itemY == 146) {
                                TileSprite.applyItem(3, 3);
                                if (itemType == 1) {
                                    timedEffectActive = true;
                                    timedEffectStart = System.currentTimeMillis();
                                } else if (itemType == 2) {
                                    TileSprite.itemTriggered = true;
                                }
                                itemFlying = false;
                                itemFrame = 0;
                                itemFlying = false;
                                itemType = 0;
                                itemSpeed = 40;
                            }
                            itemFrame = ++itemFrame < 3 ? itemFrame : 0;
                            // Still true in the landing frame because the coordinates stay at the
                            // landing point. The player's selection and the swap animation are
                            // cleared, so board input restarts from nothing selected.
                            if (itemX == 150 && itemY == 146) {
                                if (System.currentTimeMillis() - itemLandTime >= 5000L) {
                                    itemFlying = false;
                                    itemLandTime = System.currentTimeMillis();
                                }
                                selectionCount = 0;
                                selectedTile = -1;
                                selectedTile = -1;
                                targetTile = -1;
                                swapStep = 0;
                                swapPhase = 0;
                                swapFrame = 0;
                                swapDirection = 4;
                            }
                        }
                        // Launches a type 2 item from (51,45) at speed 30 only while stock
                        // remains. Its icon is drawn at the start point for this frame, and the
                        // flight code above takes over from the next frame.
                        if (isKeyHeld(32768) && itemStock > 0) {
                            itemStock = --itemStock < 0 ? 0 : itemStock;
                            itemX = 51;
                            itemY = 45;
                            itemType = 2;
                            itemFlying = true;
                            itemSpeed = 30;
                            screenGraphics.drawRegion(itemIcon, 10, 14, 9, 9, 0, 51, 45, 0);
                        }
                        if (timedEffectActive) {
                            drawTimedEffect();
                            // Duration grows with the upgrade level. For example, level 2 gives (2
                            // + 1) * 5000 = 15000 ms before the effect ends and the clock is
                            // restamped.
                            if (System.currentTimeMillis() - timedEffectStart >= (timedEffectLevel + 1) * 5000) {
                                timedEffectActive = false;
                                timedEffectStart = System.currentTimeMillis();
                            }
                        }
                        if (TileSprite.showBonus) {
                            // Scans all 9 rows by 7 columns of TileSprite.board. Cell values -1
                            // and -2 are not sprite indexes and are skipped.
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 7; col++) {
                                    int index = TileSprite.board[row][col];
                                    if (index != -1 && index != -2 && tiles[index] != null
                                            && tiles[index].kind == 5) {
                                        // Tile positions are 8.8 fixed point, so >> 8 turns them
                                        // into pixels; for example, 25600 becomes 100.
                                        drawNumber(bonusDigits, TileSprite.bonusValue, tiles[index].posX >> 8,
                                                (tiles[index].posY >> 8) - bonusRise, 11, -3, 0, screenGraphics);
                                        // The rise is shared by all bonus tiles and advances once
                                        // per matching tile, so it reaches the cap of 10 after
                                        // five increments in total.
                                        bonusRise = (bonusRise += 2) > 10 ? 10 : bonusRise;
                                    }
                                }
                            }
                        }
                        if (comboShown) {
                            // comboFlash holds two frames side by side, and each frame draws one
                            // half, alternating 0,1,0,1.
                            screenGraphics.drawRegion(comboFlash, comboFrame * (comboFlash.getWidth() / 2), 0,
                                    comboFlash.getWidth() / 2, comboFlash.getHeight(), 0, 0, 80 + comboRise, 0);
                            comboFrame = ++comboFrame > 1 ? 0 : comboFrame;
                            // Displays the match count divided by 3 with integer division; for
                            // example, 7 shows as 2.
                            drawNumber(comboDigits, comboCount / 3, 30, 80 + comboRise, 24, -10, 0, screenGraphics);
                            // The display moves up one pixel per frame from y=80 to y=70. When it
                            // reaches -10 it resets and hides, so it stays visible for about ten
                            // frames.
                            if ((comboRise = --comboRise < -10 ? -10 : comboRise) == -10) {
                                comboRise = 0;
                                comboShown = false;
                            }
                        }
                        if (System.currentTimeMillis() - comboTime >= 2000L) {
                            comboCount = 0;
                        }
                        if (hitShown) {
                            // Frame 0 draws the right half of hitImage and frames 1 and 2 draw the
                            // left half, with frame 2 one pixel lower.
                            switch (hitFrame) {
                                case 0:
                                    screenGraphics.drawRegion(hitImage, 1 * (hitImage.getWidth() / 2), 0,
                                            hitImage.getWidth() / 2, hitImage.getHeight(), 0, 108, 106, 0);
                                    break;
                                case 1:
                                    screenGraphics.drawRegion(hitImage, 0, 0,
                                            hitImage.getWidth() / 2, hitImage.getHeight(), 0, 108, 106, 0);
                                    break;
                                case 2:
                                    screenGraphics.drawRegion(hitImage, 0, 0,
                                            hitImage.getWidth() / 2, hitImage.getHeight(), 0, 108, 107, 0);
                                    break;
                                case 3:
                                    screenGraphics.drawRegion(hitImage, 0, 0,
                                            hitImage.getWidth() / 2, hitImage.getHeight(), 0, 108, 106, 0);
                                    break;
                                default:
                                    break;
                            }
                            // After frame 2 the counter becomes 3, which resets it and hides the
                            // effect, so the case for frame 3 is never reached and the effect
                            // lasts three frames.
                            if ((hitFrame = ++hitFrame < 4 ? hitFrame : 3) == 3) {
                                hitFrame = 0;
                                hitShown = false;
                            }
                        }
                        if (overlayVisible) {
                            drawOverlay();
                        }
                        screenGraphics.drawImage(menuSoftkey, 1, 320 - menuSoftkey.getHeight() - 5, 0);
                        // The left soft key (bit 65536) opens the pause menu of state 11.
                        if (isKeyHeld(65536)) {
                            setState(11);
                        }
                        break;
                    case 11:
                        // The board is drawn but not updated, so play stays frozen under the pause
                        // menu.
                        drawBoard(graphics);
                        drawHud();
                        paintPauseMenu();
                        break;
                    case 16:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        // The backdrop is only visible through a 240x115 window starting at y=31.
                        // It is drawn at y = -170 + storyScroll, so a scroll of 120 puts its top
                        // at -50 and a scroll of 200 puts it at 30.
                        screenGraphics.setClip(0, 31, 240, 115);
                        screenGraphics.drawImage(backdropImage, 0, -170 + storyScroll, 20);
                        if (storyPage == 2) {
                            storyScroll = ++storyScroll > 200 ? 200 : storyScroll;
                        } else {
                            storyScroll = ++storyScroll > 120 ? 120 : storyScroll;
                        }
                        updateMessage();
                        drawMessage(screenGraphics, 120, 160, false, 1, 5000, 17);
                        drawMessageArrow();
                        screenGraphics.drawImage(softkeyImage, 0, 320 - softkeyImage.getHeight(), 0);
                        screenGraphics.setColor(16777215);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString("\u786e\u5b9a", softkeyImage.getWidth() >> 1, 316, 33);
                        // Confirming on the last page goes to the world map 105. On earlier pages
                        // it turns the page and loads strings[98 + page], so pages 1 and 2 show
                        // entries 99 and 100.
                        if (storyPage == 2 && (isKeyHeld(65536) || isKeyHeld(1048576))) {
                            storyPage = 0;
                            setState(105);
                        } else if (isKeyHeld(65536) || isKeyHeld(1048576)) {
                            storyPage = ++storyPage < 3 ? storyPage : 0;
                            setMessage(strings[98 + storyPage], 240);
                        }
                        screenGraphics.drawImage(softkeyImage, 240 - softkeyImage.getWidth(),
                                320 - softkeyImage.getHeight(), 0);
                        screenGraphics.setColor(16777215);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString("\u8fd4\u56de", 240 - (softkeyImage.getWidth() >> 1), 316, 33);
                        // The right soft key (bit 131072) leaves the story at any page and resets
                        // the page for next time.
                        if (isKeyHeld(131072)) {
                            storyPage = 0;
                            setState(105);
                        }
                        break;
                    case 22:
                        paintSettings(graphics);
                        break;
                    case 46:
                        paintAbout(graphics);
                        break;
                    case 60:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.drawImage(promoImage, 120, 160, 3);
                        screenGraphics.setFont(textFont);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("\u8fdb\u5165", 0, 320 - textFont.getHeight() - 2, 0);
                        screenGraphics.drawString("\u9000\u51fa", 240 - textFont.getSize() * 5 + 3,
                                320 - textFont.getHeight() - 2, 0);
                        // If neither confirm key is pressed, only the right soft key does
                        // anything, closing the application. A confirm key starts a LinkThread on
                        // this canvas and then closes the application as well.
                        if (!isKeyHeld(65536) && !isKeyHeld(1048576)) {
                            if (isKeyHeld(131072)) {
                                Main.instance.destroyApp(true);
                            }
                            break;
                        }
                        new LinkThread(this).start();
                        Main.instance.destroyApp(true);
                        break;
                    case 90:
                        paintMainMenu(graphics);
                        break;
                    case 92:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("\u606d\u559c\u8fc7\u5173\uff01", 120, 160, 17);
                        screenGraphics.drawString("\u7ee7\u7eed", 0, 320 - fontHeight, 0);
                        // Continuing leads to the level result screen 107.
                        if (isKeyHeld(65536)) {
                            System.out.println("INININININ");
                            setState(107);
                        }
                        break;
                    case 93:
                        // The board is still updated and drawn here, but the black fill then
                        // covers it completely.
                        updateBoard();
                        drawBoard(graphics);
                        drawHud();
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("\u5f88\u9057\u61be\uff0c\u5931\u8d25\u4e86\uff01", 120, 160, 17);
                        screenGraphics.drawString("\u7ee7\u7eed", 0, 320 - fontHeight, 0);
                        if (isKeyHeld(65536)) {
                            // Continuing leads to the retry dialog in state 108.
                            setState(108);
                        }
                        break;
                    case 97:
                        paintHelp(graphics);
                        break;
                    case 100:
                        paintRanking(graphics);
                        break;
                    case 102:
                        paintInstructions(graphics);
                        break;
                    case 103:
                        paintOptions(graphics);
                        break;
                    case 104:
                        paintModeMenu(graphics);
                        break;
                    case 105:
                        // world map with a sliding name bar for the selected world
                        screenGraphics.drawImage(backdropImage, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawImage(mapImages[5], 120, 0, 17);
                        screenGraphics.setColor(12254835);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString(worldMapTitle, 120, 3, 17);
                        // The bar is drawn at the bottom edge minus nameBarOffset, with the world
                        // name 4 pixels below its top.
                        screenGraphics.drawImage(mapImages[4], 120, 320 - nameBarOffset, 17);
                        screenGraphics.setColor(12254835);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString(worldNames[shownWorld], 120, 320 - nameBarOffset + 4, 17);
                        // While sliding, the offset shrinks with the speed rising to 5 until the
                        // bar is fully below the screen, and only then does the shown name switch
                        // to the cursor's world. Otherwise the bar rises back up to its full image
                        // height, with the speed easing down to 2.
                        if (nameBarSliding) {
                            nameBarOffset = (nameBarOffset -= nameBarSpeed) < 0 ? 0 : nameBarOffset;
                            nameBarSpeed = ++nameBarSpeed > 5 ? 5 : nameBarSpeed;
                            if (nameBarOffset == 0) {
                                shownWorld = worldCursor;
                                nameBarSliding = false;
                                nameBarSpeed = 5;
                            }
                        } else {
                            nameBarOffset = (nameBarOffset += nameBarSpeed) > mapImages[4].getHeight()
                                    ? mapImages[4].getHeight() : nameBarOffset;
                            nameBarSpeed = --nameBarSpeed < 2 ? 2 : nameBarSpeed;
                        }
                        screenGraphics.drawRegion(buttonImage, 54, 0, 54, 49, 0, 0, 270, 20);
                        screenGraphics.drawRegion(buttonImage, 108, 0, 54, 49, 0, 186, 271, 0);
                        // In order-play mode the marker always shows the current world and the
                        // arrow keys below are ignored.
                        if (playMode == 0) {
                            worldCursor = worldIndex;
                        }
                        screenGraphics.drawImage(mapImages[7], worldMarkers[worldCursor][0],
                                worldMarkers[worldCursor][1] + markerBob, 0);
                        // Cycles 0,1,2,3 and then back to 0, so the marker bobs by up to 3 pixels.
                        markerBob = ++markerBob > 3 ? 0 : markerBob;
                        if (isKeyHeld(65536) || isKeyHeld(1048576)) {
                            // In world-select mode the cursor becomes the world that will be
                            // played, before the level intro of state 106 starts.
                            if (playMode == 1) {
                                worldIndex = worldCursor;
                            }
                            setState(106);
                        }
                        if (isKeyHeld(131072)) {
                            // After a cleared world, going back releases images, board and sounds
                            // and reloads the menu assets before the main menu 90. Otherwise the
                            // menu music is restarted and the mode menu 104 is shown.
                            if (worldCleared) {
                                releaseGameImages();
                                releaseBoard();
                                releaseSounds();
                                returnedToMenu = true;
                                loadMenuImages();
                                setState(90);
                            } else {
                                stopMusic();
                                playMusic(0, -1);
                                setState(104);
                            }
                        }
                        if (playMode != 0) {
                            if (isKeyHeld(1) || isKeyHeld(4)) {
                                // The cursor wraps over worlds 0 to 3: moving back from 0 gives 3,
                                // and moving forward from 3 gives 0.
                                worldCursor = --worldCursor < 0 ? 3 : worldCursor;
                                nameBarSliding = true;
                            }
                            if (isKeyHeld(2) || isKeyHeld(8)) {
                                worldCursor = ++worldCursor < 4 ? worldCursor : 0;
                                nameBarSliding = true;
                            }
                        }
                        break;
                    case 106:
                        // The button image is loaded here if it is not yet present, because the
                        // level intro draws from it.
                        if (buttonImage == null) {
                            buttonImage = loadImage("/anniu.png");
                        }
                        paintLevelIntro();
                        break;
                    case 107:
                        drawBoard(graphics);
                        drawHud();
                        drawLevelResult();
                        if (isKeyHeld(65536)) {
                            // In world-select mode a finished level goes to the mode result 114
                            // and the level counters are left as they were.
                            if (playMode == 1) {
                                setState(114);
                                break;
                            }
                            if (playMode == 0) {
                                levelIndex++;
                                // The cleared count is capped at 39 even if more levels are
                                // finished.
                                totalCleared = ++totalCleared < 39 ? totalCleared : 39;
                                // With 10 levels in a world, finishing index 9 makes levelIndex
                                // 10, which is more than 9, so the world index moves up. The world
                                // index is capped at 3, and reaching 3 means every world is done.
                                if (levelIndex > levelsPerWorld[worldIndex] - 1) {
                                    if ((worldIndex = ++worldIndex > 3 ? 3 : worldIndex) >= 3) {
                                        setState(118);
                                        // Returning here also skips the frame counter and the
                                        // soft-key release at the end of paint for this frame.
                                        return;
                                    }
                                    worldCleared = true;
                                    levelIndex = 0;
                                } else {
                                    worldCleared = false;
                                }
                                // Progress is saved before the next level is set up, so the save
                                // already points at the level about to be played.
                                if (playMode == 0) {
                                    savedWorld = worldIndex;
                                    savedLevel = levelIndex;
                                    savedScore = TileSprite.totalScore;
                                    saveProgress();
                                }
                                // A newly reached world loads its images and shows the map first;
                                // otherwise the next level's intro follows directly.
                                if (worldCleared) {
                                    loadWorldImages();
                                    resetLevel();
                                    initLevel();
                                    setState(105);
                                    break;
                                }
                                resetLevel();
                                initLevel();
                                setState(106);
                            }
                        }
                        break;
                    case 108:
                        drawBoard(graphics);
                        drawHud();
                        dialogImage.getWidth();
                        dialogImage.getHeight();
                        drawDialogBox(120, 145);
                        if (dialogOpen) {
                            screenGraphics.setColor(16777215);
                            screenGraphics.setFont(textFont);
                            screenGraphics.drawString("\u5f88\u53ef\u60dc\u5931\u8d25\u4e86", 120, 145, 17);
                        }
                        if (softkeyLabels != null) {
                            screenGraphics.drawRegion(softkeyLabels, 0, 0, softkeyLabels.getWidth(),
                                    softkeyLabels.getHeight() / 2, 0, 0, 320 - softkeyLabels.getHeight() / 2 - 5, 0);
                            screenGraphics.drawRegion(softkeyLabels, 0, softkeyLabels.getHeight() / 2,
                                    softkeyLabels.getWidth(), softkeyLabels.getHeight() / 2, 0,
                                    240 - softkeyLabels.getWidth(), 320 - softkeyLabels.getHeight() / 2 - 5, 0);
                        }
                        // Left retries the same level through its intro. Right releases all game
                        // assets, resets the session and returns to the main menu. Both drop the
                        // label image so that it is not kept afterwards.
                        if (isKeyHeld(65536)) {
                            resetLevel();
                            initLevel();
                            setState(106);
                            if (softkeyLabels != null) {
                                softkeyLabels = null;
                            }
                        }
                        if (isKeyHeld(131072)) {
                            releaseGameImages();
                            releaseBoard();
                            releaseSounds();
                            returnedToMenu = true;
                            resetSession();
                            loadMenuImages();
                            setState(90);
                            if (softkeyLabels != null) {
                                softkeyLabels = null;
                            }
                        }
                        break;
                    case 109:
                        screenGraphics.setColor(18176);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        drawMessage(screenGraphics, 120, 70, false, 1, 5000, 17);
                        drawMessageArrow();
                        screenGraphics.drawImage(softkeyImage, 0, 320 - softkeyImage.getHeight(), 0);
                        screenGraphics.drawImage(softkeyImage, 240 - softkeyImage.getWidth(),
                                320 - softkeyImage.getHeight(), 0);
                        screenGraphics.setColor(16777215);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString("\u786e\u5b9a", softkeyImage.getWidth() >> 1, 316, 33);
                        screenGraphics.drawString("\u8fd4\u56de", 240 - (softkeyImage.getWidth() >> 1), 316, 33);
                        // There are two intro pages. Confirming on page 1 drops the wrapped lines
                        // and moves to the story in state 16. Confirming on page 0 loads
                        // strings[97] wrapped to a width of 230.
                        if (introPage == 1 && (isKeyHeld(65536) || isKeyHeld(1048576))) {
                            introPage = 0;
                            messageLines = null;
                            setState(16);
                        } else if (isKeyHeld(65536) || isKeyHeld(1048576)) {
                            introPage = ++introPage > 1 ? 1 : introPage;
                            setMessage(strings[97], 230);
                        }
                        // Back returns to the mode menu 104 from either page.
                        if (isKeyHeld(131072)) {
                            setState(104);
                        }
                        break;
                    case 110:
                        paintContinueMenu();
                        if (isKeyHeld(65536) || isKeyHeld(1048576) || isKeyHeld(512)) {
                            // Choice 0 asks for confirmation of a new game in state 117. Choice 1
                            // works only when a save exists, meaning a saved world or level other
                            // than 0, so a save at world 0 level 0 cannot be continued.
                            if (continueChoice == 0) {
                                setState(117);
                            } else if (continueChoice == 1 && (savedWorld != 0 || savedLevel != 0)) {
                                // Position and score come from the save, but items and upgrades
                                // all restart at zero.
                                worldIndex = savedWorld;
                                levelIndex = savedLevel;
                                TileSprite.totalScore = savedScore;
                                clearedAtContinue = totalCleared;
                                experience = 0;
                                upgradePoints = 0;
                                thirdItemCount = 0;
                                timedEffectLevel = 0;
                                attackLevel = 0;
                                defenseLevel = 0;
                                firstItemCount = 0;
                                secondItemCount = 0;
                                for (int i = 0; i < upgradeLevels.length; i++) {
                                    upgradeLevels[i] = 0;
                                }
                                loadWorldImages();
                                setState(105);
                            }
                        }
                        if (isKeyHeld(131072)) {
                            setState(104);
                        }
                        break;
                    case 111:
                        drawBoard(graphics);
                        drawHud();
                        // The panel slides in from a negative offset with a speed that falls by 5
                        // per frame down to 5. The dialog and its bobbing arrow appear only once
                        // the offset reaches 0.
                        panelOffset = (panelOffset += panelSpeed) > 0 ? 0 : panelOffset;
                        panelSpeed = (panelSpeed -= 5) < 5 ? 5 : panelSpeed;
                        if (panelOffset == 0) {
                            dialogImage.getWidth();
                            dialogImage.getHeight();
                            drawDialogBox(120, 250);
                            if (dialogOpen) {
                                screenGraphics.drawImage(arrowImage, 197, 263 + arrowBob, 0);
                                arrowBob = ++arrowBob < 3 ? arrowBob : 0;
                            }
                        }
                        if (isKeyHeld(1048576)) {
                            // The first level of the first world goes through the tutorial in
                            // state 113. Any other level starts play in state 10 at once.
                            if (worldIndex == 0 && levelIndex == 0) {
                                setState(113);
                                tutorialMode = true;
                                break;
                            }
                            setState(10);
                            startLevel();
                            tutorialMode = false;
                        }
                        break;
                    case 112:
                        drawBoard(graphics);
                        drawHud();
                        updateBriefing();
                        break;
                    case 113:
                        updateBoard();
                        drawBoard(graphics);
                        drawHud();
                        // The panel settles at offset 20, and the dialog and message are drawn
                        // only after that.
                        panelOffset = (panelOffset += panelSpeed) > 20 ? 20 : panelOffset;
                        panelSpeed = (panelSpeed -= 5) < 10 ? 10 : panelSpeed;
                        // Draws frame guideFrame of the guide strip, cutting one frame-width
                        // region, with its bottom 2 pixels above the screen's bottom edge.
                        screenGraphics.drawRegion(guideImages[0], guideFrame * guideFrameWidth, 0, guideFrameWidth,
                                guideFrameHeight, 0, 240 + guideOffset, 320 - guideFrameHeight - 2, 20);
                        if (panelOffset == 20) {
                            arrowBob = ++arrowBob < 3 ? arrowBob : 0;
                            dialogImage.getWidth();
                            dialogImage.getHeight();
                            drawDialogBox(120, 250);
                            if (dialogOpen) {
                                screenGraphics.drawImage(arrowImage, 217, 263 + arrowBob, 0);
                                drawMessage(screenGraphics, 120, 223, false, 1, 5000, 17);
                            }
                        }
                        // Skipping is offered in every play mode except 2. It resets both timers,
                        // starts play and moves the focus sprite off screen.
                        if (playMode != 2) {
                            screenGraphics.drawImage(skipSoftkey, 1, 320 - skipSoftkey.getHeight() - 5, 0);
                            if (isKeyHeld(65536)) {
                                dialogTimer.reset();
                                mainTimer.reset();
                                setState(10);
                                startLevel();
                                tutorialMode = false;
                                focusActor.posX = -25600;
                                focusActor.posY = -25600;
                                guideOffset = 0;
                            }
                        }
                        break;
                    case 114:
                        drawBoard(graphics);
                        drawHud();
                        drawModeResult();
                        screenGraphics.drawImage(resultSoftkey, 1, 320 - resultSoftkey.getHeight() - 5, 0);
                        screenGraphics.drawRegion(softkeyLabels, 0, softkeyLabels.getHeight() / 2,
                                softkeyLabels.getWidth(), softkeyLabels.getHeight() / 2, 0,
                                240 - softkeyLabels.getWidth(), 320 - softkeyLabels.getHeight() / 2 - 5, 0);
                        // Left replays the same level with the score set to 0. Right releases all
                        // game assets and returns to the main menu. Both drop the two result
                        // images.
                        if (isKeyHeld(65536)) {
                            resetLevel();
                            initLevel();
                            TileSprite.totalScore = 0;
                            setState(106);
                            if (resultFrameImage != null) {
                                resultFrameImage = null;
                            }
                            if (resultImage != null) {
                                resultImage = null;
                            }
                        }
                        if (isKeyHeld(131072)) {
                            releaseGameImages();
                            releaseBoard();
                            releaseSounds();
                            returnedToMenu = true;
                            loadMenuImages();
                            setState(90);
                            if (resultFrameImage != null) {
                                resultFrameImage = null;
                            }
                            if (resultImage != null) {
                                resultImage = null;
                            }
                        }
                        break;
                    case 115:
                        drawBoard(graphics);
                        drawHud();
                        dialogImage.getWidth();
                        dialogImage.getHeight();
                        drawDialogBox(120, 160);
                        if (dialogOpen) {
                            screenGraphics.setColor(16777215);
                            screenGraphics.setFont(textFont);
                            screenGraphics.drawString("\u6559\u5b66\u7ed3\u675f", 120, 150, 17);
                        }
                        if (softkeyLabels != null) {
                            screenGraphics.drawRegion(softkeyLabels, 0, 0, softkeyLabels.getWidth(),
                                    softkeyLabels.getHeight() / 2, 0, 0, 320 - softkeyLabels.getHeight() / 2 - 5, 0);
                        }
                        // Leaving the finished tutorial always goes back to the main menu, after
                        // assets are released and the session is reset.
                        if (isKeyHeld(65536)) {
                            releaseGameImages();
                            releaseBoard();
                            releaseSounds();
                            returnedToMenu = true;
                            resetSession();
                            loadMenuImages();
                            setState(90);
                            if (softkeyLabels != null) {
                                softkeyLabels = null;
                            }
                        }
                        break;
                    case 116:
                        // Once both values reach 300 the intro text of state 109 follows. Starting
                        // from 0 that takes 15 frames, and the device vibrates on every one of
                        // them.
                        if (fadeWidth == 300) {
                            setState(109);
                            break;
                        }
                        fadeWidth = (fadeWidth += 20) < 300 ? fadeWidth : 300;
                        fadeHeight = (fadeHeight += 20) < 300 ? fadeHeight : 300;
                        vibrate(1000);
                        break;
                    case 117:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        dialogImage.getWidth();
                        dialogImage.getHeight();
                        drawDialogBox(120, 150);
                        if (dialogOpen) {
                            drawMessage(graphics, 120, 130, false, 1, 5000, 17);
                            screenGraphics.drawRegion(softkeyLabels, 0, 0, softkeyLabels.getWidth(),
                                    softkeyLabels.getHeight() / 2, 0, 0, 320 - softkeyLabels.getHeight() / 2 - 5, 0);
                            screenGraphics.drawRegion(softkeyLabels, 0, softkeyLabels.getHeight() / 2,
                                    softkeyLabels.getWidth(), softkeyLabels.getHeight() / 2, 0,
                                    240 - softkeyLabels.getWidth(), 320 - softkeyLabels.getHeight() / 2 - 5, 0);
                        }
                        // Confirming wipes every progress, score, item, upgrade and record field,
                        // turns the tutorial on, clears the stored save and starts the intro in
                        // state 109.
                        if (isKeyHeld(65536) || isKeyHeld(1048576) || isKeyHeld(512)) {
                            playMode = 0;
                            worldIndex = 0;
                            levelIndex = 0;
                            savedWorld = 0;
                            savedLevel = 0;
                            stageProgress = 0;
                            clearedAtContinue = 0;
                            totalCleared = 0;
                            experience = 0;
                            upgradePoints = 0;
                            thirdItemCount = 0;
                            timedEffectLevel = 0;
                            attackLevel = 0;
                            defenseLevel = 0;
                            firstItemCount = 0;
                            secondItemCount = 0;
                            TileSprite.totalScore = 0;
                            savedScore = 0;
                            for (int i = 0; i < 8; i++) {
                                recordSlots[i] = -1;
                            }
                            for (int i = 0; i < upgradeLevels.length; i++) {
                                upgradeLevels[i] = 0;
                            }
                            tutorialMode = true;
                            clearSaveData();
                            setState(109);
                        }
                        // Back returns to the continue menu 110 without changing anything.
                        if (isKeyHeld(131072)) {
                            setState(110);
                        }
                        break;
                    case 118:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setClip(0, 70, 240, 165);
                        screenGraphics.setColor(3355443);
                        screenGraphics.fillRect(0, 70, 240, 165);
                        screenGraphics.setColor(16777215);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString("\u6e38\u620f\u80dc\u5229", 120, 160, 17);
                        // Counts down one per frame to -250. From 0 that is 250 frames, after
                        // which assets are released and the credits of state 119 follow.
                        victoryScroll = --victoryScroll < -250 ? -250 : victoryScroll;
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawRegion(buttonImage, 108, 0, 54, 49, 0, 186, 271, 0);
                        if (victoryScroll <= -250) {
                            releaseGameImages();
                            releaseBoard();
                            releaseSounds();
                            setState(119);
                        }
                        // The right soft key skips the rest: it releases assets, marks the game
                        // completed, performs the full reset, clears the save and returns to the
                        // main menu.
                        if (isKeyHeld(131072)) {
                            releaseGameImages();
                            releaseBoard();
                            releaseSounds();
                            gameCompleted = true;
                            playMode = 0;
                            worldIndex = 0;
                            levelIndex = 0;
                            savedWorld = 0;
                            savedLevel = 0;
                            stageProgress = 0;
                            clearedAtContinue = 0;
                            totalCleared = 0;
                            experience = 0;
                            upgradePoints = 0;
                            thirdItemCount = 0;
                            timedEffectLevel = 0;
                            attackLevel = 0;
                            defenseLevel = 0;
                            firstItemCount = 0;
                            secondItemCount = 0;
                            TileSprite.totalScore = 0;
                            savedScore = 0;
                            for (int i = 0; i < 8; i++) {
                                recordSlots[i] = -1;
                            }
                            for (int i = 0; i < upgradeLevels.length; i++) {
                                upgradeLevels[i] = 0;
                            }
                            tutorialMode = true;
                            clearSaveData();
                            loadMenuImages();
                            setState(90);
                        }
                        break;
                    case 119:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setClip(0, 70, 240, 165);
                        screenGraphics.setColor(3355443);
                        screenGraphics.fillRect(0, 70, 240, 165);
                        // Credits scroll by 2 per frame and stop at -720. Only the right soft key
                        // leaves, with the same full reset as the victory screen.
                        creditsScroll = (creditsScroll -= 2) < -720 ? -720 : creditsScroll;
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawRegion(buttonImage, 108, 0, 54, 49, 0, 186, 271, 0);
                        if (isKeyHeld(131072)) {
                            gameCompleted = true;
                            playMode = 0;
                            worldIndex = 0;
                            levelIndex = 0;
                            savedWorld = 0;
                            savedLevel = 0;
                            stageProgress = 0;
                            clearedAtContinue = 0;
                            totalCleared = 0;
                            experience = 0;
                            upgradePoints = 0;
                            thirdItemCount = 0;
                            timedEffectLevel = 0;
                            attackLevel = 0;
                            defenseLevel = 0;
                            firstItemCount = 0;
                            secondItemCount = 0;
                            TileSprite.totalScore = 0;
                            savedScore = 0;
                            for (int i = 0; i < 8; i++) {
                                recordSlots[i] = -1;
                            }
                            for (int i = 0; i < upgradeLevels.length; i++) {
                                upgradeLevels[i] = 0;
                            }
                            tutorialMode = true;
                            clearSaveData();
                            loadMenuImages();
                            setState(90);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Counts only frames that finish their state branch without an exception or an early
            // return.
            frameCount++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // soft keys are released once handled so they fire only once
        if (isKeyHeld(65536)) {
            keyReleased(-6);
        } else if (isKeyHeld(131072)) {
            keyReleased(-7);
        }
        graphics.setColor(16777215);
    }
}
