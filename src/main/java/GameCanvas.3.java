/*
 * Draws the game's screens onto the shared screenGraphics and moves their animations forward each
 * time they are drawn. The screens are a stage-clear popup that grows and then slides, a results
 * panel and a ranking table that drop in from above, a menu with help, settings and about
 * sub-screens, a zooming picture, and the in-game HUD with its countdown clock. All state sits in
 * static fields that persist between frames, so each draw method both paints and steps counters
 * such as scrollY, scrollSpeed and hintTarget. Each method must therefore be called once per
 * frame. Input comes from isKeyHeld, scene changes go through setScene, and timing comes from
 * dialogTimer's remaining and total milliseconds plus System.currentTimeMillis.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，负责渲染和交互（实现Runnable接口以运行帧循环逻辑）。
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int configValue;
    public static Stage[] frames;
    static Button[] slots;
    static int frameTick;
    static int cursorSlot;
    static byte dropCounter;
    static byte fxLevel;
    static byte settingValue;
    static byte settingState;
    static int offsetX;
    static int offsetY;
    static int tickCount;
    static int stageIndex;
    static int comboCount;
    /**
     * Indexed as levelData[levelIndex][stageIndex]. Element 1 of each entry is drawn in the HUD
     * after Board.comboCount when gameMode is not 1.
     */
    static final short[][][] levelData;
    private static Image headerImage;
    private static Image buttonImage;
    private static Image imgBomb;
    private static Image digitImage;
    private static Image imgArrow;
    private static Image bottomBar;
    private static Image menuItemsImage;
    private static Image menuCursorImage;
    private static Image cursorImage;
    static boolean pausedFlag;
    /**
     * Counts 100 ms ticks from 0 to 3 in updateScoreBar. The bar value is only recomputed on the
     * tick that finds it at 3. tickFlash resets it to 0.
     */
    private static int scoreAnimTicks;
    /**
     * Holds a value from 0 down to -205 that grows with the elapsed fraction of dialogTimer.
     * drawStageClear adds it to 240 to get the x where the sliding clear banner stops.
     */
    private static int tickScore;
    /**
     * Moves 3 px further left on every bar update once tickScore has reached -205.
     */
    private static int scoreOffsetX;
    static boolean clearDone;
    /**
     * Selects a quarter-width column of clearImage. It alternates 0 and 1 while the banner slides,
     * then steps 1, 2, 3 once it has settled.
     */
    private static int clearStep;
    static boolean bonusActive;
    /**
     * Current width and height (clearRevealX, clearRevealY) passed to Timer.scaleImage for the
     * growing clear background. Each grows by 10 px per frame up to the image size.
     */
    private static int clearRevealX;
    private static int clearRevealY;
    /**
     * Destination x of the clear banner. It grows by 20 per frame until it reaches 240 +
     * tickScore.
     */
    private static int clearSlide;
    /**
     * Becomes true once the banner has reached its stop position. This switches drawStageClear
     * from sliding to the final frame sequence.
     */
    private static boolean clearSettled;
    private static long flashStartMs;
    private static long scoreTickMs;
    private static boolean flashReady;
    /**
     * Five ranking values kept in descending order. drawSlidingPuzzle inserts a new result into
     * slot 4 and re-sorts, and drawLevelSelect shows the five values with a count-up.
     */
    private static int[] menuIndices;
    /**
     * Chooses timeImages[0] or [1] for the ranking row that matches Board.actionCount. It toggles
     * on every such draw, so that row flickers between the two digit strips.
     */
    private static int rankIcon;
    static int bonusCount;
    static Timer currentMenu;
    /**
     * Vertical offset added to every sliding panel. resetMenuScroll sets it to -320, and each
     * frame adds scrollSpeed to it, clamped so it never goes above 0.
     */
    private static int scrollY;
    /**
     * Grows by 10 per frame up to 60, so panels speed up as they drop in. From -320 at speed 0,
     * scrollY goes -310, -290, -260, -220, -170, -110, -50, then clamps to 0 on the ninth frame.
     */
    private static int scrollSpeed;
    /**
     * Extra y offsets walked through by hintTarget after a panel lands. They are added to every
     * panel coordinate.
     */
    private static int[] menuOffsets;
    /**
     * Index into menuOffsets. It advances by one per frame only while scrollY is 0 and stops at
     * the last index. Reaching that index is the signal that the menu accepts keys.
     */
    private static int hintTarget;
    private static int animTick;
    /**
     * Highlighted menu row, kept within 0..3. Row n puts the cursor at y 102 + 35n.
     */
    private static int menuSelection;
    /**
     * Offset below the resting position for the bottom bar and the results tile. It starts at 50
     * with bgScrollSpeed 20 and steps 50, 30, 20, then 2 px per frame, reaching 0 after twelve
     * frames. Below 10 the speed is pinned at 2.
     */
    private static int bgScrollX;
    private static int bgScrollSpeed;
    /**
     * isTitleScreen, inMenu and inGameOver choose which sub-screen drawCurrentScreen shows, tested
     * in that order. When none is set, the main list is shown. resetMenuScroll clears all three.
     */
    private static boolean isTitleScreen;
    private static boolean inMenu;
    private static boolean inGameOver;
    private int instanceCounter;
    /**
     * Alternates 0 and 1 while Board.comboActive is set, giving the HUD icon at y 8 + iconFrame a
     * 1 px jitter.
     */
    private static int iconFrame;
    private static int hintState;
    private static long blinkMs;
    /**
     * Picks the clock's digit strip: timeImages[0] when on, [1] when off. toggleBlink flips it at
     * most once per call, once its interval has passed.
     */
    private static boolean blinkOn;
    private static long borderMs;
    /**
     * Border style 0..3 for drawBorderFlash, cycled once per interval.
     */
    private static int borderIndex;
    static Timer dialogTimer;
    private static Image bgTileC;
    private static Image aboutImage;
    /**
     * Current scaled width and height (cursorX, cursorY) of cursorImage in drawSlidingPuzzle. Each
     * grows toward the image size.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * dragX and dragY step through gemPattern and colOffsets. The entry they select is added to
     * the scaled size, and both stop at the last index.
     */
    private static int dragX;
    private static int dragY;
    private static int[] gemPattern;
    private static int[] colOffsets;
    private static boolean showHint;
    private static Image iconSpriteEfc;
    private static Image settingsImage;
    private static Image aboutPanelImage;
    private static Image rankTabImage;
    private static Image iconKuang;
    private static Image helpImage;
    private static boolean gameStarted2;
    /**
     * Index of the first help line shown. Paging down adds 7 and paging up subtracts 1.
     */
    private int dragOffset;
    private static short hintIdx;
    /**
     * Settings value kept in 0..2 by the up and down keys on the settings screen.
     */
    private byte dropPhase;
    /**
     * Count-up values shown in the ranking table. Each rises by its dropSpeeds entry per frame
     * until it is no longer below the matching menuIndices entry, after which the exact
     * menuIndices value is drawn.
     */
    private static int[] dropTable;
    private int[] dropSpeeds;
    static int gameState;
    static Graphics screenGraphics;
    private static Image gameOverImg;
    private static String[] helpLines;
    static int gameMode;
    static boolean menuFlag;
    private static Image[] hudImages;
    static int levelIndex;
    private static Image numberImage;
    private static Image hintImage;
    private static Image clearImage;
    private static Image clearBgImage;
    private static Image[] timeImages;
    private static Image hintNumImage;
    private int animFrame;
    private static int bonusLevel;
    static int roundIndex;
    static int bonusMultiplier;

    /**
     * Runs one frame of a three-phase stage-clear popup. First it grows the clear background by 10
     * px per axis per frame. Next it slides a quarter-width frame of clearImage right along y 267.
     * Once settled, it shows frames 1 to 3 and then grants the reward. After finishing it adds
     * (bonusLevel + 1) * 10000 ms to dialogTimer, for example 10000 ms when bonusLevel is 0, and
     * adds (bonusMultiplier + 1) * 10 to bonusCount.
     */
    static void drawStageClear() {
        // The popup leaves the growing phase only when both the width and the height have reached
        // the full background size.
        if (clearRevealX >= clearBgImage.getWidth() && clearRevealY >= clearBgImage.getHeight()) {
            // drawRegion takes source x, y, width and height, then transform 0, destination x
            // clearSlide, y 267 and anchor 0. So clearSlide moves the banner horizontally.
            screenGraphics.drawRegion(clearImage, 0 + clearStep * (clearImage.getWidth() / 4), 0,
                    clearImage.getWidth() / 4, clearImage.getHeight(), 0, 0 + clearSlide, 267, 0);
            if (clearSettled) {
                // Once settled, the frames run as follows: the frame drawn with step 0 moves to 1,
                // then 1 to 2, then 2 to 3. The fourth settled call draws step 3 and finishes, so
                // three frames are shown after the banner stops.
                if (clearStep >= 3) {
                    resetStageClear();
                    bonusActive = false;
                    clearDone = true;
                    // The reward is applied only once per popup, because resetStageClear clears
                    // clearSettled and the reveal size. The next call therefore starts at the
                    // growing phase again.
                    dialogTimer.setRemaining(dialogTimer.getRemaining() + (bonusLevel + 1) * 10000);
                    bonusCount += (bonusMultiplier + 1) * 10;
                    delay(500);
                    return;
                }
                clearStep = ++clearStep > 3 ? 3 : clearStep;
                return;
            }
            // While sliding, the column alternates 0, 1, 0, 1, which animates the banner with the
            // first two quarters of clearImage.
            clearStep = ++clearStep < 2 ? clearStep : 0;
            // The stop point is 240 + tickScore, which lies between 35 and 240. With tickScore
            // -100, clearSlide goes 0, 20, ... 140 and stops on the seventh frame. At that point
            // clearSettled is set and the column restarts at 0.
            if ((clearSlide = (clearSlide += 20) < 240 + tickScore ? clearSlide : 240 + tickScore) >= 240 + tickScore) {
                clearDone = true;
                clearStep = 0;
                clearSettled = true;
                return;
            }
        } else {
            // Anchor 3 is HCENTER | VCENTER, so the scaled background grows outward around (25,
            // 300).
            screenGraphics.drawImage(Timer.scaleImage(clearBgImage, clearRevealX, clearRevealY), 25, 300, 3);
            clearRevealX = (clearRevealX += 10) < clearBgImage.getWidth() ? clearRevealX : clearBgImage.getWidth();
            clearRevealY = (clearRevealY += 10) < clearBgImage.getHeight() ? clearRevealY : clearBgImage.getHeight();
        }
    }

    /**
     * Returns the reveal to 1 by 1 and the slide to 0 for the next popup. It leaves clearStep and
     * clearDone unchanged.
     */
    private static void resetStageClear() {
        bonusActive = false;
        clearSettled = false;
        clearRevealX = 1;
        clearRevealY = 1;
        clearSlide = 0;
    }

    /**
     * Once at least interval ms have passed since the last trigger, sets flashReady, restarts the
     * bar tick count and stamps the new start time.
     */
    private static void tickFlash(long interval) {
        if (System.currentTimeMillis() - flashStartMs >= interval) {
            flashReady = true;
            scoreAnimTicks = 0;
            flashStartMs = System.currentTimeMillis();
        }
    }

    /**
     * Runs at most once per 100 ms. Every fourth run recomputes tickScore as -205 times the
     * elapsed fraction of dialogTimer, then clears flashReady. For example, total 60000 and
     * remaining 30000 give -(205 * 30000 / 60000) = -102 after integer division. The arithmetic is
     * done in long, and dialogTimer's total must be non-zero.
     */
    private static void updateScoreBar(int durationMs) {
        if (System.currentTimeMillis() - scoreTickMs >= 100L) {
            if (scoreAnimTicks == 3) {
                // Once the bar has reached its full -205, it stops being recomputed and
                // scoreOffsetX moves instead.
                if (tickScore <= -205) {
                    scoreOffsetX -= 3;
                } else {
                    tickScore = -(int) (205L * (dialogTimer.getTotal() - dialogTimer.getRemaining())
                            / dialogTimer.getTotal());
                }

                scoreAnimTicks = 0;
                flashReady = false;
            } else {
                scoreAnimTicks++;
            }

            scoreTickMs = System.currentTimeMillis();
        }
    }

    /**
     * Stacks five horizontal strips of iconSpriteEfc into one tall panel centred at x 120. Anchor
     * 17 is HCENTER | TOP. The body strip at baseY + 23 is drawn before the header at baseY, so
     * the header overlaps it. The middle strip repeats at baseY + 70 and baseY + 110, and the
     * footer sits at baseY + 177.
     */
    private static void drawMenuPanels(int originX, int baseY) {
        screenGraphics.drawRegion(iconSpriteEfc, 0, 50, 178, 70, 0,
                120, baseY + 23, 17);
        screenGraphics.drawRegion(iconSpriteEfc, 0, 0, 178, 47, 0,
                120, baseY, 17);
        screenGraphics.drawRegion(iconSpriteEfc, 0, 100, 178, 90, 0,
                120, baseY + 47 + 23, 17);
        screenGraphics.drawRegion(iconSpriteEfc, 0, 100, 178, 90, 0,
                120, baseY + 47 + 23 + 40, 17);
        screenGraphics.drawRegion(iconSpriteEfc, 0, 170, 178, 58, 0,
                120, baseY + 47 + 60 + 40 + 30, 17);
    }

    /**
     * Draws the ranking table: panel, two tabs, a frame and five rows. Each row's label is cell
     * idx of the 11-cell strip timeImages[0], and its score counts up from dropTable. It then
     * advances the shared drop-in slide.
     */
    private void drawLevelSelect() {
        drawMenuPanels(120, 40 + scrollY + menuOffsets[hintTarget]);

        if (rankTabImage != null) {
            screenGraphics.drawRegion(rankTabImage, 0, 0, 38, 19, 0, 61,
                    94 + scrollY + menuOffsets[hintTarget], 20);
            screenGraphics.drawRegion(rankTabImage, 39, 0, 38, 19, 0, 142,
                    94 + scrollY + menuOffsets[hintTarget], 20);
        }

        if (iconKuang != null) {
            screenGraphics.drawImage(iconKuang, 91, 54 + scrollY + menuOffsets[hintTarget], 20);
        }

        // Labels use cells 1 to 5 of the 11-cell strip. Cell width is the strip width divided by
        // 11.
        for (int idx = 1; idx < 6; idx++) {
            screenGraphics.drawRegion(timeImages[0],
                    0 + idx * timeImages[0].getWidth() / 11, 0,
                    timeImages[0].getWidth() / 11, timeImages[0].getHeight(),
                    0, 73,
                    100 + idx * (timeImages[0].getHeight() + 10) + scrollY + menuOffsets[hintTarget], 0);
        }

        for (int idx = 0; idx < 5; idx++) {
            // Only a non-zero latest result is highlighted. With actionCount 0, every row uses
            // timeImages[1] even if a ranking value is 0.
            if ((menuIndices[idx] == Board.actionCount) && (Board.actionCount != 0)) {
                drawNumber(timeImages[rankIcon],
                        (dropTable[idx] < menuIndices[idx])
                                ? (dropTable[idx] += dropSpeeds[idx]) : menuIndices[idx],
                        175, 100 + idx * (timeImages[0].getHeight() + 10) + 25
                        + scrollY + menuOffsets[hintTarget], timeImages[0].getWidth()
                        / 11, 0, 1, screenGraphics);
                rankIcon = (++rankIcon > 1) ? 0 : rankIcon;
            } else {
                drawNumber(
                        timeImages[1],
                        (dropTable[idx] < menuIndices[idx])
                                ? (dropTable[idx] += dropSpeeds[idx]) : menuIndices[idx],
                        175, 100
                        + idx
                        * (timeImages[0].getHeight() + 10) + 25
                        + scrollY + menuOffsets[hintTarget],
                        timeImages[0].getWidth()
                        / 11, 0, 1, screenGraphics);
            }
        }

        // Moves the panel down by scrollSpeed, clamps it at 0, then speeds up. hintTarget starts
        // walking menuOffsets only after the panel lands.
        scrollY = (scrollY += scrollSpeed) > 0 ? 0 : scrollY;
        scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;
        hintTarget = (scrollY == 0)
                ? (++hintTarget < menuOffsets.length ? hintTarget
                : menuOffsets.length - 1) : hintTarget;

    }

    /**
     * Draws the results panel: header, two buttons, label strips from quarters of imgBomb, and
     * numbers chosen by gameMode. In mode 0 these are comboCount, maxCombo / 3 and actionCount. In
     * mode 1 they are bonusCount and actionCount, shifted up 10 px. Board.scoreBonus is always
     * drawn. It then advances the panel slide and the rising bottom tile.
     */
    private void drawMainMenu() {
        if (iconSpriteEfc != null) {
            drawMenuPanels(120, 40 + scrollY + menuOffsets[hintTarget]);

            screenGraphics.drawImage(headerImage, 120, 65 + scrollY + menuOffsets[hintTarget], 3);

            screenGraphics.drawImage(buttonImage, 120, 130 + scrollY + menuOffsets[hintTarget], 17);

            screenGraphics.drawImage(buttonImage, 120, 200 + scrollY + menuOffsets[hintTarget], 17);

            // imgBomb is treated as four stacked label rows, each a quarter of its height. The
            // later source y values 19, 38 and 57 pick the second to fourth rows.
            screenGraphics.drawRegion(imgBomb, 0, 0, imgBomb.getWidth(),
                    imgBomb.getHeight() / 4, 0, 120,
                    90 + scrollY + menuOffsets[hintTarget], 17);

            if (gameMode == 0) {
                drawNumber(digitImage, comboCount, 130,
                        115 + scrollY + menuOffsets[hintTarget], 16, 0, 1, screenGraphics);

                // Source x 176 is the twelfth 16-pixel cell of digitImage, drawn beside the
                // number.
                screenGraphics.drawRegion(digitImage, 176, 0, 16, 16,
                        0, 140, 115 + scrollY + menuOffsets[hintTarget], 0);
            } else if (gameMode == 1) {
                drawNumber(digitImage, bonusCount, 120, 90 + scrollY + menuOffsets[hintTarget] + 25,
                        16, 0, 2, screenGraphics);

                screenGraphics.drawRegion(digitImage, 176, 0, 16, 16,
                        0, 140, 92 + scrollY + menuOffsets[hintTarget], 0);
            }

            if (gameMode == 0) {
                screenGraphics.drawRegion(imgBomb, 0, 19, imgBomb.getWidth(), imgBomb.getHeight() / 4,
                        0, 96, 145 + scrollY + menuOffsets[hintTarget], 17);

                screenGraphics.drawRegion(imgBomb, 0, 38, imgBomb.getWidth(), imgBomb.getHeight() / 4,
                        0, 96, 171 + scrollY + menuOffsets[hintTarget], 17);
            } else if (gameMode == 1) {
                screenGraphics.drawRegion(imgBomb, 0, 38, imgBomb.getWidth(), imgBomb.getHeight() / 4,
                        0, 96, 171 + scrollY + menuOffsets[hintTarget] - 10, 17);
            }

            screenGraphics.drawRegion(imgBomb, 0, 57, imgBomb.getWidth(), imgBomb.getHeight() / 4,
                    0, 120, 210 + scrollY + menuOffsets[hintTarget], 17);

            drawNumber(digitImage, Board.scoreBonus, 120,
                    235 + scrollY + menuOffsets[hintTarget], 16, 0, 2, screenGraphics);

            if (gameMode == 0) {
                drawNumber(digitImage, Board.maxCombo / 3, 127,
                        148 + scrollY + menuOffsets[hintTarget], 16, -3, 0, screenGraphics);

                drawNumber(digitImage, Board.actionCount, 127,
                        175 + scrollY + menuOffsets[hintTarget], 16, -3, 0, screenGraphics);
            } else if (gameMode == 1) {
                drawNumber(digitImage, Board.actionCount, 127,
                        175 + scrollY + menuOffsets[hintTarget] - 10, 16, -3, 0, screenGraphics);
            }

            animTick = ++animTick > 3 ? 0 : animTick;

            // The condition <= 0 keeps scrollY and otherwise clamps to 0. This matches the clamp
            // in the other screens.
            scrollY = (scrollY += scrollSpeed) <= 0 ? scrollY : 0;

            scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;

            hintTarget = (scrollY == 0) ? (++hintTarget < menuOffsets.length ? hintTarget
                            : menuOffsets.length - 1) : hintTarget;
        }

        if (bgTileC != null) {
            int direction = gameMode;

            // The tile rises into place from y 271 + bgScrollX, reaching y 271 when bgScrollX hits
            // 0.
            screenGraphics.drawRegion(bgTileC, 54, 0, 54, 49, 0, 0, 271 + bgScrollX, 0);

            bgScrollX = (bgScrollX -= bgScrollSpeed) < 0 ? 0 : bgScrollX;
            bgScrollSpeed = (bgScrollSpeed -= 10) < 10 ? 2 : bgScrollSpeed;
        }

    }

    /**
     * Clears the screen to white and draws the menu or one of its sub-screens, chosen by
     * isTitleScreen (settings), inMenu (help) or inGameOver (about). The sub-screen images are
     * loaded on entry and set to null on exit. The main list accepts keys only after its slide-in
     * has walked hintTarget to the last offset.
     */
    private void drawCurrentScreen() {
        if (helpImage == null) {
            helpImage = loadImage("/bangzhu.png");
        }

        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (isTitleScreen) {
            drawMenuPanels(120, 40 + scrollY + menuOffsets[hintTarget]);

            screenGraphics.drawImage(imgArrow, 120, 65 + scrollY + menuOffsets[hintTarget], 3);

            hintIdx = 0;

            screenGraphics.drawRegion(settingsImage, 0, 48, 115, 13, 0, 63, 123, 20);
            screenGraphics.drawRegion(settingsImage, 0, 26, 42, 20, 0, 97, 95, 20);
            screenGraphics.drawRegion(settingsImage, 3, 63, 38, 20, 0, 54, 206, 20);
            screenGraphics.drawRegion(settingsImage, 32, 0, 57, 24, 0, 90, 53, 20);

            drawSettingsBackground(screenGraphics);
            drawSettingsOptions(screenGraphics);
            drawSettingsValues(screenGraphics);
            drawSettingsCursor(screenGraphics);

            // The up and down keys move dropPhase by one per frame while held, clamped to 0..2.
            if (isKeyHeld(1)) {
                dropPhase--;
                if (dropPhase < 0) {
                    dropPhase = 0;
                }
            }

            if (isKeyHeld(2)) {
                dropPhase++;
                if (dropPhase > 2) {
                    dropPhase = 2;
                }
            }

            // Either key leaves settings and drops the settingsImage reference. Menu case 2 loads
            // it again on the next entry.
            if (isKeyHeld(65536)) {
                if (settingsImage != null) {
                    settingsImage = null;
                }
                isTitleScreen = false;
            }

            if (isKeyHeld(131072)) {
                if (settingsImage != null) {
                    settingsImage = null;
                }
                isTitleScreen = false;
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                        0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

                bgScrollX = (bgScrollX -= bgScrollSpeed) < 0 ? 0 : bgScrollX;

                bgScrollSpeed = (bgScrollSpeed -= 10) < 10 ? 2 : bgScrollSpeed;
                return;
            }
        } else if (inMenu) {
            if (iconSpriteEfc != null) {
                drawMenuPanels(120, 40 + scrollY + menuOffsets[hintTarget]);

                screenGraphics.drawImage(imgArrow, 120, 61 + scrollY + menuOffsets[hintTarget], 3);

                hintIdx = 0;

                screenGraphics.drawImage(helpImage, 92, 52, 20);

                scrollY = (scrollY += scrollSpeed) > 0 ? 0 : scrollY;

                scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;

                hintTarget = (scrollY == 0) ? (++hintTarget < menuOffsets.length ? hintTarget
                                : menuOffsets.length - 1) : hintTarget;
            }

            // The clip keeps help text inside the panel window. It is reset to the full screen
            // right after the text loop, so later drawing is not cut.
            screenGraphics.setClip(48, 85, 150, 158);

            // When more than 8 lines remain from dragOffset, only 7 are drawn. Otherwise every
            // remaining line is drawn, 20 px apart.
            if (helpLines.length - dragOffset > 8) {
                for (int idx = 0; idx < 7; idx++) {
                    drawWrappedText(screenGraphics, helpLines[dragOffset + idx], 140,
                            120, 90 + idx * 20, 20, 17);
                }
            } else {
                for (int idx = 0; idx < helpLines.length - dragOffset; idx++) {
                    drawWrappedText(screenGraphics, helpLines[dragOffset + idx], 140,
                            120, 90 + idx * 20, 20, 17);
                }
            }

            screenGraphics.setClip(0, 0, 240, 320);

            // The more-below arrow is drawn with a 0 to 3 px bob while more than 8 lines remain.
            if (dragOffset < helpLines.length - 8) {
                screenGraphics.drawImage(gameOverImg, 178, 230 + animFrame, 0);
                animFrame = ++animFrame < 4 ? animFrame : 0;
            }

            if (isKeyHeld(1048576) || isKeyHeld(2)) // 向下翻页
            {
                dragOffset += 7;
                if (dragOffset > (helpLines.length - 8)) {
                    dragOffset = helpLines.length - 7;
                }
            }

            if (isKeyHeld(1)) // 向上
            {
                dragOffset = --dragOffset < 0 ? 0 : dragOffset;
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(),
                        bottomBar.getHeight() / 2, 0, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);

                bgScrollX = (bgScrollX -= bgScrollSpeed) < 0 ? 0 : bgScrollX;

                bgScrollSpeed = (bgScrollSpeed -= 10) < 10 ? 2 : bgScrollSpeed;
            }

            // Leaving help restarts the text at the top and drops the arrow image. Menu case 1
            // loads it again.
            if (isKeyHeld(131072)) {
                dragOffset = 0;

                if (gameOverImg != null) {
                    gameOverImg = null;
                }

                inMenu = false;
                return;
            }
        } else if (inGameOver) {
            aboutImage.getWidth();
            aboutImage.getHeight();

            drawBanner(120, 160);

            if (showHint) {
                screenGraphics.drawRegion(aboutPanelImage, 25, 17, 165, 23, 0, 120, 160, 3);
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                        0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

                screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(),
                        bottomBar.getHeight() / 2, 0, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);

            }

            // Tears the current level down in the order unloadLevel, freeWorldImages, resetWorld
            // before marking gameStarted2, reloading the loading logo and switching to scene 90.
            if (isKeyHeld(65536)) {
                unloadLevel(true);
                freeWorldImages();
                resetWorld();
                gameStarted2 = true;
                reloadLoadingLogo();
                setScene(90);
            }
            if (isKeyHeld(131072)) {
                inGameOver = false;

                if (aboutPanelImage != null) {
                    aboutPanelImage = null;
                    return;
                }
            }
        } else {
            if (iconSpriteEfc != null) {
                drawMenuPanels(120, 40 + scrollY + menuOffsets[hintTarget]);

                screenGraphics.drawImage(imgArrow, 120, 65 + scrollY + menuOffsets[hintTarget], 3);

                // The cursor y follows menuSelection at a 35 px step, aligned with the four item
                // rows drawn below, which start at y 105.
                screenGraphics.drawImage(menuCursorImage, 120, 102 + menuSelection * 35 + scrollY + menuOffsets[hintTarget], 17);

                for (int idx = 0; idx < 4; idx++) {
                    // menuItemsImage holds four stacked labels, each a quarter of its height.
                    screenGraphics.drawRegion(menuItemsImage, 0, idx * (menuItemsImage.getHeight() / 4),
                            menuItemsImage.getWidth(), menuItemsImage.getHeight() / 4, 0, 80,
                            105 + idx * 35 + scrollY + menuOffsets[hintTarget], 0);
                }

                scrollY = (scrollY += scrollSpeed) > 0 ? 0 : scrollY;

                scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;

                hintTarget = (scrollY == 0) ? (++hintTarget < menuOffsets.length ? hintTarget
                                : menuOffsets.length - 1) : hintTarget;
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                        0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

                screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(),
                        bottomBar.getHeight() / 2, 0, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);

                bgScrollX = (bgScrollX -= bgScrollSpeed) < 0 ? 0 : bgScrollX;

                bgScrollSpeed = (bgScrollSpeed -= 10) < 10 ? 2 : bgScrollSpeed;
            }

            // 菜单滑入完成后才响应按键
            if (hintTarget == menuOffsets.length - 1) {
                if (isKeyHeld(1) || isKeyHeld(64)) {
                    menuSelection = --menuSelection < 0 ? 0 : menuSelection;
                }

                if (isKeyHeld(2) || isKeyHeld(4096)) {
                    menuSelection = ++menuSelection < 4 ? menuSelection : 3;
                }

                // Both confirm keys act on the current selection in the same frame it was moved.
                // Setting a flag here changes which branch draws from the next frame on.
                if (isKeyHeld(1048576) || isKeyHeld(65536)) {
                    switch (menuSelection) {
                        case 0:
                            // Both timers are stopped before music restarts and scene 10 starts.
                            // This is the same sequence the back key runs below.
                            if (dialogTimer.isRunning()) {
                                dialogTimer.stop();
                            }

                            if (currentMenu.isRunning()) {
                                currentMenu.stop();
                            }

                            stopMusic();
                            playMusic(1, -1);
                            setScene(10);
                            break;
                        case 1:
                            if (gameOverImg == null) {
                                gameOverImg = loadImage("/gs_go.png");
                            }
                            inMenu = true;
                            break;
                        case 2:
                            if (settingsImage == null) {
                                settingsImage = loadImage("/shezhilingjian.png");
                            }
                            isTitleScreen = true;
                            break;
                        case 3:
                            inGameOver = true;
                            if (aboutPanelImage == null) {
                                aboutPanelImage = loadImage("/jiashuyouxi.png");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // The back key first restores the slide-in state, so the menu drops in again when
                // it is next shown. It then leaves exactly as case 0 does, and also drops the
                // settings and about images.
                if (isKeyHeld(131072)) {
                    resetMenuScroll();

                    if (dialogTimer.isRunning()) {
                        dialogTimer.stop();
                    }

                    if (currentMenu.isRunning()) {
                        currentMenu.stop();
                    }

                    stopMusic();
                    playMusic(1, -1);
                    setScene(10);

                    if (settingsImage != null) {
                        settingsImage = null;
                    }

                    if (aboutPanelImage != null) {
                        aboutPanelImage = null;
                    }
                }
            }
        }
    }

    /**
     * Puts the panel one full screen height (320 px) above its resting place, at zero speed, so
     * the next drop-in accelerates from rest. It also restarts the bottom-bar rise at 50 px and
     * speed 20, and returns to the main list.
     */
    private static void resetMenuScroll() {
        scrollY = -320;
        hintTarget = 0;
        scrollSpeed = 0;
        bgScrollX = 50;
        bgScrollSpeed = 20;
        isTitleScreen = false;
        inMenu = false;
        inGameOver = false;
    }

    /**
     * Zooms cursorImage up from its current scaled size, drawn centred at (120, 160), until it is
     * full size. The confirm key then stores the result in the ranking when gameMode is 1, saves
     * and switches to scene 107. On exit it sets bottomBar and cursorImage to null, so this method
     * needs both reloaded before it is drawn again.
     */
    private void drawSlidingPuzzle() {
        // Once both sizes are full and both indexes have reached their last entry, the original
        // image is drawn, with no call to Timer.scaleImage.
        if ((cursorY == cursorImage.getHeight()) && (cursorX == cursorImage.getWidth())
                && (dragX == gemPattern.length - 1) && (dragY == gemPattern.length - 1)) {
            screenGraphics.drawImage(cursorImage, 120, 160, 3);
        } else {
            screenGraphics.drawImage(Timer.scaleImage(cursorImage, cursorX + gemPattern[dragY],
                            cursorY + colOffsets[dragX]), 120, 160, 3);
        }

        // The longer side grows faster by the integer ratio of the sides. For example, a 240 by
        // 120 image grows 100 px in width and 50 px in height per frame, so both sides reach full
        // size together.
        if (cursorImage.getWidth() > cursorImage.getHeight()) {
            cursorX = (cursorX += 50 * (cursorImage.getWidth() / cursorImage.getHeight())) < cursorImage.getWidth()
                    ? cursorX : cursorImage.getWidth();

            cursorY = (cursorY += 50) < cursorImage.getHeight() ? cursorY : cursorImage.getHeight();
        } else {
            cursorX = (cursorX += 50) < cursorImage.getWidth() ? cursorX : cursorImage.getWidth();

            cursorY = (cursorY += 50 * (cursorImage.getHeight() / cursorImage.getWidth())) < cursorImage.getHeight()
                    ? cursorY : cursorImage.getHeight();
        }

        if (instanceCounter >= cursorImage.getWidth()) {
            instanceCounter = cursorImage.getWidth();

            dragY = ++dragY < colOffsets.length ? dragY : colOffsets.length - 1;
        }

        if (cursorY >= cursorImage.getHeight()) {
            cursorY = cursorImage.getHeight();

            dragX = ++dragX < gemPattern.length ? dragX : gemPattern.length - 1;
        }

        screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

        if (isKeyHeld(65536)) {
            if (gameMode == 1) {
                // The new result replaces the lowest of the five entries only if it is larger. The
                // sort then moves it into place. For example, [50, 40, 30, 20, 10] with 35 becomes
                // [50, 40, 35, 30, 20].
                if (Board.actionCount > menuIndices[4]) {
                    menuIndices[4] = Board.actionCount;
                }

                // 排行榜降序排序
                for (int outer = 0; outer < menuIndices.length; outer++) {
                    for (int inner = 0; inner < (menuIndices.length - 1); inner++) {
                        if (menuIndices[inner] < menuIndices[inner + 1]) {
                            int swap = menuIndices[inner];
                            menuIndices[inner] = menuIndices[inner + 1];
                            menuIndices[inner + 1] = swap;
                        }
                    }
                }
            }

            // The ranking is saved before the scene changes, so the sorted entries are what is
            // written.
            writeSaveData();

            setScene(107);

            if (bottomBar != null) {
                bottomBar = null;
            }

            if (cursorImage != null) {
                cursorImage = null;
            }

            instanceCounter = 1;
        }
    }

    /**
     * Draws the in-game HUD: the header, a hint counter, a progress figure and score, and corner
     * art positioned from the heights of hudImages 3 to 5, measured up from the 320 px bottom. In
     * scene 10 it also draws the countdown clock, which blinks and gets a flashing red border when
     * time is low or gameMode is 1.
     */
    private void drawHud() {
        pausedFlag = true;
        pausedFlag = false;
        if (Board.comboActive) {
            iconFrame = ++iconFrame < 2 ? iconFrame : 0;
        } else {
            Board.comboActive = false;
        }

        screenGraphics.drawImage(hudImages[2], 120, 0, 17);

        screenGraphics.drawRegion(hintImage, 19, 0, 14, 14, 0, 12, 31, 0);
        screenGraphics.drawRegion(hintNumImage, 27, 0, 9, 13,
                0, 35, 31, 0);
        drawNumber(hintNumImage, hintState, 44, 31, 9, 1, 0, screenGraphics);
        // Mode 1 shows only Board.actionCount. Other modes show Board.comboCount followed by the
        // level target taken from levelData.
        if (gameMode != 1) {
            drawNumber(numberImage, Board.comboCount, 40, 10, 10, 0, 1, screenGraphics);
            screenGraphics.drawRegion(numberImage, 100, 0, 10, 10,
                    0, 40, 10, 0);

            drawNumber(numberImage, levelData[levelIndex][stageIndex][1], 70, 10, 10, 0, 1, screenGraphics);
            screenGraphics.drawRegion(numberImage, 110, 0, 10, 10,
                    0, 10, 10, 0);
        } else {
            drawNumber(numberImage, Board.actionCount, 60, 10, 10, 0, 1, screenGraphics);
            screenGraphics.drawRegion(numberImage, 110, 0, 10, 10,
                    0, 10, 10, 0);
        }

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(29, 252, 22, 20);
        screenGraphics.drawRegion(hudImages[5], 77, 46, 15, 15, 0,
                32, 320 - hudImages[3].getHeight()
                - hudImages[4].getHeight() + 3 - 15 + 5,
                20);
        screenGraphics.drawRegion(hudImages[5], 0, 0, 77, 61, 0,
                0, 320 - hudImages[3].getHeight()
                - hudImages[4].getHeight() + 3 - hudImages[5].getHeight() + 6,
                20);

        screenGraphics.drawRegion(hudImages[7], 150, 0, 15, 14, 0,
                110, 8 + iconFrame,
                20);

        drawNumber(hudImages[7], Board.scoreBonus,
                211, 8, 15, -4,
                1, screenGraphics);

        if (gameState == 10) {
            // Blinking starts below 30000 ms remaining, or always in mode 1. Below 10000 ms, both
            // the blink and the border step every 50 ms instead of every 200 ms.
            if (dialogTimer.getRemaining() < 30000L || gameMode == 1) {
                if (dialogTimer.getRemaining() < 10000L) {
                    toggleBlink(50L);

                    drawBorderFlash(50);
                } else {
                    toggleBlink(200L);

                    drawBorderFlash(200);
                }

                if (blinkOn) {
                    // The clock offset depends on levelIndex. Values other than 0 to 3 draw no
                    // clock.
                    switch (levelIndex) {
                        case 0:
                            drawClock(5, 18, 0);
                            break;
                        case 1:
                            drawClock(15, 18, 0);
                            break;
                        case 2:
                            drawClock(20, 18, 0);
                            break;
                        case 3:
                            drawClock(6, 16, 0);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (levelIndex) {
                        case 0:
                            drawClock(5, 18, 1);
                            break;
                        case 1:
                            drawClock(15, 18, 1);
                            break;
                        case 2:
                            drawClock(20, 18, 1);
                            break;
                        case 3:
                            drawClock(6, 16, 1);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // With plenty of time left, the clock is steady on strip 1 with no border.
                switch (levelIndex) {
                    case 0:
                        drawClock(5, 18, 1);
                        break;
                    case 1:
                        drawClock(15, 18, 1);
                        break;
                    case 2:
                        drawClock(20, 18, 1);
                        break;
                    case 3:
                        drawClock(6, 16, 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Flips blinkOn only if interval ms have passed since the last flip. Because it runs once per
     * frame, a flip can come later than the interval but never earlier.
     */
    private static void toggleBlink(long interval) {
        if (System.currentTimeMillis() - blinkMs >= interval) {
            blinkOn = !blinkOn;
            blinkMs = System.currentTimeMillis();
        }
    }

    /**
     * Draws a red frame whose outline pair moves inward with borderIndex. Style 0 is the edge
     * line, 1 adds the next line in, and 2 and 3 shift the pair one pixel further in each, then
     * the cycle returns to 0. borderIndex advances only after interval ms.
     */
    private static void drawBorderFlash(int interval) {
        screenGraphics.setColor(0xff0000);

        switch (borderIndex) {
            case 0:
                screenGraphics.drawRect(0, 0, 239, 319);
                break;
            case 1:
                screenGraphics.drawRect(0, 0, 239, 319);
                screenGraphics.drawRect(1, 1, 237, 317);
                break;
            case 2:
                screenGraphics.drawRect(1, 1, 237, 317);
                screenGraphics.drawRect(2, 2, 235, 315);
                break;
            case 3:
                screenGraphics.drawRect(2, 2, 235, 315);
                screenGraphics.drawRect(3, 3, 233, 313);
                break;
            default:
                break;
        }

        if (System.currentTimeMillis() - borderMs >= interval) {
            borderIndex = ++borderIndex > 3 ? 0 : borderIndex;

            borderMs = System.currentTimeMillis();
        }
    }

    /**
     * Draws dialogTimer's remaining time as minutes, a colon cell at source x 120 and seconds, at
     * a position shifted by (px, py). Anchor 33 is HCENTER | BOTTOM for the colon. For example,
     * 65400 ms gives minutes 1 and seconds 5.
     */
    private static void drawClock(int px, int py, int slot) {
        drawNumber(
                timeImages[slot],
                (int) dialogTimer.getRemaining() / 60000,//分
                px + 128 + 10 - 3,
                270 - py,
                12, 0, 1, screenGraphics);

        screenGraphics.drawRegion(
                timeImages[slot],
                120,
                0,
                9,
                timeImages[slot].getHeight(),
                0,
                px + 140 - 2,
                285 - py - 2 + 2,
                33);

        drawNumber(
                timeImages[slot],
                (int) dialogTimer.getRemaining() / 1000 % 60,//秒
                px + 150 + 10 + 3,
                270 - py,
                12, 0, 1, screenGraphics);

        // A value under 10 gets an extra 0 drawn 10 px to its left, so 65400 ms reads as 01:05.
        if ((int) dialogTimer.getRemaining() / 1000 % 60 < 10) {
            drawNumber(
                    timeImages[slot],
                    0,
                    px + 150 + 10 + 3 - 10,
                    270 - py,
                    12, 0, 1, screenGraphics);
        }

        if ((int) dialogTimer.getRemaining() / 60000 < 10) {
            drawNumber(
                    timeImages[slot],
                    0,
                    px + 128 + 10 - 3 - 10,
                    270 - py,
                    12, 0, 1, screenGraphics);
        }
    }

}
