/*
 * Full-screen video player: it places an ABVideoView in the layout, opens a playlist path or a
 * shared URI, and drives overlay controls, a preview seek bar, a horizontal menu and touch
 * gestures. The main-looper uiHandler is the timing hub. Its integer message codes hide controls,
 * tick the progress bar, fade overlays and restore the saved aspect ratio, and most callers remove
 * a code before re-sending it, so a newer request replaces a queued one. Scrubbing, double taps,
 * side buttons and horizontal swipes all seek through seekToPosition, whose pending target
 * getPlaybackPosition reports until playback catches up. Vertical swipes set volume on the right
 * and brightness on the left.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.async.BackgroundTask;

import backend.PlayerProxy;
import backend.meta.StreamMeta;

import com.admob.ads.prbe.Prbeoprn;
import com.android.media.video.player.abMediaPlayer;
import com.github.rubensousa.previewseekbar.PreviewSeekBar;

import app.storage.FileUtils;

import com.github.rubensousa.previewseekbar.PreviewBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.videoutil.MediaUtils;

import valvidor.videotomp3converter.audioconverter.MyApplication;
import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;
import valvidor.videotomp3converter.audioconverter.activity.ActivityEventCompat;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;
import valvidor.videotomp3converter.audioconverter.video.widget.ABVideoView;
import app.actions.DismissClickListener;
import valvidor.videotomp3converter.audioconverter.widgets.RepeatingImageButton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import player.TrackInfo;
import player.IMediaPlayer;

import playerui.AudioTrackClickListener;
import playerui.HtmlText;
import playerui.TrackDialogDismissListener;

import pub.devrel.easypermissions.AfterPermissionGranted;

import render.VideoRenderView;

import time.TimeFormat;

import trackinfo.StreamFormat;
import trackinfo.StreamTrackInfo;

import tracks.AudioTrackItem;

import uiutil.SystemBars;
import uiutil.ViewVisibility;

public class VideoActivity extends ActivityEventCompat implements View.OnClickListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener {

    /**
     * Sentinel meaning no seek is pending; pendingSeekTarget and seekbasePos start at it and go
     * back to it once a seek is seen to land.
     */
    private static final long SEEK_NONE = -1;
    /**
     * Value of gestureMode while a horizontal swipe seeks; 1 and 2 mark volume and brightness
     * swipes and 0 means no gesture yet. The progress tick and the scrub listener stand back in
     * this mode, so they don't fight the swipe over the seek bar.
     */
    private static final int GESTURE_SEEK = 3;

    /**
     * Static, so the night overlay state outlives this activity instance; onClick toggles it and
     * showHorizontalMenu tints the matching item green while it is on.
     */
    public static boolean isNightMode;
    public SharedPreferences defaultPrefs;
    public SharedPreferences localPrefs;
    /**
     * Stream volume captured at each touch-down and after unmuting from the menu; muteForGesture
     * writes this value back when a seek swipe ends.
     */
    public float savedVolume;
    /**
     * Volume read just before the mute menu item silences the stream, written back when the item
     * is pressed again.
     */
    public int volumeBeforeMute;
    /**
     * Upper bound of STREAM_MUSIC, read once in onCreate; the volume swipe lets its counter reach
     * twice this value.
     */
    public int maxVolume;
    /**
     * Set to the playing state when the audio track dialog opens, which pauses playback; the
     * dialog's dismiss listener is handed this activity.
     */
    public boolean wasPlayingBeforeTrackDialog;
    public AudioManager audioManager;
    /**
     * Cycles through 0..6 on each size-button press, alongside the aspectIndex kept by the
     * ABVideoView.
     */
    public int sizeModeIndex;
    /**
     * Shared by seekRelative and onScrubStop, so a scrub release within 200 ms of a double-tap
     * seek, or the reverse, is dropped.
     */
    public long lastSeekTime;  // For debounce
    /**
     * True between onScrubStart and onScrubStop; the progress tick neither moves the bar nor
     * re-arms itself while it holds.
     */
    public boolean isSeeking;
    /**
     * Tracks the overlay state, so showControls and hideControls run their view changes only on a
     * real transition.
     */
    public boolean controlsVisible;
    public GestureDetector.SimpleOnGestureListener gestureListener;
    public GestureDetector gestureDetector;
    public View playerOverlayInfo;
    public View playerOverlayInfo2;
    /**
     * View that held focus when the controls were hidden; showControls gives focus back to it once
     * and then clears it.
     */
    public View focusedView;
    public TextView overlayTextInfo;
    public TextView overlayTextInfo2;
    public TextView percentText;
    public TextView overlayTimeText;
    public TextView trimLengthText;
    public TextView prevSeekText;
    /**
     * Title of the video currently playing
     */
    public TextView titleText;
    public TextView forwardDoubleTapText;
    public TextView backwardDoubleTapText;
    public PreviewSeekBar seekBar;
    public RepeatingImageButton rewindButton;
    public RepeatingImageButton forwardButton;
    public ImageView playPauseButton;
    public ImageView sizeButton;
    public ImageView infoImage;
    public ImageView forwardIcon;
    public ImageView rewindIcon;
    public ImageView infoPlayIcon;
    public View progressOverlay;
    public View nightView;
    public LinearLayout menuHolder;
    public View previewFrame;
    public HorizontalScrollView menuScroll;
    public View topShadow;
    public View bottomShadow;
    public Toolbar toolbar;
    public View adContainer;
    public View imgAdClose;
    public View rootView;
    /**
     * Index of currentPath in playlist; -1 until onCreate reads the intent extras or
     * loadMediaFromIntent sets it.
     */
    public int currentIndex;
    /**
     * Paths to play, taken from the list handed over through MyApplication or from
     * loadMediaFromIntent; null or empty when only currentUri is known.
     */
    public ArrayList<String> playlist;
    public String currentPath;
    /**
     * Player position when a scrub drag starts; onScrubMove shows the target's offset from it.
     */
    public long pendingSeekBase;
    /**
     * Content URI from an ACTION_SEND share, played when there is no path.
     */
    public Uri currentUri;
    /**
     * Fraction of the shorter screen side a vertical swipe step must cover before it acts: 0.05
     * for the first step of a touch, 0.01 for each later step.
     */
    public double swipeThreshold;
    public ABVideoView videoView;
    /**
     * Shorter screen side in pixels, measured on the first touch; vertical swipe distances are
     * divided by it.
     */
    public int screenSizePx;
    /**
     * Orientation setting code read from the default preferences, turned into a requested
     * orientation by orientationForSetting.
     */
    public int screenOrientation;
    /**
     * When true the menu builds every item and sets their titles; when false it builds only the
     * first three items and the last one, without titles.
     */
    public Boolean isMenuExpanded = Boolean.FALSE;

    /**
     * Broadcast receiver to stop when the phone is unplugged from the headset
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the becoming-noisy broadcast pauses playback; the other action in the filter
            // registered by onCreate reaches this receiver but changes nothing here.
            if (action != null && action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlayer();
            }
        }
    };

    /**
     * Set at touch-down when the finger starts in the top band of about 24 dp; volume and
     * brightness swipes are then ignored for the whole touch.
     */
    public boolean startedInTopEdge = false;
    /**
     * Set when the touch starts in the bottom band or in the thin left or right bands; blocks
     * volume, brightness and seek swipes until ACTION_UP clears it.
     */
    public boolean startedInEdge = false;
    /**
     * Running totals shown in the double-tap labels, 10 000 ms per tap; message 65 resets both
     * half a second after the last tap.
     */
    public int accumulatedForwardMs = 0;
    public int accumulatedBackwardMs = 0;
    /**
     * Zero means no run of taps is active, so the next tap starts from the player's current
     * position.
     */
    public long accumulatedSeekMs = 0L;  // Tracks total seek from initial target
    /**
     * Auto-hide delay in ms for the controls; -1 keeps them up, and 0 lets showControls pick 4000
     * when playing or -1 when paused.
     */
    public int controlsShowTime = 0;
    /**
     * Volume counter stepped by the right-side swipe, one unit per accepted step; starts at the
     * stream volume in onCreate and may rise to twice maxVolume.
     */
    public int gestureVolume = 0;
    /**
     * Locks a touch to one action: 0 none, 1 volume, 2 brightness, GESTURE_SEEK seek. Reset to 0
     * at touch-down, on a second finger and when a seek swipe ends.
     */
    public int gestureMode = 0;
    /**
     * True only while muteForGesture has silenced the stream for a seek swipe, so the unmute path
     * knows whether to restore.
     */
    public boolean mutedForGesture = false;
    /**
     * Before the first brightness swipe the window brightness is seeded from the system value,
     * because the window default of -1 isn't a usable base for adding offsets.
     */
    public boolean firstBrightnessGesture = true;
    /**
     * Mirrors the player; starts true and is refreshed by updatePlayPauseIcon, pausePlayer and the
     * play handlers.
     */
    public boolean isPlaying = true;
    public boolean isMuted = false;
    /**
     * Set by exitPlayer; onDestroy then skips releaseResources.
     */
    public boolean isExiting = false;
    /**
     * -1 in touchStartX and touchStartY means no touch is tracked; the vertical swipe moves these
     * anchors after each step, so later deltas measure one step only.
     */
    public float touchStartY = -1.0F;
    public float touchStartX = -1.0F;
    /**
     * Playback position at touch-down; a seek swipe measures its offset from here.
     */
    public long gestureStartPosition = 0L;
    /**
     * Set when a second finger lands; swipes and single taps are ignored until the touch ends.
     */
    public boolean multitouch = false;
    /**
     * Target of the last seekToPosition call, reported by getPlaybackPosition until the player
     * reaches it.
     */
    public long pendingSeekTarget = SEEK_NONE;
    /**
     * Player position at the moment of that seek, used to tell a backward seek from a forward one.
     */
    public long seekbasePos = SEEK_NONE;
    /**
     * Float copy of the last target sent to seekTo; an equal target is not sent again until
     * getPlaybackPosition clears it.
     */
    public float lastSeekPosition = -1.0F;
    /**
     * Set in onPrepared and cleared when a path is opened; the progress tick reads the player
     * position only while it is set.
     */
    public boolean isSeekPending = false;

    /**
     * Delayed UI work runs through these codes on the main thread: 1 hides controls, 2 ticks
     * progress, 3 and 33 fade info overlays, 64 and 65 end a double-tap run, 57 restores the
     * aspect ratio, 58 and 59 refresh the play icon.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Messages still queued after finish are consumed without effect.
            if (isFinishing())
                return true;

            switch (msg.what) {
                // hide controls
                case 1:
                    // false asks hideControls to fade the views out, since this is the auto-hide
                    // timeout.
                    hideControls(false);
                    break;

                // progress update
                case 2: {
                    int pos;
                    // Without a prepared, non-idle player the tick shows nothing and uses 0 for
                    // its timing.
                    if (isSeekPending && videoView.player != null && videoView.currentState != ABVideoView.STATE_IDLE) {
                        // This returns the pending seek target until the seek lands, so the bar
                        // doesn't jump back to the old position in between.
                        pos = Long.valueOf(getPlaybackPosition()).intValue();
                        int duration = (int) getDurationMs();
                        seekBar.setMax(duration);
                        // During a scrub or a seek swipe the bar follows the user's finger
                        // instead.
                        if (gestureMode != GESTURE_SEEK && !isSeeking)
                            seekBar.setProgress(pos);

                        if (pos >= 0)
                            overlayTimeText.setText(TimeFormat.formatMillis(pos));
                        if (duration >= 0)
                            trimLengthText.setText(TimeFormat.formatMillis(duration));
                    } else {
                        pos = 0;
                    }

                    boolean shouldContinue = gestureMode != GESTURE_SEEK && !isSeeking && isPlaying;
                    if (shouldContinue) {
                        // Aligns the next tick with the next whole second of playback: at 12 345
                        // ms the delay is 1000 - 345 = 655 ms. When paused, scrubbing or
                        // swipe-seeking the loop stops; showControls restarts it.
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2), 1000 - pos % 1000);
                    }
                    break;
                }

                // hide the time / info overlay
                case 3:
                    // Fades only the overlays that are still visible; the same pattern repeats
                    // below for the other overlay groups.
                    if (playerOverlayInfo != null && playerOverlayInfo.getVisibility() == View.VISIBLE) {
                        playerOverlayInfo.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(playerOverlayInfo, View.INVISIBLE);
                    }

                    if (overlayTextInfo.getVisibility() == View.VISIBLE) {
                        overlayTextInfo.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        overlayTextInfo.setVisibility(View.INVISIBLE);
                    }

                    if (overlayTextInfo2.getVisibility() == View.VISIBLE) {
                        overlayTextInfo2.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        overlayTextInfo2.setVisibility(View.INVISIBLE);
                    }
                    break;

                // hide the volume / brightness overlay
                case 33:
                    // Volume and brightness overlay, re-armed for 1 s by each swipe step.
                    if (playerOverlayInfo2 != null && playerOverlayInfo2.getVisibility() == View.VISIBLE) {
                        playerOverlayInfo2.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(playerOverlayInfo2, View.INVISIBLE);
                    }

                    if (percentText.getVisibility() == View.VISIBLE) {
                        percentText.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        percentText.setVisibility(View.INVISIBLE);
                    }
                    break;

                // hide the double tap icons
                case 64:
                    // Sent 100 ms after a side double tap and 300 ms after a centre one.
                    if (forwardIcon != null && forwardIcon.getVisibility() == View.VISIBLE) {
                        forwardIcon.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(forwardIcon, View.INVISIBLE);
                    }
                    if (rewindIcon != null && rewindIcon.getVisibility() == View.VISIBLE) {
                        rewindIcon.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(rewindIcon, View.INVISIBLE);
                    }
                    if (infoPlayIcon != null && infoPlayIcon.getVisibility() == View.VISIBLE) {
                        infoPlayIcon.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(infoPlayIcon, View.INVISIBLE);
                    }
                    break;

                // hide the double tap texts and reset the accumulated seek
                case 65:
                    // Ends a run of double taps: the next tap restarts the totals, and
                    // seekRelative bases its target on the live position again.
                    accumulatedBackwardMs = 0;
                    accumulatedForwardMs = 0;
                    accumulatedSeekMs = 0L;
                    if (forwardDoubleTapText.getVisibility() == View.VISIBLE) {
                        forwardDoubleTapText.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(forwardDoubleTapText, View.INVISIBLE);
                    }
                    if (backwardDoubleTapText.getVisibility() == View.VISIBLE) {
                        backwardDoubleTapText.startAnimation(AnimationUtils.loadAnimation(VideoActivity.this, android.R.anim.fade_out));
                        ViewVisibility.apply(backwardDoubleTapText, View.INVISIBLE);
                    }
                    break;

                // restore the saved video ratio
                case 57:
                    if (!isFinishing()) {
                        ABVideoView view = videoView;
                        if (view != null) {
                            SharedPreferences preferences = localPrefs;
                            if (preferences != null) {
                                // The key joins the path, the text video_ratio and the rotation,
                                // so each file keeps one ratio per rotation; /sdcard/a.mp4 at
                                // ROTATION_90 gives /sdcard/a.mp4video_ratio1.
                                String key = currentPath + "video_ratio" + getDisplayRotation();
                                int defaultRatio = 0;
                                // With nothing stored, the view's current ratio stays in force; -1
                                // from either source leaves the render view untouched.
                                if (videoView.renderView != null && videoView.aspectRatio != -1) {
                                    defaultRatio = videoView.aspectRatio;
                                }
                                int videoResult = preferences.getInt(key, defaultRatio);
                                VideoRenderView renderView = view.renderView;
                                if (renderView != null && videoResult != -1) {
                                    renderView.setAspectRatio(videoResult);
                                }
                            }
                        }
                    }
                    break;

                case 58:
                    // Sent 300 ms after onStart, so the icon and keep-screen-on state follow the
                    // player once it resumes.
                    updatePlayPauseIcon(VideoActivity.this);
                    break;

                case 59:
                    updatePlayPauseIcon(VideoActivity.this);
                    // Sent after a play-state event; with the controls up it also re-arms their
                    // hide timer through showControls(0).
                    if (!isFinishing() && controlsVisible) {
                        showControls(0);
                    }
                    updatePlayPauseIcon(VideoActivity.this);
                    break;

                default:
                    break;
            }

            return true;
        }
    });

    /**
     * Scrub callbacks arrive as start, then moves, then stop; all three do nothing while a
     * horizontal swipe is seeking.
     */
    public final PreviewBar.OnScrubListener seekBarListener = new PreviewBar.OnScrubListener() {
        // Keeps the preview frame from being shown again for a scrub already in progress.
        public boolean isTracking = false;

        @Override
        public final void onScrubMove(PreviewBar previewBar, int progress, boolean fromUser) {
            if (videoView.player == null) return;

            // onScrubStart captures the drag start in pendingSeekBase. While the user drags, this shows the
            // target time and its signed offset from that start.
            getDurationMs();
            if (gestureMode == GESTURE_SEEK)
                return;
            if (!isFinishing() && fromUser && isSeeking && videoView.player != null) {
                long temp = progress;
                // Started at 60 000 ms and now at 75 000 ms, the overlay shows the time for 75 000
                // and a + offset of 15 000.
                long delta = temp - pendingSeekBase;
                String textPercentinfo1 = String.format("%s ", TimeFormat.formatMillis(temp));
                String textPercentinfo2 = String.format("[%s%s]", (delta >= 0) ? "+" : "", TimeFormat.formatMillis(delta));
                showTimeInfo(textPercentinfo1, textPercentinfo2);
                prevSeekText.setText(textPercentinfo1 + textPercentinfo2);
            }
        }

        @Override
        public final void onScrubStop(PreviewBar bar) {
            if (gestureMode == GESTURE_SEEK)
                return;
            isSeeking = false;
            // Zeroing first makes showControls(0) choose the default delay instead of the -1 set
            // at scrub start.
            controlsShowTime = 0;
            showControls(0);
            if (bar != null) {
                long progress = bar.getProgress();
                if (videoView.player != null) {
                    long now = SystemClock.elapsedRealtime();
                    // A release within 200 ms of the last seek, double-tap seeks included, is
                    // dropped and the player stays where it was.
                    if (now - lastSeekTime > 200) {  // 200ms debounce
                        lastSeekTime = now;
                        seekToPosition(progress, getDurationMs());
                    }
                }
            }
            // Hides the preview frame shown when the scrub began.
            previewFrame.setVisibility(View.INVISIBLE);
            isTracking = false;
        }

        @Override
        public final void onScrubStart(PreviewBar previewBar) {
            if (videoView.player == null) {
                return;
            }
            if (gestureMode == GESTURE_SEEK)
                return;

            isSeeking = true;
            // -1 keeps the controls on screen for the whole drag.
            showControls(-1);
            // Read from the player itself, not getPlaybackPosition, so offsets count from where
            // playback really is.
            pendingSeekBase = videoView.player.getCurrentPosition();
            if (!isTracking) {
                previewFrame.setVisibility(View.VISIBLE);
                isTracking = true;
            }
        }
    };

    /**
     * True if MainActivity was running when the player opened; exitPlayer uses it to bring the
     * main screen back.
     */
    public boolean openedFromMain = false;
    /**
     * Probed duration, used while the player reports none; reset to 0 each time a path is opened.
     */
    public long cachedDurationMs = 0L;

    /**
     * Opens currentPath, else currentUri, or finishes when there is neither. Without storage
     * permission it asks for it; the AfterPermissionGranted annotation makes EasyPermissions call
     * this method again once that request code is granted.
     */
    @AfterPermissionGranted(REQUEST_STORAGE)
    private void startPlaybackWithPermission() {
        if (hasStoragePermission()) {
            if (currentPath != null) {
                ABVideoView aBVideoView = videoView;
                if (aBVideoView != null) {
                    // Clears per-file state, so duration and the progress tick start fresh for the
                    // new file.
                    cachedDurationMs = 0L;
                    isSeekPending = false;

                    aBVideoView.path = currentPath;
                    aBVideoView.uri = Uri.parse(currentPath);
                    aBVideoView.headers = null;
                    // A new file starts at 0; resume positions are applied separately in onStart.
                    aBVideoView.seekWhenPrepared = 0;
                    aBVideoView.openVideo();
                    aBVideoView.requestLayout();
                    aBVideoView.invalidate();

                    try {
                        // A failure to derive the name leaves the previous title and doesn't stop
                        // playback.
                        String fileName = FileUtils.getFileName(currentPath);
                        titleText.setText(fileName);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            } else if (currentUri != null) {
                videoView.uri = currentUri;
                videoView.headers = null;
                videoView.seekWhenPrepared = 0;
                videoView.openVideo();
                videoView.requestLayout();
                videoView.invalidate();
            } else {
                finish();
            }
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Static helper: re-reads the player state into isPlaying, shows the matching icon and keeps
     * the screen on only while playing.
     */
    public static void updatePlayPauseIcon(VideoActivity activity) {
        if (!activity.isFinishing()) {
            ABVideoView view = activity.videoView;
            if (view != null) {
                activity.isPlaying = view.isPlaying();
                try {
                    // The assignment inside the condition queries the player a second time and
                    // uses that answer.
                    if (activity.isPlaying = activity.videoView.isPlaying()) {
                        activity.rootView.setKeepScreenOn(true);
                        activity.playPauseButton.setImageResource(R.drawable.icon_pause);
                    } else {
                        activity.rootView.setKeepScreenOn(false);
                        activity.playPauseButton.setImageResource(R.drawable.icon_play);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call moves 10 s and grows the matching total, so three quick forward taps show the
     * label for 30 000 ms. Timed messages then hide the icon after 100 ms and the labels after 500
     * ms.
     */
    public static void seekByDoubleTap(VideoActivity activity, boolean seekFront) {
        if (seekFront) {
            activity.accumulatedForwardMs += 10000;
            activity.forwardDoubleTapText.setText("[+" + TimeFormat.formatMillis(activity.accumulatedForwardMs) + "]");
            activity.seekRelative(10000L);
        } else {
            activity.accumulatedBackwardMs += 10000;
            activity.backwardDoubleTapText.setText("[-" + TimeFormat.formatMillis(activity.accumulatedBackwardMs) + "]");
            activity.seekRelative(-10000L);
        }

        ViewVisibility.apply(seekFront ? activity.forwardIcon : activity.rewindIcon, View.VISIBLE);
        ViewVisibility.apply(seekFront ? activity.forwardDoubleTapText : activity.backwardDoubleTapText, View.VISIBLE);

        Handler handler = activity.uiHandler;
        // Removing before re-sending counts the delays from the latest tap, so a quick series
        // stays visible and keeps accumulating.
        handler.removeMessages(64);
        handler.sendMessageDelayed(handler.obtainMessage(64), 100L);
        handler.removeMessages(65);
        handler.sendMessageDelayed(handler.obtainMessage(65), 500L);
    }

    /**
     * Stops and releases the player, puts the view back to idle and ends the native profiling
     * begun in onCreate; errors are printed and swallowed, as this runs during teardown on a
     * background task.
     */
    public static void releasePlayer(VideoActivity activity) {
        try {
            if (activity.videoView != null) {
                ABVideoView aBVideoView = activity.videoView;
                IMediaPlayer mediaPlayer = aBVideoView.player;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    aBVideoView.player.release();
                    // Dropping the reference makes the player != null checks in this class treat
                    // playback as gone.
                    aBVideoView.player = null;
                    aBVideoView.currentState = ABVideoView.STATE_IDLE;
                    aBVideoView.targetState = ABVideoView.STATE_IDLE;
                    aBVideoView.setActive(false);
                }
                // The view's own release runs even when the player was already gone.
                activity.videoView.release(true);
                abMediaPlayer.native_profileEnd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls Display.getRotation by reflection on the application's default display; any failure
     * yields 0, the value of Surface.ROTATION_0.
     */
    public static int getDisplayRotation() {
        Display display = ((WindowManager) MyApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            return (Integer) display.getClass().getDeclaredMethod("getRotation").invoke(display);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows a one-line message in the info overlay and schedules message 3 to fade it after 1 s,
     * replacing any earlier fade.
     */
    public final void showOverlayText(int textRes) {
        ViewVisibility.apply(playerOverlayInfo, View.VISIBLE);
        overlayTextInfo.setVisibility(View.VISIBLE);
        overlayTextInfo.setText(textRes);
        Handler handler = uiHandler;
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 1000);
    }

    /**
     * Two-part seek readout, target time and signed offset, faded after 500 ms so it disappears
     * soon after a swipe or scrub stops updating it.
     */
    public final void showTimeInfo(String timeText, String deltaText) {
        ViewVisibility.apply(playerOverlayInfo, View.VISIBLE);
        overlayTextInfo.setVisibility(View.VISIBLE);
        overlayTextInfo.setText(timeText);
        overlayTextInfo2.setVisibility(View.VISIBLE);
        overlayTextInfo2.setText(deltaText);
        Handler handler = uiHandler;
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 500);
    }

    /**
     * Shows the controls; 0 keeps the last delay, -1 keeps them visible.
     */
    public final void showControls(int showTime) {
        // showControls(4000) stores 4000 and a later showControls(0) reuses it. Once
        // controlsShowTime has been zeroed, 0 means 4000 while playing or -1, stay up, while
        // paused.
        if (showTime != 0) {
            controlsShowTime = showTime;
        }
        if (controlsShowTime == 0) {
            controlsShowTime = isPlaying ? 4000 : -1;
        }
        Handler handler = uiHandler;
        // Restarts the progress tick, which stops itself while paused or seeking.
        handler.sendEmptyMessage(2);
        boolean visible = controlsVisible;
        if (!visible) {
            controlsVisible = true;
            if (playPauseButton != null) {
                playPauseButton.setVisibility(View.VISIBLE);
            }
            if (sizeButton != null) {
                ViewVisibility.apply(sizeButton, View.VISIBLE);
            }
            ViewVisibility.apply(menuScroll, View.VISIBLE);
            if (progressOverlay != null) {
                progressOverlay.setVisibility(View.VISIBLE);
            }
            if (bottomShadow != null) {
                bottomShadow.setVisibility(View.VISIBLE);
            }
            if (topShadow != null) {
                topShadow.setVisibility(View.VISIBLE);
            }
            // Shows the toolbar and system bars together with the controls.
            applySystemUiFlags(false);
            applySystemUiFlags(false);
            // A pending hide is cancelled in both branches and re-armed below with the current
            // delay.
            handler.removeMessages(1);
        } else {
            handler.removeMessages(1);
        }
        if (controlsShowTime != -1) {
            handler.sendMessageDelayed(handler.obtainMessage(1), controlsShowTime);
        }
        // Hands focus back to the view that held it when the controls were hidden, if it can still
        // take focus.
        View view = focusedView;
        if (view != null) {
            if (view.isFocusable()) {
                focusedView.requestFocus();
            }
            focusedView = null;
        }
    }

    /**
     * Silences the stream while a seek swipe runs and restores savedVolume afterwards. A mute set
     * from the menu is left alone: no flag is set, so the restore doesn't undo it.
     */
    public final void muteForGesture(boolean mute) {
        try {
            if (mute) {
                if (!isMuted) {
                    mutedForGesture = true;
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }
            } else if (mutedForGesture) {
                mutedForGesture = false;
                // savedVolume is the level captured at touch-down, cast from float.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) savedVolume, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCompletion(IMediaPlayer player) {
        finish();
    }

    @Override
    public final void onPrepared(IMediaPlayer player) {
        Handler handler = uiHandler;
        if (handler != null) {
            isSeekPending = true;
            handler.removeMessages(56);
            handler.sendEmptyMessageDelayed(56, 400L);
            handler.removeMessages(57);
            handler.sendEmptyMessageDelayed(57, 0L);
        }
    }

    /**
     * Shows the side seek buttons only when the islandscape resource is true;
     * onConfigurationChanged re-checks this after rotation.
     */
    public final void updateSideButtons() {
        if (getResources().getBoolean(R.bool.islandscape)) {
            rewindButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            rewindButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void applySystemUiFlags(boolean hide) {
        if (!hide) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.INVISIBLE);
        }
        int navigationFlags;
        int uiFlags;
        if (!hide) {
            toolbar.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // Keeping LAYOUT_STABLE and LAYOUT_FULLSCREEN in the shown state keeps content laid
            // out behind the bars, so the video doesn't resize as they come and go.
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Navigation flags are added only on devices SystemBars reports as having a navigation
        // bar.
        int visibility = SystemBars.hasNavigationBar ? uiFlags | navigationFlags : uiFlags;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Moves the seek bar and readout for a horizontal swipe measured from startPos; with allowDrag
     * it also seeks, which the touch handler asks for only at ACTION_UP.
     */
    public final void seekByDrag(long startPos, float deltaXcm, boolean allowDrag) {
        if (videoView.player == null) return;

        // avoid accidental seeks
        if (Math.abs(deltaXcm) < 1.0F)
            return;

        // A swipe already handling volume or brightness can't turn into a seek.
        if (gestureMode != 0 && gestureMode != GESTURE_SEEK)
            return;

        if (controlsVisible)
            showControls(0);

        // From here the progress tick and scrub listener keep off the seek bar until the touch
        // ends.
        gestureMode = GESTURE_SEEK;

        long duration = getDurationMs();

        // increase speed while swiped farther away from the start point
        double sign = Math.signum(deltaXcm);
        // The offset grows with the fourth power of distance plus 1 s: 2 cm gives 0.25^4 × 600 000
        // + 1000 ≈ 3 343 ms, 4 cm gives 38 500 ms, 8 cm gives 601 000 ms; the sign follows the
        // swipe direction.
        int delta = (int) ((Math.pow(deltaXcm / 8.0F, 4.0) * 600000.0 + 1000.0) * sign);

        // Clamps to the file: at 100 000 ms in a 120 000 ms video, +38 500 becomes +20 000 so the
        // target is the end; going back it stops at 0.
        if (delta > 0 && delta + startPos > duration)
            delta = (int) (duration - startPos);
        if (delta < 0 && delta + startPos < 0L)
            delta = (int) -startPos;
        long deltaMs = delta;
        long newPos = startPos + deltaMs;

        // Update seekbar position during drag
        if (videoView.player != null) {
            // The bar follows the finger even before any seek is sent.
            int max = (int) getDurationMs();
            seekBar.setMax(max);
            seekBar.setProgress((int) newPos);
        }

        // With no known duration neither a seek nor a readout happens.
        if (duration > 0L) {
            if (allowDrag) {
                seekToPosition(newPos, duration);
            }
            showTimeInfo(String.format("%s ", TimeFormat.formatMillis(newPos)),
                    String.format("[%s%s]", delta >= 0 ? "+" : "", TimeFormat.formatMillis(deltaMs)));
        }
    }

    /**
     * Maps the orientation setting to a requested orientation: 99 any sensor direction, 101 sensor
     * landscape, 102 sensor portrait; any other value locks the orientation the display has now.
     */
    public final int orientationForSetting(int setting) {
        if (setting == 99) {
            return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }
        if (setting == 101) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        if (setting == 102) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        int rotation = getDisplayRotation();
        boolean landscape = widthPixels > heightPixels;
        // matches is true when the display's natural orientation is landscape, wide at rotation 0
        // or tall at 90 and 270. A phone at ROTATION_90 that is 2340×1080 gives matches=false and
        // falls to the portrait-natural branch, returning SCREEN_ORIENTATION_LANDSCAPE.
        boolean matches = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? !landscape : landscape;
        if (matches) {
            if (rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            if (rotation == Surface.ROTATION_180) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            if (rotation == Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        // Natural portrait: 0 gives portrait, 180 reverse portrait, 270 reverse landscape and 90
        // landscape.
        if (rotation == Surface.ROTATION_0) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (rotation == Surface.ROTATION_180) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        if (rotation == Surface.ROTATION_270) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // rotation menu item
            case 1: {
                // From rotation 0 it locks sensor landscape and from either landscape rotation it
                // locks portrait; at 180 nothing changes. The lock lasts until exitPlayer requests
                // full sensor again.
                int rot = getDisplayRotation();
                if (rot == Surface.ROTATION_0)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }

            // mute menu item
            case 2:
                // Mute remembers the current level; unmute writes it back and also stores it in
                // savedVolume, so a later gesture restore uses the unmuted level.
                if (!isMuted) {
                    volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    isMuted = true;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    int volume = volumeBeforeMute;
                    savedVolume = volume;
                    isMuted = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
                // Rebuilds the menu so the mute icon and its green tint follow the new state.
                showHorizontalMenu(Boolean.FALSE);
                break;

            // expand menu item
            case 7:
                // Toggles the expanded state, rebuilds the menu with titles and keeps the controls
                // up for 4 s.
                showHorizontalMenu(isMenuExpanded = !isMenuExpanded);
                showControls(4000);
                break;

            // night mode menu item
            case 9:
                if (!isNightMode) {
                    isNightMode = true;
                    // A translucent black layer over the video dims it; before API 23 the color
                    // comes from Resources.getColor.
                    nightView.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(this, R.color.transparent_black) : getResources().getColor(R.color.transparent_black));
                    showOverlayText(R.string.night_mode_on);
                } else {
                    isNightMode = false;
                    nightView.setBackgroundResource(0);
                    showOverlayText(R.string.night_mode_off);
                }
                showHorizontalMenu(Boolean.FALSE);
                break;

            // The side buttons seek as the double taps do, 10 s at a time.
            case R.id.img_ff_bwd:
            case R.id.img_ff_fwd:
                seekByDoubleTap(this, view.getId() == R.id.img_ff_fwd);
                break;

            // Ignored until a player exists; pausing leaves the controls' timer as it is, while
            // starting playback re-arms a 4 s hide.
            case R.id.player_overlay_play: {
                ABVideoView aBVideoView = videoView;
                if (aBVideoView.player == null)
                    break;

                if (isPlaying) {
                    pausePlayer();
                    break;
                }
                aBVideoView.start();
                isPlaying = true;
                if (controlsVisible)
                    showControls(4000);
                break;
            }

            case R.id.player_overlay_size: {
                ABVideoView aBVideoView = videoView;
                if (aBVideoView != null) {
                    // sizeModeIndex wraps after 6, seven values, while the view's aspectIndex
                    // wraps modulo 6; the ratio comes from aspectIndex.
                    if (sizeModeIndex < 6) {
                        sizeModeIndex = sizeModeIndex + 1;
                    } else {
                        sizeModeIndex = 0;
                    }

                    aBVideoView.aspectIndex = (aBVideoView.aspectIndex + 1) % 6;
                    int ratio = aBVideoView.aspectRatio = ABVideoView.aspectRatios[aBVideoView.aspectIndex];
                    VideoRenderView renderView = aBVideoView.renderView;
                    if (renderView != null) {
                        renderView.setAspectRatio(ratio);
                    }

                    // Ratio codes 0 to 5 show fit, fill, original, stretch, 16:9 and 4:3; the last
                    // two use literal text with the same 1 s fade as showOverlayText.
                    int mode = aBVideoView.aspectRatio;
                    switch (mode) {
                        case 0:
                            showOverlayText(R.string.fit);
                            break;

                        case 1:
                            showOverlayText(R.string.fill);
                            break;

                        case 2:
                            showOverlayText(R.string.original);
                            break;

                        case 3:
                            showOverlayText(R.string.stretch);
                            break;

                        case 4:
                            ViewVisibility.apply(playerOverlayInfo, View.VISIBLE);
                            overlayTextInfo.setVisibility(View.VISIBLE);
                            overlayTextInfo.setText("16:9");
                            uiHandler.removeMessages(3);
                            uiHandler.sendEmptyMessageDelayed(3, 1000);
                            break;

                        case 5:
                            ViewVisibility.apply(playerOverlayInfo, View.VISIBLE);
                            overlayTextInfo.setVisibility(View.VISIBLE);
                            overlayTextInfo.setText("4:3");
                            uiHandler.removeMessages(3);
                            uiHandler.sendEmptyMessageDelayed(3, 1000);
                            break;

                        default:
                            break;
                    }

                    // Saved under the same per-path, per-rotation key that message 57 reads back.
                    SharedPreferences.Editor editor = localPrefs.edit();
                    editor.putInt(currentPath + "video_ratio" + getDisplayRotation(), mode);
                    editor.apply();
                    showControls(0);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSideButtons();

        Handler handler = uiHandler;
        if (handler != null) {
            handler.removeMessages(57);
            handler.sendEmptyMessageDelayed(57, 500L);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        rootView = findViewById(R.id.player_root);

        // Captured at creation, because exitPlayer compares it with MainActivity.isRunning at exit
        // time.
        openedFromMain = MainActivity.isRunning;
        currentIndex = -1;

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        localPrefs = getSharedPreferences("localpref", Context.MODE_PRIVATE);
        // The orientation preference is stored as a string and parsed here; the default is 99,
        // full sensor.
        screenOrientation = Integer.valueOf(defaultPrefs.getString("screen_orientation", "99"));

        // The volume swipe's counter starts at the current music volume.
        gestureVolume = (audioManager = (AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        TableLayout devView = findViewById(R.id.dev_view);

        menuHolder = findViewById(R.id.expandable_holder);
        menuScroll = findViewById(R.id.expandable_scrollview);
        menuScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent e) {
                // Dragging the menu cancels the auto-hide and lifting re-arms it for 4 s;
                // returning false lets the scroll view still scroll.
                int action = e.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    showControls(4000);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    uiHandler.removeMessages(1);
                }
                return false;
            }
        });

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A list handed over through MyApplication is copied, then cleared and nulled
                // there, so a later launch doesn't pick it up again.
                ArrayList<String> cachedItems = MyApplication.instance.cachedItems;
                if (cachedItems != null) {
                    playlist = (ArrayList<String>) cachedItems.clone();
                    MyApplication application = MyApplication.instance;
                    ArrayList<String> items = application.cachedItems;
                    if (items != null) {
                        items.clear();
                        application.cachedItems = null;
                    }
                }
                // Index of the chosen item, 0 when the extra is missing.
                currentIndex = extras.getInt("currentpos", 0);
            }
            if (playlist != null) {
                try {
                    // An index outside the list falls back to the first entry; an empty list
                    // throws again and the outer catch finishes the activity.
                    currentPath = playlist.get(currentIndex);
                } catch (Exception e) {
                    currentIndex = 0;
                    currentPath = playlist.get(0);
                    e.printStackTrace();
                }
            } else {
                // Without a handed-over list the intent itself is read; a share of one URI leaves
                // the list empty and currentPath null.
                ArrayList list = loadMediaFromIntent();
                playlist = list;
                if (list != null && list.size() > 0)
                    currentPath = playlist.get(currentIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Native player libraries are loaded before any video is opened below.
        abMediaPlayer.loadLibrariesOnce(null);
        abMediaPlayer.native_profileBegin("libreyalp.so");
        adContainer = findViewById(R.id.ad_container);
        imgAdClose = findViewById(R.id.img_ad_close);
        imgAdClose.setOnClickListener(this);

        progressOverlay = findViewById(R.id.progress_overlay);
        backwardDoubleTapText = findViewById(R.id.backwardDoubleTapTextView);
        forwardDoubleTapText = findViewById(R.id.forwardDoubleTapTextView);

        forwardIcon = findViewById(R.id.f_forward);
        rewindIcon = findViewById(R.id.f_rewind);
        infoPlayIcon = findViewById(R.id.info_play);

        // The video view is created in code and placed in the surface frame, replacing whatever
        // the frame held.
        videoView = new ABVideoView(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        videoView.setLayoutParams(params);

        ViewGroup surfaceFrame = findViewById(R.id.player_surface_frame);
        surfaceFrame.removeAllViews();
        surfaceFrame.addView(videoView);

        ABVideoView aBVideoView = videoView;
        // The activity receives prepare and completion callbacks straight from the view.
        aBVideoView.onPreparedListener = this;
        aBVideoView.onCompletionListener = this;

        aBVideoView.snackBarAnchor = findViewById(R.id.placeSnackBar);

        LinearLayout adLayout = findViewById(R.id.linearlayout_ad);
        topShadow = findViewById(R.id.top_shadow);
        bottomShadow = findViewById(R.id.bottom_shadow);
        playerOverlayInfo2 = findViewById(R.id.player_overlay_info2);
        playerOverlayInfo = findViewById(R.id.player_overlay_info);

        rewindButton = findViewById(R.id.img_ff_bwd);
        forwardButton = findViewById(R.id.img_ff_fwd);

        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        updateSideButtons();

        nightView = findViewById(R.id.night_view);

        infoImage = findViewById(R.id.infoimg);
        overlayTextInfo = findViewById(R.id.player_overlay_textinfo);
        overlayTextInfo2 = findViewById(R.id.player_overlay_textinfo2);
        percentText = findViewById(R.id.percent_text);

        seekBar = findViewById(R.id.previewSeekBar);
        playPauseButton = findViewById(R.id.player_overlay_play);
        playPauseButton.setOnClickListener(this);

        sizeButton = findViewById(R.id.player_overlay_size);
        sizeButton.setOnClickListener(this);

        overlayTimeText = findViewById(R.id.player_overlay_time);

        trimLengthText = findViewById(R.id.player_overlay_trim_length);

        prevSeekText = findViewById(R.id.txt_prevseek);

        previewFrame = findViewById(R.id.previewFrameLayout);

        titleText = findViewById(R.id.txt_vidtitle);

        PreviewSeekBar previewSeekBar = seekBar;
        PreviewBar.OnScrubListener listener = seekBarListener;
        // Removing first keeps the listener from being registered twice.
        previewSeekBar.removeOnScrubListener(listener);
        previewSeekBar.addOnScrubListener(listener);

        showHorizontalMenu(Boolean.FALSE);

        // hideControls acts only when controlsVisible is true, so setting it first forces a full
        // hide to a known state.
        controlsVisible = true;
        hideControls(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApplication.sleepIntentClassName);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 a runtime receiver must state whether other apps may send to it; this one is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, filter);
        }

        // Runs after the views exist, since it sets titleText and drives videoView.
        startPlaybackWithPermission();

        // Applies the orientation preference; 99 leaves rotation to the sensor.
        setRequestedOrientation(orientationForSetting(screenOrientation));

        // Brightness chosen by an earlier brightness swipe carries over through MyApplication; -1
        // leaves the system brightness.
        float brightness = MyApplication.instance.scale;
        if (brightness != -1.0F) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
        }

        // Shows the controls for 5 s as the video starts.
        showControls(5000);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            BroadcastReceiver receiver = noisyReceiver;
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            new BackgroundTask() {
                @Override
                public final Object doInBackground(Object[] params) {
                    try {
                        if (!isExiting) {
                            releaseResources();
                        }
                        releasePlayer(VideoActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                supportFragmentManager.popBackStackImmediate();
                return true;
            }
            exitPlayer();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (isFinishing()) {
            return;
        }
        if (event != null) {
            if (event.equals("filedel")) {
                try {
                    // With entries left, the index steps back one before finishing.
                    playlist.remove(currentIndex);
                    if (playlist.size() < 1) {
                        finish();
                    } else {
                        currentIndex--;
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (event.equals("com.android.vid.playstate")) {
                Handler handler = uiHandler;
                if (handler != null) {
                    handler.removeMessages(59);
                    handler.sendMessageDelayed(handler.obtainMessage(59), 300L);
                }
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so its video is the one that plays now.
        setIntent(intent);
        try {
            ArrayList list = loadMediaFromIntent();
            playlist = list;
            // loadMediaFromIntent sets currentIndex to the opened file's position before it is
            // used here; a share of one URI leaves currentPath null, so currentUri is played.
            currentPath = list != null && list.size() > 0 ? playlist.get(currentIndex) : null;
            startPlaybackWithPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitPlayer();
                break;

            case R.id.action_delete:
            case R.id.action_send:
                try {
                    // Delete and send act on the current file wrapped as a one-item list; a bad
                    // index is caught and ignored.
                    ArrayList<MediaWrapper> list = new ArrayList<>();
                    list.add(new MediaWrapper(playlist.get(currentIndex)));
                    MediaUtils.handleMenuAction(this, list, item.getItemId(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_details: {
                ABVideoView view = videoView;
                if (view != null) {
                    try {
                        if (view.player == null) {
                            break;
                        }
                        // Builds the media details text: resolution, duration and location, then
                        // size and date for files that exist, then one block per stream.
                        StringBuilder builder = new StringBuilder();
                        builder.append(view.getContext().getString(R.string.resolu) + " : "
                                + ABVideoView.formatResolution(view.videoWidth, view.videoHeight, view.sarNum, view.sarDen));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(view.getContext().getString(R.string.duration) + " : "
                                + ABVideoView.formatDuration(view.player.getDuration()));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(view.getContext().getString(R.string.location) + " : " + view.path);
                        builder.append(System.getProperty("line.separator"));
                        builder.append(System.getProperty("line.separator"));

                        String path = view.path;
                        File file;
                        String size;
                        // Size and date are added only for paths that exist as files, so streams
                        // and content URIs show neither.
                        if (path != null && (file = new File(path)).exists()) {
                            size = FileUtils.formatFileSize(file.length());
                        } else {
                            size = null;
                        }
                        if (size != null) {
                            builder.append(view.getContext().getString(R.string.size) + " : " + size);
                            builder.append(System.getProperty("line.separator"));
                            builder.append(System.getProperty("line.separator"));
                        }

                        String date = null;
                        String datePath = view.path;
                        if (datePath != null) {
                            File dateFile = new File(datePath);
                            if (dateFile.exists()) {
                                // Last-modified date, formatted with English month abbreviations
                                // whatever the device locale.
                                date = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH).format(new Date(dateFile.lastModified()));
                            }
                        }
                        if (date != null) {
                            builder.append(view.getContext().getString(R.string.dateo) + " : " + date);
                            builder.append(System.getProperty("line.separator"));
                        }

                        TrackInfo[] tracks = view.player.getTrackInfo();
                        if (tracks != null) {
                            int length = tracks.length;
                            int streamIndex = -1;
                            // streamIndex counts every track, so the numbers match the player's
                            // own stream order. Video, audio and metadata tracks are named; a missing
                            // language becomes "und".
                            for (int t = 0; t < length; t++) {
                                TrackInfo track = tracks[t];
                                streamIndex++;
                                builder.append(System.getProperty("line.separator"));
                                builder.append(System.getProperty("line.separator"));
                                int trackType = ((StreamTrackInfo) track).trackType;
                                try {
                                    builder.append(view.getContext().getString(R.string.mi_stream_fmt1, Integer.valueOf(streamIndex)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                builder.append(" ");
                                Context context = view.getContext();
                                builder.append(trackType != StreamTrackInfo.TYPE_VIDEO
                                        ? trackType != StreamTrackInfo.TYPE_AUDIO
                                        ? trackType != StreamTrackInfo.TYPE_METADATA
                                        ? context.getString(R.string.unknown)
                                        : context.getString(R.string.metadata)
                                        : context.getString(R.string.audio)
                                        : context.getString(R.string.video));
                                builder.append(", ");
                                StreamMeta meta = ((StreamTrackInfo) track).streamMeta;
                                String language;
                                if (meta != null && !TextUtils.isEmpty(meta.language)) {
                                    language = meta.language;
                                } else {
                                    language = "und";
                                }
                                if (TextUtils.isEmpty(language)) {
                                    language = "und";
                                }
                                builder.append(language);
                                builder.append(", ");
                                StreamTrackInfo trackInfo = (StreamTrackInfo) track;
                                StreamFormat format = new StreamFormat(trackInfo.streamMeta);
                                // Video streams list codec, resolution and frame rate; audio
                                // streams list codec, sample rate, channels and bit rate; other
                                // types stop after the language.
                                if (trackType != StreamTrackInfo.TYPE_VIDEO) {
                                    if (trackType == StreamTrackInfo.TYPE_AUDIO) {
                                        builder.append(format.getString("codec-long-name-ui"));
                                        builder.append(", ");
                                        builder.append(format.getString("sample-rate-ui"));
                                        builder.append(", ");
                                        builder.append(format.getString("channel-ui"));
                                        builder.append(", ");
                                        builder.append(format.getString("bit-rate-ui"));
                                    }
                                } else {
                                    builder.append(format.getString("codec-long-name-ui"));
                                    builder.append(", ");
                                    builder.append(format.getString("resolution-ui"));
                                    builder.append(", ");
                                    builder.append(format.getString("frame-rate-ui"));
                                }
                            }
                        }

                        // The dialog is built on the view's activity context.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.activityContext);
                        dialogBuilder.setTitle(R.string.media_information);
                        dialogBuilder.setMessage(builder);
                        dialogBuilder.setNegativeButton(R.string.close, new DismissClickListener());
                        dialogBuilder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case R.id.action_video_audio_track:
                try {
                    // Playback pauses while the dialog is open; the earlier state is recorded
                    // first.
                    if (wasPlayingBeforeTrackDialog = isPlaying) {
                        pausePlayer();
                    }
                    ABVideoView view = videoView;
                    IMediaPlayer player;
                    TrackInfo[] tracks;
                    if (view != null && (player = view.player) != null) {
                        tracks = player.getTrackInfo();
                    } else {
                        tracks = null;
                    }

                    ArrayList<AudioTrackItem> audioTracks = new ArrayList<>();
                    if (tracks != null) {
                        int length = tracks.length;
                        // trackIndex counts every track, so each AudioTrackItem keeps its index in
                        // the player's full list; with video, audio, audio the items get 1 and 2.
                        int trackIndex = 0;
                        for (int t = 0; t < length; t++) {
                            TrackInfo track = tracks[t];
                            if (((StreamTrackInfo) track).trackType == StreamTrackInfo.TYPE_AUDIO) {
                                audioTracks.add(new AudioTrackItem(trackIndex, track));
                            }
                            trackIndex++;
                        }
                    }

                    int selectedTrack;
                    // The selected audio track comes from abMediaPlayer, either directly or as the
                    // backend behind a PlayerProxy; any other player gives -1.
                    if (videoView != null) {
                        abMediaPlayer abPlayer = null;
                        IMediaPlayer currentPlayer = videoView.player;
                        if (currentPlayer != null) {
                            if (currentPlayer instanceof abMediaPlayer) {
                                abPlayer = (abMediaPlayer) currentPlayer;
                            } else if (currentPlayer instanceof PlayerProxy) {
                                IMediaPlayer backend = ((PlayerProxy) currentPlayer).backendPlayer;
                                if (backend instanceof abMediaPlayer) {
                                    abPlayer = (abMediaPlayer) backend;
                                }
                            }
                        }
                        if (abPlayer != null) {
                            selectedTrack = abPlayer.getSelectedAudioTrack();
                        } else {
                            selectedTrack = -1;
                        }
                    } else {
                        selectedTrack = -1;
                    }

                    String[] names = new String[audioTracks.size()];
                    int checkedItem = -1;
                    int position = 0;
                    // Checks the row whose track index equals the selected one: selection 2 in the
                    // example above checks row 1. No match leaves nothing checked.
                    for (AudioTrackItem audioTrack : audioTracks) {
                        if (audioTrack.index == selectedTrack) {
                            checkedItem = position;
                        }
                        StreamMeta meta = ((StreamTrackInfo) audioTrack.trackInfo).streamMeta;
                        // Rows are labelled by language only, und when it is missing.
                        names[position] = meta != null && !TextUtils.isEmpty(meta.language) ? meta.language : "und";
                        position++;
                    }

                    Dialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_audio)
                            .setSingleChoiceItems(names, checkedItem, new AudioTrackClickListener(this, audioTracks))
                            .setOnDismissListener(new TrackDialogDismissListener(this))
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOwnerActivity(this);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // dummy
    @Override
    public final void onPause() {
        super.onPause();
    }

    // dummy
    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        ABVideoView aBVideoView = videoView;
        if (aBVideoView != null) {
            if (aBVideoView.needsReopen) {
                aBVideoView.reopen();
                long ip = aBVideoView.savedPosition;
                if (ip > 0L) {
                    long target = ip + 3000L;
                    if (aBVideoView.isInPlaybackState()) {
                        aBVideoView.player.seekTo(target);
                        aBVideoView.seekWhenPrepared = 0;
                    }

                    Handler h = aBVideoView.handler;
                    h.removeMessages(34);
                    h.sendEmptyMessageDelayed(34, 500L);
                }
            }
            if (videoView.wasPlaying) {
                videoView.start();
            }
        }

        Handler handler = uiHandler;
        if (handler != null) {
            // The icon refresh waits 300 ms, giving the restart time to take effect.
            handler.removeMessages(58);
            handler.sendMessageDelayed(handler.obtainMessage(58), 300L);
        }
    }

    @Override
    public final void onStop() {
        try {
            ABVideoView aBVideoView = videoView;
            if (aBVideoView != null && aBVideoView.player != null && aBVideoView.isInPlaybackState()) {
                aBVideoView.wasPlaying = aBVideoView.isPlaying();
                aBVideoView.savedPosition = aBVideoView.player.getCurrentPosition();
            }
            hideControls(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Built on the first touch and reused.
        if (gestureListener == null) {
            gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onDoubleTap(MotionEvent e) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The screen is split in sevenths: on a 1080 px wide screen x > 771 seeks +10
                    // s, x < 462 seeks -10 s, and the middle toggles play and pause.
                    int tapX = (int) (touchStartX = e.getRawX());
                    int widthPixels = metrics.widthPixels;
                    if (tapX > widthPixels * 5 / 7) {
                        seekByDoubleTap(VideoActivity.this, true);
                    } else if (tapX < widthPixels * 3 / 7) {
                        seekByDoubleTap(VideoActivity.this, false);
                    } else {
                        // Middle zone: the icon shows the state before the toggle, then playback
                        // flips and the icon fades after 300 ms.
                        try {
                            if (isPlaying = videoView.isPlaying()) {
                                infoPlayIcon.setImageResource(R.drawable.icon_pause);
                            } else {
                                infoPlayIcon.setImageResource(R.drawable.icon_play);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        ABVideoView aBVideoView = videoView;
                        if (aBVideoView.player != null) {
                            if (isPlaying) {
                                pausePlayer();
                            } else {
                                aBVideoView.start();
                                isPlaying = true;
                                if (controlsVisible) {
                                    showControls(4000);
                                }
                            }
                        }

                        ViewVisibility.apply(infoPlayIcon, View.VISIBLE);
                        Handler handler = uiHandler;
                        handler.removeMessages(64);
                        handler.sendMessageDelayed(handler.obtainMessage(64), 300L);
                    }
                    return true;
                }

                @Override
                public final boolean onSingleTapConfirmed(MotionEvent e) {
                    // A single tap toggles the controls, but not during a swipe or after a second
                    // finger.
                    if (gestureMode == 0 && !multitouch) {
                        if (!controlsVisible) {
                            controlsShowTime = 0;
                            showControls(0);
                        } else {
                            hideControls(true);
                        }
                    }
                    return super.onSingleTapConfirmed(e);
                }
            };

            gestureDetector = new GestureDetector(this, gestureListener);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Measured once; after a rotation the first value still holds, as the shorter side is the
        // same either way.
        if (screenSizePx == 0) {
            // Smaller dimension of the screen
            screenSizePx = Math.min(metrics.widthPixels, metrics.heightPixels);
        }

        float mouseDeltaY;
        float mouseDeltaX;
        // Deltas run from the touch anchors; with no anchor they are 0.
        if (touchStartX != -1.0F && touchStartY != -1.0F) {
            mouseDeltaY = e.getRawY() - touchStartY;
            mouseDeltaX = e.getRawX() - touchStartX;
        } else {
            mouseDeltaX = 0.0F;
            mouseDeltaY = 0.0F;
        }

        // Vertical-to-horizontal ratio: 60 px down with 20 px across gives 3, a vertical swipe.
        // With no horizontal movement it is infinite, and with no movement at all it is NaN, which
        // fails the > 2 test below.
        float swipetolgyscale = Math.abs(mouseDeltaY / mouseDeltaX);

        // horizontal movement in centimeters
        float deltaXcm = mouseDeltaX / metrics.xdpi * 2.54F;

        GestureDetector detector = gestureDetector;
        if (detector != null) {
            detector.onTouchEvent(e);
        }

        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The first vertical step must cover 5% of the short side, 54 px on a 1080 px
                // side; later steps need 1%.
                swipeThreshold = 0.05;
                touchStartY = e.getRawY();
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                gestureMode = 0;
                touchStartX = e.getRawX();

                // At density 2.75 the band is 66 px: starting in the top 66 px sets
                // startedInTopEdge, and starting in the bottom 66 px or the outer 33 px at either
                // side sets startedInEdge.
                float edgeThresholdPx = metrics.density * 24.0F; // ~24dp in px
                if (e.getRawY() < edgeThresholdPx) {
                    startedInTopEdge = true;
                }
                if (!(metrics.heightPixels - e.getRawY() < edgeThresholdPx)) {
                    float halfEdge = edgeThresholdPx / 2.0F;
                    if (e.getRawX() < halfEdge || e.getRawX() > metrics.widthPixels - halfEdge) {
                        startedInEdge = true;
                    }
                } else {
                    startedInEdge = true;
                }

                // Taken through getPlaybackPosition, so a seek still pending counts as the start.
                gestureStartPosition = getPlaybackPosition();
                break;
            }

            case MotionEvent.ACTION_UP:
                startedInTopEdge = false;
                startedInEdge = false;
                muteForGesture(false);
                // Only the finger lift commits a swipe seek, using the full distance from
                // touch-down; below 1 cm seekByDrag does nothing.
                if (gestureMode == GESTURE_SEEK) {
                    seekByDrag(gestureStartPosition, deltaXcm, true);
                    gestureMode = 0;
                }
                touchStartX = -1.0F;
                touchStartY = -1.0F;
                multitouch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!multitouch) {
                    // Vertical when the travel is more than twice as tall as wide, unless a seek
                    // swipe already owns the touch.
                    if (gestureMode != GESTURE_SEEK && swipetolgyscale > 2.0F) {
                        double swipeRatio = Math.abs(mouseDeltaY / screenSizePx);
                        double threshold = swipeThreshold;
                        // Returns before the anchors move, so a short movement keeps adding up
                        // until it passes the threshold.
                        if (swipeRatio < threshold)
                            return false;
                        if (threshold == 0.05) {
                            swipeThreshold = 0.01;
                        }
                        // Moving the anchors makes the next step measure only new movement.
                        touchStartY = e.getRawY();
                        float startX = touchStartX = e.getRawX();
                        Handler handler = uiHandler;

                        // volume on the right side
                        if (!startedInEdge && !startedInTopEdge && (int) startX > metrics.widthPixels * 4 / 7) {
                            if (gestureMode == 0 || gestureMode == 1) {
                                // Only the sign is used: each accepted step moves the volume by
                                // one unit, up when the finger moves up.
                                float delta = -(mouseDeltaY / screenSizePx * maxVolume);

                                // A counter at 0 is first bumped to 1, so a downward step from
                                // silence lands on 0 and an upward one on 2.
                                if (gestureVolume == 0) {
                                    gestureVolume = 1;
                                }
                                if (delta > 0.0F) {
                                    gestureVolume++;
                                } else {
                                    gestureVolume--;
                                }
                                // Prevent loud noise
                                int volume = Math.min(gestureVolume, maxVolume * 2);
                                gestureVolume = volume;
                                // A volume swipe clears the menu's mute state and redraws its
                                // icon.
                                if (isMuted) {
                                    isMuted = false;
                                    showHorizontalMenu(Boolean.FALSE);
                                }

                                boolean volumeBoost;
                                // Levels above maxVolume are passed to setStreamVolume as they are
                                // and reported as a boost.
                                if (volume <= maxVolume) {
                                    if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                        try {
                                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                                            // Retries with a different flag when the first call did
                                            // not change the stream volume.
                                            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
                                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    volumeBoost = false;
                                } else {
                                    if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                        try {
                                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    volumeBoost = true;
                                }
                                gestureMode = 1;

                                String label = volumeBoost ? getString(R.string.volume_boost) : getString(R.string.volume);
                                // The boost text shows the max plus the excess in red: volume 18
                                // with max 15 reads as the label, then : 15 + 3.
                                String value = volumeBoost
                                        ? " : " + maxVolume + "<font color='red'> + " + (volume - maxVolume) + "</font>"
                                        : " : " + volume;
                                Spanned textinfo;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // From API 24 the HtmlText helper parses the markup; earlier
                                    // versions use the single-argument Html.fromHtml.
                                    textinfo = HtmlText.fromHtml(label + value);
                                } else {
                                    textinfo = Html.fromHtml(label + value);
                                }

                                ViewVisibility.apply(playerOverlayInfo2, View.VISIBLE);
                                infoImage.setImageResource(R.drawable.ic_sound);
                                infoImage.setVisibility(View.VISIBLE);
                                percentText.setVisibility(View.VISIBLE);
                                percentText.setText(textinfo);
                                handler.removeMessages(33);
                                handler.sendEmptyMessageDelayed(33, 1000);
                            }
                            hideControls(true);
                        }

                        // brightness on the left side
                        if (!startedInEdge && !startedInTopEdge && (int) touchStartX < metrics.widthPixels * 3 / 7) {
                            if (gestureMode == 0 || gestureMode == 2) {
                                // On the first brightness swipe a window value of -1 becomes 0.6
                                // and then the system setting scaled from 0..255, so 153 gives
                                // 0.6.
                                if (firstBrightnessGesture) {
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    float originalBn = lp.screenBrightness;
                                    if (originalBn == -1.0F)
                                        originalBn = 0.6F;
                                    if (originalBn == 0.6F) {
                                        try {
                                            originalBn = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0F;
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                    lp.screenBrightness = originalBn;
                                    getWindow().setAttributes(lp);
                                    firstBrightnessGesture = false;
                                }

                                gestureMode = 2;
                                // Offset by travel over the short side: 108 px up on a 1080 px
                                // side adds 0.1; the result is kept within 0.01..1.
                                float bn = -mouseDeltaY / screenSizePx;
                                float brightness = Math.min(Math.max(getWindow().getAttributes().screenBrightness + bn, 0.01F), 1.0F);

                                // Stored in MyApplication so the next player screen starts at the
                                // same level.
                                MyApplication.instance.scale = brightness;
                                if (brightness != -1.0F) {
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    lp.screenBrightness = brightness;
                                    getWindow().setAttributes(lp);
                                }

                                // Shown as a whole percent: 0.456 reads 46.
                                float percent = Math.round(brightness * 100.0F);
                                String textinfo = getString(R.string.brightness) + " : " + (int) percent;
                                ViewVisibility.apply(playerOverlayInfo2, View.VISIBLE);
                                infoImage.setImageResource(R.drawable.ic_bright);
                                infoImage.setVisibility(View.VISIBLE);
                                percentText.setVisibility(View.VISIBLE);
                                percentText.setText(textinfo);
                                handler.removeMessages(33);
                                handler.sendEmptyMessageDelayed(33, 1000);
                            }
                            hideControls(true);
                        }
                    } else if (!(Math.abs(deltaXcm) < 1.0F) && !startedInEdge) {
                        // video seek by horizontal swipe
                        muteForGesture(true);
                        seekByDrag(gestureStartPosition, deltaXcm, false);
                        if (!controlsVisible) {
                            hideControls(true);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_OUTSIDE:
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the current gesture mode and blocks new swipes until the
                // touch ends.
                multitouch = true;
                gestureMode = 0;
                break;

            default:
                break;
        }
        // The touch is consumed while a volume, brightness or seek gesture is active.
        return gestureMode != 0;
    }

    /**
     * Current position, or the pending seek target while the seek has not finished yet.
     */
    public final long getPlaybackPosition() {
        // Returns 0 when there is no view or no player.
        ABVideoView aBVideoView = videoView;
        if (aBVideoView == null)
            return 0L;

        IMediaPlayer player = aBVideoView.player;
        if (player == null)
            return 0L;

        long current = player.getCurrentPosition();

        // Forward: target 40 000 from base 30 000 clears once the player reports more than 40 000.
        // Backward: target 30 000 from base 60 000 clears once the report falls strictly between
        // the two.
        long target = pendingSeekTarget;
        if (target != SEEK_NONE) {
            long base = seekbasePos;
            if (base != SEEK_NONE) {
                // A base above the target means a backward seek. The player still reports about
                // the base until the seek lands, so the pending state clears only once the position
                // lies between the target and the base.
                if (base > target) {
                    if (current < base && current > target) {
                        pendingSeekTarget = SEEK_NONE;
                        seekbasePos = SEEK_NONE;
                    }
                } else if (current > target) {
                    pendingSeekTarget = SEEK_NONE;
                    seekbasePos = SEEK_NONE;
                }
            }
        }

        long pending = pendingSeekTarget;
        // A finished seek forgets its target, so a later seek to the same place is made again.
        if (pending == SEEK_NONE) lastSeekPosition = -1.0F;
        return pending != SEEK_NONE ? pending : current;
    }

    /**
     * Uses the player's duration when it is at least 1 ms; otherwise the cached probe result,
     * probing currentPath with Prbeoprn only when nothing above 1 ms is cached.
     */
    public final long getDurationMs() {
        long duration = videoView.player.getDuration();
        if (duration < 1L) {
            long cached = cachedDurationMs;
            if (cached > 1L) {
                return cached;
            }
            String path = currentPath;
            // The probed value is cached even when it is 0 or 1, in which case the next call
            // probes again.
            duration = new Prbeoprn().probeVideoDuration(path).mDurationMilliSec;
            cachedDurationMs = duration;
        }
        return duration;
    }

    /**
     * Marks exiting, releases the orientation lock, pauses, reopens MainActivity if the player
     * came from it and it has since closed, then finishes.
     */
    public final void exitPlayer() {
        try {
            isExiting = true;
            setRequestedOrientation(orientationForSetting(99));
            pausePlayer();
            if (openedFromMain && !MainActivity.isRunning) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides every control view and enters immersive mode, doing nothing when already hidden. It
     * cancels the hide timer and the progress tick and remembers the focused view for
     * showControls.
     */
    public final void hideControls(boolean immediate) {
        if (controlsVisible) {
            Handler handler = uiHandler;
            handler.removeMessages(1);
            handler.removeMessages(2);
            focusedView = getCurrentFocus();
            // The fade is used only by the auto-hide timeout; touches and lifecycle calls hide at
            // once.
            if (!immediate) {
                progressOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                playPauseButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                bottomShadow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topShadow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                menuScroll.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                View size = sizeButton;
                if (size != null) {
                    size.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                }
            }
            if (progressOverlay != null) {
                progressOverlay.setVisibility(View.INVISIBLE);
            }
            if (bottomShadow != null) {
                bottomShadow.setVisibility(View.INVISIBLE);
            }
            if (topShadow != null) {
                topShadow.setVisibility(View.INVISIBLE);
            }
            if (playPauseButton != null) {
                playPauseButton.setVisibility(View.INVISIBLE);
            }
            menuScroll.setVisibility(View.INVISIBLE);
            if (sizeButton != null) {
                ViewVisibility.apply(sizeButton, View.INVISIBLE);
            }
            controlsVisible = false;
            applySystemUiFlags(true);
        }
    }

    /**
     * Builds a playlist from the launching intent and sets currentIndex. Returns null when there
     * is no intent, after finishing, or no action; other actions give a list that may be empty.
     */
    public final ArrayList loadMediaFromIntent() {
        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return null;
        }

        if (intent.getAction() == null) {
            return null;
        }

        ArrayList mediaPaths = new ArrayList<>();
        String action = intent.getAction();
        int position = 0; // position of the opened file in the playlist
        switch (action) {
            // ACTION_VIEW plays a local file among its folder's videos, or the raw data string
            // when the URI doesn't resolve to a path.
            case Intent.ACTION_VIEW: {
                Uri uri = intent.getData();
                if (uri != null) {
                    String filePath = MediaUtils.getPath(this, uri);
                    if (filePath != null) {
                        File parent = new File(filePath).getParentFile();
                        // take all media files from the same folder
                        if (parent != null && parent.isDirectory()) {
                            ArrayList paths = MediaUtils.listVideosInFolders(this, new String[]{parent.getAbsolutePath()});

                            // With several videos in the folder the whole list plays from the
                            // opened file, so b.mp4 in a, b, c starts at index 1; a folder with
                            // one video gives just that path.
                            if (paths.size() > 1) {
                                mediaPaths.addAll(paths);
                                int index = paths.indexOf(filePath);
                                if (index != -1)
                                    position = index;
                            } else {
                                mediaPaths.add(filePath);
                            }
                        } else {
                            mediaPaths.add(filePath);
                        }
                    } else {
                        // not a local path, play the raw data string
                        String resultUrl = intent.getDataString();
                        if (resultUrl != null)
                            mediaPaths.add(resultUrl);
                    }
                }
                break;
            }

            case Intent.ACTION_SEND: {
                // A single shared stream is kept as a URI, leaving the list empty.
                currentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                break;
            }

            case Intent.ACTION_SEND_MULTIPLE: {
                // Each shared URI is resolved to a path and added in order.
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : uris) {
                    mediaPaths.add(MediaUtils.getPath(this, uri));
                }
                break;
            }

            default:
                break;
        }
        // Position stays 0 for every case except an ACTION_VIEW file found in its folder list.
        currentIndex = position;
        return mediaPaths;
    }

    public final void releaseResources() {
    }

    /**
     * Records the target and the player's current position as the seek base, so
     * getPlaybackPosition can report the target until it lands. seekTo is sent only with a known
     * duration and a target different from the last one sent.
     */
    public final void seekToPosition(long posnew, long durationV) {
        IMediaPlayer mediaPlayer = videoView.player;
        if (mediaPlayer == null) return;

        pendingSeekTarget = posnew;
        seekbasePos = mediaPlayer.getCurrentPosition();
        if (durationV > 0L) {
            float target = posnew;
            if (lastSeekPosition != target) {
                videoView.player.seekTo(posnew);
                lastSeekPosition = target;
            }
        }
    }

    /**
     * Relative seek for double taps and side buttons, limited to one per 200 ms. Consecutive calls
     * add to one running target: from 30 000 ms two forward calls aim at 40 000 then 50 000, even
     * if the player hasn't reached 40 000 yet.
     */
    public final void seekRelative(long seekDeltaMs) {
        if (videoView.player == null) return;

        // Debounce: skip if called too rapidly
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastSeekTime > 200) {
            lastSeekTime = currentTime;

            // Accumulate seek deltas
            long accumulated = accumulatedSeekMs;
            if (accumulated == 0L) {
                accumulatedSeekMs = videoView.player.getCurrentPosition() + seekDeltaMs;
            } else {
                accumulatedSeekMs = accumulated + seekDeltaMs;
            }
            seekToPosition(accumulatedSeekMs, getDurationMs());
        }
    }

    /**
     * Pause the playback
     */
    public final void pausePlayer() {
        ABVideoView aBVideoView = videoView;
        // Without a player nothing happens and isPlaying keeps its value.
        if (aBVideoView.player != null) {
            aBVideoView.pause();
            isPlaying = false;
        }
    }

    /**
     * Rebuilds the menu row from scratch on each call, one inflated view per item, with its id set
     * to the item id so onClick can dispatch on it.
     */
    public final void showHorizontalMenu(Boolean scrollToEnd) {
        ArrayList<HoriMenuItem> items = new ArrayList<>();
        items.add(new HoriMenuItem(1, getString(R.string.rotation), R.drawable.icon_rotation));
        items.add(new HoriMenuItem(2, getString(R.string.mute), isMuted ? R.drawable.icon_mute : R.drawable.icon_mute_off));
        menuHolder.removeAllViews();
        for (int index = 0; index < items.size(); index++) {
            // Collapsed, only the first three items and the last one are built; expanded, all of
            // them are.
            if (isMenuExpanded || index <= 2 || index >= items.size() - 1) {
                HoriMenuItem item = items.get(index);
                View view = getLayoutInflater().inflate(R.layout.layoyt_videoplayer_hori_menu_item, menuHolder, false);
                view.setId(item.id);
                view.setOnClickListener(this);
                if (isMenuExpanded) {
                    ((TextView) view.findViewById(R.id.txt_title)).setText(item.title);
                }
                ImageView icon = view.findViewById(R.id.img_icon);
                icon.setImageDrawable(getDrawable(item.iconRes));
                int id = item.id;
                // Green marks an active toggle, mute for id 2 or night mode for id 9; the others
                // are white.
                if (isMuted && id == 2 || isNightMode && id == 9) {
                    icon.setColorFilter(Color.GREEN);
                } else {
                    icon.setColorFilter(Color.WHITE);
                }
                menuHolder.addView(view);
            }
        }
        // The scroll is posted 200 ms later, so it runs after this call has finished rebuilding
        // the row.
        if (scrollToEnd) {
            menuScroll.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    menuScroll.fullScroll(View.FOCUS_RIGHT);
                }
            }, 200L);
        }
    }

    /**
     * Reads the key code from the key event of media-button broadcasts.
     */
    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
            }
        }
    }
}
