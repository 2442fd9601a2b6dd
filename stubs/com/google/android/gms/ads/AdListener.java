// Stand-in for the Google Mobile Ads SDK's AdListener: not the real SDK; serves no ads.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad load, all empty. Here only onAdFailedToLoad is ever called.
 */
public abstract class AdListener {

    /**
     * The SDK's listener also has onAdOpened and onAdLeftApplication, which are missing here.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
