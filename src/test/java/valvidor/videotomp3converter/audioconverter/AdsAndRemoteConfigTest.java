/*
 * Runs activities under Robolectric to check two things. When no ad is served, the ad slot falls
 * back and the screen still shows. A completed remote config fetch writes promo fields into
 * MainActivity's preferences, while a malformed value writes none. The tests idle the main looper
 * so posted callbacks run before the asserts.
 */
package valvidor.videotomp3converter.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.LinearLayout;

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
import valvidor.videotomp3converter.audioconverter.video.activity.VideoSrchActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsAndRemoteConfigTest {

    /**
     * Polls up to 100 times, 20 ms apart, for about two seconds, idling the main looper each round
     * so work handed back to it can finish. On timeout it returns quietly, and the following
     * asserts then fail.
     */
    private static void awaitPreference(MainActivity activity, String key) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.preferences.contains(key); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void withNoAdServedTheNativeAdFallsBackToABannerAndTheScreenStillShows() {
        VideoSrchActivity activity = Robolectric.buildActivity(VideoSrchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        LinearLayout slot = activity.findViewById(R.id.linearlayout_ad);
        // The native ad failed, its fallback banner is in the slot, failed too, and stays hidden.
        assertEquals(1, slot.getChildCount());
        assertSame(activity.adHelper.bannerView, slot.getChildAt(0));
        assertEquals(View.GONE, activity.adHelper.bannerView.getVisibility());
        assertNull(activity.adHelper.nativeAd);

        // With no interstitial served, loading and showing must leave interstitialAd null, and the
        // content fragment's view must still be there.
        activity.adHelper.loadInterstitial();
        ShadowLooper.idleMainLooper();
        activity.adHelper.showInterstitial();
        assertNull(activity.adHelper.interstitialAd);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.content).getView());
    }

    @Test
    public void aSuccessfulFetchStoresThePromoFieldsAndABadValueStoresNone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The fetch made during setup must have stored nothing, judged by min_rate being absent.
        assertFalse("the offline fetch changes nothing", activity.preferences.contains("min_rate"));

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The promo JSON is given as a default value, so the listener can read it as the config
        // value.
        config.setDefaultsAsync(Collections.singletonMap("promojson",
                "{\"promo_pkg\":\"p.promo\",\"intent_pkg\":\"p.share\",\"langs\":{\"en\":{\"intent_t\":\"Try it\"}}}"));
        new RemoteConfigCompleteListener(activity, config).onComplete(Tasks.forResult(true));
        // Fields of the "en" entry under langs are stored as top-level keys, as intent_t shows.
        awaitPreference(activity, "intent_t");
        assertEquals("Try it", activity.preferences.getString("intent_t", null));
        assertEquals("p.share", activity.preferences.getString("intent_pkg", null));
        assertEquals("p.promo", activity.preferences.getString("promo_pkg", null));

        // Clearing first means the next asserts see only what the second fetch wrote.
        activity.preferences.edit().clear().commit();
        config.setDefaultsAsync(Collections.singletonMap("promojson", "{\"promo_pkg\":"));
        new RemoteConfigCompleteListener(activity, config).onComplete(Tasks.forResult(true));
        // With truncated JSON, min_rate is still stored, as 0, which is the sign that the listener
        // has run, while no promo field is stored.
        awaitPreference(activity, "min_rate");
        assertEquals(0L, activity.preferences.getLong("min_rate", -1));
        assertNull(activity.preferences.getString("promo_pkg", null));
        assertNull(activity.preferences.getString("intent_t", null));
    }
}
