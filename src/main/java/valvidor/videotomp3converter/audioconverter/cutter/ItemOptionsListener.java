/*
 * Runs the action the user picked in the file options dialog for one list position. Choice 0 opens
 * the file in the app's player, 1 shares it, 2 asks to set it as the ringtone, 3 opens a rename
 * dialog and 4 opens a delete confirmation. The ringtone and delete branches hand this object to
 * their listeners, which read position and handler from it, while rename passes the file and text
 * field directly. Every branch reads the file from the activity's audioFiles array at the stored
 * position.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import app.actions.MediaUtils;
import app.storage.AppDirectories;
import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;
import valvidor.videotomp3converter.audioconverter.R;

final class ItemOptionsListener implements DialogInterface.OnClickListener {

    /**
     * Index into activity.audioFiles, fixed when the row was clicked.
     */
    final int position;
    final ItemClickHandler handler;


    ItemOptionsListener(ItemClickHandler handler, int position) {

        this.handler = handler;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case 0:
                Activity_trimmed activity = handler.activity;
                // FileProvider turns the path into a content URI under the given authority, which
                // must match a provider declared for the app; getUriForFile throws if the file
                // lies outside the provider's configured paths.
                Uri uri = FileProvider.getUriForFile(activity, "valvidor.videotomp3converter.audioconverter.provider", activity.audioFiles[position]);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // An explicit component in this package, so the audio player opens directly
                // instead of through a chooser.
                intent.setComponent(new ComponentName(handler.activity.getPackageName(), CheriyaPlayer.class.getName()));
                // The absolute path is sent as an extra alongside the content URI in the data.
                intent.putExtra(AppDirectories.KEY_PATH, activity.audioFiles[position].getAbsolutePath());
                intent.setDataAndType(uri, "audio/*");
                handler.activity.startActivity(intent);
                break;
            case 1:

                // The paths are built as a list so the same code can serve one file or many; a
                // path becomes a URI only if the file still exists.
                ArrayList<String> paths = new ArrayList<>();
                paths.add(handler.activity.audioFiles[position].getAbsolutePath());

                ArrayList<Uri> uris = new ArrayList<>();
                if (paths.size() >= 1) {

                    for (String path : paths) {

                        try {
                            File file = new File(path);
                            if (file.exists()) {

                                uris.add(FileProvider.getUriForFile(handler.activity, "valvidor.videotomp3converter.audioconverter.provider", file));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Intent share = new Intent();
                    Context context = handler.activity;

                    // The share text comes from preferences, defaulting to the app's share string
                    // and its own package name.
                    String msg = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("intent_t", context.getString(R.string.share_app_text));
                    String pkg = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("intent_pkg", context.getPackageName());

                    share.putExtra(Intent.EXTRA_SUBJECT, msg + " https://play.google.com/store/apps/details?id=" + pkg);

                    share.putExtra(Intent.EXTRA_TEXT, msg + " https://play.google.com/store/apps/details?id=" + pkg);

                    if (uris.size() == 1) {

                        share.setAction(Intent.ACTION_SEND);
                        share.setType("audio/*");

                        share.putExtra(Intent.EXTRA_STREAM, uris.get(0));

                    } else {


                        share.setType("*/*");
                        share.setAction(Intent.ACTION_SEND_MULTIPLE);
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    // Gives the receiving app read access to the content URIs in the stream extra.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(share, context.getString(R.string.send)));
                }


                break;
            case 2:

                // Called here before the dialog is shown and again on confirm; only the second
                // call's result decides whether the ringtone is set.
                MediaUtils.ensureWriteSettings(handler.activity);
                AlertDialog.Builder b = new AlertDialog.Builder(handler.activity);
                b.setTitle(handler.activity.getString(R.string.setasringtone));
                b.setNegativeButton(android.R.string.cancel, new RingtoneCancelListener());
                b.setPositiveButton(android.R.string.ok, new SetRingtoneListener(this));
                b.create().show();
                break;
            case 3:
                AlertDialog.Builder alBuilder = new AlertDialog.Builder(handler.activity);
                alBuilder.setTitle(R.string.rename);

                LayoutInflater inflater = handler.activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.layout_edittext, null);
                TextView name = dialogView.findViewById(R.id.playlist_name);

                alBuilder.setView(dialogView);
                File file = handler.activity.audioFiles[position];
                // Returns before showing anything if the file has disappeared since the last load.
                if (!file.exists()) {
                    return;
                }
                try {
                    name.setText(file.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alBuilder.setPositiveButton(handler.activity.getString(R.string.rename),
                        new RenameConfirmListener(handler.activity, file, name));
                alBuilder.setNegativeButton(handler.activity.getString(android.R.string.cancel),
                        new RenameCancelListener());
                AlertDialog renameDialog = alBuilder.create();
                // The watcher enables the rename button only while the field holds text.
                name.addTextChangedListener(new RenameTextWatcher(renameDialog));
                renameDialog.show();
                // getButton returns the button only after show, so disabling it has to come after
                // show(); setText ran before the watcher was added, so the button starts disabled
                // and the first edit enables it.
                renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                break;
            case 4:
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(handler.activity);
                deleteBuilder.setTitle(handler.activity.getResources().getString(R.string.delete));
                String msg = null;
                //display dialog for confirmation of delete

                try {
                    // If formatting fails, msg stays null and the dialog shows no message.
                    msg = String.format(handler.activity.getString(R.string.delete_desc), handler.activity.audioFiles[position].getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteBuilder.setMessage(msg);
                deleteBuilder.setNegativeButton(android.R.string.cancel, new DeleteCancelListener());
                deleteBuilder.setPositiveButton(handler.activity.getResources().getString(
                         android.R.string.ok),
                        new DeleteConfirmListener(this));
                deleteBuilder.create().show();
                break;

            default:
                break;
        }

        // The options dialog closes after every choice except the early return in case 3.
        dialog.dismiss();
    }
}
