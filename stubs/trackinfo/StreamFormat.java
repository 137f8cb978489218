/*
 * Stand-in for the ijkplayer engine's stream format (trackinfo.*): the text of a stream's codec,
 * resolution, frame rate, sample rate, channels and bit rate.
 */
package trackinfo;

import java.util.Map;

import backend.meta.StreamMeta;

public class StreamFormat {
    private final Map<String, String> fields;

    public StreamFormat(StreamMeta meta) {
        this.fields = meta.fields;
    }

    public String getString(String key) {
        switch (key) {
            case "codec-long-name-ui":
                return fields.get("codec_long_name");
            // A missing width, height, sample rate or channel count shows as "null" here, where
            // ijkplayer answers "N/A".
            case "resolution-ui":
                return fields.get("width") + " x " + fields.get("height");
            case "frame-rate-ui": {
                String[] rate = String.valueOf(fields.get("avg_frame_rate")).split("/");
                try {
                    return String.format(java.util.Locale.US, "%.2f fps", Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]));
                } catch (Exception e) {
                    return "N/A";
                }
            }
            case "sample-rate-ui":
                return fields.get("sample_rate") + " Hz";
            case "channel-ui":
                return fields.get("channel_layout") != null ? fields.get("channel_layout") : fields.get("channels") + " channels";
            case "bit-rate-ui": {
                try {
                    return Long.parseLong(fields.get("bit_rate")) / 1000 + " kb/s";
                } catch (Exception e) {
                    return "N/A";
                }
            }
            default:
                return fields.get(key);
        }
    }
}
