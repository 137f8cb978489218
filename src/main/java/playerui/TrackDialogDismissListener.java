/*
 * Runs however the track dialog goes away, so playback resumes the same way whether a track was
 * picked or the dialog was cancelled.
 */
package playerui;

import android.content.DialogInterface;

import valvidor.videotomp3converter.audioconverter.video.activity.VideoActivity;

/**
 * The audio-track dialog closed: playback goes on if it was playing when the dialog opened.
 */
public final class TrackDialogDismissListener implements DialogInterface.OnDismissListener {
    public final VideoActivity activity;

    public TrackDialogDismissListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (activity.wasPlayingBeforeTrackDialog) {
            activity.videoView.start();
            // Set after start so the activity's flag matches the view's real state.
            activity.isPlaying = true;
        }
    }
}
