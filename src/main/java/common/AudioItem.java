/*
 * Immutable holder of one audio file's metadata, with every field set once by the constructor; the
 * boxed Long fields can hold null.
 */
package common;

/**
 * One audio file of the device: title, artist, path, duration (milliseconds) and size (KB).
 */
public final class AudioItem {
    public final String title;
    public final String artist;
    public final String data;
    public final Long duration;
    public final Long size;

    /**
     * Stores the arguments as given, with no checks.
     */
    public AudioItem(String title, String artist, String data, Long duration, Long size) {
        this.title = title;
        this.artist = artist;
        this.data = data;
        this.duration = duration;
        this.size = size;
    }
}
