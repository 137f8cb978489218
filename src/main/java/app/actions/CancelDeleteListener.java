/*
 * Closes the activity it holds when one of its dialog's buttons is pressed.
 */
package app.actions;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A dialog's cancel that closes its screen.
 */
public final class CancelDeleteListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public CancelDeleteListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The activity finishes whatever the button index is, because which is ignored.
        activity.finish();
    }
}
