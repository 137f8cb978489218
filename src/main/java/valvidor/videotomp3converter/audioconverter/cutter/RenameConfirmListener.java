/*
 * Handles the positive button of the rename dialog built in ItemOptionsListener, using the file
 * and text field captured when that dialog was built.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * Renames the file to the name typed in the rename dialog and reloads the list.
 */
class RenameConfirmListener implements DialogInterface.OnClickListener {
    private final Activity_trimmed activity;
    private final File file;
    private final TextView name;

    RenameConfirmListener(Activity_trimmed activity, File file, TextView name) {
        this.activity = activity;
        this.file = file;
        this.name = name;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The typed text is used as the whole name, extension included, so renaming "a.mp3" to "a"
        // removes it from the list on reload because the filter needs an audio extension.
        File renamed = new File(file.getParentFile(), name.getText().toString());
        // An existing target and a failed renameTo both show the same message.
        if (renamed.exists() || !file.renameTo(renamed)) {
            Toast.makeText(activity, R.string.already_avail, Toast.LENGTH_SHORT).show();
        } else {
            // Same reload pattern as after a delete: an unfinished load is cancelled before a
            // fresh one starts.
            if (activity.loadTask != null && activity.loadTask.state != 3) {
                activity.loadTask.cancelled = true;
            }
            activity.loadTask = activity.new LoadTracksTask();
            activity.loadTask.execute(null);
        }
        dialog.dismiss();
    }
}
