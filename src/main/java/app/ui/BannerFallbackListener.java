/*
 * Ad listener that loadNativeAd attaches: when the native load fails and retryOnFail is set, it
 * asks the AdManager for a banner sized by the landscape resource. It passes false, so that banner
 * cannot fall back to native again, and it skips the retry while the Activity is null or
 * finishing.
 */
package app.ui;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class BannerFallbackListener extends AdListener {
    public final boolean fullBanner;
    public final AdManager adManager;
    public final boolean retryOnFail;

    public BannerFallbackListener(AdManager adManager, boolean retryOnFail) {
        this.adManager = adManager;
        this.retryOnFail = retryOnFail;
        this.fullBanner = true;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        if (this.retryOnFail) {
            Activity activity = this.adManager.activity;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            this.adManager.loadBanner(this.fullBanner, false);
        }
    }
}
