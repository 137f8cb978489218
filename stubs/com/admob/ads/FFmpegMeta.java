/*
 * Stand-in for the FFmpeg kit's metadata reader (com.admob.ads), which runs Debian's ffprobe.
 * Keys: "duration" (milliseconds), "video_width", "video_height".
 */
package com.admob.ads;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;

public class FFmpegMeta {
    private List<Map<String, String>> blocks;

    public void setDataSource(String path) {
        blocks = Probe.run(path);
    }

    /** False when the file cannot be read as media. */
    public boolean setDataSource(Context context, Uri uri) {
        setDataSource(uri.getPath());
        return !blocks.isEmpty();
    }

    public String extractMeta(String key) {
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }
        if (key.equals("duration")) {
            return String.valueOf(Probe.durationMs(blocks));
        }
        Map<String, String> video = Probe.stream(blocks, "video");
        if (video == null) {
            return null;
        }
        return key.equals("video_width") ? video.get("width") : key.equals("video_height") ? video.get("height") : null;
    }

    public void release() {
        blocks = null;
    }
}
