/*
 * Static helpers for random numbers and for the number tables kept as text rows in
 * GameCanvas.strings (stage rows, training scripts and the training board).
 */
import java.util.Random;

public final class Rand {
    private static final Random random = new Random();

    private Rand() {
    }

    /**
     * Returns a uniformly chosen int from min to max, both ends included.
     */
    static int range(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Parses rowCount rows of numbers from GameCanvas.strings, starting at firstRow. Each row is a
     * list of decimal integers separated by commas; spaces around a number and a leading minus
     * sign are allowed, and empty fields are skipped. Rows keep their own lengths.
     */
    static short[][] readTable(int firstRow, int rowCount) {
        short[][] table = new short[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            table[i] = parseRow(GameCanvas.strings[firstRow + i]);
        }
        return table;
    }

    /**
     * Splits one row at commas and parses each non-empty field as a decimal short.
     */
    private static short[] parseRow(String text) {
        short[] values = new short[text.length() / 2 + 1];
        int count = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            String field = text.substring(start, end).trim();
            if (field.length() > 0) {
                values[count++] = (short) Integer.parseInt(field);
            }
            start = end + 1;
        }
        short[] row = new short[count];
        System.arraycopy(values, 0, row, 0, count);
        return row;
    }
}
