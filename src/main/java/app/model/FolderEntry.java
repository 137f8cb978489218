/*
 * Wraps a FolderInfo as a list row whose type never changes.
 */
package app.model;

/**
 * One row of the folder list; every row is a folder (view type 2).
 */
public final class FolderEntry {
    public static final int TYPE_FOLDER = 2;
    public final FolderInfo folder;

    public FolderEntry(FolderInfo folder) {
        this.folder = folder;
    }

    public int getType() {
        // This is always 2, whatever the folder is.
        return TYPE_FOLDER;
    }
}
