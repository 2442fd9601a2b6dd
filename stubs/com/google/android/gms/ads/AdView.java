// Stand-in for the Google Mobile Ads SDK's AdView: not the real SDK; serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An empty banner ad view; see BaseAdView.
 */
public class AdView extends BaseAdView {

    /**
     * Draws nothing, unlike the SDK's AdView, which renders the loaded banner.
     */
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
