package app.actions;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.async.BackgroundTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import valvidor.videotomp3converter.audioconverter.R;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the config task succeeds, copies min_rate and fields parsed from promojson into the
 * activity's preferences, off the main thread.
 */
public final class RemoteConfigCompleteListener implements OnCompleteListener<Boolean> {
    public final MainActivity activity;
    public final FirebaseRemoteConfig config;

    public RemoteConfigCompleteListener(MainActivity activity, FirebaseRemoteConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public final void onComplete(@NonNull final Task<Boolean> task) {
        // When the task failed, the stored preferences are left unchanged.
        if (task.isSuccessful()) {
            new BackgroundTask() {
                @Override
                public final Object doInBackground(final Object... params) {
                    // Store values in preferences
                    SharedPreferences.Editor editor = activity.preferences.edit();

                    try {
                        // The activated value, else the default; 0 when neither holds min_rate,
                        // so the key is always written.
                        long minRateValue = config.getLong("min_rate");
                        editor.putLong("min_rate", minRateValue);

                        // An absent promojson reads as "", which cannot be parsed, so the parse
                        // below throws and none of the promo keys are written.
                        String promoJson = config.getString("promojson");

                        String keyLang = activity.getString(R.string.key_locale);
                        // Expected shape: {"promo_pkg": ..., "intent_pkg": ..., "langs":
                        // {"<key_locale value>": {"intent_t": ...}}}. A missing field anywhere
                        // throws before any putString, so the three promo keys are written all
                        // together or not at all.
                        JSONObject jsonPromo = new JSONObject(promoJson);
                        String promoPkg = jsonPromo.getString("promo_pkg");
                        String intentPkg = jsonPromo.getString("intent_pkg");
                        JSONObject langs = jsonPromo.getJSONObject("langs");

                        // The entry is picked by the R.string.key_locale resource, so each
                        // language resource selects its own entry.
                        JSONObject lang = langs.getJSONObject(keyLang);

                        editor.putString("intent_t", lang.getString("intent_t"));

                        editor.putString("promo_pkg", promoPkg);
                        editor.putString("intent_pkg", intentPkg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // apply() sits outside the try, so min_rate is still saved when promojson
                    // parsing fails; apply writes asynchronously.
                    editor.apply();

                    return null;
                }
            }.execute((Object[]) null);
        }
    }
}
