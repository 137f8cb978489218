/*
 * Button handler that opens the audio editor for the track the player is showing, found by its
 * MediaStore id.
 */
package app.actions;

import android.view.View;

import valvidor.videotomp3converter.audioconverter.activity.CheriyaPlayer;

public final class EditClickListener implements View.OnClickListener {
    public final CheriyaPlayer player;

    public EditClickListener(CheriyaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onClick(final View view) {
        try {
            // An id below 1 means the track has no indexed row, so the click does nothing. Ids
            // that have no file get a toast from openEditor.
            if (this.player.trackId < 1) {
                return;
            } else {
                MediaUtils.openEditor(this.player, this.player.trackId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
