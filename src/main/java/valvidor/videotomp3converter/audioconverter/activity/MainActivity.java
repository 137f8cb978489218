/*
 * Entry activity. It sets up the toolbar and finds the navigation host, and it holds the static
 * isRunning flag for its lifetime. It then starts two asynchronous jobs: ads SDK initialisation,
 * reported to AdInitListener, and a remote-config fetch-and-activate, whose result goes to
 * RemoteConfigCompleteListener.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.actions.RemoteConfigCompleteListener;
import app.ui.AdInitListener;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * The launcher: the toolbar as action bar above the navigation host, which starts at the home
 * screen. It starts the ads SDK and fetches the remote config into its preferences.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance: set in onCreate and cleared in onDestroy.
     */
    public static boolean isRunning;
    public Toolbar toolbar;
    public NavHostFragment navHostFragment;
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The cast needs the nav_host_fragment container to hold a NavHostFragment; otherwise it
        // throws here.
        navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        isRunning = true;
        MobileAds.initialize(this, new AdInitListener());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The activity-scoped overload has the listener removed when the activity stops, so a late
        // fetch result is not delivered to a stopped screen.
        config.fetchAndActivate().addOnCompleteListener(this, new RemoteConfigCompleteListener(this, config));
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
