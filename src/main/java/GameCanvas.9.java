/*
 * Runs board effects on a 9-row, 7-column grid held in TileSprite.board, where each cell holds
 * either an index into actors or one of the markers -1 and -2. findMatches scans for same-level
 * arrangements one move from a line. The public methods each choose cells by their own rule: a
 * random level, a row or column, flagged tiles, or a random area. For every live tile chosen they
 * call TileSprite.recordCombo and markMerging, and selected tiles raise TileSprite.comboCount up
 * to a per-stage cap. The static counters chainIndex and moveCounter carry over between calls and
 * limit how many tiles one call clears.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{

	static final int MAX_CHUNK;
	/**
	 * Tile objects addressed by the non-negative values stored in TileSprite.board; every method
	 * here reads level, selected, animId or state from the entry a board cell points to.
	 */
	static TileSprite[] actors;
	static int frameTick;
	static int cameraY;
	static int dragStartY;
	static int[] board;
	static int stageIndex;
	/**
	 * Element [levelIndex][stageIndex][1] is the cap on TileSprite.comboCount for the current
	 * stage: selected tiles raise the count only while it is below this value.
	 */
	static final short[][][] levelData;
	static int comboCount;
	/**
	 * explodeSpecial checks this: in mode 0 it stops taking tiles once the combo cap is reached,
	 * and in mode 1 it ignores the cap.
	 */
	static int gameMode;
	static int levelIndex;
	static int coins;
	static int clearLevel;
	/**
	 * Counts tiles cleared by explodeSpecial in the current burst; it is reset to 0 only when the
	 * burst limit is hit, so a call that ends early leaves its count for the next call.
	 */
	static int moveCounter;
	/**
	 * chainIndex plays the same role for runPowerup; cursorIndex, cursorRow2 and cursorCol2 hold
	 * explodeArea's centre cell and the last board value it passed to triggerTile.
	 */
	private static int chainIndex, cursorIndex, cursorRow2, cursorCol2;

	// Checks each cell against fixed three-tile patterns of one level and passes every matching anchor cell to drawHelpHint.
	private static void findMatches() {
		int b;
		// First pattern: anchor (a,b) against (a+1,b+1) plus either (a+2,b+1) or (a+1,b+2). The
		// limits a<7 and b<5 keep a+2 ≤ 8 and b+2 ≤ 6 on the board; e.g. anchor (0,0) with
		// same-level tiles at (1,1) and (2,1) is reported.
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
						&& (actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 2][b + 1]].level
						|| actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b + 2]].level))) {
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
						&& (actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 2][b + 1]].level
						|| actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b + 2]].level))) {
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
						&& (actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b - 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 2][b - 1]].level
						|| actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b - 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b - 2]].level))) {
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
						&& (actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b - 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 2][b - 1]].level
						|| actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b - 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b - 2]].level))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Gap pattern: anchor plus same-level tiles at distance 2 and 3 along its row (b+2, b+3)
		// or its column (a+2, a+3); the limits a<6 and b<4 keep a+3 ≤ 8 and b+3 ≤ 6.
		for (int a = 0; a < 6; a++) {
			for (b = 0; b < 4; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a][b + 2] != -1 && TileSprite.board[a + 2][b] != -1 && TileSprite.board[a][b + 3] != -1
						&& TileSprite.board[a + 3][b] != -1 && TileSprite.board[a][b] != -1 && TileSprite.board[a][b] != -2 && (TileSprite.board[a][b + 2] != -1
						&& TileSprite.board[a][b + 3] != -1 && TileSprite.board[a + 2][b] != -1 && TileSprite.board[a + 3][b] != -1
						&& TileSprite.board[a][b + 2] != -2 && TileSprite.board[a][b + 3] != -2 && TileSprite.board[a + 2][b] != -2
						&& TileSprite.board[a + 3][b] != -2 && (actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a][b + 2]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a][b + 3]].level
						|| actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 2][b]].level && actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 3][b]].level))) {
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
						&& TileSprite.board[a - 3][b] != -2 && (actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a][b - 2]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a][b - 3]].level
						|| actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 2][b]].level && actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 3][b]].level))) {
					drawHelpHint(a, b);
				}
			}
		}
		// Anchor with same-level tiles diagonally on both sides in the next row, at (a+1,b-1) and
		// (a+1,b+1); b stays in 1..5 so both columns exist.
		for (int a = 1; a < 8; a++) {
			for (b = 1; b < 6; b++) {
				if (TileSprite.board[a][b] != -1 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b - 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b - 1] != -1 && TileSprite.board[a][b] != -1
						&& TileSprite.board[a][b] != -2 && TileSprite.board[a + 1][b + 1] != -1 && TileSprite.board[a + 1][b - 1] != -1
						&& TileSprite.board[a + 1][b + 1] != -2 && TileSprite.board[a + 1][b - 1] != -2
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b - 1]].level) {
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
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b - 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b - 1]].level) {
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
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b - 1]].level) {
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
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a + 1][b + 1]].level
						&& actors[TileSprite.board[a][b]].level == actors[TileSprite.board[a - 1][b + 1]].level) {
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
	public static void runPowerup(int type) {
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
								&& (actors[TileSprite.board[a][b]].level != -1) && (actors[TileSprite.board[a][b]].level == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							// Only selected tiles raise comboCount, and only while it is below the
							// stage cap; with a cap of 4 and comboCount already 4, nothing is
							// added.
							if ((actors[TileSprite.board[a][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
								TileSprite.comboCount++;
							}

							// Trace from chainIndex 0: hits 1 and 2 raise it to 1 and 2, and hit 3
							// finds it not below 2, resets it and returns, so type 0 clears at
							// most 3 tiles. If the scan ends first, chainIndex is not reset and
							// the next call starts from its value.
							if (chainIndex < 2) {
								chainIndex++;
							} else {
								chainIndex = (0);
								return;
							}
						}
						break;
					case 1:

						if ((TileSprite.board[a][b] != -1) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -1) && (TileSprite.board[a][b] != -2) && (actors[TileSprite.board[a][b]].level != -1)
								&& (actors[TileSprite.board[a][b]].level == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							if ((actors[TileSprite.board[a][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
								TileSprite.comboCount++;
							}

							// Limit 4 here, so up to five tiles per call when chainIndex starts at
							// 0.
							if (chainIndex < 4) {
								chainIndex++;
							} else {
								chainIndex = (0);
								return;
							}
						}
						break;
					case 2:

						if ((TileSprite.board[a][b] != -1) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].level != -1)
								&& (actors[TileSprite.board[a][b]].level == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							if ((actors[TileSprite.board[a][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
								TileSprite.comboCount++;
							}

							// Limit 6: up to seven tiles per call from a zero count.
							if (chainIndex < 6) {
								chainIndex++;
							} else {
								chainIndex = (0);
								return;
							}
						}
						break;
					case 3:

						if ((TileSprite.board[a][b] != -1) && (!actors[TileSprite.board[a][b]].hasState(5)) && (TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].level != -1)
								&& (actors[TileSprite.board[a][b]].level == d)) {
							TileSprite.createCombo(a, b);
							TileSprite.recordCombo();
							actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
							if ((actors[TileSprite.board[a][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
								TileSprite.comboCount++;
							}

							// Limit 8: up to nine tiles per call from a zero count.
							if (chainIndex < 8) {
								chainIndex++;
							} else {
								chainIndex = (0);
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
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].level != -1)) {
					if ((actors[TileSprite.board[row][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
						TileSprite.comboCount++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}
			break;
		case 1:
			// orient 1 covers the whole row, all 7 columns.
			for (int b = 0; b < 7; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].level != -1)) {
					if ((actors[TileSprite.board[row][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
						TileSprite.comboCount++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}
			break;
		case 2:
			for (int b = 0; b < 7; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].level != -1)) {
					if ((actors[TileSprite.board[row][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
						TileSprite.comboCount++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}

			// The column pass runs from row down to the last row 8; for example, row 6 covers rows
			// 6, 7 and 8 of column col.
			for (int b = row; b < 9; b++) {
				if ((TileSprite.board[b][col] != -2) && (TileSprite.board[b][col] != -1) && (actors[TileSprite.board[b][col]].level != -1)) {
					if ((actors[TileSprite.board[b][col]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
						TileSprite.comboCount++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[b][col]].markMerging(actors[TileSprite.board[b][col]]);
				}
			}
			break;
		case 3:
			for (int b = 0; b < 7; b++) {
				if ((TileSprite.board[row][b] != -2) && (TileSprite.board[row][b] != -1) && (actors[TileSprite.board[row][b]].level != -1)) {
					if ((actors[TileSprite.board[row][b]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
						TileSprite.comboCount++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[row][b]].markMerging(actors[TileSprite.board[row][b]]);
				}
			}

			// orient 3 covers the full column, rows 0 to 8, in addition to the full row.
			for (int b = 0; b < 9; b++) {
				if ((TileSprite.board[b][col] != -2) && (TileSprite.board[b][col] != -1) && (actors[TileSprite.board[b][col]].level != -1)) {
					if ((actors[TileSprite.board[b][col]].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
						TileSprite.comboCount++;
					}

					TileSprite.recordCombo();
					actors[TileSprite.board[b][col]].markMerging(actors[TileSprite.board[b][col]]);
				}
			}
			break;
		}
	}

	/**
	 * Clears selected tiles in state 0 in row-major order and calls TileSprite.spawnAt(1, a, b) on
	 * each. Unlike the other methods, every cleared tile here raises comboCount, not only up to
	 * the cap.
	 */
	public static void explodeSpecial(int extra) {
		for (int a = 0; a < 9; a++) {
			for (int b = 0; b < 7; b++) {
				// In gameMode 0 a tile is taken only while comboCount is below the stage cap, so
				// the count can reach the cap but no further tile is taken; gameMode 1 ignores the
				// cap.
				if ((TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].selected) && (actors[TileSprite.board[a][b]].hasState(0))
						&& (actors[TileSprite.board[a][b]].level != -1) && (((gameMode == 0) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) || (gameMode == 1))) {
					TileSprite.recordCombo();
					actors[TileSprite.board[a][b]].markMerging(actors[TileSprite.board[a][b]]);
					TileSprite.spawnAt(1, a, b);
					TileSprite.comboCount++;

					// Trace with extra 0 and moveCounter 0: the first and second tiles leave
					// moveCounter at 1 and 2, and the third finds 2 ≥ 2, resets it and returns.
					// One call therefore clears at most extra + 3 tiles, and the check comes after
					// the tile is already cleared.
					if (moveCounter >= extra + 2) {
						moveCounter = 0;
						return;
					}

					moveCounter++;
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
			if ((TileSprite.board[a][b] != -2) && (TileSprite.board[a][b] != -1) && (actors[TileSprite.board[a][b]].level != -1) && (!actors[TileSprite.board[a][b]].selected)
					&& (actors[TileSprite.board[a][b]].animId != 192)) {
				short s = TileSprite.board[a][b];
				actors[s].selected = true;
				// The animation id puts the level above the low five bits: level 2 gives (2 << 5)
				// + 15 = 79. The selected flag set just above is what the comboCount checks in the
				// other methods read.
				actors[s].animId = (actors[s].level << 5) + 15;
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
		if ((idx != -2) && (idx != -1) && (actors[idx].level != -1)) {
			if ((actors[idx].selected) && (TileSprite.comboCount < levelData[levelIndex][stageIndex][1])) {
				TileSprite.comboCount++;
			}

			TileSprite.recordCombo();
			actors[idx].markMerging(actors[idx]);
		}
	}

	// Picks a random cell and triggers the tiles around it; a higher type reaches more neighbours.
	public static void explodeArea(int type) {
		// Row and column start at 1, so the one-step neighbours used in cases 0 and 1 have a row
		// and column at 0 or above.
		cursorRow2 = Rand.range(1, 7);
		cursorCol2 = Rand.range(1, 5);

		// When the centre holds a live tile, cursorIndex takes its actor index and spawnAt(4, ...)
		// is called on that cell.
		if (TileSprite.board[cursorRow2][cursorCol2] != -1 && TileSprite.board[cursorRow2][cursorCol2] != -2 && TileSprite.board[cursorRow2][cursorCol2] != -1
				&& (actors[TileSprite.board[cursorRow2][cursorCol2]].level != -1)) {
			cursorIndex = TileSprite.board[cursorRow2][cursorCol2];
			TileSprite.spawnAt(4, cursorRow2, cursorCol2);
		}

		switch (type) {
		// Case 0 covers the centre plus its four orthogonal neighbours, a plus shape of 5 cells.
		case 0:
			triggerTile(cursorIndex);
			// Each call first stores the neighbour's board value in cursorIndex, so after the
			// switch cursorIndex holds the last cell visited; marker values are filtered out by
			// triggerTile.
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 + 1]);
			break;

		// Case 1 adds the four diagonals, making a full 3x3 block of 9 cells.
		case 1:
			triggerTile(cursorIndex);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 - 1]);
			break;

		// Case 2 adds the cells two steps away in each straight direction, 13 cells in all.
		case 2:
			triggerTile(cursorIndex);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 2][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 2][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 + 2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 - 2]);
			break;

		// Case 3 adds the eight cells a knight's move away, filling a 5x5 block without its
		// corners: 25 − 4 = 21 cells.
		case 3:
			triggerTile(cursorIndex);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 2][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 2][cursorCol2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 + 2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2][cursorCol2 - 2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 2][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 2][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 + 2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 + 2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 2][cursorCol2 + 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 2][cursorCol2 - 1]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 + 1][cursorCol2 - 2]);
			triggerTile(cursorIndex = TileSprite.board[cursorRow2 - 1][cursorCol2 - 2]);
			break;
		}
	}

}
