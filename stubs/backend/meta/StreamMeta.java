/*
 * Stand-in for the ijkplayer engine's stream metadata (backend.meta): ffprobe's fields of one
 * stream, and its language.
 */
package backend.meta;

import java.util.Map;

public class StreamMeta {
    public final Map<String, String> fields;
    public final String language;

    public StreamMeta(Map<String, String> fields) {
        this.fields = fields;
        this.language = fields.get("TAG:language");
    }
}
