/*
 * Closes the delete confirmation dialog without deleting anything.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
