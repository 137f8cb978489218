/*
 * Maps a local File on a non-primary storage volume to a Storage Access Framework DocumentFile, so
 * the app can write there through a persisted tree grant. findDocumentFile asks FileUtils for the
 * file's volume root and splits off the path below it. It then picks a write-granted tree whose
 * root folder matches that volume by name and modification time (matchesLocalFile). Finally it
 * walks the relative path one segment at a time, creating missing entries when allowed, and
 * returns null on any failure.
 */
package app.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

public abstract class DocumentFiles {

    /**
     * Two entries count as the same when both their names and their last-modified times agree; a
     * null path never matches.
     */
    public static boolean matchesLocalFile(@Nullable String localPath, DocumentFile externalFile) {
        if(localPath == null) return false;

        File localFile = new File(localPath);
        return (localFile.lastModified() == externalFile.lastModified())
                && (localFile.getName().equals(externalFile.getName()));
    }

    @Nullable
    public static DocumentFile findDocumentFile(@NonNull Context context,
                                                @NonNull File localFile,
                                                @Nullable String mimeType,
                                                boolean allowCreate) {

        final String localRoot = FileUtils.getStorageRoot(context, localFile);
        if (localRoot == null) { // not in external storage
            return null;
        }

        boolean mountRoot = false;
        String localRelative = null;
        try {
            String localPath = localFile.getCanonicalPath();
            if (!localRoot.equals(localPath)) { // file is not storage root
                // Example: root "/storage/X" and path "/storage/X/Music/a.mp3" give "Music/a.mp3".
                localRelative = localPath.substring(localRoot.length() + 1); // +1 skips the path separator
            } else {
                mountRoot = true;
            }
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            // When canonicalization is refused, the file is treated as the volume root, so the
            // tree root itself is returned.
            mountRoot = true;
        }

        Uri rootTreeUri = null;
        // Only grants with write access count. The first grant whose tree root matches the
        // file's own storage root is used.
        for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()) {
            if(!uriPermission.isWritePermission()) continue;

            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uriPermission.getUri());

            // A grant is accepted only when localRoot is one of the listed external roots and the
            // tree's root folder matches that root.
            for (String externalRoot : FileUtils.getExternalStorageRoots(context)) {
                if (externalRoot.equals(localRoot) && matchesLocalFile(externalRoot, documentFile)) {
                    rootTreeUri = documentFile.getUri();
                    break;
                }
            }

            if (rootTreeUri != null) break;
        }

        if (rootTreeUri == null) return null;

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, rootTreeUri);
        if (mountRoot) { // file is storage root, return early
            return documentFile;
        }

        // Example: "Music/a.mp3" becomes ["Music", "a.mp3"], descended in order from the tree
        // root.
        String[] pathSegments = localRelative.split("/");
        for (int i = 0; i < pathSegments.length; i++) {
            String segment = pathSegments[i];

            boolean lastSegment = i == pathSegments.length - 1;

            DocumentFile fetchedFile = documentFile.findFile(segment);
            if ((fetchedFile == null) && allowCreate) {
                // Only the last segment becomes a file, and only when a MIME type is given; any
                // other missing segment, including a last one without a type, is created as a
                // directory.
                if (lastSegment && (mimeType != null)) {
                    fetchedFile = documentFile.createFile(mimeType, segment);
                } else {
                    fetchedFile = documentFile.createDirectory(segment);
                }
            }

            // A missing entry with allowCreate false, or a failed create, ends the walk.
            if (fetchedFile == null) {
                return null;
            }

            documentFile = fetchedFile;
        }

        return documentFile;
    }
}
