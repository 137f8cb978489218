/*
 * Closes the set-as-ringtone dialog without changing the ringtone.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;

final class RingtoneCancelListener implements DialogInterface.OnClickListener {


    RingtoneCancelListener() {

    }


    @Override

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
