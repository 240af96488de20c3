/*
 * Keeps one shared, static state for the game canvas: resource name tables, animation offset
 * tables, timers, fonts and text tables, all filled by the static initializer when the class
 * loads. It also manages a fixed pool of 100 TileSprite shells held in two doubly linked lists,
 * threaded through the parallel short arrays nextShell and prevShell. The free list starts at
 * freeHead and the active list at activeHead. initActorShells must run before activateActor or
 * deactivateActor. Activation pops the free head and pushes it onto the active head, and
 * deactivation unlinks any active shell and pushes it back onto the free head.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Almost every field is static, so all instances share one copy. Only key handling, credits,
 * about, options, paint count, map cursor and top list are kept per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean debugMode;
    private static String[] gliNames;
    /**
     * Assigned once in the static initializer from the length of gliNames (11 names), and frames
     * is sized from it, so each name has one Stage slot.
     */
    static final int MAX_CHUNK;
    public static Stage[] frames;
    static SpriteLayer[] layers;
    static byte[] tileData;
    private static int tileCount;
    /**
     * Fixed pool of 100 shells indexed by shell id. Slots are reused, never reallocated, after
     * initActorShells.
     */
    static TileSprite[] actorShells;
    /**
     * nextShell and prevShell hold the links of whichever list a shell is on, free or active, with
     * -1 marking the end of a list.
     */
    private static short[] nextShell;
    private static short[] prevShell;
    /**
     * -1 when no shell is active; deactivateActor moves it to the successor when the head shell is
     * unlinked.
     */
    private static int activeHead;
    /**
     * -1 when every shell is in use, which makes activateActor return null.
     */
    private static int freeHead;
    private static short[] shellOrder;
    private static int shellCursor;
    /**
     * Per-shell negative id handed to actors activated without a real id. It starts at -i-64 and
     * drops by 64 on each release, so shell 3 issues -67, then -131.
     */
    private static int[] tempActorIds;
    /**
     * Incremented in activateActor and decremented in deactivateActor, so it equals the length of
     * the active list.
     */
    private static int activeActorCount;
    static int frameTick;
    private static short[] mapTiles;
    private static byte[] mapFlags;
    private static short[][] mapLayers;
    static byte[][][] levelGrids;
    static int mapWidth;
    static int mapHeight;
    static int tileSize;
    private static int scrollOffset;
    private static TileSprite cursorActor;
    private static boolean cursorVisible;
    static byte pickedColor;
    static byte pickedRow;
    static byte pickedCol;
    static byte pickedType;
    static int selectedActor;
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    private static short[] boardCells;
    static int[] gridOrigin;
    /**
     * Maps a nonnegative actor id to its shell id; deactivateActor writes -1 there. activateActor
     * reads it to refuse activating an already mapped actor unless forced.
     */
    private static short[] shellByActorId;
    private static int loadStep;
    private static int lastLevel;
    private static boolean introPlaying;
    static boolean needRepaint;
    private static long lastFrameTime;
    private static boolean loaded;
    private static Image loadingImage;
    private static int[] comboLimits;
    static int stageIndex;
    private static boolean stageCleared;
    static int gameState;
    static final short[][][] stageRects;
    private static Image bgImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image frameImage;
    private static Image logoImage;
    private static Image arrowImage;
    private static Image softkeyImage;
    private static Image digitImage;
    private static Image barImage;
    private static Image iconImage;
    private static Image panelImage;
    private static Image cursorImage;
    private static String[] menuLabels;
    static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuIndex;
    private static int menuOffset;
    static boolean paused;
    private static boolean firstRun;
    private static long startTime;
    private static int elapsedSeconds;
    static boolean gameOver;
    private static int levelNumber;
    private static int roundNumber;
    private static int roundScore;
    private static boolean timeUp;
    private static long pauseStart;
    private static long pausedTime;
    private static long lastTick;
    private static boolean tickFlag;
    private static int[] stageScores;
    private static int scoreTotal;
    static int score;
    static Timer playTimer;
    private static int slideX;
    private static int slideStep;
    private static int[] shakeOffsets;
    private static int shakeIndex;
    private static int shakeX;
    private static int shakeY;
    private static int fadeSteps;
    private static int fadeDelay;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean fadeDone;
    private int keyCode;
    private static int wobbleIndex;
    private static int[] wobbleOffsets;
    private static int wobbleX;
    private static int wobbleY;
    private static long wobbleTime;
    private static boolean wobbleOn;
    private static long blinkTime;
    private static int blinkFrame;
    static Timer stepTimer;
    private static Image timeBarImage;
    private static Image timeFillImage;
    private static Image scoreBarImage;
    private static Image levelBarImage;
    private static int bgFrame;
    private static int fgFrame;
    private static int floatY;
    private static int floatStep;
    private static int[] riseOffsets;
    private static int[] fallOffsets;
    private static boolean floatOn;
    private static int cloudX;
    private static int cloudSpeed;
    private static TileSprite heldActor;
    private static int heldFrame;
    private static Image toolImage;
    private static Image toolFrameImage;
    private static Image lightningImage;
    private static Image crossImage;
    private static Image eyeImage;
    private static Image clockImage;
    private static Image blueImage;
    private static Image redImage;
    private static Image whiteImage;
    private static Image yellowImage;
    private static Image itemBoxImage;
    private static Image itemLevelImage;
    private static Image itemCursorImage;
    private static boolean toolActive;
    private static boolean toolReady;
    private static long toolTime;
    private static boolean toolUsed;
    private static TileSprite lightningActor;
    private static TileSprite crossActor;
    private static TileSprite eyeActor;
    private static TileSprite clockActor;
    private static TileSprite blueActor;
    private static TileSprite redActor;
    private static TileSprite whiteActor;
    private static TileSprite yellowActor;
    private static TileSprite upgradeActor;
    private static boolean[] toolFlags;
    private static byte toolIndex;
    private static short bannerX;
    private static boolean bannerShown;
    private static byte bannerSpeed;
    private static boolean popupShown;
    private static short popupY;
    private static boolean popupClosing;
    private static byte popupSpeed;
    private static boolean upgradeShown;
    private static byte[] toolLevels;
    private static byte upgradeChoice;
    private static boolean upgradeDone;
    private boolean keyHeld;
    private byte lastKey;
    private byte repeatKey;
    private boolean repeating;
    private int repeatCount;
    private static String[] creditLines;
    private static int creditIndex;
    private short creditY;
    private static short creditStartY;
    private byte aboutPage;
    private boolean aboutShown;
    private byte aboutIndex;
    private byte aboutCount;
    private static int[] optionValues;
    private int[] keyStates;
    private static int optionIndex;
    static int canvasWidth;
    private static int optionCursor;
    static Graphics graphics;
    private int paintCount;
    static int canvasHeight;
    private static boolean helpOpen;
    static int centerX;
    private static Image helpBgImage;
    private static Image helpArrowImage;
    private static Image helpTitleImage;
    private static Image helpPageImage;
    private static Image[] helpIcons;
    private static Image[] helpFrames;
    private static String[] helpLines;
    private static int helpPage;
    private static String[] helpText;
    private static int helpScroll;
    private static int helpLineCount;
    private static int helpTop;
    private static int helpHeight;
    private static int helpBottom;
    static int centerY;
    private int mapCursor;
    private int[][] mapNodes;
    private int mapNodeX;
    private int mapNodeY;
    private boolean mapMoving;
    private static int worldIndex;
    private static String worldMapTitle;
    private static String[] worldNames;
    private static int worldCount;
    private static int worldSelected;
    private static int worldScroll;
    private static int worldX;
    private static int worldY;
    private static int worldFrame;
    private static String recordStoreName;
    private int[][] topList;
    private static int topIndex;
    private static boolean recordLoaded;
    private static int recordRank;
    private static int recordScore;
    private static int[] pendingScores;
    private boolean nameEntry;
    private static long hintTime;
    private static boolean hintShown;
    private static int hintDelay;
    private static long idleTime;
    private static boolean idleHint;
    private static Image[] numberImages;
    private static Image[] smallNumberImages;
    private static Image fontImage;
    private static Font smallFont;
    private static int lineHeight;
    private static boolean soundOn;
    private static byte[] settings;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogIndex;
    private static int dialogCount;
    private static int[] dialogResults;
    private static int vibrateTime;
    private static int vibrateLevel;
    private static boolean vibrateOn;
    public static String[] texts;
    private static byte[] textData;
    static boolean textsLoaded;
    private static short[][] textOffsets;
    static int textCount;
    static boolean levelLoaded;
    private static TileSprite focusActor;
    static short[][] actionTable;
    private static Image[] hudImages;
    private static int[] levelImageCounts;
    static int levelIndex;
    private static Image numberImage;
    private static Image hintImage;
    private static Image helpHintImage;
    private static Image connectNumImage;
    private static Image gameConImage;
    private static Image coolImage;
    private static Image scoreAniImage;
    private static Image clearImage;
    private static Image clearBgImage;
    static Image backdropImg;
    private static Image[] timeImages;
    private static Image[] keyImages;
    private static Image overlayA;
    private static Image overlayB;
    private static Image overlayC;
    private static Image hintNumImage;
    static boolean clickPending;
    private int animFrame;
    private static int displayLevel;
    private static int displayRound;
    private static DataInputStream resourceStream;
    private static int currentMidi;
    private static Player midiPlayer;
    private static String[] midiNames;
    private static int exitMode;
    private static int attackLevel;
    static int rewardCount;
    static int bombs;
    private static int hitCount;
    static int coins;
    static int clearLevel;
    static int shields;
    static int arrows;
    private static int[] inventory;
    static int moveCounter;
    static long totalTime;
    private static byte helpFrame;
    static boolean levelStarted;
    private static long sfxTime;
    private static int slotX;
    private static int slotY;
    private static int slotCount;
    private static boolean slotLocked;
    private static byte slotState;
    private static int nextSlot;
    private static int chainIndex;
    private static int cursorIndex;
    private static int cursorRow2;
    private static int cursorCol2;
    static int extraLives;
    private static int hintX;
    private static int hintY;
    static boolean bonusShown;
    static int comboTotal;
    private static int lastComboRow;
    static boolean comboActive;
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
        // Chained assignment: the name table is built, its length is stored in MAX_CHUNK, and
        // frames gets that many Stage slots in one step.
        frames = new Stage[MAX_CHUNK = (gliNames = new String[]{"boxes.img", "select_rect.img", "toolsbox.img", "teng.img", "sprite.img",
                "spriteEFC.img", "hua.img", "loadingStr.img", "spite_C.img", "spite_G.img", "kuang.img"}).length];
        frameTick = 0;
        // The picked values and selectedActor all start at -1, which is below any valid array
        // index.
        pickedColor = -1;
        pickedRow = -1;
        pickedCol = -1;
        pickedType = -1;
        selectedActor = -1;
        boardCells = new short[4];
        lastLevel = -1;
        introPlaying = true;
        Runtime.getRuntime();
        loaded = false;
        // Four entries of 10, one per slot of a four-element table, matching the four-element
        // boardCells and stageRects outer dimension.
        comboLimits = new int[]{10, 10, 10, 10};
        stageIndex = 0;
        // stageRects is final, so this is its only assignment: 4 by 10 rectangles of four shorts
        // each, all zero until written.
        stageRects = new short[4][10][4];
        menuX = 42;
        menuY = 21;
        menuOffset = -10;
        paused = false;
        firstRun = true;
        // Captured when the class loads, not when a game starts, so any elapsed time measured from
        // it includes load time until it is reassigned.
        startTime = System.currentTimeMillis();
        levelNumber = 1;
        roundNumber = 1;
        stageScores = new int[5];
        // playTimer and stepTimer are created here with 3600000 and 0 as their constructor
        // arguments; both are static, so every use shares the same Timer instances.
        playTimer = new Timer(3600000L);
        // slideX starts at -320 while bannerX starts at +320, so the two slide values begin at
        // opposite offsets of the same size.
        slideX = -320;
        // Shake offsets run 0, 8, -8, 4, -4, 0: alternating in sign, halving in size, and ending
        // back at zero so a full pass leaves the view unshifted.
        int[] shakeTable = new int[6];
        shakeTable[1] = 8;
        shakeTable[2] = -8;
        shakeTable[3] = 4;
        shakeTable[4] = -4;
        shakeOffsets = shakeTable;
        String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                "\u9000\u51fa\u6e38\u620f"};
        fadeSteps = 30;
        fadeDelay = 20;
        fadeIn = false;
        fadeOut = false;
        fadeDone = false;
        // Same pattern as the shake table at a smaller size: 0, 2, -2, 1, -1, 0, ending at zero.
        int[] wobbleTable = new int[6];
        wobbleTable[1] = 2;
        wobbleTable[2] = -2;
        wobbleTable[3] = 1;
        wobbleTable[4] = -1;
        wobbleOffsets = wobbleTable;
        stepTimer = new Timer(0L);
        timeBarImage = null;
        timeFillImage = null;
        scoreBarImage = null;
        levelBarImage = null;
        bgFrame = 1;
        fgFrame = 1;
        // riseOffsets and fallOffsets hold identical values (0, 15, 6, 12, 3, 9, 0) but are
        // separate arrays, so writing to one never changes the other.
        int[] riseTable = new int[7];
        riseTable[1] = 15;
        riseTable[2] = 6;
        riseTable[3] = 12;
        riseTable[4] = 3;
        riseTable[5] = 9;
        riseOffsets = riseTable;
        int[] fallTable = new int[7];
        fallTable[1] = 15;
        fallTable[2] = 6;
        fallTable[3] = 12;
        fallTable[4] = 3;
        fallTable[5] = 9;
        fallOffsets = fallTable;
        floatOn = false;
        System.currentTimeMillis();
        cloudX = 0;
        cloudSpeed = 30;
        heldActor = null;
        toolImage = null;
        toolFrameImage = null;
        lightningImage = null;
        crossImage = null;
        eyeImage = null;
        clockImage = null;
        blueImage = null;
        redImage = null;
        whiteImage = null;
        yellowImage = null;
        itemBoxImage = null;
        itemLevelImage = null;
        itemCursorImage = null;
        // Set at class load like startTime, so the first tool-timing comparison measures from
        // class load.
        toolTime = System.currentTimeMillis();
        lightningActor = null;
        crossActor = null;
        eyeActor = null;
        clockActor = null;
        blueActor = null;
        redActor = null;
        whiteActor = null;
        yellowActor = null;
        upgradeActor = null;
        // Five tool flags but six tool levels; the two arrays are indexed independently.
        toolFlags = new boolean[5];
        toolIndex = 0;
        bannerX = 320;
        bannerShown = false;
        bannerSpeed = 5;
        popupShown = false;
        popupY = -60;
        popupClosing = false;
        popupSpeed = 5;
        upgradeShown = false;
        toolLevels = new byte[6];
        upgradeChoice = -1;
        upgradeDone = false;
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
        // Starting vertical position for the credit scroll; creditY, which is per instance, tracks
        // the current value.
        creditStartY = 266;
        optionValues = new int[5];
        optionIndex = 0;
        optionCursor = 0;
        helpOpen = false;
        helpText = new String[]{"\u3010\u6e38\u620f\u76ee\u7684\u3011", "\u6d88\u9664\u89c9\u9192\u7cbe\u7075",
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
        // helpHeight and helpBottom both start at 199.
        helpHeight = 199;
        helpBottom = 199;
        worldMapTitle = "\u4e16\u754c\u5730\u56fe";
        worldNames = new String[]{"\u68a6\u5e7b\u4e1b\u6797", "\u5fc3\u4e4b\u6d77\u6d0b", "\u70c8\u7130\u5cf0\u5ce6",
                "\u5929\u7a7a\u4e4b\u57ce"};
        worldScroll = 0;
        recordStoreName = "toplist100426";
        recordLoaded = false;
        recordRank = 0;
        recordScore = 0;
        // Eight slots, all starting at -1.
        pendingScores = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        hintShown = false;
        hintDelay = 5;
        // MIDP constants: face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN, size 8 is SIZE_SMALL.
        // lineHeight adds 2 pixels of spacing to the font height, for example 14 if the font is 12
        // pixels high.
        smallFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        lineHeight = smallFont.getHeight() + 2;
        Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        soundOn = true;
        settings = new byte[4];
        String[] garbledMessages = {"\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u53eb\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u7686\u7334\u62f7",
                "\u951f\u65a4\u62f7\u951f\u63a5\u6210\u7678\u62f7",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u951f\u65a4\u62f7\u951f\u65a4\u62f7",
                "\u786e\u951f\u65a4\u62f7\u951f\u527f\u7b79\u62f7\u951f\u65a4\u62f7\u620f\u951f\u65a4\u62f7",
                " \u951f\u89d2\u51e4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7",
                "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u527f\u7889\u62f7\u951f\u65a4\u62f7"};
        dialogResults = new int[6];
        vibrateOn = false;
        byte[] frameCounts = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
        // Image counts per level group: 11, 9, 5 and 5 across the four entries.
        levelImageCounts = new int[]{11, 9, 5, 5};
        levelIndex = 0;
        int[] anchorY = {30, 215};
        // -1 means no MIDI track has been selected yet; midiNames holds the two resource paths a
        // track index can select.
        currentMidi = -1;
        midiPlayer = null;
        midiNames = new String[]{"/game_menu", "/game_01"};
        exitMode = 4;
        attackLevel = 0;
        rewardCount = 0;
        bombs = 0;
        hitCount = 0;
        coins = 0;
        clearLevel = 0;
        shields = 0;
        arrows = 0;
        // The array copies the current int values, all 0 here, so later changes to attackLevel,
        // bombs and the other fields do not appear in inventory unless it is rebuilt.
        inventory = new int[]{attackLevel, rewardCount, hitCount, bombs, coins, clearLevel, arrows, shields};
        slotX = 10;
        slotY = 10;
        slotState = 0;
        nextSlot = 0;
        bonusShown = false;
        comboActive = false;
    }

    /**
     * Allocates every pool array with 100 slots and fills actorShells before calling
     * resetActorShells, because the reset calls classId and reset() on every element and would
     * fail on an empty slot.
     */
    private static void initActorShells() {
        actorShells = new TileSprite[100];
        nextShell = new short[100];
        prevShell = new short[100];
        shellOrder = new short[100];
        tempActorIds = new int[100];
        for (int i1 = 0; i1 < 100; i1++) {
            actorShells[i1] = new TileSprite();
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
            // classId -1 and reset() clear leftover state, so a reused shell carries nothing from
            // its previous actor.
            actorShells[i1].classId = -1;
            actorShells[i1].reset();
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
        new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString();
        short shellId;
        // The shell to use is always the current free head; nothing is unlinked before this check.
        if ((shellId = (short) freeHead) < 0) {
            return null;
        }
        int canActivate;
        // canActivate is 0 only for a nonnegative, already mapped id without force. The &&
        // short-circuits, so bind runs only when activation is allowed. With force set, a mapped
        // id gets a second shell and its map entry is overwritten.
        if ((canActivate = actorId >= 0 && !force && shellByActorId[actorId] >= 0 ? 0 : 1) != 0 && actorShells[shellId].bind(shellId, actorId)) {
            if (actorId >= 0) {
                shellByActorId[actorId] = shellId;
            } else {
                // An actor activated with a negative id receives its shell's current temporary id,
                // which becomes the shell's actorId and the id used in the rest of this call.
                actorId = actorShells[shellId].actorId = tempActorIds[shellId];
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
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
                    .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
                    .append(actorId < 0 ? "unknown now"
                    : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0)
                    .append(")").toString()).toString();
            // onActivate runs only for real actor ids; shells carrying a temporary id are linked
            // and returned without it.
            if (actorId >= 0) {
                actorShells[shellId].onActivate();
            }
            return actorShells[shellId];
        }
        return null;
    }

    // Unlinks a shell from the active list and returns it to the head of the free list.
    static TileSprite deactivateActor(int shellId) {
        try {
            // When release returns false, the lists, the map and the count are left untouched.
            if (!actorShells[shellId].release()) {
                return null;
            }
            int actorId;
            // A real id is unmapped so it can be activated again. A temporary id is instead moved
            // down by 64, so the shell's next temporary actor gets a different id.
            if ((actorId = actorShells[shellId].actorId) >= 0) {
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
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
                    .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
                    .append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0)
                    .append(")").toString();
            return actorShells[shellId];
        } catch (Exception ex) {
            return null;
        }
    }
}
