/*
 * Button handler that shares the track the player is showing, found by its path in the audio
 * collection.
 */
package app.actions;

import android.view.View;

import java.util.ArrayList;

import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;

public final class PathClickListener implements View.OnClickListener {
    public final CheriyaPlayer player;

    public PathClickListener(CheriyaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(final View v) {
        // An id below 1 means the track has no MediaStore row, so nothing is shared.
        if (this.player.trackId < 1) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(this.player.trackPath);
        MediaUtils.shareTracks(this.player, MediaUtils.queryIdsByPaths(this.player, paths, 112), 112);
    }
}
