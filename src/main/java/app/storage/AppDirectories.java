/*
 * Gathers the constants the screens share and resolves the cutter output folders. Each getter
 * builds its path through ActivityUtils.resolvePath and then creates the directory if it is
 * missing. Callers get the File back whether or not it was just created.
 */
package app.storage;

import android.os.Environment;

import java.io.File;

import app.util.ActivityUtils;

/**
 * Argument and preference keys, and the app's output folders in one place: audio converted from
 * video, cut audio and cut video, each under external storage.
 */
public final class AppDirectories {
    /** Bundle key of the video-list mode: 1 opens the video cutter, 2 the converter. */
    public static final String KEY_MODE = "mode";
    /** Extra that carries a file's path to the audio player. */
    public static final String KEY_PATH = "path";
    public static final String sortModeKey = "audio_sort_mode";
    public static final String sortAscKey = "audio_sort_asc";
    public static final String defaultArtist = "<unknown>";
    /** A selection must be longer than this, in milliseconds, to be cut or converted. */
    public static final long MIN_LENGTH_MS = 1000;
    /**
     * This is read once when the class loads and is not read again afterwards.
     */
    public static final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String videoToAudioFolder = "Video to MP3";
    public static final String audioCutterFolder = "Audio Cutter";
    public static final String videoCutterFolder = "Video Cutter";
    /** Working folder of the audio editor's temporary files. */
    public static final String subDirName = ".audio_cutter_temp";

    public static File getAudioCutterDir() {
        // Type 112 places this folder under the shared Music folder.
        return makeDir(ActivityUtils.resolvePath(112, audioCutterFolder));
    }

    public static File getVideoCutterDir() {
        // Type 113 places this folder under the shared Movies folder.
        return makeDir(ActivityUtils.resolvePath(113, videoCutterFolder));
    }

    private static File makeDir(String path) {
        File dir = new File(path);
        // If mkdirs fails, the same File is still returned, so callers cannot assume the folder
        // exists.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
