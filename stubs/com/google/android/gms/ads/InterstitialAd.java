// Stand-in for the Google Mobile Ads SDK's InterstitialAd: not the real SDK; serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads: its loads fail as an AdView's do; isLoaded() is false and
 * show() does nothing.
 */
public class InterstitialAd {

    private final AdView adView;

    public InterstitialAd(Context context) {
        adView = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        adView.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        adView.setAdListener(adListener);
    }

    public void loadAd(AdRequest request) {
        adView.loadAd(request);
    }

    /**
     * Always false, unlike the SDK, where it turns true after a successful load.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
