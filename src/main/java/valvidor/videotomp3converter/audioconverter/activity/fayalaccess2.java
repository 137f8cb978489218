/*
 * Renames or deletes audio or video items given as MediaStore ids, from an activity closed by any
 * touch on its view. onCreate turns the "items" ids into the paths of files that exist, looking
 * them up in the video table when "type" is 113 and in the audio table otherwise. It then passes
 * the "oprtn" code to performOperation: 501 renames the first path and 502 deletes. On Android R
 * and later, deletion goes through a system delete request whose result returns to deleteLauncher.
 * Earlier versions show a confirmation listing the titles, and DeleteTask's doInBackground deletes
 * the files and then their MediaStore rows.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;


import app.async.BackgroundTask;

import org.greenrobot.eventbus.EventBus;

import e.StorageHelper;

import app.util.ActivityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import valvidor.videotomp3converter.audioconverter.R;

import app.storage.FileUtils;

import app.actions.CancelDeleteListener;
import app.actions.ConfirmDeleteListener;
import app.actions.MediaUtils;
import app.actions.ShowDeleteErrorRunnable;

public class fayalaccess2 extends AppCompatActivity {
    public static final int UNUSED_CODE = 0;
    public ArrayList<String> paths;
    public int operation;
    public String firstPath;
    /**
     * MediaStore _id values from the "items" extra. They are used to find paths, to list titles,
     * to build the delete request and to remove rows.
     */
    public long[] itemIds;
    public StorageHelper storageHelper;
    /**
     * 113 selects the video table and any other value the audio table. onCreate overwrites 112
     * with the "type" extra, and Bundle.getInt gives 0 when that key is missing, which means
     * audio.
     */
    public int mediaType = 112;
    /**
     * onDestroy sets this task's cancel flag.
     */
    public DeleteTask deleteTask;
    /**
     * Registered when the field is initialised, before the activity starts. An OK result posts
     * "filedel" on EventBus, anything else shows a toast, and the activity finishes in both cases.
     */
    public final ActivityResultLauncher<IntentSenderRequest> deleteLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    EventBus.getDefault().post("filedel");
                } else {
                    Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
                finish();
            });

    public final class DeleteTask extends BackgroundTask {
        /**
         * Counts files that were actually removed. It is compared with paths.size to decide
         * whether rows may be deleted, and with zero to pick the message.
         */
        public int deletedCount = 0;

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // Each path is tried in order. Paths that pass isRestrictedPath are removed with
            // File.delete, and the others through their DocumentFile. A delete that returns false
            // or throws is skipped and not counted.
            Iterator<String> it = fayalaccess2.this.paths.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String path = it.next();
                if (cancelled) {
                    return this.deletedCount > 0;
                } else if (ActivityUtils.isRestrictedPath(path)) {
                    try {
                        if (new File(path).delete()) {
                            this.deletedCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!fayalaccess2.this.storageHelper.hasPermission() || fayalaccess2.this.storageHelper.getDocumentFile(new File(path)) == null) {
                    fayalaccess2.this.firstPath = path;
                    runOnUiThread(new ShowDeleteErrorRunnable(fayalaccess2.this));
                    return this.deletedCount > 0;
                } else {
                    try {
                        if (fayalaccess2.this.storageHelper.getDocumentFile(new File(path)).delete()) {
                            this.deletedCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Rows are removed for every id passed in, and only when every file was deleted, so no
            // row of a file that is still there goes. For ids {5, 9} the selection is
            // "_id IN (5,9)".
            if (this.deletedCount == fayalaccess2.this.paths.size()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    Uri uri = fayalaccess2.this.mediaType != 113 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    sb.append("_id IN (");
                    int i = 0;
                    while (i < fayalaccess2.this.itemIds.length) {
                        sb.append(fayalaccess2.this.itemIds[i]);
                        if (i < fayalaccess2.this.itemIds.length - 1) {
                            sb.append(",");
                        }
                        i++;
                    }
                    sb.append(")");
                    getContentResolver().delete(uri, sb.toString(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached when the loop ends. The result is true even if some deletes failed, so with
            // 0 deleted, onPostExecute shows the failure toast.
            return true;
        }

        @Override
        public final void onPostExecute(Object result) {
            // When the result is false, the activity stays open so the error from the loop can be
            // shown. A run in which no file could be deleted says so, as a refused request does.
            if ((Boolean) result) {
                if (this.deletedCount > 0) {
                    EventBus.getDefault().post("filedel");
                    fayalaccess2.this.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                } else {
                    Toast.makeText(fayalaccess2.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
                fayalaccess2.this.finish();
            }
        }
    }

    public final void showRenameDialog(Context context, String path, boolean isSafPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Unlike the layout-based dialog, a bare EditText is the dialog view.
        final EditText editText = new EditText(context);
        String fileName = FileUtils.getFileName(path);
        // The extension is taken from the full path, and the name is cut at its last dot. Example:
        // "/music/song.mp3" shows "song", and typing "tune" gives "tune.mp3".
        final String fileExtension = FileUtils.getFileExtension(path);
        if (fileExtension != null) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        editText.setText(fileName);
        builder.setTitle(getString(R.string.rename));
        builder.setView(editText);
        builder.setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {
            String newName = editText.getText().toString();
            File file = new File(path);
            if (fileExtension != null) {
                newName = newName + "." + fileExtension;
            }
            // A DocumentFile rename only shows a toast on failure and posts nothing. A File rename
            // posts "fileren" when it succeeds.
            if (isSafPath) {
                if (!storageHelper.getDocumentFile(file).renameTo(newName)) {
                    Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
                }
            } else {
                File renamed = new File(file.getParent(), newName);
                if (renamed.exists()) {
                    Toast.makeText(context, R.string.already_avail, Toast.LENGTH_LONG).show();
                } else if (file.renameTo(renamed)) {
                    EventBus.getDefault().post("fileren");
                } else {
                    Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
                }
            }
            // OK always finishes the activity, whether the rename worked, failed or hit an
            // existing name.
            finish();
        });
        builder.setNegativeButton(getString(android.R.string.cancel), (dialogInterface, i) -> finish());
        builder.show();
    }

    public final void performOperation(int op) {
        if (op == 501) {
            // Only the first resolved path is renamed. The error case uses the same runnable as
            // deletion.
            String path = this.paths.get(0);
            if (ActivityUtils.isRestrictedPath(path)) {
                showRenameDialog(this, path, false);
            } else if (!this.storageHelper.hasPermission() || this.storageHelper.getDocumentFile(new File(path)) == null) {
                runOnUiThread(new ShowDeleteErrorRunnable(this));
            } else {
                showRenameDialog(this, path, true);
            }
        } else if (op == 502) {
            // From Android R, no access check or app dialog is used: the system shows its own
            // delete confirmation for the content URIs. onCreate only gets here with at least one
            // id and one existing path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int type = this.mediaType;
                long[] ids = this.itemIds;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    // As everywhere here, any type other than 113 selects the audio table.
                    Uri uri = type != 113 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    for (int i = 0; i < ids.length; i++) {
                        uris.add(ContentUris.withAppendedId(uri, ids[i]));
                    }
                    if (uris.size() > 0) {
                        // MediaStore.createDeleteRequest returns a PendingIntent. Its IntentSender
                        // is launched with write-permission flags, and the answer arrives in
                        // deleteLauncher, which finishes the activity.
                        IntentSenderRequest request = new IntentSenderRequest.Builder(MediaStore.createDeleteRequest(getContentResolver(), uris).getIntentSender()).setFillInIntent(null).setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, 0).build();
                        deleteLauncher.launch(request);
                        return;
                    }
                    return;
                }
                return;
            }
            // Before R, only firstPath is checked: a path that passes isRestrictedPath or has a
            // DocumentFile lets the dialog open.
            if (!ActivityUtils.isRestrictedPath(this.firstPath) && this.storageHelper.getDocumentFile(new File(this.firstPath)) == null) {
                runOnUiThread(new ShowDeleteErrorRunnable(this));
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.delete));
            String message = null;
            long[] ids = this.itemIds;
            boolean isVideo = this.mediaType == 113;
            if (ids != null) {
                try {
                    // Example: ids {5, 9} in the audio table with titles A and B give "(2 <song
                    // label>)", two line separators, "1.A", a separator and "2.B". With one row
                    // there is no count prefix. A query with no rows, or an exception, leaves an
                    // empty string, and null ids leave message null.
                    if (ids.length >= 1) {
                        Uri uri;
                        String itemLabel;
                        if (isVideo) {
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            itemLabel = getString(R.string.video);
                        } else {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            itemLabel = getString(R.string.song);
                        }
                        StringBuilder selection = new StringBuilder();
                        selection.append("_id").append(" IN (");
                        for (int i = 0; i < ids.length; i++) {
                            selection.append(ids[i]);
                            if (i < ids.length - 1) {
                                selection.append(",");
                            }
                        }
                        selection.append(")");
                        Cursor cursor = MediaUtils.queryMedia(this, uri, new String[]{"title"}, selection.toString(), null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int count = cursor.getCount();
                            StringBuilder names = new StringBuilder();
                            // Titles come in cursor order, which need not match the order of the
                            // ids.
                            if (count > 1) {
                                names.append("(").append(count).append(" ").append(itemLabel).append(")");
                            }
                            names.append(System.getProperty("line.separator"));
                            // numbered list of titles, one per line
                            for (int index = 1; index <= count; index++) {
                                names.append(System.getProperty("line.separator"));
                                names.append(index).append(".").append(cursor.getString(0));
                                cursor.moveToNext();
                            }
                            cursor.close();
                            message = names.toString();
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            message = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "";
                }
            }
            // The built text fills the format slot of delete_desc.
            String text = String.format(getString(R.string.delete_desc), message);
            // Not cancelable, so back presses and outside touches do not dismiss it; only OK or
            // Cancel close it.
            builder.setCancelable(false);
            builder.setMessage(text);
            builder.setPositiveButton(getString(android.R.string.ok), new ConfirmDeleteListener(this));
            builder.setNegativeButton(getString(android.R.string.cancel), new CancelDeleteListener(this));
            builder.show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results finish the activity. For request 818, the retry reuses the
        // paths and ids resolved in onCreate.
        if (resultCode != RESULT_OK) {
            finish();
        }
        if (resultCode == RESULT_OK && intent != null && requestCode == 818) {
            Uri data = intent.getData();
            if (this.storageHelper.prefs != null) {
                SharedPreferences.Editor edit = this.storageHelper.prefs.edit();
                edit.putString("permission", intent.getData().toString());
                edit.apply();
            }
            getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            performOperation(this.operation);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_fayalacess);
        findViewById(R.id.layout).setOnTouchListener((view, motionEvent) -> {
            finish();
            return true;
        });
        this.storageHelper = new StorageHelper(this);
        Bundle extras = getIntent().getExtras();
        // The extras are read without a null check, so starting without extras fails here.
        this.itemIds = extras.getLongArray("items");
        this.operation = extras.getInt("oprtn");
        int type = extras.getInt("type");
        this.mediaType = type;
        long[] ids = this.itemIds;
        // Without ids, onCreate returns and nothing runs. The touch listener above is then the way
        // to close the activity.
        if (ids == null || ids.length < 1) {
            return;
        }
        // resolve the file paths of the given media ids
        ArrayList<String> foundPaths = null;
        if (ids.length >= 1) {
            Uri uri = type != 113 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            StringBuilder selection = new StringBuilder();
            selection.append("_id IN (");
            for (int i = 0; i < ids.length; i++) {
                selection.append(ids[i]);
                if (i < ids.length - 1) {
                    selection.append(",");
                }
            }
            selection.append(")");
            // Only the _data column is read, to get each item's file path.
            Cursor cursor = MediaUtils.queryMedia(this, uri, new String[]{"_data"}, selection.toString(), null);
            if (cursor != null) {
                ArrayList<String> existing = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    int columnIndex = cursor.getColumnIndex("_data");
                    for (int i = 0; i < count; i++) {
                        try {
                            // A null _data value makes new File throw a NullPointerException,
                            // which is caught so the row is skipped. Rows whose file is gone are
                            // also left out, so paths can be shorter than itemIds.
                            File file = new File(cursor.getString(columnIndex));
                            if (file.exists()) {
                                existing.add(file.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cursor.moveToNext();
                    }
                    // foundPaths stays null if the cursor is null or has no rows, which leads to
                    // the early return below.
                    foundPaths = existing;
                }
                cursor.close();
            }
        }
        this.paths = foundPaths;
        if (this.paths == null || this.paths.size() < 1) {
            return;
        }
        // firstPath is the path that performOperation checks for access before deleting, until
        // DeleteTask overwrites it with a failing path.
        this.firstPath = this.paths.get(0);
        performOperation(this.operation);
    }

    @Override
    public final void onDestroy() {
        // Sets the cancel flag on a task not in state 3. doInBackground checks it before each
        // file.
        if (this.deleteTask != null && this.deleteTask.state != 3) {
            this.deleteTask.cancelled = true;
            this.deleteTask = null;
        }
        super.onDestroy();
    }
}
