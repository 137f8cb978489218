/*
 * Shows a dialog that cannot be dismissed and either opens the system folder picker or finishes
 * the activity; the work sits in the static askForTree so that the path-based screen can reuse the
 * same dialog.
 */
package app.actions;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.fayalaccess2;

/**
 * A file lies outside primary storage and no grant covers it: explains that, then asks the user
 * to pick the storage's root folder (request 818); the activity goes on in onActivityResult.
 * Cancel closes the activity.
 */
public final class ShowDeleteErrorRunnable implements Runnable {
    public final fayalaccess2 activity;

    public ShowDeleteErrorRunnable(fayalaccess2 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        askForTree(activity);
    }

    /**
     * This must run on the UI thread because it builds and shows a dialog, and with back and
     * outside taps disabled one of the two buttons always ends it.
     */
    public static void askForTree(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.write_access)
                .setMessage(R.string.saf_message)
                .setCancelable(false)
                .setPositiveButton(R.string.grant_access, (dialog, which) ->
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 818))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.finish())
                .show();
    }
}
