/*
 * Stateless formatter; Locale.US keeps the digits ASCII whatever the device locale.
 */
package time;

import java.util.Locale;

/**
 * Play times for the player's overlays.
 */
public final class TimeFormat {

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; a negative time keeps its sign. */
    public static String formatMillis(long millis) {
        String sign = millis < 0 ? "-" : "";
        // Truncates toward zero: 59,999 ms gives 0:59, -1,500 ms gives -0:01, and 3,725,000 ms
        // gives 1:02:05.
        long seconds = Math.abs(millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
    }
}
