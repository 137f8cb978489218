/*
 * isEqual and decrement throw NullPointerException (throw null) for a value of 0; copyPrefix
 * returns the first length entries of ONE_TO_ELEVEN, e.g. 3 gives {1, 2, 3}.
 */
package app.async;

public final class IntArrays {
    public static final int[] ONE_TO_ELEVEN = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public static boolean isEqual(int value, int other) {
        if (value == 0) {
            throw null;
        }
        return value == other;
    }

    public static int decrement(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static int[] copyPrefix(int length) {
        int[] prefix = new int[length];
        // length must be 0 to 11: a larger one fails in arraycopy, a negative one in the array
        // allocation.
        System.arraycopy(ONE_TO_ELEVEN, 0, prefix, 0, length);
        return prefix;
    }
}
