/*
 * Runs one menu action on a set of MediaStore ids by routing the menu item id to the matching
 * MediaUtils helper. Actions on a single item use only ids[0], while delete and send take the
 * whole array. The type is fixed at 112, so every lookup uses the audio collection.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;

import app.storage.FileUtils;

import valvidor.videotomp3converter.audioconverter.R;

public final class MenuActionRunnable implements Runnable {
    public final int action;
    public final Context context;
    public final long[] ids;
    public final int type;

    public MenuActionRunnable(final int action, final Context context, final long[] ids) {
        this.action = action;
        this.context = context;
        this.ids = ids;
        this.type = 112;
    }

    @Override
    public final void run() {
        // An empty ids array makes ids[0] throw, and the catch logs it. An action id with no case
        // does nothing.
        try {
            switch (action) {
                case R.id.action_details:
                    MediaUtils.showDetails(context, ids[0], type);
                    break;

                case R.id.action_playsel:
                    MediaUtils.playFile(context, MediaUtils.getPathById(context, ids[0]));
                    break;

                case R.id.action_cut:
                    MediaUtils.openEditor(context, ids[0]);
                    break;

                case R.id.action_rename:
                    final String songFileName = MediaUtils.getPathById(context, ids[0]);
                    if (songFileName != null) {
                        FileUtils.showRenameDialog(context, songFileName);
                    }
                    break;

                case R.id.action_delete:
                    // The cast requires the context to be an Activity; any other context throws
                    // here, and the error is logged.
                    MediaUtils.startFileOperation((Activity) context, ids, type);
                    break;

                case R.id.action_setringtone:
                    MediaUtils.setAsRingtone(context, ids[0]);
                    break;

                case R.id.action_send:
                    MediaUtils.shareTracks(context, ids, type);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
