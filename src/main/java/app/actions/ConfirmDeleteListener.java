/*
 * Starts the deletion task of a fayalaccess2 screen when the user confirms the delete dialog.
 */
package app.actions;

import android.content.DialogInterface;

import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;

/**
 * The delete dialog's OK: starts the activity's DeleteTask, which closes it when done.
 */
public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final fayalaccess2 activity;

    public ConfirmDeleteListener(fayalaccess2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each click makes a fresh inner DeleteTask and keeps it in activity.deleteTask, so the
        // activity always refers to the task that is running.
        activity.deleteTask = activity.new DeleteTask();
        activity.deleteTask.execute((Object[]) null);
    }
}
