/*
 * Closes the dialog whose button was pressed, whatever button that was.
 */
package app.actions;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
