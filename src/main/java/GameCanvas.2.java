/*
 * Runs a MIDP game screen. A static pool of TileSprite actors is kept in index-linked lists,
 * updated once per frame and painted in layer order, while the scene number in gameState decides
 * which images, texts and timers are live. The constructor builds the pool and resources, reads
 * saved progress from a record store and enters scene 46. startLoop then starts a thread whose run
 * loop requests a repaint about every 80 ms until soundOn turns true. setScene is the one path for
 * scene changes: it resets the shared per-scene counters and flags, then loads or frees what the
 * new scene needs. Almost all state is static, so every method here reads and writes the same
 * pool, lists and scene flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    // ========================================================================
    // │ Fields                                                               │
    // ========================================================================

    private static boolean loaded;
    static final int BASE_VALUE;
    public static Stage[] frames;
    static Slot[] slots;
    static TileSprite[] actors; // Pool of all game objects
    private static short[] nextActive; // Linked list: next active actor slot
    private static int activeHead; // Head of active actor linked list
    private static short[] actorTypes; // Linked list for rendering order (z-sorted)
    private static int sortCursor; // Used to traverse the actor lists during update and rendering
    private static int[] actorIds; // Used to verify which negative id occupies a slot
    static int cameraX2;
    /**
     * moveX >= 0 marks a move in progress. moveY is -1 until the move's first tick in updateFrame,
     * then counts ticks while moveOffset grows by 3 per tick, so moveOffset equals 3 * moveY
     * during a move.
     */
    static int moveX;
    static int moveY;
    static int moveOffset;
    /**
     * Holds -1 when nothing is selected; clearSelection and resetAll put it back to -1.
     */
    private static int activeIndex;
    private static TileSprite activeEntity;
    private static boolean activeFlag;
    static byte fxLevel;
    static byte keyA;
    static byte difficulty;
    static int frameCounter;
    static int dragEndX;
    static int dragEndY;
    private static short[] boardCells;
    static int[] valueTable;
    private static short[] actorIndexByClass; // Maps actor ID to slot index in actors
    /**
     * Counts updateFrame calls; resetAll sets it back to 0.
     */
    private static int elapsedTicks;
    private static int lastLevel;
    /**
     * True only while scene 10 is active, as set in setScene; it gates the intro banner and the
     * end-of-intro scene switch in paintScene.
     */
    private static boolean introPlaying;
    static boolean soundOn;
    /**
     * Time the current frame began; run waits until 80 ms past it before requesting the next
     * repaint.
     */
    private static long frameStart;
    private static boolean displayReady;
    static int stageIndex;
    private static boolean gameOver;
    static int stateValue;
    static final short[][][] levelData;
    private static Image headerImage;
    private static Image buttonImage;
    private static Image imgBomb;
    private static Image digitImage;
    private static Image cursorImage;
    private static Image bottomBar;
    private static Image imgShield;
    private static Image imgArrow;
    private static Image imgPanel;
    private static Image imgButton;
    private static Image imgTitle;
    private static Image imgCursor;
    private static int boardLeft;
    private static int boardTop;
    private static int cellOffsetX;
    /**
     * Alternates between 0 and 1 every 500 ms while paused; shifted left by 3 it picks source x 0
     * or 8 in hudImages[0].
     */
    private static int blinkFrame;
    private static int introOffsetX;
    private static int introOffsetY;
    /**
     * While true, paintScene keeps both timers paused until (attackLevel + 1) * 5000 ms have
     * passed since lastTickMillis.
     */
    static boolean pausedFlag;
    private static boolean vibrationOn;
    private static long lastTickMillis;
    static boolean clearActive;
    private static long blinkTime;
    private static boolean flashReady;
    static Timer currentMenu;
    private static int comboCounter;
    private int instanceCounter = 1;
    /**
     * Vertical pixel offsets added to the bouncing HUD pieces. bounceIndex steps forward on each
     * paused frame, stops at the last entry, and returns to 0 while the banner slides.
     */
    private static int[] bounceTable;
    private static int bounceIndex;
    static Timer dialogTimer;
    private static Image bgTileB;
    private static Image bgTileC;
    private static int menuPos;
    private static int menuSpacing;
    private static int tipIndex;
    private static Image frameImg;
    private static Image iconSelect;
    private static Image gridImg;
    private static Image iconTeng;
    private static Image iconSprite;
    private static Image iconSpriteEfc;
    private static Image hillImage;
    private static Image extraImage;
    private static Image cursorImage2;
    private static Image brandImage;
    private static Image iconKuang;
    private static Image aboutImage2;
    private static Image helpImage;
    private static boolean gameStarted;
    private static boolean gameStarted2;
    private static TileSprite headerActor;
    private static TileSprite footerActor;
    private static TileSprite leftActor;
    private static TileSprite menuIconD;
    private static TileSprite centerActor;
    private static TileSprite cursorActor;
    private static TileSprite extraActor;
    private boolean autoMode = false;
    private byte alignX = 0;
    private byte alignY = 3;
    private boolean blinkState = false;
    private int dragOffset = 0;
    private short cursorPos = 270;
    private byte blinkTimer = 8;
    private boolean blinkOn2 = false;
    private byte dropPhase = 0;
    private byte dropLevel = 1;
    private static int[] dropTable;
    private int[] dropSpeeds = new int[]{30, 25, 20, 15, 10};
    private static int highScore;
    /**
     * Current scene number; in this class it is written only by setScene.
     */
    static int gameState;
    private static int comboHold;
    static Graphics screenGraphics;
    private static boolean commandMode;
    private static Image imgHudA;
    private static Image imgHudB;
    private static Image gameOverImg;
    private static int menuX;
    private static int clipBottom;
    private static int clipHeight;
    private static int clipRight;
    static int gameMode;
    private int[][] menuLayout = new int[][]{{60, 135}, {38, 236}, {171, 92}, {109, 57}};
    private int cursorCol = 0;
    private int cursorRow = 0;
    private static int bestLevel;
    private static int gainedScore;
    private static int progressA;
    private static int progressB;
    private static int progressD;
    private static int cameraX;
    private static int cameraY;
    private int[][] cellPositions = new int[][]{{26, 50}, {73, 50}, {120, 50}, {167, 50}, {26, 119}, {73, 119}, {120, 119}, {167, 119}};
    private static int lifeCount;
    private static boolean bonusActive2;
    private static int rankingOffset;
    private static int rankingSelected;
    private static Image cgBgImg;
    private static boolean exitRequested;
    /**
     * Receives record 1 of the GameData store; its first four bytes become progressA, progressB,
     * rankingSelected and progressD.
     */
    private static byte[] pixelBuffer;
    private static boolean menuActive;
    public static String[] strings;
    /**
     * While true, updateFrame checks the current training script against held keys; it is cleared
     * once the last script finishes.
     */
    static boolean paintLocked;
    /**
     * One script per training step, indexed by levelCount; entries from index 6 onward are event
     * codes matched against held keys.
     */
    private static short[][] levelScripts;
    static int levelCount;
    static boolean fullRedraw;
    static short[][] actionTable;
    private static Image[] hudImages;
    static int levelIndex;
    static Image backdropImg;
    private static Image[] timeImages;
    static boolean clickPending;
    private static int exitMode;
    private static int attackLevel;
    static int hearts;
    static int bombs;
    private static int hitCount;
    static int coins;
    static int clearLevel;
    static int shields;
    static int arrows;
    private static int[] inventory;
    static boolean levelStarted;
    static boolean bonusShown;
    static boolean comboActive;

    /**
     * Resolves an actor id to its pooled sprite. Non-negative ids look up actorIndexByClass
     * directly. Negative ids hash to slot -id & 63 and count as found only if actorIds holds that
     * exact id: -70 maps to slot 6 and is found only when actorIds[6] is -70. A missing
     * non-negative id is created through activateActor(id, true), but a missing negative id
     * returns null, so callers passing negative ids must handle null.
     */
    private static TileSprite findSprite(int id) {
        int slot = -1;

        if (id >= 0) {
            slot = actorIndexByClass[id];
        } else {
            int hash = -id & 63;
            if (id == actorIds[hash]) {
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
     * Ends the current move. It marks moveX and moveY idle, deactivates the pooled actor mapped
     * from activeIndex if there is one, and resets selection, loaded and lastLevel. activeIndex
     * must be a valid index into actorIndexByClass here, because it is used without a range check.
     */
    private static void clearSelection() {
        moveX = -1;
        moveY = -1;
        short actorSlot;
        if ((actorSlot = actorIndexByClass[activeIndex]) >= 0) {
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
        dragEndX = 0;
        dragEndY = 0;
    }

    /**
     * Returns the actor pool and the tick, move, selection and pan state to their start values,
     * clears the first four board cells, then requests a garbage collection.
     */
    private static void resetAll() {
        resetActorPool();

        elapsedTicks = 0;
        moveX = -1;
        moveY = -1;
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
     * Advances one tick in three ordered steps: scripted training input, then every active actor's
     * update, then the running multi-tick move.
     */
    private static void updateFrame() {
        int node = activeHead;

        // Check if level start script triggers
        if (paintLocked && paintLocked) {
            // scriptKey becomes 1 if any listed event's key is held. triggered is set only by
            // event 25, and it keeps fullRedraw from being requested for that step.
            int scriptKey = 0;
            boolean triggered = false;

            // Scans from index 6 to the end, so a script of length 9 checks entries 6, 7 and 8;
            // one matching event is enough.
            for (int i = 0; i < levelScripts[levelCount].length - 6; i++) {
                short eventType = levelScripts[levelCount][6 + i];

                // Codes below 10 map to key bit 1 << (code + 4), so code 3 tests mask 128. Larger
                // codes use the fixed masks in the switch, and unlisted codes are ignored.
                if (eventType < 10) {
                    if (isKeyHeld(1 << (eventType + 4))) {
                        scriptKey = 1;
                    }
                } else {
                    switch (eventType) {
                        case 12:
                            if (isKeyHeld(1)) {
                                scriptKey = 1;
                            }
                            break;
                        case 14:
                            if (isKeyHeld(4)) {
                                scriptKey = 1;
                            }
                            break;
                        case 15:
                            if (isKeyHeld(1048576)) {
                                scriptKey = 1;
                            }
                            break;
                        case 16:
                            if (isKeyHeld(8)) {
                                scriptKey = 1;
                            }
                            break;
                        case 18:
                            if (isKeyHeld(2)) {
                                scriptKey = 1;
                            }
                            break;
                        case 25:
                            if (isKeyHeld(1048576) || isKeyHeld(512)) {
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
                    fullRedraw = true;
                }

                // Moves to the next training step and wraps that step's text, strings[109 +
                // levelCount], to width 250.
                levelCount++;
                wrapText(strings[109 + levelCount], 250);

                // After the last script, training ends: painting is unlocked, the banner x offset
                // resets and TileSprite.holding is cleared. Mode 2 then goes to scene 115, while
                // other modes resume both timers and enter scene 10.
                if (levelCount >= levelScripts.length) {
                    paintLocked = false;
                    introOffsetX = 0;
                    TileSprite.holding = false;

                    if (gameMode == 2) {
                        setScene(115);
                    } else {
                        dialogTimer.resume();
                        currentMenu.resume();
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
            sortCursor = nextActive[node];
            TileSprite sprite = actors[node];
            sprite.update();
        }

        // Handle entity positioning logic
        if (moveX >= 0) {
            if (moveY < 0) {
                // First tick: lineId is cleared on every active actor, so only actors taking part
                // in this move get a fresh line index below.
                int yCounter = activeHead;

                while (yCounter >= 0) {
                    actors[yCounter].lineId = -1;
                    yCounter = nextActive[yCounter];
                }

                moveY = 0;
                moveOffset = 0;

                // Each actor in the move gets its position in the move as lineId, has pairIndex
                // and actionMode reset, and then handles input; findSprite may create the actor on
                // demand.
                for (int i = 0; i < ((byte[]) null)[moveX]; i++) {
                    short id = ((short[]) null)[i];
                    TileSprite sprite = findSprite(id);
                    sprite.lineId = i;
                    sprite.pairIndex = 0;
                    sprite.actionMode = 0;
                    sprite.handleInput();
                }

                // After setup the move counts as one tick done, with moveOffset 3.
                moveY = 1;
                moveOffset = 3;
                activeFlag = true;
                activeFlag = true;
            } else {
                // Later ticks add 3 to moveOffset each time, so tick 4 gives moveY 4 and
                // moveOffset 12. Once moveY reaches the move's step count, clearSelection ends the
                // move.
                moveOffset += 3;
                moveY++;

                if (moveY >= ((short[]) null)[moveX]) {
                    clearSelection();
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

        if (introPlaying) {
            // The intro ends when the banner has risen to introOffsetY -55 or less in scene 10, or
            // when the dialog timer has run out.
            if (introOffsetY <= -55 && gameState == 10 || dialogTimer.remaining() == 0L) {
                if (gameMode != 1) {
                    // Outside mode 1, every selected actor in state 0 on the 9 by 7 board starts
                    // animation 22 + (level << 5), so level 2 plays 86. Cells holding -1 or -2 are
                    // not actor indices and are skipped.
                    for (int i = 0; i < 9; i++) {
                        for (int j = 0; j < 7; j++) {
                            if (TileSprite.board[i][j] != -2 && TileSprite.board[i][j] != -1 && actors[TileSprite.board[i][j]].selected && actors[TileSprite.board[i][j]].hasState(0)) {
                                actors[TileSprite.board[i][j]].playAnimation(22 + (actors[TileSprite.board[i][j]].level << 5));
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
            if (pausedFlag) {
                screenGraphics.drawRegion(hudImages[0], cellOffsetX * boardLeft, 0, boardLeft, boardTop, 0, 240 + introOffsetX, 320 - boardTop - 2 + bounceTable[bounceIndex], 20);
                screenGraphics.drawRegion(hudImages[0], 13, 31, 16, 15, 0, 240 + introOffsetX, 320 - boardTop + 2 + bounceTable[bounceIndex], 20);
                screenGraphics.drawRegion(hudImages[0], blinkFrame << 3, 21, 27, 10, 0, 240 + introOffsetX - 5, 320 - boardTop - 2 - 8 + bounceTable[bounceIndex], 20);

                int blinkInterval = 500;
                // Flips blinkFrame between 0 and 1 once 500 ms have passed since the last flip.
                if (System.currentTimeMillis() - blinkTime >= 500L) {
                    blinkFrame = ++blinkFrame < 2 ? blinkFrame : 0;
                    blinkTime = System.currentTimeMillis();
                }

                // bounceIndex moves forward each frame, then stays on the last table entry.
                bounceIndex = ++bounceIndex < bounceTable.length ? bounceIndex : bounceTable.length - 1;
            } else if (introOffsetX <= -205) {
                menuActive = true;
                screenGraphics.drawRegion(hudImages[0], cellOffsetX * boardLeft, 0, boardLeft, boardTop, 5, 240 + introOffsetX, 320 - boardTop - 2 + introOffsetY, 20);
                if (flashReady) {
                    updateScoreBar(100);
                } else {
                    tickFlash(100L);
                }
            } else {
                screenGraphics.drawRegion(hudImages[0], cellOffsetX * boardLeft, 0, boardLeft, boardTop, 0, 240 + introOffsetX, 320 - boardTop - 2, 20);
                if (flashReady) {
                    updateScoreBar(100);
                } else {
                    // The period comes from the stage's fourth value: value * 1000 / (205 / 6).
                    // Integer division makes 205 / 6 equal 34, so a value of 30 gives 30000 / 34 =
                    // 882.
                    tickFlash((long) (levelData[levelIndex][stageIndex][3] * 1000 / (Math.abs(205) / 6)));
                }

                // While the banner slides, the bounce restarts from the first table entry.
                bounceIndex = 0;
            }

            if (pausedFlag) {
                // The pause lasts (attackLevel + 1) * 5000 ms, which is 15000 ms at attackLevel 2.
                // Both timers are paused again on every paused frame and resumed once when the
                // time expires, and lastTickMillis is then reset to that moment.
                int timeout = (attackLevel + 1) * 5000;
                dialogTimer.pause();
                currentMenu.pause();
                if (System.currentTimeMillis() - lastTickMillis >= timeout) {
                    pausedFlag = false;
                    dialogTimer.resume();
                    currentMenu.resume();
                    lastTickMillis = System.currentTimeMillis();
                }
            }
        }

        screenGraphics.drawImage(hudImages[9], 120, 320 - hudImages[9].getHeight() + bounceTable[bounceIndex], 17);

        for (int i = 0; i < 10; i++) {
            screenGraphics.drawImage(hudImages[4], i * hudImages[4].getWidth(), 320 - hudImages[3].getHeight() - hudImages[4].getHeight() + 3 + bounceTable[bounceIndex], 20);
        }

        // Builds the paint order. Each active actor with a non-negative layer is inserted into a
        // list linked through actorTypes, in ascending layer order; actors with a negative layer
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
                for (; cursor >= 0; cursor = actorTypes[cursor]) {
                    if (actors[cursor].layer >= layer) {
                        break;
                    }

                    prev = cursor;
                }

                if (prev < 0) {
                    head = node;
                } else {
                    actorTypes[prev] = (short) node;
                }

                actorTypes[node] = (short) cursor;
            }

            node = nextActive[node];
        }

        // Walks the sorted list; sortCursor is shared with the update walk in updateFrame.
        sortCursor = head;

        while (sortCursor >= 0) {
            actors[sortCursor].paint(graphics);
            sortCursor = actorTypes[sortCursor];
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
        initActorPool();
        initResources();
        try {
            // Opens the GameData store, creating it if absent. Record 1 is copied into pixelBuffer
            // only when the store holds records, so a first run keeps the default progress values.
            RecordStore store = RecordStore.openRecordStore("GameData", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, pixelBuffer, 0);
                progressA = pixelBuffer[0]; // Read first byte: progressA
                progressB = pixelBuffer[1]; // Read second byte: progressB
                rankingSelected = pixelBuffer[2];
                progressD = pixelBuffer[3];
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadSaveData();

        gameMode = 0;
        setScene(46);
        // Requests full-screen mode, so the canvas is shown without a title or command area.
        this.setFullScreenMode(true);
    }

    /**
     * Clears highScore and starts the frame thread; each call starts another thread running run,
     * so it belongs in a single call.
     */
    final void startLoop() {
        highScore = 0;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        while (!soundOn) {
            // When sound is not muted and Main.playing is set, any existing player stream is
            // deallocated and closed, and the player reference is dropped.
            if (!Settings.muted && Main.playing) {
                if (Main.player != null) {
                    if (Main.player.stream != null) {
                        Main.player.stream.deallocate();
                        Main.player.stream.close();
                        Main.player.stream = null;
                        Main.player.stream = null;
                    }
                    Main.player = null;
                }
                // The display switch happens only once, because displayReady blocks later repeats.
                // Fast mode sets exitMode 4 and exitRequested and stops music. Otherwise exitMode
                // is 0, vibration is turned off and dropLevel is 0. Both paths enter scene 90 and
                // drop bgTileB.
                if (!displayReady) {

                    if (Settings.fastMode) {
                        exitMode = 4;
                        exitRequested = true;
                        stopMusic();
                        setScene(90);
                        bgTileB = null;
                    } else {
                        exitMode = 0;
                        exitRequested = false;
                        vibrationOn = false;
                        dropLevel = 0;
                        setScene(90);
                        bgTileB = null;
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
            commandMode = true;

            if (dialogTimer != null && currentMenu != null) {
                currentMenu.pause();
                dialogTimer.pause();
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
        cameraX = 0;
        cameraY = 0;
        clipHeight = 199;
        clipRight = 199;
        levelStarted = false;
        gameState = scene;
        comboHold = 0;
        highScore = 0;
        comboCounter = 0;
        menuActive = false;
        bonusShown = false;
        comboActive = false;
        gainedScore = 0;
        if (iconSpriteEfc != null) {
            iconSpriteEfc = null;
        }
        if (extraImage != null) {
            extraImage = null;
        }
        clickPending = false;
        resetPanelState();
        resetMenuScroll();
        // introPlaying ends up true exactly when the new scene is 10.
        if (gameState != 10 && (gameState != 10 || levelIndex != 0 || stageIndex != 0)) {
            introPlaying = false;
        } else {
            introPlaying = true;
        }
        clipBottom = 0;
        lifeCount = 0;
        bonusActive2 = false;
        menuPos = 0;
        menuSpacing = 30;
        resetTouchState();
        resetClearState();
        resetMenuScroll();

        // dropTable must hold at least five entries.
        for (int i = 0; i < 5; i++) {
            dropTable[i] = 0;
        }

        menuActive = false;
        switch (scene) {
            // Scenes 6, 22, 111 and 113 share the game-over image gs_go.png, which is loaded only
            // if not already cached.
            case 6:
                releaseLevelImages();
                if (gameOverImg == null) {
                    gameOverImg = loadImage("/gs_go.png");
                    return;
                }
                break;
            // Clears both start flags, loads the menu sprites and stops music, restarting it only
            // when exitRequested is set.
            case 7:
                gameStarted = false;
                gameStarted2 = false;
                loadMenuSprites();
                stopMusic();

                if (exitRequested) {
                    playMusic(0, -1);
                }
                break;
            // Tears down menu state. Each menu actor is deactivated through its slot and its field
            // cleared, menu images and slot handlers are dropped, a loading tip is chosen, then
            // screen and level images are swapped in.
            case 9:
                if (headerActor != null) {
                    headerActor = deactivateActor(headerActor.slot);
                    headerActor = null;
                }

                if (footerActor != null) {
                    footerActor = deactivateActor(footerActor.slot);
                    footerActor = null;
                }

                if (leftActor != null) {
                    leftActor = deactivateActor(leftActor.slot);
                    leftActor = null;
                }

                if (menuIconD != null) {
                    menuIconD = deactivateActor(menuIconD.slot);
                    menuIconD = null;
                }

                if (centerActor != null) {
                    centerActor = deactivateActor(centerActor.slot);
                    centerActor = null;
                }

                if (cursorActor != null) {
                    cursorActor = deactivateActor(cursorActor.slot);
                    cursorActor = null;
                }

                if (extraActor != null) {
                    extraActor = deactivateActor(extraActor.slot);
                    extraActor = null;
                }

                slots[6].handler = null;
                if (frameImg != null) {
                    frameImg = null;
                }

                if (iconSelect != null) {
                    iconSelect = null;
                }

                if (bgTileC != null) {
                    bgTileC = null;
                }

                if (gridImg != null) {
                    gridImg = null;
                }

                if (cursorImage2 != null) {
                    cursorImage2 = null;
                }

                if (iconTeng == null) {
                    iconTeng = null;
                }

                if (iconSprite != null) {
                    iconSprite = null;
                }

                if (brandImage != null) {
                    brandImage = null;
                }

                if (iconKuang != null) {
                    iconKuang = null;
                }

                if (aboutImage2 != null) {
                    aboutImage2 = null;
                }

                if (helpImage != null) {
                    helpImage = null;
                }

                if (iconSpriteEfc != null) {
                    iconSpriteEfc = null;
                }

                TileSprite.comboCount = 0;

                if (frames != null) {
                    // Index i is also used in slots, so slots must be at least as long as frames;
                    // slot 7 is cleared separately below.
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = null;
                        slots[i].handler = null;
                    }
                }

                if (slots[7].handler != null) {
                    slots[7].handler = null;
                }

                // Mode 0 shows a random tip from strings[84] onward through tipIndex; mode 1 uses
                // strings[95] and mode 2 uses strings[94], each wrapped to width 220.
                if (gameMode == 0) {
                    tipIndex = GameUtil.randomInt(0, 9);
                    wrapText(strings[84 + tipIndex], 220);
                } else if (gameMode == 1) {
                    wrapText(strings[95], 220);
                } else if (gameMode == 2) {
                    wrapText(strings[94], 220);
                }

                loadScreenImages();
                freeUpgradeImages();
                loadLevelImages();
                stopMusic();
                releaseLevelImages();
                return;
            case 10:
                return;
            // Stops music and pauses both timers, then loads each pause-screen image that is not
            // cached yet.
            case 11:
                stopMusic();
                dialogTimer.pause();
                currentMenu.pause();
                if (iconSprite == null) {
                    iconSprite = loadImage("/kuan.png");
                }

                if (helpImage == null) {
                    helpImage = loadImage("/bangzhu.png");
                }

                if (bgTileC == null) {
                    bgTileC = loadImage("/anniu.png");
                }

                if (cursorImage == null) {
                    cursorImage = loadImage("/pause_markStr.png");
                }

                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                }

                if (imgShield == null) {
                    imgShield = loadImage("/pause_str.png");
                }

                if (imgArrow == null) {
                    imgArrow = loadImage("/pause_selectBox.png");
                    return;
                }
                break;
            case 16:
                wrapText(strings[98], 240);
                loadWorldImages();
                menuX = 0;
                return;
            case 22:
                releaseLevelImages();
                if (gameOverImg == null) {
                    gameOverImg = loadImage("/gs_go.png");
                    return;
                }
                break;
            case 46:
                if (imgButton == null) {
                    imgButton = loadImage("/logo0.png");
                }
                if (imgTitle == null) {
                    imgTitle = loadImage("/logo1.png");
                }
                if (imgCursor == null) {
                    imgCursor = loadImage("/logo2.png");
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
                releaseLevelImages();
                if (iconSpriteEfc == null) {
                    iconSpriteEfc = loadImage("/shezhilingjian.png");
                    return;
                }
                break;
            case 104:
                loadMenuSprites();
                gameOver = false;
                return;
            case 105:
                System.out.println("RMSLevel = " + progressA);
                System.out.println("RMSgateNum = " + progressB);

                if (gameMode == 0) {
                    bestLevel = levelIndex;
                } else {
                    bestLevel = gainedScore;
                }

                if (imgHudB == null) {
                    imgHudB = loadImage("/gs_world.png");
                    return;
                }
                break;
            // Frees the grid and menu images, frame handlers and the loading bar before the
            // upgrade images are loaded.
            case 106:
                wrapText(strings[75], 215);
                if (imgHudA == null) {
                    imgHudA = loadImage("/kaishi.png");
                }

                if (imgHudB == null) {
                    imgHudB = loadImage("/gs_world.png");
                }

                if (frames != null) {
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = null;
                        slots[i].handler = null;
                    }
                }

                if (slots[7].handler != null) {
                    slots[7].handler = null;
                }

                if (gridImg != null) {
                    gridImg = null;
                }

                if (iconSelect != null) {
                    iconSelect = null;
                }

                if (iconSprite != null) {
                    iconSprite = null;
                }

                if (iconTeng != null) {
                    iconTeng = null;
                }

                releaseLoadingBar();
                loadUpgradeImages();

                // In mode 0, rankingOffset is rankingSelected minus attackLevel and every item
                // count; 30 - 2 - 3 with all other counts 0 gives 25. Mode 1 instead zeroes those
                // counts and the whole inventory and uses a fixed 24.
                if (gameMode == 0) {
                    rankingOffset = rankingSelected - attackLevel - hearts - bombs - hitCount - coins - clearLevel - shields - arrows;
                    return;
                } else if (gameMode == 1) {
                    attackLevel = 0;
                    hearts = 0;
                    bombs = 0;
                    hitCount = 0;
                    coins = 0;
                    clearLevel = 0;
                    shields = 0;
                    arrows = 0;

                    for (int i = 0; i < inventory.length; i++) {
                        inventory[i] = 0;
                    }

                    rankingOffset = 24;
                    return;
                }
                break;
            case 107:
                if (iconSprite == null) {
                    iconSprite = loadImage("/kuan.png");
                }

                if (headerImage == null) {
                    headerImage = loadImage("/win_markStr.png");
                }

                if (buttonImage == null) {
                    buttonImage = loadImage("/win_line.png");
                }

                if (imgBomb == null) {
                    imgBomb = loadImage("/win_str.png");
                }

                if (digitImage == null) {
                    digitImage = loadImage("/win_num.png");
                }

                if (bgTileC == null) {
                    bgTileC = loadImage("/anniu.png");
                    return;
                }
                break;
            case 108:
                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                    return;
                }
                break;
            // Like scene 116, this drops hillImage and bottomBar and loads world images; it also
            // wraps strings[96] to width 230.
            case 109:
                wrapText(strings[96], 230);
                stopMusic();
                if (hillImage != null) {
                    hillImage = null;
                }

                if (bottomBar != null) {
                    bottomBar = null;
                }

                stopMusic();
                loadWorldImages();
                return;
            // rankingOffset resets to 0 before the new-game images are loaded.
            case 110:
                rankingOffset = 0;
                if (hillImage == null) {
                    hillImage = loadImage("/gameNew.png");
                }

                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                    return;
                }
                break;
            case 111:
                if (gameOverImg == null) {
                    gameOverImg = loadImage("/gs_go.png");
                    return;
                }
                break;
            case 112:
                if (bottomBar == null) {
                    bottomBar = loadImage("/gameIn_op.png");
                }

                if (imgPanel == null) {
                    imgPanel = loadImage("/timeOver.png");
                    return;
                }
                break;
            case 113:
                wrapText(strings[109], 220);
                if (gameOverImg == null) {
                    gameOverImg = loadImage("/gs_go.png");
                    return;
                }
                break;
            case 114:
                if (iconKuang == null) {
                    iconKuang = loadImage("/paihangfont.png");
                }

                if (brandImage == null) {
                    brandImage = loadImage("/mcdf.png");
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
                if (hillImage != null) {
                    hillImage = null;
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
                if (bgTileC == null) {
                    bgTileC = loadImage("/anniu.png");
                    return;
                }
                break;
            default:
                return;
        }
    }

    private void refreshDisplay() {
        unloadLevel(true);
    }

    /**
     * Vibrates for the given number of milliseconds, but only while vibrationOn is set; run turns
     * vibrationOn off when the display is first shown outside fast mode.
     */
    static void vibrate2(int duration) {
        if (vibrationOn) {
            Display.getDisplay(Main.midlet).vibrate(duration);
        }
    }

    /**
     * Uses the same vibrationOn gate as vibrate2, with a fixed 500 ms vibration.
     */
    static void vibrateBrief(int duration) {
        if (vibrationOn) {
            Display.getDisplay(Main.midlet).vibrate(500);
        }
    }
}
