/*
 * Asks the user for write access to a folder through the system tree picker and reports the
 * outcome to the rest of the app. onCreate shows an explanation dialog whose grant button launches
 * the picker with request code 1. onActivityResult records the answer in permissionGranted and
 * finishes. However the activity ends, onDestroy sends one local SAF_RESULT broadcast carrying
 * that flag, so a receiver registered after that broadcast misses it.
 */
package valvidor.videotomp3converter.audioconverter.FileOperation.Acitivity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import valvidor.videotomp3converter.audioconverter.R;

public class SafPermissionActivity extends AppCompatActivity {
    public static final int defaultRequestCode;
    /**
     * Starts false and is set only in onActivityResult, so cancelling the dialog, pressing help or
     * having no picker all report false.
     */
    public boolean permissionGranted = false;

    static {
        defaultRequestCode = 0;
    }

    public SafPermissionActivity() {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker request started from the dialog uses code 1; other results pass through
        // untouched.
        if(requestCode == 1) {
            // A result without a URI counts as a refusal.
            if(resultCode == RESULT_OK && data.getData() != null) {
                Uri treeUri = data.getData();
                // Keep read and write access to the chosen tree
                this.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.permissionGranted = true;
            }
            else {
                this.permissionGranted = false;
            }

            // Finishing here leads to onDestroy, which broadcasts the flag just set.
            this.finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // With no app to handle the tree picker, no dialog is shown and the activity ends, so
        // onDestroy reports false.
        if(intent.resolveActivity(this.getPackageManager()) != null) {
            new AlertDialog.Builder(this).setTitle(R.string.write_access).setMessage(R.string.saf_message).setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Open the help video in the YouTube app, falling back to the browser
                    Context context = SafPermissionActivity.this;
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:7hYf954AycA"));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=7hYf954AycA"));
                    try {
                        context.startActivity(appIntent);
                    }
                    catch(ActivityNotFoundException unused) {
                        context.startActivity(webIntent);
                    }
                    // Cancelling fires the cancel listener below, which finishes the activity, so
                    // pressing help also ends it without a grant.
                    dialog.cancel();
                }
            }).setPositiveButton(R.string.grant_access, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reuses the picker intent already resolved in onCreate; its result arrives in
                    // onActivityResult with code 1.
                    SafPermissionActivity.this.startActivityForResult(intent, 1);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Runs on back press or any other cancel, ending the activity with
                    // permissionGranted still false.
                    SafPermissionActivity.this.finish();
                }
            }).show();
        } else {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Receivers match on this action and read the boolean extra added below.
        Intent resultIntent = new Intent("com.uplayer.SAF_RESULT");
        resultIntent.putExtra("com.uplayer.SAF_GRANTED", this.permissionGranted);
        broadcastManager.sendBroadcast(resultIntent);
        super.onDestroy();
    }
}
