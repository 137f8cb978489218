/*
 * Holds the totals for the videos of one directory; the path is fixed at construction, while the
 * public counters grow as a scan visits each video.
 */
package app.model;

import java.io.File;

/**
 * A folder that holds videos: its path, how many videos it holds, their total size and whether
 * one of them is new.
 */
public final class FolderInfo {
    public final String path;
    public int videoCount;
    public long size;
    /** Newest modification time of its videos, in milliseconds. */
    public long lastModified;
    public boolean isNew;

    public FolderInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        // This is the last path segment, so "/sdcard/Movies/Trips" gives "Trips".
        return new File(path).getName();
    }

    public int getVideoCount() {
        return videoCount;
    }

    public long getSize() {
        return size;
    }

    public boolean isNew() {
        return isNew;
    }
}
