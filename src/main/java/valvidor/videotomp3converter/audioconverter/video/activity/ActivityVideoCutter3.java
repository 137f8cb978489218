/*
 * Lets the user mark a start and end point on a video, preview it, and cut that range into a new
 * file through a bound command service. The timeline reports fractions through its delegate, which
 * the activity turns into milliseconds using either the whole duration or, when zoomed,
 * zoomBaseStart and zoomSpan; the segments list is a stack of zoom levels whose bottom entry is
 * pushed by loadVideo. A main-looper handler reposts itself every 50 ms while playing to move the
 * timeline cursor, until playback is paused or syncPlayback returns -1. Cut progress arrives
 * through ProgressListener and ProgressUpdateTask, and completion arrives as an EventBus string
 * that opens the result dialog. onCreate must build the views and the segments list before
 * loadVideo runs, because loadVideo writes to the timeline and pushes onto segments.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.admob.ads.prbe.Prbeoprn;
import com.android.media.video.player.abMediaPlayer;

import app.audiolist.VidcutResultSheet;

import app.actions.DismissClickListener;
import dialogs.CancelTaskListener;
import dialogs.ExitConfirmListener;

import app.storage.AppDirectories;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.format.DurationFormatter;
import pub.devrel.easypermissions.AfterPermissionGranted;
import player.IMediaPlayer;
import app.storage.FileUtils;
import app.util.ActivityUtils;
import app.videoutil.MediaUtils;
import media.ZoomRange;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.ActivityEventCompat;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;
import valvidor.videotomp3converter.audioconverter.video.widget.ABVideoView;
import valvidor.videotomp3converter.audioconverter.widgets.RepeatingImageButton;
import valvidor.videotomp3converter.audioconverter.widgets.VideoTimelinePlayViewZoom;

import org.greenrobot.eventbus.ThreadMode;

public class ActivityVideoCutter3 extends ActivityEventCompat implements ServiceConnection, IMediaPlayer.OnPreparedListener, View.OnClickListener, RepeatingImageButton.RepeatListener {
    /**
     * Becomes true in loadVideo; until then the cut button only reloads the video from the
     * service's input path instead of cutting.
     */
    public boolean cutReady;
    public ABVideoView videoView;
    public ImageView playButton;
    public Button convertButton;
    public Group zoomGroup;
    public TextView trimLengthText;
    public TextView zoomIndicator;
    public TextView startText;
    public TextView endText;
    public VideoTimelinePlayViewZoom timelineView;
    /**
     * Stack of zoom levels: loadVideo pushes the whole-video level, zoom-in pushes the current
     * selection and zoom-out pops the top. More than one entry enables zoom-out, and the indicator
     * shows the count.
     */
    public ArrayList<ZoomRange> segments;
    public LinearLayout processingLayout;
    public ProgressBar progressBar;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public File outputDir;
    public String outputPath;
    public String inputPath;
    /**
     * Selection bounds in absolute milliseconds of the source video, whatever the zoom; the nudge
     * and marker handlers keep startTime below endTime.
     */
    public long startTime;
    public long endTime;
    /**
     * endTime minus startTime, refreshed only by updateControls; the cut button reads it to decide
     * whether to show an interstitial.
     */
    public long trimLength;
    /**
     * Absolute millisecond at the left edge of the zoomed timeline; a timeline fraction f maps to
     * zoomBaseStart + zoomSpan * f.
     */
    public long zoomBaseStart;
    public long zoomSpan;
    public boolean zoomed;
    /**
     * Selection captured at the start of zoom-out, so it can be placed again on the wider timeline
     * after the levels change.
     */
    public long savedStart;
    public long savedEnd;
    /**
     * Filled from the level below the top on zoom-out. previousSegmentEnd receives that level's
     * length field and previousSegmentSpan receives its end field.
     */
    public long previousSegmentEnd;
    /**
     * Start of the level below the top, copied on zoom-out and then used as the new zoomBaseStart.
     */
    public long previousSegmentStart;
    public long previousSegmentSpan;
    /**
     * Set by marker, drag and zoom actions; when true, leaving goes through a confirmation dialog.
     * Cleared once that dialog is shown and after a successful cut.
     */
    public boolean hasUnsavedChanges;
    public long durationMs;
    /**
     * Minimum gap in milliseconds between seeks issued by seekThrottled.
     */
    public final int updateIntervalMs;
    public long lastUpdateTime;
    /**
     * elapsedRealtime of the last accepted skip; skipPlayback drops presses within 200 ms of it.
     */
    public long lastSeekTime;
    /**
     * Target of the latest seekPlayback and the player position when it was issued; -1 in both
     * means no seek is pending. getPlaybackPosition reports the target until the player catches
     * up.
     */
    public long pendingSeekPos;
    public long pendingSeekOrigin;
    /**
     * Repeat interval in milliseconds given to the four hold-to-repeat nudge buttons.
     */
    public final int stepMs;
    /**
     * Holds the last drag seek position as a float, not a fraction; the drag handlers skip a seek
     * when the new position equals it.
     */
    public float lastFraction;
    public CmdService cmdService;
    public ServiceUtils.ServiceToken serviceToken;
    /**
     * Set true by onPrepared and false by loadVideo. While false, seekThrottled,
     * onPlayProgressChanged and syncPlayback do nothing, so drags do not seek and the cursor loop
     * is idle until the player is ready.
     */
    public boolean userScrubbing;
    /**
     * Prefix placed before the -ss and -t arguments of every cut command.
     */
    public final String codecArgs;
    /**
     * Runs on the main looper because both of its messages touch views.
     */
    public final Handler handler;

    public ActivityVideoCutter3() {
        super();
        this.updateIntervalMs = 100;
        this.stepMs = 20;
        this.startTime = 0;
        this.endTime = 0;
        this.codecArgs = "-vcodec libx264";
        this.zoomBaseStart = 0;
        this.zoomSpan = 0;
        this.zoomed = false;
        this.previousSegmentEnd = 0;
        this.previousSegmentStart = 0;
        this.previousSegmentSpan = 0;
        this.hasUnsavedChanges = false;
        this.cutReady = false;
        // Message 58 refreshes the play icon and starts or stops the cursor loop; message 2 is
        // that loop, reposting itself every 50 ms.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                // Messages that arrive after finish() are dropped so views being torn down are not
                // touched.
                if(ActivityVideoCutter3.this.isFinishing()) {
                    return true;
                }

                switch(message.what) {
                    case 58: {
                        if(!ActivityVideoCutter3.this.isFinishing()) {
                            if(ActivityVideoCutter3.this.videoView != null) {
                                try {
                                    if(ActivityVideoCutter3.this.videoView.isPlaying()) {
                                        ActivityVideoCutter3.this.playButton.setImageResource(R.drawable.ic_pause);
                                    }
                                    else {
                                        ActivityVideoCutter3.this.playButton.setImageResource(R.drawable.ic_play);
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }

                                // Removing before sending keeps at most one message 2 in the
                                // queue, so repeated refreshes never start parallel loops.
                                if(ActivityVideoCutter3.this.videoView.isPlaying()) {
                                    ActivityVideoCutter3.this.handler.removeMessages(2);
                                    ActivityVideoCutter3.this.handler.sendEmptyMessage(2);
                                }
                                else {
                                    ActivityVideoCutter3.this.handler.removeMessages(2);
                                }
                            }
                        }

                        break;
                    }
                    case 2: {
                        // syncPlayback returns -1 once it has paused playback outside the
                        // selection, which ends the loop; any other result schedules the next tick
                        // 50 ms later.
                        if(ActivityVideoCutter3.this.syncPlayback() != -1) {
                            message = ActivityVideoCutter3.this.handler.obtainMessage(2);
                            ActivityVideoCutter3.this.handler.sendMessageDelayed(message, 50);
                        }
                    }
                }

                return true;
            }
        });
        this.pendingSeekPos = -1;
        this.pendingSeekOrigin = -1;
        this.userScrubbing = false;
    }

    /**
     * Loads the intent's video straight away if permissions are held, otherwise asks for them
     * under REQUEST_STORAGE.
     */
    @AfterPermissionGranted(REQUEST_STORAGE)
    private void SDandRecPermissionReq() {
        if(this.hasStoragePermission()) {
            try {
                // loadVideo failures, such as a non-numeric duration from the metadata, are only
                // logged here.
                this.loadVideo(this.inputPath);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            this.requestStoragePermission();
        }
    }

    /**
     * Seeks only once the player is prepared and more than updateIntervalMs has passed since the
     * last throttled seek, so fast drags do not flood the player. With lastUpdateTime 1000, a call
     * at 1100 is dropped (1100 < 1100 is false) and one at 1101 seeks. The timestamp is taken
     * again after the seek.
     */
    public static void seekThrottled(ActivityVideoCutter3 cutter, long position) {
        long now = System.currentTimeMillis();
        if(cutter.userScrubbing && cutter.lastUpdateTime + ((long)cutter.updateIntervalMs) < now) {
            cutter.seekPlayback(position);
            cutter.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Scrubbing and cursor sync stay off until the player reports it is prepared.
     */
    @Override
    public final void onPrepared(IMediaPlayer playerEngine) {
        this.userScrubbing = true;
    }

    @Override
    public final void onRepeatClick(View view) {
        switch(view.getId()) {
            case R.id.btn_rpt_left_max: {
                this.nudgeStartForward();
                break;
            }
            case R.id.btn_rpt_left_min: {
                this.nudgeStartBack();
                break;
            }
            case R.id.btn_rpt_rght_max: {
                this.nudgeEndForward();
                break;
            }
            case R.id.btn_rpt_rght_min: {
                this.nudgeEndBack();
                break;
            }
        }
    }

    /**
     * Moves the start marker 100 ms later only if more than 100 ms would remain before the end:
     * start 4900 and end 5100 give a new start of 5000 with a gap of exactly 100, so nothing
     * moves. Playback is paused either way.
     */
    public final void nudgeStartForward() {
        long newStart = this.startTime + 100;
        if(this.endTime - newStart > 100) {
            this.startTime = newStart;
            this.startText.setText(this.formatTime(this.startTime));
            // While zoomed, the fraction is taken over the zoom window, not the full duration.
            this.timelineView.setLeftProgress(this.zoomed ? ((float)(this.startTime - this.zoomBaseStart)) / this.zoomSpan : ((float)this.startTime) / (((float)this.durationMs)));
            this.updateControls();
        }

        this.pausePlayback();
    }

    /**
     * Moves the start 100 ms earlier but never below zero; a start of 50 is left unchanged rather
     * than clamped to 0.
     */
    public final void nudgeStartBack() {
        long newStart = this.startTime - 100;
        if(newStart >= 0) {
            this.startTime = newStart;
            this.startText.setText(this.formatTime(this.startTime));
            this.timelineView.setLeftProgress(this.zoomed ? ((float)(this.startTime - this.zoomBaseStart)) / this.zoomSpan : ((float)this.startTime) / (((float)this.durationMs)));
            this.updateControls();
        }

        this.pausePlayback();
    }

    /**
     * Moves the end 100 ms later as long as it stays at or before durationMs; end 59950 with
     * duration 60000 is left unchanged.
     */
    public final void nudgeEndForward() {
        long newEnd = this.endTime + 100;
        if(newEnd <= this.durationMs) {
            this.endTime = newEnd;
            this.endText.setText(this.formatTime(this.endTime));
            this.timelineView.setRightProgress(this.zoomed ? ((float)(this.endTime - this.zoomBaseStart)) / this.zoomSpan : ((float)this.endTime) / (((float)this.durationMs)));
            this.updateControls();
        }

        this.pausePlayback();
    }

    /**
     * Moves the end 100 ms earlier only while it stays strictly after the start.
     */
    public final void nudgeEndBack() {
        long newEnd = this.endTime - 100;
        if(newEnd > this.startTime) {
            this.endTime = newEnd;
            this.endText.setText(this.formatTime(this.endTime));
            this.timelineView.setRightProgress(this.zoomed ? ((float)(this.endTime - this.zoomBaseStart)) / this.zoomSpan : ((float)this.endTime) / (((float)this.durationMs)));
            this.updateControls();
        }

        this.pausePlayback();
    }

    /**
     * Renders a millisecond count as a clock string by treating it as an instant after the epoch.
     * 65432 formats as 00:01:05.432 and the zero hour is dropped, giving 01:05.432, while 3723000
     * keeps its hour as 01:02:03.000. Returns an empty string if formatting throws.
     */
    public final String formatTime(long timestamp) {
        String formattedTime = "";
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            // UTC keeps the device's time zone offset from being added to the duration.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedTime = formatter.format(date);
            if(formattedTime.length() > 7 && formattedTime.startsWith("00:")) {
                formattedTime = formattedTime.substring(3, formattedTime.length());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return formattedTime;
    }

    /**
     * Returns the player's position, or 0 without a view or player, but reports a pending seek
     * target in its place until the player shows it has reached it, so callers see the new
     * position right after a seek.
     */
    public final long getPlaybackPosition() {
        if(videoView == null) {
            return 0;
        }

        IMediaPlayer player = videoView.player;
        if(player == null) {
            return 0;
        }

        long pos = player.getCurrentPosition();
        // Report the pending seek target until the player has actually moved past it
        if(pendingSeekPos != -1 && pendingSeekOrigin != -1) {
            // For a backward seek (origin above target) the target is cleared as soon as the
            // position is above it: with origin 8000 and target 3000, position 2500 still reports
            // 3000 while 3100 or 8200 clears it. For a forward seek from 2000 to 6000, position
            // 2100 reports 6000 and 6050 clears it.
            boolean rewound = pendingSeekOrigin > pendingSeekPos;
            if(rewound) {
                if(pos <= pendingSeekOrigin && pos > pendingSeekPos) {
                    pendingSeekPos = -1;
                    pendingSeekOrigin = -1;
                }
                else if(pos > pendingSeekOrigin) {
                    pendingSeekPos = -1;
                    pendingSeekOrigin = -1;
                }
            }
            else if(pos > pendingSeekPos) {
                pendingSeekPos = -1;
                pendingSeekOrigin = -1;
            }
        }
        long seekPos = pendingSeekPos;
        if(seekPos != -1) {
            pos = seekPos;
        }

        return pos;
    }

    /**
     * Three outcomes: while a cut is running, a dialog offers to hide (finish the activity) or to
     * stop the service; with unsaved marker changes, an exit confirmation is shown; otherwise the
     * activity finishes at once.
     */
    public final void confirmExit() {
        if(this.cmdService != null && this.cmdService.getIsProcessRunning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.operation_progrs));
            builder.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ActivityVideoCutter3.this.finish();
                }
            });
            builder.setNegativeButton(R.string.cancel_task, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    if(ActivityVideoCutter3.this.cmdService != null) {
                        ActivityVideoCutter3.this.cmdService.stop();
                    }
                }
            });
            builder.create().show();
            return;
        }

        if(this.hasUnsavedChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.are_you_sure));
            builder.setMessage(this.getString(R.string.exit));
            builder.setPositiveButton(android.R.string.ok, new ExitConfirmListener(this));
            builder.setNegativeButton(R.string.close, new DismissClickListener());
            builder.create().show();
            // Cleared as soon as the dialog appears, so a second back press finishes without
            // asking again.
            this.hasUnsavedChanges = false;
        }
        else {
            this.finish();
        }
    }

    @Override
    public void onClick(View currentView) {
        switch(currentView.getId()) {
            case R.id.btn_rpt_left_max: {
                this.nudgeStartForward();
                break;
            }
            case R.id.btn_rpt_left_min: {
                this.nudgeStartBack();
                break;
            }
            case R.id.btn_rpt_rght_max: {
                this.nudgeEndForward();
                break;
            }
            case R.id.btn_rpt_rght_min: {
                this.nudgeEndBack();
                break;
            }
            // Pushes the current selection as a new zoom level and redraws the timeline over just
            // that range, so the markers can be set more finely. With start 10000 and end 25000
            // the span is 15000, and a timeline fraction f then means 10000 + 15000 * f ms.
            case R.id.button_zoom_in: {
                try {
                    this.hasUnsavedChanges = true;
                    this.zoomSpan = this.endTime - this.startTime;
                    // Without a timeline only the flag and span change before the handler returns.
                    if(this.timelineView == null) {
                        return;
                    }

                    this.timelineView.setVideoPath(this.inputPath, this.zoomSpan, this.startTime);
                    ZoomRange segment = new ZoomRange(this.startTime, this.endTime, this.zoomSpan);
                    this.segments.add(segment);
                    this.zoomBaseStart = this.startTime;
                    // Playback jumps to the left edge of the new window, and the cursor is drawn
                    // at fraction 0 with that time.
                    this.seekPlayback(this.zoomBaseStart);
                    this.zoomed = true;
                    this.timelineView.setProgress(DurationFormatter.formatDuration(this.zoomBaseStart), 0f);
                    this.updateControls();
                }
                catch(Exception e) {
                }

                break;
            }
            // Goes back one level: the window below the top is restored on the timeline, the top
            // is popped, and the saved selection is placed again as fractions of the restored
            // window.
            case R.id.button_zoom_out: {
                try {
                    this.hasUnsavedChanges = true;
                    this.savedStart = this.startTime;
                    this.savedEnd = this.endTime;
                    if(this.segments != null) {
                        ArrayList<ZoomRange> list = this.segments;
                        // With a single level, get(-1) throws and the empty catch below ends the
                        // action; updateControls enables this button only when more than one level
                        // exists.
                        ZoomRange previous = list.get(list.size() - 2);
                        this.previousSegmentEnd = previous.length;
                        this.previousSegmentStart = previous.start;
                        this.previousSegmentSpan = previous.end;
                    }

                    if(this.timelineView != null) {
                        this.timelineView.setVideoPath(this.inputPath, this.previousSegmentEnd, this.previousSegmentStart);
                    }

                    // From here on, drag fractions map into the restored window; zoomed stays set
                    // until updateControls finds a single level.
                    this.zoomBaseStart = this.previousSegmentStart;
                    this.zoomSpan = this.previousSegmentEnd;
                    this.seekPlayback(this.savedStart);
                    this.timelineView.setProgress(DurationFormatter.formatDuration(this.zoomBaseStart), 0f);
                    ArrayList<ZoomRange> list = this.segments;
                    list.remove(list.size() - 1);
                    // With previousSegmentStart 0, previousSegmentSpan 60000 and a saved selection
                    // of 12000 to 18000, the markers land at fractions 0.2 and 0.3.
                    float span = this.previousSegmentSpan - this.previousSegmentStart;
                    float startFraction = (this.savedStart - this.previousSegmentStart) / span;
                    float endFraction = (this.savedEnd - this.previousSegmentStart) / span;
                    this.timelineView.setLeftProgress(startFraction);
                    this.timelineView.setRightProgress(endFraction);
                    this.timelineView.setProgress(DurationFormatter.formatDuration(this.savedStart), startFraction);
                    this.updateControls();
                }
                catch(Exception e) {
                }

                break;
            }
            // Before any video is loaded, this branch reloads from the service's input path
            // instead of cutting.
            case R.id.convert: {
                if(!this.cutReady) {
                    if(this.cmdService != null) {
                        this.inputPath = this.cmdService.getInputFilePath();
                        this.loadVideo(this.inputPath);
                    }
                }
                else {
                    this.pausePlayback();
                    // Selections at or under AppDirectories.MIN_LENGTH_MS are refused with a
                    // toast.
                    if(this.endTime - this.startTime <= AppDirectories.MIN_LENGTH_MS) {
                        Toast.makeText(this, R.string.filesmal, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if(this.cmdService != null) {
                            if(!this.cmdService.getIsProcessRunning()) {
                                // The output is named after the input file, made unique inside
                                // outputDir.
                                String name = new File(this.inputPath).getName();
                                this.outputPath = FileUtils.createUniqueFile(this.outputDir, name, null).getAbsolutePath();
                                // Example: start 65432, end 70432 gives "-ss 01:05.432 -t 00:05.000"
                                // after the codec prefix.
                                String command = this.codecArgs + " -ss " + this.formatTime(this.startTime) + " -t " + this.formatTime(this.endTime - this.startTime) + " -vcodec copy -acodec copy ";
                                ArrayList<String> inputs = new ArrayList<>();
                                inputs.add(this.inputPath);
                                // The last argument is the selection length in whole seconds,
                                // truncated: 5900 ms gives 5.
                                this.cmdService.processCmd(inputs, this.outputPath, command, ((int)((this.endTime - this.startTime))) / 1000);
                                this.processingLayout.setVisibility(View.VISIBLE);
                                this.progressBar.setProgress(70);
                            }
                            else if(this.cmdService.getProgress() == 100) {
                                this.cmdService.stop();
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(this.getString(R.string.operation_progrs));
                                builder.setMessage(this.getString(R.string.cancel_task));
                                builder.setPositiveButton(android.R.string.ok, new CancelTaskListener(this));
                                builder.setNegativeButton(android.R.string.cancel, new DismissClickListener());
                                builder.create().show();
                            }
                        }
                        else {
                            // Not bound yet: binding starts here, and onServiceConnected taps this
                            // button again to carry on with the cut.
                            this.serviceToken = ServiceUtils.bindToService(this, this);
                        }
                    }
                }

                try {
                    // Runs after every tap on the button, whichever branch ran above; trimLength
                    // is the value last computed by updateControls.
                    if(this.trimLength > AppDirectories.MIN_LENGTH_MS && !this.isFinishing()) {
                        this.adHelper.showInterstitial();
                    }
                }
                catch(Exception exc) {
                    exc.printStackTrace();
                }

                break;
            }
            case R.id.ffwd_imgbtn: {
                // Skips are debounced in skipPlayback; syncing right after moves the cursor to the
                // pending target at once.
                this.skipPlayback(10000);
                this.syncPlayback();
                break;
            }
            case R.id.player_overlay_play: {
                if(this.videoView.player == null) {
                    return;
                }

                if(this.videoView.isPlaying()) {
                    this.pausePlayback();
                }
                else if(this.videoView.player == null) {
                    return;
                }
                else if(this.zoomed) {
                    this.videoView.start();
                    this.seekPlayback(this.startTime);
                }
                else {
                    this.videoView.start();
                }

                break;
            }
            case R.id.progress_close: {
                this.processingLayout.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.rew_imgbtn: {
                this.skipPlayback(-10000);
                this.syncPlayback();
                break;
            }
            case R.id.start_time_marker: {
                // When zoomed, the timeline's own cursor fraction is reused, because startTime /
                // durationMs would be a whole-video fraction. Negative positions, and positions at
                // or past the end marker, are ignored.
                if(this.zoomed) {
                    long position = this.videoView.getCurrentPosition();
                    if(position >= 0 && position < this.endTime) {
                        this.startTime = position;
                        this.startText.setText(this.formatTime(this.startTime));
                        this.timelineView.setLeftProgress(this.timelineView.playProgress);
                        this.updateControls();
                    }

                    this.pausePlayback();
                }
                else {
                    long position = this.videoView.getCurrentPosition();
                    if(position >= 0 && position < this.endTime) {
                        this.startTime = position;
                        this.startText.setText(this.formatTime(this.startTime));
                        this.timelineView.setLeftProgress(((float)this.startTime) / this.durationMs);
                        this.updateControls();
                    }

                    this.pausePlayback();
                }

                // Marked as changed even when the position was rejected.
                this.hasUnsavedChanges = true;
                break;
            }
            case R.id.stop_time_marker: {
                if(this.zoomed) {
                    long position = this.videoView.getCurrentPosition();
                    // The end must be after the start and not past the duration; the zoomed branch
                    // reuses the timeline's cursor fraction, as the start marker handler does.
                    if(position > this.startTime && position <= this.durationMs) {
                        this.endTime = position;
                        this.endText.setText(this.formatTime(this.endTime));
                        this.timelineView.setRightProgress(this.timelineView.playProgress);
                        this.updateControls();
                    }

                    this.pausePlayback();
                }
                else {
                    long position = this.videoView.getCurrentPosition();
                    if(position > this.startTime && position <= this.durationMs) {
                        this.endTime = position;
                        this.endText.setText(this.formatTime(this.endTime));
                        this.timelineView.setRightProgress(((float)this.endTime) / this.durationMs);
                        this.updateControls();
                    }

                    this.pausePlayback();
                }

                this.hasUnsavedChanges = true;
                break;
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.adHelper.loadPreferredAd();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The theme is applied before setContentView so the inflated views use it.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_blk_thme", false)) {
            this.setTheme(R.style.AppThemeBlack);
        }

        this.setContentView(R.layout.activity_video_to_audio);
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        this.getSupportActionBar().setElevation(0f);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(this.getString(R.string.video_cutter));
        this.outputDir = AppDirectories.getVideoCutterDir();
        this.inputPath = MediaUtils.getIntentVideoPath(this);
        // The native player libraries are loaded before the ABVideoView below is created; the
        // profiling started here is ended in onDestroy.
        abMediaPlayer.loadLibrariesOnce(null);
        abMediaPlayer.native_profileBegin("libreyalp.so");
        // The bitrate and format controls of the shared layout are hidden, and the convert button
        // is relabelled as cut.
        this.findViewById(R.id.bitrate_format_group).setVisibility(View.GONE);
        this.startText = this.findViewById(R.id.txt_start);
        this.endText = this.findViewById(R.id.txt_end);
        this.findViewById(R.id.progress_close).setOnClickListener(this);
        this.trimLengthText = this.findViewById(R.id.player_overlay_trim_length);
        this.zoomIndicator = this.findViewById(R.id.txt_zoom_indicator);
        this.progressBar = this.findViewById(R.id.progressBar);
        this.processingLayout = this.findViewById(R.id.processing_layout);
        this.convertButton = this.findViewById(R.id.convert);
        this.convertButton.setText(R.string.cut);
        this.convertButton.setOnClickListener(this);
        this.findViewById(R.id.start_time_marker).setOnClickListener(this);
        this.findViewById(R.id.stop_time_marker).setOnClickListener(this);
        // All four nudge buttons share this activity as click and repeat listener, with a stepMs
        // interval.
        long interval = this.stepMs;
        RepeatingImageButton leftMin = this.findViewById(R.id.btn_rpt_left_min);
        leftMin.setOnClickListener(this);
        leftMin.repeatListener = this;
        leftMin.repeatInterval = interval;
        RepeatingImageButton leftMax = this.findViewById(R.id.btn_rpt_left_max);
        leftMax.setOnClickListener(this);
        leftMax.repeatListener = this;
        leftMax.repeatInterval = interval;
        RepeatingImageButton rightMin = this.findViewById(R.id.btn_rpt_rght_min);
        rightMin.setOnClickListener(this);
        rightMin.repeatListener = this;
        rightMin.repeatInterval = interval;
        RepeatingImageButton rightMax = this.findViewById(R.id.btn_rpt_rght_max);
        rightMax.setOnClickListener(this);
        rightMax.repeatListener = this;
        rightMax.repeatInterval = interval;
        this.playButton = this.findViewById(R.id.player_overlay_play);
        this.playButton.setOnClickListener(this);
        // Created before SDandRecPermissionReq runs at the end, because loadVideo pushes the
        // whole-video level onto it.
        this.segments = new ArrayList<>();
        this.zoomInButton = this.findViewById(R.id.button_zoom_in);
        this.zoomInButton.setOnClickListener(this);
        this.zoomInButton.setEnabled(false);
        // Gray is the disabled tint. updateControls switches to white when a zoom becomes
        // possible.
        this.zoomInButton.setColorFilter(Color.GRAY);
        this.zoomOutButton = this.findViewById(R.id.button_zoom_out);
        this.zoomOutButton.setOnClickListener(this);
        this.zoomOutButton.setEnabled(false);
        this.zoomOutButton.setColorFilter(Color.GRAY);
        this.zoomGroup = this.findViewById(R.id.zoom_group);
        this.timelineView = this.findViewById(R.id.timeline);
        // Converts timeline fractions into absolute milliseconds, using the whole duration
        // normally and zoomBaseStart plus zoomSpan when zoomed.
        this.timelineView.delegate = new VideoTimelinePlayViewZoom.TimelineDelegate() {
            @Override
            public final void onPlayProgressChanged(float fraction, int direction) {
                // Unzoomed, the position is fraction times duration and every change seeks
                // directly with no throttle; zoomed, fraction 0.4 with base 10000 and span 15000
                // gives 16000 and goes through seekThrottled, skipping a repeat of the last
                // position.
                long position = (long)(ActivityVideoCutter3.this.durationMs * fraction);
                if(ActivityVideoCutter3.this.userScrubbing) {
                    if(ActivityVideoCutter3.this.zoomed) {
                        position = ActivityVideoCutter3.this.zoomBaseStart + ((long)(((float)ActivityVideoCutter3.this.zoomSpan) * fraction));
                        if(ActivityVideoCutter3.this.lastFraction != position) {
                            ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, position);
                            ActivityVideoCutter3.this.lastFraction = ((float)position);
                        }
                    }
                    else {
                        ActivityVideoCutter3.this.seekPlayback(position);
                        ActivityVideoCutter3.this.lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public final void onRightProgressChanged(float fraction) {
                long offset;
                if(ActivityVideoCutter3.this.zoomed) {
                    offset = (long)(ActivityVideoCutter3.this.zoomSpan * fraction);
                    ActivityVideoCutter3.this.endTime = ActivityVideoCutter3.this.zoomBaseStart + offset;
                    ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, ActivityVideoCutter3.this.endTime);
                    ActivityVideoCutter3.this.endText.setText(ActivityVideoCutter3.this.formatTime(ActivityVideoCutter3.this.endTime));
                    ActivityVideoCutter3.this.updateControls();
                }
                else {
                    ActivityVideoCutter3.this.endTime = (long)(ActivityVideoCutter3.this.durationMs * fraction);
                    ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, ActivityVideoCutter3.this.endTime);
                    ActivityVideoCutter3.this.endText.setText(ActivityVideoCutter3.this.formatTime(ActivityVideoCutter3.this.endTime));
                    ActivityVideoCutter3.this.updateControls();
                }

                ActivityVideoCutter3.this.hasUnsavedChanges = true;
            }

            @Override
            public final void onLeftProgressChanged(float fraction) {
                long offset;
                if(ActivityVideoCutter3.this.zoomed) {
                    offset = (long)(ActivityVideoCutter3.this.zoomSpan * fraction);
                    ActivityVideoCutter3.this.startTime = ActivityVideoCutter3.this.zoomBaseStart + offset;
                    ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, ActivityVideoCutter3.this.startTime);
                    ActivityVideoCutter3.this.startText.setText(ActivityVideoCutter3.this.formatTime(ActivityVideoCutter3.this.startTime));
                    ActivityVideoCutter3.this.updateControls();
                }
                else {
                    ActivityVideoCutter3.this.startTime = ActivityVideoCutter3.this.zoomBaseStart + ((long)(((float)ActivityVideoCutter3.this.durationMs) * fraction));
                    ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, ActivityVideoCutter3.this.startTime);
                    ActivityVideoCutter3.this.startText.setText(ActivityVideoCutter3.this.formatTime(ActivityVideoCutter3.this.startTime));
                    ActivityVideoCutter3.this.updateControls();
                }

                ActivityVideoCutter3.this.hasUnsavedChanges = true;
            }

            @Override
            public final void onPlayProgressDragged(float fraction) {
                long position;
                if(ActivityVideoCutter3.this.zoomed) {
                    position = ActivityVideoCutter3.this.zoomBaseStart + ((long)(((float)ActivityVideoCutter3.this.zoomSpan) * fraction));
                    if(ActivityVideoCutter3.this.lastFraction != ((float)position)) {
                        ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, position);
                        ActivityVideoCutter3.this.lastFraction = ((float)position);
                    }

                    ActivityVideoCutter3.this.timelineView.setProgress(DurationFormatter.formatDuration(position), fraction);
                }
                else {
                    position = (long)(ActivityVideoCutter3.this.durationMs * fraction);
                    if(ActivityVideoCutter3.this.lastFraction != ((float)position)) {
                        ActivityVideoCutter3.seekThrottled(ActivityVideoCutter3.this, position);
                        ActivityVideoCutter3.this.lastFraction = ((float)position);
                    }

                    ActivityVideoCutter3.this.timelineView.setProgress(DurationFormatter.formatDuration(position), fraction);
                }
            }

            @Override
            public final void onDragStateChanged(int state) {
                // Any drag other than the cursor's pauses playback.
                if(state != VideoTimelinePlayViewZoom.DRAG_CURSOR) {
                    ActivityVideoCutter3.this.pausePlayback();
                }
            }
        };
        // The player view is built in code and replaces whatever the surface frame holds.
        this.videoView = new ABVideoView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.videoView.setLayoutParams(layoutParams);
        FrameLayout frameLayout = this.findViewById(R.id.player_surface_frame);
        frameLayout.removeAllViews();
        frameLayout.addView(this.videoView);
        // onPrepared is what enables scrubbing and the cursor sync.
        this.videoView.onPreparedListener = this;

        // Runs last because loadVideo needs the video view, timeline, texts and segments set up
        // above.
        this.SDandRecPermissionReq();
        try {
            this.adHelper.loadInterstitial();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        this.adHelper.loadPreferredAd();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_vid_cutter, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if(this.cmdService != null) {
                this.cmdService.setListener(null);
            }

            if(this.serviceToken != null) {
                ServiceUtils.unbindFromService(this.serviceToken);
            }

            if(this.timelineView != null) {
                this.timelineView.destroy();
            }

            handler.removeCallbacksAndMessages(null);
            try {
                if(this.videoView != null) {
                    if(this.videoView.player != null) {
                        this.videoView.player.stop();
                        this.videoView.player.release();
                        // Clearing the reference makes the null checks in seekPlayback,
                        // pausePlayback and syncPlayback return early afterwards.
                        this.videoView.player = null;
                        this.videoView.videoWidth = 0;
                        this.videoView.videoHeight = 0;
                    }

                    this.videoView.release(true);
                    abMediaPlayer.native_profileEnd();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the exit confirmation.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if(this.isFinishing()) {
            return;
        }

        if(event != null) {
            if(!event.equals("ffmpeg_excte")) {
                if(event.equals("com.android.vid.playstate")) {
                    if(handler != null) {
                        handler.removeMessages(58);
                        // Removing first collapses a burst of events into one refresh 300 ms after
                        // the last.
                        handler.sendMessageDelayed(handler.obtainMessage(58), 300);
                    }
                }
            }
            else if(this.convertButton == null) {
                // A null convertButton means onCreate has not set up the views.
                return;
            }
            else {
                this.hasUnsavedChanges = false;
                this.processingLayout.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.success));
                builder.setMessage(this.outputPath);
                builder.setPositiveButton(this.getResources().getString(R.string.play), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if(ActivityVideoCutter3.this.outputPath != null) {
                            ArrayList<MediaWrapper> playList = new ArrayList<>();
                            MediaWrapper media = new MediaWrapper(ActivityVideoCutter3.this.outputPath);
                            playList.add(media);
                            MediaUtils.playPlaylist(ActivityVideoCutter3.this, MediaUtils.extractPaths(playList), 0);
                        }
                    }
                });
                builder.setNegativeButton(this.getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if(ActivityVideoCutter3.this.outputPath == null) {
                            return;
                        }

                        ArrayList<MediaWrapper> shareList = new ArrayList<>();
                        MediaWrapper media = new MediaWrapper(ActivityVideoCutter3.this.outputPath);
                        shareList.add(media);
                        MediaUtils.shareMediaWrappers(ActivityVideoCutter3.this, shareList);
                    }
                });
                builder.create().show();
                EventBus.getDefault().post("filedel");
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            this.confirmExit();
        }
        else if(itemId == R.id.action_output) {
            try {
                VidcutResultSheet sheet = new VidcutResultSheet();
                Bundle args = new Bundle();
                args.putString(ActivityUtils.ARG_PATH, this.outputDir.getAbsolutePath());
                sheet.setArguments(args);
                sheet.show(this.getSupportFragmentManager(), "playlistfrag");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        try {
            this.cmdService = ((CmdService.LocalBinder) service).getService();
            this.cmdService.setListener(new ProgressListener(this));
            if(this.convertButton != null) {
                this.convertButton.performClick();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // With cmdService null, the next cut tap binds again.
        this.cmdService = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if(this.videoView != null) {
            if(this.videoView.needsReopen) {
                this.videoView.reopen();
            }

            this.videoView.pause();
        }

        if(handler != null) {
            handler.removeMessages(58);
            handler.sendMessageDelayed(handler.obtainMessage(58), 300);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.pausePlayback();
    }

    /**
     * Records the target and current position as a pending seek, then seeks only when the duration
     * is known and the player is in a playback state; the pending values are recorded even when
     * the seek is skipped, so getPlaybackPosition reports the target anyway.
     */
    public final void seekPlayback(long time) {
        if(this.videoView.player == null) {
            return;
        }

        this.pendingSeekPos = time;
        this.pendingSeekOrigin = this.videoView.player.getCurrentPosition();
        if(this.durationMs > 0 && this.videoView.isInPlaybackState()) {
            this.videoView.player.seekTo(time);
            this.videoView.seekWhenPrepared = 0;
        }
    }

    /**
     * Relative seek from the player's own position, ignored within 200 ms of the last accepted
     * one: with lastSeekTime 5000, a press at 5150 does nothing. elapsedRealtime is used because
     * it does not follow wall-clock changes.
     */
    public final void skipPlayback(long delta) {
        if(this.videoView.player == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if(now - this.lastSeekTime > 200) {
            this.lastSeekTime = now;
            this.seekPlayback(this.videoView.player.getCurrentPosition() + delta);
        }
    }

    /**
     * Moves the timeline cursor to the playback position and enforces the selection. Returns 0
     * when nothing is out of range or the position has not passed startTime, and -1 after pausing
     * and seeking back to the left marker, which ends the handler loop. The position is mapped
     * into the timeline's visible window: startOffset 10000, visibleDuration 15000 and position
     * 16000 give 0.4.
     */
    public final int syncPlayback() {
        if(!this.userScrubbing) {
            return 0;
        }
        if(this.videoView.player == null) {
            return 0;
        }

        int result = 0;
        if(this.videoView.videoWidth == 0) {
            return 0;
        }

        float minFrac = this.timelineView.leftProgress;
        float maxFrac = this.timelineView.rightProgress;
        if(this.getPlaybackPosition() > this.startTime) {
            this.getPlaybackPosition();
            float fraction = ((float)(this.getPlaybackPosition() - this.timelineView.startOffset)) / this.timelineView.visibleDuration;
            // With markers at 0.2 and 0.6, 0.4 only moves the cursor; position 20000 gives about
            // 0.667, so playback pauses and, when zoomed, seeks to 10000 + 15000 * 0.2 = 13000.
            if(fraction >= minFrac && fraction <= maxFrac) {
                this.timelineView.setProgress(DurationFormatter.formatDuration(this.getPlaybackPosition()), fraction);
            }
            else {
                this.pausePlayback();
                long target;
                if(this.zoomed) {
                    target = this.timelineView.startOffset + ((long)(this.timelineView.visibleDuration * minFrac));
                    this.seekPlayback(target);
                }
                else {
                    // Unzoomed, the target is measured from zero, without startOffset.
                    target = ((long)(this.timelineView.visibleDuration * minFrac));
                    this.seekPlayback(target);
                }

                this.timelineView.setProgress(DurationFormatter.formatDuration(this.startTime), minFrac);
                result = -1;
            }
        }

        return result;
    }

    /**
     * Points the player at path and resets the timeline to the whole video. Scrubbing is off until
     * onPrepared, the duration comes from metadata with a probe as fallback, the base zoom level
     * is pushed, and the end marker moves to the full duration. A null path or missing video view
     * leaves everything unchanged.
     */
    public final void loadVideo(String path) {
        if(this.videoView != null) {
            if(path == null) {
                return;
            }

            this.cutReady = true;
            this.userScrubbing = false;
            this.videoView.path = path;
            this.videoView.uri = Uri.parse(path);
            this.videoView.headers = null;
            this.videoView.seekWhenPrepared = 0;
            this.videoView.reopen();
            this.videoView.requestLayout();
            this.videoView.invalidate();
            FFmpegMeta meta = new FFmpegMeta();
            meta.setDataSource(path);
            // Long.parseLong throws NumberFormatException for a null or non-numeric value; a
            // parsed value below 1 falls back to the probe.
            this.durationMs = Long.parseLong(meta.extractMeta("duration"));
            if (durationMs < 1) {
                this.durationMs = new Prbeoprn().probeVideoDuration(path).mDurationMilliSec;
            }
            this.timelineView.setVideoPath(path, this.durationMs, this.startTime);
            this.segments.add(new ZoomRange(this.startTime, this.durationMs, this.durationMs));
            this.trimLengthText.setText(this.formatTime(this.durationMs));
            this.endTime = this.durationMs;
            this.endText.setText(this.formatTime(this.endTime));
        }
    }

    /**
     * Removing message 2 also stops the cursor loop; with no player nothing happens.
     */
    public final void pausePlayback() {
        if(this.videoView.player != null) {
            this.videoView.pause();
            this.handler.removeMessages(2);
        }
    }

    /**
     * Recomputes trimLength and refreshes the zoom controls. Zoom-in is enabled only when the
     * selection is narrower than the visible window: with visibleDuration 60000, a 60000 selection
     * disables it and 59900 enables it. Zoom-out needs more than one level, the indicator shows
     * the level count followed by x, and the zoom group shows only while the selection is shorter
     * than the whole video.
     */
    public final void updateControls() {
        this.trimLength = this.endTime - this.startTime;
        this.trimLengthText.setText(this.formatTime(this.trimLength));
        if(this.trimLength < this.timelineView.visibleDuration) {
            this.zoomInButton.setEnabled(true);
            this.zoomInButton.setColorFilter(Color.WHITE);
        }
        else {
            this.zoomInButton.setEnabled(false);
            this.zoomInButton.setColorFilter(Color.GRAY);
        }

        if(this.segments != null) {
            if(this.segments.size() > 1) {
                this.zoomOutButton.setEnabled(true);
                this.zoomOutButton.setColorFilter(Color.WHITE);
            }
            else {
                this.zoomOutButton.setEnabled(false);
                this.zoomOutButton.setColorFilter(Color.GRAY);
                // This is where a zoom-out back to the base level leaves zoomed mode.
                this.zoomed = false;
            }

            this.zoomIndicator.setText(this.segments.size() + "x");
        }

        if(this.trimLength < this.durationMs) {
            this.zoomGroup.setVisibility(View.VISIBLE);
        }
        else {
            this.zoomGroup.setVisibility(View.INVISIBLE);
        }
    }
}
