// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd: the native ad type and its loaded
// listener. The stand-in AdLoader never delivers one.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
