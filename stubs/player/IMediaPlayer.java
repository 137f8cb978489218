/*
 * Stand-in for the ijkplayer engine's player interface (player.*): the members the app calls.
 */
package player;

public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer player);
    }

    /**
     * ijkplayer's setDataSource declares IOException among its throws; this one declares none.
     */
    void setDataSource(String path);

    void prepareAsync();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void start();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    void seekTo(long millis);

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarNum();

    int getVideoSarDen();

    TrackInfo[] getTrackInfo();
}
