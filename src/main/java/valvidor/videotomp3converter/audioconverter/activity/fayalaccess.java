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

    public static final int UNUSED_CODE = 0;
    public StorageHelper storageHelper;
    public int operation;
    public ArrayList<String> paths;
    public String firstPath;

    /**
     * Shows the name without its extension and adds the extension back on confirm, so the user
     * cannot change it. If the extension is "mp3", typing "track" renames to "track.mp3".
     */
    public final void showRenameDialog(Context context, String path, boolean isSafPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String name = FileUtils.getFileName(path);
        final String extension = FileUtils.getFileExtension(name);
        builder.setTitle(getString(R.string.rename));
        View view = getLayoutInflater().inflate(R.layout.layout_edittext, null);
        final EditText editText = (EditText) view.findViewById(R.id.playlist_name);
        // The extension is taken from the name, so the name contains a dot whenever it is
        // non-null.
        if (extension != null) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        editText.setText(name);
        builder.setView(view);
        builder.setPositiveButton(getString(17039370), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String newName = editText.getText().toString();
                File file = new File(path);
                if (isSafPath) {
                    DocumentFile documentFile = storageHelper.getDocumentFile(file);
                    if (extension != null) {
                        newName = newName + "." + extension;
                    }
                    // Document paths are renamed through the document tree and do not check for an
                    // existing name.
                    documentFile.renameTo(newName);
                    fayalaccess.this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", documentFile.getUri()));
                    // The refresh is posted 400 ms later so it runs after the scan request has
                    // been sent.
                    new Handler().postDelayed(new RefreshRunnable(fayalaccess.this), 400);
                } else {
                    File file2 = new File(file.getParent(), extension != null ? newName + "." + extension : newName);
                    // A name clash only shows a toast, and the dialog's action ends without
                    // renaming.
                    if (file2.exists()) {
                        Toast.makeText(context, R.string.already_avail, Toast.LENGTH_LONG).show();
                    } else {
                        file.renameTo(file2);
                        fayalaccess.this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file2)));
                        int i2 = fayalaccess.UNUSED_CODE;
                        new Handler().postDelayed(new RefreshRunnable(fayalaccess.this), 400);
                    }
                }
            }
        });
        builder.setNegativeButton(getString(17039360), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling closes this activity. A confirmed rename does not close it here.
                fayalaccess.this.finish();
            }
        });
        builder.show();
    }

    /**
     * 501 renames the first path and 502 deletes all paths. Any other value does nothing.
     */
    public final void performOperation(int operation2) {
        if (operation2 != 501) {
            if (operation2 == 502) {
                ArrayList<String> paths2 = paths;
                // Only the first path is checked for access before deletion is offered for the
                // whole list.
                if (!ActivityUtils.isRestrictedPath(firstPath) && storageHelper.getDocumentFile(new File(firstPath)) == null) {
                    runOnUiThread(new ShowErrorRunnable(this));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.delete));
                    String message = null;
                    try {
                        // If building the list of names fails, the message stays null.
                        message = String.format(getString(R.string.delete_desc), new Object[]{MediaUtils.buildFileNamesText(this, paths2)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(17039370), new ConfirmPathsListener(this, paths2));
                    builder.setNegativeButton(getString(17039360), new CancelDeleteListener(this));
                    builder.show();
                }
            }
        } else {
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
        // Any result other than RESULT_OK (-1) closes the activity, whatever the request was.
        if (resultCode != -1) {
            finish();
        }
        // Request 818 returns the granted tree URI. It is stored under "permission", kept with
        // read and write access (1|2 = 3), and then the pending operation is retried.
        if (resultCode == -1 && intent != null && requestCode == 818) {
            Uri data = intent.getData();
            String valueOf = String.valueOf(data);
            StorageHelper storageHelper2 = storageHelper;
            if (storageHelper2.prefs != null) {
                SharedPreferences.Editor edit = storageHelper2.prefs.edit();
                edit.putString("permission", intent.getData()
                        .toString());
                edit.apply();
            }
            getContentResolver().takePersistableUriPermission(data, 3);
            performOperation(operation);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_fayalacess);
        // A touch anywhere on the layout closes the activity.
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
        int op = extras.getInt("oprtn");
        this.operation = op;
        ArrayList<String> paths2 = this.paths;
        // Nothing runs without at least one path, and the activity then stays open.
        if (paths2 != null && paths2.size() >= 1) {
            this.firstPath = this.paths.get(0);
            performOperation(op);
        }
    }
}
