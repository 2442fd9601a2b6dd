// Stand-in for the Google Mobile Ads SDK's AdRequest: not the real SDK; serves no ads.
package com.google.android.gms.ads;

/**
 * An ad request with nothing in it. Loads made with it always fail with ERROR_CODE_NO_FILL.
 */
public final class AdRequest {

    /**
     * "No fill": the only result a load gets here.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * The SDK's builder also takes keywords and test devices; this one only builds an empty
         * request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
