/*
 * Dialog button that closes the dialog and asks the system for the activity's required permissions
 * with request code 2424. The result comes back to the activity's permission result callback under
 * that code.
 */
package app.actions;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import valvidor.videotomp3converter.audioconverter.activity.Activity_permission;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final Activity_permission activity;

    public PermissionRequestListener(Activity_permission activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(activity, Activity_permission.requiredPermissions, 2424);
    }
}
