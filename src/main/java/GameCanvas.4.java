/*
 * Draws the game's front-end screens on a 240x320 MIDP canvas: a timed logo sequence, a percentage
 * loading screen, a five-item main menu with a confirm overlay, a three-item mode menu, a settings
 * prompt and a scrolling text list. Each draw method runs once per frame for the current scene,
 * polls keys through isKeyHeld and switches scenes with setScene. Static fields carry animation
 * progress between frames (panelY, bannerX, itemIndex, defaultLives, bannerSteps), so
 * resetPanelState must run before a menu is entered again or its slide-in will not replay.
 * highScore doubles as the loading percentage that updateTransition advances and drawReadingScreen
 * prints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int MAX_CHUNK;
	public static Stage[] frames;
	static Button[] slots;
	static int frameTick,cameraY;
	static byte difficulty, keyA;
	static int dragEndX, dragEndY;
	static int[] board;
	static boolean soundOn;
	static int stageIndex;
	static int bonusCount;
	static final short[][][] levelData;
	static int gameMode;
	static int selectedRow;
	private static Image gameOverImg;
	private static Image backgroundImage;
	private static Image imgButton;
	private static Image imgTitle;
	private static Image imgCursor;
	static boolean frameDirty;
	private static boolean menuActive;
	private static Image bgTileB;
	private static Image bgTileC;
	private static Image aboutImage;
	private static int cursorX;
	private static int cursorY;
	private static int dragX;
	private static int dragY;
	private static boolean showHint;
	private static TileSprite loadingAnim;
	private static Image frameImg;
	private static Image iconSelect;
	private static Image gridImg;
	private static Image iconTeng;
	private static Image iconSprite;
	private static Image iconSpriteEfc;
	private static Image aboutPanelImage;
	private static Image cursorImage2;
	private static Image brandImage;
	private static Image iconKuang;
	private static Image aboutImage2;
	private static Image helpImage;
	private static boolean gameStarted;
	private static boolean gameStarted2;
	private static long lastBlinkTime;
	private static boolean blinkOn3;
	private static TileSprite headerActor;
	private static TileSprite footerActor;
	private static TileSprite leftActor;
	private static TileSprite menuIconD;
	private static TileSprite centerActor;
	private static TileSprite cursorActor;
	private static TileSprite extraActor;
	private static boolean[] itemSelected;
	private static byte menuIndex;
	private static short panelY;
	private static boolean panelDone;
	private static byte defaultLives;
	private static boolean hasBonus;
	private static short bannerX;
	private static boolean bannerDone;
	private static byte bannerSteps;
	private static boolean bannerToggle;
	private static byte[] itemState;
	private static byte itemIndex;
	private static boolean hasSave;
	private boolean autoMove;
	private byte alignX;
	private byte alignY;
	private boolean blinkState;
	private int dragOffset;
	private static String[] creditLines;
	private static int creditScroll;
	private short cursorPos;
	private static short listCursor;
	private byte dropLevel;
	private static int highScore;
	static int gameState;
	private static int comboHold;
	static Graphics screenGraphics;
	private static Image cgBgImg;
	private static Font textFont;
	private static int fontHeight;
	private static boolean exitRequested;
	private static int bufferHeight;
	static int levelCount;
	static int levelIndex;
	private int animFrame;
	private static int displayLevel;
	private static int displayRound;
	private static int exitMode;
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
	 * comboHold counts frames across calls. Values 1 to 29 show imgButton, 30 to 59 show imgTitle
	 * and 60 to 89 show imgCursor, each centred with anchor 3. At 90 the method moves to scene 100
	 * and drops all three images, so this screen cannot be drawn again until they are reloaded.
	 */
	private void drawLoadingScreen(Graphics graphics) {
	    fillBackground(graphics, 16777215);
	    if (++comboHold < 30) {
	        graphics.drawImage(imgButton, 120, 160, 3);
	    } else if (comboHold < 60) {
	        graphics.drawImage(imgTitle, 120, 160, 3);
	    } else if (comboHold < 90) {
	        graphics.drawImage(imgCursor, 120, 160, 3);
	    } else {
	        setScene(100);
	        imgButton = null;
	        imgTitle = null;
	        imgCursor = null;
	        System.gc();
	    }
	}

	/**
	 * Puts the touch cursor back at (1,1), clears any drag and hides the hint.
	 */
	private static void resetTouchState() {
		cursorX = 1;
		cursorY = 1;
		dragX = 0;
		dragY = 0;
		showHint = false;
	}

	/**
	 * The x argument is ignored; aboutImage is always centred horizontally at 120. The method also
	 * marks the hint as shown.
	 */
	private static void drawBanner(int x, int y) {
		screenGraphics.drawImage(aboutImage, 120, y, 3);
		showHint = true;
	}
	/**
	 * Both keys lead to scene 90 and drop bgTileB, so bgTileB must be reloaded before this screen
	 * is drawn again. If both keys are held in the same frame, the second block runs last and its
	 * exitMode 0 with exitRequested false wins.
	 */
	private void drawHelpScreen(Graphics graphics) {
		fillWhite(graphics);
		graphics.drawRegion(bgTileB, 0, 0, 166, 25, 0, 36, 131, 20);
		graphics.drawRegion(bgTileB, 36, 27, 21, 22, 0, 4, 295, 20);
		graphics.drawRegion(bgTileB, 98, 27, 21, 22, 0, 215, 295, 20);
		graphics.setColor(0);
		graphics.setFont(textFont);
		graphics.drawString("(关闭音乐可提高运行速度)", 120, 160, 17);
		if (isKeyHeld(65536)) {
			exitMode = 4;
			exitRequested = true;
			setScene(90);
			bgTileB = null;
		}
		if (isKeyHeld(131072)) {
			exitMode = 0;
			menuActive = false;
			dropLevel = 0;
			exitRequested = false;
			setScene(90);
			bgTileB = null;
		}
		// Cleared on every frame this screen is shown, so the percentage counter used by the
		// loading screen starts again from 0.
		highScore = 0;
	}
	/**
	 * Paints the loading screen from highScore, which serves as a 0 to 100 percentage. Outside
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
			screenGraphics.drawString(new StringBuffer(String.valueOf(highScore)).append("%").toString(), 140,
					320 - fontHeight - 10, 17);
		} else {
			if (gameMode != 1 && gameMode != 2) {
				// Level and round are shown one-based. For example, levelIndex 0 and stageIndex 2
				// print "1-3".
				displayLevel = levelIndex + 1;
				displayRound = stageIndex + 1;
				if (gameMode != 2) {
					screenGraphics.setColor(0);
					screenGraphics.setFont(textFont);
					screenGraphics.drawString(new StringBuffer(String.valueOf(displayLevel)).append("-")
							.append(displayRound).toString(), 120, 30, 17);
					screenGraphics.drawString(new StringBuffer(String.valueOf(highScore)).append("%").toString(), 140,
							320 - fontHeight - 10, 17);
				}
			}
			drawWrappedText(graphics, 120, 100, false, 1, 5000, 17);
			screenGraphics.setColor(0);
			screenGraphics.setFont(textFont);
			screenGraphics.drawString("读取中", 100, 320 - fontHeight - 10, 17);
			screenGraphics.drawString(new StringBuffer(String.valueOf(highScore)).append("%").toString(), 140,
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
		if (bgTileB != null) {
			bgTileB = null;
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
			loadGli(6, true);
			slots[6].sprite = frames[6];
			if (headerActor == null) {
				headerActor = TileSprite.create(6, 2, 47872, 40960, false);
			}
			if (footerActor == null) {
				footerActor = TileSprite.create(6, 3, 26112, 58368, false);
			}
			if (leftActor == null) {
				leftActor = TileSprite.create(6, 0, 48128, 11008, false);
			}
			if (menuIconD == null) {
				menuIconD = TileSprite.create(6, 1, 16128, 34304, false);
			}
			if (centerActor == null) {
				centerActor = TileSprite.create(6, 4, 43520, 9984, false);
			}
			if (cursorActor == null) {
				cursorActor = TileSprite.create(6, 5, 18176, 32768, false);
			}
			if (extraActor == null) {
				extraActor = TileSprite.create(6, 6, 45824, 46336, false);
			}
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
	}
	/**
	 * Clears every loaded frame bank together with the matching slot's sprite. This needs slots to
	 * be at least as long as frames. Slot 7 is cleared even when frames is null.
	 */
	private static void releaseLevelImages() {
		if (frames != null) {
			for (int index = 0; index < frames.length; ++index) {
				frames[index] = null;
				slots[index].sprite = null;
			}
		}
		if (slots[7].sprite != null) {
			slots[7].sprite = null;
		}
	}
	/**
	 * Steps the loading percentage once per frame and uses particular values as trigger points, so
	 * image loading is spread over many frames instead of stalling a single one. Each load is
	 * guarded by a null check, so a second pass does not reload images.
	 */
	private void updateTransition(Graphics graphics) {
	    switch (highScore) {
	        case 15 -> {
	            if (frameImg == null)         frameImg = loadImage("/pai.png");
	        }
	        case 16 -> {
	            if (iconSelect == null)       iconSelect = loadImage("/paihangbang.png");
	        }
	        case 40 -> {
	            loadUpgradeMenuImages();
	        }
	        case 45 -> {
	            if (bgTileC == null)          bgTileC = loadImage("/anniu.png");
	            if (gridImg == null)          gridImg = loadImage("/shugan.png");
	        }
	        case 55 -> {
	            if (cursorImage2 == null)     cursorImage2 = loadImage("/chibang.png");
	        }
	        case 70 -> {
	            if (iconTeng == null)         iconTeng = loadImage("/jiaoye.png");
	            if (iconSprite == null)       iconSprite = loadImage("/kuan.png");
	        }
	        case 75 -> {
	            if (brandImage == null)       brandImage = loadImage("/mcdf.png");
	            if (iconKuang == null)        iconKuang = loadImage("/paihangfont.png");
	            if (aboutImage2 == null)      aboutImage2 = loadImage("/guanyu.png");
	        }
	        case 80 -> {
	            if (helpImage == null)        helpImage = loadImage("/bangzhu.png");
	            if (iconSpriteEfc == null)    iconSpriteEfc = loadImage("/shezhilingjian.png");
	        }
	        // At 100 percent the next scene is chosen in priority order: gameStarted starts music
	        // track 0 and goes to scene 104, gameStarted2 returns to scene 7, and otherwise the
	        // game goes to scene 102.
	        case 100 -> {
	            if (gameStarted) {
	                resetPanelState();
	                playMusic(0, -1);
	                setScene(104);
	            } else if (gameStarted2) {
	                resetPanelState();
	                setScene(7);
	            } else {
	                setScene(102);
	            }
	        }
	        // default: do nothing
	    }
	    drawReadingScreen(graphics, highScore);
	    // The increment happens after drawing and is clamped, so once 100 is reached the case
	    // above runs again on every frame.
	    highScore += 1;
	    highScore = (highScore > 100) ? 100 : highScore;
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
		// A nonzero bufferHeight ends the prompt: cgBgImg is dropped, the menu animation is
		// rewound and scene 7 is entered.
		if ((bufferHeight != 0 ? 1 : 0) != 0) {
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
	 * reveal is item 0. The bounce counters (defaultLives, bannerSteps) are set back to 3 and the
	 * selection returns to item 0.
	 */
	private static void resetPanelState() {

		panelY = 320;
		panelDone = false;
		bannerX = -60;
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
		hasSave = false;
		menuIndex = 0;
		defaultLives = 3;
		bannerSteps = 3;
		hasBonus = false;
		bannerToggle = false;
		listCursor = 266;
	}
	/**
	 * Drops the menu images and the seven menu actors, then requests garbage collection. After
	 * this, loadMenuSprites must run before either menu is drawn, because both menus dereference
	 * the actors.
	 */
	private static void releaseMenuImages() {
		if (frameImg != null) {
			frameImg = null;
		}
		if (iconSelect != null) {
			iconSelect = null;
		}
		if (gridImg != null) {
			gridImg = null;
		}
		if (cursorImage2 != null) {
			cursorImage2 = null;
		}
		if (headerActor != null) {
			headerActor = null;
		}
		if (footerActor != null) {
			footerActor = null;
		}
		if (leftActor != null) {
			leftActor = null;
		}
		if (menuIconD != null) {
			menuIconD = null;
		}
		if (centerActor != null) {
			centerActor = null;
		}
		if (cursorActor != null) {
			cursorActor = null;
		}
		if (extraActor != null) {
			extraActor = null;
		}
		System.gc();
	}

	private static void fillWhite(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
	}
	/**
	 * Moves the panel up 100 px per frame (320, 220, 120, 20, -80), then settles it with shrinking
	 * bounces. When it first crosses 5 it is pinned at 5 and hasBonus is set. On the next frame it
	 * jumps to 5+3*3=14 and defaultLives drops to 2. The pattern repeats with 11 and then 8, after
	 * which it is pinned at 5 and panelDone is set.
	 */
	private static void drawPanelSlide(Graphics graphics) {
		if (!panelDone && panelY >= 5) {
			panelY = (short) (panelY - 100);
			if (panelY <= 5) {
				if (defaultLives > 0) {
					if (hasBonus) {
						panelY = 5;
						panelY = (short) (5 + defaultLives * 3);
						--defaultLives;
						hasBonus = false;
					} else {
						panelY = 5;
						hasBonus = true;
					}
				} else {
					panelY = 5;
					panelDone = true;
				}
			}
		}
		graphics.drawImage(gridImg, -1, panelY, 20);
	}
	/**
	 * Slides the banner right 50 px per frame (-60, -10, 40). Each time it passes 0 it alternates
	 * between snapping to 0 and snapping to bannerSteps, so it settles through offsets 3, 2 and 1.
	 * With no steps left it is pinned at 0 and bannerDone is set, which allows advanceItem to
	 * start revealing items.
	 */
	private static void drawBannerSlide(Graphics graphics) {
	    if (!bannerDone) {
	        short bx = bannerX;
	        bx = (short) (bx + 50);
	        bannerX = bx;
	        if (bx > 0) {
	            if (bannerSteps > 0) {  
	                if (bannerToggle) {
	                    bx = 0;
	                    bx = (short) (bx + bannerSteps); 
	                    bannerX = bx;
	                    bannerSteps = (byte) (bannerSteps - 1); 
	                    bannerToggle = false;
	                } else {
	                    bx = 0;
	                    bannerX = bx;
	                    bannerToggle = true;
	                }
	            } else {
	                bx = 0;
	                bannerX = bx;
	                bannerDone = true;
	            }
	        }
	    }
	    graphics.drawRegion(frameImg, 0, 0, 127, 60, 0, 0, bannerX, 20);
	}

	/**
	 * Once the banner has settled, each call reveals one more item. When the index would go past
	 * max it is clamped, hasSave is set to stop further reveals and item 0 becomes selected.
	 * itemState holds six entries, so max must be at most 5.
	 */
	private static void advanceItem(byte max) {
	    if (!hasSave && bannerDone) {
	        if (++itemIndex > max) {
	            itemIndex = max;
	            hasSave = true;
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
		headerActor.frameNum = 0;
		headerActor.reloadFrame();
		headerActor.finished = false;
		footerActor.frameNum = 0;
		footerActor.reloadFrame();
		footerActor.finished = false;
		leftActor.frameNum = 0;
		leftActor.reloadFrame();
		leftActor.finished = false;
		menuIconD.frameNum = 0;
		menuIconD.reloadFrame();
		menuIconD.finished = false;
		centerActor.frameNum = 0;
		centerActor.reloadFrame();
		centerActor.finished = false;
		cursorActor.frameNum = 0;
		cursorActor.reloadFrame();
		cursorActor.finished = false;
		extraActor.frameNum = 0;
		extraActor.reloadFrame();
		extraActor.finished = false;
	}
	/**
	 * Each actor follows one rule: when unselected it shows frame 0; when selected it plays its
	 * animation until finished and then holds frame 2. The item-to-actor mapping is 0 header, 1
	 * the static iconSelect image, 2 footer, 3 menuIconD and 4 left; item 5 is a static tile only.
	 */
	private void drawMainMenu(Graphics graphics) {
		fillWhite(graphics);
		drawPanelSlide(graphics);
		advanceItem((byte) 5);
		if (itemState[0] == 1 && headerActor.slot >= 0) {
			if (!itemSelected[0]) {
				headerActor.finished = true;
				headerActor.frameNum = 0;
				headerActor.reloadFrame();
				headerActor.paint(graphics);
			} else if (!headerActor.finished) {
				headerActor.paint(graphics);
			} else {
				headerActor.frameNum = 2;
				headerActor.reloadFrame();
				headerActor.paint(graphics);
			}
		}
		if (itemState[2] == 1 && footerActor.slot >= 0) {
			if (!itemSelected[2]) {
				footerActor.frameNum = 0;
				footerActor.reloadFrame();
				footerActor.paint(graphics);
			} else if (!footerActor.finished) {
				footerActor.paint(graphics);
			} else {
				footerActor.frameNum = 2;
				footerActor.reloadFrame();
				footerActor.paint(graphics);
			}
		}
		if (itemState[4] == 1 && leftActor.slot >= 0) {
			if (!itemSelected[4]) {
				leftActor.frameNum = 0;
				leftActor.reloadFrame();
				leftActor.paint(graphics);
			} else if (!leftActor.finished) {
				leftActor.paint(graphics);
			} else {
				leftActor.frameNum = 2;
				leftActor.reloadFrame();
				leftActor.paint(graphics);
			}
		}
		if (itemState[3] == 1 && menuIconD.slot >= 0) {
			if (!itemSelected[3]) {
				menuIconD.frameNum = 0;
				menuIconD.reloadFrame();
				menuIconD.paint(graphics);
			} else if (!menuIconD.finished) {
				menuIconD.paint(graphics);
			} else {
				menuIconD.frameNum = 2;
				menuIconD.reloadFrame();
				menuIconD.paint(graphics);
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
			graphics.drawRegion(bgTileC, 54, 0, 54, 49, 0, 0, 270, 20);
		}
		if(itemState[5] == 1) {
			graphics.drawRegion(bgTileC, 0, 0, 54, 49, 0, 186, 270, 20);
		}
		drawBannerSlide(graphics);
		// In the overlay, alignY counts down and flips blinkState whenever it reaches 0, reloading
		// to 2, so the two cursor images shift 1 px every other frame around the option chosen by
		// alignX.
		if (autoMove) {
			alignY--;
			if (alignY == 0) {
				blinkState = !blinkState;
				alignY = 2;
			}
			if (alignX == 0) {
				graphics.drawImage(aboutPanelImage, 12, 113, 20);
				graphics.drawImage(cursorImage2, 32 - (blinkState ? 1 : 0), 159, 20);
				graphics.drawRegion(cursorImage2, 0, 0, 23, 23, 2, 79 + (blinkState ? 1 : 0), 159, 20);
			} else {
				graphics.drawImage(aboutPanelImage, 12, 113, 20);
				graphics.drawImage(cursorImage2, 128 - (blinkState ? 1 : 0), 159, 20);
				graphics.drawRegion(cursorImage2, 0, 0, 23, 23, 2, 175 + (blinkState ? 1 : 0), 159, 20);
			}
			graphics.drawRegion(bgTileC, 53, 0, 55, 49, 0, 0, 271, 20);
			graphics.drawRegion(bgTileC, 109, 0,53, 49, 0, 187, 271, 20);
		}
		
		// Navigation is a fixed graph driven by key bits 1 and 2. Both checks inside a branch can
		// run in the same frame, and the second one overrides the first.
		if (!autoMove) {
			if (menuIndex == 0) {
				if (isKeyHeld(1)) {
					menuIndex = 3;
					resetMenuSprites();
				}
				if (isKeyHeld(2)) {
					menuIndex = 2;
					resetMenuSprites();
				}
			} else if (menuIndex == 1) {
				if (isKeyHeld(2)) {
					menuIndex = 4;
					resetMenuSprites();
				}
				if (isKeyHeld(1)) {
					menuIndex = 2;
					resetMenuSprites();
				}
			} else if (menuIndex == 2) {
				if (isKeyHeld(1)) {
					menuIndex = 0;
					resetMenuSprites();
				}
				if (isKeyHeld(2)) {
					menuIndex = 1;
					resetMenuSprites();
				}
			} else if (menuIndex == 3) {
				if (isKeyHeld(1)) {
					menuIndex = 4;
					resetMenuSprites();
				}
				if (isKeyHeld(2)) {
					menuIndex = 0;
					resetMenuSprites();
				}
			} else if (menuIndex == 4) {
				if (isKeyHeld(2)) {
					menuIndex = 3;
					resetMenuSprites();
				}
				if (isKeyHeld(1)) {
					menuIndex = 1;
					resetMenuSprites();
				}
			}
			selectItem(menuIndex);
			// Confirming runs the action for the current item. Item 0 clears the percentage
			// counter and goes to scene 104. Item 1 starts an ActionThread and destroys the
			// MIDlet. Items 2, 3 and 4 rewind the menu and go to scenes 97, 103 and 22.
			if (isKeyHeld(65536) || isKeyHeld(1048576) || isKeyHeld(512)) {
				switch (menuIndex) {
				case 0:
					highScore = 0;
					resetPanelState();
					setScene(104);
					break;
				case 1:
					ActionThread thread;
					(thread = new ActionThread(this)).start();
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
			if (isKeyHeld(131072)) {
				if (aboutPanelImage == null) {
					aboutPanelImage = loadImage("/jiashuyouxi.png");
				}
				autoMove = true;
				return;
			}
			return;
		}
		if (isKeyHeld(4)) {
			alignX = 0;
		}
		if (isKeyHeld(8)) {
			alignX = 1;
		}
		if (isKeyHeld(131072)) {
			autoMove = false;
		}
		// Confirming option 0 loads the logo image and goes to scene 60; confirming option 1
		// simply closes the overlay.
		if (isKeyHeld(1048576) || isKeyHeld(65536)) {
			if (alignX == 0) {
				if (backgroundImage == null) {
					backgroundImage = loadImage("/logo/last.png");
				}
				setScene(60);
				return;
			}
			autoMove = false;
		}
	}
	/**
	 * Works like the main menu with three animated items: 0 centerActor, 1 extraActor and 2
	 * cursorActor, plus two static tiles for items 3 and 4. The caption slides in 27 px to the
	 * right of the banner until the banner settles.
	 */
	private void drawSecondMenu(Graphics graphics) {
		fillWhite(graphics);
		drawPanelSlide(graphics);
		advanceItem((byte) 4);
		if (itemState[0] == 1 && centerActor.slot >= 0) {
			if (!itemSelected[0]) {
				centerActor.frameNum = 0;
				centerActor.reloadFrame();
				centerActor.paint(graphics);
			} else if (!centerActor.finished) {
				centerActor.paint(graphics);
			} else {
				centerActor.frameNum = 2;
				centerActor.reloadFrame();
				centerActor.paint(graphics);
			}
		}
		if (itemState[2] == 1 && cursorActor.slot >= 0) {
			if (!itemSelected[2]) {
				cursorActor.frameNum = 0;
				cursorActor.reloadFrame();
				cursorActor.paint(graphics);
			} else if (!cursorActor.finished) {
				cursorActor.paint(graphics);
			} else {
				cursorActor.frameNum = 2;
				cursorActor.reloadFrame();
				cursorActor.paint(graphics);
			}
		}
		if (itemState[1] == 1 && extraActor.slot >= 0) {
			if (!itemSelected[1]) {
				extraActor.frameNum = 0;
				extraActor.reloadFrame();
				extraActor.paint(graphics);
			} else if (!extraActor.finished) {
				extraActor.paint(graphics);
			} else {
				extraActor.frameNum = 2;
				extraActor.reloadFrame();
				extraActor.paint(graphics);
			}
		}
		if(itemState[3] == 1) {
			graphics.drawRegion(bgTileC, 54, 0, 54, 49, 0, 0, 270, 20);
		}
		if(itemState[4] == 1) {
			graphics.drawRegion(bgTileC, 109, 0, 53, 49, 0, 186, 270, 20);
		}
		drawBannerSlide(graphics);
		if (bannerDone) {
			graphics.drawRegion(frameImg, 28, 66, 70, 20, 0, 28, 27, 20);
		} else {
			graphics.drawRegion(frameImg, 28, 66, 70, 20, 0, 28, bannerX + 27, 20);
		}
		// Key 1 cycles the selection 0 to 1 to 2 and back to 0, and key 2 cycles it the other way.
		if (menuIndex == 0) {
			if (isKeyHeld(2)) {
				menuIndex = 2;
				resetMenuSprites();
			}
			if (isKeyHeld(1)) {
				menuIndex = 1;
				resetMenuSprites();
			}
		} else if (menuIndex == 1) {
			if (isKeyHeld(1)) {
				menuIndex = 2;
				resetMenuSprites();
			}
			if (isKeyHeld(2)) {
				menuIndex = 0;
				resetMenuSprites();
			}
		} else if (menuIndex == 2) {
			if (isKeyHeld(1)) {
				menuIndex = 0;
				resetMenuSprites();
			}
			if (isKeyHeld(2)) {
				menuIndex = 1;
				resetMenuSprites();
			}
		}
		selectItem(menuIndex);
		// Each choice sets gameMode before changing scene. Mode 2 also resets the level, stage and
		// level count to 0 before entering scene 9, which the loading screen handles on its own
		// branch.
		if (isKeyHeld(65536) || isKeyHeld(1048576)) {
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
				levelIndex = 0;
				stageIndex = 0;
				levelCount = 0;
				setScene(9);
				break;
			}
		}
		if (isKeyHeld(131072)) {
			resetPanelState();
			setScene(7);
		}
	}
	/**
	 * Shows ten lines starting at creditScroll, spaced 17 px apart inside a 150x158 clip box and
	 * shifted by cursorPos and dragOffset. creditScroll is capped at 26, so creditLines needs at
	 * least 36 entries; at the cap, rows 26 to 35 are shown.
	 */
	private void drawHelpList(Graphics graphics) {
		fillWhite(graphics);
		drawHeader(graphics);
		int dragOffset = this.dragOffset;
		Graphics gfx = graphics;
		GameCanvas canvas = this;
		gfx.setClip(45, 85, 150, 158);
		gfx.setFont(textFont);
		for (int row = creditScroll; row < creditScroll + 10; ++row) {
			gfx.drawString(creditLines[row], 120,
					84 - canvas.cursorPos + dragOffset + (row - creditScroll) * 17, 17);
		}
		gfx.setClip(0, 0, 240, 320);
		// While more lines remain below, a marker image bobs down through offsets 0 to 3 and wraps
		// back to 0.
		if (creditScroll < 26) {
			graphics.drawImage(gameOverImg, 187, 230 + animFrame, 0);
			animFrame = ++animFrame < 4 ? animFrame : 0;
		}

		if (isKeyHeld(1048576) || isKeyHeld(2)) {
			creditScroll = ++creditScroll < 26 ? creditScroll : 26;
			System.out.println(new StringBuffer("drawHelpIndex==").append(creditScroll).toString());
		}
		if (isKeyHeld(1)) {
			creditScroll = --creditScroll < 0 ? 0 : creditScroll;
		}
		// Leaving the list clears the drag offset so the list opens unshifted next time, then
		// rewinds the menu and returns to scene 7.
		if (isKeyHeld(131072)) {
			this.dragOffset = 0;
			resetPanelState();
			setScene(7);
		}
	}
}
