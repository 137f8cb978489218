/*
 * Shows one of two permission prompts, chosen by the int extra what_permission. For 2424 it
 * requests the storage and audio permissions, first through a rationale dialog if the user refused
 * before. onRequestPermissionsResult then opens MainActivity on a grant, or shows a toast and
 * finishes otherwise. For 2423 it shows a dialog whose OK button hands over to
 * PermissionSettingsListener. Any other value leaves the screen open with only the layout.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import valvidor.videotomp3converter.audioconverter.R;

import app.actions.PermissionRequestListener;
import app.actions.PermissionSettingsListener;

public class Activity_permission extends AppCompatActivity {

    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};
    /**
     * True on API 23 and later, where permissions are granted at runtime.
     */
    public static final boolean isRuntimePermissionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public TextView messageView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_permission);

        this.messageView = this.findViewById(R.id.textView);
        if (!Activity_permission.isRuntimePermissionSupported) {
            this.finish();
        }

        Intent intent = this.getIntent();
        if (intent == null) {
            this.finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            this.finish();
            return;
        }

        // getInt gives 0 when the key is absent, which matches neither code.
        int permissionType = extras.getInt("what_permission");
        if (permissionType != 2423) {
            if (permissionType != 2424) {
                return;
            }

            this.messageView.setText(this.getString(R.string.sd_permi));
            // When read access is already granted nothing is requested, so the activity stays open
            // on the message.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier refusal; the non-cancelable dialog then explains first,
                // and only its OK button moves on.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(this.getString(R.string.sd_permi));
                    builder.setPositiveButton(android.R.string.ok, new PermissionRequestListener(this));
                    builder.create().show();
                } else {
                    // All three permissions go in one request under 2424, the only code
                    // onRequestPermissionsResult acts on.
                    ActivityCompat.requestPermissions(this, Activity_permission.requiredPermissions, 2424);
                }
            }
        } else {
            this.messageView.setText(this.getString(R.string.grant_per_ring));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(this.getString(R.string.grant_per_ring));
            builder.setPositiveButton(android.R.string.ok, new PermissionSettingsListener(this));
            builder.create().show();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2424) {
            return;
        }

        // Only the first result is checked, which is READ_EXTERNAL_STORAGE given the array order;
        // an empty array, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
            return;
        }

        this.messageView.setText(this.getString(R.string.sd_permi));
        Toast.makeText(this, this.getString(R.string.sd_permi), Toast.LENGTH_LONG).show();
        this.finish();
    }
}
