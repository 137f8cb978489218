package valvidor.videotomp3converter.audioconverter;

import java.io.File;

/** Makes real media files for the tests with Debian's ffmpeg. */
public final class TestMedia {

    /** A video with a test picture (320x240) and a tone, of the given length. */
    public static File video(File file, int seconds) throws Exception {
        return run(file, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-shortest",
                "-c:v", "mpeg4", "-c:a", "aac");
    }

    /** An audio file (mp3 or wav by its name) with a tone, of the given length. */
    public static File audio(File file, int seconds) throws Exception {
        return run(file, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
    }

    private static File run(File file, String... args) throws Exception {
        file.getParentFile().mkdirs();
        String[] command = new String[args.length + 5];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        command[command.length - 1] = file.getAbsolutePath();
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed for " + file);
        }
        return file;
    }
}
