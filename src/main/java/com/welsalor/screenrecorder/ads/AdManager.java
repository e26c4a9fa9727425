package com.welsalor.screenrecorder.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the one app-wide interstitial. MyBaseActivityWithAds loads it; show puts it in front of
 * whatever the callback opens.
 */
public class AdManager {

    private static InterstitialAd interstitialAd;

    /**
     * Replaces the held interstitial with a new one for adUnitId and starts loading it. The
     * application context is kept, not the activity.
     */
    public static void loadInterstitial(Context context, String adUnitId) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial when one is loaded and calls the callback once it closes, loading the
     * next one. With none loaded the callback runs at once.
     */
    public static void show(AdCallback callback) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    callback.callBack(null, 0);
                }
            });
            interstitialAd.show();
        } else {
            callback.callBack(null, 0);
        }
    }
}
