/*
 * Static helpers for reading numbers from text: a single-character test that is safe past the
 * string's end, a strict base-10 parser over a substring, and a shared UTC zone.
 */
package app.time;

import java.util.TimeZone;

public final class TimeUtils {

    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    public static boolean matchesCharAt(String s, int pos, char ch) {
        // Returns false when pos is at or past the end. A negative pos is not guarded, so charAt
        // throws.
        return pos < s.length() && s.charAt(pos) == ch;
    }

    public static int parseDecimal(int start, int end, String text) throws NumberFormatException {
        // An empty range (start == end) passes this check and returns 0.
        if (start < 0 || end > text.length() || start > end) {
            throw new NumberFormatException(text);
        }
        // digits are accumulated as a negative value and negated at the end
        int result = 0;
        int pos = start;
        if (pos < end) {
            // Character.digit gives -1 for signs and spaces, so "+5" or " 5" is rejected.
            int digit = Character.digit(text.charAt(pos++), 10);
            if (digit >= 0) {
                result = -digit;
            } else {
                throw new NumberFormatException("Invalid number: " + text.substring(start, end));
            }
        }
        while (pos < end) {
            int digit;
            if ((digit = Character.digit(text.charAt(pos++), 10)) >= 0) {
                result = result * 10 - digit;
            } else {
                throw new NumberFormatException("Invalid number: " + text.substring(start, end));
            }
        }
        // For "2024", result goes -2, -20, -202, -2024 and is negated to 2024.
        return -result;
    }

}
