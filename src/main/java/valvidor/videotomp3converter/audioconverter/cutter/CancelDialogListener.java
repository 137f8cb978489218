/*
 * Dismisses the file options dialog when its cancel button is pressed.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

    CancelDialogListener() {

    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
