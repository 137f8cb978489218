/*
 * Stand-in for the native converter (natives.VideoToMp3, a JNI library): runs Debian's ffmpeg.
 * Each call answers ffmpeg's exit status, 0 when the file was written.
 */
package valvidor.videotomp3converter.audioconverter.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoToMp3 {

    /** The audio stream as it is, in an AAC file. */
    public int copyAac_(String input, String output) {
        return ffmpeg(input, output, "-vn", "-acodec", "copy");
    }

    /** MP3 of variable bit rate; quality 0 (best) to 9. */
    public int convertMp3_vbr(String input, String output, String quality) {
        return ffmpeg(input, output, "-vn", "-acodec", "libmp3lame", "-q:a", quality);
    }

    /** MP3 of constant bit rate, such as "192k". */
    public int convertMp3_cbr(String input, String output, String bitrate) {
        return ffmpeg(input, output, "-vn", "-acodec", "libmp3lame", "-b:a", bitrate);
    }

    private static int ffmpeg(String input, String output, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-i", input));
        command.addAll(Arrays.asList(args));
        command.add(output);
        try {
            return new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
