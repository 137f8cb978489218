/*
 * Helpers for keeping MediaStore in step with files on disk. DeleteMediaTask runs in the
 * background and removes the MediaStore rows whose DATA column matches each given path. ScanParams
 * carries its context and paths. scanClient is a scanner client with empty callbacks.
 * collectFilesRecursive gathers a tree's paths, children before their parents.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import app.async.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaScanUtils {

    public static final class DeleteMediaTask
            extends BackgroundTask<MediaScanUtils.ScanParams, Void, Void> {

        public DeleteMediaTask(int i) {
        }

        /**
         * Deletes the first MediaStore row whose DATA column equals the absolute path. If no row
         * matches, or there is no file, nothing is deleted.
         */
        public static void deleteMediaStoreEntry(Context context, File file) {
            if (file == null) return;
            final String path = file.getAbsolutePath();

            // Queries the external Files collection for rows whose DATA equals the absolute path,
            // passed as a bound argument, and reads only _ID.
            Cursor c = context.getContentResolver().query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + "=? ",
                    new String[]{path},
                    null);

            Uri fileUri = null;
            // The cursor is closed on both branches before any delete runs.
            if (c != null && c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                c.close();
                fileUri = MediaStore.Files.getContentUri("external", id);
            } else if (c != null) {
                c.close();
            }

            if (fileUri != null) {
                context.getContentResolver().delete(fileUri, null, null);
            }
        }

        @Override
        public final Void doInBackground(ScanParams... scanParams) {
            final Context context = scanParams[0].context
                    .getApplicationContext();

            if (scanParams[0].paths != null) {
                for (String path : scanParams[0].paths) {
                    deleteMediaStoreEntry(context, new File(path));
                }
            } else {
                // A null file makes deleteMediaStoreEntry return at once, so this branch deletes
                // nothing.
                deleteMediaStoreEntry(context, null);
            }

            return null;
        }

        @Override
        public final void onPostExecute(Void result) {
        }
    }

    /**
     * A mutable holder; paths may be null.
     */
    public static final class ScanParams {
        public Context context;
        public List<String> paths;
    }

    /**
     * Both callbacks are empty, so this client reacts neither to the connection nor to scan
     * results.
     */
    public static final MediaScannerConnection.MediaScannerConnectionClient scanClient =
            new MediaScannerConnection.MediaScannerConnectionClient() {

                @Override
                public void onMediaScannerConnected() { }

                @Override
                public void onScanCompleted(String path, Uri uri) { }
            };

            /**
             * Adds paths in post-order: each file and subfolder's contents before its folder, with
             * root last. Example: "/a" holding "/a/b/c.mp3" gives ["/a/b/c.mp3", "/a/b", "/a"]. A
             * root that cannot be listed adds only itself.
             */
            public static void collectFilesRecursive(
            @NonNull ArrayList<String> collector,
            @NonNull File root) {

        final File[] entries = root.listFiles();
        if (entries != null) {
            for (File file : entries) {
                if (file.isDirectory()) {
                    collectFilesRecursive(collector, file);
                } else {
                    collector.add(file.getAbsolutePath());
                }
            }
        }

        collector.add(root.getAbsolutePath());
    }
}
