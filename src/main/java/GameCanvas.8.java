/*
 * Runs the screen of a grid-based game. Touches on the screen are turned into key presses, and
 * device key codes are mapped to single key bits. The class loads strings, tables, images and
 * level frames from resources, frees level data, reads big-endian numbers from streams, plays
 * looping MIDI tracks and draws a few overlays. All state is static and shared by these helpers. A
 * level is set up by calling advanceLoading again and again: each call runs one step and moves the
 * step counter forward until the last step, at 100, starts the music, the timers and the first
 * scene.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every field is static, so the static helpers below read and write the same game state with no
 * instance; screenGraphics must be set before any drawing helper runs.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * File names given to Stage.load by loadGli, indexed the same way as frames.
     */
    private static String[] gliNames;
    static final int screenMode;
    /**
     * Filled lazily by loadGli and emptied by unloadLevel; its length decides how many loading
     * steps advanceLoading spends on frames.
     */
    public static Stage[] frames;
    static Slot[] slots;
    static byte[] dataBuffer;
    static TileSprite[] actors;
    static int frameTick;
    private static short[] actorStates;
    private static byte[] tileData;
    private static short[][] mapLayers;
    static byte[][][] mapData;
    static int cameraX;
    static int cameraY;
    private static int activeIndex;
    private static TileSprite activeEntity;
    private static boolean activeFlag;
    static byte keyA;
    static byte difficulty;
    static byte fxLevel;
    static byte keyD;
    static int selectedSlot;
    static int cursorSlot;
    private static short[] boardCells;
    static int[] board;
    private static short[] actorIndexByClass;
    private static int elapsedTicks;
    static int stageIndex;
    static int bonusCount;
    /**
     * Per-level tables filled by loadStrings; advanceLoading reads entry [level][stage][3] as a
     * stage time in seconds.
     */
    static final short[][][] levelData;
    private static int introOffsetX;
    private static int introOffsetY;
    static boolean pausedFlag;
    static int comboCount;
    /**
     * Started and paused together with dialogTimer in the last loading step.
     */
    static GameTimer currentMenu;
    private static int hintState;
    static GameTimer dialogTimer;
    /**
     * Holds the step counter of advanceLoading; a value of zero or less makes the next call start
     * loading from the beginning.
     */
    private static int highScore;
    static int gameState;
    /**
     * Target of every static draw helper; they throw NullPointerException if it is still null.
     */
    static Graphics screenGraphics;
    static int gameMode;
    /**
     * Copied into TileSprite.scoreBonus when a level loads in mode 0, so that bonus carries over
     * between stages.
     */
    private static int progressD;
    /**
     * Music gate: playMusic does nothing while this is false.
     */
    private static boolean terminate;
    public static String[] strings;
    static boolean paintLocked;
    /**
     * Script rows indexed by levelCount; columns 1 and 2 place the cursor, column 3 picks an
     * animation and columns 4 and 5 give its pixel position.
     */
    private static short[][] levelScripts;
    static int levelCount;
    static boolean fullRedraw;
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
    static boolean menuVisible;
    private static int currentMidi;
    private static Player midiPlayer;
    /**
     * Base resource names; playMusic appends ".mid".
     */
    private static String[] midiNames;
    /**
     * Read by playMusic as the volume step passed to setVolume.
     */
    private static int exitMode;
    static int scoreTotal;
    static int scoreStage;
    static int scoreTime;
    /**
     * Frame of the three-frame help hint strip; cycles 0, 1, 2 and back to 0.
     */
    private static byte helpFrame;
    static int comboTotal;
    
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
    public final void pointerReleased(final int n, final int n2) {
        keyReleased(0);
    }

    // Maps a device key code to its game key bit.
    private static int keyMask(final int n) {
        // Several codes share a bit: 1, 50 and -1 all give 1, and 5, 54 and -4 all give 8. Each
        // result is one power of two up to 1 << 20, and any unmapped code gives 0, so it sets no
        // bit.
        switch (n) {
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
     * rows of levelData for the current level starting at row levelIndex * 10 (level 2 reads rows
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
            levelData[levelIndex] = Rand.readTable(levelIndex * 10, 10);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In training mode (paintLocked) the cursor moves to the script's cell in 8.8 fixed point. For
     * example curRow 2 and curCol 3 give x = (46 + 66) * 256, which is pixel 112, and y = (220 -
     * 66) * 256, which is pixel 154. A -1 in column 1 parks the cursor at -100 instead.
     */
    private static void placeTrainingActors() {
        if (paintLocked) {
            if (GameCanvas.levelScripts[GameCanvas.levelCount][1] != -1) {
                TileSprite.curCol = GameCanvas.levelScripts[GameCanvas.levelCount][1];
                TileSprite.curRow = GameCanvas.levelScripts[GameCanvas.levelCount][2];
                TileSprite.cursorSprite.x = (23 * TileSprite.curRow + 66) * 256;
                TileSprite.cursorSprite.y = (220 - TileSprite.curCol * 22) * 256;
            }
            else {
                TileSprite.cursorSprite.x = -100;
                TileSprite.cursorSprite.y = -100;
            }
        }
        // A -1 in column 3 parks focusActor at -25600, which is -100 pixels in 8.8 fixed point,
        // instead of showing an animation.
        if (GameCanvas.levelScripts[GameCanvas.levelCount][3] != -1) {
            GameCanvas.focusActor.setAnimation(GameCanvas.levelScripts[GameCanvas.levelCount][3], false);
            GameCanvas.focusActor.x = GameCanvas.levelScripts[GameCanvas.levelCount][4] << 8;
            GameCanvas.focusActor.y = GameCanvas.levelScripts[GameCanvas.levelCount][5] << 8;
            return;
        }
        GameCanvas.focusActor.x = -25600;
        GameCanvas.focusActor.y = -25600;
    }
    
    // Runs one step of level loading and returns the current step.
    private int advanceLoading() {
        try {
            if (GameCanvas.highScore <= 0) {
                GameCanvas.freeWorldImages();
                loadStrings();
                // Training is chosen for the first stage of the first level in mode 0, and always
                // in mode 2.
                if ((GameCanvas.levelIndex == 0 && GameCanvas.stageIndex == 0 && GameCanvas.gameMode == 0) || GameCanvas.gameMode == 2) {
                    GameCanvas.paintLocked = true;
                    if (true) {
                        GameCanvas.levelCount = 0;
                        System.out.println("InitTraining");
                        loadStrings();
                        // The number of script rows comes from strings[40], so the strings must
                        // already be loaded; a non-numeric entry makes parseInt throw, which the
                        // outer catch logs.
                        GameCanvas.levelScripts = Rand.readTable(41, Integer.parseInt(GameCanvas.strings[40]));
                        GameCanvas.actionTable = Rand.readTable(66, 9);
                    }
                }
                else {
                    GameCanvas.paintLocked = false;
                }
                GameCanvas.highScore = 1;
            }
            else if (GameCanvas.highScore < 2) {
                unloadLevel(true);
                System.out.println(new StringBuffer().append("LoadLevel;level === ").append(GameCanvas.levelIndex).toString());
                GameCanvas.highScore = 2;
            }
            else if (GameCanvas.highScore < 3) {
                GameCanvas.highScore = 3;
            }
            else if (GameCanvas.highScore < 3 + GameCanvas.frames.length) {
                final int n;
                if ((n = GameCanvas.highScore - 3) != 6) {
                    loadGli(n, true);
                }
                ++GameCanvas.highScore;
            }
            else if (GameCanvas.highScore < 68) {
                ++GameCanvas.highScore;
            }
            else if (GameCanvas.highScore == 68) {
                GameCanvas.highScore = 69;
            }
            else if (GameCanvas.highScore == 69) {
                GameCanvas.highScore = 70;
            }
            else if (GameCanvas.highScore == 70) {
                GameCanvas.highScore = 71;
            }
            else if (GameCanvas.highScore == 71) {
                GameCanvas.highScore = 72;
            }
            else if (GameCanvas.highScore == 72) {
                GameCanvas.highScore = 73;
            }
            else if (GameCanvas.highScore == 73) {
                GameCanvas.highScore = 80;
            }
            else if (GameCanvas.highScore == 80) {
                loadHudImages();
                GameCanvas.highScore = 90;
            }
            else if (GameCanvas.highScore == 90) {
                loadLevelImages(0);
                ++GameCanvas.highScore;
            }
            else if (GameCanvas.highScore < 99) {
                GameCanvas.keyA = -1;
                GameCanvas.difficulty = -1;
                GameCanvas.fxLevel = -1;
                GameCanvas.keyD = -1;
                GameCanvas.selectedSlot = -1;
                GameCanvas.cursorSlot = 0;
                hintState = 2;
                TileSprite.actionCount = 0;
                TileSprite.maxCombo = 0;
                comboTotal = 0;
                TileSprite.comboPercent = 0;
                GameCanvas.pausedFlag = false;
                GameCanvas.bonusCount = 0;
                if (GameCanvas.gameMode != 0) {
                    TileSprite.scoreBonus = 0;
                }
                // Only mode 0 carries progressD into the score bonus; other modes start it at 0.
                if (GameCanvas.gameMode == 0) {
                    TileSprite.scoreBonus = GameCanvas.progressD;
                }
                ++GameCanvas.highScore;
            }
            else if (GameCanvas.highScore == 99) {
                GameCanvas.actorIndexByClass = new short[0];
                resetAll();
                ++GameCanvas.highScore;
            }
            else if (GameCanvas.highScore == 100) {
                TileSprite.create(11, 0, 0, 0, false);
                GameCanvas.stopMusic();
                if (GameCanvas.terminate) {
                    playMusic(1, -1);
                }
                if (GameCanvas.paintLocked) {
                    GameCanvas.introOffsetX = -50;
                }
                else {
                    GameCanvas.introOffsetX = 0;
                }
                GameCanvas.introOffsetY = -10;
                // Modes other than 0 get a fixed 60-second timer. Mode 0 takes seconds from
                // levelData column 3, so 90 becomes 90000 ms.
                if (GameCanvas.gameMode != 0) {
                    GameCanvas.comboCount = 60;
                    GameCanvas.dialogTimer.setDuration(60000L);
                    GameCanvas.dialogTimer.start();
                    GameCanvas.currentMenu.start();
                }
                else {
                    GameCanvas.dialogTimer.setDuration(levelData[GameCanvas.levelIndex][GameCanvas.stageIndex][3] * 1000);
                    GameCanvas.dialogTimer.start();
                    GameCanvas.currentMenu.start();
                }
                // Training starts with both timers running and scene 113; otherwise scene 10 opens
                // with both timers paused.
                if (GameCanvas.paintLocked) {
                    GameCanvas.levelCount = 0;
                    GameCanvas.focusActor = TileSprite.create(10, 0, -25600, -25600, false);
                    GameCanvas.focusActor.layer = 20;
                    GameCanvas.fullRedraw = false;
                    placeTrainingActors();
                    setScene(113);
                }
                else {
                    setScene(10);
                    GameCanvas.dialogTimer.pause();
                    GameCanvas.currentMenu.pause();
                }
                System.gc();
            }
            new StringBuffer().append("loading level ").append(GameCanvas.highScore).append("%, : ").toString();
        }
        catch (Exception ex) {
            logException("CGame LoadLevel", ex);
        }
        return GameCanvas.highScore;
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
            for (int i = 0; i < GameCanvas.levelImageCounts[GameCanvas.levelIndex]; ++i) {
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
            if (GameCanvas.gameConImage == null) {
                GameCanvas.gameConImage = Image.createImage("/gameCon.png");
            }
            if (GameCanvas.coolImage == null) {
                GameCanvas.coolImage = Image.createImage("/cool.png");
            }
            if (GameCanvas.scoreAniImage == null) {
                GameCanvas.scoreAniImage = Image.createImage("/gameScoreANI.png");
            }
            if (GameCanvas.clearImage == null) {
                GameCanvas.clearImage = Image.createImage("/cyclone.png");
            }
            if (GameCanvas.clearBgImage == null) {
                GameCanvas.clearBgImage = Image.createImage("/cyclontANT.png");
            }
            if (GameCanvas.backdropImg == null) {
                GameCanvas.backdropImg = loadImage("/tengUpANT.png");
            }
            if (GameCanvas.timeImages == null) {
                (GameCanvas.timeImages = new Image[2])[0] = loadImage("/gameTime_0.png");
                GameCanvas.timeImages[1] = loadImage("/gameTime_1.png");
            }
            if (GameCanvas.keyImages == null) {
                GameCanvas.keyImages = new Image[3];
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.keyImages[i] = loadImage(new StringBuffer().append("/keyEFC_").append(i).append(".png").toString());
                }
            }
            if (GameCanvas.overlayA == null) {
                GameCanvas.overlayA = loadImage("/op_pause.png");
            }
            if (GameCanvas.overlayB == null) {
                GameCanvas.overlayB = loadImage("/op_skip.png");
            }
            if (GameCanvas.overlayC == null) {
                GameCanvas.overlayC = loadImage("/op_replay.png");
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
     * queue, actor pool and pan. It nulls every frame so loadGli reloads them, and it keeps the
     * Slot objects but drops their data.
     */
    private static void unloadLevel(final boolean b) {
        GameCanvas.board = null;
        GameCanvas.actorIndexByClass = null;
        GameCanvas.actorStates = null;
        GameCanvas.tileData = null;
        GameCanvas.mapLayers = null;
        GameCanvas.mapData = null;
        GameCanvas.cameraX = -1;
        GameCanvas.cameraY = -1;
        GameCanvas.activeIndex = -1;
        GameCanvas.activeFlag = false;
        resetKeyQueue();
        resetActorPool();
        GameCanvas.elapsedTicks = 0;
        GameCanvas.cameraX = -1;
        GameCanvas.cameraY = -1;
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
            GameCanvas.slots[j].data = null;
        }
        GameCanvas.dataBuffer = null;
        System.gc();
    }
    
    /**
     * Loads a frame only when its entry is empty, in the order load, setPosition, init.
     */
    private static void loadGli(final int n, final boolean b) {
        if (GameCanvas.frames[n] == null) {
            GameCanvas.frames[n] = new Stage();
            GameCanvas.frames[n].load(GameCanvas.gliNames[n]);
            GameCanvas.frames[n].setPosition(0, 0);
            GameCanvas.frames[n].init();
        }
        new StringBuffer().append("loadGli : ").append(n).toString();
    }
    
    /**
     * Joins n2 bytes in big-endian order starting at n. Bytes {0x01, 0x02} with count 2 give 258;
     * with more than four bytes the earliest ones are shifted out.
     */
    static int bytesToInt(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 = (n3 << 8 | (array[n + i] & 0xFF));
        }
        return n3;
    }
    
    /**
     * The high byte keeps its sign and the low byte is masked, so 0xFF and 0x80 give -128.
     */
    static short toShort(final byte b, final byte b2) {
        return (short)((b << 8) | (b2 & 0xFF));
    }
    
    /**
     * Sets the level as n * 20, so n = 5 gives 100; VolumeControl clamps values outside 0 to 100.
     */
    private static void setVolume(final int n) {
        final VolumeControl volumeControl;
        (volumeControl = (VolumeControl)GameCanvas.midiPlayer.getControl("VolumeControl")).setLevel(n * 20);
    }
    
    /**
     * Nothing happens when music is off or n is negative, and asking for the track already playing
     * keeps it running. Otherwise the old player is closed, then a new one is realized,
     * prefetched, set to loop forever (-1) and started. Exceptions are printed.
     */
    private static void playMusic(final int n, final int level) {
        if (GameCanvas.terminate && n >= 0) {
            try {
                if (GameCanvas.currentMidi == n) {
                    return;
                }
                stopMusic();
                GameCanvas.currentMidi = n;
                final String string = new StringBuffer().append(GameCanvas.midiNames[n]).append(".mid").toString();
                (GameCanvas.midiPlayer = Manager.createPlayer(""
                        .getClass().getResourceAsStream(string), "audio/midi")).realize();
                GameCanvas.midiPlayer.prefetch();
                GameCanvas.currentMidi = n;
                final int volume = GameCanvas.exitMode;
                setVolume(volume * 20);
                GameCanvas.midiPlayer.setLoopCount(-1);
                GameCanvas.midiPlayer.start();
                setVolume(volume);
            }
            catch (Exception ex) {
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
            final int byte1;
            return (byte)(byte1 = dataInputStream.readByte());
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    static byte readUnsignedByte(final DataInputStream dataInputStream) {
        try {
            final int n;
            return (byte)(n = (dataInputStream.readByte() & 0xFF));
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Reads two bytes big-endian as 0 to 65535, so 0x12 and 0x34 give 4660.
     */
    static int readUnsignedShort2(final DataInputStream dataInputStream) {
        try {
            final int n;
            final int n2;
            return n2 = (((n = (dataInputStream.readByte() & 0xFF)) << 8) | (dataInputStream.readByte() & 0xFF));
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
            final int n;
            final int n2;
            return (short)(n2 = ((n = (dataInputStream.readByte() << 8)) | (dataInputStream.readByte() & 0xFF)));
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
            final int n;
            final int n2;
            final int n3;
            final int n4;
            return n4 = (((n3 = (((n = ((n2 = (dataInputStream.readByte() & 0xFF)) << 24)) | ((dataInputStream.readByte() & 0xFF) << 16)) | ((dataInputStream.readByte() & 0xFF) << 8)) | (dataInputStream.readByte() & 0xFF))));
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Returns -1 for a null array, for a count longer than the array or on any read error;
     * otherwise it returns the number of bytes read.
     */
    static int readBytes(final DataInputStream dataInputStream, final byte[] array, final int n, final int b) {
        if (array == null) {
            return -1;
        }
        if (b + 0 > array.length) {
            return -1;
        }
        int n2 = 0;
        for (; n2 < b; ++n2) {
            try {
                array[n2 + 0] = dataInputStream.readByte();
            }
            catch (Exception ex) {
                return -1;
            }
        }
        return n2;
    }
    
    /**
     * Draws with anchor 20, which is Graphics.TOP | Graphics.LEFT. Exceptions from drawRegion,
     * such as a region outside the image, are swallowed.
     */
    public static void drawImageRegion(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        try {
            GameCanvas.screenGraphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, 20);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Shows the label in red (0xFF0000) at (10, 10) and the exception text at (0, 50), and also
     * prints both.
     */
    private static void logException(final String s, final Exception ex) {
        GameCanvas.screenGraphics.setColor(16711680);
        GameCanvas.screenGraphics.drawString(s, 10, 10, 20);
        GameCanvas.screenGraphics.drawString(ex.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(s).toString());
        ex.printStackTrace();
    }
    
    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    private static Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {
            logException(new StringBuffer().append("CGame createImage=").append(s).toString(), ex);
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
     * Draws when the actor at board cell (n, n2) has animId equal to level << 5 or (level << 5) +
     * 15; for level 2 that is 64 or 79. The image is a strip of three equal frames, and frame
     * helpFrame is drawn at pixel x = ((x + 11) >> 8) + 15 and y = y >> 8. helpFrame then advances
     * and wraps from 2 to 0.
     */
    private static void drawHelpHint(final int n, final int n2) {
        if ((GameCanvas.actors[TileSprite.board[n][n2]] != null && TileSprite.board[n][n2] != -1 && TileSprite.board[n][n2] != -2 && GameCanvas.actors[TileSprite.board[n][n2]].animId == GameCanvas.actors[TileSprite.board[n][n2]].level << 5) || GameCanvas.actors[TileSprite.board[n][n2]].animId == (GameCanvas.actors[TileSprite.board[n][n2]].level << 5) + 15) {
            GameCanvas.screenGraphics.drawRegion(GameCanvas.helpHintImage, 0 + GameCanvas.helpFrame * (GameCanvas.helpHintImage.getWidth() / 3), 0, GameCanvas.helpHintImage.getWidth() / 3, GameCanvas.helpHintImage.getHeight(), 0, (GameCanvas.actors[TileSprite.board[n][n2]].x + 11 >> 8) + 15, GameCanvas.actors[TileSprite.board[n][n2]].y >> 8, 0);
            GameCanvas.helpFrame = (byte)((++GameCanvas.helpFrame > 2) ? 0 : GameCanvas.helpFrame);
        }
    }
}
