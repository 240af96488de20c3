/*
 * Keeps one shared, static state for the game canvas: resource name tables, animation offset
 * tables, timers, fonts and text tables, all filled by the static initializer when the class
 * loads. It also manages a fixed pool of 100 TileSprite shells held in two doubly linked lists,
 * threaded through the parallel short arrays nextShell and prevShell. The free list starts at
 * freeHead and the active list at activeHead. initActorShells must run before activateActor or
 * deactivateActor. Activation pops the free head and pushes it onto the active head, and
 * deactivation unlinks any active shell and pushes it back onto the free head.
 *
 * Runs a MIDP game screen. A static pool of TileSprite actors is kept in index-linked lists,
 * updated once per frame and painted in layer order, while the scene number in gameState decides
 * which images, texts and timers are live. The constructor builds the pool and resources, reads
 * saved progress from a record store and enters scene 46. startLoop then starts a thread whose run
 * loop requests a repaint about every 80 ms until quitRequested turns true. setScene is the one path for
 * scene changes: it resets the shared per-scene counters and flags, then loads or frees what the
 * new scene needs. Almost all state is static, so every method here reads and writes the same
 * pool, lists and scene flags.
 *
 * Draws the game's screens onto the shared screenGraphics and moves their animations forward each
 * time they are drawn. The screens are the time block's cyclone popup that grows and then slides, a results
 * panel and a ranking table that drop in from above, a menu with help, settings and about
 * sub-screens, a zooming picture, and the in-game HUD with its countdown clock. All state sits in
 * static fields that persist between frames, so each draw method both paints and steps counters
 * such as scrollY, scrollSpeed and panelShakeIndex. Each method must therefore be called once per
 * frame. Input comes from isKeyPressed, scene changes go through setScene, and timing comes from
 * levelTimer's remaining and total milliseconds plus System.currentTimeMillis.
 *
 * Draws the game's front-end screens on a 240x320 MIDP canvas: a timed logo sequence, a percentage
 * loading screen, a five-item main menu with a confirm overlay, a three-item mode menu, a settings
 * prompt and a scrolling text list. Each draw method runs once per frame for the current scene,
 * polls keys through isKeyPressed and switches scenes with setScene. Static fields carry animation
 * progress between frames (panelY, bannerY, itemIndex, panelSteps, bannerSteps), so
 * resetPanelState must run before a menu is entered again or its slide-in will not replay.
 * loadingProgress doubles as the loading percentage that drawMenuLoading advances and drawReadingScreen
 * prints.
 *
 * Draws the game's menu screens on a MIDP Canvas: the settings panel, the scrolling help and
 * credits page, the exit confirmation and the high-score table. Each screen method draws one frame
 * and reads pressed keys through isKeyPressed to change its own state or switch screens with
 * setScene. Panels slide up into place: pageSlideY or settingsSlideY starts positive, drops by 100
 * each frame until it reaches 0, and is subtracted from every y coordinate. Static fields such as
 * gameState, musicVolume and settingsSlideY are shared by the screens, so values set on one screen carry
 * over to the others.
 *
 * Runs the whole game as a state machine driven from paint. Each repaint first takes one key state
 * from a six-slot ring buffer and works out which keys were newly pressed or double-tapped, then
 * switches on gameState to update and draw that screen. Most data lives in static fields shared
 * with helpers such as setScene, isKeyPressed, paintScene and the TileSprite statics. A screen moves
 * to another by calling setScene with the next state number from inside its branch. After every
 * frame the soft-key bits are released, so one press acts only once. Drawing assumes a fixed
 * 240x320 area.
 *
 * Runs the game's menus, upgrade screen, saving and key input on a canvas drawn at fixed 240 by
 * 320 coordinates, with nearly all state kept in static fields that every method shares. Image
 * groups are loaded lazily by load methods and dropped by matching free methods that null the
 * references and call System.gc, so each draw method needs its load partner to run first. Key
 * events become bit masks: keyPressed and keyReleased keep a running mask and queue snapshots of
 * it in a six-slot ring, while isKeyPressed tests a separate mask, pressedKeys. Menu choices and
 * progress are saved as short byte records, one record per store, overwritten in place.
 *
 * Runs the screen of a grid-based game. Touches on the screen are turned into key presses, and
 * device key codes are mapped to single key bits. The class loads strings, tables, images and
 * level frames from resources, frees level data, reads big-endian numbers from streams, plays
 * looping MIDI tracks and draws a few overlays. All state is static and shared by these helpers. A
 * level is set up by calling advanceLoading again and again: each call runs one step and moves the
 * step counter forward until the last step, at 100, starts the music, the timers and the first
 * scene.
 *
 * Runs board effects on a 9-row, 7-column grid held in TileSprite.board, where each cell holds
 * either an index into actors or one of the markers -1 and -2. drawMoveHints scans for same-colour
 * arrangements one move from a line. The public methods each choose cells by their own rule: a
 * random level, a row or column, flagged tiles, or a random area. For every live tile chosen they
 * call TileSprite.recordCombo and markMerging, and awakened tiles raise TileSprite.awakenedCleared up
 * to a per-stage cap. The static counters lightningClearCount and yellowClearCount limit how many
 * tiles one call clears; lightningClearCount carries over between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost every field is static, so all instances share one copy. Only key handling, credits,
 * about, options, paint count, map cursor and top list are kept per instance.
 *
 * 游戏画布类，负责渲染和交互（实现Runnable接口以运行帧循环逻辑）。
 *
 * One canvas hosts every screen. Its instance fields hold only values local to this canvas: the
 * bobbing offsets, the sliding world-name bar, the world marker table and the last state seen.
 * Everything else is static and shared with the other game classes.
 *
 * Every field is static, so the static helpers below read and write the same game state with no
 * instance; screenGraphics must be set before any drawing helper runs.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // ========================================================================
    // │ Fields                                                               │
    // ========================================================================
    private static boolean loaded;
    /**
     * File names given to Stage.load by loadSheet, indexed the same way as frames.
     */
    private static String[] sheetNames;
    /**
     * Assigned once in the static initializer from the length of sheetNames (11 names), and frames
     * is sized from it, so each name has one Stage slot.
     */
    static final int SHEET_COUNT;
    /**
     * Filled lazily by loadSheet and emptied by unloadLevel; its length decides how many loading
     * steps advanceLoading spends on frames.
     */
    public static Stage[] frames;
    static Button[] slots;
    static byte[] dataBuffer;
    private static int actorTotal;
    /**
     * Fixed pool of 100 shells indexed by shell id. Slots are reused, never reallocated, after
     * initActorShells.
     *
     * Tile objects addressed by the non-negative values stored in TileSprite.board; every method
     * here reads color, awakened, animId or state from the entry a board cell points to.
     */
    static TileSprite[] actors; // Pool of all game objects
    /**
     * nextShell and prevShell hold the links of whichever list a shell is on, free or active, with
     * -1 marking the end of a list.
     */
    private static short[] nextShell; // Linked list: next active actor slot
    private static short[] prevShell;
    /**
     * -1 when no shell is active; deactivateActor moves it to the successor when the head shell is
     * unlinked.
     */
    private static int activeHead; // Head of active actor linked list
    /**
     * -1 when every shell is in use, which makes activateActor return null.
     */
    private static int freeHead;
    private static short[] paintOrderNext; // Linked list for rendering order (z-sorted)
    private static int sortCursor; // Used to traverse the actor lists during update and rendering
    /**
     * Per-shell negative id handed to actors activated without a real id. It starts at -i-64 and
     * drops by 64 on each release, so shell 3 issues -67, then -131.
     */
    private static int[] tempActorIds; // Used to verify which negative id occupies a slot
    /**
     * Incremented in activateActor and decremented in deactivateActor, so it equals the length of
     * the active list.
     */
    private static int activeActorCount;
    static int frameTick;
    private static short[] actorStates;
    private static byte[] tileData;
    private static short[][] mapLayers;
    static byte[][][] mapData;
    /**
     * moveId >= 0 marks a move in progress. moveTick is -1 until the move's first tick in updateFrame,
     * then counts ticks while moveOffset grows by 3 per tick, so moveOffset equals 3 * moveTick
     * during a move.
     */
    static int moveId;
    static int moveTick;
    static int moveOffset;
    /**
     * Holds -1 when nothing is selected; endMove and resetAll put it back to -1.
     */
    private static int activeIndex;
    private static TileSprite activeEntity;
    private static boolean activeFlag;
    /**
     * Animation each magic's icon is asked to play, -1 for none: 2 fires the red, white and yellow
     * magics, 9 the blue one. When a flying item lands, red, white and yellow are reset to 0 and
     * blue to 4, together with the colour fields below.
     */
    static byte redMagicAnim;
    static byte whiteMagicAnim;
    static byte yellowMagicAnim;
    static byte blueMagicAnim;
    /**
     * Colour whose magic is armed, -1 for none; the item landing code writes -1 here and into
     * heldTileColor.
     */
    static int armedMagicColor;
    static int magicMatchColor;
    static int heldTileColor;
    static int magicCheckState;
    static int dragEndY;
    private static short[] boardCells;
    /**
     * Per-kind tile tallies; this canvas only declares them.
     */
    static int[] board;
    /**
     * Maps a nonnegative actor id to its shell id; deactivateActor writes -1 there. activateActor
     * reads it to refuse activating an already mapped actor unless forced.
     */
    private static short[] shellByActorId; // Maps actor ID to slot index in actors
    /**
     * Counts updateFrame calls; resetAll sets it back to 0.
     */
    private static int elapsedTicks;
    private static int lastLevel;
    /**
     * True only while scene 10 is active, as set in setScene; it gates the time marker, the clock
     * freeze and the time-out scene switch in paintScene.
     */
    private static boolean inPlayScene;
    static boolean quitRequested;
    /**
     * Time the current frame began; run waits until 80 ms past it before requesting the next
     * repaint.
     */
    private static long frameStart;
    private static boolean displayReady;
    private static Image backgroundImage;
    /**
     * Number of levels in each world. Once stageIndex passes levelsPerWorld[worldIndex] - 1, the
     * result screen moves on to the next world.
     */
    private static int[] levelsPerWorld;
    static int stageIndex;
    /**
     * Set when the last level of a world has just been cleared. On the world map the back key then
     * releases game assets and returns to the main menu, instead of going to the mode menu.
     */
    private static boolean worldCleared;
    static int levelClearSeconds;
    /**
     * Indexed as levelData[worldIndex][stageIndex]. Element 1 of each entry is drawn in the HUD
     * after TileSprite.awakenedCleared when gameMode is not 1.
     *
     * Indexed as [worldIndex][stageIndex][k]; the upgrade screen reads entries 4 to 11 as the state
     * of its eight cells, where -1 marks a cell that is drawn greyed and cannot be edited outside
     * gameMode 1.
     *
     * Per-level tables filled by loadStrings; advanceLoading reads entry [level][stage][3] as a
     * stage time in seconds.
     *
     * Element [worldIndex][stageIndex][1] is the cap on TileSprite.awakenedCleared for the current
     * stage: awakened tiles raise the count only while it is below this value.
     */
    static final short[][][] levelData;
    private static Image headerImage;
    private static Image resultLineImage;
    private static Image resultLabelsImage;
    private static Image digitImage;
    private static Image pauseTitleImage;
    /**
     * A two-row image: the top half is drawn at the bottom-left as the left soft-key label, and
     * the bottom half at the bottom-right. States 108 and 115 set it to null when they are left.
     */
    private static Image bottomBar;
    private static Image menuItemsImage;
    private static Image menuCursorImage;
    private static Image timeOverImage;
    private static Image logoImage0;
    private static Image logoImage1;
    private static Image logoImage2;
    private static String[] messageLines;
    static boolean frameDirty;
    /**
     * Size of one frame in the guide strip; frame n is the region that starts at x = n *
     * timeMarkerFrameWidth in hudImages[0].
     */
    private static int timeMarkerFrameWidth;
    private static int timeMarkerFrameHeight;
    /**
     * Counts 100 ms ticks from 0 to 3 in updateTimeMarker. The bar value is only recomputed on the
     * tick that finds it at 3. tickFlash resets it to 0.
     */
    private static int timeMarkerFrame;
    /**
     * Alternates between 0 and 1 every 500 ms while paused; shifted left by 3 it picks source x 0
     * or 8 in hudImages[0].
     */
    private static int blinkFrame;
    /**
     * Holds a value from 0 down to -205 that grows with the elapsed fraction of levelTimer.
     * drawTimeBonus adds it to 240 to get the x where the sliding cyclone banner stops.
     *
     * Horizontal shift of the guide strip from its x of 240; skipping the tutorial sets it back to
     * 0.
     */
    private static int timeMarkerOffsetX;
    /**
     * Moves 3 px further up on every bar update once timeMarkerOffsetX has reached -205.
     */
    private static int timeMarkerOffsetY;
    /**
     * While true, paintScene keeps both timers paused until (timeItemLevel + 1) * 5000 ms have
     * passed since lastTickMillis.
     */
    static boolean clockFrozen;
    private static boolean vibrationOn;
    private static long lastTickMillis;
    /**
     * Selects a quarter-width column of cycloneImage. It alternates 0 and 1 while the banner slides,
     * then steps 1, 2, 3 once it has settled.
     */
    private static int timeBonusStep;
    static boolean bonusActive;
    /**
     * Current width and height (timeBonusRevealX, timeBonusRevealY) passed to Timer.scaleImage for the
     * growing cyclone background. Each grows by 10 px per frame up to the image size.
     */
    private static int timeBonusRevealX;
    private static int timeBonusRevealY;
    /**
     * Destination x of the cyclone banner. It grows by 20 per frame until it reaches 240 +
     * timeMarkerOffsetX.
     */
    private static int timeBonusSlide;
    /**
     * Becomes true once the banner has reached its stop position. This switches drawTimeBonus
     * from sliding to the final frame sequence.
     */
    private static boolean timeBonusSettled;
    private static long blinkTime;
    private static long timeMarkerWalkMs;
    private static long timeMarkerFrameMs;
    private static boolean timeMarkerWalking;
    /**
     * Five ranking values kept in descending order. drawTimeOver inserts a new result into
     * slot 4 and re-sorts, and drawRoundRanking shows the five values with a count-up.
     *
     * One value per entry is saved and restored as a single byte each, so only values 0 to 255
     * survive a write and read.
     */
    private static int[] rankingScores;
    /**
     * Chooses timeImages[0] or [1] for the ranking row that matches TileSprite.tilesCleared. It toggles
     * on every such draw, so that row flickers between the two digit strips.
     */
    private static int rankFlicker;
    static int comboCount;
    /**
     * Started and paused together with levelTimer in the last loading step.
     */
    static Timer playTimer;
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
     * Extra y offsets walked through by panelShakeIndex after a panel lands. They are added to every
     * panel coordinate.
     */
    private static int[] panelShakeOffsets;
    /**
     * Index into panelShakeOffsets. It advances by one per frame only while scrollY is 0 and stops at
     * the last index. Reaching that index is the signal that the menu accepts keys.
     */
    private static int panelShakeIndex;
    private static int animTick;
    /**
     * Highlighted menu row, kept within 0..3. Row n puts the cursor at y 102 + 35n.
     */
    private static int menuSelection;
    /**
     * Offset below the resting position for the results tile. It starts at 50
     * with softKeyRiseSpeed 20 and steps 50, 30, 20, then 2 px per frame, reaching 0 after twelve
     * frames. Below 10 the speed is pinned at 2.
     */
    private static int softKeyRiseY;
    private static int softKeyRiseSpeed;
    /**
     * inPauseSettings, inPauseHelp and inEndGameConfirm choose which sub-screen drawPauseMenu shows, tested
     * in that order. When none is set, the main list is shown. resetMenuScroll clears all three.
     */
    private static boolean inPauseSettings;
    private static boolean inPauseHelp;
    private static boolean inEndGameConfirm;
    private int instanceCounter = 1;
    /**
     * Alternates 0 and 1 while TileSprite.comboActive is set, giving the HUD icon at y 8 + iconFrame a
     * 1 px jitter.
     */
    private static int iconFrame;
    /**
     * Vertical pixel offsets added to the bouncing HUD pieces. bounceIndex steps forward on each
     * paused frame, stops at the last entry, and returns to 0 while the banner slides.
     */
    private static int[] bounceTable;
    private static int bounceIndex;
    /**
     * How many items the 32768 key can still launch. Each launch lowers it by one, with a floor of
     * 0.
     */
    private static int itemStock;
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
    /**
     * Both timers are reset when the tutorial is skipped, just before play starts.
     */
    static Timer levelTimer;
    private static Image soundPromptImage;
    private static Image softkeyButtonsImage;
    private static Image dialogImage;
    private static Image levelBarImage;
    /**
     * Current scaled width and height (zoomWidth, zoomHeight) of timeOverImage in drawTimeOver. Each
     * grows toward the image size.
     */
    private static int zoomWidth;
    private static int zoomHeight;
    /**
     * heightBounceIndex and widthBounceIndex step through heightBounce and widthBounce. The entry they select is added to
     * the scaled size, and both stop at the last index.
     */
    private static int heightBounceIndex;
    private static int widthBounceIndex;
    private static int[] widthBounce;
    private static int[] heightBounce;
    /**
     * Decides whether text and arrows are drawn on top of the dialog box; drawMessageBox sets it.
     */
    private static boolean dialogShown;
    /**
     * Slide-in position and speed of the dialog panel in states 111 and 113; the offset is clamped
     * at 0 or 20 and the speed never drops below 5 or 10.
     */
    private static int panelOffset;
    private static int panelSpeed;
    private static TileSprite loadingAnim;
    private static int tipIndex;
    private static Image bannerImage;
    private static Image iconSelect;
    private static Image trunkImage;
    private static Image iconTeng;
    private static Image panelFrameImage;
    private static Image settingsPartsImage;
    /**
   * Used as three equal horizontal bands stacked vertically; each band is drawn on its own by
   * taking a third of the image height.
   */
    private static Image newGameMenuImage;
    private static Image quitConfirmImage;
    private static Image wingCursorImage;
    private static Image rankHeadingsImage;
    private static Image rankingTitleImage;
    private static Image aboutImage2;
    private static Image helpImage;
    /**
     * Set on every path that releases the game assets and reloads the menu images.
     */
    private static boolean backToModeMenu;
    private static boolean backToMainMenu;
    private static long lastBlinkTime;
    private static boolean blinkOn3;
    private static TileSprite startItemActor;
    private static TileSprite rankingItemActor;
    private static TileSprite helpItemActor;
    private static TileSprite settingsItemActor;
    private static TileSprite storyModeActor;
    private static TileSprite tutorialModeActor;
    private static TileSprite challengeModeActor;
    private static TileSprite yellowActor;
    private static TileSprite upgradeActor;
    private static boolean[] itemSelected;
    private static byte menuIndex;
    private static short panelY;
    private static boolean panelDone;
    private static byte panelSteps;
    private static boolean panelToggle;
    private static short bannerY;
    private static boolean bannerDone;
    private static byte bannerSteps;
    private static boolean bannerToggle;
    private static byte[] itemState;
    private static byte itemIndex;
    private static boolean itemsRevealed;
    private boolean quitOverlayOpen = false;
    private byte quitChoice = 0;
    private byte wingShiftTimer = 3;
    private boolean blinkState = false;
    /**
     * Index of the first help line shown. Paging down adds 7 and paging up subtracts 1.
     *
     * First help line shown on the about screen, kept in 0..92; each step also moves the credit
     * lines up by 20 pixels.
     */
    private int scrollLine = 0;
    private static String[] creditLines;
    private static int creditScroll;
    /**
     * Vertical slide offset for the header and high-score panels; it counts down by 100 per frame
     * and clamps at 0.
     */
    private short pageSlideY = 270;
    /**
     * Slide offset for the settings panel and its overlays, handled like pageSlideY but shared
     * statically.
     */
    private static short settingsSlideY;
    /**
     * Countdown for the split animation, cycling through 8..0 and then reloading 8.
     */
    private byte shakeIconTimer = 8;
    private boolean jiggleOn = false;
    /**
     * Settings value kept in 0..2 by the up and down keys on the settings screen.
     *
     * Active settings row: 0 is the stepped-level row and 2 is the two-choice row; keys with masks
     * 1 and 2 switch between them.
     */
    private byte settingsRow = 0;
    /**
     * Choice on row 2, 0 or 1, which sets the x position of the animated icon.
     */
    private byte vibrationChoice = 1;
    /**
     * Count-up values shown in the ranking table. Each rises by its rankingCountSpeeds entry per frame
     * until it is no longer below the matching rankingScores entry, after which the exact
     * rankingScores value is drawn.
     */
    private static int[] rankingCountUp;
    private int[] rankingCountSpeeds = new int[]{30, 25, 20, 15, 10};
    /**
     * Holds the step counter of advanceLoading; a value of zero or less makes the next call start
     * loading from the beginning.
     */
    private static int loadingProgress;
    /**
     * Current scene number; in this class it is written only by setScene.
     *
     * Number of the current screen, dispatched by the switch in paint and changed through
     * setScene.
     */
    static int gameState;
    private static int sceneFrameCount;
    /**
     * The Graphics passed to the current paint call, kept so that helpers draw without taking a
     * parameter. It is valid only while paint runs.
     *
     * Target of every static draw helper; they throw NullPointerException if it is still null.
     */
    static Graphics screenGraphics;
    /**
     * Instance copy of the last state painted, used only to log a line when gameState changes.
     */
    private int lastGameState;
    static int frameDelay;
    private static boolean interruptPaused;
    /**
     * 0 starts a new game through the confirmation state 117; 1 resumes from the saved world and
     * level.
     */
    static int selectedRow;
    private static Image startLabelImage;
    private static Image worldBackdropImage;
    private static Image softkeyImage;
    private static Image goArrowImage;
    private static Image[] rimImages;
    private static Image[] adornImages;
    private static String[] wrappedLines;
    private static int wrappedFirstLine;
    private static String[] helpLines;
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
     *
     * explodeSpecial checks this: in mode 0 it stops taking tiles once the combo cap is reached,
     * and in mode 1 it ignores the cap.
     */
    static int gameMode;
    /**
     * Vertical bob of the world marker, cycling 0,1,2,3.
     */
    private int markerBob;
    /**
     * Per world, the x and y where the map marker is drawn, indexed by worldCursor.
     */
    private int[][] worldMarkers = new int[][]{{60, 135}, {38, 236}, {171, 92}, {109, 57}};
    /**
     * How many pixels of the name bar rise above the bottom edge, since the bar is drawn at y =
     * 320 - nameBarOffset.
     */
    private int nameBarOffset = 0;
    private int nameBarSpeed = 0;
    private boolean nameBarSliding;
    /**
     * World whose name is on the bar. It changes to worldCursor only while the bar is fully
     * lowered, so the name never switches in view.
     */
    private static int nameBarWorld;
    private static String worldMapTitle;
    private static String[] worldNames;
    private static int worldCursor;
    private static int savedWorld;
    private static int savedStage;
    /**
     * Together with savedWorld, savedStage and totalCleared, this is written as one byte into
     * gameDataBuffer by saveProgress.
     *
     * Copied into TileSprite.scoreBonus when a level loads in mode 0, so that bonus carries over
     * between stages.
     */
    private static int savedScore;
    private static int creditsScroll;
    private static int victoryCountdown;
    private static String rankingFile;
    /**
   * Holds an x, y pair for each upgrade cell; its length sets how many cells the upgrade screen
   * draws and where the cursor wraps.
   */
    private int[][] cellPositions = new int[][]{{26, 50}, {73, 50}, {120, 50}, {167, 50}, {26, 119}, {73, 119}, {120, 119}, {167, 119}};
    /**
   * Index of the selected upgrade cell, kept between 0 and cellPositions.length - 1 by the wrap
   * logic in drawUpgradeScreen.
   */
    private static int upgradeCursor;
    /**
   * When true the upgrade screen is in edit mode: left and right keys move points into or out of
   * the selected cell instead of moving the cursor.
   */
    private static boolean upgradeEditMode;
    /**
     * Pool of unspent upgrade points; spending raises a cell's count and lowers this, refunding does
     * the reverse.
     */
    private static int freePoints;
    /**
     * Count of levels finished in order-play mode, capped at 39.
     */
    private static int totalCleared;
    /**
     * Eight entries, all set to -1 by every full reset.
     */
    private static int[] unlockNoticeStates;
    private boolean hasUnlock;
    private static long lastFlashTime;
    private static boolean flashActive;
    /**
   * Runs from 0 to 5 in 100 ms steps after a refused edit; the point counter is drawn only at 1, 3
   * and 5, which makes it blink three times.
   */
    private static int flashLevel;
    private static long unlockBlinkTime;
    private static boolean unlockBlinkOn;
    /**
     * Only entries 4 (name bar), 5 (map header) and 7 (marker) are used by this canvas.
     */
    private static Image[] mapImages;
    private static Image[] upgradeImages;
    private static Image cgBgImg;
    private static Font textFont;
    private static int fontHeight;
    /**
     * Music gate: playMusic does nothing while this is false.
     */
    private static boolean musicOn;
    /**
     * Receives record 1 of the GameData store; its first four bytes become savedWorld, savedStage,
     * totalCleared and savedScore.
     */
    private static byte[] gameDataBuffer;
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
    /**
   * Bit mask of keys currently down, built by keyPressed and keyReleased; each change is queued as
   * a full snapshot.
   */
    private static int heldKeys;
    /**
     * Ring of six pending key states. keyWriteIndex is the next slot to fill and keyReadIndex the
     * next to read, so the two are equal when the queue is empty.
     *
     * Ring buffer of six queued key-mask snapshots; keyWriteIndex is the write position and keyReadIndex
     * the read position.
     */
    private static int[] keyQueue;
    private static int keyWriteIndex;
    private static int keyReadIndex;
    private static boolean inputLocked;
    /**
     * Shared text table indexed by number; loadStrings fills it from /s.bin, and
     * the screens draw their texts from it.
     */
    public static String[] strings;
    private static byte[] recordTypes;
    /**
     * While true, updateFrame checks the current training script against held keys; it is cleared
     * once the last script finishes.
     */
    static boolean trainingActive;
    /**
     * One script per training step, indexed by trainingStep; entries from index 6 onward are event
     * codes matched against held keys.
     *
     * Script rows indexed by trainingStep; columns 1 and 2 place the cursor, column 3 picks an
     * animation and columns 4 and 5 give its pixel position.
     */
    private static short[][] trainingScripts;
    static int trainingStep;
    static boolean cursorStepAllowed;
    /**
     * Sprite moved off screen when the tutorial is skipped: -25600 in its 8.8 fixed-point position
     * is -100 pixels.
     */
    private static TileSprite focusActor;
    static short[][] trainingBoard;
    private static Image[] hudImages;
    private static int[] levelImageCounts;
    static int worldIndex;
    private static Image numberImage;
    private static Image hintImage;
    private static Image helpHintImage;
    private static Image connectNumImage;
    private static Image comboFlash;
    private static Image coolImage;
    private static Image scoreAniImage;
    private static Image cycloneImage;
    private static Image cycloneBgImage;
    static Image vineUpImage;
    private static Image[] timeImages;
    /**
     * Three flight frames of the launched item, cycled 0,1,2.
     */
    private static Image[] flyingItemImages;
    private static Image pauseLabelImage;
    private static Image skipLabelImage;
    private static Image replayLabelImage;
    private static Image hintNumImage;
    static boolean vineUpFlying;
    /**
     * Bounce offset for the about-screen arrow, cycling 0..3 pixels.
     */
    private int arrowBob;
    private static int displayWorld;
    private static int displayStage;
    private static DataInputStream resourceStream;
    private static int currentMidi;
    private static Player midiPlayer;
    /**
     * Base resource names; playMusic appends ".mid".
     */
    private static String[] midiNames;
    /**
     * Level stepped on settings row 0, clamped to 0..4, which also places the selector.
     *
     * Read by playMusic as the volume step passed to setVolume.
     */
    private static int musicVolume;
    /**
     * The upgrade levels of the eight cells below are all zeroed together whenever a game is continued or
     * started over.
     */
    private static int timeItemLevel;
    static int crossItemLevel;
    static int lightningItemLevel;
    /**
     * Extends the timed effect by 5000 ms per level; level 0 gives 5000 ms.
     *
     * Adjusted together with upgradeLevels[2] on the upgrade screen and held to the range 0 to 3 there.
     */
    private static int eyeItemLevel;
    static int blueMagicLevel;
    static int redMagicLevel;
    static int whiteMagicLevel;
    static int yellowMagicLevel;
    /**
   * Per-cell upgrade counts for the eight upgrade cells, kept between 0 and 3 by the upgrade
   * screen's spend and refund logic.
   */
    private static int[] upgradeLevels;
    /**
     * Set back to 0 whenever the second item is used.
     *
     * Counts tiles cleared by explodeSpecial in the current burst; it is reset to 0 when the
     * burst limit is hit, and by the callers before each burst.
     */
    static int yellowClearCount;
    static long timedEffectStart;
    /**
     * Frame of the three-frame help hint strip; cycles 0, 1, 2 and back to 0.
     */
    private static byte helpFrame;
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
	 * lightningClearCount plays the same role for clearRandomColor; blastTile, blastRow and blastCol hold
	 * explodeArea's centre cell and the last board value it passed to triggerTile.
	 */
    private static int lightningClearCount;
    private static int blastTile;
    private static int blastRow;
    private static int blastCol;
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
     * Match counter shown divided by 3; it is cleared once 2000 ms pass after lastComboTime.
     */
    static int comboTotal;
    private static int coolFrame;
    static boolean coolShown;
    static long lastComboTime;

    static {
        String[] bgPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
                "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
        byte[] tilePattern = new byte[10];
        tilePattern[3] = 2;
        tilePattern[4] = 1;
        tilePattern[5] = 1;
        tilePattern[6] = 1;
        tilePattern[7] = 2;
        tilePattern[9] = 2;
        // Chained assignment: the name table is built, its length is stored in SHEET_COUNT, and
        // frames gets that many Stage slots in one step.
        frames = new Stage[SHEET_COUNT = (sheetNames = new String[]{"boxes.img", "select_rect.img", "toolsbox.img", "teng.img", "sprite.img",
                "spriteEFC.img", "hua.img", "loadingStr.img", "spite_C.img", "spite_G.img", "kuang.img"}).length];
        frameTick = 0;
        // The magic animations and armedMagicColor all start at -1, which is below any valid array
        // index.
        redMagicAnim = -1;
        whiteMagicAnim = -1;
        yellowMagicAnim = -1;
        blueMagicAnim = -1;
        armedMagicColor = -1;
        boardCells = new short[4];
        lastLevel = -1;
        inPlayScene = true;
        Runtime.getRuntime();
        displayReady = false;
        // Four entries of 10, one per slot of a four-element table, matching the four-element
        // boardCells and levelData outer dimension.
        levelsPerWorld = new int[]{10, 10, 10, 10};
        stageIndex = 0;
        // levelData is final, so this is its only assignment: 4 by 10 rectangles of four shorts
        // each, all zero until written.
        levelData = new short[4][10][4];
        timeMarkerFrameWidth = 42;
        timeMarkerFrameHeight = 21;
        timeMarkerOffsetY = -10;
        clockFrozen = false;
        vibrationOn = true;
        // Captured when the class loads, not when a game starts, so any elapsed time measured from
        // it includes load time until it is reassigned.
        lastTickMillis = System.currentTimeMillis();
        timeBonusRevealX = 1;
        timeBonusRevealY = 1;
        rankingScores = new int[5];
        // playTimer and levelTimer are created here with 3600000 and 0 as their constructor
        // arguments; both are static, so every use shares the same Timer instances.
        playTimer = new Timer(3600000L);
        // scrollY starts at -320.
        scrollY = -320;
        // Shake offsets run 0, 8, -8, 4, -4, 0: alternating in sign, halving in size, and ending
        // back at zero so a full pass leaves the view unshifted.
        int[] shakeTable = new int[6];
        shakeTable[1] = 8;
        shakeTable[2] = -8;
        shakeTable[3] = 4;
        shakeTable[4] = -4;
        panelShakeOffsets = shakeTable;
        String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                "\u9000\u51fa\u6e38\u620f"};
        softKeyRiseY = 30;
        softKeyRiseSpeed = 20;
        inPauseSettings = false;
        inPauseHelp = false;
        inEndGameConfirm = false;
        // Same pattern as the shake table at a smaller size: 0, 2, -2, 1, -1, 0, ending at zero.
        int[] wobbleTable = new int[6];
        wobbleTable[1] = 2;
        wobbleTable[2] = -2;
        wobbleTable[3] = 1;
        wobbleTable[4] = -1;
        bounceTable = wobbleTable;
        levelTimer = new Timer(0L);
        soundPromptImage = null;
        softkeyButtonsImage = null;
        dialogImage = null;
        levelBarImage = null;
        zoomWidth = 1;
        zoomHeight = 1;
        // widthBounce and heightBounce hold identical values (0, 15, 6, 12, 3, 9, 0) but are
        // separate arrays, so writing to one never changes the other.
        int[] riseTable = new int[7];
        riseTable[1] = 15;
        riseTable[2] = 6;
        riseTable[3] = 12;
        riseTable[4] = 3;
        riseTable[5] = 9;
        widthBounce = riseTable;
        int[] fallTable = new int[7];
        fallTable[1] = 15;
        fallTable[2] = 6;
        fallTable[3] = 12;
        fallTable[4] = 3;
        fallTable[5] = 9;
        heightBounce = fallTable;
        dialogShown = false;
        System.currentTimeMillis();
        panelOffset = 0;
        panelSpeed = 30;
        loadingAnim = null;
        bannerImage = null;
        iconSelect = null;
        trunkImage = null;
        iconTeng = null;
        panelFrameImage = null;
        settingsPartsImage = null;
        newGameMenuImage = null;
        quitConfirmImage = null;
        wingCursorImage = null;
        rankHeadingsImage = null;
        rankingTitleImage = null;
        aboutImage2 = null;
        helpImage = null;
        // Set at class load like lastTickMillis, so the first tool-timing comparison measures from
        // class load.
        lastBlinkTime = System.currentTimeMillis();
        startItemActor = null;
        rankingItemActor = null;
        helpItemActor = null;
        settingsItemActor = null;
        storyModeActor = null;
        tutorialModeActor = null;
        challengeModeActor = null;
        yellowActor = null;
        upgradeActor = null;
        // Five tool flags but six tool levels; the two arrays are indexed independently.
        itemSelected = new boolean[5];
        menuIndex = 0;
        panelY = 320;
        panelDone = false;
        panelSteps = 5;
        panelToggle = false;
        bannerY = -60;
        bannerDone = false;
        bannerSteps = 5;
        bannerToggle = false;
        itemState = new byte[6];
        itemIndex = -1;
        itemsRevealed = false;
        // Credit text lines in display order; the trailing empty strings add blank lines after the
        // last real entry.
        creditLines = new String[]{"\u5f00\u53d1\u5546:", "\u793a\u4f8b\u4e92\u52a8",
                "\u6e38\u620f\u5de5\u4f5c\u5ba4", "\u4e3a\u300a\u795e\u4e4b\u9886\u57df-",
                "\u7cbe\u7075\u4f20\u8bf4\uff08\u793a\u4f8b\uff09\u300b",
                "\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba", "\u5ba2\u670d\u7535\u8bdd\uff1a",
                "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@demo", "studio.example", "",
                "\u3010\u5236\u4f5c\u56e2\u961f\u3011", "-\u5236\u4f5c\u4eba-", "\u5f20\u4e09",
                "-\u9879\u76ee\u7ecf\u7406-", "NOVA", "-\u7a0b\u5e8f-", "REX/\u5f20\u4e09",
                "\u674e\u56db/\u94b1\u4e94", "-\u7f8e\u672f-", "\u8d75\u516d/\u5b59\u4e03/\u5434\u516b",
                "-\u7b56\u5212-", "NOVA", "-\u4ea7\u54c1\u987e\u95ee-", "\u90d1\u4e5d", "-\u6280\u672f\u652f\u6301-",
                "\u5f20\u4e09", "-\u6d4b\u8bd5-", "\u51af\u5341/\u891a\u4e00",
                "\u5361\u901a\u5f62\u8c61\u6388\u6743\u65b9\uff1a", "Sample Characters Co.",
                "\u793a\u4f8b\u4e92\u52a8\u51fa\u54c1", "\u611f\u8c22\u60a8\u7684\u4f7f\u7528", "", "", "", "", ""};
        // Starting vertical position for the credit scroll; pageSlideY, which is per instance, tracks
        // the current value.
        settingsSlideY = 266;
        rankingCountUp = new int[5];
        loadingProgress = 0;
        sceneFrameCount = 0;
        interruptPaused = false;
        helpLines = new String[]{"\u3010\u6e38\u620f\u76ee\u7684\u3011", "\u6d88\u9664\u89c9\u9192\u7cbe\u7075",
                "\uff08\u6709\u773c\u775b\u7684\u7cbe", "\u7075\uff09\u6570\u91cf\u8fbe\u5230",
                "\u8fc7\u5173\u6761\u4ef6\u5373\u53ef", "\u3010\u64cd\u4f5c\u65b9\u6cd5\u3011",
                "2\uff1a\u5411\u4e0a\u79fb\u52a8", "4\uff1a\u5411\u5de6\u79fb\u52a8", "6\uff1a\u5411\u53f3\u79fb\u52a8",
                "8\uff1a\u5411\u4e0b\u79fb\u52a8", "5\uff1a\u6293\u8d77/\u653e\u4e0b",
                "\u3010'#'\u952e\u529f\u80fd\u3011", "\u5f53\u73a9\u5bb6\u627e\u4e0d\u5230",
                "\u53ef\u6d88\u9664\u7684\u7cbe\u7075", "\u65f6\uff0c\u53ef\u6309'#'",
                "\u952e\u5c06\u5c4f\u5e55\u5185\u7684", "\u7cbe\u7075\u6c60\u6e05\u7a7a\uff0c",
                "\u5e76\u5728\u6c60\u5185\u586b\u5145", "\u65b0\u7684\u7cbe\u7075", "\u5de6\u8f6f\uff1a",
                "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\uff1a\u8fd4\u56de", "\u3010\u65b9\u5757\u9053\u5177\u3011",
                "\u4e00\u6b21\u6d88\u9664\u56db\u4e2a", "\u4ee5\u4e0a\u76f8\u540c\u989c\u8272",
                "\u7684\u7cbe\u7075\u53ef\u968f\u673a", "\u83b7\u5f97\u9053\u5177\uff0c\u6309",
                "\u30105\u3011\u952e\u4f7f\u7528", "\u9053\u5177\u65b9\u5757\uff01\u9053",
                "\u5177\u5347\u7ea7\u540e\u529f\u80fd", "\u52a0\u5f3a\uff01\u9053\u5177\u53ef",
                "\u52a0\u70b9\u5347\u7ea7\uff0c\u6bcf", "\u4e00\u5173\u589e\u52a0\u4e00\u70b9",
                "\u53ef\u9009\u62e9\u9700\u8981\u52a0", "\u70b9\u5347\u7ea7\u7684\u9053\u5177", "\u7c7b\u578b\u3002",
                "\u65f6\u95f4:\u5ef6\u957f", "\u8fc7\u5173\u7684\u65f6\u95f4\u3002", "\u96f7\u7535:\u968f\u673a\u6d88",
                "\u9664\u4e00\u79cd\u989c\u8272\u7cbe", "\u7075\u3002\u5341\u5b57:\u6d88",
                "\u9664\u6240\u5904\u76f4\u7ebf\u4e0a", "\u7684\u7cbe\u7075\u3002\u773c\u775b:",
                "\u63d0\u793a\u53ef\u79fb\u52a8\u540e", "\u6d88\u9664\u7684\u7cbe\u7075\u3002",
                "\u3010\u7cbe\u7075\u9053\u5177\u3011", "\u8fde\u7eed\u4e24\u6b21\u64cd\u4f5c",
                "\u6d88\u9664\u540c\u6837\u989c\u8272", "\u7684\u7cbe\u7075\uff0c\u5219\u53ef",
                "\u89e6\u53d1\u76f8\u5e94\u7684\u7cbe", "\u7075\u9b54\u6cd5,\u5347\u7ea7",
                "\u540e\u529f\u80fd\u52a0\u5f3a\uff01", "\u84dd\u8272:\u66b4\u8e81",
                "\u7cbe\u7075\u968f\u673a\u6d88\u9664", "\u8303\u56f4\u5185\u7684\u7cbe\u7075",
                "\u7ea2\u8272:\u4e1b\u6797\u4e4b", "\u4e3b\uff0c\u53ef\u5ef6\u957f\u8fc7",
                "\u5173\u65f6\u95f4\u3002\u767d", "\u8272:\u8d50\u798f\u7cbe\u7075",
                "\u5c06\u666e\u901a\u7cbe\u7075\u8f6c", "\u6362\u4e3a\u89c9\u9192\u7684\u7cbe",
                "\u7075\u3002\u9ec4\u8272\uff1a", "\u62ef\u6551\u7cbe\u7075\u76f4\u63a5",
                "\u6d88\u9664\u4e00\u5b9a\u6570\u91cf", "\u7684\u89c9\u9192\u7cbe\u7075\u3002"};
        int[] fadeColors = new int[10];
        fadeColors[1] = 3355443;
        fadeColors[2] = 6710886;
        fadeColors[3] = 10066329;
        fadeColors[4] = 13421772;
        fadeColors[5] = 16777215;
        fadeColors[6] = 16777215;
        fadeColors[7] = 16777215;
        fadeColors[8] = 16777215;
        fadeColors[9] = 16777215;
        // fadeWidth and fadeHeight both start at 199.
        fadeWidth = 199;
        fadeHeight = 199;
        worldMapTitle = "\u4e16\u754c\u5730\u56fe";
        worldNames = new String[]{"\u68a6\u5e7b\u4e1b\u6797", "\u5fc3\u4e4b\u6d77\u6d0b", "\u70c8\u7130\u5cf0\u5ce6",
                "\u5929\u7a7a\u4e4b\u57ce"};
        savedStage = 0;
        rankingFile = "toplist100426";
        upgradeEditMode = false;
        freePoints = 0;
        totalCleared = 0;
        // Eight slots, all starting at -1.
        unlockNoticeStates = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        flashActive = false;
        flashLevel = 5;
        // MIDP constants: face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN, size 8 is SIZE_SMALL.
        // fontHeight adds 2 pixels of spacing to the font height, for example 14 if the font is 12
        // pixels high.
        textFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        fontHeight = textFont.getHeight() + 2;
        Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        musicOn = true;
        gameDataBuffer = new byte[4];
        String[] garbledMessages = {"\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u53eb\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u7686\u7334\u62f7",
                "\u951f\u65a4\u62f7\u951f\u63a5\u6210\u7678\u62f7",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u951f\u65a4\u62f7\u951f\u65a4\u62f7",
                "\u786e\u951f\u65a4\u62f7\u951f\u527f\u7b79\u62f7\u951f\u65a4\u62f7\u620f\u951f\u65a4\u62f7",
                " \u951f\u89d2\u51e4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u527f\u7889\u62f7\u951f\u65a4\u62f7"};
        keyQueue = new int[6];
        inputLocked = false;
        byte[] frameCounts = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
        // Image counts per level group: 11, 9, 5 and 5 across the four entries.
        levelImageCounts = new int[]{11, 9, 5, 5};
        worldIndex = 0;
        int[] anchorY = {30, 215};
        // -1 means no MIDI track has been selected yet; midiNames holds the two resource paths a
        // track index can select.
        currentMidi = -1;
        midiPlayer = null;
        midiNames = new String[]{"/game_menu", "/game_01"};
        musicVolume = 4;
        timeItemLevel = 0;
        crossItemLevel = 0;
        lightningItemLevel = 0;
        eyeItemLevel = 0;
        blueMagicLevel = 0;
        redMagicLevel = 0;
        whiteMagicLevel = 0;
        yellowMagicLevel = 0;
        // The array copies the current int values, all 0 here, so later changes to timeItemLevel,
        // lightningItemLevel and the other fields do not appear in upgradeLevels unless it is rebuilt.
        upgradeLevels = new int[]{timeItemLevel, crossItemLevel, eyeItemLevel, lightningItemLevel, blueMagicLevel, redMagicLevel, yellowMagicLevel, whiteMagicLevel};
        itemX = 10;
        itemY = 10;
        itemType = 0;
        itemSpeed = 0;
        comboShown = false;
        coolShown = false;
    }

    /**
     * Allocates every pool array with 100 slots and fills actors before calling
     * resetActorShells, because the reset sets slot and calls clearState() on every element and would
     * fail on an empty slot.
     */
    private static void initActorShells() {
        actors = new TileSprite[100];
        nextShell = new short[100];
        prevShell = new short[100];
        paintOrderNext = new short[100];
        tempActorIds = new int[100];
        for (int i1 = 0; i1 < 100; i1++) {
            actors[i1] = new TileSprite();
        }
        resetActorShells();
    }

    // Links all shells into the free list and clears the active list.
    private static void resetActorShells() {
        activeActorCount = 0;
        // Each shell i is linked to i+1 and i-1, so the free list runs 0, 1, ..., 99 in index
        // order once the two ends are fixed below.
        for (int i1 = 0; i1 < 100; i1++) {
            nextShell[i1] = (short) (i1 + 1);
            prevShell[i1] = (short) (i1 - 1);
            // slot -1 and clearState() clear leftover state, so a reused shell carries nothing from
            // its previous actor.
            actors[i1].slot = -1;
            actors[i1].clearState();
            // Restores each temporary id to its starting value, undoing the -64 steps taken on
            // earlier releases.
            tempActorIds[i1] = -i1 - 64;
        }
        // The loop gave shell 0 a prev of -1 and shell 99 a next of 100. These two lines make both
        // list ends explicit -1, so no walk runs past the array.
        prevShell[0] = -1;
        nextShell[99] = -1;
        // activeHead -1 and freeHead 0 make the active list empty and the free list start at shell
        // 0, matching activeActorCount 0.
        activeHead = -1;
        freeHead = 0;
    }

    // Takes a shell from the free list and moves it to the head of the active list.
    static TileSprite activateActor(int actorId, boolean force) {
        short shellId;
        // The shell to use is always the current free head; nothing is unlinked before this check.
        if ((shellId = (short) freeHead) < 0) {
            return null;
        }
        int canActivate;
        // canActivate is 0 only for a nonnegative, already mapped id without force. The &&
        // short-circuits, so bind runs only when activation is allowed. With force set, a mapped
        // id gets a second shell and its map entry is overwritten.
        if ((canActivate = actorId >= 0 && !force && shellByActorId[actorId] >= 0 ? 0 : 1) != 0 && actors[shellId].loadState(shellId, actorId)) {
            if (actorId >= 0) {
                shellByActorId[actorId] = shellId;
            } else {
                // An actor activated with a negative id receives its shell's current temporary id,
                // which becomes the shell's actorId and the id used in the rest of this call.
                actorId = actors[shellId].index = tempActorIds[shellId];
            }
            // Pops the free head. The new free head, if any, loses its back link, since it is now
            // first in the free list.
            if ((freeHead = nextShell[shellId]) >= 0) {
                prevShell[freeHead] = -1;
            }
            // Pushes the shell onto the front of the active list. Example on a fresh pool:
            // activateActor(5, false) takes shell 0, freeHead becomes 1, activeHead becomes 0,
            // shellByActorId[5] becomes 0, and the count becomes 1.
            nextShell[shellId] = (short) activeHead;
            if (activeHead >= 0) {
                prevShell[activeHead] = shellId;
            }
            activeHead = shellId;
            activeActorCount++;
            new StringBuffer(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actors[shellId].x >> 8).append(", ")
                    .append(actors[shellId].y >> 8).append(")").append(", class = ")
                    .append(actorId < 0 ? "unknown now"
                    : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0)
                    .append(")").toString()).toString();
            // init runs only for real actor ids; shells carrying a temporary id are linked
            // and returned without it.
            if (actorId >= 0) {
                actors[shellId].init();
            }
            return actors[shellId];
        }
        return null;
    }

    // Unlinks a shell from the active list and returns it to the head of the free list.
    static TileSprite deactivateActor(int shellId) {
        try {
            // When release returns false, the lists, the map and the count are left untouched.
            if (!actors[shellId].release()) {
                return null;
            }
            int actorId;
            // A real id is unmapped so it can be activated again. A temporary id is instead moved
            // down by 64, so the shell's next temporary actor gets a different id.
            if ((actorId = actors[shellId].index) >= 0) {
                shellByActorId[actorId] = -1;
            } else {
                tempActorIds[shellId] -= 64;
            }
            // A shell with no predecessor is the active head, so the head moves to its successor;
            // otherwise the predecessor is linked past it.
            if (prevShell[shellId] >= 0) {
                nextShell[prevShell[shellId]] = nextShell[shellId];
            } else {
                activeHead = nextShell[shellId];
            }
            if (nextShell[shellId] >= 0) {
                prevShell[nextShell[shellId]] = prevShell[shellId];
            }
            // Pushes the shell onto the front of the free list, so the most recently freed shell
            // is the next one activateActor hands out.
            prevShell[shellId] = -1;
            nextShell[shellId] = (short) freeHead;
            if (freeHead >= 0) {
                prevShell[freeHead] = (short) shellId;
            }
            freeHead = shellId;
            activeActorCount--;
            new StringBuffer(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actors[shellId].x >> 8).append(", ")
                    .append(actors[shellId].y >> 8).append(")").append(", class = ")
                    .append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0)
                    .append(")").toString();
            return actors[shellId];
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Resolves an actor id to its pooled sprite. Non-negative ids look up shellByActorId
     * directly. Negative ids hash to slot -id & 63 and count as found only if tempActorIds holds that
     * exact id: -70 maps to slot 6 and is found only when tempActorIds[6] is -70. A missing
     * non-negative id is created through activateActor(id, true), but a missing negative id
     * returns null, so callers passing negative ids must handle null.
     */
    private static TileSprite findSprite(int id) {
        int slot = -1;

        if (id >= 0) {
            slot = shellByActorId[id];
        } else {
            int hash = -id & 63;
            if (id == tempActorIds[hash]) {
                slot = hash;
            }
        }

        if (slot < 0) {
            if (id >= 0) {
                return activateActor(id, true);
            }
            return null;
        }

        return actors[slot];
    }

    /**
     * Ends the current move. It marks moveId and moveTick idle, deactivates the pooled actor mapped
     * from activeIndex if there is one, and resets selection, loaded and lastLevel. activeIndex
     * must be a valid index into shellByActorId here, because it is used without a range check.
     */
    private static void endMove() {
        moveId = -1;
        moveTick = -1;
        short actorSlot;
        if ((actorSlot = shellByActorId[activeIndex]) >= 0) {
            ((int[]) null)[activeIndex] |= 64;
            deactivateActor((actors[actorSlot]).slot);
        }

        activeIndex = -1;
        activeEntity = null;
        activeFlag = false;
        loaded = false;
        lastLevel = -1;
    }

    private static void resetPan() {
        magicCheckState = 0;
        dragEndY = 0;
    }

    /**
     * Returns the actor pool and the tick, move, selection and pan state to their start values,
     * clears the first four board cells, then requests a garbage collection.
     */
    private static void resetAll() {
        resetActorShells();

        elapsedTicks = 0;
        moveId = -1;
        moveTick = -1;
        activeIndex = -1;
        activeEntity = null;
        activeFlag = false;
        resetPan();
        boardCells[0] = 0;
        boardCells[1] = 0;
        boardCells[2] = 0;
        boardCells[3] = 0;
        System.gc();
    }

    /**
     * Sets both level clocks counting, so that play in scene 10 runs against the countdown. The
     * caller has already entered the scene.
     */
    private static void resumeClocks() {
        levelTimer.resume();
        playTimer.resume();
    }

    /**
     * Stops the clocks of the level just finished or failed, before the upgrade screen and the
     * loader set up the next one; the loader resets every other per-level counter itself.
     */
    private static void pauseClocks() {
        levelTimer.pause();
        playTimer.pause();
    }

    /**
     * Ends an abandoned or finished tutorial run: training is switched off and the world and stage
     * go back to the first ones, so the next game starts clean. Saved progress is left alone.
     */
    private static void resetSession() {
        trainingActive = false;
        trainingStep = 0;
        worldIndex = 0;
        stageIndex = 0;
        pauseClocks();
    }

    /**
     * Lets the stream readers throw any failure from methods that declare none: runtime exceptions
     * and errors pass as they are, anything else is wrapped with its text.
     */
    static RuntimeException rethrow(final Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /**
     * Advances one tick in three ordered steps: scripted training input, then every active actor's
     * update, then the running multi-tick move.
     */
    private static void updateFrame() {
        int node = activeHead;

        // Check if level start script triggers
        if (trainingActive && trainingActive) {
            // scriptKey becomes 1 if any listed event's key is held. triggered is set only by
            // event 25, and it keeps cursorStepAllowed from being requested for that step.
            int scriptKey = 0;
            boolean triggered = false;

            // Scans from index 6 to the end, so a script of length 9 checks entries 6, 7 and 8;
            // one matching event is enough.
            for (int i = 0; i < trainingScripts[trainingStep].length - 6; i++) {
                short eventType = trainingScripts[trainingStep][6 + i];

                // Codes below 10 map to key bit 1 << (code + 4), so code 3 tests mask 128. Larger
                // codes use the fixed masks in the switch, and unlisted codes are ignored.
                if (eventType < 10) {
                    if (isKeyPressed(1 << (eventType + 4))) {
                        scriptKey = 1;
                    }
                } else {
                    switch (eventType) {
                        case 12:
                            if (isKeyPressed(1)) {
                                scriptKey = 1;
                            }
                            break;
                        case 14:
                            if (isKeyPressed(4)) {
                                scriptKey = 1;
                            }
                            break;
                        case 15:
                            if (isKeyPressed(1048576)) {
                                scriptKey = 1;
                            }
                            break;
                        case 16:
                            if (isKeyPressed(8)) {
                                scriptKey = 1;
                            }
                            break;
                        case 18:
                            if (isKeyPressed(2)) {
                                scriptKey = 1;
                            }
                            break;
                        case 25:
                            if (isKeyPressed(1048576) || isKeyPressed(512)) {
                                scriptKey = 1;
                                triggered = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            if (scriptKey != 0) {
                if (!triggered) {
                    cursorStepAllowed = true;
                }

                // Moves to the next training step and wraps that step's text, strings[109 +
                // trainingStep], to width 250.
                trainingStep++;
                wrapText(strings[109 + trainingStep], 250);

                // After the last script, training ends: painting is unlocked, the banner x offset
                // resets and TileSprite.holding is cleared. Mode 2 then goes to scene 115, while
                // other modes resume both timers and enter scene 10.
                if (trainingStep >= trainingScripts.length) {
                    trainingActive = false;
                    timeMarkerOffsetX = 0;
                    TileSprite.holding = false;

                    if (gameMode == 2) {
                        setScene(115);
                    } else {
                        levelTimer.resume();
                        playTimer.resume();
                        setScene(10);
                    }
                } else {
                    placeTrainingActors();
                }
            }
        }

        // Update all active entities
        for (; node >= 0; node = sortCursor) {
            // The next link is saved in sortCursor before update runs, so changes that update
            // makes to this node's link do not redirect the walk.
            sortCursor = nextShell[node];
            TileSprite sprite = actors[node];
            sprite.update();
        }

        // Handle entity positioning logic
        if (moveId >= 0) {
            if (moveTick < 0) {
                // First tick: lineId is cleared on every active actor, so only actors taking part
                // in this move get a fresh line index below.
                int yCounter = activeHead;

                while (yCounter >= 0) {
                    actors[yCounter].lineId = -1;
                    yCounter = nextShell[yCounter];
                }

                moveTick = 0;
                moveOffset = 0;

                // Each actor in the move gets its position in the move as lineId, has pairIndex
                // and actionMode reset, and then handles input; findSprite may create the actor on
                // demand.
                for (int i = 0; i < ((byte[]) null)[moveId]; i++) {
                    short id = ((short[]) null)[i];
                    TileSprite sprite = findSprite(id);
                    sprite.lineId = i;
                    sprite.pairIndex = 0;
                    sprite.actionMode = 0;
                    sprite.followKeyframes();
                }

                // After setup the move counts as one tick done, with moveOffset 3.
                moveTick = 1;
                moveOffset = 3;
                activeFlag = true;
            } else {
                // Later ticks add 3 to moveOffset each time, so tick 4 gives moveTick 4 and
                // moveOffset 12. Once moveTick reaches the move's step count, endMove ends the
                // move.
                moveOffset += 3;
                moveTick++;

                if (moveTick >= ((short[]) null)[moveId]) {
                    endMove();
                }
            }
        }

        elapsedTicks++;
    }

    /**
     * Draws one frame. HUD frame pieces go to screenGraphics, while sorted actors paint through
     * the graphics argument. Most y positions rise from a baseline of 320 - height(hudImages[3]) -
     * height(hudImages[4]) + 3; with both heights 20 that baseline is 283.
     */
    private void paintScene(Graphics graphics) {
        // Opens the clip to the full 240x320 screen; resetClip at the end restores it.
        graphics.setClip(0, 0, 240, 320);

        // Stacks ten hudImages[10] tiles upward along the right edge, above the hudImages[6]
        // piece. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        for (int i = 0; i < 10; i++) {
            screenGraphics.drawImage(hudImages[10], 240 - hudImages[10].getWidth(), 320 - hudImages[3].getHeight() - hudImages[4].getHeight() + 3 - hudImages[6].getHeight() - i * hudImages[10].getHeight(), 20);
        }

        screenGraphics.drawImage(hudImages[6], 240 - hudImages[6].getWidth(), 320 - hudImages[3].getHeight() - hudImages[4].getHeight() + 3 - hudImages[6].getHeight(), 20);

        // Left column of four hudImages[8] tiles, starting one tile above the baseline.
        for (int i = 1; i < 5; i++) {
            screenGraphics.drawImage(hudImages[8], 0, 320 - hudImages[3].getHeight() - hudImages[4].getHeight() + 3 - i * hudImages[8].getHeight(), 20);
        }

        // Right column of nine hudImages[1] tiles above the baseline.
        for (int i = 1; i < 10; i++) {
            screenGraphics.drawImage(hudImages[1], 240 - hudImages[1].getWidth(), 320 - hudImages[3].getHeight() - hudImages[4].getHeight() + 3 - i * hudImages[1].getHeight(), 20);
        }

        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x 120 centres the piece on the
        // 240-pixel screen; a larger bounce value lifts it.
        screenGraphics.drawImage(hudImages[3], 120, 320 - hudImages[3].getHeight() - bounceTable[bounceIndex], 17);

        if (inPlayScene) {
            // The intro ends when the banner has risen to timeMarkerOffsetY -55 or less in scene 10, or
            // when the dialog timer has run out.
            if (timeMarkerOffsetY <= -55 && gameState == 10 || levelTimer.getRemaining() == 0L) {
                if (gameMode != 1) {
                    // Outside mode 1, every selected actor in state 0 on the 9 by 7 board starts
                    // animation 22 + (level << 5), so level 2 plays 86. Cells holding -1 or -2 are
                    // not actor indices and are skipped.
                    for (int i = 0; i < 9; i++) {
                        for (int j = 0; j < 7; j++) {
                            if (TileSprite.board[i][j] != -2 && TileSprite.board[i][j] != -1 && actors[TileSprite.board[i][j]].awakened && actors[TileSprite.board[i][j]].hasState(0)) {
                                actors[TileSprite.board[i][j]].playAnimation(22 + (actors[TileSprite.board[i][j]].color << 5));
                            }
                        }
                    }

                    setScene(108);
                } else {
                    setScene(112);
                }
            }

            // While paused, the banner is drawn unrotated and shifted by the bounce value. A
            // second small region sits below it, and a blinking strip is drawn 5 pixels left and 8
            // pixels higher.
            if (clockFrozen) {
                screenGraphics.drawRegion(hudImages[0], timeMarkerFrame * timeMarkerFrameWidth, 0, timeMarkerFrameWidth, timeMarkerFrameHeight, 0, 240 + timeMarkerOffsetX, 320 - timeMarkerFrameHeight - 2 + bounceTable[bounceIndex], 20);
                screenGraphics.drawRegion(hudImages[0], 13, 31, 16, 15, 0, 240 + timeMarkerOffsetX, 320 - timeMarkerFrameHeight + 2 + bounceTable[bounceIndex], 20);
                screenGraphics.drawRegion(hudImages[0], blinkFrame << 3, 21, 27, 10, 0, 240 + timeMarkerOffsetX - 5, 320 - timeMarkerFrameHeight - 2 - 8 + bounceTable[bounceIndex], 20);

                // Flips blinkFrame between 0 and 1 once 500 ms have passed since the last flip.
                if (System.currentTimeMillis() - blinkTime >= 500L) {
                    blinkFrame = ++blinkFrame < 2 ? blinkFrame : 0;
                    blinkTime = System.currentTimeMillis();
                }

                // bounceIndex moves forward each frame, then stays on the last table entry.
                bounceIndex = ++bounceIndex < bounceTable.length ? bounceIndex : bounceTable.length - 1;
            } else if (timeMarkerOffsetX <= -205) {
                inputLocked = true;
                screenGraphics.drawRegion(hudImages[0], timeMarkerFrame * timeMarkerFrameWidth, 0, timeMarkerFrameWidth, timeMarkerFrameHeight, 5, 240 + timeMarkerOffsetX, 320 - timeMarkerFrameHeight - 2 + timeMarkerOffsetY, 20);
                if (timeMarkerWalking) {
                    updateTimeMarker(100);
                } else {
                    tickFlash(100L);
                }
            } else {
                screenGraphics.drawRegion(hudImages[0], timeMarkerFrame * timeMarkerFrameWidth, 0, timeMarkerFrameWidth, timeMarkerFrameHeight, 0, 240 + timeMarkerOffsetX, 320 - timeMarkerFrameHeight - 2, 20);
                if (timeMarkerWalking) {
                    updateTimeMarker(100);
                } else {
                    // The period comes from the stage's fourth value: value * 1000 / (205 / 6).
                    // Integer division makes 205 / 6 equal 34, so a value of 30 gives 30000 / 34 =
                    // 882.
                    tickFlash(levelData[worldIndex][stageIndex][3] * 1000 / (205 / 6));
                }

                // While the banner slides, the bounce restarts from the first table entry.
                bounceIndex = 0;
            }

            if (clockFrozen) {
                // The pause lasts (timeItemLevel + 1) * 5000 ms, which is 15000 ms at timeItemLevel 2.
                // Both timers are paused again on every paused frame and resumed once when the
                // time expires, and lastTickMillis is then reset to that moment.
                int timeout = (timeItemLevel + 1) * 5000;
                levelTimer.pause();
                playTimer.pause();
                if (System.currentTimeMillis() - lastTickMillis >= timeout) {
                    clockFrozen = false;
                    levelTimer.resume();
                    playTimer.resume();
                    lastTickMillis = System.currentTimeMillis();
                }
            }
        }

        screenGraphics.drawImage(hudImages[9], 120, 320 - hudImages[9].getHeight() + bounceTable[bounceIndex], 17);

        for (int i = 0; i < 10; i++) {
            screenGraphics.drawImage(hudImages[4], i * hudImages[4].getWidth(), 320 - hudImages[3].getHeight() - hudImages[4].getHeight() + 3 + bounceTable[bounceIndex], 20);
        }

        // Builds the paint order. Each active actor with a non-negative layer is inserted into a
        // list linked through paintOrderNext, in ascending layer order; actors with a negative layer
        // are not drawn.
        int head = -1;
        int node = activeHead;

        while (node >= 0) {
            int layer;
            if ((layer = actors[node].layer) >= 0) {
                int cursor = head;
                int prev = -1;

                // Stops at the first entry whose layer is at least the new one, so among equal
                // layers the actor met later in the active list is drawn first. Active layers 2,
                // 1, 2 give the order 1, second 2, first 2.
                for (; cursor >= 0; cursor = paintOrderNext[cursor]) {
                    if (actors[cursor].layer >= layer) {
                        break;
                    }

                    prev = cursor;
                }

                if (prev < 0) {
                    head = node;
                } else {
                    paintOrderNext[prev] = (short) node;
                }

                paintOrderNext[node] = (short) cursor;
            }

            node = nextShell[node];
        }

        // Walks the sorted list; sortCursor is shared with the update walk in updateFrame.
        sortCursor = head;

        while (sortCursor >= 0) {
            actors[sortCursor].paint(graphics);
            sortCursor = paintOrderNext[sortCursor];
        }

        resetClip();
    }

    // ========================================================================
    // │ Constructor                                                          │
    // ========================================================================

    public GameCanvas() {
        int[] keyMasks = {32, 128, 2048, 8192};
        int[] offsets = {-250, -230, -210, -180, -150};
        short[][] points = {{98, 193}, {171, 247}, {79, 17}, {109, 114}, {22, 241}, {216, 155}, {13, 76}, {17, 171}};
        new Random(8L);
        String[] modeNames = {"\u65b0\u7684\u65c5\u9014", "\u65e7\u7684\u56de\u5fc6"};
        int[][] areas = {{20, 150, 75}, {15, 240, 60}, {150, 100, 65}, {85, 65, 55}};
        int[][] entries = new int[4][];
        int[] firstEntry = new int[3];
        firstEntry[1] = 13;
        firstEntry[2] = 89;
        entries[0] = firstEntry;
        entries[1] = new int[]{1, 11, 225};
        entries[2] = new int[]{2, 114, 74};
        entries[3] = new int[]{3, 98, 48};
        // The pool and resources are set up before saved progress is read and the first scene is
        // entered.
        initActorShells();
        loadStartupResources();
        try {
            // Opens the GameData store, creating it if absent. Record 1 is copied into gameDataBuffer
            // only when the store holds records, so a first run keeps the default progress values.
            RecordStore store = RecordStore.openRecordStore("GameData", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, gameDataBuffer, 0);
                savedWorld = gameDataBuffer[0]; // Read first byte: savedWorld
                savedStage = gameDataBuffer[1]; // Read second byte: savedStage
                totalCleared = gameDataBuffer[2];
                savedScore = gameDataBuffer[3];
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadRanking();

        gameMode = 0;
        setScene(46);
        // Requests full-screen mode, so the canvas is shown without a title or command area.
        this.setFullScreenMode(true);
    }

    /**
     * Clears loadingProgress and starts the frame thread; each call starts another thread running run,
     * so it belongs in a single call.
     */
    final void startLoop() {
        loadingProgress = 0;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        while (!quitRequested) {
            // When sound is not muted and Main.playing is set, any existing player stream is
            // deallocated and closed, and the player reference is dropped.
            if (!Settings.muted && Main.playing) {
                if (Main.player != null) {
                    if (Main.player.stream != null) {
                        Main.player.stream.deallocate();
                        Main.player.stream.close();
                        Main.player.stream = null;
                    }
                    Main.player = null;
                }
                // The display switch happens only once, because displayReady blocks later repeats.
                // Fast mode sets musicVolume 4 and musicOn and stops music. Otherwise musicVolume
                // is 0, vibration is turned off and vibrationChoice is 0. Both paths enter scene 90 and
                // drop soundPromptImage.
                if (!displayReady) {

                    if (Settings.fastMode) {
                        musicVolume = 4;
                        musicOn = true;
                        stopMusic();
                        setScene(90);
                        soundPromptImage = null;
                    } else {
                        musicVolume = 0;
                        musicOn = false;
                        vibrationOn = false;
                        vibrationChoice = 0;
                        setScene(90);
                        soundPromptImage = null;
                    }
                    displayReady = true;
                    // Makes this canvas the current screen, then enters scene 90 again now that it
                    // is shown.
                    Display.getDisplay(Main.midlet).setCurrent(this);
                    setScene(90);
                }
            }

            if (getWidth() == 240) {
                getHeight();
            }
            frameStart = System.currentTimeMillis();
            // repaint only queues a paint request, so the wait below paces requests rather than
            // finished paints.
            repaint();

            // Sleeps in 10 ms steps, or 30 ms in states 55 and 56, until 80 ms have passed since
            // frameStart, which caps the rate near 12.5 frames per second. If the clock moves back
            // before frameStart, the wait ends at once instead of stalling.
            do {
                try {
                    if (gameState == 55 || gameState == 56) {
                        Thread.sleep(20L);
                    }
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
                Thread.yield();
            } while (System.currentTimeMillis() < frameStart + 80L && System.currentTimeMillis() >= frameStart);
        }
        Main.midlet.destroyApp(true);
    }


    @Override
    protected final void hideNotify() {
        resetKeyQueue();
        stopMusic();

        if (gameState != 100 && gameState != 46) {
            interruptPaused = true;

            if (levelTimer != null && playTimer != null) {
                playTimer.pause();
                levelTimer.pause();
            }
        }
    }

    @Override
    protected final void showNotify() {
        if (gameState == 7 || gameState == 104 || gameState == 6 || gameState == 103 || gameState == 22 || gameState == 97) {
            playMusic(0, -1);
        } else if (gameState == 11) {
            stopMusic();
        }
    }

    /**
     * Switches scene. It first resets the camera, clip bounds, combo and score counters, menu,
     * touch and clear state and the drop table, then runs the scene's loading or cleanup. Images
     * load only when their field is null, so re-entering a scene reuses cached images; a scene
     * that frees an image nulls the field so the next load reads it again.
     */
    static void setScene(int scene) {
        creditsScroll = 0;
        victoryCountdown = 0;
        fadeWidth = 199;
        fadeHeight = 199;
        timedEffectActive = false;
        gameState = scene;
        sceneFrameCount = 0;
        loadingProgress = 0;
        menuSelection = 0;
        inputLocked = false;
        comboShown = false;
        coolShown = false;
        worldCursor = 0;
        if (settingsPartsImage != null) {
            settingsPartsImage = null;
        }
        if (quitConfirmImage != null) {
            quitConfirmImage = null;
        }
        vineUpFlying = false;
        resetPanelState();
        resetMenuScroll();
        // inPlayScene ends up true exactly when the new scene is 10.
        if (gameState != 10 && (gameState != 10 || worldIndex != 0 || stageIndex != 0)) {
            inPlayScene = false;
        } else {
            inPlayScene = true;
        }
        storyScroll = 0;
        upgradeCursor = 0;
        upgradeEditMode = false;
        panelOffset = 0;
        panelSpeed = 30;
        resetOverlayState();
        resetTimeBonus();
        resetMenuScroll();

        // rankingCountUp must hold at least five entries.
        for (int i = 0; i < 5; i++) {
            rankingCountUp[i] = 0;
        }

        inputLocked = false;
        switch (scene) {
            // Scenes 6, 22, 111 and 113 share the game-over image gs_go.png, which is loaded only
            // if not already cached.
            case 6:
                releaseSpriteSheets();
                if (goArrowImage == null) {
                    goArrowImage = loadImage("/gs_go.png");
                    return;
                }
                break;
            // Clears both start flags, loads the menu sprites and stops music, restarting it only
            // when musicOn is set.
            case 7:
                backToModeMenu = false;
                backToMainMenu = false;
                loadMenuSprites();
                stopMusic();

                if (musicOn) {
                    playMusic(0, -1);
                }
                break;
            // Tears down menu state. Each menu actor is deactivated through its slot and its field
            // cleared, menu images and slot handlers are dropped, a loading tip is chosen, then
            // screen and level images are swapped in.
            case 9:
                if (startItemActor != null) {
                    startItemActor = deactivateActor(startItemActor.slot);
                    startItemActor = null;
                }

                if (rankingItemActor != null) {
                    rankingItemActor = deactivateActor(rankingItemActor.slot);
                    rankingItemActor = null;
                }

                if (helpItemActor != null) {
                    helpItemActor = deactivateActor(helpItemActor.slot);
                    helpItemActor = null;
                }

                if (settingsItemActor != null) {
                    settingsItemActor = deactivateActor(settingsItemActor.slot);
                    settingsItemActor = null;
                }

                if (storyModeActor != null) {
                    storyModeActor = deactivateActor(storyModeActor.slot);
                    storyModeActor = null;
                }

                if (tutorialModeActor != null) {
                    tutorialModeActor = deactivateActor(tutorialModeActor.slot);
                    tutorialModeActor = null;
                }

                if (challengeModeActor != null) {
                    challengeModeActor = deactivateActor(challengeModeActor.slot);
                    challengeModeActor = null;
                }

                slots[6].frameSet = null;
                if (bannerImage != null) {
                    bannerImage = null;
                }

                if (iconSelect != null) {
                    iconSelect = null;
                }

                if (softkeyButtonsImage != null) {
                    softkeyButtonsImage = null;
                }

                if (trunkImage != null) {
                    trunkImage = null;
                }

                if (wingCursorImage != null) {
                    wingCursorImage = null;
                }

                if (iconTeng != null) {
                    iconTeng = null;
                }

                if (panelFrameImage != null) {
                    panelFrameImage = null;
                }

                if (rankHeadingsImage != null) {
                    rankHeadingsImage = null;
                }

                if (rankingTitleImage != null) {
                    rankingTitleImage = null;
                }

                if (aboutImage2 != null) {
                    aboutImage2 = null;
                }

                if (helpImage != null) {
                    helpImage = null;
                }

                if (settingsPartsImage != null) {
                    settingsPartsImage = null;
                }

                TileSprite.awakenedCleared = 0;

                if (frames != null) {
                    // Index i is also used in slots, so slots must be at least as long as frames;
                    // slot 7 is cleared separately below.
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = null;
                        slots[i].frameSet = null;
                    }
                }

                if (slots[7].frameSet != null) {
                    slots[7].frameSet = null;
                }

                // Mode 0 shows a random tip from strings[84] onward through tipIndex; mode 1 uses
                // strings[95] and mode 2 uses strings[94], each wrapped to width 220.
                if (gameMode == 0) {
                    tipIndex = Rand.range(0, 9);
                    wrapText(strings[84 + tipIndex], 220);
                } else if (gameMode == 1) {
                    wrapText(strings[95], 220);
                } else if (gameMode == 2) {
                    wrapText(strings[94], 220);
                }

                loadHudImages();
                freeUpgradeImages();
                loadLevelImages(0);
                stopMusic();
                releaseSpriteSheets();
                return;
            case 10:
                return;
            // Stops music and pauses both timers, then loads each pause-screen image that is not
            // cached yet.
            case 11:
                stopMusic();
                levelTimer.pause();
                playTimer.pause();
                if (panelFrameImage == null) {
                    panelFrameImage = loadImage("/kuan.png");
                }

                if (helpImage == null) {
                    helpImage = loadImage("/bangzhu.png");
                }

                if (softkeyButtonsImage == null) {
                    softkeyButtonsImage = loadImage("/anniu.png");
                }

                if (pauseTitleImage == null) {
                    pauseTitleImage = loadImage("/pause_markStr.png");
                }

                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                }

                if (menuItemsImage == null) {
                    menuItemsImage = loadImage("/pause_str.png");
                }

                if (menuCursorImage == null) {
                    menuCursorImage = loadImage("/pause_selectBox.png");
                    return;
                }
                break;
            case 16:
                wrapText(strings[98], 240);
                loadWorldImages();
                storyPage = 0;
                return;
            case 22:
                releaseSpriteSheets();
                if (goArrowImage == null) {
                    goArrowImage = loadImage("/gs_go.png");
                    return;
                }
                break;
            case 46:
                if (logoImage0 == null) {
                    logoImage0 = loadImage("/logo0.png");
                }
                if (logoImage1 == null) {
                    logoImage1 = loadImage("/logo1.png");
                }
                if (logoImage2 == null) {
                    logoImage2 = loadImage("/logo2.png");
                    return;
                }
                break;
            case 90:
                stopMusic();
                return;
            case 92:
                stopMusic();
                return;
            case 93:
                return;
            case 97:
                // Both time images are loaded together the first time the array is created.
                if (timeImages == null) {
                    timeImages = new Image[2];
                    timeImages[0] = loadImage("/gameTime_0.png");
                    timeImages[1] = loadImage("/gameTime_1.png");
                    return;
                }
                break;
            case 100:
                stopMusic();
                return;
            case 102:
                if (cgBgImg == null) {
                    cgBgImg = loadImage("/game_cg_BG.png");
                }
                return;
            case 103:
                releaseSpriteSheets();
                if (settingsPartsImage == null) {
                    settingsPartsImage = loadImage("/shezhilingjian.png");
                    return;
                }
                break;
            case 104:
                loadMenuSprites();
                worldCleared = false;
                return;
            case 105:
                System.out.println("RMSLevel = " + savedWorld);
                System.out.println("RMSgateNum = " + savedStage);

                if (gameMode == 0) {
                    nameBarWorld = worldIndex;
                } else {
                    nameBarWorld = worldCursor;
                }
                loadUpgradeMenuImages();

                if (worldBackdropImage == null) {
                    worldBackdropImage = loadImage("/gs_world.png");
                    return;
                }
                break;
            // Frees the grid and menu images, frame handlers and the loading bar before the
            // upgrade images are loaded.
            case 106:
                wrapText(strings[75], 215);
                if (startLabelImage == null) {
                    startLabelImage = loadImage("/kaishi.png");
                }

                if (worldBackdropImage == null) {
                    worldBackdropImage = loadImage("/gs_world.png");
                }

                if (frames != null) {
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = null;
                        slots[i].frameSet = null;
                    }
                }

                if (slots[7].frameSet != null) {
                    slots[7].frameSet = null;
                }

                if (trunkImage != null) {
                    trunkImage = null;
                }

                if (iconSelect != null) {
                    iconSelect = null;
                }

                if (panelFrameImage != null) {
                    panelFrameImage = null;
                }

                if (iconTeng != null) {
                    iconTeng = null;
                }

                releaseLoadingBar();
                loadUpgradeImages();
                loadUpgradeMenuImages();

                // In mode 0, freePoints is totalCleared minus timeItemLevel and every item
                // count; 30 - 2 - 3 with all other counts 0 gives 25. Mode 1 instead zeroes those
                // counts and the whole inventory and uses a fixed 24.
                if (gameMode == 0) {
                    freePoints = totalCleared - timeItemLevel - crossItemLevel - lightningItemLevel - eyeItemLevel - blueMagicLevel - redMagicLevel - whiteMagicLevel - yellowMagicLevel;
                    return;
                } else if (gameMode == 1) {
                    timeItemLevel = 0;
                    crossItemLevel = 0;
                    lightningItemLevel = 0;
                    eyeItemLevel = 0;
                    blueMagicLevel = 0;
                    redMagicLevel = 0;
                    whiteMagicLevel = 0;
                    yellowMagicLevel = 0;

                    for (int i = 0; i < upgradeLevels.length; i++) {
                        upgradeLevels[i] = 0;
                    }

                    freePoints = 24;
                    return;
                }
                break;
            case 107:
                if (panelFrameImage == null) {
                    panelFrameImage = loadImage("/kuan.png");
                }

                if (headerImage == null) {
                    headerImage = loadImage("/win_markStr.png");
                }

                if (resultLineImage == null) {
                    resultLineImage = loadImage("/win_line.png");
                }

                if (resultLabelsImage == null) {
                    resultLabelsImage = loadImage("/win_str.png");
                }

                if (digitImage == null) {
                    digitImage = loadImage("/win_num.png");
                }

                if (softkeyButtonsImage == null) {
                    softkeyButtonsImage = loadImage("/anniu.png");
                    return;
                }
                break;
            case 108:
                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                    return;
                }
                break;
            // Like scene 116, this drops newGameMenuImage and bottomBar and loads world images; it also
            // wraps strings[96] to width 230.
            case 109:
                wrapText(strings[96], 230);
                stopMusic();
                if (newGameMenuImage != null) {
                    newGameMenuImage = null;
                }

                if (bottomBar != null) {
                    bottomBar = null;
                }

                stopMusic();
                loadWorldImages();
                return;
            // freePoints resets to 0 before the new-game images are loaded.
            case 110:
                freePoints = 0;
                if (newGameMenuImage == null) {
                    newGameMenuImage = loadImage("/gameNew.png");
                }

                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                    return;
                }
                break;
            case 111:
                if (goArrowImage == null) {
                    goArrowImage = loadImage("/gs_go.png");
                    return;
                }
                break;
            case 112:
                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                }

                if (timeOverImage == null) {
                    timeOverImage = loadImage("/timeOver.png");
                    return;
                }
                break;
            case 113:
                wrapText(strings[109], 220);
                if (goArrowImage == null) {
                    goArrowImage = loadImage("/gs_go.png");
                    return;
                }
                break;
            case 114:
                if (rankingTitleImage == null) {
                    rankingTitleImage = loadImage("/paihangfont.png");
                }

                if (rankHeadingsImage == null) {
                    rankHeadingsImage = loadImage("/mcdf.png");
                }

                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                    return;
                }
                break;
            case 115:
                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                    return;
                }
                break;
            case 116:
                stopMusic();
                if (newGameMenuImage != null) {
                    newGameMenuImage = null;
                }

                if (bottomBar != null) {
                    bottomBar = null;
                }

                stopMusic();
                loadWorldImages();
                return;
            case 117:
                wrapText(strings[134], 225);
                stopMusic();
                return;
            case 118:
                if (softkeyButtonsImage == null) {
                    softkeyButtonsImage = loadImage("/anniu.png");
                    return;
                }
                break;
            default:
                return;
        }
    }

    private void releaseLevel() {
        unloadLevel(true);
    }

    /**
     * Vibrates for the given number of milliseconds, but only while vibrationOn is set; run turns
     * vibrationOn off when the display is first shown outside fast mode.
     */
    static void vibrate(int duration) {
        if (vibrationOn) {
            Display.getDisplay(Main.midlet).vibrate(duration);
        }
    }

    /**
     * Uses the same vibrationOn gate as vibrate, with a fixed 500 ms vibration.
     */
    static void vibrateBrief(int duration) {
        if (vibrationOn) {
            Display.getDisplay(Main.midlet).vibrate(500);
        }
    }


    /**
     * Runs one frame of a three-phase popup of the time block item. First it grows the cyclone background by 10
     * px per axis per frame. Next it slides a quarter-width frame of cycloneImage right along y 267.
     * Once settled, it shows frames 1 to 3 and then grants the reward. After finishing it adds
     * (timeItemLevel + 1) * 10000 ms to levelTimer, for example 10000 ms when timeItemLevel is 0, and
     * adds (redMagicLevel + 1) * 10 to comboCount.
     */
    static void drawTimeBonus() {
        // The popup leaves the growing phase only when both the width and the height have reached
        // the full background size.
        if (timeBonusRevealX >= cycloneBgImage.getWidth() && timeBonusRevealY >= cycloneBgImage.getHeight()) {
            // drawRegion takes source x, y, width and height, then transform 0, destination x
            // timeBonusSlide, y 267 and anchor 0. So timeBonusSlide moves the banner horizontally.
            screenGraphics.drawRegion(cycloneImage, 0 + timeBonusStep * (cycloneImage.getWidth() / 4), 0,
                    cycloneImage.getWidth() / 4, cycloneImage.getHeight(), 0, 0 + timeBonusSlide, 267, 0);
            if (timeBonusSettled) {
                // Once settled, the frames run as follows: the frame drawn with step 0 moves to 1,
                // then 1 to 2, then 2 to 3. The fourth settled call draws step 3 and finishes, so
                // three frames are shown after the banner stops.
                if (timeBonusStep >= 3) {
                    resetTimeBonus();
                    bonusActive = false;
                    clockFrozen = true;
                    // The reward is applied only once per popup, because resetTimeBonus clears
                    // timeBonusSettled and the reveal size. The next call therefore starts at the
                    // growing phase again.
                    levelTimer.setRemaining(levelTimer.getRemaining() + (timeItemLevel + 1) * 10000);
                    comboCount += (redMagicLevel + 1) * 10;
                    vibrateBrief(500);
                    return;
                }
                timeBonusStep = ++timeBonusStep > 3 ? 3 : timeBonusStep;
                return;
            }
            // While sliding, the column alternates 0, 1, 0, 1, which animates the banner with the
            // first two quarters of cycloneImage.
            timeBonusStep = ++timeBonusStep < 2 ? timeBonusStep : 0;
            // The stop point is 240 + timeMarkerOffsetX, which lies between 35 and 240. With timeMarkerOffsetX
            // -100, timeBonusSlide goes 0, 20, ... 140 and stops on the seventh frame. At that point
            // timeBonusSettled is set and the column restarts at 0.
            if ((timeBonusSlide = (timeBonusSlide += 20) < 240 + timeMarkerOffsetX ? timeBonusSlide : 240 + timeMarkerOffsetX) >= 240 + timeMarkerOffsetX) {
                clockFrozen = true;
                timeBonusStep = 0;
                timeBonusSettled = true;
                return;
            }
        } else {
            // Anchor 3 is HCENTER | VCENTER, so the scaled background grows outward around (25,
            // 300).
            screenGraphics.drawImage(Timer.scaleImage(cycloneBgImage, timeBonusRevealX, timeBonusRevealY), 25, 300, 3);
            timeBonusRevealX = (timeBonusRevealX += 10) < cycloneBgImage.getWidth() ? timeBonusRevealX : cycloneBgImage.getWidth();
            timeBonusRevealY = (timeBonusRevealY += 10) < cycloneBgImage.getHeight() ? timeBonusRevealY : cycloneBgImage.getHeight();
        }
    }

    /**
     * Returns the reveal to 1 by 1 and the slide to 0 for the next popup. It leaves timeBonusStep and
     * clockFrozen unchanged.
     */
    private static void resetTimeBonus() {
        bonusActive = false;
        timeBonusSettled = false;
        timeBonusRevealX = 1;
        timeBonusRevealY = 1;
        timeBonusSlide = 0;
    }

    /**
     * Once at least interval ms have passed since the last trigger, sets timeMarkerWalking, restarts the
     * bar tick count and stamps the new start time.
     */
    private static void tickFlash(long interval) {
        if (System.currentTimeMillis() - timeMarkerWalkMs >= interval) {
            timeMarkerWalking = true;
            timeMarkerFrame = 0;
            timeMarkerWalkMs = System.currentTimeMillis();
        }
    }

    /**
     * Runs at most once per 100 ms. Every fourth run recomputes timeMarkerOffsetX as -205 times the
     * elapsed fraction of levelTimer, then clears timeMarkerWalking. For example, total 60000 and
     * remaining 30000 give -(205 * 30000 / 60000) = -102 after integer division. The arithmetic is
     * done in long, and levelTimer's total must be non-zero.
     */
    private static void updateTimeMarker(int durationMs) {
        if (System.currentTimeMillis() - timeMarkerFrameMs >= 100L) {
            if (timeMarkerFrame == 3) {
                // Once the bar has reached its full -205, it stops being recomputed and
                // timeMarkerOffsetY moves instead.
                if (timeMarkerOffsetX <= -205) {
                    timeMarkerOffsetY -= 3;
                } else {
                    timeMarkerOffsetX = -(int) (205L * (levelTimer.getTotal() - levelTimer.getRemaining())
                            / levelTimer.getTotal());
                }

                timeMarkerFrame = 0;
                timeMarkerWalking = false;
            } else {
                timeMarkerFrame++;
            }

            timeMarkerFrameMs = System.currentTimeMillis();
        }
    }

    /**
     * Stacks five horizontal strips of panelFrameImage into one tall panel centred at x 120. Anchor
     * 17 is HCENTER | TOP. The body strip at baseY + 23 is drawn before the header at baseY, so
     * the header overlaps it. The middle strip repeats at baseY + 70 and baseY + 110, and the
     * footer sits at baseY + 177.
     */
    private static void drawMenuPanels(int originX, int baseY) {
        screenGraphics.drawRegion(panelFrameImage, 0, 50, 178, 70, 0,
                120, baseY + 23, 17);
        screenGraphics.drawRegion(panelFrameImage, 0, 0, 178, 47, 0,
                120, baseY, 17);
        screenGraphics.drawRegion(panelFrameImage, 0, 100, 178, 90, 0,
                120, baseY + 47 + 23, 17);
        screenGraphics.drawRegion(panelFrameImage, 0, 100, 178, 90, 0,
                120, baseY + 47 + 23 + 40, 17);
        screenGraphics.drawRegion(panelFrameImage, 0, 170, 178, 58, 0,
                120, baseY + 47 + 60 + 40 + 30, 17);
    }

    /**
     * Draws the ranking table: panel, two tabs, a frame and five rows. Each row's label is cell
     * idx of the 11-cell strip timeImages[0], and its score counts up from rankingCountUp. It then
     * advances the shared drop-in slide.
     */
    private void drawRoundRanking() {
        drawMenuPanels(120, 40 + scrollY + panelShakeOffsets[panelShakeIndex]);

        if (rankHeadingsImage != null) {
            screenGraphics.drawRegion(rankHeadingsImage, 0, 0, 38, 19, 0, 61,
                    94 + scrollY + panelShakeOffsets[panelShakeIndex], 20);
            screenGraphics.drawRegion(rankHeadingsImage, 39, 0, 38, 19, 0, 142,
                    94 + scrollY + panelShakeOffsets[panelShakeIndex], 20);
        }

        if (rankingTitleImage != null) {
            screenGraphics.drawImage(rankingTitleImage, 91, 54 + scrollY + panelShakeOffsets[panelShakeIndex], 20);
        }

        // Labels use cells 1 to 5 of the 11-cell strip. Cell width is the strip width divided by
        // 11.
        for (int idx = 1; idx < 6; idx++) {
            screenGraphics.drawRegion(timeImages[0],
                    0 + idx * timeImages[0].getWidth() / 11, 0,
                    timeImages[0].getWidth() / 11, timeImages[0].getHeight(),
                    0, 73,
                    100 + idx * (timeImages[0].getHeight() + 10) + scrollY + panelShakeOffsets[panelShakeIndex], 0);
        }

        for (int idx = 0; idx < 5; idx++) {
            // Only a non-zero latest result is highlighted. With tilesCleared 0, every row uses
            // timeImages[1] even if a ranking value is 0.
            if ((rankingScores[idx] == TileSprite.tilesCleared) && (TileSprite.tilesCleared != 0)) {
                drawNumber(timeImages[rankFlicker],
                        (rankingCountUp[idx] < rankingScores[idx])
                                ? (rankingCountUp[idx] += rankingCountSpeeds[idx]) : rankingScores[idx],
                        175, 100 + idx * (timeImages[0].getHeight() + 10) + 25
                        + scrollY + panelShakeOffsets[panelShakeIndex], timeImages[0].getWidth()
                        / 11, 0, 1, screenGraphics);
                rankFlicker = (++rankFlicker > 1) ? 0 : rankFlicker;
            } else {
                drawNumber(
                        timeImages[1],
                        (rankingCountUp[idx] < rankingScores[idx])
                                ? (rankingCountUp[idx] += rankingCountSpeeds[idx]) : rankingScores[idx],
                        175, 100
                        + idx
                        * (timeImages[0].getHeight() + 10) + 25
                        + scrollY + panelShakeOffsets[panelShakeIndex],
                        timeImages[0].getWidth()
                        / 11, 0, 1, screenGraphics);
            }
        }

        // Moves the panel down by scrollSpeed, clamps it at 0, then speeds up. panelShakeIndex starts
        // walking panelShakeOffsets only after the panel lands.
        scrollY = (scrollY += scrollSpeed) > 0 ? 0 : scrollY;
        scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;
        panelShakeIndex = (scrollY == 0)
                ? (++panelShakeIndex < panelShakeOffsets.length ? panelShakeIndex
                : panelShakeOffsets.length - 1) : panelShakeIndex;

    }

    /**
     * Draws the results panel: header, two buttons, label strips from quarters of resultLabelsImage, and
     * numbers chosen by gameMode. In mode 0 these are comboCount, maxCombo / 3 and tilesCleared. In
     * mode 1 they are comboCount and tilesCleared, shifted up 10 px. TileSprite.scoreBonus is always
     * drawn. It then advances the panel slide and the rising bottom tile.
     */
    private void drawResults() {
        if (panelFrameImage != null) {
            drawMenuPanels(120, 40 + scrollY + panelShakeOffsets[panelShakeIndex]);

            screenGraphics.drawImage(headerImage, 120, 65 + scrollY + panelShakeOffsets[panelShakeIndex], 3);

            screenGraphics.drawImage(resultLineImage, 120, 130 + scrollY + panelShakeOffsets[panelShakeIndex], 17);

            screenGraphics.drawImage(resultLineImage, 120, 200 + scrollY + panelShakeOffsets[panelShakeIndex], 17);

            // resultLabelsImage is treated as four stacked label rows, each a quarter of its height. The
            // later source y values 19, 38 and 57 pick the second to fourth rows.
            screenGraphics.drawRegion(resultLabelsImage, 0, 0, resultLabelsImage.getWidth(),
                    resultLabelsImage.getHeight() / 4, 0, 120,
                    90 + scrollY + panelShakeOffsets[panelShakeIndex], 17);

            if (gameMode == 0) {
                drawNumber(digitImage, levelClearSeconds, 130,
                        115 + scrollY + panelShakeOffsets[panelShakeIndex], 16, 0, 1, screenGraphics);

                // Source x 176 is the twelfth 16-pixel cell of digitImage, drawn beside the
                // number.
                screenGraphics.drawRegion(digitImage, 176, 0, 16, 16,
                        0, 140, 115 + scrollY + panelShakeOffsets[panelShakeIndex], 0);
            } else if (gameMode == 1) {
                drawNumber(digitImage, comboCount, 120, 90 + scrollY + panelShakeOffsets[panelShakeIndex] + 25,
                        16, 0, 2, screenGraphics);

                screenGraphics.drawRegion(digitImage, 176, 0, 16, 16,
                        0, 140, 92 + scrollY + panelShakeOffsets[panelShakeIndex], 0);
            }

            if (gameMode == 0) {
                screenGraphics.drawRegion(resultLabelsImage, 0, 19, resultLabelsImage.getWidth(), resultLabelsImage.getHeight() / 4,
                        0, 96, 145 + scrollY + panelShakeOffsets[panelShakeIndex], 17);

                screenGraphics.drawRegion(resultLabelsImage, 0, 38, resultLabelsImage.getWidth(), resultLabelsImage.getHeight() / 4,
                        0, 96, 171 + scrollY + panelShakeOffsets[panelShakeIndex], 17);
            } else if (gameMode == 1) {
                screenGraphics.drawRegion(resultLabelsImage, 0, 38, resultLabelsImage.getWidth(), resultLabelsImage.getHeight() / 4,
                        0, 96, 171 + scrollY + panelShakeOffsets[panelShakeIndex] - 10, 17);
            }

            screenGraphics.drawRegion(resultLabelsImage, 0, 57, resultLabelsImage.getWidth(), resultLabelsImage.getHeight() / 4,
                    0, 120, 210 + scrollY + panelShakeOffsets[panelShakeIndex], 17);

            drawNumber(digitImage, TileSprite.scoreBonus, 120,
                    235 + scrollY + panelShakeOffsets[panelShakeIndex], 16, 0, 2, screenGraphics);

            if (gameMode == 0) {
                drawNumber(digitImage, TileSprite.maxCombo / 3, 127,
                        148 + scrollY + panelShakeOffsets[panelShakeIndex], 16, -3, 0, screenGraphics);

                drawNumber(digitImage, TileSprite.tilesCleared, 127,
                        175 + scrollY + panelShakeOffsets[panelShakeIndex], 16, -3, 0, screenGraphics);
            } else if (gameMode == 1) {
                drawNumber(digitImage, TileSprite.tilesCleared, 127,
                        175 + scrollY + panelShakeOffsets[panelShakeIndex] - 10, 16, -3, 0, screenGraphics);
            }

            animTick = ++animTick > 3 ? 0 : animTick;

            // The condition <= 0 keeps scrollY and otherwise clamps to 0. This matches the clamp
            // in the other screens.
            scrollY = (scrollY += scrollSpeed) <= 0 ? scrollY : 0;

            scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;

            panelShakeIndex = (scrollY == 0) ? (++panelShakeIndex < panelShakeOffsets.length ? panelShakeIndex
                            : panelShakeOffsets.length - 1) : panelShakeIndex;
        }

        if (softkeyButtonsImage != null) {
            // The tile rises into place from y 271 + softKeyRiseY, reaching y 271 when softKeyRiseY hits
            // 0.
            screenGraphics.drawRegion(softkeyButtonsImage, 54, 0, 54, 49, 0, 0, 271 + softKeyRiseY, 0);

            softKeyRiseY = (softKeyRiseY -= softKeyRiseSpeed) < 0 ? 0 : softKeyRiseY;
            softKeyRiseSpeed = (softKeyRiseSpeed -= 10) < 10 ? 2 : softKeyRiseSpeed;
        }

    }

    /**
     * Clears the screen to white and draws the menu or one of its sub-screens, chosen by
     * inPauseSettings (settings), inPauseHelp (help) or inEndGameConfirm (end game). The sub-screen images are
     * loaded on entry and set to null on exit. The main list accepts keys only after its slide-in
     * has walked panelShakeIndex to the last offset.
     */
    private void drawPauseMenu() {
        if (helpImage == null) {
            helpImage = loadImage("/bangzhu.png");
        }

        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (inPauseSettings) {
            drawMenuPanels(120, 40 + scrollY + panelShakeOffsets[panelShakeIndex]);

            screenGraphics.drawImage(pauseTitleImage, 120, 65 + scrollY + panelShakeOffsets[panelShakeIndex], 3);

            settingsSlideY = 0;

            screenGraphics.drawRegion(settingsPartsImage, 0, 48, 115, 13, 0, 63, 123, 20);
            screenGraphics.drawRegion(settingsPartsImage, 0, 26, 42, 20, 0, 97, 95, 20);
            screenGraphics.drawRegion(settingsPartsImage, 3, 63, 38, 20, 0, 54, 206, 20);
            screenGraphics.drawRegion(settingsPartsImage, 32, 0, 57, 24, 0, 90, 53, 20);

            drawSelector(screenGraphics);
            drawBlinker(screenGraphics);
            drawShakeAnimation(screenGraphics);
            handleSettingsInput(screenGraphics);

            // The up and down keys move settingsRow by one per frame while held, clamped to 0..2.
            if (isKeyPressed(1)) {
                settingsRow--;
                if (settingsRow < 0) {
                    settingsRow = 0;
                }
            }

            if (isKeyPressed(2)) {
                settingsRow++;
                if (settingsRow > 2) {
                    settingsRow = 2;
                }
            }

            // Either key leaves settings and drops the settingsPartsImage reference. Menu case 2 loads
            // it again on the next entry.
            if (isKeyPressed(65536)) {
                if (settingsPartsImage != null) {
                    settingsPartsImage = null;
                }
                inPauseSettings = false;
            }

            if (isKeyPressed(131072)) {
                if (settingsPartsImage != null) {
                    settingsPartsImage = null;
                }
                inPauseSettings = false;
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                        0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

                softKeyRiseY = (softKeyRiseY -= softKeyRiseSpeed) < 0 ? 0 : softKeyRiseY;

                softKeyRiseSpeed = (softKeyRiseSpeed -= 10) < 10 ? 2 : softKeyRiseSpeed;
                return;
            }
        } else if (inPauseHelp) {
            if (panelFrameImage != null) {
                drawMenuPanels(120, 40 + scrollY + panelShakeOffsets[panelShakeIndex]);

                screenGraphics.drawImage(pauseTitleImage, 120, 61 + scrollY + panelShakeOffsets[panelShakeIndex], 3);

                settingsSlideY = 0;

                screenGraphics.drawImage(helpImage, 92, 52, 20);

                scrollY = (scrollY += scrollSpeed) > 0 ? 0 : scrollY;

                scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;

                panelShakeIndex = (scrollY == 0) ? (++panelShakeIndex < panelShakeOffsets.length ? panelShakeIndex
                                : panelShakeOffsets.length - 1) : panelShakeIndex;
            }

            // The clip keeps help text inside the panel window. It is reset to the full screen
            // right after the text loop, so later drawing is not cut.
            screenGraphics.setClip(48, 85, 150, 158);

            // When more than 8 lines remain from scrollLine, only 7 are drawn. Otherwise every
            // remaining line is drawn, 20 px apart.
            if (helpLines.length - scrollLine > 8) {
                for (int idx = 0; idx < 7; idx++) {
                    drawWrappedText(screenGraphics, helpLines[scrollLine + idx], 140,
                            120, 90 + idx * 20, 20, 17);
                }
            } else {
                for (int idx = 0; idx < helpLines.length - scrollLine; idx++) {
                    drawWrappedText(screenGraphics, helpLines[scrollLine + idx], 140,
                            120, 90 + idx * 20, 20, 17);
                }
            }

            screenGraphics.setClip(0, 0, 240, 320);

            // The more-below arrow is drawn with a 0 to 3 px bob while more than 8 lines remain.
            if (scrollLine < helpLines.length - 8) {
                screenGraphics.drawImage(goArrowImage, 178, 230 + arrowBob, 0);
                arrowBob = ++arrowBob < 4 ? arrowBob : 0;
            }

            if (isKeyPressed(1048576) || isKeyPressed(2)) // 向下翻页
            {
                scrollLine += 7;
                if (scrollLine > (helpLines.length - 8)) {
                    scrollLine = helpLines.length - 7;
                }
            }

            if (isKeyPressed(1)) // 向上
            {
                scrollLine = --scrollLine < 0 ? 0 : scrollLine;
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(),
                        bottomBar.getHeight() / 2, 0, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);

                softKeyRiseY = (softKeyRiseY -= softKeyRiseSpeed) < 0 ? 0 : softKeyRiseY;

                softKeyRiseSpeed = (softKeyRiseSpeed -= 10) < 10 ? 2 : softKeyRiseSpeed;
            }

            // Leaving help restarts the text at the top and drops the arrow image. Menu case 1
            // loads it again.
            if (isKeyPressed(131072)) {
                scrollLine = 0;

                if (goArrowImage != null) {
                    goArrowImage = null;
                }

                inPauseHelp = false;
                return;
            }
        } else if (inEndGameConfirm) {
            dialogImage.getWidth();
            dialogImage.getHeight();

            drawMessageBox(120, 160);

            if (dialogShown) {
                screenGraphics.drawRegion(quitConfirmImage, 25, 17, 165, 23, 0, 120, 160, 3);
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                        0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

                screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(),
                        bottomBar.getHeight() / 2, 0, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);

            }

            // Tears the current level down in the order unloadLevel, freeWorldImages, releaseHudImages
            // before marking backToMainMenu, reloading the loading logo and switching to scene 90.
            if (isKeyPressed(65536)) {
                unloadLevel(true);
                freeWorldImages();
                releaseHudImages();
                backToMainMenu = true;
                reloadLoadingLogo();
                setScene(90);
            }
            if (isKeyPressed(131072)) {
                inEndGameConfirm = false;

                if (quitConfirmImage != null) {
                    quitConfirmImage = null;
                    return;
                }
            }
        } else {
            if (panelFrameImage != null) {
                drawMenuPanels(120, 40 + scrollY + panelShakeOffsets[panelShakeIndex]);

                screenGraphics.drawImage(pauseTitleImage, 120, 65 + scrollY + panelShakeOffsets[panelShakeIndex], 3);

                // The cursor y follows menuSelection at a 35 px step, aligned with the four item
                // rows drawn below, which start at y 105.
                screenGraphics.drawImage(menuCursorImage, 120, 102 + menuSelection * 35 + scrollY + panelShakeOffsets[panelShakeIndex], 17);

                for (int idx = 0; idx < 4; idx++) {
                    // menuItemsImage holds four stacked labels, each a quarter of its height.
                    screenGraphics.drawRegion(menuItemsImage, 0, idx * (menuItemsImage.getHeight() / 4),
                            menuItemsImage.getWidth(), menuItemsImage.getHeight() / 4, 0, 80,
                            105 + idx * 35 + scrollY + panelShakeOffsets[panelShakeIndex], 0);
                }

                scrollY = (scrollY += scrollSpeed) > 0 ? 0 : scrollY;

                scrollSpeed = (scrollSpeed += 10) < 60 ? scrollSpeed : 60;

                panelShakeIndex = (scrollY == 0) ? (++panelShakeIndex < panelShakeOffsets.length ? panelShakeIndex
                                : panelShakeOffsets.length - 1) : panelShakeIndex;
            }

            if (bottomBar != null) {
                screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                        0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

                screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(),
                        bottomBar.getHeight() / 2, 0, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);

                softKeyRiseY = (softKeyRiseY -= softKeyRiseSpeed) < 0 ? 0 : softKeyRiseY;

                softKeyRiseSpeed = (softKeyRiseSpeed -= 10) < 10 ? 2 : softKeyRiseSpeed;
            }

            // 菜单滑入完成后才响应按键
            if (panelShakeIndex == panelShakeOffsets.length - 1) {
                if (isKeyPressed(1) || isKeyPressed(64)) {
                    menuSelection = --menuSelection < 0 ? 0 : menuSelection;
                }

                if (isKeyPressed(2) || isKeyPressed(4096)) {
                    menuSelection = ++menuSelection < 4 ? menuSelection : 3;
                }

                // Both confirm keys act on the current selection in the same frame it was moved.
                // Setting a flag here changes which branch draws from the next frame on.
                if (isKeyPressed(1048576) || isKeyPressed(65536)) {
                    switch (menuSelection) {
                        case 0:
                            // Both timers are stopped before music restarts and scene 10 starts.
                            // This is the same sequence the back key runs below.
                            if (levelTimer.isPaused()) {
                                levelTimer.stop();
                            }

                            if (playTimer.isPaused()) {
                                playTimer.stop();
                            }

                            stopMusic();
                            playMusic(1, -1);
                            setScene(10);
                            break;
                        case 1:
                            if (goArrowImage == null) {
                                goArrowImage = loadImage("/gs_go.png");
                            }
                            inPauseHelp = true;
                            break;
                        case 2:
                            if (settingsPartsImage == null) {
                                settingsPartsImage = loadImage("/shezhilingjian.png");
                            }
                            inPauseSettings = true;
                            break;
                        case 3:
                            inEndGameConfirm = true;
                            if (quitConfirmImage == null) {
                                quitConfirmImage = loadImage("/jiashuyouxi.png");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // The back key first restores the slide-in state, so the menu drops in again when
                // it is next shown. It then leaves exactly as case 0 does, and also drops the
                // settings and about images.
                if (isKeyPressed(131072)) {
                    resetMenuScroll();

                    if (levelTimer.isPaused()) {
                        levelTimer.stop();
                    }

                    if (playTimer.isPaused()) {
                        playTimer.stop();
                    }

                    stopMusic();
                    playMusic(1, -1);
                    setScene(10);

                    if (settingsPartsImage != null) {
                        settingsPartsImage = null;
                    }

                    if (quitConfirmImage != null) {
                        quitConfirmImage = null;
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
        panelShakeIndex = 0;
        scrollSpeed = 0;
        softKeyRiseY = 50;
        softKeyRiseSpeed = 20;
        inPauseSettings = false;
        inPauseHelp = false;
        inEndGameConfirm = false;
    }

    /**
     * Zooms timeOverImage up from its current scaled size, drawn centred at (120, 160), until it is
     * full size. The confirm key then stores the result in the ranking when gameMode is 1, saves
     * and switches to scene 107. On exit it sets bottomBar and timeOverImage to null, so this method
     * needs both reloaded before it is drawn again.
     */
    private void drawTimeOver() {
        // Once both sizes are full and both indexes have reached their last entry, the original
        // image is drawn, with no call to Timer.scaleImage.
        if ((zoomHeight == timeOverImage.getHeight()) && (zoomWidth == timeOverImage.getWidth())
                && (heightBounceIndex == widthBounce.length - 1) && (widthBounceIndex == widthBounce.length - 1)) {
            screenGraphics.drawImage(timeOverImage, 120, 160, 3);
        } else {
            screenGraphics.drawImage(Timer.scaleImage(timeOverImage, zoomWidth + widthBounce[widthBounceIndex],
                            zoomHeight + heightBounce[heightBounceIndex]), 120, 160, 3);
        }

        // The longer side grows faster by the integer ratio of the sides. For example, a 240 by
        // 120 image grows 100 px in width and 50 px in height per frame, so both sides reach full
        // size together.
        if (timeOverImage.getWidth() > timeOverImage.getHeight()) {
            zoomWidth = (zoomWidth += 50 * (timeOverImage.getWidth() / timeOverImage.getHeight())) < timeOverImage.getWidth()
                    ? zoomWidth : timeOverImage.getWidth();

            zoomHeight = (zoomHeight += 50) < timeOverImage.getHeight() ? zoomHeight : timeOverImage.getHeight();
        } else {
            zoomWidth = (zoomWidth += 50) < timeOverImage.getWidth() ? zoomWidth : timeOverImage.getWidth();

            zoomHeight = (zoomHeight += 50 * (timeOverImage.getHeight() / timeOverImage.getWidth())) < timeOverImage.getHeight()
                    ? zoomHeight : timeOverImage.getHeight();
        }

        if (zoomWidth >= timeOverImage.getWidth()) {
            zoomWidth = timeOverImage.getWidth();

            widthBounceIndex = ++widthBounceIndex < heightBounce.length ? widthBounceIndex : heightBounce.length - 1;
        }

        if (zoomHeight >= timeOverImage.getHeight()) {
            zoomHeight = timeOverImage.getHeight();

            heightBounceIndex = ++heightBounceIndex < widthBounce.length ? heightBounceIndex : widthBounce.length - 1;
        }

        screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2,
                0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

        if (isKeyPressed(65536)) {
            if (gameMode == 1) {
                // The new result replaces the lowest of the five entries only if it is larger. The
                // sort then moves it into place. For example, [50, 40, 30, 20, 10] with 35 becomes
                // [50, 40, 35, 30, 20].
                if (TileSprite.tilesCleared > rankingScores[4]) {
                    rankingScores[4] = TileSprite.tilesCleared;
                }

                // 排行榜降序排序
                for (int outer = 0; outer < rankingScores.length; outer++) {
                    for (int inner = 0; inner < (rankingScores.length - 1); inner++) {
                        if (rankingScores[inner] < rankingScores[inner + 1]) {
                            int swap = rankingScores[inner];
                            rankingScores[inner] = rankingScores[inner + 1];
                            rankingScores[inner + 1] = swap;
                        }
                    }
                }
            }

            // The ranking is saved before the scene changes, so the sorted entries are what is
            // written.
            saveRanking();

            setScene(107);

            if (bottomBar != null) {
                bottomBar = null;
            }

            if (timeOverImage != null) {
                timeOverImage = null;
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
        frameDirty = true;
        frameDirty = false;
        if (TileSprite.comboActive) {
            iconFrame = ++iconFrame < 2 ? iconFrame : 0;
        } else {
            TileSprite.comboActive = false;
        }

        screenGraphics.drawImage(hudImages[2], 120, 0, 17);

        screenGraphics.drawRegion(hintImage, 19, 0, 14, 14, 0, 12, 31, 0);
        screenGraphics.drawRegion(hintNumImage, 27, 0, 9, 13,
                0, 35, 31, 0);
        drawNumber(hintNumImage, itemStock, 44, 31, 9, 1, 0, screenGraphics);
        // Mode 1 shows only TileSprite.tilesCleared. Other modes show TileSprite.awakenedCleared followed by the
        // level target taken from levelData.
        if (gameMode != 1) {
            drawNumber(numberImage, TileSprite.awakenedCleared, 40, 10, 10, 0, 1, screenGraphics);
            screenGraphics.drawRegion(numberImage, 100, 0, 10, 10,
                    0, 40, 10, 0);

            drawNumber(numberImage, levelData[worldIndex][stageIndex][1], 70, 10, 10, 0, 1, screenGraphics);
            screenGraphics.drawRegion(numberImage, 110, 0, 10, 10,
                    0, 10, 10, 0);
        } else {
            drawNumber(numberImage, TileSprite.tilesCleared, 60, 10, 10, 0, 1, screenGraphics);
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

        drawNumber(hudImages[7], TileSprite.scoreBonus,
                211, 8, 15, -4,
                1, screenGraphics);

        if (gameState == 10) {
            // Blinking starts below 30000 ms remaining, or always in mode 1. Below 10000 ms, both
            // the blink and the border step every 50 ms instead of every 200 ms.
            if (levelTimer.getRemaining() < 30000L || gameMode == 1) {
                if (levelTimer.getRemaining() < 10000L) {
                    toggleBlink(50L);

                    drawBorderFlash(50);
                } else {
                    toggleBlink(200L);

                    drawBorderFlash(200);
                }

                if (blinkOn) {
                    // The clock offset depends on worldIndex. Values other than 0 to 3 draw no
                    // clock.
                    switch (worldIndex) {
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
                    switch (worldIndex) {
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
                switch (worldIndex) {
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
     * Draws levelTimer's remaining time as minutes, a colon cell at source x 120 and seconds, at
     * a position shifted by (px, py). Anchor 33 is HCENTER | BOTTOM for the colon. For example,
     * 65400 ms gives minutes 1 and seconds 5.
     */
    private static void drawClock(int px, int py, int slot) {
        drawNumber(
                timeImages[slot],
                (int) levelTimer.getRemaining() / 60000,//分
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
                (int) levelTimer.getRemaining() / 1000 % 60,//秒
                px + 150 + 10 + 3,
                270 - py,
                12, 0, 1, screenGraphics);

        // A value under 10 gets an extra 0 drawn 10 px to its left, so 65400 ms reads as 01:05.
        if ((int) levelTimer.getRemaining() / 1000 % 60 < 10) {
            drawNumber(
                    timeImages[slot],
                    0,
                    px + 150 + 10 + 3 - 10,
                    270 - py,
                    12, 0, 1, screenGraphics);
        }

        if ((int) levelTimer.getRemaining() / 60000 < 10) {
            drawNumber(
                    timeImages[slot],
                    0,
                    px + 128 + 10 - 3 - 10,
                    270 - py,
                    12, 0, 1, screenGraphics);
        }
    }

	/**
	 * Draws value's decimal digits from a horizontal strip image in which digit d occupies columns
	 * d*digitWidth to (d+1)*digitWidth. It clips to one cell and shifts the strip left so only
	 * that digit shows. Example with align 0, x 0, digitWidth 10, gap 2 and value 42: '4' is
	 * clipped at 0 with the strip drawn at -40, then '2' is clipped at 12 with the strip drawn at
	 * -8.
	 */
	private static void drawNumber(Image image, int value, int x, int y, int digitWidth, int gap, int align, Graphics graphics) {
		int height = image.getHeight();
		String text = Integer.toString(value);
		if (align == 0) {
			for (int index = 0; index < text.length(); ++index) {
				// Subtracting 48, the character code of '0', turns the character into its cell
				// index in the strip.
				int digit = text.charAt(index) - 48;
				graphics.setClip(x, y, digitWidth, height);
				graphics.drawImage(image, x + -digit * digitWidth, y, 0);
				x += digitWidth + gap;
			}
		} else if (align == 1) {
			// Right alignment walks the digits from last to first so that the number ends at x.
			// For 42 with digitWidth 10, gap 2 and x 100, '2' lands at 90 and '4' at 78.
			for (int index = text.length() - 1; index >= 0; --index) {
				int digitX = x - digitWidth;
				int digit = text.charAt(index) - 48;
				graphics.setClip(digitX, y, digitWidth, height);
				graphics.drawImage(image, digitX + -digit * digitWidth, y, 0);
				x = digitX - gap;
			}
		} else if (align == 2) {
			// The centred start point uses only the digit widths and leaves out the gaps. For
			// three digits of width 10 at x 120, drawing starts at 105.
			int digitX = x - text.length() * digitWidth / 2;
			for (int index = 0; index < text.length(); ++index) {
				int digit = text.charAt(index) - 48;
				graphics.setClip(digitX, y, digitWidth, height);
				graphics.drawImage(image, digitX + -digit * digitWidth, y, 0);
				digitX += digitWidth + gap;
			}
		}
		// Restores the full-screen clip; otherwise later drawing would stay confined to the last
		// digit cell.
		graphics.setClip(0, 0, 240, 320);
	}
	private static void fillBackground(Graphics graphics, int color) {
		// Only 0 gives black; any other value, including the caller's 16777215, paints white.
		graphics.setColor(color == 0 ? 0 : 16777215);
		graphics.fillRect(0, 0, 240, 320);
	}
	/**
	 * sceneFrameCount counts frames across calls. Values 1 to 29 show logoImage0, 30 to 59 show logoImage1
	 * and 60 to 89 show logoImage2, each centred with anchor 3. At 90 the method moves to scene 100
	 * and drops all three images, so this screen cannot be drawn again until they are reloaded.
	 */
	private void drawLogos(Graphics graphics) {
	    fillBackground(graphics, 16777215);
	    if (++sceneFrameCount < 30) {
	        graphics.drawImage(logoImage0, 120, 160, 3);
	    } else if (sceneFrameCount < 60) {
	        graphics.drawImage(logoImage1, 120, 160, 3);
	    } else if (sceneFrameCount < 90) {
	        graphics.drawImage(logoImage2, 120, 160, 3);
	    } else {
	        setScene(100);
	        logoImage0 = null;
	        logoImage1 = null;
	        logoImage2 = null;
	        System.gc();
	    }
	}

	/**
	 * Puts the touch cursor back at (1,1), clears any drag and hides the hint.
	 */
	private static void resetOverlayState() {
		zoomWidth = 1;
		zoomHeight = 1;
		heightBounceIndex = 0;
		widthBounceIndex = 0;
		dialogShown = false;
	}

	/**
	 * The x argument is ignored; dialogImage is always centred horizontally at 120. The method also
	 * marks the hint as shown.
	 */
	private static void drawMessageBox(int x, int y) {
		screenGraphics.drawImage(dialogImage, 120, y, 3);
		dialogShown = true;
	}
	/**
	 * Both keys lead to scene 90 and drop soundPromptImage, so soundPromptImage must be reloaded before this screen
	 * is drawn again. If both keys are held in the same frame, the second block runs last and its
	 * musicVolume 0 with musicOn false wins.
	 */
	private void drawMusicPrompt(Graphics graphics) {
		fillWhite(graphics);
		graphics.drawRegion(soundPromptImage, 0, 0, 166, 25, 0, 36, 131, 20);
		graphics.drawRegion(soundPromptImage, 36, 27, 21, 22, 0, 4, 295, 20);
		graphics.drawRegion(soundPromptImage, 98, 27, 21, 22, 0, 215, 295, 20);
		graphics.setColor(0);
		graphics.setFont(textFont);
		graphics.drawString("(关闭音乐可提高运行速度)", 120, 160, 17);
		if (isKeyPressed(65536)) {
			musicVolume = 4;
			musicOn = true;
			setScene(90);
			soundPromptImage = null;
		}
		if (isKeyPressed(131072)) {
			musicVolume = 0;
			vibrationOn = false;
			vibrationChoice = 0;
			musicOn = false;
			setScene(90);
			soundPromptImage = null;
		}
		// Cleared on every frame this screen is shown, so the percentage counter used by the
		// loading screen starts again from 0.
		loadingProgress = 0;
	}
	/**
	 * Paints the loading screen from loadingProgress, which serves as a 0 to 100 percentage. Outside
	 * scene 9 it shows the loading animation, the status label and the percent value. In scene 9
	 * it instead shows wrapped text and, when gameMode is 0, a one-based level-round label.
	 */
	private static void drawReadingScreen(Graphics graphics, int target) {
		if (gameState == 90) {
			graphics.setColor(13561855);
			graphics.fillRect(0, 0, 240, 320);
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
		}
		fillWhite(graphics);
		if (gameState != 9) {
			if (loadingAnim != null) {
				loadingAnim.paint(graphics);
			}
			screenGraphics.setColor(0);
			screenGraphics.setFont(textFont);
			screenGraphics.drawString("读取中", 100, 320 - fontHeight - 10, 17);
			screenGraphics.drawString(new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), 140,
					320 - fontHeight - 10, 17);
		} else {
			if (gameMode != 1 && gameMode != 2) {
				// Level and round are shown one-based. For example, worldIndex 0 and stageIndex 2
				// print "1-3".
				displayWorld = worldIndex + 1;
				displayStage = stageIndex + 1;
				if (gameMode != 2) {
					screenGraphics.setColor(0);
					screenGraphics.setFont(textFont);
					screenGraphics.drawString(new StringBuffer(String.valueOf(displayWorld)).append("-")
							.append(displayStage).toString(), 120, 30, 17);
					screenGraphics.drawString(new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), 140,
							320 - fontHeight - 10, 17);
				}
			}
			drawWrappedText(graphics, 120, 100, false, 1, 5000, 17);
			screenGraphics.setColor(0);
			screenGraphics.setFont(textFont);
			screenGraphics.drawString("读取中", 100, 320 - fontHeight - 10, 17);
			screenGraphics.drawString(new StringBuffer(String.valueOf(loadingProgress)).append("%").toString(), 140,
					320 - fontHeight - 10, 17);
		}
		// At 100 percent the loading bar resources are released, so later frames of this screen no
		// longer paint the animation.
		if (target == 100) {
			releaseLoadingBar();
		}
	}
	/**
	 * The actor's slot is passed to deactivateActor before the reference is dropped, so the slot
	 * can be reused; clearing only the reference would leave the slot taken.
	 */
	private static void releaseLoadingBar() {
		if (soundPromptImage != null) {
			soundPromptImage = null;
		}
		if (loadingAnim != null) {
			deactivateActor(loadingAnim.slot);
			loadingAnim = null;
		}
	}
	/**
	 * Loads sprite bank 6, binds it to slot 6 and lazily creates the seven menu actors from frames
	 * 0 to 6 of that bank. Actors that already exist are kept, so calling this again is harmless.
	 * An exception is printed and swallowed, and any actors created before it stay in place.
	 */
	private static void loadMenuSprites() {
		try {
			loadSheet(6, true);
			slots[6].frameSet = frames[6];
			if (startItemActor == null) {
				startItemActor = TileSprite.create(6, 2, 47872, 40960, false);
			}
			if (rankingItemActor == null) {
				rankingItemActor = TileSprite.create(6, 3, 26112, 58368, false);
			}
			if (helpItemActor == null) {
				helpItemActor = TileSprite.create(6, 0, 48128, 11008, false);
			}
			if (settingsItemActor == null) {
				settingsItemActor = TileSprite.create(6, 1, 16128, 34304, false);
			}
			if (storyModeActor == null) {
				storyModeActor = TileSprite.create(6, 4, 43520, 9984, false);
			}
			if (tutorialModeActor == null) {
				tutorialModeActor = TileSprite.create(6, 5, 18176, 32768, false);
			}
			if (challengeModeActor == null) {
				challengeModeActor = TileSprite.create(6, 6, 45824, 46336, false);
			}
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}
	/**
	 * Clears every loaded frame bank together with the matching slot's sprite. This needs slots to
	 * be at least as long as frames. Slot 7 is cleared even when frames is null.
	 */
	private static void releaseSpriteSheets() {
		if (frames != null) {
			for (int index = 0; index < frames.length; ++index) {
				frames[index] = null;
				slots[index].frameSet = null;
			}
		}
		if (slots[7].frameSet != null) {
			slots[7].frameSet = null;
		}
	}
	/**
	 * Steps the loading percentage once per frame and uses particular values as trigger points, so
	 * image loading is spread over many frames instead of stalling a single one. Each load is
	 * guarded by a null check, so a second pass does not reload images.
	 */
	private void drawMenuLoading(Graphics graphics) {
	    switch (loadingProgress) {
	        case 15: {
	            if (bannerImage == null)         bannerImage = loadImage("/pai.png");
	            break;
	        }
	        case 16: {
	            if (iconSelect == null)       iconSelect = loadImage("/paihangbang.png");
	            break;
	        }
	        case 40: {
	            loadUpgradeMenuImages();
	            break;
	        }
	        case 45: {
	            if (softkeyButtonsImage == null)          softkeyButtonsImage = loadImage("/anniu.png");
	            if (trunkImage == null)          trunkImage = loadImage("/shugan.png");
	            break;
	        }
	        case 55: {
	            if (wingCursorImage == null)     wingCursorImage = loadImage("/chibang.png");
	            break;
	        }
	        case 70: {
	            if (iconTeng == null)         iconTeng = loadImage("/jiaoye.png");
	            if (panelFrameImage == null)       panelFrameImage = loadImage("/kuan.png");
	            break;
	        }
	        case 75: {
	            if (rankHeadingsImage == null)       rankHeadingsImage = loadImage("/mcdf.png");
	            if (rankingTitleImage == null)        rankingTitleImage = loadImage("/paihangfont.png");
	            if (aboutImage2 == null)      aboutImage2 = loadImage("/guanyu.png");
	            break;
	        }
	        case 80: {
	            if (helpImage == null)        helpImage = loadImage("/bangzhu.png");
	            if (settingsPartsImage == null)    settingsPartsImage = loadImage("/shezhilingjian.png");
	            break;
	        }
	        // At 100 percent the next scene is chosen in priority order: backToModeMenu starts music
	        // track 0 and goes to scene 104, backToMainMenu returns to scene 7, and otherwise the
	        // game goes to scene 102.
	        case 100: {
	            if (backToModeMenu) {
	                resetPanelState();
	                playMusic(0, -1);
	                setScene(104);
	            } else if (backToMainMenu) {
	                resetPanelState();
	                setScene(7);
	            } else {
	                setScene(102);
	            }
	            break;
	        }
	        // default: do nothing
	    }
	    drawReadingScreen(graphics, loadingProgress);
	    // The increment happens after drawing and is clamped, so once 100 is reached the case
	    // above runs again on every frame.
	    loadingProgress += 1;
	    loadingProgress = (loadingProgress > 100) ? 100 : loadingProgress;
	}
	/**
	 * Shows cgBgImg for a single frame and then moves straight to scene 1, with the clip reset to
	 * the full screen first.
	 */
	private static void drawSplash(Graphics graphics) {
		graphics.drawImage(cgBgImg, 0, 0, 0);
		screenGraphics.setClip(0, 0, 240, 320);
		setScene(1);
	}

	/**
	 * blinkOn3 flips at most once every 200 ms, so the prompt alternates between black and white
	 * text at that rate regardless of the frame rate.
	 */
	private static void drawPressAnyKey() {
		long interval = 200L;
		if (System.currentTimeMillis() - lastBlinkTime >= interval) {
			blinkOn3 = !blinkOn3;
			lastBlinkTime = System.currentTimeMillis();
		}
		screenGraphics.setFont(textFont);
		if (blinkOn3) {
			screenGraphics.setColor(0);
			screenGraphics.drawString("按任意键开始", 120, 296, 17);
		} else {
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("按任意键开始", 120, 296, 17);
		}
		// A nonzero pressedKeys ends the prompt: cgBgImg is dropped, the menu animation is
		// rewound and scene 7 is entered.
		if ((pressedKeys != 0 ? 1 : 0) != 0) {
			if (cgBgImg != null) {
				cgBgImg = null;
			}
			System.gc();
			resetPanelState();
			setScene(7);
		}
	}
	/**
	 * Rewinds every menu animation. The panel starts off the bottom of the screen at 320 and the
	 * banner off the left edge at -60. All items are hidden and itemIndex is -1 so the first
	 * reveal is item 0. The bounce counters (panelSteps, bannerSteps) are set back to 3 and the
	 * selection returns to item 0.
	 */
	private static void resetPanelState() {

		panelY = 320;
		panelDone = false;
		bannerY = -60;
		bannerDone = false;
		itemState[0] = 0;
		itemState[1] = 0;
		itemState[2] = 0;
		itemState[3] = 0;
		itemState[4] = 0;
		itemState[5] = 0;
		itemSelected[0] = false;
		itemSelected[1] = false;
		itemSelected[2] = false;
		itemSelected[3] = false;
		itemSelected[4] = false;
		itemIndex = -1;
		itemsRevealed = false;
		menuIndex = 0;
		panelSteps = 3;
		bannerSteps = 3;
		panelToggle = false;
		bannerToggle = false;
		settingsSlideY = 266;
	}
	/**
	 * Drops the menu images and the seven menu actors, then requests garbage collection. After
	 * this, loadMenuSprites must run before either menu is drawn, because both menus dereference
	 * the actors.
	 */
	private static void releaseMenuImages() {
		if (bannerImage != null) {
			bannerImage = null;
		}
		if (iconSelect != null) {
			iconSelect = null;
		}
		if (trunkImage != null) {
			trunkImage = null;
		}
		if (wingCursorImage != null) {
			wingCursorImage = null;
		}
		if (startItemActor != null) {
			startItemActor = null;
		}
		if (rankingItemActor != null) {
			rankingItemActor = null;
		}
		if (helpItemActor != null) {
			helpItemActor = null;
		}
		if (settingsItemActor != null) {
			settingsItemActor = null;
		}
		if (storyModeActor != null) {
			storyModeActor = null;
		}
		if (tutorialModeActor != null) {
			tutorialModeActor = null;
		}
		if (challengeModeActor != null) {
			challengeModeActor = null;
		}
		System.gc();
	}

	private static void fillWhite(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
	}
	/**
	 * Moves the panel up 100 px per frame (320, 220, 120, 20, -80), then settles it with shrinking
	 * bounces. When it first crosses 5 it is pinned at 5 and panelToggle is set. On the next frame it
	 * jumps to 5+3*3=14 and panelSteps drops to 2. The pattern repeats with 11 and then 8, after
	 * which it is pinned at 5 and panelDone is set.
	 */
	private static void drawPanelSlide(Graphics graphics) {
		if (!panelDone && panelY >= 5) {
			panelY = (short) (panelY - 100);
			if (panelY <= 5) {
				if (panelSteps > 0) {
					if (panelToggle) {
						panelY = 5;
						panelY = (short) (5 + panelSteps * 3);
						--panelSteps;
						panelToggle = false;
					} else {
						panelY = 5;
						panelToggle = true;
					}
				} else {
					panelY = 5;
					panelDone = true;
				}
			}
		}
		graphics.drawImage(trunkImage, -1, panelY, 20);
	}
	/**
	 * Slides the banner down 50 px per frame (-60, -10, 40). Each time it passes 0 it alternates
	 * between snapping to 0 and snapping to bannerSteps, so it settles through offsets 3, 2 and 1.
	 * With no steps left it is pinned at 0 and bannerDone is set, which allows advanceItem to
	 * start revealing items.
	 */
	private static void drawBannerSlide(Graphics graphics) {
	    if (!bannerDone) {
	        short bx = bannerY;
	        bx = (short) (bx + 50);
	        bannerY = bx;
	        if (bx > 0) {
	            if (bannerSteps > 0) {  
	                if (bannerToggle) {
	                    bx = 0;
	                    bx = (short) (bx + bannerSteps); 
	                    bannerY = bx;
	                    bannerSteps = (byte) (bannerSteps - 1); 
	                    bannerToggle = false;
	                } else {
	                    bx = 0;
	                    bannerY = bx;
	                    bannerToggle = true;
	                }
	            } else {
	                bx = 0;
	                bannerY = bx;
	                bannerDone = true;
	            }
	        }
	    }
	    graphics.drawRegion(bannerImage, 0, 0, 127, 60, 0, 0, bannerY, 20);
	}

	/**
	 * Once the banner has settled, each call reveals one more item. When the index would go past
	 * max it is clamped, itemsRevealed is set to stop further reveals and item 0 becomes selected.
	 * itemState holds six entries, so max must be at most 5.
	 */
	private static void advanceItem(byte max) {
	    if (!itemsRevealed && bannerDone) {
	        if (++itemIndex > max) {
	            itemIndex = max;
	            itemsRevealed = true;
	            itemSelected[0] = true;
	        }
	        itemState[itemIndex] = 1;
	    }
	}

	/**
	 * Keeps exactly one of the five selection flags set; index must be between 0 and 4.
	 */
	private static void selectItem(byte index) {
		itemSelected[0] = false;
		itemSelected[1] = false;
		itemSelected[2] = false;
		itemSelected[3] = false;
		itemSelected[4] = false;
		itemSelected[index] = true;
	}
	/**
	 * Rewinds all seven actors to frame 0 and clears finished, so the highlight animation replays
	 * from the start after each change of selection. Every actor must already exist.
	 */
	private static void resetMenuSprites() {
		startItemActor.frameNum = 0;
		startItemActor.reloadFrame();
		startItemActor.finished = false;
		rankingItemActor.frameNum = 0;
		rankingItemActor.reloadFrame();
		rankingItemActor.finished = false;
		helpItemActor.frameNum = 0;
		helpItemActor.reloadFrame();
		helpItemActor.finished = false;
		settingsItemActor.frameNum = 0;
		settingsItemActor.reloadFrame();
		settingsItemActor.finished = false;
		storyModeActor.frameNum = 0;
		storyModeActor.reloadFrame();
		storyModeActor.finished = false;
		tutorialModeActor.frameNum = 0;
		tutorialModeActor.reloadFrame();
		tutorialModeActor.finished = false;
		challengeModeActor.frameNum = 0;
		challengeModeActor.reloadFrame();
		challengeModeActor.finished = false;
	}
	/**
	 * Each actor follows one rule: when unselected it shows frame 0; when selected it plays its
	 * animation until finished and then holds frame 2. The item-to-actor mapping is 0 header, 1
	 * the static iconSelect image, 2 footer, 3 settingsItemActor and 4 left; item 5 is a static tile only.
	 */
	private void drawMainMenu(Graphics graphics) {
		fillWhite(graphics);
		drawPanelSlide(graphics);
		advanceItem((byte) 5);
		if (itemState[0] == 1 && startItemActor.slot >= 0) {
			if (!itemSelected[0]) {
				startItemActor.finished = true;
				startItemActor.frameNum = 0;
				startItemActor.reloadFrame();
				startItemActor.paint(graphics);
			} else if (!startItemActor.finished) {
				startItemActor.paint(graphics);
			} else {
				startItemActor.frameNum = 2;
				startItemActor.reloadFrame();
				startItemActor.paint(graphics);
			}
		}
		if (itemState[2] == 1 && rankingItemActor.slot >= 0) {
			if (!itemSelected[2]) {
				rankingItemActor.frameNum = 0;
				rankingItemActor.reloadFrame();
				rankingItemActor.paint(graphics);
			} else if (!rankingItemActor.finished) {
				rankingItemActor.paint(graphics);
			} else {
				rankingItemActor.frameNum = 2;
				rankingItemActor.reloadFrame();
				rankingItemActor.paint(graphics);
			}
		}
		if (itemState[4] == 1 && helpItemActor.slot >= 0) {
			if (!itemSelected[4]) {
				helpItemActor.frameNum = 0;
				helpItemActor.reloadFrame();
				helpItemActor.paint(graphics);
			} else if (!helpItemActor.finished) {
				helpItemActor.paint(graphics);
			} else {
				helpItemActor.frameNum = 2;
				helpItemActor.reloadFrame();
				helpItemActor.paint(graphics);
			}
		}
		if (itemState[3] == 1 && settingsItemActor.slot >= 0) {
			if (!itemSelected[3]) {
				settingsItemActor.frameNum = 0;
				settingsItemActor.reloadFrame();
				settingsItemActor.paint(graphics);
			} else if (!settingsItemActor.finished) {
				settingsItemActor.paint(graphics);
			} else {
				settingsItemActor.frameNum = 2;
				settingsItemActor.reloadFrame();
				settingsItemActor.paint(graphics);
			}
		}
		if (itemState[1] == 1) {
			if (!itemSelected[1]) {
				graphics.drawRegion(iconSelect, 0, 0, 64, 96, 0, 175, 223, 20);
			} else {
				graphics.drawRegion(iconSelect, 0, 0, 64, 96, 0, 175, 223, 20);
				graphics.drawRegion(iconSelect, 63, 0, 67, 96, 0, 173, 223, 20);
			}
		}
		if(itemState[3] == 1) {
			graphics.drawRegion(softkeyButtonsImage, 54, 0, 54, 49, 0, 0, 270, 20);
		}
		if(itemState[5] == 1) {
			graphics.drawRegion(softkeyButtonsImage, 0, 0, 54, 49, 0, 186, 270, 20);
		}
		drawBannerSlide(graphics);
		// In the overlay, wingShiftTimer counts down and flips blinkState whenever it reaches 0, reloading
		// to 2, so the two cursor images shift 1 px every other frame around the option chosen by
		// quitChoice.
		if (quitOverlayOpen) {
			wingShiftTimer--;
			if (wingShiftTimer == 0) {
				blinkState = !blinkState;
				wingShiftTimer = 2;
			}
			if (quitChoice == 0) {
				graphics.drawImage(quitConfirmImage, 12, 113, 20);
				graphics.drawImage(wingCursorImage, 32 - (blinkState ? 1 : 0), 159, 20);
				graphics.drawRegion(wingCursorImage, 0, 0, 23, 23, 2, 79 + (blinkState ? 1 : 0), 159, 20);
			} else {
				graphics.drawImage(quitConfirmImage, 12, 113, 20);
				graphics.drawImage(wingCursorImage, 128 - (blinkState ? 1 : 0), 159, 20);
				graphics.drawRegion(wingCursorImage, 0, 0, 23, 23, 2, 175 + (blinkState ? 1 : 0), 159, 20);
			}
			graphics.drawRegion(softkeyButtonsImage, 53, 0, 55, 49, 0, 0, 271, 20);
			graphics.drawRegion(softkeyButtonsImage, 109, 0,53, 49, 0, 187, 271, 20);
		}
		
		// Navigation is a fixed graph driven by key bits 1 and 2. Both checks inside a branch can
		// run in the same frame, and the second one overrides the first.
		if (!quitOverlayOpen) {
			if (menuIndex == 0) {
				if (isKeyPressed(1)) {
					menuIndex = 3;
					resetMenuSprites();
				}
				if (isKeyPressed(2)) {
					menuIndex = 2;
					resetMenuSprites();
				}
			} else if (menuIndex == 1) {
				if (isKeyPressed(2)) {
					menuIndex = 4;
					resetMenuSprites();
				}
				if (isKeyPressed(1)) {
					menuIndex = 2;
					resetMenuSprites();
				}
			} else if (menuIndex == 2) {
				if (isKeyPressed(1)) {
					menuIndex = 0;
					resetMenuSprites();
				}
				if (isKeyPressed(2)) {
					menuIndex = 1;
					resetMenuSprites();
				}
			} else if (menuIndex == 3) {
				if (isKeyPressed(1)) {
					menuIndex = 4;
					resetMenuSprites();
				}
				if (isKeyPressed(2)) {
					menuIndex = 0;
					resetMenuSprites();
				}
			} else if (menuIndex == 4) {
				if (isKeyPressed(2)) {
					menuIndex = 3;
					resetMenuSprites();
				}
				if (isKeyPressed(1)) {
					menuIndex = 1;
					resetMenuSprites();
				}
			}
			selectItem(menuIndex);
			// Confirming runs the action for the current item. Item 0 clears the percentage
			// counter and goes to scene 104. Item 1 starts an ActionThread and destroys the
			// MIDlet. Items 2, 3 and 4 rewind the menu and go to scenes 97, 103 and 22.
			if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
				switch (menuIndex) {
				case 0:
					loadingProgress = 0;
					resetPanelState();
					setScene(104);
					break;
				case 1:
					new ActionThread(this).start();
					Main.midlet.destroyApp(true);
					break;
				case 2:
					resetPanelState();
					setScene(97);
					break;
				case 3:
					resetPanelState();
					setScene(103);
					break;
				case 4:
					resetPanelState();
					setScene(22);
					break;
				}
			}
			// Opens the confirm overlay, loading its panel image on first use. The early return
			// means the overlay is first drawn on the next frame.
			if (isKeyPressed(131072)) {
				if (quitConfirmImage == null) {
					quitConfirmImage = loadImage("/jiashuyouxi.png");
				}
				quitOverlayOpen = true;
				return;
			}
			return;
		}
		if (isKeyPressed(4)) {
			quitChoice = 0;
		}
		if (isKeyPressed(8)) {
			quitChoice = 1;
		}
		if (isKeyPressed(131072)) {
			quitOverlayOpen = false;
		}
		// Confirming option 0 loads the logo image and goes to scene 60; confirming option 1
		// simply closes the overlay.
		if (isKeyPressed(1048576) || isKeyPressed(65536)) {
			if (quitChoice == 0) {
				if (backgroundImage == null) {
					backgroundImage = loadImage("/logo/last.png");
				}
				setScene(60);
				return;
			}
			quitOverlayOpen = false;
		}
	}
	/**
	 * Works like the main menu with three animated items: 0 storyModeActor, 1 challengeModeActor and 2
	 * tutorialModeActor, plus two static tiles for items 3 and 4. The caption slides in 27 px to the
	 * right of the banner until the banner settles.
	 */
	private void drawModeMenu(Graphics graphics) {
		fillWhite(graphics);
		drawPanelSlide(graphics);
		advanceItem((byte) 4);
		if (itemState[0] == 1 && storyModeActor.slot >= 0) {
			if (!itemSelected[0]) {
				storyModeActor.frameNum = 0;
				storyModeActor.reloadFrame();
				storyModeActor.paint(graphics);
			} else if (!storyModeActor.finished) {
				storyModeActor.paint(graphics);
			} else {
				storyModeActor.frameNum = 2;
				storyModeActor.reloadFrame();
				storyModeActor.paint(graphics);
			}
		}
		if (itemState[2] == 1 && tutorialModeActor.slot >= 0) {
			if (!itemSelected[2]) {
				tutorialModeActor.frameNum = 0;
				tutorialModeActor.reloadFrame();
				tutorialModeActor.paint(graphics);
			} else if (!tutorialModeActor.finished) {
				tutorialModeActor.paint(graphics);
			} else {
				tutorialModeActor.frameNum = 2;
				tutorialModeActor.reloadFrame();
				tutorialModeActor.paint(graphics);
			}
		}
		if (itemState[1] == 1 && challengeModeActor.slot >= 0) {
			if (!itemSelected[1]) {
				challengeModeActor.frameNum = 0;
				challengeModeActor.reloadFrame();
				challengeModeActor.paint(graphics);
			} else if (!challengeModeActor.finished) {
				challengeModeActor.paint(graphics);
			} else {
				challengeModeActor.frameNum = 2;
				challengeModeActor.reloadFrame();
				challengeModeActor.paint(graphics);
			}
		}
		if(itemState[3] == 1) {
			graphics.drawRegion(softkeyButtonsImage, 54, 0, 54, 49, 0, 0, 270, 20);
		}
		if(itemState[4] == 1) {
			graphics.drawRegion(softkeyButtonsImage, 109, 0, 53, 49, 0, 186, 270, 20);
		}
		drawBannerSlide(graphics);
		if (bannerDone) {
			graphics.drawRegion(bannerImage, 28, 66, 70, 20, 0, 28, 27, 20);
		} else {
			graphics.drawRegion(bannerImage, 28, 66, 70, 20, 0, 28, bannerY + 27, 20);
		}
		// Key 1 cycles the selection 0 to 1 to 2 and back to 0, and key 2 cycles it the other way.
		if (menuIndex == 0) {
			if (isKeyPressed(2)) {
				menuIndex = 2;
				resetMenuSprites();
			}
			if (isKeyPressed(1)) {
				menuIndex = 1;
				resetMenuSprites();
			}
		} else if (menuIndex == 1) {
			if (isKeyPressed(1)) {
				menuIndex = 2;
				resetMenuSprites();
			}
			if (isKeyPressed(2)) {
				menuIndex = 0;
				resetMenuSprites();
			}
		} else if (menuIndex == 2) {
			if (isKeyPressed(1)) {
				menuIndex = 0;
				resetMenuSprites();
			}
			if (isKeyPressed(2)) {
				menuIndex = 1;
				resetMenuSprites();
			}
		}
		selectItem(menuIndex);
		// Each choice sets gameMode before changing scene. Mode 2 also resets the level, stage and
		// level count to 0 before entering scene 9, which the loading screen handles on its own
		// branch.
		if (isKeyPressed(65536) || isKeyPressed(1048576)) {
			switch (menuIndex) {
			case 0:
				gameMode = 0;
				selectedRow = 0;
				setScene(110);
				break;
			case 1:
				gameMode = 1;
				setScene(105);
				break;
			case 2:
				gameMode = 2;
				worldIndex = 0;
				stageIndex = 0;
				trainingStep = 0;
				setScene(9);
				break;
			}
		}
		if (isKeyPressed(131072)) {
			resetPanelState();
			setScene(7);
		}
	}
	/**
	 * Shows ten lines starting at creditScroll, spaced 17 px apart inside a 150x158 clip box and
	 * shifted by pageSlideY and scrollLine. creditScroll is capped at 26, so creditLines needs at
	 * least 36 entries; at the cap, rows 26 to 35 are shown.
	 */
	private void drawCredits(Graphics graphics) {
		fillWhite(graphics);
		drawHeader(graphics);
		graphics.setClip(45, 85, 150, 158);
		graphics.setFont(textFont);
		for (int row = creditScroll; row < creditScroll + 10; ++row) {
			graphics.drawString(creditLines[row], 120,
					84 - this.pageSlideY + this.scrollLine + (row - creditScroll) * 17, 17);
		}
		graphics.setClip(0, 0, 240, 320);
		// While more lines remain below, a marker image bobs down through offsets 0 to 3 and wraps
		// back to 0.
		if (creditScroll < 26) {
			graphics.drawImage(goArrowImage, 187, 230 + arrowBob, 0);
			arrowBob = ++arrowBob < 4 ? arrowBob : 0;
		}

		if (isKeyPressed(1048576) || isKeyPressed(2)) {
			creditScroll = ++creditScroll < 26 ? creditScroll : 26;
			System.out.println(new StringBuffer("drawHelpIndex==").append(creditScroll).toString());
		}
		if (isKeyPressed(1)) {
			creditScroll = --creditScroll < 0 ? 0 : creditScroll;
		}
		// Leaving the list clears the drag offset so the list opens unshifted next time, then
		// rewinds the menu and returns to scene 7.
		if (isKeyPressed(131072)) {
			this.scrollLine = 0;
			resetPanelState();
			setScene(7);
		}
	}


    /**
     * Slides the header panel up and draws its sprite pieces with anchor 20 (TOP|LEFT); for
     * example, a pageSlideY of 250 becomes 150, then 50, then clamps to 0 on the third call. Then
     * it overlays the page title picked by gameState: 6 or 22.
     */
    private void drawHeader(Graphics g)
    {
        if (pageSlideY > 0)
        {
            pageSlideY = (short) (pageSlideY - 100);

            if (pageSlideY <= 0)
            {
                pageSlideY = 0;
            } //end if
        } //end if

        g.drawRegion(softkeyButtonsImage, 108, 0, 54, 49, 0, 186, 270 - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 49, 46, 44, 0, 22, (72 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 131, 49, 47, 44, 0, 172, (72 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 185, 44, 43, 0, 22, (238 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 92, 40, 86, 0, 22, (115 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 140, 88, 38, 104, 0, 181, (109 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 131, 186, 47, 42, 0, 172, (239 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 28, 75, 121, 125, 0, 61, (95 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 35, 194, 107, 34, 0, 66, (247 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 40, 47, 107, 31, 0, 67, (70 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 11, 0, 156, 48, 0, 42, (48 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 141, 115, 54, 0, 22, (196 - 13) - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 68, 141, 110, 54, 0, 109, (194 - 13) - pageSlideY, 20);

        if (gameState == 6)
        {
            g.drawImage(aboutImage2, 92, (65 - 13) - pageSlideY, 20);
        }

        if (gameState == 22)
        {
            g.drawImage(helpImage, 92, (65 - 13) - pageSlideY, 20);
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
        // x is 65 + 21 * musicVolume, so levels 0..4 place the marker at x 65, 86, 107, 128 and 149.
        g.drawRegion(settingsPartsImage, 93, 0, 25, 24, 0, (65 + (musicVolume * 21)), (116 - settingsSlideY), 20);
    }

    private void drawBlinker(Graphics g)
    {
        // While row 2 is active, jiggleOn flips every frame and the right icon alternates between
        // x 144 and 146, a two-pixel jiggle around its resting x of 145.
        if (settingsRow == 2)
        {
            jiggleOn = !jiggleOn;
            if (jiggleOn)
            {
                g.drawRegion(settingsPartsImage, 43, 62, 26, 24, 0, 144, (206 - settingsSlideY), 20);
            }
            else
            {
                g.drawRegion(settingsPartsImage, 43, 62, 26, 24, 0, 146, (206 - settingsSlideY), 20);
            }
        }
        else
        {
            g.drawRegion(settingsPartsImage, 43, 62, 26, 24, 0, 145, (206 - settingsSlideY), 20);
        }

        g.drawRegion(settingsPartsImage, 43, 62, 26, 24, 0, 99, (206 - settingsSlideY), 20);
    }

    private void drawShakeAnimation(Graphics g)
    {
        // Animates only while row 2 is active, at x 95 for choice 0 and x 140 for choice 1.
        if (settingsRow != 2)
        {
            return;
        }
        if (vibrationChoice == 0)
        {
            // The timer runs 8,7,...,0 and then reloads, a 9-frame cycle: values 8..5 draw the
            // whole 34x29 icon, and values 4..0 draw its four 13-pixel corners, with the right
            // pair pushed 2 pixels further out.
            if (shakeIconTimer > 0)
            {
                shakeIconTimer--;
            }
            else
            {
                shakeIconTimer = 8;
            }
            if (shakeIconTimer > 4)
            {
                g.drawRegion(settingsPartsImage, 1, 84, 34, 29, 0, 95, (203 - settingsSlideY), 20);
            }
            if (shakeIconTimer <= 4)
            {
                g.drawRegion(settingsPartsImage, 1, 84, 13, 13, 0, 95, (202 - settingsSlideY), 20);
                g.drawRegion(settingsPartsImage, 22, 84, 13, 13, 0, 118, (202 - settingsSlideY), 20);
                g.drawRegion(settingsPartsImage, 1, 102, 13, 11, 0, 95, (222 - settingsSlideY), 20);
                g.drawRegion(settingsPartsImage, 22, 103, 13, 10, 0, 118, (223 - settingsSlideY), 20);
            }
        }
        else
        {
            if (shakeIconTimer > 0)
            {
                shakeIconTimer--;
            }
            else
            {
                shakeIconTimer = 8;
            }
            if (shakeIconTimer > 4)
            {
                g.drawRegion(settingsPartsImage, 1, 84, 34, 29, 0, 141, (203 - settingsSlideY), 20);
            }
            if (shakeIconTimer <= 4)
            {
                g.drawRegion(settingsPartsImage, 1, 84, 13, 13, 0, 140, (202 - settingsSlideY), 20);
                g.drawRegion(settingsPartsImage, 22, 84, 13, 13, 0, 163, (202 - settingsSlideY), 20);
                g.drawRegion(settingsPartsImage, 1, 102, 13, 11, 0, 140, (222 - settingsSlideY), 20);
                g.drawRegion(settingsPartsImage, 22, 103, 13, 10, 0, 163, (223 - settingsSlideY), 20);
            }
        }
    }

    private void handleSettingsInput(Graphics g)
    {
        // Input and arrows for the active row; this runs after the other overlays, so these arrows
        // are drawn on top.
        switch (settingsRow)
        {
            case 0:
                // At level 0 only the right arrow is drawn, at 4 only the mirrored left one
                // (transform 2, TRANS_MIRROR), and between them both.
                if (musicVolume == 0)
                {
                    g.drawRegion(settingsPartsImage, 0, 4, 11, 15, 0, 175, (125 - 3) - settingsSlideY, 20);
                }
                else if (musicVolume == 4)
                {
                    g.drawRegion(settingsPartsImage, 0, 4, 11, 15, 2, 53, (125 - 3) - settingsSlideY, 20);
                }
                else
                {
                    g.drawRegion(settingsPartsImage, 0, 4, 11, 15, 0, 175, (125 - 3) - settingsSlideY, 20);
                    g.drawRegion(settingsPartsImage, 0, 4, 11, 15, 2, 53, (125 - 3) - settingsSlideY, 20);
                }

                if (isKeyPressed(4))
                {
                    // Stepping down to 0 stops the music and clears musicOn; any other level
                    // restarts it, with track 1 in state 11 and track 0 elsewhere, except in state
                    // 11 under gameMode 1, where it stays stopped.
                    musicVolume--;

                    if (musicVolume <= 0)
                    {
                        musicVolume = 0;
                        stopMusic();
                        musicOn = false;
                    }
                    else
                    {
                        musicOn = true;
                        g.drawRegion(settingsPartsImage, 13, 2, 16, 19, 2, 50, (123 - 3) - settingsSlideY, 20);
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
                if (isKeyPressed(8))
                {
                    musicOn = true;
                    // At 4 the increment overshoots to 5 and is clamped back, so music restarts
                    // only when the level really changes.
                    musicVolume++;

                    if (musicVolume > 4)
                    {
                        musicVolume = 4;
                    }
                    else
                    {
                        g.drawRegion(settingsPartsImage, 13, 2, 16, 19, 0, 172, (124 - 3) - settingsSlideY, 20);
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
                g.drawRegion(settingsPartsImage, 0, 4, 11, 15, 0, 175, (178 - 3) - settingsSlideY, 20);
                g.drawRegion(settingsPartsImage, 0, 4, 11, 15, 2, 53, (178 - 3) - settingsSlideY, 20);
                if (isKeyPressed(8))
                {
                    g.drawRegion(settingsPartsImage, 13, 2, 16, 19, 0, 172, (178 - 3) - settingsSlideY, 20);
                }
                break;
            case 2:
                if (isKeyPressed(4))
                {
                    vibrationChoice = 0;
                }
                if (isKeyPressed(8))
                {
                    vibrationChoice = 1;
                }
                // On confirm, choice 1 sets vibrationOn and calls vibrate(500); choice 0 clears
                // vibrationOn.
                if (isKeyPressed(1048576))
                {
                    System.out.println(new StringBuffer("shakelr==").append(vibrationChoice).toString());
                    if (vibrationChoice == 1)
                    {
                        vibrationOn = true;
                        vibrate(500);
                    }
                    else
                    {
                        vibrationOn = false;
                    }
                } //end if
                break;
        }
    }

    private void drawSettings(Graphics g)
    {
        fillWhite(g);

        // Short-circuit evaluation means the subtraction runs only while settingsSlideY is positive;
        // the compound assignment narrows the result back to short.
        if (settingsSlideY > 0 && (settingsSlideY -= 100) <= 0)
        {
            settingsSlideY = 0;
        }

        g.drawRegion(panelFrameImage, 0, 50, 178, 35, 0, 30, 64 - settingsSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 193, 178, 35, 0, 30, 231 - settingsSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 93, 178, 65, 0, 30, 99 - settingsSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 0, 178, 48, 0, 29, 40 - settingsSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 94, 178, 68, 0, 30, 163 - settingsSlideY, 20);
        g.drawRegion(settingsPartsImage, 0, 48, 115, 13, 0, 63, 123 - settingsSlideY, 20);
        g.drawRegion(settingsPartsImage, 0, 26, 42, 20, 0, 97, 95 - settingsSlideY, 20);
        g.drawRegion(settingsPartsImage, 3, 63, 38, 20, 0, 54, 206 - settingsSlideY, 20);
        g.drawRegion(settingsPartsImage, 32, 0, 57, 24, 0, 90, 53 - settingsSlideY, 20);
        drawSelector(g);
        drawBlinker(g);
        drawShakeAnimation(g);
        handleSettingsInput(g);

        // The corner tile at the bottom left is drawn only after the slide has finished.
        if (settingsSlideY == 0)
        {
            g.drawRegion(softkeyButtonsImage, 53, 0, 55, 49, 0, 0, 271, 20);
        }

        if (isKeyPressed(65536))
        {
            setScene(7);
        }
        // Key mask 1 moves from row 2 to row 0 and mask 2 moves back; each check tests the phase
        // left by the one before it.
        if (isKeyPressed(1) && settingsRow == 2)
        {
            settingsRow = 0;
        }
        if (isKeyPressed(2) && settingsRow == 0)
        {
            settingsRow = 2;
        }
    }

    private void drawHelpPage(Graphics g)
    {
        fillWhite(g);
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

        g.setFont(textFont);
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
            g.drawImage(goArrowImage, 187, 230 + arrowBob, 0);
            arrowBob++;
            if (arrowBob >= 4)
            {
                arrowBob = 0;
            }
        }

        // Either key mask scrolls forward one line per frame, capped at 92; mask 1 scrolls back to
        // no less than 0; mask 131072 resets the scroll and returns to state 7.
        if (isKeyPressed(1048576) || isKeyPressed(2))
        {
            scrollLine++;
            System.out.println(new StringBuffer("about_y==").append(scrollLine).toString());
            if (scrollLine > 92)
            {
                scrollLine = 92;
            }
        }
        if (isKeyPressed(1))
        {
            scrollLine--;
            if (scrollLine < 0)
            {
                scrollLine = 0;
            }
        }
        if (isKeyPressed(131072))
        {
            scrollLine = 0;
            setScene(7);
        }
    }

    private void drawExitConfirm(Graphics g)
    {
        // Draws panel 0; mask 65536 sets musicOn, and mask 131072 closes the dialog and
        // returns to state 7.
        fillBackground(g, 0);

        if (isKeyPressed(65536))
        {
            quitRequested = true;
        }
        if (isKeyPressed(131072))
        {
            resetPanelState();
            setScene(7);
        }
    }

    private void drawHighScores(Graphics g)
    {
        if (pageSlideY > 0)
        {
            pageSlideY = (short) (pageSlideY - 100);

            if (pageSlideY <= 0)
            {
                pageSlideY = 0;
            }
        }

        fillWhite(g);
        g.drawRegion(panelFrameImage, 0, 49, 178, 134, 0, 32, 51 - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 0, 134, 178, 94, 0, 32, 185 - pageSlideY, 20);
        g.drawRegion(panelFrameImage, 11, 0, 157, 49, 0, 43, 28 - pageSlideY, 20);
        g.drawRegion(rankHeadingsImage, 0, 0, 38, 19, 0, 61, 79 - pageSlideY, 20);
        g.drawRegion(rankHeadingsImage, 39, 0, 38, 19, 0, 142, 79 - pageSlideY, 20);
        g.drawImage(rankingTitleImage, 91, 41 - pageSlideY, 20);
        g.drawRegion(softkeyButtonsImage, 108, 0, 54, 49, 0, 186, 270 - pageSlideY, 20);

        // rank digits 1..5, the digit strip holds 11 cells
        for (int rank = 1; rank < 6; rank++)
        {
            // The digit strip is split into 11 equal cells; rank r takes cell r and sits (cell
            // height + 10) pixels lower per rank. These digits and the scores are drawn through
            // the static screenGraphics rather than g, so screenGraphics must already refer to the
            // screen being painted.
            screenGraphics.drawRegion(timeImages[0], 0 + rank * timeImages[0].getWidth() / 11, 0,
                    timeImages[0].getWidth() / 11, timeImages[0].getHeight(), 0, 73,
                    100 + rank * (timeImages[0].getHeight() + 10) - pageSlideY, 0);
        }
        // Each of the five stored scores is drawn at x 175, 25 pixels below the base y of its row,
        // using the second digit image and the first strip's cell width.
        for (int entry = 0; entry < 5; entry++)
        {
            drawNumber(timeImages[1], rankingScores[entry], 175,
                    100 + entry * (timeImages[0].getHeight() + 10) + 25 - pageSlideY,
                    timeImages[0].getWidth() / 11, 0, 1, screenGraphics);
        }

        if (isKeyPressed(131072))
        {
            setScene(7);
        }
    }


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
            // take the next queued key state, or the current one when the queue is empty
            int keys;
            if (keyWriteIndex == keyReadIndex) {
                keys = heldKeys;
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
            if (interruptPaused) {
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
                        drawPressAnyKey();
                        break;
                    case 3:
                        drawExitConfirm(graphics);
                        break;
                    case 6:
                        drawCredits(graphics);
                        break;
                    case 7:
                        drawMainMenu(graphics);
                        break;
                    case 9:
                        // Advances the load step first, so the bar drawn reflects this frame's
                        // progress.
                        advanceLoading();
                        drawReadingScreen(screenGraphics, loadingProgress);
                        break;
                    case 10:
                        // Key 8192 jumps straight to state 92, which then leads to the level
                        // result screen 107.
                        if (isKeyPressed(8192)) {
                            setScene(92);
                        }
                        if (isKeyPressed(16)) {
                            // Each item key passes its current count to the matching use routine;
                            // the second item also restarts the hint sequence.
                            sprinkleSpecials(whiteMagicLevel);
                        }
                        if (isKeyPressed(32)) {
                            yellowClearCount = 0;
                            explodeSpecial(yellowMagicLevel);
                        }
                        if (isKeyPressed(64)) {
                            clearRandomColor(lightningItemLevel);
                        }
                        // Board logic runs before drawing, so the frame shows the new positions;
                        // HUD, item, bonus, combo and hit effects are drawn afterwards on top of
                        // the board.
                        updateFrame();
                        paintScene(graphics);
                        drawHud();
                        // an item flies towards the board and takes effect when it lands
                        if (itemFlying) {
                            screenGraphics.drawImage(flyingItemImages[itemFrame], itemX, itemY, 3);
                            // Both axes move by the same itemSpeed and are clamped on their own at
                            // the landing point (150,146). Speed grows by 4 and wraps to 4 once it
                            // reaches 30. From launch at (51,45) with speed 30: the next frame is
                            // at (81,75) with speed 4, then (85,79) with speed 8, and so on.
                            itemX = (itemX += itemSpeed) < 150 ? itemX : 150;
                            itemY = (itemY += itemSpeed) < 146 ? itemY : 146;
                            itemSpeed = (itemSpeed += 4) < 30 ? itemSpeed : 4;
                            // On landing the item acts on the board through createBanner(3, 3). Type
                            // 1 starts the timed effect clock and type 2 sets
                            // TileSprite.reshufflePending. The flight fields are then cleared and the
                            // speed is set to 40.
                            if (itemX == 150 && itemY == 146) {
                                TileSprite.createBanner(3, 3);
                                if (itemType == 1) {
                                    timedEffectActive = true;
                                    timedEffectStart = System.currentTimeMillis();
                                } else if (itemType == 2) {
                                    TileSprite.reshufflePending = true;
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
                                magicMatchColor = 0;
                                armedMagicColor = -1;
                                heldTileColor = -1;
                                yellowMagicAnim = 0;
                                redMagicAnim = 0;
                                whiteMagicAnim = 0;
                                blueMagicAnim = 4;
                            }
                        }
                        // Launches a type 2 item from (51,45) at speed 30 only while stock
                        // remains. Its icon is drawn at the start point for this frame, and the
                        // flight code above takes over from the next frame.
                        if (isKeyPressed(32768) && itemStock > 0) {
                            itemStock = --itemStock < 0 ? 0 : itemStock;
                            itemX = 51;
                            itemY = 45;
                            itemType = 2;
                            itemFlying = true;
                            itemSpeed = 30;
                            screenGraphics.drawRegion(hintImage, 10, 14, 9, 9, 0, 51, 45, 0);
                        }
                        if (timedEffectActive) {
                            drawMoveHints();
                            // Duration grows with the upgrade level. For example, level 2 gives (2
                            // + 1) * 5000 = 15000 ms before the effect ends and the clock is
                            // restamped.
                            if (System.currentTimeMillis() - timedEffectStart >= (eyeItemLevel + 1) * 5000) {
                                timedEffectActive = false;
                                timedEffectStart = System.currentTimeMillis();
                            }
                        }
                        if (TileSprite.comboActive) {
                            // Scans all 9 rows by 7 columns of TileSprite.board. Cell values -1
                            // and -2 are not sprite indexes and are skipped.
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 7; col++) {
                                    int index = TileSprite.board[row][col];
                                    if (index != -1 && index != -2 && actors[index] != null
                                            && actors[index].state == 5) {
                                        // Tile positions are 8.8 fixed point, so >> 8 turns them
                                        // into pixels; for example, 25600 becomes 100.
                                        drawNumber(scoreAniImage, TileSprite.comboPercent, actors[index].x >> 8,
                                                (actors[index].y >> 8) - bonusRise, 11, -3, 0, screenGraphics);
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
                            drawNumber(connectNumImage, comboTotal / 3, 30, 80 + comboRise, 24, -10, 0, screenGraphics);
                            // The display moves up one pixel per frame from y=80 to y=70. When it
                            // reaches -10 it resets and hides, so it stays visible for about ten
                            // frames.
                            if ((comboRise = --comboRise < -10 ? -10 : comboRise) == -10) {
                                comboRise = 0;
                                comboShown = false;
                            }
                        }
                        if (System.currentTimeMillis() - lastComboTime >= 2000L) {
                            comboTotal = 0;
                        }
                        if (coolShown) {
                            // Frame 0 draws the right half of coolImage and frames 1 and 2 draw the
                            // left half, with frame 2 one pixel lower.
                            switch (coolFrame) {
                                case 0:
                                    screenGraphics.drawRegion(coolImage, 1 * (coolImage.getWidth() / 2), 0,
                                            coolImage.getWidth() / 2, coolImage.getHeight(), 0, 108, 106, 0);
                                    break;
                                case 1:
                                    screenGraphics.drawRegion(coolImage, 0, 0,
                                            coolImage.getWidth() / 2, coolImage.getHeight(), 0, 108, 106, 0);
                                    break;
                                case 2:
                                    screenGraphics.drawRegion(coolImage, 0, 0,
                                            coolImage.getWidth() / 2, coolImage.getHeight(), 0, 108, 107, 0);
                                    break;
                                case 3:
                                    screenGraphics.drawRegion(coolImage, 0, 0,
                                            coolImage.getWidth() / 2, coolImage.getHeight(), 0, 108, 106, 0);
                                    break;
                                default:
                                    break;
                            }
                            // After frame 2 the counter becomes 3, which resets it and hides the
                            // effect, so the case for frame 3 is never reached and the effect
                            // lasts three frames.
                            if ((coolFrame = ++coolFrame < 4 ? coolFrame : 3) == 3) {
                                coolFrame = 0;
                                coolShown = false;
                            }
                        }
                        if (bonusActive) {
                            drawTimeBonus();
                        }
                        screenGraphics.drawImage(pauseLabelImage, 1, 320 - pauseLabelImage.getHeight() - 5, 0);
                        // The left soft key (bit 65536) opens the pause menu of state 11.
                        if (isKeyPressed(65536)) {
                            setScene(11);
                        }
                        break;
                    case 11:
                        // The board is drawn but not updated, so play stays frozen under the pause
                        // menu.
                        paintScene(graphics);
                        drawHud();
                        drawPauseMenu();
                        break;
                    case 16:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        // The backdrop is only visible through a 240x115 window starting at y=31.
                        // It is drawn at y = -170 + storyScroll, so a scroll of 120 puts its top
                        // at -50 and a scroll of 200 puts it at 30.
                        screenGraphics.setClip(0, 31, 240, 115);
                        screenGraphics.drawImage(worldBackdropImage, 0, -170 + storyScroll, 20);
                        if (storyPage == 2) {
                            storyScroll = ++storyScroll > 200 ? 200 : storyScroll;
                        } else {
                            storyScroll = ++storyScroll > 120 ? 120 : storyScroll;
                        }
                        resetClip();
                        drawWrappedText(screenGraphics, 120, 160, false, 1, 5000, 17);
                        drawRimImages();
                        screenGraphics.drawImage(softkeyImage, 0, 320 - softkeyImage.getHeight(), 0);
                        screenGraphics.setColor(16777215);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString("\u786e\u5b9a", softkeyImage.getWidth() >> 1, 316, 33);
                        // Confirming on the last page goes to the world map 105. On earlier pages
                        // it turns the page and loads strings[98 + page], so pages 1 and 2 show
                        // entries 99 and 100.
                        if (storyPage == 2 && (isKeyPressed(65536) || isKeyPressed(1048576))) {
                            storyPage = 0;
                            setScene(105);
                        } else if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                            storyPage = ++storyPage < 3 ? storyPage : 0;
                            wrapText(strings[98 + storyPage], 240);
                        }
                        screenGraphics.drawImage(softkeyImage, 240 - softkeyImage.getWidth(),
                                320 - softkeyImage.getHeight(), 0);
                        screenGraphics.setColor(16777215);
                        screenGraphics.setFont(textFont);
                        screenGraphics.drawString("\u8fd4\u56de", 240 - (softkeyImage.getWidth() >> 1), 316, 33);
                        // The right soft key (bit 131072) leaves the story at any page and resets
                        // the page for next time.
                        if (isKeyPressed(131072)) {
                            storyPage = 0;
                            setScene(105);
                        }
                        break;
                    case 22:
                        drawHelpPage(graphics);
                        break;
                    case 46:
                        drawLogos(graphics);
                        break;
                    case 60:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.drawImage(backgroundImage, 120, 160, 3);
                        screenGraphics.setFont(textFont);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("\u8fdb\u5165", 0, 320 - textFont.getHeight() - 2, 0);
                        screenGraphics.drawString("\u9000\u51fa", 240 - textFont.getSize() * 5 + 3,
                                320 - textFont.getHeight() - 2, 0);
                        // If neither confirm key is pressed, only the right soft key does
                        // anything, closing the application. A confirm key starts a LinkThread on
                        // this canvas and then closes the application as well.
                        if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                            if (isKeyPressed(131072)) {
                                Main.midlet.destroyApp(true);
                            }
                            break;
                        }
                        new ActionThread(this).start();
                        Main.midlet.destroyApp(true);
                        break;
                    case 90:
                        drawMenuLoading(graphics);
                        break;
                    case 92:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("\u606d\u559c\u8fc7\u5173\uff01", 120, 160, 17);
                        screenGraphics.drawString("\u7ee7\u7eed", 0, 320 - fontHeight, 0);
                        // Continuing leads to the level result screen 107.
                        if (isKeyPressed(65536)) {
                            System.out.println("INININININ");
                            setScene(107);
                        }
                        break;
                    case 93:
                        // The board is still updated and drawn here, but the black fill then
                        // covers it completely.
                        updateFrame();
                        paintScene(graphics);
                        drawHud();
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawString("\u5f88\u9057\u61be\uff0c\u5931\u8d25\u4e86\uff01", 120, 160, 17);
                        screenGraphics.drawString("\u7ee7\u7eed", 0, 320 - fontHeight, 0);
                        if (isKeyPressed(65536)) {
                            // Continuing leads to the retry dialog in state 108.
                            setScene(108);
                        }
                        break;
                    case 97:
                        drawHighScores(graphics);
                        break;
                    case 100:
                        drawMusicPrompt(graphics);
                        break;
                    case 102:
                        drawSplash(graphics);
                        break;
                    case 103:
                        drawSettings(graphics);
                        break;
                    case 104:
                        drawModeMenu(graphics);
                        break;
                    case 105:
                        // world map with a sliding name bar for the selected world
                        screenGraphics.drawImage(worldBackdropImage, 0, 0, 0);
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
                        screenGraphics.drawString(worldNames[nameBarWorld], 120, 320 - nameBarOffset + 4, 17);
                        // While sliding, the offset shrinks with the speed rising to 5 until the
                        // bar is fully below the screen, and only then does the shown name switch
                        // to the cursor's world. Otherwise the bar rises back up to its full image
                        // height, with the speed easing down to 2.
                        if (nameBarSliding) {
                            nameBarOffset = (nameBarOffset -= nameBarSpeed) < 0 ? 0 : nameBarOffset;
                            nameBarSpeed = ++nameBarSpeed > 5 ? 5 : nameBarSpeed;
                            if (nameBarOffset == 0) {
                                nameBarWorld = worldCursor;
                                nameBarSliding = false;
                                nameBarSpeed = 5;
                            }
                        } else {
                            nameBarOffset = (nameBarOffset += nameBarSpeed) > mapImages[4].getHeight()
                                    ? mapImages[4].getHeight() : nameBarOffset;
                            nameBarSpeed = --nameBarSpeed < 2 ? 2 : nameBarSpeed;
                        }
                        screenGraphics.drawRegion(softkeyButtonsImage, 54, 0, 54, 49, 0, 0, 270, 20);
                        screenGraphics.drawRegion(softkeyButtonsImage, 108, 0, 54, 49, 0, 186, 271, 0);
                        // In order-play mode the marker always shows the current world and the
                        // arrow keys below are ignored.
                        if (gameMode == 0) {
                            worldCursor = worldIndex;
                        }
                        screenGraphics.drawImage(mapImages[7], worldMarkers[worldCursor][0],
                                worldMarkers[worldCursor][1] + markerBob, 0);
                        // Cycles 0,1,2,3 and then back to 0, so the marker bobs by up to 3 pixels.
                        markerBob = ++markerBob > 3 ? 0 : markerBob;
                        if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                            // In world-select mode the cursor becomes the world that will be
                            // played, before the level intro of state 106 starts.
                            if (gameMode == 1) {
                                worldIndex = worldCursor;
                            }
                            setScene(106);
                        }
                        if (isKeyPressed(131072)) {
                            // After a cleared world, going back releases images, board and sounds
                            // and reloads the menu assets before the main menu 90. Otherwise the
                            // menu music is restarted and the mode menu 104 is shown.
                            if (worldCleared) {
                                releaseLevel();
                                freeWorldImages();
                                releaseHudImages();
                                backToModeMenu = true;
                                reloadLoadingLogo();
                                setScene(90);
                            } else {
                                stopMusic();
                                playMusic(0, -1);
                                setScene(104);
                            }
                        }
                        if (gameMode != 0) {
                            if (isKeyPressed(1) || isKeyPressed(4)) {
                                // The cursor wraps over worlds 0 to 3: moving back from 0 gives 3,
                                // and moving forward from 3 gives 0.
                                worldCursor = --worldCursor < 0 ? 3 : worldCursor;
                                nameBarSliding = true;
                            }
                            if (isKeyPressed(2) || isKeyPressed(8)) {
                                worldCursor = ++worldCursor < 4 ? worldCursor : 0;
                                nameBarSliding = true;
                            }
                        }
                        break;
                    case 106:
                        // The button image is loaded here if it is not yet present, because the
                        // level intro draws from it.
                        if (softkeyButtonsImage == null) {
                            softkeyButtonsImage = loadImage("/anniu.png");
                        }
                        drawUpgradeScreen();
                        break;
                    case 107:
                        paintScene(graphics);
                        drawHud();
                        drawResults();
                        if (isKeyPressed(65536)) {
                            // In world-select mode a finished level goes to the mode result 114
                            // and the level counters are left as they were.
                            if (gameMode == 1) {
                                setScene(114);
                                break;
                            }
                            if (gameMode == 0) {
                                stageIndex++;
                                // The cleared count is capped at 39 even if more levels are
                                // finished.
                                totalCleared = ++totalCleared < 39 ? totalCleared : 39;
                                // With 10 levels in a world, finishing index 9 makes worldIndex
                                // 10, which is more than 9, so the world index moves up. The world
                                // index is capped at 3, and reaching 3 means every world is done.
                                if (stageIndex > levelsPerWorld[worldIndex] - 1) {
                                    if ((worldIndex = ++worldIndex > 3 ? 3 : worldIndex) >= 3) {
                                        setScene(118);
                                        // Returning here also skips the frame counter and the
                                        // soft-key release at the end of paint for this frame.
                                        return;
                                    }
                                    worldCleared = true;
                                    stageIndex = 0;
                                } else {
                                    worldCleared = false;
                                }
                                // Progress is saved before the next level is set up, so the save
                                // already points at the level about to be played.
                                if (gameMode == 0) {
                                    savedWorld = worldIndex;
                                    savedStage = stageIndex;
                                    savedScore = TileSprite.scoreBonus;
                                    saveProgress();
                                }
                                // A newly reached world loads its images and shows the map first;
                                // otherwise the next level's intro follows directly.
                                if (worldCleared) {
                                    loadWorldImages();
                                    pauseClocks();
                                    loadStrings();
                                    setScene(105);
                                    break;
                                }
                                pauseClocks();
                                loadStrings();
                                setScene(106);
                            }
                        }
                        break;
                    case 108:
                        paintScene(graphics);
                        drawHud();
                        dialogImage.getWidth();
                        dialogImage.getHeight();
                        drawMessageBox(120, 145);
                        if (dialogShown) {
                            screenGraphics.setColor(16777215);
                            screenGraphics.setFont(textFont);
                            screenGraphics.drawString("\u5f88\u53ef\u60dc\u5931\u8d25\u4e86", 120, 145, 17);
                        }
                        if (bottomBar != null) {
                            screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(),
                                    bottomBar.getHeight() / 2, 0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);
                            screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2,
                                    bottomBar.getWidth(), bottomBar.getHeight() / 2, 0,
                                    240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
                        }
                        // Left retries the same level through its intro. Right releases all game
                        // assets, resets the session and returns to the main menu. Both drop the
                        // label image so that it is not kept afterwards.
                        if (isKeyPressed(65536)) {
                            pauseClocks();
                            loadStrings();
                            setScene(106);
                            if (bottomBar != null) {
                                bottomBar = null;
                            }
                        }
                        if (isKeyPressed(131072)) {
                            releaseLevel();
                            freeWorldImages();
                            releaseHudImages();
                            backToModeMenu = true;
                            resetSession();
                            reloadLoadingLogo();
                            setScene(90);
                            if (bottomBar != null) {
                                bottomBar = null;
                            }
                        }
                        break;
                    case 109:
                        screenGraphics.setColor(18176);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        drawWrappedText(screenGraphics, 120, 70, false, 1, 5000, 17);
                        drawRimImages();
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
                        if (introPage == 1 && (isKeyPressed(65536) || isKeyPressed(1048576))) {
                            introPage = 0;
                            messageLines = null;
                            setScene(16);
                        } else if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                            introPage = ++introPage > 1 ? 1 : introPage;
                            wrapText(strings[97], 230);
                        }
                        // Back returns to the mode menu 104 from either page.
                        if (isKeyPressed(131072)) {
                            setScene(104);
                        }
                        break;
                    case 110:
                        drawContinueMenu();
                        if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
                            // Choice 0 asks for confirmation of a new game in state 117. Choice 1
                            // works only when a save exists, meaning a saved world or level other
                            // than 0, so a save at world 0 level 0 cannot be continued.
                            if (selectedRow == 0) {
                                setScene(117);
                            } else if (selectedRow == 1 && (savedWorld != 0 || savedStage != 0)) {
                                // Position and score come from the save, but items and upgrades
                                // all restart at zero.
                                worldIndex = savedWorld;
                                stageIndex = savedStage;
                                TileSprite.scoreBonus = savedScore;
                                freePoints = totalCleared;
                                timeItemLevel = 0;
                                keys = 0;
                                lightningItemLevel = 0;
                                eyeItemLevel = 0;
                                blueMagicLevel = 0;
                                redMagicLevel = 0;
                                whiteMagicLevel = 0;
                                yellowMagicLevel = 0;
                                for (int i = 0; i < upgradeLevels.length; i++) {
                                    upgradeLevels[i] = 0;
                                }
                                loadWorldImages();
                                loadStrings();
                                setScene(105);
                            }
                        }
                        if (isKeyPressed(131072)) {
                            setScene(104);
                        }
                        break;
                    case 111:
                        paintScene(graphics);
                        drawHud();
                        // The panel slides in from a negative offset with a speed that falls by 5
                        // per frame down to 5. The dialog and its bobbing arrow appear only once
                        // the offset reaches 0.
                        panelOffset = (panelOffset += panelSpeed) > 0 ? 0 : panelOffset;
                        panelSpeed = (panelSpeed -= 5) < 5 ? 5 : panelSpeed;
                        if (panelOffset == 0) {
                            dialogImage.getWidth();
                            dialogImage.getHeight();
                            drawMessageBox(120, 250);
                            if (dialogShown) {
                                screenGraphics.drawImage(goArrowImage, 197, 263 + arrowBob, 0);
                                arrowBob = ++arrowBob < 3 ? arrowBob : 0;
                            }
                        }
                        if (isKeyPressed(1048576)) {
                            // The first level of the first world goes through the tutorial in
                            // state 113. Any other level starts play in state 10 at once.
                            if (worldIndex == 0 && stageIndex == 0) {
                                setScene(113);
                                trainingActive = true;
                                break;
                            }
                            setScene(10);
                            resumeClocks();
                            trainingActive = false;
                        }
                        break;
                    case 112:
                        paintScene(graphics);
                        drawHud();
                        drawTimeOver();
                        break;
                    case 113:
                        updateFrame();
                        paintScene(graphics);
                        drawHud();
                        // The panel settles at offset 20, and the dialog and message are drawn
                        // only after that.
                        panelOffset = (panelOffset += panelSpeed) > 20 ? 20 : panelOffset;
                        panelSpeed = (panelSpeed -= 5) < 10 ? 10 : panelSpeed;
                        // Draws frame timeMarkerFrame of the guide strip, cutting one frame-width
                        // region, with its bottom 2 pixels above the screen's bottom edge.
                        screenGraphics.drawRegion(hudImages[0], timeMarkerFrame * timeMarkerFrameWidth, 0, timeMarkerFrameWidth,
                                timeMarkerFrameHeight, 0, 240 + timeMarkerOffsetX, 320 - timeMarkerFrameHeight - 2, 20);
                        if (panelOffset == 20) {
                            arrowBob = ++arrowBob < 3 ? arrowBob : 0;
                            dialogImage.getWidth();
                            dialogImage.getHeight();
                            drawMessageBox(120, 250);
                            if (dialogShown) {
                                screenGraphics.drawImage(goArrowImage, 217, 263 + arrowBob, 0);
                                drawWrappedText(screenGraphics, 120, 223, false, 1, 5000, 17);
                            }
                        }
                        // Skipping is offered in every play mode except 2. It resets both timers,
                        // starts play and moves the focus sprite off screen.
                        if (gameMode != 2) {
                            screenGraphics.drawImage(skipLabelImage, 1, 320 - skipLabelImage.getHeight() - 5, 0);
                            if (isKeyPressed(65536)) {
                                levelTimer.reset();
                                playTimer.reset();
                                setScene(10);
                                resumeClocks();
                                trainingActive = false;
                                focusActor.x = -25600;
                                focusActor.y = -25600;
                                timeMarkerOffsetX = 0;
                            }
                        }
                        break;
                    case 114:
                        paintScene(graphics);
                        drawHud();
                        drawRoundRanking();
                        screenGraphics.drawImage(replayLabelImage, 1, 320 - replayLabelImage.getHeight() - 5, 0);
                        screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2,
                                bottomBar.getWidth(), bottomBar.getHeight() / 2, 0,
                                240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
                        // Left replays the same level with the score set to 0. Right releases all
                        // game assets and returns to the main menu. Both drop the two result
                        // images.
                        if (isKeyPressed(65536)) {
                            pauseClocks();
                            loadStrings();
                            TileSprite.scoreBonus = 0;
                            setScene(106);
                            if (rankingTitleImage != null) {
                                rankingTitleImage = null;
                            }
                            if (rankHeadingsImage != null) {
                                rankHeadingsImage = null;
                            }
                        }
                        if (isKeyPressed(131072)) {
                            releaseLevel();
                            freeWorldImages();
                            releaseHudImages();
                            backToModeMenu = true;
                            reloadLoadingLogo();
                            setScene(90);
                            if (rankingTitleImage != null) {
                                rankingTitleImage = null;
                            }
                            if (rankHeadingsImage != null) {
                                rankHeadingsImage = null;
                            }
                        }
                        break;
                    case 115:
                        paintScene(graphics);
                        drawHud();
                        dialogImage.getWidth();
                        dialogImage.getHeight();
                        drawMessageBox(120, 160);
                        if (dialogShown) {
                            screenGraphics.setColor(16777215);
                            screenGraphics.setFont(textFont);
                            screenGraphics.drawString("\u6559\u5b66\u7ed3\u675f", 120, 150, 17);
                        }
                        if (bottomBar != null) {
                            screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(),
                                    bottomBar.getHeight() / 2, 0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);
                        }
                        // Leaving the finished tutorial always goes back to the main menu, after
                        // assets are released and the session is reset.
                        if (isKeyPressed(65536)) {
                            releaseLevel();
                            freeWorldImages();
                            releaseHudImages();
                            backToModeMenu = true;
                            resetSession();
                            reloadLoadingLogo();
                            setScene(90);
                            if (bottomBar != null) {
                                bottomBar = null;
                            }
                        }
                        break;
                    case 116:
                        // Once both values reach 300 the intro text of state 109 follows. Starting
                        // from 0 that takes 15 frames, and the device vibrates on every one of
                        // them.
                        if (fadeWidth == 300) {
                            setScene(109);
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
                        drawMessageBox(120, 150);
                        if (dialogShown) {
                            drawWrappedText(graphics, 120, 130, false, 1, 5000, 17);
                            screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(),
                                    bottomBar.getHeight() / 2, 0, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);
                            screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2,
                                    bottomBar.getWidth(), bottomBar.getHeight() / 2, 0,
                                    240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
                        }
                        // Confirming wipes every progress, score, item, upgrade and record field,
                        // turns the tutorial on, clears the stored save and starts the intro in
                        // state 109.
                        if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
                            gameMode = 0;
                            worldIndex = 0;
                            stageIndex = 0;
                            savedWorld = 0;
                            savedStage = 0;
                            trainingStep = 0;
                            freePoints = 0;
                            totalCleared = 0;
                            timeItemLevel = 0;
                            keys = 0;
                            lightningItemLevel = 0;
                            eyeItemLevel = 0;
                            blueMagicLevel = 0;
                            redMagicLevel = 0;
                            whiteMagicLevel = 0;
                            yellowMagicLevel = 0;
                            TileSprite.scoreBonus = 0;
                            savedScore = 0;
                            for (int i = 0; i < 8; i++) {
                                unlockNoticeStates[i] = -1;
                            }
                            for (int i = 0; i < upgradeLevels.length; i++) {
                                upgradeLevels[i] = 0;
                            }
                            trainingActive = true;
                            resetProgress();
                            setScene(109);
                        }
                        // Back returns to the continue menu 110 without changing anything.
                        if (isKeyPressed(131072)) {
                            setScene(110);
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
                        victoryCountdown = --victoryCountdown < -250 ? -250 : victoryCountdown;
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawRegion(softkeyButtonsImage, 108, 0, 54, 49, 0, 186, 271, 0);
                        if (victoryCountdown <= -250) {
                            releaseLevel();
                            freeWorldImages();
                            releaseHudImages();
                            setScene(119);
                        }
                        // The right soft key skips the rest: it releases assets, marks the game
                        // completed, performs the full reset, clears the save and returns to the
                        // main menu.
                        if (isKeyPressed(131072)) {
                            releaseLevel();
                            freeWorldImages();
                            releaseHudImages();
                            backToMainMenu = true;
                            gameMode = 0;
                            worldIndex = 0;
                            stageIndex = 0;
                            savedWorld = 0;
                            savedStage = 0;
                            trainingStep = 0;
                            freePoints = 0;
                            totalCleared = 0;
                            timeItemLevel = 0;
                            keys = 0;
                            lightningItemLevel = 0;
                            eyeItemLevel = 0;
                            blueMagicLevel = 0;
                            redMagicLevel = 0;
                            whiteMagicLevel = 0;
                            yellowMagicLevel = 0;
                            TileSprite.scoreBonus = 0;
                            savedScore = 0;
                            for (int i = 0; i < 8; i++) {
                                unlockNoticeStates[i] = -1;
                            }
                            for (int i = 0; i < upgradeLevels.length; i++) {
                                upgradeLevels[i] = 0;
                            }
                            trainingActive = true;
                            resetProgress();
                            reloadLoadingLogo();
                            setScene(90);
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
                        screenGraphics.drawRegion(softkeyButtonsImage, 108, 0, 54, 49, 0, 186, 271, 0);
                        if (isKeyPressed(131072)) {
                            backToMainMenu = true;
                            gameMode = 0;
                            worldIndex = 0;
                            stageIndex = 0;
                            savedWorld = 0;
                            savedStage = 0;
                            trainingStep = 0;
                            freePoints = 0;
                            totalCleared = 0;
                            timeItemLevel = 0;
                            keys = 0;
                            lightningItemLevel = 0;
                            eyeItemLevel = 0;
                            blueMagicLevel = 0;
                            redMagicLevel = 0;
                            whiteMagicLevel = 0;
                            yellowMagicLevel = 0;
                            TileSprite.scoreBonus = 0;
                            savedScore = 0;
                            for (int i = 0; i < 8; i++) {
                                unlockNoticeStates[i] = -1;
                            }
                            for (int i = 0; i < upgradeLevels.length; i++) {
                                upgradeLevels[i] = 0;
                            }
                            trainingActive = true;
                            resetProgress();
                            reloadLoadingLogo();
                            setScene(90);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Counts only frames that finish their state branch without an exception or an early
            // return.
            sceneFrameCount++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // soft keys are released once handled so they fire only once
        if (isKeyPressed(65536)) {
            keyReleased(-6);
        } else if (isKeyPressed(131072)) {
            keyReleased(-7);
        }
        graphics.setColor(16777215);
    }


  /**
   * Draws the two-row choice menu, moves its animated side cursors, and handles up and down input
   * that toggles selectedRow between 0 and 1.
   */
  private static void drawContinueMenu()
  {
    fillWhite(screenGraphics);

    // Bands 0 and 1 of newGameMenuImage are the two rows at y 130 and 180; the third band is drawn over
    // row 1 only while both progress values are zero.
    for (int pos = 0; pos < 2; ++pos) {
      screenGraphics.drawRegion(newGameMenuImage, 0, 0 + pos * (newGameMenuImage.getHeight() / 3), newGameMenuImage.getWidth(), newGameMenuImage.getHeight() / 3, Sprite.TRANS_NONE, 120, 130 + pos * 50, Graphics.TOP | Graphics.HCENTER);
    }

    if (savedWorld == 0 && savedStage == 0) {
      screenGraphics.drawRegion(newGameMenuImage, 0, 0 + 2 * (newGameMenuImage.getHeight() / 3), newGameMenuImage.getWidth(), newGameMenuImage.getHeight() / 3, Sprite.TRANS_NONE, 120, 180, Graphics.TOP | Graphics.HCENTER);
    }

    // The left cursor moves left and the mirrored right cursor moves right as animTick grows, so
    // the pair pulses apart and back every four frames.
    screenGraphics.drawImage(wingCursorImage, 37 - animTick, 130 + selectedRow * 50, 0);
    screenGraphics.drawRegion(wingCursorImage, 0, 0, wingCursorImage.getWidth(), wingCursorImage.getHeight(), Sprite.TRANS_MIRROR, 180 + animTick, 130 + selectedRow * 50, 0);

    // Cycles 0, 1, 2, 3, 0: at 3 the increment gives 4, which exceeds 3 and resets to 0.
    animTick = (++animTick > 3) ? 0 : animTick;

    // With no progress and row 1 chosen only the right half of the bottom bar is drawn; otherwise
    // both halves appear, the left at x 0 and the right flush with x 240.
    if (savedWorld == 0 && savedStage == 0 && selectedRow == 1)
    {
      screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(), bottomBar.getHeight() / 2, Sprite.TRANS_NONE, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
    } else
    {
      screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2, Sprite.TRANS_NONE, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

      screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(), bottomBar.getHeight() / 2, Sprite.TRANS_NONE, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
    }

    if (isKeyPressed(2))
    {
      // With two rows the step wraps: from row 1, incrementing gives 2, which exceeds 1 and
      // returns to 0.
      selectedRow = (++selectedRow > 1) ? 0 : selectedRow;
    }
    if (isKeyPressed(1))
    {
      selectedRow = (--selectedRow < 0) ? 1 : selectedRow;
    }
  }

  /**
   * Loads the world-screen images once each; any image already present is left alone, so repeated
   * calls cost nothing until freeWorldImages clears them.
   */
  private static void loadWorldImages()
  {
    try {
      if (worldBackdropImage == null) {
        worldBackdropImage = Image.createImage("/gs_world.png");
      }

      if (softkeyImage == null) {
        softkeyImage = Image.createImage("/gs_opBG.png");
      }

      if (goArrowImage == null) {
        goArrowImage = Image.createImage("/gs_go.png");
      }

      if (rimImages == null) {
        rimImages = new Image[2];

        int i = 0;
        while (i < 2)
        {
          rimImages[i] = loadImage(new StringBuffer().append("/gs_rim_").append(i).append(".png").toString());

          ++i; }

      }

      if (adornImages == null) {
        adornImages = new Image[2];

        int i = 0;
        while (i < 2)
        {
          adornImages[i] = loadImage(new StringBuffer().append("/gs_adorn_").append(i).append(".png").toString());

          ++i;
        }
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Drops every world-screen image reference so memory can be reclaimed; loadWorldImages must run
   * again before drawRimImages or other users of these images.
   */
  private static void freeWorldImages()
  {
    if (worldBackdropImage != null) {
      worldBackdropImage = null;
    }
    if (softkeyImage != null) {
      softkeyImage = null;
    }
    if (goArrowImage != null) {
      goArrowImage = null;
    }
    if (rimImages != null) {
      int i = 0;
      while (i < 2)
      {
        rimImages[i] = null;

        ++i; }

      rimImages = null;
    }
    if (adornImages != null) {
      int i = 0;
      while (i < 2)
      {
        adornImages[i] = null;

        ++i; }

      adornImages = null;
    }

    System.gc();
  }

  /**
   * Stacks the two rim images flush with the right edge at x 240, the second placed directly under
   * the first by using the first one's height.
   */
  private static void drawRimImages()
  {
    screenGraphics.drawImage(rimImages[0], 240 - rimImages[0].getWidth(), 0, 0);
    screenGraphics.drawImage(rimImages[1], 240 - rimImages[1].getWidth(), rimImages[0].getHeight(), 0);
  }

  /**
   * Splits text into lines no wider than width pixels in the default font, breaking early at
   * newline characters, and stores them in wrappedLines with wrappedFirstLine reset to 0.
   */
  private static void wrapText(String text, int width)
  {
    wrappedFirstLine = 0;
    wrappedLines = null;
    Font font = Font.getDefaultFont();
    Vector vec = new Vector();
    boolean newline = false;
    int textLength = text.length();
    String lineStr = null;
    int i = 0;
    int lineLen = 0;
    while (i < textLength) {
      // Grows the candidate line one character at a time until adding the next character would
      // reach width or the text ends.
      do {
        ++lineLen;

        if (lineLen + i >= textLength) break;  } while (font.substringWidth(text, i, lineLen + 1) < width);
      // Turns lineLen from a length into an absolute end index, clamped to the text end on the
      // last line.
      if (textLength - i > lineLen)
      {
        lineLen += i;
      } else
        lineLen = textLength;
      lineStr = text.substring(i, lineLen);
      // Looks for a newline character, code 10, inside the candidate line.
      int index = lineStr.indexOf(10);
      if (index == -1) {
        newline = true;
        vec.addElement(lineStr);
      } else {
        // Moves the end to just after the newline so the next line starts past it; for the text
        // ab, newline, cd with i 0 and end 5, newline index 2 gives 5 - (5 - 2) + 1 = 3, the index
        // of c.
        lineLen = lineLen - (lineStr.length() - index) + 1;
        lineStr = lineStr.substring(0, index);
        if ((!newline) || (lineStr.length() != 0))
        {
          newline = false;
          vec.addElement(lineStr);
        } else {
          // an empty line right after a wrapped line is skipped
          newline = false;
        }
      }

      i = lineLen;
      lineLen = 0;
    }
    String[] strArr = new String[vec.size()];
    vec.copyInto(strArr);
    wrappedLines = strArr;
  }

  /**
   * Draws every stored line from wrappedFirstLine onward, centred at x 120 and spaced 20 pixels apart from
   * y; gameState 9 selects a different colour pair from all other states.
   */
  private static void drawWrappedText(Graphics g, int x, int y, boolean bottom, int lines, int colorA, int colorB)
  {
    int i = wrappedFirstLine;
    while (i < wrappedLines.length)
    {
      if (gameState != 9)
      {
        drawShadowText(g, wrappedLines[i], 120, y + (i - wrappedFirstLine) * 20, 15913388, 992065, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        drawShadowText(g, wrappedLines[i], 120, y + (i - wrappedFirstLine) * 20, 16711680, 16777215, Graphics.TOP | Graphics.HCENTER);
      }
      ++i;
    }
  }

  /**
   * Draws text twice, first in keyColor one pixel down and right as a shadow, then in fgColor at
   * the given position on top.
   */
  private static void drawShadowText(Graphics g, String text, int x, int y, int fgColor, int keyColor, int anchor)
  {
    g.setColor(keyColor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(fgColor);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Reads the rankingScores bytes from the first record of the rankingFile store, creating the store
   * when absent; returns false for an empty store or any exception.
   */
  private static boolean loadRanking()
  {
    boolean flag = false;
    try {
      RecordStore store = RecordStore.openRecordStore(rankingFile, true);
      if (store.getNumRecords() == 0)
      {
        store.closeRecordStore();
        flag = false;
      } else {
        RecordEnumeration re = store.enumerateRecords(null, null, false);

        byte[] rec = store.getRecord(re.nextRecordId());

        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream di = new DataInputStream(bais);
        int i = 0;
        while (i < rankingScores.length) {
          // read returns each byte as 0 to 255, or -1 once a record shorter than rankingScores runs
          // out.
          rankingScores[i] = di.read();

          ++i;
        }
        di.close();
        store.closeRecordStore();

        flag = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      flag = false;
    }

    return flag;
  }

  /**
   * Stores rankingScores as one byte per entry, keeping only the low 8 bits, into the first record
   * of rankingFile, adding that record when the store is empty.
   */
  private static void saveRanking() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      int i = 0;
      while (i < rankingScores.length) {
        dos.write(rankingScores[i]);

        ++i;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    byte[] bt = bos.toByteArray();
    try
    {
      RecordStore store = RecordStore.openRecordStore(rankingFile, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(bt, 0, bt.length);
      } else {
        RecordEnumeration re = store.enumerateRecords(null, null, false);

        int id = re.nextRecordId();
        store.setRecord(id, bt, 0, bt.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the four progress values into the first four bytes of gameDataBuffer and stores the
   * whole buffer as record 1 of the GameData store.
   */
  private static void saveProgress() {
    try {
      RecordStore rs = RecordStore.openRecordStore("GameData", true);
      // The byte cast keeps only the low 8 bits, so a value such as 200 is stored as -56.
      gameDataBuffer[0] = (byte)savedWorld;
      gameDataBuffer[1] = (byte)savedStage;
      gameDataBuffer[2] = (byte)totalCleared;
      gameDataBuffer[3] = (byte)savedScore;
      if (rs.getNumRecords() == 0) {
        rs.addRecord(gameDataBuffer, 0, gameDataBuffer.length);
      } else {
        // Assumes the first record added to this store has id 1, which holds when the store only
        // ever receives this one record.
        rs.setRecord(1, gameDataBuffer, 0, gameDataBuffer.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears all four progress values and saves them at once, so memory and storage agree.
   */
  private static void resetProgress() {
    savedWorld = 0;
    savedStage = 0;
    totalCleared = 0;
    savedScore = 0;
    saveProgress();
  }

  /**
   * Draws and runs the upgrade screen for one frame: eight cells with icons and counts, the point
   * pool, a description of the selected cell, and input handling for moving, editing and leaving.
   */
  private void drawUpgradeScreen()
  {
    screenGraphics.drawImage(worldBackdropImage, 0, 0, 0);
    int i;
    this.hasUnlock = false;
    if (gameMode == 0) {
      i = 0;
      while (i < 8) {
        if ((levelData[worldIndex][stageIndex][(i + 4)] == 0) && (unlockNoticeStates[i] == -1)) {
          this.hasUnlock = true;
        }
        ++i;
      }
    }
    i = 0;
    while (i < this.cellPositions.length)
    {
      // Left half of upgradeImages[5] is the plain cell frame; the right half, drawn later,
      // highlights the selected cell.
      screenGraphics.drawRegion(upgradeImages[5], 0, 0, upgradeImages[5].getWidth() / 2, upgradeImages[5].getHeight(), Sprite.TRANS_NONE, this.cellPositions[i][0], this.cellPositions[i][1], 0);

      if (gameMode != 1)
      {
        // The icon strip holds eight icons across and two rows down; cell i uses column i, for
        // example a 256-pixel strip gives 32-pixel icons and cell 3 starts at x 96, and locked
        // cells take the lower row.
        if (levelData[worldIndex][stageIndex][(i + 4)] == -1)
        {
          screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, upgradeImages[2].getHeight() / 2, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }
        else
        {
          screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, 0, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }
      }
      else
      {
        screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, 0, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
      }

      screenGraphics.drawImage(upgradeImages[6], this.cellPositions[i][0] + 5, this.cellPositions[i][1] + upgradeImages[5].getHeight(), 0);

      ++i;
    }
    // Overdraws the selected cell with the highlight half, and the edit-mode marker follows when
    // upgradeEditMode is set.
    screenGraphics.drawRegion(upgradeImages[5], upgradeImages[5].getWidth() / 2, 0, upgradeImages[5].getWidth() / 2, upgradeImages[5].getHeight(), Sprite.TRANS_NONE, this.cellPositions[upgradeCursor][0], this.cellPositions[upgradeCursor][1], 0);

    if (upgradeEditMode)
    {
      screenGraphics.drawImage(upgradeImages[10], this.cellPositions[upgradeCursor][0], this.cellPositions[upgradeCursor][1], 0);
    }

    i = 0;
    while (i < this.cellPositions.length)
    {
      // Each cell gets a left arrow, its icon again and a mirrored right arrow around its count,
      // drawn with drawNumber from upgradeLevels[i].
      screenGraphics.drawRegion(upgradeImages[4], 0, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), Sprite.TRANS_NONE, this.cellPositions[i][0] + 10, this.cellPositions[i][1] + upgradeImages[5].getHeight() + 4, 0);

      if (gameMode != 1)
      {
        if (levelData[worldIndex][stageIndex][(i + 4)] == -1)
        {
          screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, upgradeImages[2].getHeight() / 2, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }
        else
        {
          screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, 0, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }

      }
      else
      {
        screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, 0, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
      }

      screenGraphics.drawRegion(upgradeImages[4], 0, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), Sprite.TRANS_MIRROR, this.cellPositions[i][0] + 28, this.cellPositions[i][1] + upgradeImages[5].getHeight() + 4, 0);

      drawNumber(upgradeImages[8], upgradeLevels[i], this.cellPositions[i][0] + 24, this.cellPositions[i][1] + upgradeImages[5].getHeight() + 4, 8, 0, 2, screenGraphics);

      ++i;
    }
    screenGraphics.drawImage(startLabelImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    screenGraphics.drawRegion(softkeyButtonsImage, 54, 0, 54, 49, Sprite.TRANS_NONE, 0, 271, 0);

    screenGraphics.drawImage(mapImages[5], 120, 0, Graphics.TOP | Graphics.HCENTER);

    screenGraphics.drawImage(upgradeImages[1], 120, 3, Graphics.TOP | Graphics.HCENTER);

    screenGraphics.drawImage(mapImages[4], 120, 320 - mapImages[4].getHeight(), Graphics.TOP | Graphics.HCENTER);

    // The pool is hidden at flash levels 0, 2 and 4, so a refused edit that resets flashLevel to 0
    // produces three blinks before it settles visible at 5.
    if ((flashLevel == 5) || (flashLevel == 1) || (flashLevel == 3)) {
      screenGraphics.drawImage(upgradeImages[3], 107, 320 - upgradeImages[3].getHeight(), Graphics.TOP | Graphics.HCENTER);

      drawNumber(upgradeImages[9], freePoints, 139, 320 - upgradeImages[9].getHeight() - 2, 14, 0, 2, screenGraphics);
    }

    if (flashActive) {
      // flashLevel advances at most once per 100 ms and stops at 5.
      int flashInterval = 100;
      if (System.currentTimeMillis() - lastFlashTime >= flashInterval) {
        if (flashLevel >= 5)
          flashLevel = 5;
        else
          ++flashLevel;

        lastFlashTime = System.currentTimeMillis();
      }

    }

    screenGraphics.drawImage(upgradeImages[7], 120, 195, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawRegion(upgradeImages[7], 0, 0, upgradeImages[7].getWidth(), upgradeImages[7].getHeight(), Sprite.TRANS_MIRROR, 120 - upgradeImages[7].getWidth(), 195, Graphics.TOP | Graphics.LEFT);

    if (!this.hasUnlock)
    {
      int str;
      if (gameMode != 1)
        str = levelData[worldIndex][stageIndex][(4 + upgradeCursor)];
      drawWrappedText(screenGraphics, 120, 202, false, 1, 5000, Graphics.TOP | Graphics.HCENTER);
    }

    // When hasUnlock is set in gameMode 0, cells newly opened in levelData but still marked -1 in
    // unlockNoticeStates blink every 100 ms until a confirm key is pressed.
    if ((this.hasUnlock) && (gameMode == 0))
    {
      int w = dialogImage.getWidth();
      int h = dialogImage.getHeight();
      drawMessageBox(120, 230);
      if (dialogShown) {
        if (unlockBlinkOn) {
          i = 0;
          while (i < 8) {
            if ((levelData[worldIndex][stageIndex][(i + 4)] == 0) && (unlockNoticeStates[i] == -1)) {
              screenGraphics.drawRegion(upgradeImages[5], 0, 0, upgradeImages[5].getWidth() / 2, upgradeImages[5].getHeight(), Sprite.TRANS_NONE, this.cellPositions[i][0], this.cellPositions[i][1], 0);

              screenGraphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * i, 0, upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
            }
            ++i;
          }
        }
        int flashInterval = 100;
        if (System.currentTimeMillis() - unlockBlinkTime >= flashInterval) {
          unlockBlinkOn = !unlockBlinkOn;
          unlockBlinkTime = System.currentTimeMillis();
        }

        drawWrappedText(screenGraphics, 120, 202, false, 1, 5000, Graphics.TOP | Graphics.HCENTER);
      }

      screenGraphics.drawRegion(softkeyButtonsImage, 54, 0, 54, 49, Sprite.TRANS_NONE, 0, 271, 0);

      if ((isKeyPressed(65536)) || (isKeyPressed(1048576)) || (isKeyPressed(512)))
      {
        i = 0;
        while (i < 8)
        {
          if ((levelData[worldIndex][stageIndex][(i + 4)] == 0) && (unlockNoticeStates[i] == -1))
          {
            // Marks the cell as seen so it no longer counts as a new unlock on later frames.
            unlockNoticeStates[i] = 0;
          }

          ++i;
        }
        wrapText(strings[75], 215);
        this.hasUnlock = false;
        if (softkeyButtonsImage != null) {
          softkeyButtonsImage = null;
        }
        return;
      }
    } else {
      // Up and down keys jump between the two rows of four cells: cell 2 becomes 6 and cell 6
      // becomes 2; ignored while editing.
      if (((isKeyPressed(1)) || (isKeyPressed(64))) && !upgradeEditMode)
      {
        if (upgradeCursor < 4)
          upgradeCursor += 4;
        else {
          upgradeCursor -= 4;
        }
        wrapText(strings[(75 + upgradeCursor)], 215);
      }
      if (((isKeyPressed(2)) || (isKeyPressed(4096))) && !upgradeEditMode)
      {
        if (upgradeCursor < 4)
          upgradeCursor += 4;
        else {
          upgradeCursor -= 4;
        }
        wrapText(strings[(75 + upgradeCursor)], 215);
      }

      // In edit mode this refunds a point from the selected cell; outside it, the cursor moves
      // left and wraps from cell 0 to the last cell.
      if ((isKeyPressed(4)) || (isKeyPressed(256)))
      {
        if (upgradeEditMode)
        {
          // A cell already at zero cannot be refunded and starts the point-pool blink instead.
          if (upgradeLevels[upgradeCursor] > 0)
          {
            ++freePoints;
            upgradeLevels[upgradeCursor] = ((--upgradeLevels[upgradeCursor] < 0) ? 0 : upgradeLevels[upgradeCursor]);

            // Each cell index is tied to one stat field, lowered together with its upgradeLevels count
            // and floored at 0.
            switch (upgradeCursor)
            {
            case 0:
              timeItemLevel = ((--timeItemLevel < 0) ? 0 : timeItemLevel);
              break;
            case 1:
              crossItemLevel = ((--crossItemLevel < 0) ? 0 : crossItemLevel);
              break;
            case 2:
              eyeItemLevel = ((--eyeItemLevel < 0) ? 0 : eyeItemLevel);
              break;
            case 3:
              lightningItemLevel = ((--lightningItemLevel < 0) ? 0 : lightningItemLevel);
              break;
            case 4:
              blueMagicLevel = ((--blueMagicLevel < 0) ? 0 : blueMagicLevel);
              break;
            case 5:
              redMagicLevel = ((--redMagicLevel < 0) ? 0 : redMagicLevel);

              break;
            case 6:
              yellowMagicLevel = ((--yellowMagicLevel < 0) ? 0 : yellowMagicLevel);
              break;
            case 7:
              whiteMagicLevel = ((--whiteMagicLevel < 0) ? 0 : whiteMagicLevel);
            }
          }
          else {
            flashActive = true;
            flashLevel = 0;
          }
          // Shows the pressed state of the left arrow on the selected cell for this frame.
          screenGraphics.drawRegion(upgradeImages[4], upgradeImages[4].getWidth() / 2, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), Sprite.TRANS_NONE, this.cellPositions[upgradeCursor][0] + 10, this.cellPositions[upgradeCursor][1] + upgradeImages[5].getHeight() + 4, 0);
        }
        else
        {
          upgradeCursor = (--upgradeCursor < 0) ? this.cellPositions.length - 1 : upgradeCursor;
          wrapText(strings[(75 + upgradeCursor)], 215);
        }
      }

      if ((isKeyPressed(8)) || (isKeyPressed(1024)))
      {
        if (upgradeEditMode)
        {
          // Spending needs a free point and a cell below the cap of 3; otherwise the pool blinks.
          if ((freePoints > 0) && (upgradeLevels[upgradeCursor] < 3)) {
            freePoints = (--freePoints < 0) ? 0 : freePoints;
            // Caps the count at 3: an increment to 4 fails the test and stores 3.
            upgradeLevels[upgradeCursor] = ((++upgradeLevels[upgradeCursor] < 4) ? upgradeLevels[upgradeCursor] : 3);
            switch (upgradeCursor) {
            case 0:
              timeItemLevel = ((++timeItemLevel > 3) ? 3 : timeItemLevel);
              break;
            case 1:
              crossItemLevel = ((++crossItemLevel > 3) ? 3 : crossItemLevel);
              break;
            case 2:
              eyeItemLevel = ((++eyeItemLevel > 3) ? 3 : eyeItemLevel);
              break;
            case 3:
              lightningItemLevel = ((++lightningItemLevel > 3) ? 3 : lightningItemLevel);
              break;
            case 4:
              blueMagicLevel = ((++blueMagicLevel > 3) ? 3 : blueMagicLevel);
              break;
            case 5:
              redMagicLevel = ((++redMagicLevel > 3) ? 3 : redMagicLevel);

              break;
            case 6:
              yellowMagicLevel = ((++yellowMagicLevel > 3) ? 3 : yellowMagicLevel);
              break;
            case 7:
              whiteMagicLevel = ((++whiteMagicLevel > 3) ? 3 : whiteMagicLevel);
            }
          }
          else {
            flashActive = true;
            flashLevel = 0;
          }
          screenGraphics.drawRegion(upgradeImages[4], upgradeImages[4].getWidth() / 2, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), Sprite.TRANS_MIRROR, this.cellPositions[upgradeCursor][0] + 28, this.cellPositions[upgradeCursor][1] + upgradeImages[5].getHeight() + 4, 0);
        }
        else
        {
          // Moves right, wrapping from the last cell back to 0, and rewraps the description for
          // the new cell.
          upgradeCursor = (++upgradeCursor < this.cellPositions.length) ? upgradeCursor : 0;
          wrapText(strings[(75 + upgradeCursor)], 215);
        }
      }

      // Confirm keys toggle edit mode; outside gameMode 1 a cell whose levelData entry is -1
      // cannot enter edit mode.
      if ((isKeyPressed(1048576)) || (isKeyPressed(512)) || (isKeyPressed(65536)))
      {
        if (gameMode == 1)
          upgradeEditMode = !upgradeEditMode;
        else if (levelData[worldIndex][stageIndex][(4 + upgradeCursor)] != -1)
        {
          upgradeEditMode = !upgradeEditMode;
        }
      }
      // Leaving releases the menu, font and upgrade images and the loaded frame sets, including
      // frame set 7 used by the loading animation, before switching to scene 9.
      if (isKeyPressed(131072) && !this.hasUnlock) {
        releaseMenuImages();

        if (mapImages != null) {
          i = 0;
          while (i < mapImages.length)
          {
            if (mapImages[i] != null) {
              mapImages[i] = null;
            }
            ++i;
          }
          mapImages = null;
        }

        freeUpgradeImages();
        System.out.println(new StringBuffer().append("upGradePoints_rms=").append(totalCleared).toString());

        if (worldBackdropImage != null)
        {
          worldBackdropImage = null;
        }

        if (frames != null) {
          i = 0;
          while (i < frames.length)
          {
            frames[i] = null;
            // Clears each slot's frameSet alongside frames; this assumes slots has at least as
            // many entries as frames.
            slots[i].frameSet = null;

            ++i;
          }
        }

        if (slots[7].frameSet != null) {
          slots[7].frameSet = null;
        }
        setScene(9);
      }
    }
  }

  /**
   * Creates an eight-entry array but fills only entries 4, 5 and 7, and only when the array did
   * not exist yet; the other entries stay null.
   */
  private static void loadUpgradeMenuImages()
  {
    if (mapImages == null) {
      mapImages = new Image[8];
      if (mapImages[4] == null) {
        mapImages[4] = loadImage("/cm_4.png");
      }

      if (mapImages[5] == null) {
        mapImages[5] = loadImage("/cm_5.png");
      }

      if (mapImages[7] == null)
        mapImages[7] = loadImage("/cm_7.png");
    }
  }

  /**
   * Loads /ug_1.png through /ug_10.png into entries 1 to 10; entry 0 is never filled.
   */
  private static void loadUpgradeImages()
  {
    try {
      if (upgradeImages == null) {
        upgradeImages = new Image[11];

        int i = 1;
        while (i < upgradeImages.length)
        {
          upgradeImages[i] = Image.createImage(new StringBuffer().append("/ug_").append(i).append(".png").toString());

          ++i;
        }
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static void freeUpgradeImages()
  {
    if (upgradeImages != null) {
      int i = 1;
      while (i < upgradeImages.length)
      {
        upgradeImages[i] = null;

        ++i; }

      upgradeImages = null;
    }
  }

  /**
   * Reads the entry table from /a.bin into slots and the static Button arrays, then loads strings,
   * dialog images and frame set 7 with its loading animation.
   */
  private static void loadStartupResources()
  {
    try {
      resourceStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/a.bin"));

      // Layout is an unsigned short count, then a type byte and a long key per entry, then
      // per-entry bodies in the same order.
      actorTotal = resourceStream.readUnsignedShort();
      recordTypes = new byte[actorTotal];
      Button.entryKeys = new long[actorTotal];
      int i = 0;
      while (i < actorTotal) {
        recordTypes[i] = resourceStream.readByte();
        Button.entryKeys[i] = resourceStream.readLong();

        ++i;
      }
      slots = new Button[actorTotal];
      Button.entryValues = new int[actorTotal];
      i = 0;
      while (i < actorTotal)
      {
        // a set high bit marks an entry that shares the data of an earlier one
        if ((recordTypes[i] & 0x80) != 0) {
          // The low seven bits index an earlier slot, so only slots 0 to 127 can be shared, and
          // the shared slot must already be filled or null is copied; only the int value is read
          // for the sharing entry.
          slots[i] = slots[(recordTypes[i] & 0x7F)];
          Button.entryValues[i] = resourceStream.readInt();
        } else {
          // Skips an unsigned short before the entry's own data is read by Button.load.
          resourceStream.readUnsignedShort();
          Button entry = new Button();
          slots[i] = entry;
          entry.load(resourceStream);
          Button.entryValues[i] = entry.value;
        }
        ++i;
      }
      resourceStream.close();
      resourceStream = null;

      loadStrings();
      if (soundPromptImage == null)
      {
        soundPromptImage = Image.createImage("/shifou.png");
      }
      if (softkeyButtonsImage == null) {
        softkeyButtonsImage = Image.createImage("/anniu.png");
      }
      if (dialogImage == null) {
        dialogImage = Image.createImage("/messageBox_1.png");
      }

      loadSheet(7, true);
      // Requires at least eight entries; slot 7 is bound to frame set 7 for the loading animation.
      slots[7].frameSet = frames[7];

      if (loadingAnim == null)
        loadingAnim = TileSprite.create(7, 0, 31488, 49152, false);
    }
    catch (Exception ex) {
      logException("CGame LoadingLogoRes", ex);
    }
  }

  /**
   * Restores frame set 7 and its binding to slot 7, which the upgrade screen's exit path clears,
   * and builds the loading animation only if it does not exist yet.
   */
  private static void reloadLoadingLogo()
  {
    try {
      loadSheet(7, true);
      slots[7].frameSet = frames[7];

      if (loadingAnim == null)
        loadingAnim = TileSprite.create(7, 0, 31488, 49152, false);
    }
    catch (Exception ex) {
      logException("CGame LoadingLogoRes", ex);
    }
  }

  /**
   * Clears both key masks and all other input counters and empties the ring by setting its read
   * and write positions equal.
   */
  private static void resetKeyQueue()
  {
    previousKeys = 0;
    pressedKeys = 0;
    doubleTapKeys = 0;
    lastTapKeys = 0;
    tapTicks = 0;
    heldKeys = 0;
    int i = 0;
    while (i < 6) {
      keyQueue[i] = 0;

      ++i;
    }
    keyReadIndex = 0;
    keyWriteIndex = 0;
  }

  // Circular queue of six slots; one stays free to tell a full queue from an empty one.
  private static boolean enqueueKey(int key)
  {
    // With read position 0 and write position 5, (5 + 1) % 6 is 0, so the queue reports full while
    // holding five snapshots; a full queue drops the new snapshot and callers ignore the false
    // result.
    if ((keyWriteIndex + 1) % 6 == keyReadIndex)
    {
      return false;
    }

    keyQueue[keyWriteIndex] = key;
    keyWriteIndex = (keyWriteIndex + 1) % 6;
    return true;
  }

  /**
   * Tests the given bits against pressedKeys, the keys that paint found newly pressed this frame,
   * a mask separate from heldKeys.
   */
  static boolean isKeyPressed(int key)
  {
    if ((pressedKeys & key) != 0)
      return true;

    return false;
  }

  /**
   * Outside command mode and when not locked, a press sets its bit in the running mask and queues
   * the new mask; while locked and not in command mode presses are ignored.
   */
  protected final void keyPressed(int keyCode) {
    if ((!inputLocked) && (!interruptPaused))
    {
      int mask = keyMask(keyCode);
      heldKeys |= mask;
      enqueueKey(heldKeys);
      return;
    }

    if (interruptPaused)
    {
      System.out.println(new StringBuffer().append("keyCode=").append(keyCode).toString());
      // In command mode only key code -6 is handled: it picks music by gameState, stopping or
      // restarting it, and then leaves command mode.
      if (keyCode == -6)
      {
        if ((gameState == 7) || (gameState == 104) || (gameState == 6) || (gameState == 103) || (gameState == 22) || (gameState == 97))
        {
          playMusic(0, -1);
        }
        else if (gameState == 113) {
          playMusic(1, -1);
        }
        else if ((gameState != 105) && (gameState != 106))
        {
          if ((gameState == 11) || (gameState == 9) || (gameState == 90))
          {
            stopMusic();
          }
          else if ((gameState == 10) || (gameState == 11))
          {
            stopMusic();
            setScene(11);
          }
        }
        interruptPaused = false;
      }
    }
  }

  /**
   * Releases are always recorded, even while input is locked, so a key pressed before the lock
   * cannot stay set in the running mask.
   */
  protected final void keyReleased(int key) {
    int mask = keyMask(key);
    // XOR with all ones inverts the mask, so the AND clears just this key's bit and keeps any
    // other held keys.
    heldKeys &= (mask ^ 0xFFFFFFFF);
    enqueueKey(heldKeys);
  }

    
    /**
     * Any queued keys are cleared first. In states 1 and 9 any touch counts as code -7; in other
     * states only two 40x20 boxes at the bottom corners of the 240x320 screen respond. For example
     * (220, 310) sends -7 and (120, 310) sends nothing.
     */
    public final void pointerPressed(final int pressX, final int pressY) {
        resetKeyQueue();
        if (gameState == 1 || gameState == 9) {
            keyPressed(-7);
        }
        else {
            // soft keys sit in the bottom corners of the screen
            if (pressX > 0 && pressX < 40 && pressY > 300 && pressY < 320) {
                this.keyPressed(-6);
                return;
            }
            if (pressX > 200 && pressX < 240 && pressY > 300 && pressY < 320) {
                this.keyPressed(-7);
            }
        }
    }
    
    /**
     * The coordinates are ignored; every release reports code 0.
     */
    public final void pointerReleased(final int x, final int y) {
        keyReleased(0);
    }

    // Maps a device key code to its game key bit.
    private static int keyMask(final int keyCode) {
        // Several codes share a bit: 1, 50 and -1 all give 1, and 5, 54 and -4 all give 8. Each
        // result is one power of two up to 1 << 20, and any unmapped code gives 0, so it sets no
        // bit.
        switch (keyCode) {
            case -22:
            case -7:
            case 22: {
                return 131072;
            }
            case -21:
            case -6:
            case 21: {
                return 65536;
            }
            case -5:
            case 20: {
                return 1048576;
            }
            case 35: {
                return 32768;
            }
            case 42: {
                return 16384;
            }
            case 48: {
                return 16;
            }
            case 49: {
                return 32;
            }
            case 1:
            case 50: {
                return 1;
            }
            case 2:
            case 52: {
                return 4;
            }
            case 51: {
                return 128;
            }
            case 53: {
                return 512;
            }
            case 5:
            case 54: {
                return 8;
            }
            case 55: {
                return 2048;
            }
            case 6:
            case 56: {
                return 2;
            }
            case 57: {
                return 8192;
            }
            case -4: {
                return 8;
            }
            case -3: {
                return 4;
            }
            case -2: {
                return 2;
            }
            case -1: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Reads an unsigned 16-bit count followed by that many UTF strings from /s.bin, then reads ten
     * rows of levelData for the current level starting at row worldIndex * 10 (level 2 reads rows
     * 20 to 29). Any exception is printed and swallowed, which can leave strings only partly
     * filled and the stream open.
     */
    private static void loadStrings() {
        try {
            final DataInputStream dataInputStream;
            strings = new String[(dataInputStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"))).readUnsignedShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            levelData[worldIndex] = Rand.readTable(worldIndex * 10, 10);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In training mode (trainingActive) the cursor moves to the script's cell in 8.8 fixed point. For
     * example curRow 2 and curCol 3 give x = (46 + 66) * 256, which is pixel 112, and y = (220 -
     * 66) * 256, which is pixel 154. A -1 in column 1 parks the cursor at -25600, pixel -100, instead.
     */
    private static void placeTrainingActors() {
        if (trainingActive) {
            if (GameCanvas.trainingScripts[GameCanvas.trainingStep][1] != -1) {
                TileSprite.curCol = GameCanvas.trainingScripts[GameCanvas.trainingStep][1];
                TileSprite.curRow = GameCanvas.trainingScripts[GameCanvas.trainingStep][2];
                TileSprite.cursorSprite.x = (23 * TileSprite.curRow + 66) * 256;
                TileSprite.cursorSprite.y = (220 - TileSprite.curCol * 22) * 256;
            }
            else {
                TileSprite.cursorSprite.x = -25600;
                TileSprite.cursorSprite.y = -25600;
            }
        }
        // A -1 in column 3 parks focusActor at -25600, which is -100 pixels in 8.8 fixed point,
        // instead of showing an animation.
        if (GameCanvas.trainingScripts[GameCanvas.trainingStep][3] != -1) {
            GameCanvas.focusActor.setAnimation(GameCanvas.trainingScripts[GameCanvas.trainingStep][3], false);
            GameCanvas.focusActor.x = GameCanvas.trainingScripts[GameCanvas.trainingStep][4] << 8;
            GameCanvas.focusActor.y = GameCanvas.trainingScripts[GameCanvas.trainingStep][5] << 8;
            return;
        }
        GameCanvas.focusActor.x = -25600;
        GameCanvas.focusActor.y = -25600;
    }
    
    // Runs one step of level loading and returns the current step.
    private int advanceLoading() {
        try {
            if (GameCanvas.loadingProgress <= 0) {
                GameCanvas.freeWorldImages();
                loadStrings();
                // Training is chosen for the first stage of the first level in mode 0, and always
                // in mode 2.
                if ((GameCanvas.worldIndex == 0 && GameCanvas.stageIndex == 0 && GameCanvas.gameMode == 0) || GameCanvas.gameMode == 2) {
                    GameCanvas.trainingActive = true;
                    GameCanvas.trainingStep = 0;
                    System.out.println("InitTraining");
                    loadStrings();
                    // The number of script rows comes from strings[40], so the strings must
                    // already be loaded; a non-numeric entry makes parseInt throw, which the
                    // outer catch logs.
                    GameCanvas.trainingScripts = Rand.readTable(41, Integer.parseInt(GameCanvas.strings[40]));
                    GameCanvas.trainingBoard = Rand.readTable(66, 9);
                }
                else {
                    GameCanvas.trainingActive = false;
                }
                GameCanvas.loadingProgress = 1;
            }
            else if (GameCanvas.loadingProgress < 2) {
                unloadLevel(true);
                System.out.println(new StringBuffer().append("LoadLevel;level === ").append(GameCanvas.worldIndex).toString());
                GameCanvas.loadingProgress = 2;
            }
            else if (GameCanvas.loadingProgress < 3) {
                GameCanvas.loadingProgress = 3;
            }
            else if (GameCanvas.loadingProgress < 3 + GameCanvas.frames.length) {
                final int n;
                if ((n = GameCanvas.loadingProgress - 3) != 6) {
                    loadSheet(n, true);
                }
                ++GameCanvas.loadingProgress;
            }
            else if (GameCanvas.loadingProgress < 68) {
                ++GameCanvas.loadingProgress;
            }
            else if (GameCanvas.loadingProgress == 68) {
                GameCanvas.loadingProgress = 69;
            }
            else if (GameCanvas.loadingProgress == 69) {
                GameCanvas.loadingProgress = 70;
            }
            else if (GameCanvas.loadingProgress == 70) {
                GameCanvas.loadingProgress = 71;
            }
            else if (GameCanvas.loadingProgress == 71) {
                GameCanvas.loadingProgress = 72;
            }
            else if (GameCanvas.loadingProgress == 72) {
                GameCanvas.loadingProgress = 73;
            }
            else if (GameCanvas.loadingProgress == 73) {
                GameCanvas.loadingProgress = 80;
            }
            else if (GameCanvas.loadingProgress == 80) {
                loadHudImages();
                GameCanvas.loadingProgress = 90;
            }
            else if (GameCanvas.loadingProgress == 90) {
                loadLevelImages(0);
                ++GameCanvas.loadingProgress;
            }
            else if (GameCanvas.loadingProgress < 99) {
                GameCanvas.redMagicAnim = -1;
                GameCanvas.whiteMagicAnim = -1;
                GameCanvas.yellowMagicAnim = -1;
                GameCanvas.blueMagicAnim = -1;
                GameCanvas.armedMagicColor = -1;
                GameCanvas.magicMatchColor = 0;
                itemStock = 2;
                TileSprite.tilesCleared = 0;
                TileSprite.maxCombo = 0;
                comboTotal = 0;
                TileSprite.comboPercent = 0;
                GameCanvas.clockFrozen = false;
                GameCanvas.levelClearSeconds = 0;
                if (GameCanvas.gameMode != 0) {
                    TileSprite.scoreBonus = 0;
                }
                // Only mode 0 carries savedScore into the score bonus; other modes start it at 0.
                if (GameCanvas.gameMode == 0) {
                    TileSprite.scoreBonus = GameCanvas.savedScore;
                }
                ++GameCanvas.loadingProgress;
            }
            else if (GameCanvas.loadingProgress == 99) {
                GameCanvas.shellByActorId = new short[0];
                resetAll();
                ++GameCanvas.loadingProgress;
            }
            else if (GameCanvas.loadingProgress == 100) {
                TileSprite.create(11, 0, 0, 0, false);
                GameCanvas.stopMusic();
                if (GameCanvas.musicOn) {
                    playMusic(1, -1);
                }
                if (GameCanvas.trainingActive) {
                    GameCanvas.timeMarkerOffsetX = -50;
                }
                else {
                    GameCanvas.timeMarkerOffsetX = 0;
                }
                GameCanvas.timeMarkerOffsetY = -10;
                // Modes other than 0 get a fixed 60-second timer. Mode 0 takes seconds from
                // levelData column 3, so 90 becomes 90000 ms.
                if (GameCanvas.gameMode != 0) {
                    GameCanvas.comboCount = 60;
                    GameCanvas.levelTimer.setDuration(60000L);
                    GameCanvas.levelTimer.start();
                    GameCanvas.playTimer.start();
                }
                else {
                    GameCanvas.levelTimer.setDuration(levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][3] * 1000);
                    GameCanvas.levelTimer.start();
                    GameCanvas.playTimer.start();
                }
                // Training starts with both timers running and scene 113; otherwise scene 10 opens
                // and play starts both timers counting.
                if (GameCanvas.trainingActive) {
                    GameCanvas.trainingStep = 0;
                    GameCanvas.focusActor = TileSprite.create(10, 0, -25600, -25600, false);
                    GameCanvas.focusActor.layer = 20;
                    GameCanvas.cursorStepAllowed = false;
                    placeTrainingActors();
                    setScene(113);
                }
                else {
                    setScene(10);
                    resumeClocks();
                }
                System.gc();
            }
        }
        catch (Exception ex) {
            logException("CGame LoadLevel", ex);
        }
        return GameCanvas.loadingProgress;
    }

    /**
     * Loads the images only while hudImages is null. The count comes from levelImageCounts[0] and
     * the paths are built as "/l0/l0_" + i + ".png", so i = 3 gives "/l0/l0_3.png". An IOException
     * stops the loop and leaves later entries null.
     */
    private static void loadLevelImages(final int levelId) {
        try {
            if (GameCanvas.hudImages == null) {
                GameCanvas.hudImages = new Image[GameCanvas.levelImageCounts[0]];
                for (int i = 0; i < GameCanvas.levelImageCounts[0]; ++i) {
                    GameCanvas.hudImages[i] = Image.createImage(new StringBuffer().append("/l").append(0).append("/l").append(0).append("_").append(i).append(".png").toString());
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the image array, so the next loadLevelImages call builds it again.
     */
    private static void releaseHudImages() {
        if (GameCanvas.hudImages != null) {
            for (int i = 0; i < GameCanvas.levelImageCounts[GameCanvas.worldIndex]; ++i) {
                GameCanvas.hudImages[i] = null;
            }
            GameCanvas.hudImages = null;
        }
    }

    /**
     * Each image loads only while its field is null, so calling again reloads just what is
     * missing. The Image.createImage calls throw and abort the rest of the list, while the
     * loadImage calls log the failure and leave that field null.
     */
    private static void loadHudImages() {
        try {
            if (GameCanvas.numberImage == null) {
                GameCanvas.numberImage = Image.createImage("/s_num.img");
            }
            if (GameCanvas.hintImage == null) {
                GameCanvas.hintImage = Image.createImage("/hint.img");
            }
            if (GameCanvas.helpHintImage == null) {
                GameCanvas.helpHintImage = Image.createImage("/helpHint.png");
            }
            if (GameCanvas.connectNumImage == null) {
                GameCanvas.connectNumImage = Image.createImage("/conNum.png");
            }
            if (GameCanvas.comboFlash == null) {
                GameCanvas.comboFlash = Image.createImage("/gameCon.png");
            }
            if (GameCanvas.coolImage == null) {
                GameCanvas.coolImage = Image.createImage("/cool.png");
            }
            if (GameCanvas.scoreAniImage == null) {
                GameCanvas.scoreAniImage = Image.createImage("/gameScoreANI.png");
            }
            if (GameCanvas.cycloneImage == null) {
                GameCanvas.cycloneImage = Image.createImage("/cyclone.png");
            }
            if (GameCanvas.cycloneBgImage == null) {
                GameCanvas.cycloneBgImage = Image.createImage("/cyclontANT.png");
            }
            if (GameCanvas.vineUpImage == null) {
                GameCanvas.vineUpImage = loadImage("/tengUpANT.png");
            }
            if (GameCanvas.timeImages == null) {
                (GameCanvas.timeImages = new Image[2])[0] = loadImage("/gameTime_0.png");
                GameCanvas.timeImages[1] = loadImage("/gameTime_1.png");
            }
            if (GameCanvas.flyingItemImages == null) {
                GameCanvas.flyingItemImages = new Image[3];
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.flyingItemImages[i] = loadImage(new StringBuffer().append("/keyEFC_").append(i).append(".png").toString());
                }
            }
            if (GameCanvas.pauseLabelImage == null) {
                GameCanvas.pauseLabelImage = loadImage("/op_pause.png");
            }
            if (GameCanvas.skipLabelImage == null) {
                GameCanvas.skipLabelImage = loadImage("/op_skip.png");
            }
            if (GameCanvas.replayLabelImage == null) {
                GameCanvas.replayLabelImage = loadImage("/op_replay.png");
            }
            if (GameCanvas.hintNumImage == null) {
                GameCanvas.hintNumImage = loadImage("/hintNum.png");
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops all level references, sets the camera and active index to -1 and empties the key
     * queue, actor pool and pan. It nulls every frame so loadSheet reloads them, and it keeps the
     * Slot objects but drops their data.
     */
    private static void unloadLevel(final boolean b) {
        GameCanvas.board = null;
        GameCanvas.shellByActorId = null;
        GameCanvas.actorStates = null;
        GameCanvas.tileData = null;
        GameCanvas.mapLayers = null;
        GameCanvas.mapData = null;
        GameCanvas.moveId = -1;
        GameCanvas.moveTick = -1;
        GameCanvas.activeIndex = -1;
        GameCanvas.activeFlag = false;
        resetKeyQueue();
        resetActorShells();
        GameCanvas.elapsedTicks = 0;
        GameCanvas.moveId = -1;
        GameCanvas.moveTick = -1;
        GameCanvas.activeIndex = -1;
        GameCanvas.activeEntity = null;
        GameCanvas.activeFlag = false;
        resetPan();
        // boardCells must already exist, because it is only zeroed here and never reallocated.
        GameCanvas.boardCells[0] = 0;
        GameCanvas.boardCells[1] = 0;
        GameCanvas.boardCells[2] = 0;
        GameCanvas.boardCells[3] = 0;
        System.gc();
        for (int i = 0; i < GameCanvas.frames.length; ++i) {
            GameCanvas.frames[i] = null;
        }
        for (int j = 0; j < GameCanvas.slots.length; ++j) {
            GameCanvas.slots[j].frameSet = null;
        }
        GameCanvas.dataBuffer = null;
        System.gc();
    }
    
    /**
     * Loads a frame only when its entry is empty, in the order load, setOrigin, decodeImage.
     */
    private static void loadSheet(final int index, final boolean b) {
        if (GameCanvas.frames[index] == null) {
            GameCanvas.frames[index] = new Stage();
            GameCanvas.frames[index].load(GameCanvas.sheetNames[index]);
            GameCanvas.frames[index].setOrigin(0, 0);
            GameCanvas.frames[index].decodeImage();
        }
    }
    
    /**
     * Joins count bytes in big-endian order starting at offset. Bytes {0x01, 0x02} with count 2
     * give 258; with more than four bytes the earliest ones are shifted out.
     */
    static int bytesToInt(final byte[] data, final int offset, final int count) {
        int value = 0;
        for (int i = 0; i < count; ++i) {
            value = (value << 8 | (data[offset + i] & 0xFF));
        }
        return value;
    }
    
    /**
     * The high byte keeps its sign and the low byte is masked, so 0xFF and 0x80 give -128.
     */
    static short toShort(final byte high, final byte low) {
        return (short)((high << 8) | (low & 0xFF));
    }
    
    /**
     * Sets the level as step * 20, so step 5 gives 100; VolumeControl clamps values outside 0 to
     * 100.
     */
    private static void setVolume(final int step) {
        ((VolumeControl)GameCanvas.midiPlayer.getControl("VolumeControl")).setLevel(step * 20);
    }
    
    /**
     * Nothing happens when music is off or track is negative, and asking for the track already playing
     * keeps it running. Otherwise the old player is closed, then a new one is realized,
     * prefetched, set to loop forever (-1) and started. Exceptions are printed, and a track that
     * failed to start is not kept as the one playing.
     */
    private static void playMusic(final int track, final int level) {
        if (GameCanvas.musicOn && track >= 0) {
            try {
                if (GameCanvas.currentMidi == track) {
                    return;
                }
                stopMusic();
                GameCanvas.currentMidi = track;
                final String string = new StringBuffer().append(GameCanvas.midiNames[track]).append(".mid").toString();
                (GameCanvas.midiPlayer = Manager.createPlayer(""
                        .getClass().getResourceAsStream(string), "audio/midi")).realize();
                GameCanvas.midiPlayer.prefetch();
                GameCanvas.currentMidi = track;
                final int volume = GameCanvas.musicVolume;
                setVolume(volume);
                GameCanvas.midiPlayer.setLoopCount(-1);
                GameCanvas.midiPlayer.start();
                setVolume(volume);
            }
            catch (Exception ex) {
                GameCanvas.currentMidi = -1;
                System.out.println(new StringBuffer().append("playsound=").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * currentMidi is cleared even when no player exists, so the next playMusic call always loads
     * its track. Exceptions from stop or close are ignored.
     */
    public static void stopMusic() {
        GameCanvas.currentMidi = -1;
        try {
            if (GameCanvas.midiPlayer == null) {
                return;
            }
            GameCanvas.midiPlayer.stop();
            GameCanvas.midiPlayer.close();
            GameCanvas.midiPlayer = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Any failure is passed to rethrow and its result is thrown.
     */
    static byte readSignedByte(final DataInputStream dataInputStream) {
        try {
            return dataInputStream.readByte();
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    static byte readByte(final DataInputStream dataInputStream) {
        try {
            return dataInputStream.readByte();
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Reads two bytes big-endian as 0 to 65535, so 0x12 and 0x34 give 4660.
     */
    static int readUnsignedShort(final DataInputStream dataInputStream) {
        try {
            return ((dataInputStream.readByte() & 0xFF) << 8) | (dataInputStream.readByte() & 0xFF);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * The first byte is sign-extended, so the result is signed.
     */
    static short readShort(final DataInputStream dataInputStream) {
        try {
            return (short)((dataInputStream.readByte() << 8) | (dataInputStream.readByte() & 0xFF));
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Four bytes in big-endian order, the first being the most significant.
     */
    static int readInt(final DataInputStream dataInputStream) {
        try {
            return ((dataInputStream.readByte() & 0xFF) << 24) | ((dataInputStream.readByte() & 0xFF) << 16)
                    | ((dataInputStream.readByte() & 0xFF) << 8) | (dataInputStream.readByte() & 0xFF);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Returns -1 for a null buffer, for a length longer than the buffer or on any read error;
     * otherwise it returns the number of bytes read. The bytes always go to the start of the
     * buffer: offset is not used.
     */
    static int readBytes(final DataInputStream dataInputStream, final byte[] buffer, final int offset, final int length) {
        if (buffer == null) {
            return -1;
        }
        if (length > buffer.length) {
            return -1;
        }
        int read = 0;
        for (; read < length; ++read) {
            try {
                buffer[read] = dataInputStream.readByte();
            }
            catch (Exception ex) {
                return -1;
            }
        }
        return read;
    }
    
    /**
     * Draws with anchor 20, which is Graphics.TOP | Graphics.LEFT, whatever anchor is given.
     * Exceptions from drawRegion, such as a region outside the image, are swallowed.
     */
    public static void drawImageRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        try {
            GameCanvas.screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Shows the label in red (0xFF0000) at (10, 10) and the exception text at (0, 50), and also
     * prints both.
     */
    private static void logException(final String context, final Exception ex) {
        GameCanvas.screenGraphics.setColor(16711680);
        GameCanvas.screenGraphics.drawString(context, 10, 10, 20);
        GameCanvas.screenGraphics.drawString(ex.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(context).toString());
        ex.printStackTrace();
    }
    
    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    private static Image loadImage(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception ex) {
            logException(new StringBuffer().append("CGame createImage=").append(path).toString(), ex);
        }
        return image;
    }

    /**
     * Restores the clip to the full 240x320 screen.
     */
    private static void resetClip() {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws when the actor at board cell (line, column) has animId equal to level << 5 or (level << 5) +
     * 15; for level 2 that is 64 or 79. The image is a strip of three equal frames, and frame
     * helpFrame is drawn at pixel x = ((x + 11) >> 8) + 15 and y = y >> 8. helpFrame then advances
     * and wraps from 2 to 0.
     */
    private static void drawHelpHint(final int line, final int column) {
        if (TileSprite.board[line][column] != -1 && TileSprite.board[line][column] != -2 && GameCanvas.actors[TileSprite.board[line][column]] != null && (GameCanvas.actors[TileSprite.board[line][column]].animId == GameCanvas.actors[TileSprite.board[line][column]].color << 5 || GameCanvas.actors[TileSprite.board[line][column]].animId == (GameCanvas.actors[TileSprite.board[line][column]].color << 5) + 15)) {
            GameCanvas.screenGraphics.drawRegion(GameCanvas.helpHintImage, 0 + GameCanvas.helpFrame * (GameCanvas.helpHintImage.getWidth() / 3), 0, GameCanvas.helpHintImage.getWidth() / 3, GameCanvas.helpHintImage.getHeight(), 0, (GameCanvas.actors[TileSprite.board[line][column]].x + 11 >> 8) + 15, GameCanvas.actors[TileSprite.board[line][column]].y >> 8, 0);
            GameCanvas.helpFrame = (byte)((++GameCanvas.helpFrame > 2) ? 0 : GameCanvas.helpFrame);
        }
    }


	// Checks each cell against fixed three-tile patterns of one level and passes every matching anchor cell to drawHelpHint.
	private static void drawMoveHints() {
		int b;
		// First pattern: anchor (a,b) against (a+1,b+1) plus either (a+2,b+1) or (a+1,b+2). The
		// limits a<7 and b<5 keep a+2 ≤ 8 and b+2 ≤ 6 on the board; e.g. anchor (0,0) with
		// same-colour tiles at (1,1) and (2,1) is reported.
		for (int a = 0; a < 7; a++) {
			for (b = 0; b < 5; b++) {
				// The -1 and -2 tests come first in the && chain, so short-circuit evaluation
				// stops before any actors[...] lookup when a cell holds a marker instead of an
				// index.
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 2][b + 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b + 2] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && (TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 2][b + 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b + 2] != -1 && TileSprite.board[a + 1][b + 1] != -2
						&& TileSprite.board[a + 2][b + 1] != -2 && TileSprite.board[a + 1][b + 1] != -2 && TileSprite.board[a + 1][b + 2] != -2
						&& (actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 2][b + 1]].color
						|| actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b + 2]].color))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Same two-cell test mirrored upward to rows a-1 and a-2, which is why a counts down from
		// 8 and stops at 2.
		for (int a = 8; a >= 2; a--) {
			for (b = 0; b < 5; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 2][b + 1] != -1
						&& TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 1][b + 2] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && (TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 2][b + 1] != -1
						&& TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 1][b + 2] != -1 && TileSprite.board[a - 1][b + 1] != -2
						&& TileSprite.board[a - 2][b + 1] != -2 && TileSprite.board[a - 1][b + 1] != -2 && TileSprite.board[a - 1][b + 2] != -2
						&& (actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 2][b + 1]].color
						|| actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b + 2]].color))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Mirrored leftward to columns b-1 and b-2, so b runs from 6 down to 2.
		for (int a = 0; a < 7; a++) {
			for (b = 6; b >= 2; b--) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a + 2][b - 1] != -1
						&& TileSprite.board[a + 1][b - 2] != -1 && TileSprite.board[a + 1][b - 2] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && (TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a + 2][b - 1] != -1
						&& TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a + 1][b - 2] != -1 && TileSprite.board[a + 1][b - 1] != -2
						&& TileSprite.board[a + 2][b - 1] != -2 && TileSprite.board[a + 1][b - 1] != -2 && TileSprite.board[a + 1][b - 2] != -2
						&& (actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b - 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 2][b - 1]].color
						|| actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b - 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b - 2]].color))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Both mirrors at once: rows and columns decrease from the anchor.
		for (int a = 8; a >= 2; a--) {
			for (b = 6; b >= 2; b--) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a - 2][b - 1] != -1
						&& TileSprite.board[a - 1][b - 2] != -1 && TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && (TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a - 2][b - 1] != -1
						&& TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a - 1][b - 2] != -1 && TileSprite.board[a - 1][b - 1] != -2
						&& TileSprite.board[a - 2][b - 1] != -2 && TileSprite.board[a - 1][b - 1] != -2 && TileSprite.board[a - 1][b - 2] != -2
						&& (actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b - 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 2][b - 1]].color
						|| actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b - 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b - 2]].color))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Gap pattern: anchor plus same-colour tiles at distance 2 and 3 along its row (b+2, b+3)
		// or its column (a+2, a+3); the limits a<6 and b<4 keep a+3 ≤ 8 and b+3 ≤ 6.
		for (int a = 0; a < 6; a++) {
			for (b = 0; b < 4; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a][b + 2] != -1 && TileSprite.board[a + 2][b] != -1 && TileSprite.board[a][b + 3] != -1
						&& TileSprite.board[a + 3][b] != -1 && TileSprite.board[a][b] != -1 && TileSprite.board[a][b] != -2 && (TileSprite.board[a][b + 2] != -1
						&& TileSprite.board[a][b + 3] != -1 && TileSprite.board[a + 2][b] != -1 && TileSprite.board[a + 3][b] != -1
						&& TileSprite.board[a][b + 2] != -2 && TileSprite.board[a][b + 3] != -2 && TileSprite.board[a + 2][b] != -2
						&& TileSprite.board[a + 3][b] != -2 && (actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a][b + 2]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a][b + 3]].color
						|| actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 2][b]].color && actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 3][b]].color))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Gap pattern toward lower indices; a and b stop at 3 so a-3 and b-3 stay at 0 or above.
		for (int a = 8; a >= 3; a--) {
			for (b = 6; b >= 3; b--) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a][b - 2] != -1 && TileSprite.board[a][b - 3] != -1 && TileSprite.board[a - 3][b] != -1
						&& TileSprite.board[a - 2][b] != -1 && TileSprite.board[a][b] != -1 && TileSprite.board[a][b] != -2 && (TileSprite.board[a][b - 2] != -1
						&& TileSprite.board[a][b - 3] != -1 && TileSprite.board[a - 2][b] != -1 && TileSprite.board[a - 3][b] != -1
						&& TileSprite.board[a][b - 2] != -2 && TileSprite.board[a][b - 3] != -2 && TileSprite.board[a - 2][b] != -2
						&& TileSprite.board[a - 3][b] != -2 && (actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a][b - 2]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a][b - 3]].color
						|| actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 2][b]].color && actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 3][b]].color))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Anchor with same-colour tiles diagonally on both sides in the next row, at (a+1,b-1) and
		// (a+1,b+1); b stays in 1..5 so both columns exist.
		for (int a = 1; a < 8; a++) {
			for (b = 1; b < 6; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b - 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b - 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -2 && TileSprite.board[a + 1][b - 1] != -2
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b - 1]].color) {
					drawHelpHint(a, b);
				}
			}
		}
		// Anchor with tiles at (a-1,b-1) and (a+1,b-1) in the column to its left; a stays in 1..7
		// so both rows exist, and b stops at 1.
		for (int a = 1; a < 8; a++) {
			for (b = 6; b > 0; b--) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a - 1][b - 1] != -1
						&& TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a - 1][b - 1] != -1
						&& TileSprite.board[a + 1][b - 1] != -2 && TileSprite.board[a - 1][b - 1] != -2
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b - 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b - 1]].color) {
					drawHelpHint(a, b);
				}
			}
		}
		// Anchor with tiles at (a-1,b-1) and (a-1,b+1) in the row above.
		for (int a = 7; a > 0; a--) {
			for (b = 5; b > 0; b--) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 1][b - 1] != -1
						&& TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a - 1][b - 1] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 1][b - 1] != -1
						&& TileSprite.board[a - 1][b + 1] != -2 && TileSprite.board[a - 1][b - 1] != -2
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b - 1]].color) {
					drawHelpHint(a, b);
				}
			}
		}
		// Anchor with tiles at (a-1,b+1) and (a+1,b+1) in the column to its right.
		for (int a = 7; a > 0; a--) {
			for (b = 1; b < 6; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b + 1] != -1
						&& TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a - 1][b + 1] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a - 1][b + 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -2 && TileSprite.board[a - 1][b + 1] != -2
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a + 1][b + 1]].color
						&& actors[TileSprite.board[a][b]].color == actors[TileSprite.board[a - 1][b + 1]].color) {
					drawHelpHint(a, b);
				}
			}
		}
	}

	/**
	 * Clears tiles of one randomly chosen level, scanning each row in turn. Each matching tile
	 * that is not in state 5 goes through createCombo, recordCombo and markMerging, and type sets
	 * how many tiles one call may clear before it returns.
	 */
	public static void clearRandomColor(int type) {
		int a, b;
		// d is compared against the actors' level, so every tile cleared by one call shares that
		// level.
		int d = Rand.range(0, 4);

		for (a = 0; a < 9; a++) {
			for (b = 0; b < 7; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a][b] != -2) {
					switch (type) {
					case 0:
						if ((TileSprite.board[a][b] != -1) && (TileSprite.board[a][b] != -2) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -1) && (TileSprite.board[a][b] != -2)
								&& (actors[TileSprite.board[a][b]].color != -1) && (actors[TileSprite.board[a][b]].color == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							// Only awakened tiles raise awakenedCleared, and only while it is below the
							// stage cap; with a cap of 4 and awakenedCleared already 4, nothing is
							// added.
							if ((actors[TileSprite.board[a][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
								TileSprite.awakenedCleared++;
							}

							// Trace from lightningClearCount 0: hits 1 and 2 raise it to 1 and 2, and hit 3
							// finds it not below 2, resets it and returns, so type 0 clears at
							// most 3 tiles. If the scan ends first, lightningClearCount is not reset and
							// the next call starts from its value.
							if (lightningClearCount < 2) {
								lightningClearCount++;
							} else {
								lightningClearCount = 0;
								return;
							}
						}
						break;
					case 1:

						if ((TileSprite.board[a][b] != -1) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -1) && (TileSprite.board[a][b] != -2) && (actors[TileSprite.board[a][b]].color != -1)
								&& (actors[TileSprite.board[a][b]].color == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							if ((actors[TileSprite.board[a][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
								TileSprite.awakenedCleared++;
							}

							// Limit 4 here, so up to five tiles per call when lightningClearCount starts at
							// 0.
							if (lightningClearCount < 4) {
								lightningClearCount++;
							} else {
								lightningClearCount = 0;
								return;
							}
						}
						break;
					case 2:

						if ((TileSprite.board[a][b] != -1) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].color != -1)
								&& (actors[TileSprite.board[a][b]].color == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							if ((actors[TileSprite.board[a][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
								TileSprite.awakenedCleared++;
							}

							// Limit 6: up to seven tiles per call from a zero count.
							if (lightningClearCount < 6) {
								lightningClearCount++;
							} else {
								lightningClearCount = 0;
								return;
							}
						}
						break;
					case 3:

						if ((TileSprite.board[a][b] != -1) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].color != -1)
								&& (actors[TileSprite.board[a][b]].color == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							if ((actors[TileSprite.board[a][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
								TileSprite.awakenedCleared++;
							}

							// Limit 8: up to nine tiles per call from a zero count.
							if (lightningClearCount < 8) {
								lightningClearCount++;
							} else {
								lightningClearCount = 0;
								return;
							}
						}
						break;
					}
				}
			}
		}

	}

	/**
	 * Clears tiles along a row, a column or both, depending on orient. Each live tile is recorded
	 * as a combo and marked merging, and selected ones raise comboCount up to the stage cap.
	 */
	public static void explodeLine(int row, int col, int orient) {
		switch (orient) {
		case 0:
			// orient 0 uses col as a count, not a position: col 3 clears columns 0, 1 and 2 of the
			// row, and col 0 clears nothing.
			for (int b = 0; b < col; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].color != -1)) {
					if ((actors[TileSprite.board[row][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
						TileSprite.awakenedCleared++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}
			break;
		case 1:
			// orient 1 covers the whole row, all 7 columns.
			for (int b = 0; b < 7; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].color != -1)) {
					if ((actors[TileSprite.board[row][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
						TileSprite.awakenedCleared++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}
			break;
		case 2:
			for (int b = 0; b < 7; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].color != -1)) {
					if ((actors[TileSprite.board[row][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
						TileSprite.awakenedCleared++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}

			// The column pass runs below the crossing cell, which the row pass took, down to the
			// last row 8; for example, row 6 covers rows 7 and 8 of column col.
			for (int b = row + 1; b < 9; b++) {
				if ((TileSprite.board[b][col] != -2) && (TileSprite.board[b][col] != -1) && (actors[TileSprite.board[b][col]].color != -1)) {
					if ((actors[TileSprite.board[b][col]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
						TileSprite.awakenedCleared++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[b][col]].markMerging(actors[TileSprite.board[b][col]]);
				}
			}
			break;
		case 3:
			for (int b = 0; b < 7; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].color != -1)) {
					if ((actors[TileSprite.board[row][b]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
						TileSprite.awakenedCleared++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}

			// orient 3 covers the full column, rows 0 to 8, in addition to the full row; the crossing
			// cell was taken by the row pass.
			for (int b = 0; b < 9; b++) {
				if ((b != row) && (TileSprite.board[b][col] != -2) && (TileSprite.board[b][col] != -1) && (actors[TileSprite.board[b][col]].color != -1)) {
					if ((actors[TileSprite.board[b][col]].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
						TileSprite.awakenedCleared++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[b][col]].markMerging(actors[TileSprite.board[b][col]]);
				}
			}
			break;
		}
	}

	/**
	 * Clears awakened tiles in state 0 in row-major order and calls TileSprite.spawnAt(1, a, b) on
	 * each. Unlike the other methods, every cleared tile here raises comboCount, not only up to
	 * the cap.
	 */
	public static void explodeSpecial(int extra) {
		for (int a = 0; a < 9; a++) {
			for (int b = 0; b < 7; b++) {
				// In gameMode 0 a tile is taken only while comboCount is below the stage cap, so
				// the count can reach the cap but no further tile is taken; gameMode 1 ignores the
				// cap.
				if ((TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].awakened) && (actors[TileSprite.board[a][b]].hasState(0))
						&& (actors[TileSprite.board[a][b]].color != -1) && (((gameMode == 0) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) || (gameMode == 1))) {
					TileSprite.recordCombo();
					actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
					TileSprite.spawnAt(1, a, b);
					TileSprite.awakenedCleared++;

					// Trace with extra 0 and yellowClearCount 0: the first and second tiles leave
					// yellowClearCount at 1 and 2, and the third finds 2 ≥ 2, resets it and returns.
					// One call therefore clears at most extra + 3 tiles, and the check comes after
					// the tile is already cleared.
					if (yellowClearCount >= extra + 2) {
						yellowClearCount = 0;
						return;
					}

					yellowClearCount++;
				}
			}
		}
	}

	/**
	 * Makes extra + 2 random tries to turn an interior tile into a selected one. Afterwards it
	 * calls TileSprite.spawnAt(0, 4, 3), the centre cell of the 9x7 board.
	 */
	public static void sprinkleSpecials(int extra) {
		for (int i = 0; i < extra + 2; i++) {
			// Rows and columns start at 1, so cells in row 0 and column 0 are never picked.
			// Repeated picks or picks of empty cells are wasted, so fewer than extra + 2 tiles may
			// change.
			int a = Rand.range(1, 8);
			int b = Rand.range(1, 6);

			// Tiles that are already selected or have animId 192 are left alone, so a try never
			// marks the same tile twice.
			if ((TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].color != -1) && (!actors[TileSprite.board[a][b]].awakened)
					&& (actors[TileSprite.board[a][b]].animId != 192)) {
				short s = TileSprite.board[a][b];
				actors[s].awakened = true;
				// The animation id puts the level above the low five bits: level 2 gives (2 << 5)
				// + 15 = 79. The selected flag set just above is what the comboCount checks in the
				// other methods read.
				actors[s].animId = (actors[s].color << 5) + 15;
			}
		}

		TileSprite.spawnAt(0, 4, 3);
	}

	/**
	 * Single-tile form of the per-cell step used above. It skips the -2 and -1 markers and level
	 * -1, counts a selected tile toward comboCount under the stage cap, then records the combo and
	 * marks the tile merging. Because it takes a board value, explodeArea can pass any neighbour
	 * without checking it first.
	 */
	private static void triggerTile(int idx) {
		if ((idx != -2) && (idx != -1) && (actors[idx].color != -1)) {
			if ((actors[idx].awakened) && (TileSprite.awakenedCleared < levelData[worldIndex][stageIndex][1])) {
				TileSprite.awakenedCleared++;
			}

			TileSprite.recordCombo();
			actors[idx].markMerging(actors[idx]);
		}
	}

	// Picks a random cell and triggers the tiles around it; a higher type reaches more neighbours.
	public static void explodeArea(int type) {
		// Row and column start at 1, so the one-step neighbours used in cases 0 and 1 have a row
		// and column at 0 or above; cases 2 and 3 reach two steps, so their centre stays two
		// cells from every edge.
		blastRow = type < 2 ? Rand.range(1, 7) : Rand.range(2, 6);
		blastCol = type < 2 ? Rand.range(1, 5) : Rand.range(2, 4);

		// blastTile takes the centre's board value, so a marker there triggers nothing; when the
		// centre holds a live tile, spawnAt(4, ...) is called on that cell.
		blastTile = TileSprite.board[blastRow][blastCol];
		if (TileSprite.board[blastRow][blastCol] != -1 && TileSprite.board[blastRow][blastCol] != -2 && TileSprite.board[blastRow][blastCol] != -1
				&& (actors[TileSprite.board[blastRow][blastCol]].color != -1)) {
			TileSprite.spawnAt(4, blastRow, blastCol);
		}

		switch (type) {
		// Case 0 covers the centre plus its four orthogonal neighbours, a plus shape of 5 cells.
		case 0:
			triggerTile(blastTile);
			// Each call first stores the neighbour's board value in blastTile, so after the
			// switch blastTile holds the last cell visited; marker values are filtered out by
			// triggerTile.
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol + 1]);
			break;

		// Case 1 adds the four diagonals, making a full 3x3 block of 9 cells.
		case 1:
			triggerTile(blastTile);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol - 1]);
			break;

		// Case 2 adds the cells two steps away in each straight direction, 13 cells in all.
		case 2:
			triggerTile(blastTile);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 2][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow - 2][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol + 2]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol - 2]);
			break;

		// Case 3 adds the eight cells a knight's move away, filling a 5x5 block without its
		// corners: 25 − 4 = 21 cells.
		case 3:
			triggerTile(blastTile);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 2][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow - 2][blastCol]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol + 2]);
			triggerTile(blastTile = TileSprite.board[blastRow][blastCol - 2]);
			triggerTile(blastTile = TileSprite.board[blastRow - 2][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 2][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol + 2]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol + 2]);
			triggerTile(blastTile = TileSprite.board[blastRow + 2][blastCol + 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 2][blastCol - 1]);
			triggerTile(blastTile = TileSprite.board[blastRow + 1][blastCol - 2]);
			triggerTile(blastTile = TileSprite.board[blastRow - 1][blastCol - 2]);
			break;
		}
	}
}
