/*
 * Creates a player for path or uri and prepares it asynchronously. Once the player is prepared,
 * onPrepared sizes the render view, calls onPreparedListener, seeks and starts. start and pause
 * always record their wish in targetState, so a call made while preparing takes effect in
 * onPrepared. release drops the player and returns to idle, and setActive blocks starts while the
 * screen is away.
 */
package valvidor.videotomp3converter.audioconverter.video.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.android.media.video.player.abMediaPlayer;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import app.format.DurationFormatter;
import app.videoutil.MediaUtils;

import player.IMediaPlayer;
import render.VideoRenderView;

/**
 * The video view of the cutter, the converter and the player: it opens path in a player engine,
 * shows it in a render view sized by aspectRatio, and keeps the play state (currentState, and
 * targetState, the state wanted once prepared). Each change of play state is posted on EventBus
 * as "com.android.vid.playstate".
 */
public class ABVideoView extends FrameLayout implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener {
    /**
     * Only the last four states, with a player present, count as a playback state; ERROR, IDLE and
     * PREPARING do not.
     */
    public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2,
            STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_COMPLETED = 5;
    /** The six aspect modes of VideoRenderView, in the order the size button cycles them. */
    public static final int[] aspectRatios = {0, 1, 2, 3, 4, 5};
    public final Context activityContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public IMediaPlayer player;
    public IMediaPlayer.OnPreparedListener onPreparedListener;
    public IMediaPlayer.OnCompletionListener onCompletionListener;
    public VideoRenderView renderView;
    public View snackBarAnchor;
    public String path;
    public Uri uri;
    public Map<String, String> headers;
    public int currentState = STATE_IDLE;
    public int targetState = STATE_IDLE;
    public long seekWhenPrepared;
    public long savedPosition;
    public boolean wasPlaying;
    /** Set when the player was let go while the screen was away, so onStart opens it again. */
    public boolean needsReopen;
    /**
     * These are filled in onPrepared from the player; before the first prepare they stay 0, and
     * the sample ratio stays 1:1.
     */
    public int videoWidth, videoHeight;
    /** The sample aspect ratio of the picture. */
    public int sarNum = 1, sarDen = 1;
    public int aspectIndex;
    /**
     * This value goes to the render view on every prepare and starts as the first mode in
     * aspectRatios.
     */
    public int aspectRatio = aspectRatios[0];
    private boolean active = true;

    public ABVideoView(Context context) {
        super(context);
        activityContext = context;
        renderView = new VideoRenderView(context);
        addView(renderView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Opens path (else the file behind uri) in a new player. */
    public void openVideo() {
        // When path is unset, the uri is turned into a file path; if neither gives one, nothing
        // changes and an already open player keeps going.
        String source = path != null ? path : MediaUtils.getPath(getContext(), uri);
        if (source == null) {
            return;
        }
        // Any previous player is released and set to idle before the new one is made, so only one
        // engine exists at a time.
        release(false);
        needsReopen = false;
        player = new abMediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setDataSource(source);
        player.prepareAsync();
        setState(STATE_PREPARING);
        // A video plays once prepared, unless pause() comes first.
        targetState = STATE_PLAYING;
    }

    /** Opens the same video again at the position it had. */
    public void reopen() {
        // seekWhenPrepared carries the position across the asynchronous prepare, and onPrepared
        // seeks to it and clears it; a savedPosition of 0 means no seek.
        seekWhenPrepared = savedPosition;
        openVideo();
    }

    @Override
    public void onPrepared(IMediaPlayer preparedPlayer) {
        // A player replaced by a later openVideo may still report; comparing it with the current
        // player drops such late calls.
        if (preparedPlayer != player) {
            return;
        }
        setState(STATE_PREPARED);
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        sarNum = player.getVideoSarNum();
        sarDen = player.getVideoSarDen();
        renderView.setVideoSize(videoWidth, videoHeight);
        // Size and aspect reach the render view before onPreparedListener runs, so a listener
        // reading videoWidth or videoHeight sees the new values.
        renderView.setAspectRatio(aspectRatio);
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(player);
        }
        // Only a positive position is sought, and it is cleared so the next prepare starts at 0
        // unless reopen sets it again.
        if (seekWhenPrepared > 0) {
            player.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
        }
        // If pause() set the target while preparing, the video stays in STATE_PREPARED at its seek
        // position.
        if (targetState == STATE_PLAYING) {
            start();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer completedPlayer) {
        setState(STATE_COMPLETED);
        // Setting targetState too means nothing is left waiting to play until start() is called
        // again.
        targetState = STATE_COMPLETED;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(completedPlayer);
        }
    }

    public boolean isInPlaybackState() {
        return player != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
    }

    public void start() {
        // While the player can't play yet or the view is inactive, only targetState is set;
        // onPrepared calls start() again, and that call plays if the view is active by then.
        if (isInPlaybackState() && active) {
            player.start();
            setState(STATE_PLAYING);
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // The player itself is asked whether it is playing, so pausing a prepared video that never
        // started changes only the target.
        if (isInPlaybackState() && player.isPlaying()) {
            player.pause();
            setState(STATE_PAUSED);
        }
        // Recording PAUSED here stops a pending prepare from starting the video.
        targetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? player.getCurrentPosition() : 0;
    }

    /** "1280 x 720", with the sample aspect ratio when it is not square. */
    public static String formatResolution(int width, int height, int sarNum, int sarDen) {
        String resolution = width + " x " + height;
        // Example: (720, 576, 16, 15) gives "720 x 576 [SAR 16:15]", while (1280, 720, 1, 1), or
        // any zero or negative SAR part, gives just "1280 x 720".
        return sarNum > 0 && sarDen > 0 && sarNum != sarDen ? resolution + " [SAR " + sarNum + ":" + sarDen + "]" : resolution;
    }

    public static String formatDuration(long millis) {
        return DurationFormatter.formatDuration(millis);
    }

    /** While inactive (the screen is away) the video is not started. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Lets the player go; clearTarget also forgets that it should play. */
    public void release(boolean clearTarget) {
        if (player != null) {
            player.release();
            player = null;
            setState(STATE_IDLE);
        }
        if (clearTarget) {
            // Even when there is no player, clearTarget still resets targetState.
            targetState = STATE_IDLE;
        }
    }

    private void setState(int state) {
        // Posting only on a real change keeps repeats from subscribers, so start() on a playing
        // video posts nothing; the event carries no state, and the new value is in currentState.
        if (state != currentState) {
            currentState = state;
            EventBus.getDefault().post("com.android.vid.playstate");
        }
    }
}
