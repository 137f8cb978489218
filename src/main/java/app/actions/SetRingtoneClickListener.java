/*
 * Makes one audio file the phone's default ringtone when its dialog is confirmed. It finds the
 * file's MediaStore row by absolute path and builds a content uri from the first id found. It then
 * flags that row as a ringtone and hands the uri to RingtoneManager, and a missing row ends with a
 * not-found toast instead.
 */
package app.actions;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * The ringtone dialog's OK: once write-settings access is held (it asks again otherwise), marks
 * the file's MediaStore row as a ringtone and makes it the default ringtone.
 */
public final class SetRingtoneClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final File file;

    public SetRingtoneClickListener(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Without write-settings access the default ringtone can't be changed, so the click stops
        // here.
        if (!MediaUtils.ensureWriteSettings(context)) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        // 112 is the audio type, the same code the app uses for audio output folders and queries.
        long[] ids = MediaUtils.queryIdsByPaths(context, paths, 112);
        if (ids == null || ids.length < 1) {
            Toast.makeText(context, R.string.filenotfound, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first id is used; an id of 42 gives the external audio uri ending in /42, which
        // is both updated and set as the default.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[0]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        context.getContentResolver().update(uri, values, null, null);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(context, context.getString(R.string.ringtone_set, file.getName()), Toast.LENGTH_LONG).show();
    }
}
