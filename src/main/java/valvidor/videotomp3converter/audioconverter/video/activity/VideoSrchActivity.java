/*
 * Shows the video search screen: it sets up the toolbar with an up arrow and loads the preferred
 * ad through the inherited adHelper, both on creation and after every configuration change.
 */
package valvidor.videotomp3converter.audioconverter.video.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.AdActivity;

public class VideoSrchActivity extends AdActivity {
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The ad is loaded again after a configuration change so that it can match the new
        // configuration.
        this.adHelper.loadPreferredAd();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");
        this.adHelper.loadPreferredAd();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes this activity, and the event still goes on to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
