/*
 * Activity with no layout of its own. It shows an AlertDialog with the file path as its message
 * and finishes when the dialog goes away.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.actions.MediaUtils;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * The extract screen's finished dialog: the output file (extra "file_path"), to play or close.
 */
public class ShowDialogueActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra("file_path");
        // The dismiss listener fires after either button and after a cancel, so the empty activity
        // never lingers behind the dialog; play runs before that dismissal.
        new AlertDialog.Builder(this)
                .setTitle(R.string.convetred_to_audio)
                .setMessage(path)
                .setPositiveButton(R.string.play, (dialog, which) -> MediaUtils.playFile(this, path))
                .setNegativeButton(R.string.close, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
