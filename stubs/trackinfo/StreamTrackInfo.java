/*
 * Stand-in for the ijkplayer engine's stream description (trackinfo.*): one stream of the file,
 * as ffprobe reads it.
 */
package trackinfo;

import java.util.Map;

import backend.meta.StreamMeta;
import player.TrackInfo;

public class StreamTrackInfo implements TrackInfo {
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_METADATA = 5;
    public final int trackType;
    public final StreamMeta streamMeta;

    public StreamTrackInfo(Map<String, String> stream) {
        String type = stream.get("codec_type");
        // Subtitle and unknown streams count as metadata here, unlike ijkplayer's own types.
        trackType = "video".equals(type) ? TYPE_VIDEO : "audio".equals(type) ? TYPE_AUDIO : TYPE_METADATA;
        streamMeta = new StreamMeta(stream);
    }
}
