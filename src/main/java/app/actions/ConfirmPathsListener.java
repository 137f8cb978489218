/*
 * Works through the paths given at construction one at a time, and asks the media scanner to
 * recheck only the files whose delete succeeded; the event and the finish always follow the loop.
 */
package app.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

import app.util.ActivityUtils;

import valvidor.videotomp3converter.audioconverter.activity.fayalaccess;

/**
 * The delete dialog's OK on the path-based screen: deletes each file, directly on primary
 * storage and through its document elsewhere, tells the lists ("filedel") and closes.
 */
public final class ConfirmPathsListener implements DialogInterface.OnClickListener {
    public final fayalaccess activity;
    public final ArrayList<String> paths;

    public ConfirmPathsListener(fayalaccess activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        for (String path : paths) {
            File file = new File(path);
            // Paths on primary storage skip the document lookup, and a null DocumentFile from
            // storageHelper also falls back to File.delete.
            DocumentFile document = ActivityUtils.isRestrictedPath(path) ? null : activity.storageHelper.getDocumentFile(file);
            if (document != null ? document.delete() : file.delete()) {
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        }
        // This is posted even when some or all deletions failed, so listeners reload either way.
        EventBus.getDefault().post("filedel");
        activity.finish();
    }
}
