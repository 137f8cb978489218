/*
 * Stand-in for the ijkplayer engine (com.android.media.video.player.abMediaPlayer): a plain engine
 * with no picture or sound. It keeps the play position by the clock, reads the duration, size and
 * streams with ffprobe, and calls its prepared and completion listeners on the main thread. The
 * library-loading and profiling calls do nothing.
 */
package com.android.media.video.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.admob.ads.Probe;

import java.util.List;
import java.util.Map;

import player.IMediaPlayer;
import player.TrackInfo;
import trackinfo.StreamTrackInfo;

public class abMediaPlayer implements IMediaPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private String path;
    private List<Map<String, String>> streams;
    private long duration;
    private int width, height, sarNum = 1, sarDen = 1;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private long position;
    private long startedAt = -1;
    private int selectedAudioTrack = -1;

    /**
     * In ijkplayer this call loads the engine's native libraries through the given loader; this
     * stub loads nothing and ignores the argument.
     */
    public static void loadLibrariesOnce(Object loader) {
    }

    public static void native_profileBegin(String library) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        new Thread(() -> {
            List<Map<String, String>> found = Probe.run(path);
            main.post(() -> {
                streams = found;
                duration = Probe.durationMs(found);
                Map<String, String> video = Probe.stream(found, "video");
                width = video == null ? 0 : Integer.parseInt(video.get("width"));
                height = video == null ? 0 : Integer.parseInt(video.get("height"));
                String[] sar = video == null ? new String[0] : String.valueOf(video.get("sample_aspect_ratio")).split(":");
                if (sar.length == 2 && sar[0].matches("\\d+") && sar[1].matches("\\d+")) {
                    sarNum = Integer.parseInt(sar[0]);
                    sarDen = Integer.parseInt(sar[1]);
                }
                for (int i = 1; i < found.size() && selectedAudioTrack < 0; i++) {
                    if ("audio".equals(found.get(i).get("codec_type"))) {
                        selectedAudioTrack = i - 1;
                    }
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
            });
        }).start();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void start() {
        if (startedAt < 0) {
            if (position >= duration) {
                position = 0;
            }
            startedAt = SystemClock.uptimeMillis();
            main.postDelayed(completion, duration - position);
        }
    }

    @Override
    public void pause() {
        position = getCurrentPosition();
        startedAt = -1;
        main.removeCallbacks(completion);
    }

    @Override
    public void stop() {
        pause();
        position = 0;
    }

    @Override
    public void release() {
        stop();
        preparedListener = null;
        completionListener = null;
    }

    private void complete() {
        position = duration;
        startedAt = -1;
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public boolean isPlaying() {
        return startedAt >= 0;
    }

    @Override
    public long getCurrentPosition() {
        return startedAt < 0 ? position : Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void seekTo(long millis) {
        boolean playing = isPlaying();
        pause();
        position = Math.max(0, Math.min(duration, millis));
        if (playing) {
            start();
        }
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    @Override
    public int getVideoSarNum() {
        return sarNum;
    }

    @Override
    public int getVideoSarDen() {
        return sarDen;
    }

    /** One entry a stream of the file. */
    @Override
    public TrackInfo[] getTrackInfo() {
        if (streams == null) {
            return null;
        }
        TrackInfo[] tracks = new TrackInfo[streams.size() - 1];
        for (int i = 1; i < streams.size(); i++) {
            tracks[i - 1] = new StreamTrackInfo(streams.get(i));
        }
        return tracks;
    }

    public int getSelectedAudioTrack() {
        return selectedAudioTrack;
    }

    /**
     * In ijkplayer, selectTrack switches the stream being played; this stub only stores the index,
     * which getSelectedAudioTrack then returns, and nothing else changes.
     */
    public void selectTrack(int track) {
        selectedAudioTrack = track;
    }
}
