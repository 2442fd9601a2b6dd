// Stand-in for the Google Mobile Ads SDK's AdSize: not the real SDK; serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Width and height of an ad in dp. FULL_WIDTH spans the screen; SMART_BANNER is full width with a
 * height that follows the screen's height.
 */
public final class AdSize {

    public static final int FULL_WIDTH = -1;
    private static final int AUTO_HEIGHT = -2;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A smart banner is 32 dp high on screens up to 400 dp high, 50 dp up to 720 dp, 90 dp above.
     */
    public int getHeightInPixels(Context context) {
        // Only the height is computed; the SDK's class also has getWidth, getHeight and
        // getWidthInPixels.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = height;
        if (height == AUTO_HEIGHT) {
            float screenDp = metrics.heightPixels / metrics.density;
            heightDp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return Math.round(heightDp * metrics.density);
    }
}
