/*
 * Stand-in for the FFmpeg kit's command service (com.admob.ads): a bound service that runs
 * Debian's ffmpeg on a worker thread, "ffmpeg -y -i <each input> <args, split on white space>
 * <output>", reports progress from ffmpeg's time= against the given duration, and posts
 * "ffmpeg_excte" on EventBus when the output is written.
 */
package com.admob.ads;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmdService extends Service {
    public interface EventListener {
        void onProgress(int progress);
    }

    public class LocalBinder extends Binder {
        public CmdService getService() {
            return CmdService.this;
        }
    }

    public static volatile boolean isServiceRunning;
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private final IBinder binder = new LocalBinder();
    private volatile EventListener listener;
    private volatile Process process;
    private volatile boolean running;
    private volatile int progress;
    private String inputFilePath;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean getIsProcessRunning() {
        return running;
    }

    public int getProgress() {
        return progress;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void processCmd(List<String> inputs, final String output, String args, final int durationSec) {
        final List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        for (String input : inputs) {
            command.add("-i");
            command.add(input);
        }
        for (String arg : args.trim().split("\\s+")) {
            if (!arg.isEmpty()) {
                command.add(arg);
            }
        }
        command.add(output);
        inputFilePath = inputs.isEmpty() ? null : inputs.get(0);
        running = true;
        isServiceRunning = true;
        progress = 0;
        new Thread(() -> run(command, output, durationSec)).start();
    }

    private void run(List<String> command, String output, int durationSec) {
        boolean written = false;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // ffmpeg ends its progress lines with \r: read them char by char.
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    Matcher time = TIME.matcher(line);
                    if (time.find() && durationSec > 0) {
                        double seconds = Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                                + Double.parseDouble(time.group(3));
                        report((int) Math.min(99, seconds * 100 / durationSec));
                    }
                    line.setLength(0);
                }
            }
            written = process.waitFor() == 0 && new File(output).exists();
        } catch (Exception e) {
            // A stopped job ends with its output closed under the reader.
        } finally {
            running = false;
            isServiceRunning = false;
            process = null;
        }
        if (written) {
            report(100);
            EventBus.getDefault().post("ffmpeg_excte");
        }
    }

    private void report(int value) {
        progress = value;
        EventListener current = listener;
        if (current != null) {
            current.onProgress(value);
        }
    }

    /** Stops the running job; its output is left unfinished and nothing is posted. */
    public void stop() {
        Process current = process;
        if (current != null) {
            current.destroy();
        }
    }
}
