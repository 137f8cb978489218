/*
 * Audio cutting screen: one thread prepares a MediaPlayer while another decodes the file into a
 * SoundFile, after which the user drags start and end grips, scrolls, zooms and plays the
 * selection. mStartPos, mEndPos, maxPos and scrollOffset are pixels at the current zoom, and
 * updateDisplay copies them into the waveform view and lays out the grips. Saving either copies
 * frames with AudioCutTask or sends the text from buildFfmpegFilter to the bound CmdService. When
 * decoding yields nothing, mode 683 first converts the file into tempFile, and the "ffmpeg_excte"
 * event then reloads from it. Start-up runs onCreate, SDpermissionReq, setupViews and loadFromFile
 * in that order.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;

import app.storage.AppDirectories;
import app.async.BackgroundTask;
import app.audiolist.VidcutResultSheet;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.AfterPermissionGranted;
import app.format.DurationFormatter;
import app.videoutil.MediaUtils;
import savedialog.FileSaveDialog;
import savedialog.SaveResultHandler;
import app.storage.FileUtils;
import app.util.ActivityUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.ActivityEventCompat;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the ServiceConnection for CmdService and as the listener for both marker grips and the
 * waveform, so all touch input arrives in the callbacks near the end of the class.
 */
public class AudioEditor extends ActivityEventCompat implements ServiceConnection, MarkerGripView.MarkerListener, EditorGraph.WaveformListener {

	/**
	 * Fixed values that buildFfmpegFilter writes into the ffmpeg text: the two fades go into the
	 * afade d= fields and the fade-out start, and volumePercent 100 becomes volume=1.
	 */
	public final int fadeInMs = -1;
	public final int fadeOutMs = -1;
	public final int volumePercent = 100;
	public boolean mTouchDragging;
	public float mTouchStart, mDensity;
	/**
	 * Time of the last progress text update; DecodeProgressListener and ProgressListener both read
	 * and set it, so the text changes at most once per second.
	 */
	public long lastProgressTime;
	public int mTouchInitialOffset, touchInitialStartPos, touchInitialEndPos;
	public long touchStartTime;

	public boolean mIsPlaying;
	/**
	 * In milliseconds. In MODE_KEEP this is the window that startPlaying plays; in other modes it
	 * is the marked range that updateDisplay jumps over.
	 */
	public int mPlayStartMsec, mPlayEndMsec;
	/**
	 * maxPos is the waveform width in pixels at the current zoom and the upper bound for every
	 * position; durationSec is passed to CmdService with each command.
	 */
	public int maxPos, durationSec = 0;
	public String audioName, mExtension;
	public ImageButton playButton;
	public ImageView zoomInButton;
	public ImageView zoomOutButton;
	/**
	 * scrollOffset is the pixel shown at the waveform's left edge; updateDisplay moves it toward
	 * targetScrollOffset step by step, or by the fling velocity.
	 */
	public int scrollOffset, targetScrollOffset;
	public double startSeconds, endSeconds;
	public String infoString = "";
	/**
	 * The service path always writes this extension, so buildFfmpegFilter always takes its .mp3
	 * branch; defaultBitrate is used when the decoded file reports no positive bitrate.
	 */
	public final String outputExtension = ".mp3";
	public final String defaultBitrate = "320";
	/**
	 * Stops playback first, then opens FileSaveDialog with a Message whose target is a
	 * SaveResultHandler for this activity.
	 */
	public final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			if (mIsPlaying) {
				stopPlaying();
			}

			Message message = Message.obtain(new SaveResultHandler(AudioEditor.this));

			new FileSaveDialog(AudioEditor.this, title, message).show();
		}
	};
	public final View.OnClickListener playListener = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			// In MODE_CUT_OUT playback starts at the file's beginning, and updateDisplay jumps
			// over the marked range. Other modes start at the start marker.
			if (editMode == FileSaveDialog.MODE_CUT_OUT)
				startPlaying(0);
			else
				startPlaying(mStartPos);
		}
	};
	public AudioCutTask mSaveSoundFileTask;
	/**
	 * Zooming changes the pixel scale, so the selection, maxPos and offset are read back from the
	 * view instead of kept, and the target is reset so no eased scroll follows.
	 */
	public final View.OnClickListener zoomInListener = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			mWaveformView.zoomIn();
			mStartPos = mWaveformView.selectionStart;
			mEndPos = mWaveformView.selectionEnd;
			maxPos = mWaveformView.maxPos();

			scrollOffset = mWaveformView.offset;
			targetScrollOffset = scrollOffset;

			updateZoomButtons();
			updateDisplay();
		}
	};
	public final View.OnClickListener zoomOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			mWaveformView.zoomOut();
			mStartPos = mWaveformView.selectionStart;
			mEndPos = mWaveformView.selectionEnd;
			maxPos = mWaveformView.maxPos();

			scrollOffset = mWaveformView.offset;
			targetScrollOffset = scrollOffset;
			updateZoomButtons();
			updateDisplay();
		}
	};
	/**
	 * While playing, seeks 5 s back but not before mPlayStartMsec: at 12000 ms with a start of
	 * 10000, the value 7000 is raised to 10000. When stopped, it scrolls to the start grip
	 * instead.
	 */
	public final View.OnClickListener rewindListener = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			if (mIsPlaying) {
				int newPos = mMediaPlayer.getCurrentPosition() - 5000;
				if (newPos < mPlayStartMsec)
					newPos = mPlayStartMsec;
				mMediaPlayer.seekTo(newPos);
			} else {
				mStartMarker.requestFocus();
				centerOnMarker(mStartMarker);
			}
		}
	};
	/**
	 * Mirrors rewind: it seeks 5 s forward, capped at mPlayEndMsec, or scrolls to the end grip
	 * when stopped.
	 */
	public final View.OnClickListener fastForwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			if (mIsPlaying) {
				int newPos = mMediaPlayer.getCurrentPosition() + 5000;
				if (newPos > mPlayEndMsec)
					newPos = mPlayEndMsec;
				mMediaPlayer.seekTo(newPos);
			} else {
				mEndMarker.requestFocus();
				centerOnMarker(mEndMarker);
			}
		}
	};
	/**
	 * Static, so every instance shares them; onCreate puts a new temp file in tempFile, and
	 * onDestroy deletes whatever file it holds.
	 */
	public static File mAppDir;
	public static File tempFile;
	public String title;
	public String artist;
	public EditorGraph mWaveformView;
	public MarkerGripView mStartMarker;
	public MarkerGripView mEndMarker;
	public MediaPlayer mMediaPlayer;
	public Handler mHandler;
	public int scrollVelocity;
	public boolean scrollLocked;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; when it is null,
	 * callers bind first.
	 */
	public CmdService cmdService;
	// MODE_KEEP: keep the selection, 683: the file is converted first, MODE_CUT_OUT: cut the
	// selection out
	public int editMode = FileSaveDialog.MODE_KEEP;
	/**
	 * After decoding, this is replaced with the file's average rate, so 128 kbps gives "-b:a
	 * 128k".
	 */
	public String bitrateOption = "-b:a 320k";
	public boolean mStartMarkerVisible, mEndMarkerVisible;
	public TextView infoText;
	public TextView progressView;
	/**
	 * Grip geometry in pixels: onWaveformDraw sets markerWidth from the waveform width, and
	 * setupViews sets the others from the screen density.
	 */
	public int mStartPos, mEndPos, markerWidth,
			markerTopMargin, markerBottomMargin, startMarkerWidth, endMarkerWidth;
	public SoundFile mSoundFile;
	public File mFile;
	public String mFilename;
	public boolean mActive;
	public int startPos, endPos;

	/**
	 * Runs after setupViews because it uses progressView and posts to mHandler. One thread
	 * prepares mMediaPlayer and another decodes mSoundFile. When decoding ends, a task posted 200
	 * ms later on the main thread sets up the waveform with a first selection from 0 to 15 s, or
	 * falls back to conversion mode 683.
	 */
	public final void loadFromFile() {
		try {
			// A reload lets go of the player of the file loaded before.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mFile = new File(mFilename);

			// Keeps the dot, so "/x/song.m4a" gives ".m4a", which startSave later uses as the copy
			// suffix. A name with no dot makes substring(-1) throw, and the outer catch swallows
			// it.
			mExtension = mFilename.substring(mFilename.lastIndexOf('.'));
			String name = title;

			String artist = this.artist;
			if (artist != null && artist.length() > 0) {
				name += " - " + artist;
			}
			setTitle(name);

			// Restarts the once-per-second progress throttle and marks the activity active; the
			// decode listener returns mActive on each report.
			lastProgressTime = System.currentTimeMillis();
			mActive = true;

			progressView.setVisibility(View.VISIBLE);
			final DecodeProgressListener listener = new DecodeProgressListener(this);

			new Thread() {
				@Override
				public void run() {
					System.out.println("Seek test done, creating media activity_videoplayer.");
					try {
						// mMediaPlayer is set only after prepare succeeds, so startPlaying does
						// nothing until then.
						MediaPlayer player = new MediaPlayer();
						player.setDataSource(mFile.getAbsolutePath());
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.prepare();
						mMediaPlayer = player;
					} catch (Exception e) {
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(AudioEditor.this, R.string.failed, Toast.LENGTH_SHORT).show();
							}
						};
						mHandler.post(runnable);
					}
				}
			}.start();

			new Thread() {
				@Override
				public void run() {
					try {
						mSoundFile = SoundFile.create(mFile.getAbsolutePath(), listener);
						// The decoder gave no result, so the mode switches to 683 and the file is
						// converted. If the service is not bound yet, binding leads
						// onServiceConnected to call processInBackground; if it is already bound,
						// processInBackground is posted to the main thread.
						if (mSoundFile == null) {
							editMode = 683;
							if (cmdService == null) {
								ServiceUtils.bindToService(AudioEditor.this, AudioEditor.this);
							} else
								mHandler.post(AudioEditor.this::processInBackground);
						}
					} catch (Exception e) {
						try {
							e.printStackTrace();
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									infoText.setText(e.toString());
									Toast.makeText(AudioEditor.this, R.string.failed, Toast.LENGTH_SHORT).show();
								}
							};
							mHandler.post(runnable);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						return;
					}

					try {
						// If onDestroy ran during decoding, mActive is false and the screen closes
						// instead of showing the result.
						if (mActive) {
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									try {
										if (mSoundFile != null) {
											mWaveformView.setSoundFile(mSoundFile);
											mWaveformView.setDensity(mDensity);
											maxPos = mWaveformView.maxPos();
											startPos = -1;
											endPos = -1;
											scrollLocked = false;

											scrollOffset = 0;
											targetScrollOffset = 0;
											scrollVelocity = 0;

											final double time0 = 0.0;
											final double time1 = 15.0;
											// Seconds to pixels: seconds times zoom factor times
											// sample rate, divided by samples per frame, then
											// rounded. With zoom 1, 44100 Hz and 1152 samples per
											// frame, 15 s gives 574.2 + 0.5, which the cast turns
											// into 574.
											mStartPos = (int) (time0 * mWaveformView.zoomFactors[mWaveformView.zoomLevel] * mWaveformView.sampleRate / mWaveformView.samplesPerFrame + 0.5);
											mEndPos = (int) (mWaveformView.zoomFactors[mWaveformView.zoomLevel] * time1 * mWaveformView.sampleRate / mWaveformView.samplesPerFrame + 0.5);

											// A file shorter than 15 s gets the whole file
											// selected.
											if (mEndPos > maxPos)
												mEndPos = maxPos;

											// A decode that yields no pixels is treated like a
											// failed one and goes through mode 683 conversion.
											if (mEndPos == 0) {
												editMode = 683;
												if (cmdService == null)
													ServiceUtils.bindToService(AudioEditor.this, AudioEditor.this);
												else
													processInBackground();
											} else {
												if (progressView != null)
													progressView.setVisibility(View.GONE);
												// Shows text such as "44100 Hz, 128 kbps, 03:25.000"
												// followed by the seconds label, and keeps it in
												// infoString so setupViews can restore it.
												String infoContent = mSoundFile.getSampleRate() + " Hz, "
														+ mSoundFile.getAvgBitrateKbps() + " kbps, "
														+ formatTime(maxPos)
														+ " " + getString(R.string.seconds);
												infoString = infoContent;
												infoText.setText(infoContent);
												try {
													// A zero or negative average, or an exception,
													// leaves the 320k default.
													if (mSoundFile.getAvgBitrateKbps() > 0)
														bitrateOption = "-b:a " + mSoundFile.getAvgBitrateKbps() + "k";
													else
														bitrateOption = "-b:a " + defaultBitrate + "k";
												} catch (Exception e) {
													bitrateOption = "-b:a " + defaultBitrate + "k";
												}
												updateDisplay();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							mHandler.postDelayed(runnable, 200);
						} else {
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs from onCreate, and again through the annotation once storage permission is granted.
	 * With no intent action it takes the url, title and artist extras; with ACTION_SEND it takes
	 * EXTRA_STREAM. Then it builds the views and starts loading.
	 */
	@AfterPermissionGranted(REQUEST_STORAGE)
	private void SDpermissionReq() {

		if (hasStoragePermission()) {
			try {
				Intent intent = getIntent();
				if (intent != null) {

					if (intent.getAction() == null) {
						Bundle extra = intent.getExtras();
						try {
							mFilename = extra.getString("url");
							title = extra.getString("title");
							setTitle(title);
							artist = extra.getString("artist");

							if (mFilename == null) {
								Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();

								finish();
							}
						} catch (Exception e) {

							finish();
							Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
						}
					} else {

						switch (intent.getAction()) {
							case Intent.ACTION_SEND:

								mFilename = MediaUtils.getPath(this, intent.getParcelableExtra(Intent.EXTRA_STREAM));


								if (mFilename != null && mFilename.contains("content://")) {
									mFilename = MediaUtils.getPath(AudioEditor.this, intent.getParcelableExtra(Intent.EXTRA_STREAM));
									Uri uri = Uri.parse(mFilename);
									mFilename = new File(uri.getPath()).getPath();

									mFilename = mFilename.replace("external_files", "storage");


								}
								title = "";
								artist = "";
								File file = new File(mFilename);


								// The title is the file name without its extension: "song.mp3"
								// gives "song".
								if (file.exists()) {
									title = file.getName();

									String extension = FilenameUtils.getExtension(file.getAbsolutePath());
									title = title.replace("." + extension, "");

									setTitle(title);
								}
								break;
						}
					}
				} else {
					finish();
					return;
				}

				mSoundFile = null;
				mTouchDragging = false;

				// mHandler must exist before loadFromFile, because that method's threads post
				// their results to it.
				mHandler = new Handler();

				setupViews();

				loadFromFile();

				adHelper.loadInterstitial();

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {

			requestStoragePermission();
		}
	}

	/**
	 * Prepares the output directory and a fresh temp file before the permission step, so tempFile
	 * exists before any conversion starts.
	 */
	@Override
	public final void onCreate(Bundle icicle) {
		try {
			PreferenceManager.getDefaultSharedPreferences(this);
			super.onCreate(icicle);
			mMediaPlayer = null;
			mIsPlaying = false;

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mAppDir = AppDirectories.getAudioCutterDir();

			File file = new File(ActivityUtils.resolvePath(112, AppDirectories.subDirName));
			if (!file.exists()) {
				file.mkdirs();
			}
			// createTempFile makes a new empty file in that directory, named "temp" plus a unique
			// number plus ".mp3".
			tempFile = File.createTempFile("temp", ".mp3", file);
			if (!tempFile.exists())
				tempFile.getParentFile().mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SDpermissionReq();
	}

	@Override
	public final void onPause() {
		if (mIsPlaying) {
			stopPlaying();
		}

		super.onPause();
	}

	/**
	 * Rebuilding the layout creates a new waveform view at its starting zoom. The level saved in
	 * frame is restored 500 ms later by stepping: zoomIn lowers zoomLevel and zoomOut raises it.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		try {

			final int frame = mWaveformView.zoomLevel;

			super.onConfigurationChanged(newConfig);

			setupViews();
			this.adHelper.loadPreferredAd();

			updateZoomButtons();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mStartMarker.requestFocus();
					centerOnMarker(mStartMarker);

					while (mWaveformView.zoomLevel > frame)
						mWaveformView.zoomIn();

					while (mWaveformView.zoomLevel < frame)
						mWaveformView.zoomOut();
					maxPos = mWaveformView.maxPos();

					mWaveformView.setDensity(mDensity);
					updateDisplay();
				}
			}, 500);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

			// Space toggles playback from the start grip; Back finishes with RESULT_OK and an
			// empty "result" extra.
			if (keyCode == KeyEvent.KEYCODE_SPACE) {
				startPlaying(mStartPos);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent();
				intent.putExtra("result", "");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_vid_cutter, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// Opens the result sheet on the audio cutter output directory.
			case R.id.action_output:
				try {

					FragmentManager fm = getSupportFragmentManager();
					String parentPath = AppDirectories.getAudioCutterDir().getAbsolutePath();
					VidcutResultSheet fragment = new VidcutResultSheet();
					Bundle args = new Bundle();
					args.putString(ActivityUtils.ARG_PATH, parentPath);
					fragment.setArguments(args);
					fragment.show(fm, "playlistfrag");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Binding starts from two places, mode 683 conversion in loadFromFile and a save in startSave;
	 * editMode tells which one to continue.
	 */
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {

		try {
			cmdService = ((CmdService.LocalBinder) service).getService();
			cmdService.setListener(new ProgressListener(this));

			if (editMode == 683)
				processInBackground();
			else
				startSave();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * durationSec is the output length: end minus start when keeping, otherwise the full length
	 * minus the removed part. For a 200 s file with grips at 30 s and 50 s, MODE_KEEP gives 20 and
	 * cutting out gives 180.
	 */
	public final void processToFile(String outPath) {
		try {
			startSeconds = mWaveformView.pixelsToSeconds(mStartPos);
			endSeconds = mWaveformView.pixelsToSeconds(mEndPos);
			if (editMode == FileSaveDialog.MODE_KEEP) {
				durationSec = (int) (endSeconds - startSeconds);
			} else {
				durationSec = (int) (mWaveformView.pixelsToSeconds(maxPos) - (endSeconds - startSeconds));
			}

			ArrayList<String> commands = new ArrayList<String>();
			commands.add(mFile.getPath());

			cmdService.processCmd(commands, outPath, buildFfmpegFilter(), durationSec);

			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
			adHelper.showInterstitial();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until audioName is set. MODE_CUT_OUT always encodes an .mp3 through the service.
	 * Other modes copy frames with AudioCutTask and keep the source extension.
	 */
	public final void startSave() {
		try {
			if (audioName == null)
				return;

			if (editMode == FileSaveDialog.MODE_CUT_OUT) {
				if (cmdService != null) {
					// While a command is already running, the user only sees the progress dialog
					// and no second command starts.
					if (cmdService.getIsProcessRunning()) {
						showProgressDialog();
					} else {
						// The output name is audioName, an underscore, the ringtone label and
						// .mp3, made unique inside mAppDir by FileUtils.createUniqueFile.
						File file = FileUtils.createUniqueFile(mAppDir, audioName, "_" + AudioEditor.this.getString(R.string.ringtone) + outputExtension);
						processToFile(file.getAbsolutePath());
					}
				} else {
					ServiceUtils.bindToService(this, this);
				}
			} else {
				File file = FileUtils.createUniqueFile(mAppDir, audioName, "_" + AudioEditor.this.getString(R.string.ringtone) + mExtension);
				String outPath = file.getAbsolutePath();
				// An earlier copy task whose state is not 3 is flagged cancelled; its
				// doInBackground and onPostExecute check that flag and stop.
				if (mSaveSoundFileTask != null && mSaveSoundFileTask.state != 3)
					mSaveSoundFileTask.cancelled = true;
				mSaveSoundFileTask = new AudioCutTask(outPath);
				mSaveSoundFileTask.execute((Object[]) null);

				adHelper.showInterstitial();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts mFile into tempFile for mode 683. The duration is read in milliseconds and cut to
	 * whole seconds, so "215340" gives 215. If reading throws, 600 is used instead; if the source
	 * cannot be opened, the method stops with a failure toast.
	 */
	public final void processInBackground() {
		if (cmdService != null && CmdService.isServiceRunning) {
			showProgressDialog();
		} else {

			try {

				FFmpegMeta metaData = new FFmpegMeta();
				if (metaData.setDataSource(AudioEditor.this, Uri.fromFile(mFile))) {
					String duration = metaData.extractMeta("duration");
					metaData.release();
					durationSec = Integer.parseInt(duration) / 1000;
				} else {
					metaData.release();
					Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				durationSec = 600;
			}

			ArrayList<String> commands = new ArrayList<String>();
			commands.add(mFile.getPath());

			cmdService.processCmd(commands, tempFile.getAbsolutePath(), buildFfmpegFilter(), durationSec);

			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the ffmpeg argument text for editMode. MODE_CUT_OUT joins 0..start with end..full,
	 * MODE_KEEP trims start..end, 683 uses one fixed string, and any other mode gets an empty
	 * string.
	 */
	public final String buildFfmpegFilter() {
		String filter;
		if (editMode == FileSaveDialog.MODE_CUT_OUT) {
			// Grip pixels become seconds rounded by ActivityUtils.roundSeconds; fullDuration is
			// the end of the whole file.
			double startTime = ActivityUtils.roundSeconds(mWaveformView.pixelsToSeconds(mStartPos));
			double endTime = ActivityUtils.roundSeconds(mWaveformView.pixelsToSeconds(mEndPos));
			double fullDuration = ActivityUtils.roundSeconds(mWaveformView.pixelsToSeconds(maxPos));

			String filterPart1 = DurationFormatter.lookup("LWZpbHRlcl9jb21wbGV4IGFldmFsc3JjPTB8MDpkPQ%3D%3D%0A");
			String filterPart2 = DurationFormatter.lookup("W3NpbGVuY2VdO1swOmFdYXRyaW09c3RhcnQ9%0A");
			String filterPart3 = DurationFormatter.lookup("W3NpbGVuY2UyXTtbc2lsZW5jZV1bYWFdW2FiXVtzaWxlbmNlMl1jb25jYXQ9bj00OnY9MDphPTEs%0Adm9sdW1lPQ%3D%3D%0A");
			String codecOption;

			// outputExtension is fixed to .mp3, so this switch always takes its first case.
			switch (this.outputExtension.toLowerCase()) {
				case ".mp3":
					codecOption = DurationFormatter.lookup("W291dF0gLW1hcCBbb3V0XSAtdm4gLWNvZGVjOmEgbGlibXAzbGFtZSA%3D%0A");
					break;
				case ".aac":
					codecOption = "[out] -map [out] -vn -c:a aac ";
					break;
				case ".flac":
					codecOption = "[out] -map [out] -vn -c:a flac ";
					break;
				case ".wav":
					codecOption = "[out] -map [out] -vn -c:a wav ";
					break;
				default:
					codecOption = null;
					break;
			}
			// The fade-out starts fadeOutMs before the end of the file.
			double fadeEntryPoint = fullDuration - this.fadeOutMs;

			if (this.bitrateOption == null)
				this.bitrateOption = "-b:a " + this.defaultBitrate + "k";

			final double dVol = this.volumePercent / 100.0;
			// US symbols give a dot as the decimal mark in every locale, and "###.##" drops
			// trailing zeros, so 1.0 prints as "1" and 1.5 as "1.5".
			final NumberFormat numFormat = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));

			// Joins the part before the start grip and the part after the end grip, each trimmed
			// with atrim and faded, then adds the volume, codec and bitrate options.
			filter = filterPart1 + "0" + filterPart2 + "0.0:end=" + startTime +
					",afade=in:st=0.0:d=" + this.fadeInMs +
					"[aa];[0:a]atrim=start=" + endTime + ":end=" + fullDuration +
					",afade=out:st=" + fadeEntryPoint + ":d=" + this.fadeOutMs +
					DurationFormatter.lookup("W2FiXTthZXZhbHNyYz0wfDA6ZD0%3D%0A") + "0" + filterPart3 +
					numFormat.format(dVol) + codecOption + this.bitrateOption;

		} else {
			if (editMode == FileSaveDialog.MODE_KEEP) {

				// Times come from formatSeconds with two decimals, and are empty while the
				// waveform is not initialized.
				String startTime = mWaveformView != null && mWaveformView.initialized ? formatSeconds(mWaveformView.pixelsToSeconds(mStartPos)) : "";
				String endTime = mWaveformView != null && mWaveformView.initialized ? formatSeconds(mWaveformView.pixelsToSeconds(mEndPos)) : "";

				String fadeEntryPoint = formatSeconds(mWaveformView.pixelsToSeconds(mEndPos) - this.fadeOutMs);

				if (bitrateOption == null)
					bitrateOption = "-b:a " + this.defaultBitrate + "k";

				double dVol = volumePercent / 100.0;

				NumberFormat numFormat = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));

				String filterPart1 = DurationFormatter.lookup("LWZpbHRlcl9jb21wbGV4IGFldmFsc3JjPTB8MDpkPQ%3D%3D%0A");
				String filterPart2 = DurationFormatter.lookup("W3NpbGVuY2VdO1swOmFdYXRyaW09c3RhcnQ9%0A");
				String filterPart3 = DurationFormatter.lookup("W3NpbGVuY2UyXTtbc2lsZW5jZV1bYTBdW3NpbGVuY2UyXWNvbmNhdD1uPTM6dj0wOmE9MSx2b2x1%0AbWU9%0A");
				String codecOption;

				switch (outputExtension.toLowerCase()) {
					case ".mp3":
						codecOption = DurationFormatter.lookup("W291dF0gLW1hcCBbb3V0XSAtdm4gLWNvZGVjOmEgbGlibXAzbGFtZSA%3D%0A");
						break;
					case ".aac":
						codecOption = "[out] -map [out] -vn -c:a aac ";
						break;
					case ".flac":
						codecOption = "[out] -map [out] -vn -c:a flac ";
						break;
					case ".wav":
						codecOption = "[out] -map [out] -vn -c:a wav ";
						break;
					default:
						codecOption = null;
						break;
				}

				// One atrim runs from start to end, with a fade-in at the start and a fade-out
				// before the end, followed by volume, codec and bitrate.
				filter = filterPart1 + "0" + filterPart2 + startTime + ":end=" + endTime +
						",afade=in:st=" + startTime + ":d=" + this.fadeInMs +
						",afade=out:st=" + fadeEntryPoint + ":d=" + this.fadeOutMs +
						"[a0];aevalsrc=0|0:d=0" + filterPart3 + numFormat.format(dVol) + codecOption + bitrateOption;
			} else {
				// Mode 683 conversion uses one fixed argument string; any other mode gets none.
				filter = editMode == 683 ? DurationFormatter.lookup("LW1hcCAwOmE6MCAtYjphIDMyMGs%3D%0A") : "";
			}
		}

		return filter;
	}

	/**
	 * Hide closes the editor and leaves the command running in the service; Stop asks the service
	 * to stop the command and keeps the editor open.
	 */
	public final void showProgressDialog() {
		Toast.makeText(this, getString(R.string.operation_progrs), Toast.LENGTH_LONG).show();


		AlertDialog.Builder alertRecDialog = new AlertDialog.Builder(this);
		alertRecDialog.setTitle(getString(R.string.operation_progrs));
		alertRecDialog.setPositiveButton(R.string.hide,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		alertRecDialog.setNegativeButton(R.string.stop_opern,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (cmdService != null) {
							cmdService.stop();
						}
					}
				});
		alertRecDialog.create().show();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		cmdService = null;

	}

	/**
	 * Keeps a pixel position inside 0..maxPos: with maxPos 900, -5 gives 0 and 950 gives 900.
	 */
	public final int clampToDuration(int position) {
		if (position < 0) {
			return 0;
		} else if (position > maxPos) {
			return maxPos;
		}
		return position;
	}

	/**
	 * zoomLevel runs from 0 to numZoomLevels - 1. Zooming in lowers it, so the zoom-in button
	 * turns off at level 0.
	 */
	public final void updateZoomButtons() {
		zoomInButton.setEnabled(mWaveformView.zoomLevel > 0);
		zoomOutButton.setEnabled(mWaveformView.zoomLevel < mWaveformView.numZoomLevels - 1);
	}

	/**
	 * Pixels to "HH:mm:ss.SSS" in UTC, so the device time zone adds no hours, and a zero hour is
	 * dropped. 75.3 s gives "00:01:15.300" and then "01:15.300". The result is empty until the
	 * waveform is initialized.
	 */
	public final String formatTime(int pixels) {
		String result = "";
		if (mWaveformView != null && mWaveformView.initialized) {
			long millis = mWaveformView.pixelsToMillisecs(pixels);
			try {
				Date date = new Date(millis);
				DateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String formatted = format.format(date);
				// drop a leading zero hour
				result = formatted.length() > 7 && formatted.startsWith("00:") ? formatted.substring(3) : formatted;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Seconds as text with two decimals, rounded half up: 12.346 gives 34.6 + 0.5, so "12.35", and
	 * 7.05 gives "7.05". When rounding reaches 100, one second is carried, so 3.996 gives "4.00".
	 */
	public static String formatSeconds(double totalSeconds) {

		int seconds = (int) totalSeconds;
		int hundredths = (int) (100 * (totalSeconds - seconds) + 0.5);
		if (hundredths >= 100) {
			seconds++;
			hundredths -= 100;
			if (hundredths < 10) {
				hundredths *= 10;
			}
		}
		String string = "";
		if (hundredths < 10)
			string = seconds + ".0" + hundredths;
		else
			string = seconds + "." + hundredths;

		return string;
	}

	/**
	 * Copies the frames between the markers out of mSoundFile into filePath, then decodes the
	 * written file again with a callback that never stops. An exception is handed to
	 * onPostExecute, which then reports the failure instead of the new file.
	 */
	public final class AudioCutTask extends BackgroundTask {

		public final String filePath;

		public AudioCutTask(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public Object doInBackground(Object... params) {

			// A cancelled task returns before it writes anything.
			if (cancelled)
				return null;

			File outFile = new File(filePath);
			try {

				double startTime = mWaveformView.pixelsToSeconds(mStartPos);

				double endTime = mWaveformView.pixelsToSeconds(mEndPos);
				// Pixels go to seconds and then to frames; numFrames is the end frame minus the
				// start frame, so equal grips copy 0 frames.
				int startFrame = mWaveformView.secondsToFrames(startTime);
				int endFrame = mWaveformView.secondsToFrames(endTime);

				int numFrames = endFrame - startFrame;

				mSoundFile.writeFile(startFrame, numFrames, outFile);

				AlwaysContinueCallback progressListener = new AlwaysContinueCallback();
				// The flag is checked again after the write. The file is then decoded once more
				// and the result is dropped, so a decode that throws becomes the returned failure.
				if (cancelled)
					return null;
				SoundFile.create(filePath, progressListener);

			} catch (Exception e) {
				// The exception is returned, not thrown, so onPostExecute can tell failure from
				// success by a non-null result.
				return e;
			}

			return null;
		}

		@Override
		public void onPreExecute() {

			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPostExecute(Object result) {
			try {
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}
				// The progress text is hidden first, so a cancelled or failed task still clears
				// it.
				if (cancelled)
					return;
				if (result != null) {
					Toast.makeText(AudioEditor.this, R.string.failed, Toast.LENGTH_SHORT).show();
					return;
				}

				// The new file goes to app.actions.MediaUtils.scanFile. Posting "ffmpeg_excte"
				// then lets onMessageEvent treat the finished copy as a finished save and open the
				// result sheet.
				app.actions.MediaUtils.scanFile(getApplicationContext(), new File(filePath));
				EventBus.getDefault().post("ffmpeg_excte");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Called on the main thread for String events. Only "ffmpeg_excte" is acted on, so the
	 * "filedel" this method posts later is ignored here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String message) {

		if (isFinishing()) {
			return;
		}
		// In mode 683 this marks the end of conversion: the mode becomes MODE_KEEP and tempFile is
		// loaded 500 ms later. Otherwise a save finished: the result sheet opens after 500 ms,
		// "filedel" follows after 1 s, and the progress text is hidden.
		if (message != null && message.equals("ffmpeg_excte")) {

			try {
				if (isFinishing()) {
					return;
				}

				if (editMode == 683) {

					// Switching to MODE_KEEP before the reload makes the next "ffmpeg_excte" count
					// as a save, and playback and saving of the converted copy then follow keep
					// rules.
					editMode = FileSaveDialog.MODE_KEEP;

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								mFile = tempFile;
								mFilename = mFile.getAbsolutePath();

								// The converted file replaces the source: a temp name such as
								// "temp123.mp3" becomes the title "temp123".
								title = tempFile.getName().replace(".mp3", "");

								loadFromFile();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 500);
				} else {

					if (mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								try {
									FragmentManager fm = getSupportFragmentManager();
									String parentPath = AppDirectories.getAudioCutterDir().getAbsolutePath();
									VidcutResultSheet fragment = new VidcutResultSheet();
									Bundle args = new Bundle();
									args.putString(ActivityUtils.ARG_PATH, parentPath);
									fragment.setArguments(args);
									fragment.show(fm, "playlistfrag");

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}, 500);

					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}
							EventBus.getDefault().post("filedel");
						}
					}, 1000);
					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts as a toggle and does nothing until the player is prepared. In MODE_KEEP, play runs from
	 * seek to the next boundary: to the start marker when before it, to the file end when past the
	 * end marker, otherwise to the end marker. Other modes treat the markers as the range to skip
	 * and only use seek as the start point.
	 */
	public final synchronized void startPlaying(int seek) {

		// A call made while already playing stops playback instead, which is how the play button
		// pauses.
		if (mIsPlaying) {
			stopPlaying();
			return;
		}

		if (mMediaPlayer == null) {
			return;
		}
		try {
			if (editMode == FileSaveDialog.MODE_KEEP) {
				mPlayStartMsec = mWaveformView.pixelsToMillisecs(seek);
				// MODE_KEEP example with grips at 100 and 400 px: a seek to 50 plays from 50 to
				// 100, a seek to 250 plays from 250 to 400, and a seek to 500 plays to the end of
				// the file.
				if (seek < mStartPos) {
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
				} else if (seek > mEndPos) {
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(maxPos);
				} else {
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
				}
			} else {
				mPlayStartMsec = mWaveformView.pixelsToMillisecs(mStartPos);
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
			}
			int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
			int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
			mSoundFile.getSeekableFrameOffset(startFrame);
			mSoundFile.getSeekableFrameOffset(endFrame);
			// When the file ends, stopPlaying resets the playing flag and the icon.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public synchronized void onCompletion(MediaPlayer arg0) {
					stopPlaying();
				}
			});

			mIsPlaying = true;

			// In other modes, playback starts at seek itself and updateDisplay skips the marked
			// range.
			if (editMode == FileSaveDialog.MODE_KEEP)
				mMediaPlayer.seekTo(mPlayStartMsec);
			else
				mMediaPlayer.seekTo(mWaveformView.pixelsToMillisecs(seek));

			mMediaPlayer.start();
			updateDisplay();
			updatePlayIcon();

		} catch (Exception e) {
			getResources().getText(R.string.failed);
		}
	}

	public final synchronized void stopPlaying() {
		// pause, not stop, keeps the player prepared, so startPlaying can seek and start it again.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// The waveform's playbackPos is reset to -1; updateDisplay sets it again only while
		// playing.
		mWaveformView.playbackPos = -1;

		mIsPlaying = false;

		updatePlayIcon();
	}

	public final void updatePlayIcon() {

		if (mIsPlaying) {
			playButton.setImageResource(R.drawable.icon_pause);
		} else {
			playButton.setImageResource(R.drawable.icon_play);
		}
	}

	/**
	 * Called from touch callbacks, zoom, playback and each waveform draw. It advances playback and
	 * scroll state by one step, then pushes the positions into the view and lays out the grips
	 * again. It shares the instance lock with startPlaying and stopPlaying, which call into it and
	 * back.
	 */
	public final synchronized void updateDisplay() {
		try {
			if (mIsPlaying) {
				int now = mMediaPlayer.getCurrentPosition();

				double zoomFactor = mWaveformView.zoomFactors[mWaveformView.zoomLevel];
				// Milliseconds to pixels: ms times sampleRate times zoom, divided by
				// samplesPerFrame times 1000, then rounded. At 10000 ms, 44100 Hz, zoom 1 and 1152
				// samples per frame, 382.8 + 0.5 gives 383.
				int leftDistance = (int) (now * 1.0 * mWaveformView.sampleRate * zoomFactor / (mWaveformView.samplesPerFrame * 1000.0) + 0.5);
				mWaveformView.playbackPos = leftDistance;

				// Aims the scroll so the playback position sits in the middle of the view, since
				// markerWidth holds the view width.
				clampScrollOffset(leftDistance - markerWidth / 2);
				if (editMode == FileSaveDialog.MODE_KEEP) {
					// MODE_KEEP stops once playback reaches the end of its window.
					if (now >= mPlayEndMsec) {
						stopPlaying();
					}
				} else if (editMode == FileSaveDialog.MODE_CUT_OUT) {

					// skip over the part that is cut out
					if (now >= mPlayStartMsec && now < mPlayEndMsec) {
						if (mMediaPlayer != null && mMediaPlayer.isPlaying())
							mMediaPlayer.seekTo(mPlayEndMsec);
					}
				}
			}
			if (!scrollLocked) {
				if (scrollVelocity != 0) {
					// fling: move by the decaying velocity
					int v = scrollVelocity / 30;
					if (scrollVelocity > 80) {
						scrollVelocity -= 80;
					} else if (scrollVelocity < -80) {
						scrollVelocity += 80;
					} else {
						scrollVelocity = 0;
					}
					scrollOffset += v;

					// The fling stops at either end: scrollOffset stays between 0 and maxPos minus
					// half the view width.
					if ((scrollOffset + markerWidth / 2) > maxPos) {
						scrollOffset = maxPos - markerWidth / 2;
						scrollVelocity = 0;
					}
					if (scrollOffset < 0) {
						scrollOffset = 0;
						scrollVelocity = 0;
					}
					targetScrollOffset = scrollOffset;
				} else {
					// ease towards the target offset
					int delta = targetScrollOffset - scrollOffset;
					if (delta > 10)
						delta = delta / 10;
					else if (delta > 0)
						delta = 1;
					else if (delta < -10)
						delta = delta / 10;
					else if (delta < 0)
						delta = -1;
					else
						delta = 0;
					scrollOffset += delta;
				}
			}

			int offsetX = scrollOffset;

			mWaveformView.selectionStart = mStartPos;
			mWaveformView.selectionEnd = mEndPos;
			mWaveformView.offset = offsetX;
			mWaveformView.invalidate();

			// The start grip is drawn startMarkerWidth to the left of its position. Once it
			// scrolls fully past the left edge, it is hidden and pinned at x 0.
			int startScreenX = mStartPos - offsetX - startMarkerWidth;

			if (startScreenX + mStartMarker.getWidth() >= 0) {
				if (!mStartMarkerVisible) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mStartMarkerVisible = true;
							mStartMarker.setVisibility(View.VISIBLE);
						}
					}, 50);
				}
			} else {
				if (mStartMarkerVisible) {
					mStartMarker.setVisibility(View.INVISIBLE);
					mStartMarkerVisible = false;
				}
				startScreenX = 0;
			}

			// The end grip's left edge sits its width minus endMarkerWidth to the left of its
			// position, so with equal widths it starts at the position. It follows the same hide
			// rule as the start grip.
			int endScreenX = mEndPos - offsetX - mEndMarker.getWidth() + endMarkerWidth;
			if (endScreenX + mEndMarker.getWidth() >= 0) {
				if (!mEndMarkerVisible) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mEndMarkerVisible = true;
							mEndMarker.setVisibility(View.VISIBLE);
						}
					}, 50);
				}
			} else {
				if (mEndMarkerVisible) {
					mEndMarker.setVisibility(View.INVISIBLE);
					mEndMarkerVisible = false;
				}
				endScreenX = 0;
			}

			RelativeLayout.LayoutParams markerLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			markerLayoutParams.setMargins(
					startScreenX,
					markerTopMargin,
					Integer.MIN_VALUE,
					Integer.MIN_VALUE);
			mStartMarker.setLayoutParams(markerLayoutParams);

			RelativeLayout.LayoutParams markerLayoutParams2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The end grip sits at the bottom of the waveform, markerBottomMargin above its edge,
			// while the start grip sits markerTopMargin below the top.
			markerLayoutParams2.setMargins(
					endScreenX,
					mWaveformView.getMeasuredHeight() - mEndMarker.getHeight() - markerBottomMargin,
					Integer.MIN_VALUE,
					Integer.MIN_VALUE);
			mEndMarker.setLayoutParams(markerLayoutParams2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets only the target; updateDisplay then eases scrollOffset toward it. Ignored while
	 * scrollLocked. With maxPos 1000 and a 600 px view, 900 is lowered to 700, and a negative
	 * value becomes 0.
	 */
	public final void clampScrollOffset(int offset) {
		if (scrollLocked)
			return;
		targetScrollOffset = offset;

		if ((offset + markerWidth / 2) > maxPos) {
			targetScrollOffset = maxPos - markerWidth / 2;
		}
		if (targetScrollOffset < 0) {
			targetScrollOffset = 0;
		}
	}

	/**
	 * Runs at start-up and on each configuration change, and replaces every view and listener. An
	 * mSoundFile that is already decoded is handed to the new waveform, so no new decode is
	 * needed.
	 */
	public final void setupViews() {
		try {
			setContentView(R.layout.activity_mp3cutter);
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setElevation(0);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mDensity = metrics.density;

			// Grip offsets and margins are dp values scaled by density: at density 2 the offsets
			// are 92 and 96 px.
			startMarkerWidth = (int) (46 * mDensity);
			endMarkerWidth = (int) (48 * mDensity);

			markerTopMargin = (int) (10 * mDensity);
			markerBottomMargin = (int) (15 * mDensity);

			playButton = findViewById(R.id.play_imgbtn);
			playButton.setOnClickListener(playListener);

			ImageButton rewindButton = findViewById(R.id.rew_imgbtn);
			rewindButton.setOnClickListener(rewindListener);

			ImageButton fastForwardButton = findViewById(R.id.ffwd_imgbtn);
			fastForwardButton.setOnClickListener(fastForwardListener);

			zoomInButton = findViewById(R.id.zoom_in);
			zoomInButton.setOnClickListener(zoomInListener);
			zoomOutButton = findViewById(R.id.zoom_out);
			zoomOutButton.setOnClickListener(zoomOutListener);

			progressView = findViewById(R.id.txt_save_progress);
			ImageButton saveButton = findViewById(R.id.save_imgbtn);
			saveButton.setOnClickListener(saveListener);
			updatePlayIcon();

			mWaveformView = findViewById(R.id.waveform);
			mWaveformView.listener = this;

			infoText = findViewById(R.id.info);
			infoText.setText(infoString);

			maxPos = 0;
			startPos = -1;
			endPos = -1;

			if (mSoundFile != null) {
				mWaveformView.setSoundFile(mSoundFile);
				mWaveformView.setDensity(mDensity);
				maxPos = mWaveformView.maxPos();
			}

			mStartMarker = findViewById(R.id.startmarker);
			mStartMarker.listener = this;
			mStartMarker.setFocusable(true);
			mStartMarker.setFocusableInTouchMode(true);
			mStartMarkerVisible = true;

			mEndMarker = findViewById(R.id.endmarker);
			mEndMarker.listener = this;
			mEndMarker.setFocusable(true);
			mEndMarker.setFocusableInTouchMode(true);
			mEndMarkerVisible = true;

			updateDisplay();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Sorry ...Something went wrong please restart Application!!", Toast.LENGTH_LONG).show();
		}
		adHelper.loadPreferredAd();
	}

	@Override
	public final void onWaveformTouchStart(float x) {
		// Records the finger position and the scroll offset so that moves are relative, and stops
		// any fling.
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = scrollOffset;
		scrollVelocity = 0;
		touchStartTime = System.currentTimeMillis();
	}

	/** Dragging the waveform scrolls it with the finger. */
	@Override
	public final void onWaveformTouchMove(float x) {
		// Moving the finger 50 px to the left raises the offset by 50. The offset is clamped to
		// 0..maxPos, and the target follows it so no easing starts.
		scrollOffset = clampToDuration((int) (mTouchInitialOffset + (mTouchStart - x)));
		targetScrollOffset = scrollOffset;
		updateDisplay();
	}

	/** A short tap seeks there while playing, and otherwise plays from there. */
	@Override
	public final void onWaveformTouchEnd() {
		mTouchDragging = false;
		targetScrollOffset = scrollOffset;
		// A touch shorter than 300 ms counts as a tap. The tapped pixel is finger x plus the
		// scroll offset, so x 120 at offset 400 is pixel 520.
		if (System.currentTimeMillis() - touchStartTime < 300) {
			int tapped = (int) (mTouchStart + scrollOffset);
			if (mIsPlaying && mMediaPlayer != null) {
				mMediaPlayer.seekTo(mWaveformView.pixelsToMillisecs(tapped));
			} else {
				startPlaying(tapped);
			}
		}
	}

	/** A fling keeps scrolling with a velocity that updateDisplay lets run down. */
	@Override
	public final void onWaveformFling(float velocityX) {
		mTouchDragging = false;
		targetScrollOffset = scrollOffset;
		// The velocity is negated, so a leftward fling scrolls forward through the file.
		scrollVelocity = (int) -velocityX;
		updateDisplay();
	}

	/** markerWidth is the waveform's width; the display keeps moving while it scrolls or plays. */
	@Override
	public final void onWaveformDraw() {
		markerWidth = mWaveformView.getMeasuredWidth();
		// updateDisplay invalidates the waveform again, so posting it here keeps redrawing while
		// playing, flinging or easing, and stops once all three are idle.
		if (mIsPlaying || scrollVelocity != 0 || targetScrollOffset != scrollOffset) {
			mHandler.post(this::updateDisplay);
		}
	}

	@Override
	public final void onMarkerTouchStart(MarkerGripView marker, float x) {
		mTouchDragging = true;
		mTouchStart = x;
		// Both ends are saved so that a move applies the drag distance to where the grip started.
		touchInitialStartPos = mStartPos;
		touchInitialEndPos = mEndPos;
	}

	/** Dragging a marker moves its end of the selection; the start stays before the end. */
	@Override
	public final void onMarkerTouchMove(MarkerGripView marker, float x) {
		int delta = (int) (x - mTouchStart);
		if (marker == mStartMarker) {
			// With start 100, end 300 and a drag of +250, the start becomes min(350, 300) = 300.
			mStartPos = Math.min(clampToDuration(touchInitialStartPos + delta), mEndPos);
		} else {
			mEndPos = Math.max(clampToDuration(touchInitialEndPos + delta), mStartPos);
		}
		updateDisplay();
	}

	@Override
	public final void onMarkerTouchEnd(MarkerGripView marker) {
		mTouchDragging = false;
		updateDisplay();
	}

	@Override
	public final void onMarkerNudge(MarkerGripView marker, int pixels) {
		// A nudge reuses the drag path with a zero origin, so pixels is the distance moved: -1
		// moves the grip one pixel left, within the same limits as a drag.
		touchInitialStartPos = mStartPos;
		touchInitialEndPos = mEndPos;
		mTouchStart = 0;
		onMarkerTouchMove(marker, pixels);
	}

	/**
	 * Sets the scroll target so the grip sits in the middle of the view, then redraws 100 ms
	 * later; the easing in updateDisplay does the actual movement.
	 */
	public final void centerOnMarker(MarkerGripView marker) {
		mTouchDragging = false;

		if (marker == mStartMarker) {
			clampScrollOffset(mStartPos - markerWidth / 2);
		} else {
			clampScrollOffset(mEndPos - markerWidth / 2);
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				updateDisplay();
			}
		};
		mHandler.postDelayed(runnable, 100);
	}


	@Override
	public final void onDestroy() {
		try {

			// Clearing mActive makes the decode listener return false and stops the post-decode
			// step from showing a result.
			mActive = false;

			// Only a mode 683 conversion is stopped here; a save started from this screen keeps
			// running in the service.
			if (editMode == 683) {


				if (cmdService != null && cmdService.getIsProcessRunning())
					cmdService.stop();
			}


			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
			// Deleting tempFile also removes the copy converted in mode 683.
			if (AudioEditor.tempFile != null && AudioEditor.tempFile.exists())
				AudioEditor.tempFile.delete();

			super.onDestroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
