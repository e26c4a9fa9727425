package com.welsalor.screenrecorder.ads;

/**
 * Called by AdManager once its interstitial has closed, or at once when none was shown. No caller
 * reads the arguments: AdManager passes null and 0.
 */
public interface AdCallback {
    void callBack(Object extra, int count);
}
