/*
 * Sets the chosen file as the default ringtone after the user confirms. It checks write-settings
 * access again, replaces any media store row for the file's path with a new row flagged as a
 * ringtone, and passes the new row's URI to RingtoneManager. A success toast names the file; any
 * failure shows a generic message.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Objects;

import app.actions.MediaUtils;
import valvidor.videotomp3converter.audioconverter.R;

final class SetRingtoneListener implements DialogInterface.OnClickListener {

    private final ItemOptionsListener owner;

    SetRingtoneListener(ItemOptionsListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Returns at once when ensureWriteSettings reports false, before touching the media store.
        if (!MediaUtils.ensureWriteSettings(owner.handler.activity)) {
            return;
        }

        File soundFile = owner.handler.activity.audioFiles[owner.position];

        if (soundFile.exists()) {

            ContentValues values = new ContentValues();
            // DATA ties the row to the file on disk; the title and MIME type are fixed values
            // whatever the file's real name or format.
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, "ring");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
            values.put(MediaStore.Audio.Media.ARTIST, owner.handler.activity.getString(R.string.app_name));
            // Only the ringtone flag is set, so the row is not marked as a notification, alarm or
            // music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            AppCompatActivity activity = owner.handler.activity;

            // Deleting any row with the same _data path first means the insert below does not add
            // a second row for the file.
            activity.getContentResolver().delete(uri, "_data=?", new String[]{soundFile.getAbsolutePath()});
            Uri newUri = owner.handler.activity.getContentResolver().insert(uri, values);


            try {

                // Any failure from here on, a missing row included, shows the failure instead.
                RingtoneManager.setActualDefaultRingtoneUri(owner.handler.activity, RingtoneManager.TYPE_RINGTONE, Objects.requireNonNull(newUri));
                Toast.makeText(owner.handler.activity,
                        String.format(owner.handler.activity.getResources().getString(R.string.ringtone_set), soundFile.getName()), Toast.LENGTH_LONG).show();

            } catch (Throwable t) {
                Toast.makeText(owner.handler.activity, R.string.failed, Toast.LENGTH_LONG).show();
            }

        } else {
            // A missing file only closes the dialog, with no message.
            dialog.dismiss();
        }
    }
}
