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
     * Returns a uniformly chosen int from min to max, both ends included. When max is below min,
     * min is returned.
     */
    static int range(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Parses rowCount rows of numbers from GameCanvas.strings, starting at firstRow. Each row is a
     * list of decimal integers separated by commas; spaces around a number and a leading minus
     * sign are allowed, and empty fields are skipped, so an empty string gives an empty row. A
     * missing string also gives an empty row. Rows keep their own lengths.
     */
    static short[][] readTable(int firstRow, int rowCount) {
        short[][] table = new short[rowCount][];
        for (int i = 0; i < rowCount; ++i) {
            String text = null;
            int index = firstRow + i;
            if (GameCanvas.strings != null && index >= 0 && index < GameCanvas.strings.length) {
                text = GameCanvas.strings[index];
            }
            table[i] = parseRow(text);
        }
        return table;
    }

    /**
     * Splits one row at commas and parses each non-empty field as a decimal short.
     */
    private static short[] parseRow(String text) {
        if (text == null) {
            return new short[0];
        }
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
