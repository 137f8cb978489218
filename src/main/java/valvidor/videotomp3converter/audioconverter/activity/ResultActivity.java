/*
 * Shell activity: all of its content, tabs included, comes from the activity_result layout, and it
 * holds no state or logic of its own.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * The extract notification's screen: the output folder's tabs.
 */
public class ResultActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
    }
}
