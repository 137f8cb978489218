/*
 * Closes the rename dialog, leaving the file and the list unchanged.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnClickListener {
    RenameCancelListener() {
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
