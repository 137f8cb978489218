/*
 * Holds three values as unparsed strings, so callers must convert them before doing any
 * arithmetic.
 */
package app.model;

/**
 * Duration (milliseconds) and picture size of a video, as the text the media tools give.
 */
public final class MediaMetadata {
    public final String duration;
    public final String width;
    public final String height;

    public MediaMetadata(String duration, String width, String height) {
        this.duration = duration;
        this.width = width;
        this.height = height;
    }
}
