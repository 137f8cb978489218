/*
 * Listener for the audio-track list. The clicked row's position picks an AudioTrackItem, and that
 * item's index among all the file's tracks is what the player's selectTrack receives.
 */
package playerui;

import android.content.DialogInterface;

import com.android.media.video.player.abMediaPlayer;

import java.util.ArrayList;

import tracks.AudioTrackItem;
import valvidor.videotomp3converter.audioconverter.video.activity.VideoActivity;

/**
 * The audio-track dialog's choice: the player switches to that track, and the dialog closes.
 */
public final class AudioTrackClickListener implements DialogInterface.OnClickListener {
    public final VideoActivity activity;
    public final ArrayList<AudioTrackItem> tracks;

    public AudioTrackClickListener(VideoActivity activity, ArrayList<AudioTrackItem> tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only an abMediaPlayer is switched; with any other player the click just closes the
        // dialog.
        if (activity.videoView.player instanceof abMediaPlayer) {
            ((abMediaPlayer) activity.videoView.player).selectTrack(tracks.get(which).index);
        }
        dialog.dismiss();
    }
}
