/*
 * Activity that builds a MediaPlayer for the path in its intent, prepares it synchronously and
 * starts playing at once. togglePlay keeps the button icon in step with the player, completion
 * resets the icon, and onDestroy releases the player. It also looks up the file's media-store id
 * and hands the activity itself to the edit, delete and send listeners.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import app.actions.EditClickListener;
import app.actions.FileOperationClickListener;
import app.actions.MediaUtils;
import app.actions.PathClickListener;
import app.storage.AppDirectories;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * Plays the audio file it is given (extra KEY_PATH), with play/pause and buttons to cut, delete
 * and send it.
 */
public class CheriyaPlayer extends AppCompatActivity {
    public long trackId;
    public Uri fileUri;
    public String trackPath;
    public MediaPlayer mediaPlayer;
    public ImageButton playButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // A missing extra makes new File throw on null, so this screen cannot start without
        // KEY_PATH.
        trackPath = getIntent().getStringExtra(AppDirectories.KEY_PATH);
        fileUri = Uri.fromFile(new File(trackPath));
        ArrayList<String> paths = new ArrayList<>();
        paths.add(trackPath);
        long[] ids = MediaUtils.queryIdsByPaths(this, paths, 112);
        // A null or empty lookup leaves trackId at 0.
        trackId = ids != null && ids.length > 0 ? ids[0] : 0;
        ((TextView) findViewById(R.id.txt_title)).setText(new File(trackPath).getName());
        playButton = findViewById(R.id.play_imgbtn);
        playButton.setOnClickListener(v -> togglePlay());
        findViewById(R.id.btn_edit).setOnClickListener(new EditClickListener(this));
        findViewById(R.id.btn_delete).setOnClickListener(new FileOperationClickListener(this));
        findViewById(R.id.btn_send).setOnClickListener(new PathClickListener(this));
        // Any failure to open or prepare the file leaves mediaPlayer null; togglePlay then does
        // nothing and the screen stays open.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(trackPath);
            // Registered before the first start, so the end of playback always resets the icon to
            // play.
            mediaPlayer.setOnCompletionListener(mp -> playButton.setImageResource(R.drawable.icon_play));
            // prepare is synchronous, so onCreate waits until the file is ready before the
            // autostart below.
            mediaPlayer.prepare();
            togglePlay();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = null;
        }
    }

    public void togglePlay() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.icon_play);
        } else {
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.icon_pause);
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // The activity is the only owner of the player, so it is released here, before the
            // superclass call.
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
