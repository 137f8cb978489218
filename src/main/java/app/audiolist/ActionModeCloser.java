package app.audiolist;

import androidx.appcompat.view.ActionMode;

import app.videoutil.MediaUtils;

/**
 * Lets a MediaUtils action finish the action mode when it completes; a null mode is ignored.
 */
public final class ActionModeCloser implements MediaUtils.Callback {

    public final ActionMode mode;

    public ActionModeCloser(ActionMode actionMode) {
        this.mode = actionMode;
    }

    @Override
    public final void onFinished() {
        if (this.mode != null) {
            this.mode.finish();
        }
    }
}
