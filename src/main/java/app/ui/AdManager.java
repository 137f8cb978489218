/*
 * Loads and shows ads for one Activity: a banner or a native ad fills the LinearLayout
 * R.id.linearlayout_ad, and an interstitial waits in a field until shown. loadPreferredAd picks
 * banner or native first by the banner_priority preference; a failed load may fall back once to
 * the other kind, and each fallback passes false so the chain stops there. Every load and show is
 * skipped when the key_ip preference is true. Older banners and native ads are destroyed before
 * being replaced, and SDK callbacks drop ads that arrive after the Activity is destroyed.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import valvidor.videotomp3converter.audioconverter.R;

import config.AdConfig;
import app.util.ActivityUtils;

public final class AdManager {
    public static boolean adsInitialized = false;

    /**
     * Read again on every call, so changes to key_ip or banner_priority apply to the next load or
     * show.
     */
    public final SharedPreferences prefs;
    public final Activity activity;
    public AdView bannerView;
    public InterstitialAd interstitialAd;
    public NativeAd nativeAd;

    public AdManager(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Registers the media, headline, body, call-to-action and icon views from the big layout,
     * copies the ad's texts into them and binds the ad last; the casts need TextViews for headline
     * and body and a Button for the call to action. Any failure, such as a missing view id, is
     * only printed and can leave the view half filled.
     */
    public static void populateAdView(AdManager adManager, NativeAd nativeAd, NativeAdView nativeAdView) {
        try {
            nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                // INVISIBLE keeps the icon's space reserved, so the layout does not shift.
                nativeAdView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
                nativeAdView.getIconView().setVisibility(View.VISIBLE);
            }
            // Called after every asset view is registered, so the SDK binds the ad to those views.
            nativeAdView.setNativeAd(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as populateAdView without a media view, for the row layout.
     */
    public static void populateRowAdView(AdManager adManager, NativeAd nativeAd, NativeAdView nativeAdView) {
        try {
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                nativeAdView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
                nativeAdView.getIconView().setVisibility(View.VISIBLE);
            }
            nativeAdView.setNativeAd(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an asynchronous load; interstitialAd changes only in the callbacks, where a success
     * replaces any stored ad and a failure clears it.
     */
    public final void loadInterstitial() {
        if (this.activity == null) {
            return;
        }
        try {
            if (!this.prefs.getBoolean("key_ip", false)) {
                // The test unit id is used when AdConfig.useTestAds is true.
                InterstitialAd.load(this.activity, AdConfig.useTestAds ? "ca-app-pub-3940256099942544/1033173712" : "ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public final void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        AdManager.this.interstitialAd = null;
                    }

                    @Override
                    public final void onAdLoaded(@NonNull InterstitialAd ad) {
                        AdManager adManager = AdManager.this;
                        try {
                            // An ad that loads after the Activity is destroyed is not kept, since
                            // it could no longer be shown there.
                            if (adManager.activity.isDestroyed()) {
                                adManager.interstitialAd = null;
                                return;
                            }
                            adManager.interstitialAd = ad;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills R.id.linearlayout_ad through NativeAdListener; if the load fails and fallbackToBanner
     * is true, BannerFallbackListener requests a banner that does not fall back again. Nothing
     * loads when the layout lacks that container or key_ip is true.
     */
    public final void loadNativeAd(boolean fallbackToBanner) {
        Activity activity = this.activity;
        if (activity != null) {
            try {
                LinearLayout linearLayout = activity.findViewById(R.id.linearlayout_ad);
                if (linearLayout != null && !this.prefs.getBoolean("key_ip", false)) {
                    AdLoader.Builder builder = new AdLoader.Builder(activity, AdConfig.useTestAds ? "ca-app-pub-3940256099942544/2247696110" : "ca-app-pub-0000000000000000/2222222222").forNativeAd(new NativeAdListener(this, linearLayout)).withAdListener(new BannerFallbackListener(this, fallbackToBanner));
                    builder.withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT).build());
                    builder.build().loadAd(new AdRequest.Builder().build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void loadPreferredAd() {
        try {
            if (this.prefs.getBoolean("banner_priority", false)) {
                loadBanner(true, true);
            } else {
                loadNativeAd(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fitLandscape true picks FULL_BANNER when the R.bool.islandscape resource is true and BANNER
     * otherwise; false always gives BANNER. fallbackToNative true makes a failed load start
     * loadNativeAd(false), which ends the chain.
     */
    public final void loadBanner(boolean fitLandscape, final boolean fallbackToNative) {
        if (this.activity == null) {
            return;
        }
        try {
            AdView oldBanner = this.bannerView;
            if (oldBanner != null) {
                oldBanner.destroy();
            }
            // The old banner was destroyed just above, so with key_ip true this returns with
            // bannerView still pointing at that destroyed view.
            if (this.prefs.getBoolean("key_ip", false)) {
                return;
            }
            this.bannerView = new AdView(this.activity);
            if (fitLandscape) {
                if (this.activity.getResources().getBoolean(R.bool.islandscape)) {
                    this.bannerView.setAdSize(AdSize.FULL_BANNER);
                } else {
                    this.bannerView.setAdSize(AdSize.BANNER);
                }
            } else {
                this.bannerView.setAdSize(AdSize.BANNER);
            }
            this.bannerView.setAdUnitId(AdConfig.useTestAds ? "ca-app-pub-3940256099942544/6300978111" : "ca-app-pub-0000000000000000/3333333333");
            LinearLayout linearLayout = this.activity.findViewById(R.id.linearlayout_ad);
            // The new banner is already stored in bannerView, so when the container is missing it
            // stays there unattached and unloaded.
            if (linearLayout == null) {
                return;
            }
            // Clearing the slot removes a native ad view or older banner shown there, so the
            // banner is the only child.
            linearLayout.removeAllViews();
            linearLayout.addView(this.bannerView);
            this.bannerView.loadAd(new AdRequest.Builder().build());
            // GONE: the slot takes no space until an ad arrives.
            this.bannerView.setVisibility(View.GONE);
            // Captured so the callbacks act on this banner even if a later call replaces
            // bannerView.
            final AdView newBanner = this.bannerView;
            newBanner.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    try {
                        // A banner that finishes loading after the Activity is destroyed is
                        // destroyed rather than shown.
                        if (AdManager.this.activity.isDestroyed()) {
                            newBanner.destroy();
                            return;
                        }
                        newBanner.setVisibility(View.VISIBLE);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public final void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    if (fallbackToNative) {
                        // This is the manager's Activity; no native load is started once it is
                        // finishing.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        loadNativeAd(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only an ad that an earlier loadInterstitial has stored; nothing is loaded here, and
     * key_ip true suppresses it.
     */
    public final void showInterstitial() {
        if (this.activity == null) {
            return;
        }
        try {
            if (!this.prefs.getBoolean("key_ip", false)) {
                if (this.interstitialAd != null) {
                    this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public final void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public final void onAdDismissedFullScreenContent() {
                        }

                        @Override
                        public final void onAdShowedFullScreenContent() {
                            // Cleared once shown, so each loaded ad is shown at most once; an ad
                            // that fails to show stays stored, as the failure callback leaves the
                            // field alone.
                            AdManager.this.interstitialAd = null;
                        }
                    });
                    this.interstitialAd.show(this.activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
