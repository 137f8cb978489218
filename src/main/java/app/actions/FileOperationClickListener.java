/*
 * Button handler that turns the player's open file into MediaStore ids and passes them to the
 * file-operation screen.
 */
package app.actions;

import android.view.View;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;

public final class FileOperationClickListener implements View.OnClickListener {
    public final CheriyaPlayer player;

    public FileOperationClickListener(CheriyaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(final View view) {
        try {
            // The single path is matched against the DATA column with type 112. That is not 113,
            // so the audio collection is searched. No match gives an empty array, which
            // startFileOperation reports with a toast.
            final ArrayList<String> paths = new ArrayList<>();
            paths.add(this.player.fileUri.getPath());

            MediaUtils.startFileOperation(
                player,
                MediaUtils.queryIdsByPaths(this.player, paths, 112), 112
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
