/*
 * A mutable pair that is filled in field by field after construction.
 */
package app.model;

/**
 * The path and title of an audio track in MediaStore.
 */
public final class TrackInfo {
    public String path;
    public String title;
}
