/*
 * Base activity that ties an AdManager's ads to the activity lifecycle. onCreate creates the
 * manager, onResume and onPause resume and pause its banner view, and onDestroy releases the ads.
 * Each step checks for null, since the manager may hold no banner, native ad or interstitial. Each
 * step also catches every Throwable and prints it, so an ad failure does not break the activity's
 * own lifecycle.
 */
package valvidor.videotomp3converter.audioconverter.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.nativead.NativeAd;

import app.ui.AdManager;

public class AdActivity extends AppCompatActivity {

    public AdManager adHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adHelper = new AdManager(this);
    }

    @Override
    public void onResume() {
        // The banner resumes after super.onResume and pauses before super.onPause, so it runs only
        // while the activity is in the foreground.
        super.onResume();
        if (adHelper != null) {
            try {
                BaseAdView bannerView = adHelper.bannerView;
                if (bannerView != null) {
                    bannerView.resume();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (adHelper != null) {
            try {
                BaseAdView bannerView = adHelper.bannerView;
                if (bannerView != null) {
                    bannerView.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the banner and native ad and drops interstitialAd before the activity is torn down.
        if (adHelper != null) {
            try {
                BaseAdView bannerView = adHelper.bannerView;
                if (bannerView != null) {
                    bannerView.destroy();
                }
                NativeAd nativeAd = adHelper.nativeAd;
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                if (adHelper.interstitialAd != null) {
                    // Only the reference is dropped; unlike the banner and native ad, there is no
                    // destroy call.
                    adHelper.interstitialAd = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
