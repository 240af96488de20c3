/*
 * Runs the game's menus, upgrade screen, saving and key input on a canvas drawn at fixed 240 by
 * 320 coordinates, with nearly all state kept in static fields that every method shares. Image
 * groups are loaded lazily by load methods and dropped by matching free methods that null the
 * references and call System.gc, so each draw method needs its load partner to run first. Key
 * events become bit masks: keyPressed and keyReleased keep a running mask and queue snapshots of
 * it in a six-slot ring, while isKeyHeld tests a separate mask, bufferHeight. Menu choices and
 * progress are saved as short byte records, one record per store, overwritten in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
  implements Runnable
{
  static final int SCREEN_MODE;
  public static FrameSet[] frames;
  static Button[] slots;
  private static int actorTotal;
  static int frameCount;
  static int tickCount;
  static byte levelType;
  static byte stageType;
  static int stageIndex;
  /**
   * Indexed as [levelIndex][stageIndex][k]; the upgrade screen reads entries 4 to 11 as the state
   * of its eight cells, where -1 marks a cell that is drawn greyed and cannot be edited outside
   * gameMode 1.
   */
  static final short[][][] levelData;
  private static Image bottomBar;
  static boolean isPaused;
  static boolean isSoundOn;
  /**
   * One value per entry is saved and restored as a single byte each, so only values 0 to 255
   * survive a write and read.
   */
  private static int[] menuIndices;
  static int score;
  static Timer currentMenu;
  private static int animTick;
  static Timer nextMenu;
  private static Image bgTileB;
  private static Image bgTileC;
  private static Image aboutImage;
  private static boolean showHint;
  private static TileSprite loadingAnim;
  /**
   * Used as three equal horizontal bands stacked vertically; each band is drawn on its own by
   * taking a third of the image height.
   */
  private static Image hillImage;
  private static Image cursorImage2;
  static int gameState;
  static Graphics screenGraphics;
  static int frameDelay;
  private static boolean commandMode;
  static int selectedRow;
  private static Image imgHudA;
  private static Image imgHudB;
  private static Image imgHudC;
  private static Image gameOverImg;
  private static Image[] frames1;
  private static Image[] adornImages;
  private static String[] helpTexts;
  private static int helpPage;
  static int gameMode;
  private static int progressA;
  private static int progressB;
  /**
   * Together with progressA, progressB and rankingSelected, this is written as one byte into
   * gameDataBuffer by saveGameData.
   */
  private static int progressD;
  private static String rankingFile;
  /**
   * Holds an x, y pair for each upgrade cell; its length sets how many cells the upgrade screen
   * draws and where the cursor wraps.
   */
  private int[][] cellPositions;
  /**
   * Index of the selected upgrade cell, kept between 0 and cellPositions.length - 1 by the wrap
   * logic in drawUpgradeScreen.
   */
  private static int lifeCount;
  /**
   * When true the upgrade screen is in edit mode: left and right keys move points into or out of
   * the selected cell instead of moving the cursor.
   */
  private static boolean bonusActive2;
  /**
   * Pool of unspent upgrade points; spending raises a cell's count and lowers this, refunding does
   * the reverse.
   */
  private static int rankingOffset;
  private static int rankingSelected;
  private static int[] rankingScores;
  private boolean hasUnlock;
  private static long lastFlashTime;
  private static boolean flashActive;
  /**
   * Runs from 0 to 5 in 100 ms steps after a refused edit; the point counter is drawn only at 1, 3
   * and 5, which makes it blink three times.
   */
  private static int flashLevel;
  private static long lastBlinkTime2;
  private static boolean blinkState2;
  private static Image[] fontImages;
  private static Image[] numberImages;
  private static byte[] gameDataBuffer;
  private static int bufferStride;
  private static int bufferHeight;
  private static int bufferRows;
  private static int bufferOffset;
  private static int bufferWidth;
  /**
   * Bit mask of keys currently down, built by keyPressed and keyReleased; each change is queued as
   * a full snapshot.
   */
  private static int bufferCols;
  /**
   * Ring buffer of six queued key-mask snapshots; colorIndex is the write position and colorMax
   * the read position.
   */
  private static int[] bufferColors;
  private static int colorIndex;
  private static int colorMax;
  private static boolean colorLocked;
  public static String[] strings;
  private static byte[] recordTypes;
  static boolean isLoading;
  static int loadProgress;
  static boolean isRunning;
  static short[][] mapData;
  static int levelIndex;
  private static DataInputStream resourceStream;
  private static int attackLevel;
  static int keys;
  static int bombs;
  /**
   * Adjusted together with inventory[2] on the upgrade screen and held to the range 0 to 3 there.
   */
  private static int hitCount;
  static int coins;
  static int clearLevel;
  static int shields;
  static int arrows;
  /**
   * Per-cell upgrade counts for the eight upgrade cells, kept between 0 and 3 by the upgrade
   * screen's spend and refund logic.
   */
  private static int[] inventory;

  /**
   * Draws the two-row choice menu, moves its animated side cursors, and handles up and down input
   * that toggles selectedRow between 0 and 1.
   */
  private static void drawScrollBackground()
  {
    drawMenuBackground(screenGraphics);

    // Bands 0 and 1 of hillImage are the two rows at y 130 and 180; the third band is drawn over
    // row 1 only while both progress values are zero.
    for (int pos = 0; pos < 2; ++pos) {
      screenGraphics.drawRegion(hillImage, 0, 0 + pos * (hillImage.getHeight() / 3), hillImage.getWidth(), hillImage.getHeight() / 3, Sprite.TRANS_NONE, 120, 130 + pos * 50, Graphics.TOP | Graphics.HCENTER);
    }

    if (progressA == 0 && progressB == 0) {
      screenGraphics.drawRegion(hillImage, 0, 0 + 2 * (hillImage.getHeight() / 3), hillImage.getWidth(), hillImage.getHeight() / 3, Sprite.TRANS_NONE, 120, 180, Graphics.TOP | Graphics.HCENTER);
    }

    // The left cursor moves left and the mirrored right cursor moves right as animTick grows, so
    // the pair pulses apart and back every four frames.
    screenGraphics.drawImage(cursorImage2, 37 - animTick, 130 + selectedRow * 50, 0);
    screenGraphics.drawRegion(cursorImage2, 0, 0, cursorImage2.getWidth(), cursorImage2.getHeight(), Sprite.TRANS_MIRROR, 180 + animTick, 130 + selectedRow * 50, 0);

    // Cycles 0, 1, 2, 3, 0: at 3 the increment gives 4, which exceeds 3 and resets to 0.
    animTick = (++animTick > 3) ? 0 : animTick;

    // With no progress and row 1 chosen only the right half of the bottom bar is drawn; otherwise
    // both halves appear, the left at x 0 and the right flush with x 240.
    if (progressA == 0 && progressB == 0 && selectedRow == 1)
    {
      screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(), bottomBar.getHeight() / 2, Sprite.TRANS_NONE, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
    } else
    {
      screenGraphics.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight() / 2, Sprite.TRANS_NONE, 0, 320 - bottomBar.getHeight() / 2 - 5, 0);

      screenGraphics.drawRegion(bottomBar, 0, bottomBar.getHeight() / 2, bottomBar.getWidth(), bottomBar.getHeight() / 2, Sprite.TRANS_NONE, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight() / 2 - 5, 0);
    }

    if (isKeyHeld(2))
    {
      // With two rows the step wraps: from row 1, incrementing gives 2, which exceeds 1 and
      // returns to 0.
      selectedRow = (++selectedRow > 1) ? 0 : selectedRow;
    }
    if (isKeyHeld(1))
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
      if (imgHudB == null) {
        imgHudB = Image.createImage("/gs_world.png");
      }

      if (imgHudC == null) {
        imgHudC = Image.createImage("/gs_opBG.png");
      }

      if (gameOverImg == null) {
        gameOverImg = Image.createImage("/gs_go.png");
      }

      if (frames1 == null) {
        frames1 = new Image[2];

        int i = 0;
        while (i < 2)
        {
          frames1[i] = loadImage(new StringBuffer().append("/gs_rim_").append(i).append(".png").toString());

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
    if (imgHudB != null) {
      imgHudB = null;
    }
    if (imgHudC != null) {
      imgHudC = null;
    }
    if (gameOverImg != null) {
      gameOverImg = null;
    }
    if (frames1 != null) {
      int i = 0;
      while (i < 2)
      {
        frames1[i] = null;

        ++i; }

      frames1 = null;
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
    screenGraphics.drawImage(frames1[0], 240 - frames1[0].getWidth(), 0, 0);
    screenGraphics.drawImage(frames1[1], 240 - frames1[1].getWidth(), frames1[0].getHeight(), 0);
  }

  /**
   * Splits text into lines no wider than width pixels in the default font, breaking early at
   * newline characters, and stores them in helpTexts with helpPage reset to 0.
   */
  private static void wrapText(String text, int width)
  {
    helpPage = 0;
    helpTexts = null;
    Font font = Font.getDefaultFont();
    String newtext = text;
    Vector vec = new Vector();
    if (font == null) {
      font = Font.getDefaultFont();
    }
    boolean newline = false;
    int textLength = newtext.length();
    String lineStr = null;
    int i = 0;
    int lineLen = 0;
    while (i < textLength) {
      // Grows the candidate line one character at a time until adding the next character would
      // reach width or the text ends.
      do {
        ++lineLen;

        if (lineLen + i >= textLength) break;  } while (font.substringWidth(newtext, i, lineLen + 1) < width);
      // Turns lineLen from a length into an absolute end index, clamped to the text end on the
      // last line.
      if (textLength - i > lineLen)
      {
        lineLen += i;
      } else
        lineLen = textLength;
      lineStr = newtext.substring(i, lineLen);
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
    helpTexts = strArr;
  }

  /**
   * Draws every stored line from helpPage onward, centred at x 120 and spaced 20 pixels apart from
   * y; gameState 9 selects a different colour pair from all other states.
   */
  private static void drawWrappedText(Graphics g, int x, int y, boolean bottom, int lines, int colorA, int colorB)
  {
    int i = helpPage;
    while (i < helpTexts.length)
    {
      if (gameState != 9)
      {
        drawShadowText(g, helpTexts[i], 120, y + (i - helpPage) * 20, 15913388, 992065, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        drawShadowText(g, helpTexts[i], 120, y + (i - helpPage) * 20, 16711680, 16777215, Graphics.TOP | Graphics.HCENTER);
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
   * Reads the menuIndices bytes from the first record of the rankingFile store, creating the store
   * when absent; returns false for an empty store or any exception.
   */
  private static boolean loadSaveData()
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
        while (i < menuIndices.length) {
          // read returns each byte as 0 to 255, or -1 once a record shorter than menuIndices runs
          // out.
          menuIndices[i] = di.read();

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
   * Stores menuIndices as one byte per entry, keeping only the low 8 bits, into the first record
   * of rankingFile, adding that record when the store is empty.
   */
  private static void writeSaveData() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      int i = 0;
      while (i < menuIndices.length) {
        dos.write(menuIndices[i]);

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
  private static void saveGameData() {
    try {
      RecordStore rs = RecordStore.openRecordStore("GameData", true);
      // The byte cast keeps only the low 8 bits, so a value such as 200 is stored as -56.
      gameDataBuffer[0] = (byte)progressA;
      gameDataBuffer[1] = (byte)progressB;
      gameDataBuffer[2] = (byte)rankingSelected;
      gameDataBuffer[3] = (byte)progressD;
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
    progressA = 0;
    progressB = 0;
    rankingSelected = 0;
    progressD = 0;
    saveGameData();
  }

  /**
   * Draws and runs the upgrade screen for one frame: eight cells with icons and counts, the point
   * pool, a description of the selected cell, and input handling for moving, editing and leaving.
   */
  private void drawUpgradeScreen()
  {
    screenGraphics.drawImage(imgHudB, 0, 0, 0);
    int i;
    if (gameMode == 0) {
      i = 0;
      while (i < 8) {
        if ((levelData[levelIndex][stageIndex][(i + 4)] == 0) && (rankingScores[i] == -1)) {
          this.hasUnlock = true;
        }
        ++i;
      }
    }
    this.hasUnlock = false;
    i = 0;
    while (i < this.cellPositions.length)
    {
      // Left half of numberImages[5] is the plain cell frame; the right half, drawn later,
      // highlights the selected cell.
      screenGraphics.drawRegion(numberImages[5], 0, 0, numberImages[5].getWidth() / 2, numberImages[5].getHeight(), Sprite.TRANS_NONE, this.cellPositions[i][0], this.cellPositions[i][1], 0);

      if (gameMode != 1)
      {
        // The icon strip holds eight icons across and two rows down; cell i uses column i, for
        // example a 256-pixel strip gives 32-pixel icons and cell 3 starts at x 96, and locked
        // cells take the lower row.
        if (levelData[levelIndex][stageIndex][(i + 4)] == -1)
        {
          screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, numberImages[2].getHeight() / 2, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }
        else
        {
          screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, 0, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }
      }
      else
      {
        screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, 0, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
      }

      screenGraphics.drawImage(numberImages[6], this.cellPositions[i][0] + 5, this.cellPositions[i][1] + numberImages[5].getHeight(), 0);

      ++i;
    }
    // Overdraws the selected cell with the highlight half, and the edit-mode marker follows when
    // bonusActive2 is set.
    screenGraphics.drawRegion(numberImages[5], numberImages[5].getWidth() / 2, 0, numberImages[5].getWidth() / 2, numberImages[5].getHeight(), Sprite.TRANS_NONE, this.cellPositions[lifeCount][0], this.cellPositions[lifeCount][1], 0);

    if (bonusActive2)
    {
      screenGraphics.drawImage(numberImages[10], this.cellPositions[lifeCount][0], this.cellPositions[lifeCount][1], 0);
    }

    i = 0;
    while (i < this.cellPositions.length)
    {
      // Each cell gets a left arrow, its icon again and a mirrored right arrow around its count,
      // drawn with drawNumber from inventory[i].
      screenGraphics.drawRegion(numberImages[4], 0, 0, numberImages[4].getWidth() / 2, numberImages[4].getHeight(), Sprite.TRANS_NONE, this.cellPositions[i][0] + 10, this.cellPositions[i][1] + numberImages[5].getHeight() + 4, 0);

      if (gameMode != 1)
      {
        if (levelData[levelIndex][stageIndex][(i + 4)] == -1)
        {
          screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, numberImages[2].getHeight() / 2, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }
        else
        {
          screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, 0, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
        }

      }
      else
      {
        screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, 0, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
      }

      screenGraphics.drawRegion(numberImages[4], 0, 0, numberImages[4].getWidth() / 2, numberImages[4].getHeight(), Sprite.TRANS_MIRROR, this.cellPositions[i][0] + 28, this.cellPositions[i][1] + numberImages[5].getHeight() + 4, 0);

      drawNumber(numberImages[8], inventory[i], this.cellPositions[i][0] + 24, this.cellPositions[i][1] + numberImages[5].getHeight() + 4, 8, 0, 2, screenGraphics);

      ++i;
    }
    screenGraphics.drawImage(imgHudA, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    screenGraphics.drawRegion(bgTileC, 54, 0, 54, 49, Sprite.TRANS_NONE, 0, 271, 0);

    screenGraphics.drawImage(fontImages[5], 120, 0, Graphics.TOP | Graphics.HCENTER);

    screenGraphics.drawImage(numberImages[1], 120, 3, Graphics.TOP | Graphics.HCENTER);

    screenGraphics.drawImage(fontImages[4], 120, 320 - fontImages[4].getHeight(), Graphics.TOP | Graphics.HCENTER);

    // The pool is hidden at flash levels 0, 2 and 4, so a refused edit that resets flashLevel to 0
    // produces three blinks before it settles visible at 5.
    if ((flashLevel == 5) || (flashLevel == 1) || (flashLevel == 3)) {
      screenGraphics.drawImage(numberImages[3], 107, 320 - numberImages[3].getHeight(), Graphics.TOP | Graphics.HCENTER);

      drawNumber(numberImages[9], rankingOffset, 139, 320 - numberImages[9].getHeight() - 2, 14, 0, 2, screenGraphics);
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

    screenGraphics.drawImage(numberImages[7], 120, 195, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawRegion(numberImages[7], 0, 0, numberImages[7].getWidth(), numberImages[7].getHeight(), Sprite.TRANS_MIRROR, 120 - numberImages[7].getWidth(), 195, Graphics.TOP | Graphics.LEFT);

    if (!this.hasUnlock)
    {
      int str;
      if (gameMode != 1)
        str = levelData[levelIndex][stageIndex][(4 + lifeCount)];
      drawWrappedText(screenGraphics, 120, 202, false, 1, 5000, Graphics.TOP | Graphics.HCENTER);
    }

    // When hasUnlock is set in gameMode 0, cells newly opened in levelData but still marked -1 in
    // rankingScores blink every 100 ms until a confirm key is pressed.
    if ((this.hasUnlock) && (gameMode == 0))
    {
      int w = aboutImage.getWidth();
      int h = aboutImage.getHeight();
      drawBanner(120, 230);
      if (showHint) {
        if (blinkState2) {
          i = 0;
          while (i < 8) {
            if ((levelData[levelIndex][stageIndex][(i + 4)] == 0) && (rankingScores[i] == -1)) {
              screenGraphics.drawRegion(numberImages[5], 0, 0, numberImages[5].getWidth() / 2, numberImages[5].getHeight(), Sprite.TRANS_NONE, this.cellPositions[i][0], this.cellPositions[i][1], 0);

              screenGraphics.drawRegion(numberImages[2], numberImages[2].getWidth() / 8 * i, 0, numberImages[2].getWidth() / 8, numberImages[2].getHeight() / 2, Sprite.TRANS_NONE, this.cellPositions[i][0] + 9, this.cellPositions[i][1] + 7, 0);
            }
            ++i;
          }
        }
        int flashInterval = 100;
        if (System.currentTimeMillis() - lastBlinkTime2 >= flashInterval) {
          blinkState2 = !blinkState2;
          lastBlinkTime2 = System.currentTimeMillis();
        }

        drawWrappedText(screenGraphics, 120, 202, false, 1, 5000, Graphics.TOP | Graphics.HCENTER);
      }

      screenGraphics.drawRegion(bgTileC, 54, 0, 54, 49, Sprite.TRANS_NONE, 0, 271, 0);

      if ((isKeyHeld(65536)) || (isKeyHeld(1048576)) || (isKeyHeld(512)))
      {
        i = 0;
        while (i < 8)
        {
          if ((levelData[levelIndex][stageIndex][(i + 4)] == 0) && (rankingScores[i] == -1))
          {
            // Marks the cell as seen so it no longer counts as a new unlock on later frames.
            rankingScores[i] = 0;
          }

          ++i;
        }
        wrapText(strings[75], 215);
        this.hasUnlock = false;
        if (bgTileC != null) {
          bgTileC = null;
        }
        return;
      }
    } else {
      // Up and down keys jump between the two rows of four cells: cell 2 becomes 6 and cell 6
      // becomes 2; ignored while editing.
      if (((isKeyHeld(1)) || (isKeyHeld(64))) && !bonusActive2)
      {
        if (lifeCount < 4)
          lifeCount += 4;
        else {
          lifeCount -= 4;
        }
        wrapText(strings[(75 + lifeCount)], 215);
      }
      if (((isKeyHeld(2)) || (isKeyHeld(4096))) && !bonusActive2)
      {
        if (lifeCount < 4)
          lifeCount += 4;
        else {
          lifeCount -= 4;
        }
        wrapText(strings[(75 + lifeCount)], 215);
      }

      // In edit mode this refunds a point from the selected cell; outside it, the cursor moves
      // left and wraps from cell 0 to the last cell.
      if ((isKeyHeld(4)) || (isKeyHeld(256)))
      {
        if (bonusActive2)
        {
          // A cell already at zero cannot be refunded and starts the point-pool blink instead.
          if (inventory[lifeCount] > 0)
          {
            ++rankingOffset;
            inventory[lifeCount] = ((--inventory[lifeCount] < 0) ? 0 : inventory[lifeCount]);

            // Each cell index is tied to one stat field, lowered together with its inventory count
            // and floored at 0.
            switch (lifeCount)
            {
            case 0:
              attackLevel = ((--attackLevel < 0) ? 0 : attackLevel);
              break;
            case 1:
              keys = ((--keys < 0) ? 0 : keys);
              break;
            case 2:
              hitCount = ((--hitCount < 0) ? 0 : hitCount);
              break;
            case 3:
              bombs = ((--bombs < 0) ? 0 : bombs);
              break;
            case 4:
              coins = ((--coins < 0) ? 0 : coins);
              break;
            case 5:
              clearLevel = ((--clearLevel < 0) ? 0 : clearLevel);

              break;
            case 6:
              arrows = ((--arrows < 0) ? 0 : arrows);
              break;
            case 7:
              shields = ((--shields < 0) ? 0 : shields);
            }
          }
          else {
            flashActive = true;
            flashLevel = 0;
          }
          // Shows the pressed state of the left arrow on the selected cell for this frame.
          screenGraphics.drawRegion(numberImages[4], numberImages[4].getWidth() / 2, 0, numberImages[4].getWidth() / 2, numberImages[4].getHeight(), Sprite.TRANS_NONE, this.cellPositions[lifeCount][0] + 10, this.cellPositions[lifeCount][1] + numberImages[5].getHeight() + 4, 0);
        }
        else
        {
          lifeCount = (--lifeCount < 0) ? this.cellPositions.length - 1 : lifeCount;
          wrapText(strings[(75 + lifeCount)], 215);
        }
      }

      if ((isKeyHeld(8)) || (isKeyHeld(1024)))
      {
        if (bonusActive2)
        {
          // Spending needs a free point and a cell below the cap of 3; otherwise the pool blinks.
          if ((rankingOffset > 0) && (inventory[lifeCount] < 3)) {
            rankingOffset = (--rankingOffset < 0) ? 0 : rankingOffset;
            // Caps the count at 3: an increment to 4 fails the test and stores 3.
            inventory[lifeCount] = ((++inventory[lifeCount] < 4) ? inventory[lifeCount] : 3);
            switch (lifeCount) {
            case 0:
              attackLevel = ((++attackLevel > 3) ? 3 : attackLevel);
              break;
            case 1:
              keys = ((++keys > 3) ? 3 : keys);
              break;
            case 2:
              hitCount = ((++hitCount > 3) ? 3 : hitCount);
              break;
            case 3:
              bombs = ((++bombs > 3) ? 3 : bombs);
              break;
            case 4:
              coins = ((++coins > 3) ? 3 : coins);
              break;
            case 5:
              clearLevel = ((++clearLevel > 3) ? 3 : clearLevel);

              break;
            case 6:
              arrows = ((++arrows > 3) ? 3 : arrows);
              break;
            case 7:
              shields = ((++shields > 3) ? 3 : shields);
            }
          }
          else {
            flashActive = true;
            flashLevel = 0;
          }
          screenGraphics.drawRegion(numberImages[4], numberImages[4].getWidth() / 2, 0, numberImages[4].getWidth() / 2, numberImages[4].getHeight(), Sprite.TRANS_MIRROR, this.cellPositions[lifeCount][0] + 28, this.cellPositions[lifeCount][1] + numberImages[5].getHeight() + 4, 0);
        }
        else
        {
          // Moves right, wrapping from the last cell back to 0, and rewraps the description for
          // the new cell.
          lifeCount = (++lifeCount < this.cellPositions.length) ? lifeCount : 0;
          wrapText(strings[(75 + lifeCount)], 215);
        }
      }

      // Confirm keys toggle edit mode; outside gameMode 1 a cell whose levelData entry is -1
      // cannot enter edit mode.
      if ((isKeyHeld(1048576)) || (isKeyHeld(512)) || (isKeyHeld(65536)))
      {
        if (gameMode == 1)
          bonusActive2 = !bonusActive2;
        else if (levelData[levelIndex][stageIndex][(4 + lifeCount)] != -1)
        {
          bonusActive2 = !bonusActive2;
        }
      }
      // Leaving releases the menu, font and upgrade images and the loaded frame sets, including
      // frame set 7 used by the loading animation, before switching to scene 9.
      if (isKeyHeld(131072) && !this.hasUnlock) {
        releaseMenuImages();

        if (fontImages != null) {
          i = 0;
          while (i < fontImages.length)
          {
            if (fontImages[i] != null) {
              fontImages[i] = null;
            }
            ++i;
          }
          fontImages = null;
        }

        freeUpgradeImages();
        System.out.println(new StringBuffer().append("upGradePoints_rms=").append(rankingSelected).toString());

        if (imgHudB != null)
        {
          imgHudB = null;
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
    if (fontImages == null) {
      fontImages = new Image[8];
      if (fontImages[4] == null) {
        fontImages[4] = loadImage("/cm_4.png");
      }

      if (fontImages[5] == null) {
        fontImages[5] = loadImage("/cm_5.png");
      }

      if (fontImages[7] == null)
        fontImages[7] = loadImage("/cm_7.png");
    }
  }

  /**
   * Loads /ug_1.png through /ug_10.png into entries 1 to 10; entry 0 is never filled.
   */
  private static void loadUpgradeImages()
  {
    try {
      if (numberImages == null) {
        numberImages = new Image[11];

        int i = 1;
        while (i < numberImages.length)
        {
          numberImages[i] = Image.createImage(new StringBuffer().append("/ug_").append(i).append(".png").toString());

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
    if (numberImages != null) {
      int i = 1;
      while (i < numberImages.length)
      {
        numberImages[i] = null;

        ++i; }

      numberImages = null;
    }
  }

  /**
   * Reads the entry table from /a.bin into slots and the static Button arrays, then loads strings,
   * dialog images and frame set 7 with its loading animation.
   */
  private static void loadLevelResources()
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
      if (bgTileB == null)
      {
        bgTileB = Image.createImage("/shifou.png");
      }
      if (bgTileC == null) {
        bgTileC = Image.createImage("/anniu.png");
      }
      if (aboutImage == null) {
        aboutImage = Image.createImage("/messageBox_1.png");
      }

      loadGli(7, true);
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
      loadGli(7, true);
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
    bufferStride = 0;
    bufferHeight = 0;
    bufferRows = 0;
    bufferOffset = 0;
    bufferWidth = 0;
    bufferCols = 0;
    int i = 0;
    while (i < 6) {
      bufferColors[i] = 0;

      ++i;
    }
    colorMax = 0;
    colorIndex = 0;
  }

  // Circular queue of six slots; one stays free to tell a full queue from an empty one.
  private static boolean enqueueKey(int key)
  {
    // With read position 0 and write position 5, (5 + 1) % 6 is 0, so the queue reports full while
    // holding five snapshots; a full queue drops the new snapshot and callers ignore the false
    // result.
    if ((colorIndex + 1) % 6 == colorMax)
    {
      return false;
    }

    bufferColors[colorIndex] = key;
    colorIndex = (colorIndex + 1) % 6;
    return true;
  }

  /**
   * Tests the given bits against bufferHeight, a mask separate from bufferCols, so a key counts as
   * held only once bufferHeight has been updated.
   */
  static boolean isKeyHeld(int key)
  {
    if ((bufferHeight & key) != 0)
      return true;

    return false;
  }

  /**
   * Outside command mode and when not locked, a press sets its bit in the running mask and queues
   * the new mask; while locked and not in command mode presses are ignored.
   */
  protected final void keyPressed(int i) {
    if ((!colorLocked) && (!commandMode))
    {
      int mask = keyMask(i);
      bufferCols |= mask;
      enqueueKey(bufferCols);
      return;
    }

    if (commandMode)
    {
      System.out.println(new StringBuffer().append("keyCode=").append(i).toString());
      // In command mode only key code -6 is handled: it picks music by gameState, stopping or
      // restarting it, and then leaves command mode.
      if (i == -6)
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
        commandMode = false;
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
    bufferCols &= (mask ^ 0xFFFFFFFF);
    enqueueKey(bufferCols);
  }
}
