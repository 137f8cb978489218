/*
 * Dialog button listener that finishes the given activity, whichever button it is attached to.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Leave without saving?" answered yes: closes the screen.
 */
public final class ExitConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ExitConfirmListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Ignores dialog and which, so the same instance can serve any button.
        activity.finish();
    }
}
