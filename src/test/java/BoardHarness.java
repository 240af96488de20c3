/**
 * Play helpers for the board of scene 10 on top of GameHarness: reach a challenge round, read the
 * colours on TileSprite.board (line 0 is the bottom line, column 0 the left one), wait for the
 * board to settle, move the cursor and swap by keys, and plant colours for a deterministic board.
 */
abstract class BoardHarness extends GameHarness {
    static final int KEY_5 = 53, KEY_HASH = 35;

    /** Main menu, mode menu item 1 (challenge), the first world, start: a 60-s round in scene 10. */
    static void toChallenge() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScene(104, 5);
        press(UP);
        press(FIRE);
        waitScene(105, 5);
        press(FIRE);
        waitScene(106, 5);
        press(RIGHT_SOFT);
        waitScene(10, 30);
        waitSettled(5000);
    }

    static TileSprite tile(int line, int col) {
        int slot = TileSprite.board[line][col];
        return slot < 0 ? null : GameCanvas.actors[slot];
    }

    /** Colours of the board; -1 for an empty cell, -2 for a block item. */
    static int[][] colours() {
        int[][] g = new int[9][7];
        for (int l = 0; l < 9; l++) {
            for (int c = 0; c < 7; c++) {
                TileSprite t = tile(l, c);
                g[l][c] = t == null ? -1 : t.color < 0 ? -2 : t.color;
            }
        }
        return g;
    }

    /** Every cell holds a tile or item at rest. */
    static boolean settled() {
        for (int l = 0; l < 9; l++) {
            for (int c = 0; c < 7; c++) {
                TileSprite t = tile(l, c);
                if (t == null || t.state != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Colour and state of every cell, top line first, for failure messages. */
    static String describe() {
        StringBuilder text = new StringBuilder("scene " + GameCanvas.gameState);
        for (int l = 8; l >= 0; l--) {
            text.append('\n');
            for (int c = 0; c < 7; c++) {
                TileSprite t = tile(l, c);
                text.append(t == null ? " . " : " " + t.color + ":" + t.state);
            }
        }
        return text.toString();
    }

    static boolean waitSettled(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!settled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return settled();
    }

    static void moveCursor(int line, int col) throws Exception {
        for (int i = 0; i < 9 && TileSprite.curCol != line; i++) {
            press(TileSprite.curCol < line ? UP : DOWN);
        }
        for (int i = 0; i < 7 && TileSprite.curRow != col; i++) {
            press(TileSprite.curRow < col ? RIGHT : LEFT);
        }
        org.junit.Assert.assertEquals("cursor", line * 10 + col, TileSprite.curCol * 10 + TileSprite.curRow);
    }

    /** Grabs the tile at (line, col) with fire and swaps it by the arrow key dir. */
    static void swap(int line, int col, int dir) throws Exception {
        moveCursor(line, col);
        press(FIRE);
        press(dir);
    }

    /** Cells that are vanishing (state 5), as line * 10 + col. */
    static java.util.Set<Integer> vanishing() {
        java.util.Set<Integer> cells = new java.util.TreeSet<Integer>();
        for (int l = 0; l < 9; l++) {
            for (int c = 0; c < 7; c++) {
                TileSprite t = tile(l, c);
                if (t != null && t.state == 5) {
                    cells.add(l * 10 + c);
                }
            }
        }
        return cells;
    }

    /**
     * Waits for a settled board and paints it (line + col) % 5, which leaves no move, with colour
     * x on the given cells {line, col}; the tiles become plain (not awakened) and idle. A board
     * holding a block item is first dealt anew, as when no move is left. Returns the board painted.
     */
    static short[][] plant(int x, int[][] cells) throws Exception {
        org.junit.Assert.assertTrue("settled", waitSettled(8000));
        if (java.util.Arrays.deepToString(colours()).contains("-2")) {
            short[][] board = TileSprite.board;
            TileSprite.reshufflePending = true;
            for (int i = 0; i < 100 && board == TileSprite.board; i++) {
                Thread.sleep(20);
            }
            org.junit.Assert.assertTrue("settled", waitSettled(3000));
        }
        short[][] painted = TileSprite.board;
        for (int l = 0; l < 9; l++) {
            for (int c = 0; c < 7; c++) {
                int colour = (l + c) % 5;
                for (int[] cell : cells) {
                    if (cell[0] == l && cell[1] == c) {
                        colour = x;
                    }
                }
                TileSprite t = GameCanvas.actors[painted[l][c]];
                t.color = colour;
                t.awakened = false;
                t.setAnimation(colour << 5, true);
            }
        }
        return painted;
    }

    /** Waits up to ms for cells to start vanishing and returns them. */
    static java.util.Set<Integer> waitVanishing(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (vanishing().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return vanishing();
    }

    /** {line, col, arrow key} of a swap that completes a line of three, or null. */
    static int[] findMove() {
        int[][] g = colours();
        for (int l = 0; l < 9; l++) {
            for (int c = 0; c < 7; c++) {
                for (int d = 0; d < 2; d++) {
                    int l2 = l + 1 - d, c2 = c + d;
                    if (l2 > 8 || c2 > 6 || g[l][c] < 0 || g[l2][c2] < 0) {
                        continue;
                    }
                    int t = g[l][c];
                    g[l][c] = g[l2][c2];
                    g[l2][c2] = t;
                    boolean line = inLine(g, l, c) || inLine(g, l2, c2);
                    g[l2][c2] = g[l][c];
                    g[l][c] = t;
                    if (line) {
                        return new int[] {l, c, d == 0 ? UP : RIGHT};
                    }
                }
            }
        }
        return null;
    }

    private static int at(int[][] g, int l, int c) {
        return l < 0 || l > 8 || c < 0 || c > 6 ? -9 : g[l][c];
    }

    private static boolean inLine(int[][] g, int l, int c) {
        int v = g[l][c];
        int h = 1, w = 1;
        for (int k = c - 1; at(g, l, k) == v; k--) h++;
        for (int k = c + 1; at(g, l, k) == v; k++) h++;
        for (int k = l - 1; at(g, k, c) == v; k--) w++;
        for (int k = l + 1; at(g, k, c) == v; k++) w++;
        return h >= 3 || w >= 3;
    }
}
