/*
 * Builds the output path for audio taken from a video: the input's file name, without its last
 * extension, inside the converted-audio folder, which is created first if it is missing.
 */
package valvidor.videotomp3converter.audioconverter.util;

import java.io.File;

import app.storage.AppDirectories;
import app.util.ActivityUtils;

/**
 * Output names of the extract screen.
 */
public final class FileUtils {

    /** The path, without extension, of the audio extracted from a video: its name in the converted-audio folder. */
    public static String getTargetFileName(String input) {
        File folder = new File(ActivityUtils.resolvePath(112, AppDirectories.videoToAudioFolder));
        folder.mkdirs();
        String name = new File(input).getName();
        // Only the last dot counts, so "clip.final.mp4" becomes "clip.final", and a name with no
        // dot is kept whole.
        return new File(folder, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name).getAbsolutePath();
    }
}
