/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app
 * calls. No ad is ever served: every load reports failure to its listener or callback.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad is served: the listener set by then hears that the load failed. */
    public void loadAd(AdRequest request) {
        // Fails even with no size or unit id set; the SDK's AdView throws IllegalStateException
        // then.
        LoadAdError.reportNoFill(error -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
