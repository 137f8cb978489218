/*
 * Deletes the chosen file once the user confirms, tells the media scanner about the path and
 * reloads the list; if the delete fails, it only shows a toast.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import valvidor.videotomp3converter.audioconverter.R;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private final  ItemOptionsListener owner;

    DeleteConfirmListener(ItemOptionsListener owner) {
        this.owner = owner;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The file is looked up by position when the button is clicked, so this relies on
        // audioFiles not having been reloaded since the options dialog opened.
        File file = owner.handler.activity.audioFiles[owner.position];
        //Delete File
        if (file.delete()) {
            // The scan broadcast for the removed path lets the media store update its entry for
            // it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            owner.handler.activity.sendBroadcast(intent);

            Activity_trimmed activity = owner.handler.activity;
            // Reload the list after a successful delete
            if (activity.loadTask != null && activity.loadTask.state != 3) {
                activity.loadTask.cancelled = true;
            }
            activity.loadTask = activity.new LoadTracksTask();
            activity.loadTask.execute(null);
        } else {
            Context context = owner.handler.activity;
            Toast.makeText(context, context.getString(R.string.failed),
                     Toast.LENGTH_SHORT).show();
        }

    }
}
