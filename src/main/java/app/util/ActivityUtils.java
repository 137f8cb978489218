/*
 * Static helpers without shared state, used across screens for app folder paths, task and menu
 * checks, storage detection and time rounding.
 */
package app.util;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import app.async.BackgroundTask;

/**
 * Small helpers that the screens share: the folder argument, output paths, task state.
 */
public final class ActivityUtils {
    /** Bundle key of the folder that a list fragment shows. */
    public static final String ARG_PATH = "folder_path";

    /**
     * The path of an app folder under the shared Music folder (type 112, audio) or Movies folder
     * (type 113, video) of external storage.
     */
    public static String resolvePath(int type, String folderName) {
        // Any type other than 113 falls to Music, so resolvePath(112, "Audio Cutter") gives
        // <external>/Music/Audio Cutter.
        String shared = type == 113 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
        return new File(new File(Environment.getExternalStorageDirectory(), shared), folderName).getAbsolutePath();
    }

    /** True when no task was started or the task has run to its end (state 3). */
    public static boolean isTaskFinished(BackgroundTask task) {
        // A null task counts as finished, so callers can start a first task without a special
        // case.
        return task == null || task.state == 3;
    }

    /** Lets the menu be rebuilt for the action mode that has just started. */
    public static void prepareActionMode(Activity activity) {
        if (activity != null) {
            // A null activity is ignored.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * True for a path on primary external storage, which the app writes directly; any other
     * path goes through the storage access framework.
     */
    public static boolean isRestrictedPath(String path) {
        // This is a plain prefix test: null gives false, and any path whose text starts with the
        // storage root matches.
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** Rounds seconds to two decimals, as ffmpeg's time arguments take them. */
    public static double roundSeconds(double seconds) {
        // 12.3456 becomes 1234.56, rounds to 1235 and comes back as 12.35.
        return Math.round(seconds * 100) / 100.0;
    }
}
