// Stand-in for the Google Mobile Ads SDK's NativeExpressAdView: not the real SDK; serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An empty native express ad view; see BaseAdView.
 */
public class NativeExpressAdView extends BaseAdView {

    /**
     * Draws nothing, unlike the SDK's view, which renders an ad.
     */
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
