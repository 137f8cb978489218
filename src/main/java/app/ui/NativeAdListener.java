/*
 * Receives a loaded native ad for AdManager, keeps it as the manager's one current native ad,
 * inflates a layout for it and puts that view alone into the given container. The constructor
 * fixes bigLayout to false, so the row layout and populateRowAdView are the ones used.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import valvidor.videotomp3converter.audioconverter.R;

public final class NativeAdListener implements NativeAd.OnNativeAdLoadedListener {
    public final AdManager adManager;
    public final boolean bigLayout;
    public final LinearLayout container;

    public NativeAdListener(AdManager adManager, LinearLayout container) {
        this.adManager = adManager;
        this.bigLayout = false;
        this.container = container;
    }

    @Override
    public final void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
        NativeAdView nativeAdView;
        try {
            // An ad that arrives after the Activity is destroyed is destroyed at once and never
            // stored.
            if (this.adManager.activity.isDestroyed()) {
                nativeAd.destroy();
                return;
            }
            // The previous ad is destroyed before the new one replaces it, so one native ad stays
            // alive per AdManager.
            if (this.adManager.nativeAd != null) {
                this.adManager.nativeAd.destroy();
            }
            this.adManager.nativeAd = nativeAd;
            if (this.bigLayout) {
                nativeAdView = (NativeAdView) this.adManager.activity.getLayoutInflater().inflate(R.layout.ad_big_unified, null);
                AdManager.populateAdView(this.adManager, nativeAd, nativeAdView);
            } else {
                nativeAdView = (NativeAdView) this.adManager.activity.getLayoutInflater().inflate(R.layout.ad_row_big_unified, null);
                AdManager.populateRowAdView(this.adManager, nativeAd, nativeAdView);
            }
            // Clears whatever the slot held, such as a banner, before adding the ad view.
            this.container.removeAllViews();
            this.container.addView(nativeAdView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
