// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request, since no ad server is
// reached.
package com.google.android.gms.ads;

public final class AdRequest {

    /**
     * The error code that a load reports when no ad is served, as in the SDK.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
