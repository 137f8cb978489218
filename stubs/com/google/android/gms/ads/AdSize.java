/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members the app
 * calls. No ad is ever served: every load reports failure to its listener or callback.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    /**
     * The SDK gives these through getWidth and getHeight instead.
     */
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
