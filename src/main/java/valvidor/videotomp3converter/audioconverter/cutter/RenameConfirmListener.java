package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;

/**
 * Closes the rename dialog when its rename button is pressed.
 */
class RenameConfirmListener implements DialogInterface.OnClickListener {
    RenameConfirmListener() {
    }

    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
