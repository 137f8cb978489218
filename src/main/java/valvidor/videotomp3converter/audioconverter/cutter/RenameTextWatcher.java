/*
 * Keeps the rename dialog's positive button enabled only while the name field holds text, so an
 * empty name cannot be confirmed.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

final class RenameTextWatcher implements TextWatcher {
    private final AlertDialog alertDialog;

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    /**
     * Runs on every edit, so deleting the last character disables the button again and typing one
     * enables it.
     */
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        String userinp = text.toString();
        if (userinp == null || userinp.equals("")) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    RenameTextWatcher(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }
}
