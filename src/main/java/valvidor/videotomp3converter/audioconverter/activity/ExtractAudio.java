/*
 * Lets the user preview a chosen video and convert its audio track to MP3 or AAC through a bound
 * conversion service. onCreate binds the service, plays the video, and wires radio groups, a
 * bitrate spinner and a quality seek bar. These controls write the audio_format, audio_encoding,
 * audio_bitrate and audio_quality fields and switch which option layouts are visible. The extract
 * button passes those fields and a derived output name to the service and starts a timer that
 * advances the progress bar. A receiver, registered only while resumed, reacts to the finish
 * broadcast by fetching the output path, scanning it into the media store and opening
 * ShowDialogueActivity.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.ui2.SpinnerItem;
import app.ui2.SpinnerItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.model.VideoPlayerState;
import valvidor.videotomp3converter.audioconverter.service.JithinUtils;
import valvidor.videotomp3converter.audioconverter.service.VideoToAudioInterface;
import valvidor.videotomp3converter.audioconverter.util.FileUtils;

public class ExtractAudio extends AppCompatActivity implements ServiceConnection {
    /**
     * Action string the receiver filters on; a broadcast carrying this action is treated as the
     * end of a conversion.
     */
    public static final String mBroadcastStringAction = "test_broadcast";
    protected final int LOADING_DIALOG = 1;
    protected final int MESSAGE_DIALOG = 2;
    protected final int VALIDATION_DIALOG = 3;
    protected final int MP3_DIALOG = 4;
    protected final int AAC_DIALOG = 5;
    public static final int progress_bar_type = 0;
    ProgressBar progressBar;
    private IntentFilter mIntentFilter;
    private Button extract;
    private SeekBar seekBar;
    private TextView qualityText;
    /**
     * Output path built by extractAudio from the input name and the chosen options, then passed to
     * the service.
     */
    private String outputFile;
    private VideoView videoView;
    /**
     * Length of the video in milliseconds, read from the file's metadata in onCreate and used both
     * for the progress timer and as an argument to the service.
     */
    private int  video_duration;
    private LinearLayout encodingbBtRateLayout, qualityLayout, bitrateLayout, progressLayout;
    /**
     * Defaults match the initial UI: the first spinner entry gives "320k", and mp3 with vbr is the
     * starting format and encoding.
     */
    private String audio_bitrate = "320k";
    private String audio_format = "mp3";
    private String audio_encoding = "vbr";
    private int audio_quality = 0;
    /**
     * Holds the file name and playback position; it survives a configuration change through
     * getLastNonConfigurationInstance and survives pause and resume through onPause and onResume.
     */
    private VideoPlayerState videoPlayerState = new VideoPlayerState();
    private RadioGroup mode, format, encoding;
    private Toolbar mToolbar;
    TelephonyManager mgr;
    int id = 1;
    private boolean isFfmpegUsedOnce = false;
    /**
     * Token returned by JithinUtils.bindToService; onDestroy hands it back to unbindFromService.
     */
    private JithinUtils.ServiceToken mToken;
    /**
     * Remote interface of the conversion service; it stays null until onServiceConnected runs and
     * is set back to null on disconnect, so callers check it first.
     */
    private VideoToAudioInterface mService;
    private CountDownTimer timer;
    /**
     * Pauses playback when the phone starts ringing; it is registered in onCreate and removed in
     * onDestroy with LISTEN_NONE.
     */
    PhoneStateListener   phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if(state == TelephonyManager.CALL_STATE_RINGING) {
                if(videoView.isPlaying()) {
                    videoView.pause();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The telephony service may be absent, so registering and removing the listener are both
        // guarded by a null check.
        mgr  =       (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if(mgr!=null) {
            mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The service is bound before the views are looked up. Connection callbacks come later on
        // the main thread, after onCreate returns, so onServiceConnected can still use the extract
        // button.
        mToken = JithinUtils.bindToService(this, this);
        this.setContentView(R.layout.extract_audio);
        mToolbar = findViewById(R.id.toolbar);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        Object lastState = getLastNonConfigurationInstance();

        // A retained state means a configuration change recreated the activity, so the previous
        // file name and position are reused. Otherwise the name comes from the "videofilename"
        // extra, which the launching intent must supply.
        if (lastState != null) {
            videoPlayerState = (VideoPlayerState) lastState;
        } else {
            Bundle extras = getIntent().getExtras();
            videoPlayerState.setFilename(extras.getString("videofilename"));

        }

        videoView = findViewById(R.id.VideoView);
        // Sizes the player to a 16:9 frame at full screen width. For a 1080-pixel width: 1080 / 16
        // = 67.5, times 9 = 607.5, cast to 607 pixels high.
        double d = getScreenDimen("width");
        double temp = d / 16;
        temp = temp * 9;
        int height = (int) temp;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) d, height);

        videoView.setLayoutParams(params);
        videoView.setVideoPath(videoPlayerState.getFilename());
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.start();
        Spinner spinner = findViewById(R.id.bitrate_spinner);

        List<SpinnerItem> list = new ArrayList<SpinnerItem>(7);
        list.add(new SpinnerItem("320 kbps"));
        list.add(new SpinnerItem("256 kbps"));
        list.add(new SpinnerItem("192 kbps"));
        list.add(new SpinnerItem("128 kbps"));
        list.add(new SpinnerItem("96 kbps"));
        list.add(new SpinnerItem("64 kbps"));
        list.add(new SpinnerItem("32 kbps"));

        SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(this, list);
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                SpinnerItem item = (SpinnerItem) a.getItemAtPosition(position);
                String name = item.label;

                // Drops the " kbps" suffix and appends "k". For "320 kbps" the last space is at
                // index 3, so the result is "320" + "k" = "320k".
                audio_bitrate = name.substring(0, name.lastIndexOf(" "));
                audio_bitrate += "k";
                Log.e("bit rate", audio_bitrate);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        encodingbBtRateLayout = findViewById(R.id.encoding_bitrate_layout);
        encodingbBtRateLayout.setVisibility(View.GONE);

        qualityLayout = findViewById(R.id.qulaity_layout);
        bitrateLayout = findViewById(R.id.bitrate_layout);
        progressLayout = findViewById(R.id.progress_layout);
        progressBar = findViewById(R.id.ex_progress);
        progressLayout.setVisibility(View.GONE);


        mode = findViewById(R.id.mode_);
        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing advanced mode checks the vbr button, which fires the encoding listener
                // and shows the quality layout while hiding the fixed bitrate one. The encoding
                // and bitrate controls appear only when mp3 is the chosen format.
                if (checkedId == R.id.advanced) {
                    encoding.check(R.id.vbr);
                    if (format.getCheckedRadioButtonId() == R.id.mp3) {
                        qualityLayout.setVisibility(View.VISIBLE);
                        encodingbBtRateLayout.setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.advanced_mode),
                            Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.simple) {
                    // Simple mode always hides the encoding and bitrate controls. Quality stays
                    // visible only for mp3, because that value is used only in the mp3 vbr branch
                    // of extractAudio.
                    if (format.getCheckedRadioButtonId() == R.id.mp3) {
                        qualityLayout.setVisibility(View.VISIBLE);
                    } else {
                        qualityLayout.setVisibility(View.GONE);
                    }
                    encodingbBtRateLayout.setVisibility(View.GONE);

                    Toast.makeText(getApplicationContext(), getString(R.string.simple_mode),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        format = findViewById(R.id.format);
        format.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.mp3) {
                    audio_format = "mp3";

                    // Both the quality slider and the encoding and bitrate controls apply only to
                    // mp3, so AAC hides them. Switching back to mp3 shows the encoding controls
                    // again only outside simple mode.
                    if (mode.getCheckedRadioButtonId() != R.id.simple) {
                        encodingbBtRateLayout.setVisibility(View.VISIBLE);
                    }
                    qualityLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.aac) {
                    audio_format = "aac";

                    qualityLayout.setVisibility(View.GONE);
                    encodingbBtRateLayout.setVisibility(View.GONE);
                }

            }
        });

        encoding = findViewById(R.id.encoding);
        encoding.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // VBR is driven by the quality slider and CBR by the bitrate spinner, so exactly
                // one of the two layouts is shown.
                if (checkedId == R.id.vbr) {
                    audio_encoding = "vbr";

                    qualityLayout.setVisibility(View.VISIBLE);
                    bitrateLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.cbr) {
                    audio_encoding = "cbr";

                    qualityLayout.setVisibility(View.GONE);
                    bitrateLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        qualityText = findViewById(R.id.quality_text);
        qualityText.setText("Quality: " + audio_quality);

        seekBar = findViewById(R.id.quality_seekbar);
        // The slider runs from 0 to 9. setProgress is called before the listener is attached, so
        // the listener does not fire for this first value, and audio_quality and the label are set
        // by hand to match.
        seekBar.setMax(9);
        seekBar.setProgress(9);
        audio_quality=9;
        qualityText.setText("Quality: "+audio_quality);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        extract = findViewById(R.id.extract_button);
        extract.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                videoView.pause();
                extractAudio();
            }
        });


        // The player's duration is not ready yet while the video is still loading, so the value is
        // then replaced with the metadata duration.
        video_duration = videoView.getDuration();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPlayerState.getFilename());
        String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Splits the duration into hours, minutes and seconds. For "3725000" ms: 3725 s gives 1
        // hour, (3725 - 3600) / 60 = 2 minutes and 3725 - 3720 = 5 seconds. parseInt throws if the
        // metadata has no duration.
        video_duration = Integer.parseInt(dur);
        long time_in_sec = video_duration / 1000;
        long hours = time_in_sec / 3600;
        long minutes = (time_in_sec - hours * 3600) / 60;
        long seconds = time_in_sec - (hours * 3600 + minutes * 60);



        setSupportActionBar(mToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
// Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ab.setTitle(R.string.nav_item_extract_audio);
        int pid = Process.myPid();
        Log.e("pid", pid + "");

        // The filter must exist before onResume registers the receiver with it.
        initIntentFilter();
    }


    protected void extractAudio() {

        // quality stays 0 for AAC and for CBR, and the service receives it either way.
        isFfmpegUsedOnce = true;

        int quality = 0;

        String inputFileName = videoPlayerState.getFilename();

        // The suffix records the chosen settings. For example, mp3 with cbr at "320k" appends
        // "_320kbps.mp3", while AAC appends only ".aac".
        String out = FileUtils.getTargetFileName(inputFileName);
        if (audio_format.equals("aac")) {
            out += ".aac";
        } else if (audio_format.equals("mp3")) {
            switch (audio_encoding) {
                case "vbr":
                    // Inverts the slider so that 0 means best. A slider at 9 gives 0, which is
                    // "_high_quality"; at 5 it gives 4, "_medium_quality"; at 1 it gives 8,
                    // "_low_quality".
                    quality = 9 - audio_quality;
                    if (quality < 3)
                        out += "_high_quality";
                    else if (quality > 2 && quality < 7)
                        out += "_medium_quality";
                    else
                        out += "_low_quality";
                    break;

                case "cbr":
                    out = out + "_" + audio_bitrate + "bps";
                    break;
            }
            out = out + ".mp3";
        }

        outputFile = out;

        // With no connected service the output name is still stored, but no conversion starts and
        // the screen does not change.
        if (mService != null) {
            extract.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            // Rough progress estimate while the service converts
            int temp_duration = video_duration/4;
            // A quarter of the video length is split into 100 ticks, each raising the bar by one.
            // A 200000 ms video gives 50000 ms and a 500 ms tick, so about 100 steps take 50
            // seconds. The receiver sets 100 once the real finish arrives.
            long timer_tick = temp_duration/100;

            timer = new CountDownTimer(temp_duration, timer_tick) {

                int tick_num = 0;
                @Override
                public void onTick(long millisUntilFinished) {
                    tick_num++;
                    progressBar.setProgress(tick_num);
                }

                @Override
                public void onFinish() {
                }
            }.start();

            Log.e("ok","extracting");
            try {
                // The service receives every option plus the duration. Any exception is only
                // logged, so the button stays hidden and the progress layout stays visible.
                mService.start(inputFileName, outputFile, audio_format, audio_encoding, audio_bitrate, quality, video_duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Stores the raw slider value; extractAudio inverts it into the quality number sent to
            // the service.
            audio_quality = progress;
            qualityText.setText("Quality: " + audio_quality);
            Log.e("quality ", "" + audio_quality);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    @SuppressLint("NewApi")
    public int getScreenDimen(String dim) {

        int width, height;
        // Older releases read the size straight from the Display; newer ones fill a Point through
        // getSize.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        } else {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        // Any argument other than "width" returns the height.
        if (dim.equals("width"))
            return width;
        else
            return height;
    }


    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success and failure both arrive as the same action. The service's output path tells
            // them apart, and the string "try again" marks a failed conversion.
            if (intent != null && intent.getAction().equals(mBroadcastStringAction)) {
                progressBar.setProgress(100);
                Toast.makeText(ExtractAudio.this,getString(R.string.convetred_to_audio),Toast.LENGTH_SHORT).show();
                String pathfrombindedservice = null;
                try {
                    pathfrombindedservice = mService.getOutputPath();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (pathfrombindedservice != null) {
                    if (!"try again".equals(pathfrombindedservice)) {
                    // The new file is scanned so other apps can see it. The process id is passed
                    // on to the next screen along with the path, and this screen then closes.
                    ExtractAudio.scanMedia(ExtractAudio.this,new File(pathfrombindedservice));
                    int pid = Process.myPid();
                        Intent playIntent = new Intent(ExtractAudio.this,ShowDialogueActivity.class);
                        playIntent.putExtra("file_path",pathfrombindedservice);
                        playIntent.putExtra("pid",pid);
                        startActivity(playIntent);
                        finish();
                    }else {
                        Toast.makeText(ExtractAudio.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };



    private void initIntentFilter() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(mBroadcastStringAction);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFfmpegUsedOnce) {
            Log.i("VideoView", "In on resume");

        }
        // Playback resumes from the position onPause saved. On a first start the stored time is
        // whatever VideoPlayerState begins with.
        videoView.seekTo(videoPlayerState.getCurrentTime());

        // The receiver is registered only between onResume and onPause. A completion broadcast
        // sent while the screen is paused is not received here.
        // targetSdk 34 asks for the export flag on an app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mIntentFilter);
        }
    }

    @Override
    protected void onPause() {
        // This unregister matches the registration in onResume; each pause removes the receiver
        // that the preceding resume added.
        unregisterReceiver(mReceiver);
        Log.i("VideoView", "In on pause");
        // Saves the position so that onResume, or an instance retained across a configuration
        // change, can seek back to it.
        videoPlayerState.setCurrentTime(videoView.getCurrentPosition());
        super.onPause();

    }

    @Override
    public void onDestroy() {
        try {
            // The binding is kept while the service reports it is still processing, so a running
            // conversion is not unbound when this screen closes. A binding whose service has not
            // connected yet is let go.
            if(mService==null||!mService.isProcessing()) {
                JithinUtils.unbindFromService(mToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(mgr!=null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void setRingtone(String p) {
        File file = new File(p);

        long size = file.length();
        String name = file.getName();
        int lastDot = name.lastIndexOf(".");
        // The file name must contain a dot. Without one, lastIndexOf returns -1 and substring
        // throws.
        String title = name.substring(0, lastDot);

        // "audio/mpeg" stays only for suffixes not listed below; a ".mp3" path gets "audio/mp3".
        String mimeType = "audio/mpeg";
        if (p.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (p.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else if (p.endsWith(".mp3")) {
            mimeType = "audio/mp3";
        } else if (p.endsWith(".aac")) {
            mimeType = "audio/aac";
        }

        String artist = "" + getResources().getText(R.string.artist_name);

        File out = new File(Uri.fromFile(new File(p)).toString());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, p);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, 230);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // The row is inserted into the audio collection for the file's location, and the returned
        // URI becomes the default ringtone. This needs permission to write system settings.
        Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(out.getAbsolutePath());
        Uri uri = getContentResolver().insert(ringtoneUri, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);

        Toast.makeText(this, getString(R.string.ringtone_changed), Toast.LENGTH_SHORT).show();
    }



    public static void scanMedia(Context context, File file) {

        try {
            // Broadcasts a media-scanner request for a file URI. Any exception is only logged, so
            // a failed scan does not stop the caller.
            Uri uri = Uri.fromFile(file);

            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(scanFileIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's Up button takes the same route as Back, which only finishes this activity.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = VideoToAudioInterface.Stub.asInterface(service);
        try {
            // If a conversion is already running, for example one started before this screen was
            // recreated, the extract button is hidden so a second job cannot be started.
            if(mService.isProcessing()){
                extract.setVisibility(View.GONE);
                Toast.makeText(ExtractAudio.this,getString(R.string.wait),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service also closes the screen, since extraction and the finish path both
        // depend on mService.
        mService = null;
        finish();
    }

    public static void closeActivity(){
        int pid = Process.myPid();
        // Kills the app's own process rather than finishing a single activity.
        Process.killProcess(pid);

    }
}
