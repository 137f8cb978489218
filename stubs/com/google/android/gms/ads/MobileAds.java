/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app
 * calls. No ad is ever served: every load reports failure to its listener or callback.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    /** Completes at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs before initialize returns; the SDK calls back later.
        listener.onInitializationComplete(Collections::emptyMap);
    }
}
