/*
 * Click listener that hands control from the app's permission dialog to the runtime permission
 * request. It closes the dialog, then asks for both storage permissions under
 * FragmentHome.REQUEST_STORAGE, so the answer is routed back to that fragment.
 */
package common;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import pub.devrel.easypermissions.EasyPermissions;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.sakalam.FragmentHome;

/**
 * The permission dialog's allow button: closes the dialog and asks for storage through
 * EasyPermissions; the grant reaches FragmentHome's @AfterPermissionGranted method.
 */
public final class PermissionClickListener implements View.OnClickListener {
    public final FragmentHome home;
    public final Dialog dialog;

    public PermissionClickListener(FragmentHome home, Dialog dialog) {
        this.home = home;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Dismissed first, so the dialog is gone whatever the user then answers in the system
        // prompt.
        dialog.dismiss();
        // The fragment is the host, so the result arrives in the fragment; the string is the
        // rationale EasyPermissions shows if one is needed.
        EasyPermissions.requestPermissions(home, home.getString(R.string.storage_permission),
                FragmentHome.REQUEST_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
