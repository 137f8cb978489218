/*
 * Wraps a context and its default preferences for removable-storage access. hasPermission scans
 * the persisted URI grants held by the app, and getDocumentFile passes the file-to-document lookup
 * on to DocumentFiles.
 */
package e;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import app.storage.DocumentFiles;

/**
 * The document tree that the user granted for removable storage: whether a write grant is held,
 * and a file's document under it. The granted tree is also kept under "permission" in prefs.
 */
public final class StorageHelper {
    public final Context context;
    public final SharedPreferences prefs;

    public StorageHelper(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean hasPermission() {
        // Any persisted grant with write access is enough; with no grants, or only read grants,
        // the answer is false.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public DocumentFile getDocumentFile(File file) {
        // Passes the stored context, so the lookup runs against the same content resolver whose
        // grants hasPermission checks.
        return DocumentFiles.findDocumentFile(context, file, null, false);
    }
}
