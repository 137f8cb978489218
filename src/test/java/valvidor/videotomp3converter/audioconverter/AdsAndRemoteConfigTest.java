package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.actions.RemoteConfigCompleteListener;
import valvidor.videotomp3converter.audioconverter.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsAndRemoteConfigTest {

    private static void awaitPreference(MainActivity activity, String key) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.preferences.contains(key); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aSuccessfulFetchStoresThePromoFieldsAndABadValueStoresNone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("the offline fetch changes nothing", activity.preferences.contains("min_rate"));

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaultsAsync(Collections.singletonMap("promojson",
                "{\"promo_pkg\":\"p.promo\",\"intent_pkg\":\"p.share\",\"langs\":{\"en\":{\"intent_t\":\"Try it\"}}}"));
        new RemoteConfigCompleteListener(activity, config).onComplete(Tasks.forResult(true));
        awaitPreference(activity, "intent_t");
        assertEquals("Try it", activity.preferences.getString("intent_t", null));
        assertEquals("p.share", activity.preferences.getString("intent_pkg", null));
        assertEquals("p.promo", activity.preferences.getString("promo_pkg", null));

        activity.preferences.edit().clear().commit();
        config.setDefaultsAsync(Collections.singletonMap("promojson", "{\"promo_pkg\":"));
        new RemoteConfigCompleteListener(activity, config).onComplete(Tasks.forResult(true));
        awaitPreference(activity, "min_rate");
        assertEquals(0L, activity.preferences.getLong("min_rate", -1));
        assertNull(activity.preferences.getString("promo_pkg", null));
        assertNull(activity.preferences.getString("intent_t", null));
    }
}
