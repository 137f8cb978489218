package app.actions;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.async.BackgroundTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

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
    public final f0.d_2 config;

    public RemoteConfigCompleteListener(MainActivity activity, f0.d_2 config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public final void onComplete(@NonNull final Task<Boolean> task) {
        // When task.n() is false, the stored preferences are left unchanged.
        if (task.n()) {
            new BackgroundTask() {
                @Override
                public final Object doInBackground(final Object... params) {
                    // Store values in preferences
                    SharedPreferences.Editor editor = activity.preferences.edit();

                    try {
                        v1.c unusedValue = g1.c.a;

                        // Each value is read from the activated configs, then from the defaults
                        g0.i_2 handler = config.h;
                        g0.c activatedConfigs = handler.c_3;
                        g0.d_2 activatedContainer = g0.i_2.c(activatedConfigs);
                        Long minRate;
                        if (activatedContainer != null) {
                            try {
                                minRate = activatedContainer.b.getLong("min_rate");
                            } catch (JSONException e) {
                                // getLong throws when the key is absent or not a number; both
                                // cases count as no activated value.
                                minRate = null;
                            }
                        } else {
                            minRate = null;
                        }
                        long minRateValue;
                        if (minRate != null) {
                            handler.b(g0.i_2.c(activatedConfigs), "min_rate");
                            minRateValue = minRate;
                        } else {
                            g0.d_2 defaultContainer = g0.i_2.c(handler.d);
                            Long defaultMinRate;
                            if (defaultContainer != null) {
                                try {
                                    // Defaults are read only after the activated value was
                                    // missing, so an activated min_rate always wins.
                                    defaultMinRate = defaultContainer.b.getLong("min_rate");
                                } catch (JSONException e) {
                                    defaultMinRate = null;
                                }
                            } else {
                                defaultMinRate = null;
                            }
                            if (defaultMinRate != null) {
                                minRateValue = defaultMinRate;
                            } else {
                                String.format("No value of type '%s' exists for parameter key '%s'.", "Long",
                                        "min_rate");
                                // With neither source holding min_rate, 0 is stored, so the key is
                                // always written.
                                minRateValue = 0L;
                            }
                        }
                        editor.putLong("min_rate", minRateValue);

                        g0.i_2 promoHandler = config.h;
                        g0.c promoActivatedConfigs = promoHandler.c_3;
                        g0.d_2 promoContainer = g0.i_2.c(promoActivatedConfigs);
                        String promoJson;
                        if (promoContainer != null) {
                            try {
                                promoJson = promoContainer.b.getString("promojson");
                            } catch (JSONException e) {
                                // getString throws when the key is absent; treated the same as no
                                // activated value.
                                promoJson = null;
                            }
                        } else {
                            promoJson = null;
                        }
                        if (promoJson != null) {
                            promoHandler.b(g0.i_2.c(promoActivatedConfigs), "promojson");
                        } else {
                            g0.d_2 promoDefaultContainer = g0.i_2.c(promoHandler.d);
                            if (promoDefaultContainer != null) {
                                try {
                                    promoJson = promoDefaultContainer.b.getString("promojson");
                                } catch (JSONException e) {
                                    promoJson = null;
                                }
                            } else {
                                promoJson = null;
                            }
                            if (promoJson == null) {
                                String.format("No value of type '%s' exists for parameter key '%s'.", "String",
                                        "promojson");
                                // An empty promojson cannot be parsed, so the parse below throws
                                // and none of the promo keys are written.
                                promoJson = "";
                            }
                        }

                        String keyLang = activity.getString(R.string.key_locale);
                        // Expected shape: {"promo_pkg": ..., "intent_pkg": ..., "langs":
                        // {"<key_locale value>": {"intent_t": ...}}}. A missing field anywhere
                        // throws before any putString, so the three promo keys are written all
                        // together or not at all.
                        JSONObject jsonPromo = new JSONObject(promoJson);
                        String jsonUpdate = jsonPromo.getString("promo_pkg");
                        String jsonShare = jsonPromo.getString("intent_pkg");
                        JSONObject langs = jsonPromo.getJSONObject("langs");

                        // The entry is picked by the R.string.key_locale resource, so each
                        // language resource selects its own entry.
                        JSONObject lang = langs.getJSONObject(keyLang);

                        editor.putString("intent_t", lang.getString("intent_t"));

                        editor.putString("promo_pkg", jsonUpdate);
                        editor.putString("intent_pkg", jsonShare);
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
