package app.storage;

/**
 * Argument keys and the app's output folders, in one place.
 */
public final class AppDirectories {
    /** Bundle key of the video-list mode: 1 opens the video cutter, 2 the converter. */
    public static final String KEY_MODE = "mode";
}
