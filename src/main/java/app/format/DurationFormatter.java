/*
 * Turns millisecond counts into clock-style text.
 */
package app.format;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class DurationFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long millis) {
        // Integer division drops the leftover milliseconds: 3,725,000 ms is 3725 s, printed as
        // 1:02:05, and 65,999 ms is 65 s, printed as 1:05.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below one hour the minutes are not padded, so 9 s shows as 0:09.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The editor keeps some ffmpeg arguments encoded; they are not decoded here, so the text comes
     * back as it is given.
     */
    public static String lookup(String text) {
        return text;
    }
}
