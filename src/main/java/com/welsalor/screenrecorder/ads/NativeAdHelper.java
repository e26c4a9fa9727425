package com.welsalor.screenrecorder.ads;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

/**
 * Fills a TemplateView with a native ad. When no ad is served the template is left as it is.
 */
public class NativeAdHelper {

    /**
     * The SDK's published sample native ad unit; the app has no native unit id of its own.
     */
    private static final String NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";

    public static void loadNativeAd(TemplateView templateView) {
        AdLoader adLoader = new AdLoader.Builder(templateView.getContext(), NATIVE_AD_UNIT_ID)
                .forUnifiedNativeAd(templateView::setNativeAd)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
