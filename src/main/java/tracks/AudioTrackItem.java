/*
 * Pairs a track with its position in the file's full track list, which is the number passed to a
 * player's selectTrack.
 */
package tracks;

import player.TrackInfo;

/**
 * An audio track of the playing file: its index among all the file's tracks, and the track.
 */
public final class AudioTrackItem {
    public final int index;
    public final TrackInfo trackInfo;

    public AudioTrackItem(int index, TrackInfo trackInfo) {
        this.index = index;
        this.trackInfo = trackInfo;
    }
}
