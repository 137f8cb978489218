/*
 * Renames or deletes file paths passed in the starting intent, from an activity whose view closes
 * it on any touch. onCreate reads the "paths" list and the "oprtn" code and passes the code to
 * performOperation. Code 501 opens a rename dialog for the first path, and 502 opens a delete
 * confirmation for the whole list. Paths that ActivityUtils.isRestrictedPath accepts are handled
 * as java.io.File. Other paths need a DocumentFile from StorageHelper, and without one an error
 * runnable is posted instead. A result for request 818 keeps the granted tree URI and runs the
 * same operation again.
 */
package valvidor.videotomp3converter.audioconverter.activity;


import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import e.StorageHelper;

import app.util.ActivityUtils;

import java.io.File;
import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.R;

import app.videoutil.MediaUtils;

import app.storage.FileUtils;

import app.actions.CancelDeleteListener;
import app.actions.ConfirmPathsListener;
import app.actions.RefreshRunnable;
import app.actions.ShowErrorRunnable;

public class fayalaccess extends AppCompatActivity {

    public StorageHelper storageHelper;
    /**
     * Operation code from the "oprtn" extra: 501 renames, 502 deletes, and any other value does
     * nothing. It is kept so onActivityResult can repeat the operation after access is granted.
     */
    public int operation;
    public ArrayList<String> paths;
    /**
     * First entry of paths, set only when the list is not empty; the delete branch checks access
     * on this path alone.
     */
    public String firstPath;

    /**
     * isSafPath picks the DocumentFile rename over java.io.File. The text field holds the name
     * without its extension, and the extension is added back on OK.
     */
    public final void showRenameDialog(Context context, String path, boolean isSafPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String name = FileUtils.getFileName(path);
        final String extension = FileUtils.getFileExtension(name);
        builder.setTitle(getString(R.string.rename));
        View view = getLayoutInflater().inflate(R.layout.layout_edittext, null);
        final EditText editText = view.findViewById(R.id.playlist_name);
        // Example: "song.mp3" shows "song" in the field, and typing "tune" then renames the file
        // to "tune.mp3". A name without an extension is shown whole and used as typed.
        if (extension != null) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        editText.setText(name);
        builder.setView(view);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String newName = editText.getText().toString();
                File file = new File(path);
                if (isSafPath) {
                    // The new name is given to the DocumentFile, and the media scanner is told
                    // about the document URI. A RefreshRunnable is posted 400 ms later; unlike the
                    // File branch, no existing-name check is made first.
                    DocumentFile documentFile = storageHelper.getDocumentFile(file);
                    if (extension != null) {
                        newName = newName + "." + extension;
                    }
                    documentFile.renameTo(newName);
                    fayalaccess.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, documentFile.getUri()));
                    new Handler().postDelayed(new RefreshRunnable(fayalaccess.this), 400);
                } else {
                    // The target stays in the same parent directory. If it already exists, only a
                    // toast is shown: nothing is renamed, scanned or refreshed.
                    File renamed = new File(file.getParent(), extension != null ? newName + "." + extension : newName);
                    if (renamed.exists()) {
                        Toast.makeText(context, R.string.already_avail, Toast.LENGTH_LONG).show();
                    } else {
                        file.renameTo(renamed);
                        fayalaccess.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(renamed)));
                        new Handler().postDelayed(new RefreshRunnable(fayalaccess.this), 400);
                    }
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Only Cancel finishes the activity here; the OK handler itself does not call
                // finish.
                fayalaccess.this.finish();
            }
        });
        builder.show();
    }

    public final void performOperation(int operation) {
        // 501 is the else branch below; any code other than 501 and 502 falls through and does
        // nothing.
        if (operation != 501) {
            if (operation == 502) {
                // Deletion is allowed if the first path passes isRestrictedPath or has a
                // DocumentFile; the other paths are not checked.
                if (!ActivityUtils.isRestrictedPath(firstPath) && storageHelper.getDocumentFile(new File(firstPath)) == null) {
                    runOnUiThread(new ShowErrorRunnable(this));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.delete));
                    String message = null;
                    // If building or formatting the name text throws, the message stays null.
                    try {
                        message = String.format(getString(R.string.delete_desc), MediaUtils.buildFileNamesText(this, paths));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builder.setMessage(message);
                    // The confirm listener gets the whole path list, and cancelling goes to
                    // CancelDeleteListener.
                    builder.setPositiveButton(getString(android.R.string.ok), new ConfirmPathsListener(this, paths));
                    builder.setNegativeButton(getString(android.R.string.cancel), new CancelDeleteListener(this));
                    builder.show();
                }
            }
        } else {
            // Only the first path is renamed, even when several were passed.
            String path = paths.get(0);
            if (ActivityUtils.isRestrictedPath(path)) {
                showRenameDialog(this, path, false);
            } else if (!storageHelper.hasPermission() || storageHelper.getDocumentFile(new File(path)) == null) {
                runOnUiThread(new ShowErrorRunnable(this));
            } else {
                showRenameDialog(this, path, true);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK closes the activity, whatever the request was.
        if (resultCode != RESULT_OK) {
            finish();
        }
        // Request 818 returns the granted tree URI. It is stored under "permission", kept with
        // read and write access, and then the pending operation is retried.
        if (resultCode == RESULT_OK && intent != null && requestCode == 818) {
            Uri data = intent.getData();
            if (storageHelper.prefs != null) {
                SharedPreferences.Editor edit = storageHelper.prefs.edit();
                edit.putString("permission", intent.getData()
                        .toString());
                edit.apply();
            }
            getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            performOperation(operation);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_fayalacess);
        // A touch anywhere on this view finishes the activity. This is the only way out when
        // onCreate runs no operation.
        findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                return true;
            }
        });
        this.storageHelper = new StorageHelper(this);
        Bundle extras = getIntent().getExtras();
        this.paths = extras.getStringArrayList("paths");
        this.operation = extras.getInt("oprtn");
        // With a null or empty list, no operation runs and the activity stays open until touched.
        if (this.paths != null && this.paths.size() >= 1) {
            this.firstPath = this.paths.get(0);
            performOperation(this.operation);
        }
    }
}
