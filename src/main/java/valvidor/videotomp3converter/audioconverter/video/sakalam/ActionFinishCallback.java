/*
 * Ends the given action mode when a MediaUtils operation reports that it has finished, and does
 * nothing if no action mode was given.
 */
package valvidor.videotomp3converter.audioconverter.video.sakalam;

import androidx.appcompat.view.ActionMode;

import app.videoutil.MediaUtils;

final class ActionFinishCallback implements MediaUtils.Callback {

    private final ActionMode mode;

    ActionFinishCallback(ActionMode actionMode) {
        this.mode = actionMode;
    }

    @Override
    public final void onFinished() {
        if (mode != null) {
            mode.finish();
        }
    }
}
