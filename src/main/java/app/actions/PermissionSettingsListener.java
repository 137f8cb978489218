/*
 * Dialog button that closes the dialog and opens the system screen for allowing this app to write
 * settings, then finishes the permission activity.
 */
package app.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import valvidor.videotomp3converter.audioconverter.activity.Activity_permission;

public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    public final Activity_permission activity;

    public PermissionSettingsListener(Activity_permission activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: data URI opens the page for this app itself, not a list of all apps.
        intent.setData(Uri.parse("package:"+activity.getPackageName()));

        activity.startActivity(intent);
        activity.finish();
    }
}
