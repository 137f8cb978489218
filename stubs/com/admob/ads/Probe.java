/*
 * Part of the stand-in for the FFmpeg kit (com.admob.ads), which runs Debian's ffprobe: reads a
 * media file's duration, picture size and streams.
 */
package com.admob.ads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Probe {
    /** The file's format block first, then one block a stream, as ffprobe prints them (key=value). */
    public static List<Map<String, String>> run(String path) {
        List<Map<String, String>> blocks = new ArrayList<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_format", "-show_streams", path).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                Map<String, String> block = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.equals("[FORMAT]") || line.equals("[STREAM]")) {
                        block = new LinkedHashMap<>();
                        blocks.add(line.equals("[FORMAT]") ? 0 : blocks.size(), block);
                    } else if (block != null && line.contains("=")) {
                        block.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                }
            }
            process.waitFor(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blocks;
    }

    /** Duration in milliseconds, 0 when unknown. */
    public static long durationMs(List<Map<String, String>> blocks) {
        try {
            return Math.round(Double.parseDouble(blocks.get(0).get("duration")) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The first stream of a type ("video", "audio"), or null. */
    public static Map<String, String> stream(List<Map<String, String>> blocks, String type) {
        for (int i = 1; i < blocks.size(); i++) {
            if (type.equals(blocks.get(i).get("codec_type"))) {
                return blocks.get(i);
            }
        }
        return null;
    }
}
