/*
 * Shows a video, lets the user mark a start and end on a zoomable timeline, and extracts that
 * span's audio to MP3 or AAC through a bound CmdService. onCreate builds the views and spinners
 * and requests storage access. After that, loadVideo opens the player, reads the duration and
 * seeds zoomStack with the full range. Marker buttons, held nudge buttons and timeline callbacks
 * all write startTimeMillis and endTimeMillis and seek through seekPlayerTo; when zoomed,
 * fractions are mapped through zoomBaseStart and zoomSpan. While playing, uiHandler's message loop
 * calls syncPlaybackState to move the playhead and to pause when playback leaves the selection.
 * The convert press builds FFmpeg-style arguments and hands them to the service, binding first if
 * needed; progress returns through ProgressListener and completion arrives as an EventBus string.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;


import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentManager;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.admob.ads.prbe.Prbeoprn;
import com.android.media.video.player.abMediaPlayer;

import app.util.ActivityUtils;

import app.actions.DismissClickListener;
import dialogs.CancelTaskListener;
import dialogs.ExitConfirmListener;
import dialogs.RateNoListener;
import dialogs.RateYesListener;

import app.storage.AppDirectories;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.videoutil.MediaUtils;
import media.ZoomRange;

import valvidor.videotomp3converter.audioconverter.MyApplication;
import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.ActivityEventCompat;
import valvidor.videotomp3converter.audioconverter.video.objcts.MediaWrapper;
import valvidor.videotomp3converter.audioconverter.video.widget.ABVideoView;
import valvidor.videotomp3converter.audioconverter.widgets.RepeatingImageButton;
import valvidor.videotomp3converter.audioconverter.widgets.VideoTimelinePlayViewZoom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

import player.IMediaPlayer;

import app.audiolist.VidcutResultSheet;

import app.ui2.SpinnerItem;
import app.ui2.SpinnerItemAdapter;

import app.storage.FileUtils;

import app.format.DurationFormatter;

/**
 * Implements ServiceConnection to receive the CmdService binder, and OnPreparedListener to enable
 * seeking. One View.OnClickListener dispatches every button, and RepeatListener drives the held
 * nudge buttons.
 */
public class ActivityVideoToAudio extends ActivityEventCompat
		implements ServiceConnection, IMediaPlayer.OnPreparedListener, View.OnClickListener,
		RepeatingImageButton.RepeatListener {

	public static final int MSG_UPDATE_PLAYBACK = 0;
	/**
	 * Minimum wall-clock gap in milliseconds between seeks issued through seekThrottled.
	 */
	public final int minSeekInterval = 100;
	/**
	 * Handed to each of the four repeating nudge buttons as their repeatInterval.
	 */
	public final int repeatStep = 20;
	public ProgressBar progressBar;
	public LinearLayout processingLayout;
	public TextView startText;
	public TextView endText;
	public TextView trimLengthText;
	/**
	 * Length of the loaded media in ms, from FFmpegMeta or the prober fallback in loadVideo. Every
	 * unzoomed fraction-to-time conversion multiplies or divides by it.
	 */
	public long durationMillis;
	/**
	 * Selection bounds in ms of the whole media. The nudge and marker handlers keep the start
	 * below the end and the end within durationMillis.
	 */
	public long startTimeMillis = 0;
	public long endTimeMillis = 0;
	public ImageView playButton;
	public TextView zoomIndicator;
	public ImageView zoomInButton;
	public ImageView zoomOutButton;
	public Group zoomGroup;
	/**
	 * VBR setting chosen by the bitrate spinner (10, 5 or 0). Convert turns it into LAME quality
	 * 10 - vbrQuality, so the default 10 gives -aq 0.
	 */
	public int vbrQuality = 10;
	/**
	 * These defaults match bitrate spinner position 0, which is 320 kbps CBR MP3.
	 */
	public String bitrateValue = "320k";
	public String outputFormat = "MP3";
	public String bitrateMode = "CBR";
	public VideoTimelinePlayViewZoom timeline;
	public String startTimeText = "00:00";
	public String durationText, inputFile, outputPath;
	/**
	 * Start and length in ms of the visible zoom window. Zoomed fractions map to zoomBaseStart +
	 * zoomSpan * fraction.
	 */
	public long zoomBaseStart = 0, zoomSpan = 0;
	public boolean zoomed = false;
	/**
	 * Scratch values read from the zoom stack during zoom-out.
	 */
	public long prevStartMillis = 0, prevBaseMillis = 0, prevSpanMillis = 0;
	/**
	 * Set by marker, drag and zoom actions. handleExit asks for confirmation while it is true and
	 * clears it after asking once; a successful conversion clears it too.
	 */
	public boolean hasPendingChange = false;
	/**
	 * Becomes true only after a conversion finishes in this screen, which is one condition for the
	 * rating dialog on exit.
	 */
	public boolean ratePromptEligible = false;
	public SharedPreferences prefs;
	public CmdService cmdService;
	public Button convertButton;
	public ABVideoView videoView;
	/**
	 * False until loadVideo runs. While it is false the convert button loads the video; once it is
	 * true the button converts.
	 */
	public boolean processing = false;
	// Message 2 keeps the timeline in sync while playing, message 58 refreshes the play button state.
	public final Handler uiHandler =
		new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public final boolean handleMessage(Message msg) {
				// Messages that arrive after finish() has started are swallowed, so no view is
				// touched.
				if (isFinishing()) return true;
				switch (msg.what) {
					case 2:
						// The 50 ms loop re-posts itself until syncPlaybackState returns -1, which
						// it does after pausing at a selection edge. pausePlayback also removes
						// any pending message 2.
						if (syncPlaybackState() != -1) {
							Message next = uiHandler.obtainMessage(2);
							uiHandler.sendMessageDelayed(next, 50);
						}
						break;
					case 58:
						if (isFinishing()) return true;
						if (videoView != null) {
							try {
								if (videoView.isPlaying()) playButton.setImageResource(
									R.drawable.ic_pause
								);
								else playButton.setImageResource(R.drawable.ic_play);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Removing before sending keeps a single update loop alive instead of
							// stacking a second one.
							if (videoView.isPlaying()) {
								uiHandler.removeMessages(2);
								uiHandler.sendEmptyMessage(2);
							} else uiHandler.removeMessages(2);
						}
						break;
				}
				return true;
			}
		});
	/**
	 * Zoom levels in order. loadVideo pushes the full-range entry, each zoom-in pushes one and
	 * zoom-out pops one, so size() is the level shown as "Nx".
	 */
	public ArrayList<ZoomRange> zoomStack;
	/**
	 * Target of the last seek and the player position when it was requested. -1 in both means no
	 * seek is pending; currentPlaybackPosition clears them.
	 */
	public long pendingSeekMillis = -1;
	public long pendingSeekPosition = -1;
	public ServiceUtils.ServiceToken serviceToken;
	public File outputDir;
	/**
	 * True between onPrepared and the next loadVideo. syncPlaybackState, seekThrottled and the
	 * play-progress callback do nothing while it is false.
	 */
	public boolean seekAllowed = false;
	/**
	 * Wall-clock time of the last throttled or direct timeline seek, compared against
	 * minSeekInterval.
	 */
	public long lastSeekMillis;
	/**
	 * Last millisecond target sent from a timeline drag, kept as a float; an equal target is not
	 * sent again.
	 */
	public float lastTimelinePosition;
	/**
	 * Elapsed-realtime stamp used only by the 200 ms throttle in seekPlayerBy.
	 */
	public long lastSeekTime;
	/**
	 * Records the target and the current position before seeking, so currentPlaybackPosition can
	 * report the target until the player catches up. The seek itself runs only when the duration
	 * is known and the view is in a playback state. Otherwise only the pending values change.
	 */
	public final void seekPlayerTo(long millis) {
		IMediaPlayer player = videoView.player;
		if (player == null) return;
		pendingSeekMillis = millis;
		pendingSeekPosition = player.getCurrentPosition();
		if (durationMillis > 0) {
			if (videoView.isInPlaybackState()) {
				videoView.player.seekTo(millis);
				videoView.seekWhenPrepared = 0;
			}
		}
	}
	/**
	 * Relative seek for the ±10,000 ms skip buttons. A press less than 200 ms after the previous
	 * accepted one is dropped. Example: at 42,000 ms, fast-forward seeks to 52,000.
	 */
	public final void seekPlayerBy(long offset) {
		if (videoView.player == null) return;
		final long now = SystemClock.elapsedRealtime();
		if (now - lastSeekTime > 200) {
			lastSeekTime = now;
			seekPlayerTo(videoView.player.getCurrentPosition() + offset);
		}
	}
	/**
	 * The annotation lets EasyPermissions call this method again after the storage request is
	 * granted. Exceptions from loadVideo, such as a non-numeric duration, are printed and
	 * swallowed.
	 */
	@AfterPermissionGranted(REQUEST_STORAGE)
	private void SDandRecPermissionReq() {
		if (hasStoragePermission()) {
			try {
				loadVideo(inputFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else requestStoragePermission();
	}
	/**
	 * Seeking and playhead sync are enabled only from here, once the player is prepared.
	 */
	@Override
	public final void onPrepared(IMediaPlayer player) {
		seekAllowed = true;
	}
	/**
	 * Called repeatedly while a nudge button is held; it maps the same four ids as onClick to the
	 * same nudges.
	 */
	@Override
	public final void onRepeatClick(View v) {
		switch (v.getId()) {
			case R.id.btn_rpt_left_min:
				nudgeStartBack();
				break;
			case R.id.btn_rpt_left_max:
				nudgeStartForward();
				break;
			case R.id.btn_rpt_rght_min:
				nudgeEndBack();
				break;
			case R.id.btn_rpt_rght_max:
				nudgeEndForward();
				break;
		}
	}
	/**
	 * All nudges move by 100 ms. The start must stay at least 0 and more than 100 ms before the
	 * end. The end must stay after the start and within the duration. Playback pauses even when
	 * the nudge is rejected. While zoomed, the marker's fraction is taken over the zoom window.
	 */
	public final void nudgeStartForward() {
		long next = startTimeMillis + 100;
		// The gap to the end must stay above 100 ms. Example: with the end at 10,000 and the start
		// at 9,800, moving to 9,900 leaves exactly 100, so it is rejected.
		if (endTimeMillis - next > 100) {
			startTimeMillis = next;
			startText.setText(formatTime(next));
			// Example: zoomed with base 20,000 and span 10,000, a start of 25,000 ms gives 0.5.
			// Unzoomed in a 100,000 ms video, the same start gives 0.25.
			timeline.setLeftProgress(zoomed ? (float) (startTimeMillis - zoomBaseStart) / zoomSpan : (float) startTimeMillis / durationMillis);
			updateTimelineViews();
		}
		pausePlayback();
	}
	public final void nudgeStartBack() {
		long next = startTimeMillis - 100;
		if (next >= 0) {
			startTimeMillis = next;
			startText.setText(formatTime(next));
			timeline.setLeftProgress(zoomed ? (float) (startTimeMillis - zoomBaseStart) / zoomSpan : (float) startTimeMillis / durationMillis);
			updateTimelineViews();
		}
		pausePlayback();
	}
	public final void nudgeEndForward() {
		long next = endTimeMillis + 100;
		// The end may equal durationMillis but not pass it. At 99,950 in a 100,000 ms video,
		// 100,050 is rejected.
		if (next <= durationMillis) {
			endTimeMillis = next;
			endText.setText(formatTime(next));
			timeline.setRightProgress(zoomed ? (float) (endTimeMillis - zoomBaseStart) / zoomSpan : (float) endTimeMillis / durationMillis);
			updateTimelineViews();
		}
		pausePlayback();
	}
	public final void nudgeEndBack() {
		long next = endTimeMillis - 100;
		// Strictly greater, so the end can never land on the start.
		if (next > startTimeMillis) {
			endTimeMillis = next;
			endText.setText(formatTime(next));
			timeline.setRightProgress(zoomed ? (float) (endTimeMillis - zoomBaseStart) / zoomSpan : (float) endTimeMillis / durationMillis);
			updateTimelineViews();
		}
		pausePlayback();
	}
	/**
	 * Formats in UTC so no local offset shifts the clock, then drops a zero hour. Example: 65,432
	 * ms gives 00:01:05.432, returned as 01:05.432, while 3,723,000 ms keeps 01:02:03.000. Any
	 * exception yields an empty string. The result also feeds the -ss and -t arguments.
	 */
	public final String formatTime(long millis) {
		try {
			Date date = new Date(millis);
			DateFormat f = new SimpleDateFormat(
				"HH:mm:ss.SSS",
				Locale.ENGLISH
			);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formatted = f.format(date);
			return formatted.length() > 7 &&
			formatted.startsWith(
				"00:"
			) ? formatted.substring(
				3,
				formatted.length()
			) : formatted;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	// Reports the pending seek target until the player has actually moved past it.
	public final long currentPlaybackPosition() {
		if (videoView == null) return 0;
		IMediaPlayer player = videoView.player;
		if (player == null) return 0;
		long actual = player.getCurrentPosition();
		// Example: a seek from 10,000 to 30,000 stores target 30,000 and position 10,000, and this
		// returns 30,000 while the player still reports 10,000. A backward seek from 50,000 to
		// 10,000 clears as soon as a read exceeds 10,000, since both branches reduce to that test.
		if (pendingSeekMillis != -1 && pendingSeekPosition != -1) {
			if (pendingSeekPosition > pendingSeekMillis) {
				if ((actual <= pendingSeekPosition &&
						actual > pendingSeekMillis) ||
					actual > pendingSeekPosition) {
					pendingSeekMillis = -1;
					pendingSeekPosition = -1;
				}
			} else if (actual > pendingSeekMillis) {
				pendingSeekMillis = -1;
				pendingSeekPosition = -1;
			}
		}
		return pendingSeekMillis != -1 ? pendingSeekMillis : actual;
	}
	/**
	 * Decides what back and up do, in priority order: a running conversion, unsaved selection
	 * changes, the rating prompt, then plain finish(). Each dialog branch returns without
	 * finishing, leaving that to the chosen button.
	 */
	public final void handleExit() {
		if (cmdService != null && cmdService.getIsProcessRunning()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.operation_progrs));
			// Hide closes only this screen; the service is not stopped here.
			builder.setPositiveButton(
				R.string.hide,
				new DialogInterface.OnClickListener() {
					public final void onClick(
						DialogInterface dialog,
						int which
					) {
						dialog.dismiss();
						finish();
					}
				}
			);
			// Cancel stops the service but leaves this screen open.
			builder.setNegativeButton(
				R.string.cancel_task,
				new DialogInterface.OnClickListener() {
					public final void onClick(
						DialogInterface dialog,
						int which
					) {
						if (cmdService != null) cmdService.stop();
					}
				}
			);
			builder.create().show();
			return;
		}
		if (hasPendingChange) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.are_you_sure));
			builder.setMessage(getString(R.string.exit));
			builder.setPositiveButton(
				android.R.string.ok,
				new ExitConfirmListener(this)
			);
			builder.setNegativeButton(
				android.R.string.cancel,
				new DismissClickListener()
			);
			builder.create().show();
			// Cleared at once, so a second back press after dismissing the dialog skips this
			// confirmation.
			hasPendingChange = false;
			return;
		}
		SharedPreferences rating = getSharedPreferences(
			"all_media_converter_rating",
			MODE_PRIVATE
		);
		SharedPreferences.Editor editor = rating.edit();
		// The prompt needs four things: the app not yet rated, a connected WIFI or MOBILE network,
		// MyApplication.instance.isBusy false, and a conversion finished in this screen.
		if (!rating.getBoolean("app_rated", false)) {
			boolean canPrompt = false;
			ConnectivityManager con = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
			for (NetworkInfo info : con.getAllNetworkInfo()) {
				String name = info.getTypeName();
				if (name.equalsIgnoreCase("WIFI") && info.isConnected()) canPrompt = true;
				if (name.equalsIgnoreCase("MOBILE") && info.isConnected()) canPrompt = true;
			}
			if (canPrompt && !MyApplication.instance.isBusy && ratePromptEligible) {
				// Set before showing, so the check above blocks a second prompt while this one is
				// open.
				MyApplication.instance.isBusy = true;
				Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.rate_app);
				Button no = dialog.findViewById(
					R.id.btn_nop
				);
				Button yes = dialog.findViewById(
					R.id.btn_yup
				);
				RatingBar bar = dialog.findViewById(
					R.id.rate_rating
				);
				yes.setOnClickListener(
					new RateYesListener(
						this,
						editor,
						bar,
						dialog
					)
				);
				no.setOnClickListener(
					new RateNoListener(
						this,
						dialog,
						editor,
						rating
					)
				);
				dialog.show();
				return;
			}
		}
		finish();
	}
	/**
	 * Single dispatcher for every registered button; the four nudge ids share the mapping used by
	 * onRepeatClick.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_rpt_left_min:
				nudgeStartBack();
				break;
			case R.id.btn_rpt_left_max:
				nudgeStartForward();
				break;
			case R.id.btn_rpt_rght_min:
				nudgeEndBack();
				break;
			case R.id.btn_rpt_rght_max:
				nudgeEndForward();
				break;
			case R.id.start_time_marker:
				// When zoomed, the playhead fraction already lies within the window, so it is
				// copied to the marker directly; unzoomed, it is recomputed from the whole
				// duration. The position must be at least 0 and before the end. The change flag is
				// set even when the position is rejected.
				if (zoomed) {
					long pos = videoView.getCurrentPosition();
					if (pos >= 0 && pos < endTimeMillis) {
						startTimeMillis = pos;
						startText.setText(formatTime(pos));
						timeline.setLeftProgress(timeline.playProgress);
						updateTimelineViews();
					}
					pausePlayback();
				} else {
					long pos = videoView.getCurrentPosition();
					if (pos >= 0 && pos < endTimeMillis) {
						startTimeMillis = pos;
						startText.setText(formatTime(pos));
						timeline.setLeftProgress((float) startTimeMillis / durationMillis);
						updateTimelineViews();
					}
					pausePlayback();
				}
				hasPendingChange = true;
				break;
			case R.id.stop_time_marker:
				if (zoomed) {
					long pos = videoView.getCurrentPosition();
					// The end must be after the start and within durationMillis; the change flag
					// is set either way.
					if (pos > startTimeMillis && pos <= durationMillis) {
						endTimeMillis = pos;
						endText.setText(formatTime(pos));
						timeline.setRightProgress(timeline.playProgress);
						updateTimelineViews();
					}
					pausePlayback();
				} else {
					long pos = videoView.getCurrentPosition();
					if (pos > startTimeMillis && pos <= durationMillis) {
						endTimeMillis = pos;
						endText.setText(formatTime(pos));
						timeline.setRightProgress((float) endTimeMillis / durationMillis);
						updateTimelineViews();
					}
					pausePlayback();
				}
				hasPendingChange = true;
				break;
			case R.id.player_overlay_play:
				if (videoView.player == null) break;
				if (videoView.isPlaying()) pausePlayback();
				else {
					if (videoView.player != null) {
						// When zoomed, playback always restarts from the selection start right
						// after starting.
						if (zoomed) {
							videoView.start();
							seekPlayerTo(startTimeMillis);
						} else videoView.start();
					}
				}
				break;
			case R.id.ffwd_imgbtn:
				// Calling syncPlaybackState right after the skip moves the playhead without
				// waiting for the next loop tick. It may also pause if the jump leaves the
				// selection.
				seekPlayerBy(10_000);
				syncPlaybackState();
				break;
			case R.id.rew_imgbtn:
				seekPlayerBy(-10_000);
				syncPlaybackState();
				break;
			case R.id.convert:
				// While processing is false, the press loads the input path held by the service.
				// With no service bound, it loads nothing.
				if (!processing) {
					if (cmdService != null) {
						inputFile = cmdService.getInputFilePath();
						loadVideo(inputFile);
					}
				} else {
					pausePlayback();
					long duration = endTimeMillis - startTimeMillis;
					// Selections of one second or less are refused with a toast; for example, 900
					// ms never reaches the service.
					if (duration <= 1000) {
						Toast.makeText(
							this,
							R.string.filesmal,
							Toast.LENGTH_SHORT
						).show();
					} else if (cmdService != null) {
						if (cmdService.getIsProcessRunning()) {
							// A task still reported as running at progress 100 is simply stopped;
							// otherwise the user confirms the cancel.
							if (cmdService.getProgress() == 100) cmdService.stop();
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(getString(R.string.operation_progrs));
								builder.setMessage(getString(R.string.cancel_task));
								builder.setPositiveButton(
									android.R.string.ok,
									new CancelTaskListener(this)
								);
								builder.setNegativeButton(
									android.R.string.cancel,
									new DismissClickListener()
								);
								builder.create().show();
							}
						} else {
							String input = inputFile;
							String ext = "";
							// Suffix examples: CBR at 192k gives _192kbps.mp3. VBR position 8 sets
							// vbrQuality 5, so q is 5 and the suffix is _medium_quality.mp3.
							// Position 7 gives q 0 and _high_quality.mp3, and position 9 gives q
							// 10 and _low_quality.mp3.
							if (outputFormat.equals("AAC")) ext = ".aac";
							else if (outputFormat.equals(
								"MP3"
							)) switch (bitrateMode) {
								case "CBR":
									ext =
									"_" + bitrateValue + "bps.mp3";
									break;
								case "VBR":
									int q = 10 - vbrQuality;
									if (q < 2) ext =
									"_high_quality.mp3";
									else if (q > 2 && q < 7) ext =
									"_medium_quality.mp3";
									else ext = "_low_quality.mp3";
									break;
								default:
									ext = ".mp3";
									break;
							}
							// createUniqueFile receives the output folder, the input's file name
							// and the suffix. Its result becomes outputPath, which the success
							// dialog later plays or shares.
							File output = FileUtils.createUniqueFile(
								outputDir,
								new File(input).getName(),
								ext
							);
							outputPath = output.getAbsolutePath();
							ArrayList<String> files = new ArrayList<>();
							files.add(inputFile);
							String arg = "";
							// Example: start 65,432 and end 125,432 produce -ss 01:05.432 -t
							// 01:00.000, a start offset plus a length rather than an end time.
							startTimeText = formatTime(startTimeMillis);
							durationText = formatTime(endTimeMillis - startTimeMillis);
							switch (outputFormat) {
								case "AAC":
									// AAC copies the input's audio stream without re-encoding and
									// drops video with -vn, so no bitrate applies.
									arg =
									"-ss " + startTimeText + " -t " + durationText + " -vn -acodec copy";
									break;
								case "MP3":
									// VBR passes LAME quality -aq (10 - vbrQuality), where 0 is
									// the highest quality; CBR passes the spinner bitrate with
									// -ab.
									if (bitrateMode.equals("VBR")) arg =
									"-ss " +
									startTimeText +
									" -t " +
									durationText +
									" -acodec libmp3lame -aq " +
									(
										10 -
										vbrQuality
									);
									else arg =
									"-ss " +
									startTimeText +
									" -t " +
									durationText +
									" -strict -2 -ab " +
									bitrateValue +
									" -acodec libmp3lame ";
									break;
							}
							// The last argument is the selection length in whole seconds. The cast
							// applies to the difference before dividing: (125,432 - 65,432) / 1000
							// = 60.
							cmdService.processCmd(
								files,
								outputPath,
								arg,
								(int) (
									endTimeMillis -
									startTimeMillis
								) /
								1000
							);
							processingLayout.setVisibility(View.VISIBLE);
							// The bar starts at 70 here. ProgressListener then overwrites it with
							// the service's progress and hides the panel above 99.
							progressBar.setProgress(70);
						}
					} else {
						// With no service yet, binding starts here, and onServiceConnected
						// performs this click again once cmdService is set.
						serviceToken = ServiceUtils.bindToService(
							this,
							this
						);
					}
				}
				// The interstitial attempt follows every convert press, whichever branch ran
				// above.
				try {
					if (!isFinishing()) adHelper.showInterstitial();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.button_zoom_in:
				// Zoom in makes the current selection the new visible window. The timeline reloads
				// for that span from the selection start, the window is pushed onto zoomStack, and
				// the playhead resets to fraction 0. Example: a selection of 20,000–30,000 gives
				// zoomBaseStart 20,000 and zoomSpan 10,000.
				try {
					hasPendingChange = true;
					long selectionSpan = endTimeMillis -
						startTimeMillis;
					zoomSpan = selectionSpan;
					if (timeline != null) {
						timeline.setVideoPath(
							inputFile,
							selectionSpan,
							startTimeMillis
						);
						zoomStack.add(
							new ZoomRange(
								startTimeMillis,
								endTimeMillis,
								zoomSpan
							)
						);
						zoomBaseStart = startTimeMillis;
						seekPlayerTo(zoomBaseStart);
						zoomed = true;
						timeline.setProgress(
							DurationFormatter.formatDuration(
								zoomBaseStart
							),
							0
						);
						updateTimelineViews();
					}
				} catch (Exception ignore) {}
				break;
			case R.id.button_zoom_out:
				// Zoom out restores the window below the current one, read from the second-to-last
				// stack entry; the button is enabled only with more than one entry. The timeline
				// reloads with prev.length as span and prev.start as base. The saved selection is
				// then re-expressed as fractions of prev.end - prev.start. Example: with start
				// 20,000, end 80,000 and a saved start of 30,000, the left marker lands at 10,000
				// / 60,000 ≈ 0.167.
				try {
					hasPendingChange = true;
					savedStartBeforeZoom = startTimeMillis;
					savedEndBeforeZoom = endTimeMillis;
					if (zoomStack != null) {
						ZoomRange prev = zoomStack.get(
							zoomStack.size() - 2
						);
						prevStartMillis = prev.length;
						prevBaseMillis = prev.start;
						prevSpanMillis = prev.end;
					}
					if (timeline != null) timeline.setVideoPath(
						inputFile,
						prevStartMillis,
						prevBaseMillis
					);
					zoomBaseStart = prevBaseMillis;
					zoomSpan = prevStartMillis;
					seekPlayerTo(savedStartBeforeZoom);
					timeline.setProgress(
						DurationFormatter.formatDuration(
							zoomBaseStart
						),
						0
					);
					// Popped only after the previous entry has been read. updateTimelineViews
					// below clears zoomed once a single entry remains.
					zoomStack.remove(zoomStack.size() - 1);
					float span = prevSpanMillis - prevBaseMillis;
					float start = (savedStartBeforeZoom - prevBaseMillis) /
					span;
					float end = (savedEndBeforeZoom - prevBaseMillis) /
					span;
					timeline.setLeftProgress(start);
					timeline.setRightProgress(end);
					timeline.setProgress(
						DurationFormatter.formatDuration(
							savedStartBeforeZoom
						),
						start
					);
					updateTimelineViews();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.progress_close:
				// Only hides the progress panel; a running conversion continues.
				processingLayout.setVisibility(View.INVISIBLE);
				break;
		}
	}
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the preferred ad for the new configuration.
		adHelper.loadPreferredAd();
	}
	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Keeps the display awake while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The black theme is applied before setContentView so the inflated views pick it up.
		if (PreferenceManager.getDefaultSharedPreferences(
			this
		).getBoolean("key_blk_thme", false)) setTheme(
			R.style.AppThemeBlack
		);
		setContentView(R.layout.activity_video_to_audio);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setElevation(0f);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.video_to_audio));
		outputDir = new File(
			ActivityUtils.resolvePath(
				112,
				AppDirectories.videoToAudioFolder
			)
		);
		// mkdirs also creates missing parent folders; its result is not checked.
		if (!outputDir.exists()) outputDir.mkdirs();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		inputFile = MediaUtils.getIntentVideoPath(this);
		// Native player libraries load before any ABVideoView is created. native_profileEnd in
		// onDestroy closes the profile begun on the next line.
		abMediaPlayer.loadLibrariesOnce(null);
		abMediaPlayer.native_profileBegin("libreyalp.so");
		findViewById(
			R.id.progress_close
		).setOnClickListener(this);
		startText = findViewById(
			R.id.txt_start
		);
		endText = findViewById(
			R.id.txt_end
		);
		trimLengthText = findViewById(
			R.id.player_overlay_trim_length
		);
		zoomIndicator = findViewById(
			R.id.txt_zoom_indicator
		);
		progressBar = findViewById(
			R.id.progressBar
		);
		processingLayout = findViewById(
			R.id.processing_layout
		);
		AppCompatSpinner format = findViewById(
			R.id.format_spinner
		);
		ArrayList<SpinnerItem> formats = new ArrayList<>(2);
		formats.add(new SpinnerItem("MP3"));
		// AAC stream copy is offered for MP4-family inputs, or when the extension cannot be read.
		boolean containsCaseInsensitive = true;
		try {
			String extension = FileUtils.getFileExtension(
				inputFile
			);
			String[] supported = new String[] {
				"mp4",
				"m4a",
				"3gp",
				"m4b",
				"m4v",
				"m4p",
				"m4r",
			};
			boolean matched = false;
			for (String each : supported) {
				if (extension.equalsIgnoreCase(each)) {
					matched = true;
					break;
				}
			}
			// A failed match yields false. Only an exception keeps the default true; for example,
			// a null extension throws inside the loop.
			containsCaseInsensitive = matched;
		} catch (Exception e) {}
		if (containsCaseInsensitive) formats.add(new SpinnerItem("AAC"));
		format.setAdapter(
			new SpinnerItemAdapter(
				this,
				formats
			)
		);
		format.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				public final void onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
				) {
					// outputFormat holds the item label, so it is exactly MP3 or AAC, the two
					// values convert switches on.
					outputFormat = (
						(SpinnerItem) parent.getItemAtPosition(
							position
						)
					).label;
				}
				public final void onNothingSelected(AdapterView<?> parent) {}
			}
		);
		AppCompatSpinner bitrate = findViewById(
			R.id.bit_rate_spinner
		);
		ArrayList<SpinnerItem> bitrates = new ArrayList<>(
			7
		);
		bitrates.add(
			new SpinnerItem(
				"320 kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"256 kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"192 kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"128 kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"96  kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"64  kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"32  kbps CBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"221 kbps VBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"114 kbps VBR"
			)
		);
		bitrates.add(
			new SpinnerItem(
				"55  kbps VBR"
			)
		);
		bitrate.setAdapter(
			new SpinnerItemAdapter(
				this,
				bitrates
			)
		);
		bitrate.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				public final void onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
				) {
					// Positions follow the list order above. Positions 0–6 set the CBR bitrate
					// passed to -ab. Positions 7–9 set vbrQuality 10, 5 and 0, which is LAME
					// quality 0, 5 and 10. A VBR pick leaves bitrateValue at its previous value.
					switch (position) {
						case 0:
							bitrateValue = "320k";
							bitrateMode = "CBR";
							break;
						case 1:
							bitrateValue = "256k";
							bitrateMode = "CBR";
							break;
						case 2:
							bitrateValue = "192k";
							bitrateMode = "CBR";
							break;
						case 3:
							bitrateValue = "128k";
							bitrateMode = "CBR";
							break;
						case 4:
							bitrateValue = "96k";
							bitrateMode = "CBR";
							break;
						case 5:
							bitrateValue = "64k";
							bitrateMode = "CBR";
							break;
						case 6:
							bitrateValue = "32k";
							bitrateMode = "CBR";
							break;
						case 7:
							vbrQuality = 10;
							bitrateMode = "VBR";
							break;
						case 8:
							vbrQuality = 5;
							bitrateMode = "VBR";
							break;
						case 9:
							vbrQuality = 0;
							bitrateMode = "VBR";
							break;
					}
				}
				public final void onNothingSelected(AdapterView<?> parent) {}
			}
		);
		findViewById(
			R.id.start_time_marker
		).setOnClickListener(this);
		findViewById(
			R.id.stop_time_marker
		).setOnClickListener(this);
		// Each nudge button gets both a tap listener and a repeat listener, so a tap nudges once
		// and holding keeps nudging.
		RepeatingImageButton minLeft = findViewById(
			R.id.btn_rpt_left_min
		);
		minLeft.setOnClickListener(this);
		minLeft.repeatListener = this;
		minLeft.repeatInterval = repeatStep;
		RepeatingImageButton maxLeft = findViewById(
			R.id.btn_rpt_left_max
		);
		maxLeft.setOnClickListener(this);
		maxLeft.repeatListener = this;
		maxLeft.repeatInterval = repeatStep;
		RepeatingImageButton minRight = findViewById(
			R.id.btn_rpt_rght_min
		);
		minRight.setOnClickListener(this);
		minRight.repeatListener = this;
		minRight.repeatInterval = repeatStep;
		RepeatingImageButton maxRight = findViewById(
			R.id.btn_rpt_rght_max
		);
		maxRight.setOnClickListener(this);
		maxRight.repeatListener = this;
		maxRight.repeatInterval = repeatStep;
		playButton = findViewById(
			R.id.player_overlay_play
		);
		playButton.setOnClickListener(this);
		convertButton = findViewById(
			R.id.convert
		);
		convertButton.setText(R.string.convert);
		convertButton.setOnClickListener(this);
		zoomStack = new ArrayList<>();
		zoomInButton = findViewById(
			R.id.button_zoom_in
		);
		zoomInButton.setOnClickListener(this);
		// Zoom buttons start disabled and grey; updateTimelineViews enables them once the
		// selection allows zooming.
		zoomInButton.setEnabled(false);
		zoomInButton.setColorFilter(
			Color.GRAY
		);
		zoomOutButton = findViewById(
			R.id.button_zoom_out
		);
		zoomOutButton.setOnClickListener(this);
		zoomOutButton.setEnabled(false);
		zoomOutButton.setColorFilter(
			Color.GRAY
		);
		zoomGroup = findViewById(
			R.id.zoom_group
		);
		timeline = findViewById(
			R.id.timeline
		);
		// Timeline callbacks give fractions of the visible window. Each becomes ms through
		// zoomBaseStart and zoomSpan when zoomed, or through durationMillis otherwise. Example:
		// base 20,000, span 10,000 and fraction 0.4 give 24,000.
		timeline.delegate = new VideoTimelinePlayViewZoom.TimelineDelegate() {
			@Override
			public final void onRightProgressChanged(float progress) {
				if (zoomed) {
					// Throttled, so dragging a marker seeks at most once per minSeekInterval.
					endTimeMillis = zoomBaseStart + (long) (zoomSpan * progress);
					seekThrottled(ActivityVideoToAudio.this, endTimeMillis);
					endText.setText(formatTime(endTimeMillis));
					updateTimelineViews();
				} else {
					endTimeMillis = (long) (durationMillis * progress);
					seekThrottled(ActivityVideoToAudio.this, endTimeMillis);
					endText.setText(formatTime(endTimeMillis));
					updateTimelineViews();
				}
				hasPendingChange = true;
			}
			@Override
			public final void onPlayProgressChanged(
				float progress,
				int playState
			) {
				// Unzoomed moves seek directly on every call but stamp lastSeekMillis, which holds
				// off throttled seeks for the next 100 ms.
				long seekMs = (long) (durationMillis * progress);
				if (!seekAllowed) return;
				if (zoomed) {
					long zoomedSeekMs = zoomBaseStart + (long) (zoomSpan * progress);
					if (lastTimelinePosition != zoomedSeekMs) {
						seekThrottled(ActivityVideoToAudio.this, zoomedSeekMs);
						lastTimelinePosition = zoomedSeekMs;
					}
				} else {
					seekPlayerTo(seekMs);
					lastSeekMillis = System.currentTimeMillis();
				}
			}
			@Override
			public final void onDragStateChanged(int state) {
				// Any drag other than the cursor's pauses playback.
				if (state != VideoTimelinePlayViewZoom.DRAG_CURSOR) {
					pausePlayback();
				}
			}
			@Override
			public final void onPlayProgressDragged(float progress) {
				if (zoomed) {
					long seekMs = zoomBaseStart + (long) (zoomSpan * progress);
					if (lastTimelinePosition != seekMs) {
						seekThrottled(ActivityVideoToAudio.this, seekMs);
						lastTimelinePosition = seekMs;
					}
					timeline.setProgress(
						DurationFormatter.formatDuration(
							seekMs
						),
						progress
					);
				} else {
					long seekMs = (long) (durationMillis * progress);
					if (lastTimelinePosition != seekMs) {
						seekThrottled(ActivityVideoToAudio.this, seekMs);
						lastTimelinePosition = seekMs;
					}
					timeline.setProgress(
						DurationFormatter.formatDuration(
							seekMs
						),
						progress
					);
				}
			}
			@Override
			public final void onLeftProgressChanged(float progress) {
				if (zoomed) {
					startTimeMillis = zoomBaseStart + (long) (zoomSpan * progress);
					seekThrottled(ActivityVideoToAudio.this, startTimeMillis);
					startText.setText(formatTime(startTimeMillis));
					updateTimelineViews();
				} else {
					startTimeMillis = zoomBaseStart + (long) (durationMillis * progress);
					seekThrottled(ActivityVideoToAudio.this, startTimeMillis);
					startText.setText(formatTime(startTimeMillis));
					updateTimelineViews();
				}
				hasPendingChange = true;
			}
		};
		// The video view is built in code and placed in the player frame. Its prepared listener is
		// set before the permission request can call loadVideo, so onPrepared can enable seeking.
		videoView = new ABVideoView(this);
		videoView.setLayoutParams(
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		);
		ViewGroup container = findViewById(
			R.id.player_surface_frame
		);
		container.removeAllViews();
		container.addView(videoView);
		videoView.onPreparedListener = this;
		SDandRecPermissionReq();
		try {
			adHelper.loadInterstitial();
		} catch (Exception e) {
			e.printStackTrace();
		}
		adHelper.loadPreferredAd();
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_vid_cutter, menu);
		return true;
	}
	/**
	 * Teardown order: detach the progress listener so no late callback reaches this activity,
	 * unbind, destroy the timeline and drop queued handler messages. Then stop and release the
	 * player, reset the view's states to idle and end the native profile.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		try {
			if (cmdService != null) {
				cmdService.setListener(null);
			}
			if (serviceToken != null) {
				ServiceUtils.unbindFromService(serviceToken);
			}
			if (timeline != null) {
				timeline.destroy();
			}
			uiHandler.removeCallbacksAndMessages(null);
			try {
				if (videoView != null) {
					if (videoView.player != null) {
						videoView.player.stop();
						videoView.player.release();
						videoView.player = null;
						videoView.currentState = ABVideoView.STATE_IDLE;
						videoView.targetState = ABVideoView.STATE_IDLE;
					}
					videoView.release(true);
					abMediaPlayer.native_profileEnd();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed through handleExit, which may show a dialog instead of
		// closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * EventBus delivers these string events on the main thread. One message shows a success dialog
	 * with play and send actions for outputPath and marks the rating prompt eligible. The
	 * play-state message schedules a play-button refresh.
	 */
	@Subscribe(
		threadMode = ThreadMode.MAIN
	)
	public void onMessageEvent(String message) {
		if (isFinishing()) {
			return;
		}
		if (message != null) {
			if (message.equals("ffmpeg_excte")) {
				if (convertButton != null) {
					hasPendingChange = false;
					processingLayout.setVisibility(View.INVISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.success));
					builder.setMessage(outputPath);
					builder.setPositiveButton(
						getResources().getString(R.string.play),
						new DialogInterface.OnClickListener() {
							public final void onClick(
								DialogInterface dialog,
								int which
							) {
								if (outputPath != null) app.actions.MediaUtils.playFile(
									ActivityVideoToAudio.this,
									outputPath
								);
							}
						}
					);
					builder.setNegativeButton(
						getResources().getString(R.string.send),
						new DialogInterface.OnClickListener() {
							public final void onClick(
								DialogInterface dialog,
								int which
							) {
								if (outputPath == null) return;
								ArrayList<MediaWrapper> list = new ArrayList<>();
								list.add(new MediaWrapper(outputPath));
								MediaUtils.shareMediaWrappers(ActivityVideoToAudio.this, list);
							}
						}
					);
					builder.create().show();
					// After the dialog is shown, the string "filedel" is posted to EventBus for
					// other subscribers.
					EventBus.getDefault().post("filedel");
				}
				ratePromptEligible = true;
			} else if (message.equals(
				"com.android.vid.playstate"
			)) {
				if (uiHandler != null) {
					// Removing the queued refresh first means a burst of play-state events yields
					// one refresh, 300 ms after the last event.
					uiHandler.removeMessages(58);
					uiHandler.sendMessageDelayed(
						uiHandler.obtainMessage(
							58
						),
						300
					);
				}
			}
		}
	}
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				handleExit();
				return true;
			// Opens a VidcutResultSheet for the output folder, passing its path under
			// ActivityUtils.ARG_PATH; the event still goes to super afterwards.
			case R.id.action_output:
				try {
					FragmentManager fm = getSupportFragmentManager();
					String outputPath = outputDir.getAbsolutePath();
					VidcutResultSheet resultSheet = new VidcutResultSheet();
					Bundle args = new Bundle();
					args.putString(
						ActivityUtils.ARG_PATH,
						outputPath
					);
					resultSheet.setArguments(args);
					resultSheet.show(fm, "playlistfrag");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return super.onOptionsItemSelected(item);
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public final void onServiceConnected(
		ComponentName name,
		IBinder service
	) {
		try {
			// The binder is cast to CmdService.LocalBinder. Any other binder type throws
			// ClassCastException, which is printed.
			cmdService = (
				(CmdService.LocalBinder) service
			).getService();
			cmdService.setListener(
				new ProgressListener(
					this
				)
			);
			if (convertButton != null) {
				// Replays the convert press that started the bind, now that cmdService is
				// available.
				convertButton.performClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Dropping the reference sends the next convert press back through binding.
		cmdService = null;
	}
	@Override
	public final void onStart() {
		super.onStart();
		if (videoView != null) {
			// A view flagged needsReopen is reopened, then paused so returning to the screen never
			// resumes playback by itself. Message 58, 300 ms later, syncs the play icon.
			if (videoView.needsReopen) videoView.reopen();
			videoView.pause();
		}
		if (uiHandler != null) {
			uiHandler.removeMessages(58);
			uiHandler.sendMessageDelayed(
				uiHandler.obtainMessage(
					58
				),
				300
			);
		}
	}
	@Override
	public final void onStop() {
		super.onStop();
		pausePlayback();
	}
	/**
	 * Opens the file in the video view, reads its duration and resets the timeline to the whole
	 * file; a null path or view does nothing. Long.parseLong throws NumberFormatException for a
	 * missing or non-numeric duration tag. A result below 1 falls back to Prbeoprn. Setting
	 * processing makes later convert presses convert.
	 */
	public final void loadVideo(String path) {
		if (videoView != null && path != null) {
			processing = true;
			seekAllowed = false;
			videoView.path = path;
			videoView.uri = Uri.parse(path);
			videoView.headers = null;
			videoView.seekWhenPrepared = 0;
			videoView.openVideo();
			videoView.requestLayout();
			videoView.invalidate();
			FFmpegMeta ffmpegHelper = new FFmpegMeta();
			ffmpegHelper.setDataSource(path);
			durationMillis = Long.parseLong(
				ffmpegHelper.extractMeta("duration")
			);
			if (durationMillis < 1) {
				Prbeoprn prober = new Prbeoprn();
				durationMillis = prober.probeVideoDuration(
					path
				).mDurationMilliSec;
			}
			timeline.setVideoPath(path, durationMillis, startTimeMillis);
			// Pushes the full-range entry that zoom-out returns to, and the end marker moves to
			// the full duration.
			zoomStack.add(
				new ZoomRange(
					startTimeMillis,
					durationMillis,
					durationMillis
				)
			);
			trimLengthText.setText(formatTime(durationMillis));
			endTimeMillis = durationMillis;
			endText.setText(formatTime(endTimeMillis));
		}
	}
	public final void pausePlayback() {
		// Does nothing before a player exists; otherwise it also stops the playhead loop.
		if (videoView.player != null) {
			videoView.pause();
			uiHandler.removeMessages(2);
		}
	}
	// Moves the timeline playhead; once playback leaves the selection it pauses and returns to its start.
	public final int syncPlaybackState() {
		// Returns 0 when nothing is ready and 0 while in range; it returns -1 only after pausing
		// at a selection edge. Example: startOffset 0, visibleDuration 120,000, markers 0.1 and
		// 0.5. At 30,000 ms the fraction 0.25 moves the playhead. At 61,000 ms the fraction is
		// about 0.508, so playback pauses and seeks back to 12,000 ms.
		if (!seekAllowed) return 0;
		if (videoView.player == null) return 0;
		if (videoView.currentState == ABVideoView.STATE_IDLE) return 0;
		float startProgress = timeline.leftProgress;
		float endProgress = timeline.rightProgress;
		boolean pausedNow = false;
		// A position at or before the selection start skips the check, so playback before the
		// start is left alone.
		if (currentPlaybackPosition() > startTimeMillis) {
			currentPlaybackPosition();
			long posMs = currentPlaybackPosition();
			float progress = (float) (posMs - timeline.startOffset) / timeline.visibleDuration;
			if (progress >= startProgress && progress <= endProgress) timeline.setProgress(
				DurationFormatter.formatDuration(
					currentPlaybackPosition()
				),
				progress
			);
			else {
				pausePlayback();
				if (zoomed) seekPlayerTo((long) (timeline.visibleDuration * startProgress) + timeline.startOffset);
				else seekPlayerTo((long) (timeline.visibleDuration * startProgress));
				timeline.setProgress(
					DurationFormatter.formatDuration(
						startTimeMillis
					),
					startProgress
				);
				pausedNow = true;
			}
		}
		currentPlaybackPosition();
		return pausedNow ? -1 : 0;
	}
	/**
	 * Selection saved at the start of zoom-out, used to re-place the markers in the restored
	 * window.
	 */
	public long savedStartBeforeZoom = 0, savedEndBeforeZoom = 0;
	/**
	 * Refreshes the selection length and zoom controls after any marker or zoom change. Zoom-in is
	 * enabled only when the selection is shorter than the visible window. Zoom-out needs more than
	 * one stack entry, and dropping to one entry clears zoomed. Example: one zoom-in leaves two
	 * entries and shows 2x.
	 */
	public final void updateTimelineViews() {
		trimLengthText.setText(
			formatTime(endTimeMillis - startTimeMillis)
		);
		long selectionSpan = endTimeMillis - startTimeMillis;
		if (selectionSpan < timeline.visibleDuration) {
			zoomInButton.setEnabled(true);
			zoomInButton.setColorFilter(
				Color.WHITE
			);
		} else {
			zoomInButton.setEnabled(false);
			zoomInButton.setColorFilter(
				Color.GRAY
			);
		}
		if (zoomStack != null) {
			if (zoomStack.size() > 1) {
				zoomOutButton.setEnabled(true);
				zoomOutButton.setColorFilter(
					Color.WHITE
				);
			} else {
				zoomOutButton.setEnabled(false);
				zoomOutButton.setColorFilter(
					Color.GRAY
				);
				zoomed = false;
			}
			zoomIndicator.setText(zoomStack.size() + "x");
		}
		if (selectionSpan < durationMillis) zoomGroup.setVisibility(
			View.VISIBLE
		);
		else zoomGroup.setVisibility(View.INVISIBLE);
	}
	// Seeks only once the player is prepared and at most once per minSeekInterval milliseconds.
	public static void seekThrottled(ActivityVideoToAudio activity, long positionMs) {
		long now = System.currentTimeMillis();
		// Example: after a seek at 1,000 ms, a call at 1,080 is dropped and one at 1,101 seeks,
		// since the gap must exceed 100.
		if (activity.seekAllowed && activity.lastSeekMillis + activity.minSeekInterval < now) {
			activity.seekPlayerTo(positionMs);
			activity.lastSeekMillis = System.currentTimeMillis();
		}
	}
	/**
	 * Applies one progress value on the UI thread. Values above 99 hide the processing panel, and
	 * the bar is set to the value; nothing happens while convertButton is null.
	 */
	private static class ProgressUpdater implements Runnable {
		private final ProgressListener listener;
		private final int progress;
		ProgressUpdater(ProgressListener listener, int progress) {
			this.listener = listener;
			this.progress = progress;
		}
		@Override
		public final void run() {
			if (listener.activity.convertButton != null) {
				if (progress > 99) listener.activity.processingLayout.setVisibility(
					View.INVISIBLE
				);
				if (listener.activity.progressBar != null) listener.activity.progressBar.setProgress(
					progress
				);
			}
		}
	}
	/**
	 * Receives CmdService progress and moves it onto the UI thread with runOnUiThread, which runs
	 * at once when already there. onDestroy sets the service's listener to null, so later progress
	 * no longer reaches this activity.
	 */
	private static class ProgressListener implements CmdService.EventListener {
		final ActivityVideoToAudio activity;
		ProgressListener(ActivityVideoToAudio activity) {
			this.activity = activity;
		}
		@Override
		public final void onProgress(int rate) {
			activity.runOnUiThread(
				new ProgressUpdater(
					this,
					rate
				)
			);
		}
	}
}
