/*
 * Helpers that build and place the shared ad views, turn millisecond values into clock text, and
 * convert between position, progress, dp and pixels. The ad views live in AppConstants and are
 * reused. insertAdItems and loadAds move an existing view into a list or container, detaching it
 * from any old parent first, and getViewType tells adapters which rows are ads. formatDuration and
 * formatTime both go through formatMillis, so durations and positions share one format.
 */
package com.bralerex.musicplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: ad rows and slots, the soft keyboard, time text and
 * sizes. Everything here runs on the main thread.
 */
public class MusicUtils {

    /**
     * Placeholder ad unit ids: not real ones.
     */
    private static final String BANNER_AD_UNIT = "placeholder-banner-ad-unit";
    private static final String NATIVE_AD_UNIT = "placeholder-native-ad-unit";
    private static final String NATIVE_AD_UNIT_PLAYLISTS = "placeholder-native-ad-unit-playlists";
    private static final String NATIVE_AD_UNIT_FOOTER = "placeholder-native-ad-unit-footer";
    private static final String NATIVE_AD_UNIT_FAVORITES = "placeholder-native-ad-unit-favorites";

    /**
     * Data rows before the ad row in a mixed list.
     */
    private static final int AD_ROW_POSITION = 3;

    private MusicUtils() {
    }

    /**
     * 1 for an ad row, 0 for a data row. A position outside the list also gives 1, so click
     * handlers that act only on 0 ignore it.
     */
    public static int getViewType(List<Object> items, int pos) {
        if (items == null || pos < 0 || pos >= items.size()) {
            return 1;
        }
        // Only a NativeExpressAdView counts as an ad; any other entry, null included, is a data
        // row.
        return items.get(pos) instanceof NativeExpressAdView ? 1 : 0;
    }

    /**
     * Removes the ads already in the list, then puts the first loaded shared ad after the first
     * few data rows. An empty list stays empty, and with no loaded ad the list holds data only.
     */
    public static void insertAdItems(List<Object> items) {
        // Removal goes through the iterator, because List.remove inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            if (it.next() instanceof NativeExpressAdView) {
                it.remove();
            }
        }
        if (items.isEmpty()) {
            return;
        }
        NativeExpressAdView ad = firstLoadedAd();
        if (ad != null) {
            // Math.min keeps the index valid for short lists. With two data rows the ad goes at
            // index 2, the end of the list; with five it goes at 3, after the third row.
            items.add(Math.min(AD_ROW_POSITION, items.size()), ad);
        }
    }

    /**
     * The load flags are named after other ads: see MainActivity.initAds and
     * PlayerActivity.setupAdListeners.
     */
    private static NativeExpressAdView firstLoadedAd() {
        // Checked in a fixed order, and the first ad with its flag set and its view present wins,
        // so the same view may be chosen for several lists; it can be attached to only one at a
        // time.
        if (AppConstants.headerAdLoaded && AppConstants.nativeAdHeader != null) {
            return AppConstants.nativeAdHeader;
        }
        if (AppConstants.songsAdLoaded && AppConstants.nativeAdSongs != null) {
            return AppConstants.nativeAdSongs;
        }
        if (AppConstants.albumsAdLoaded && AppConstants.nativeAdAlbums != null) {
            return AppConstants.nativeAdAlbums;
        }
        if (AppConstants.artistsAdLoaded && AppConstants.nativeAdArtists != null) {
            return AppConstants.nativeAdArtists;
        }
        if (AppConstants.favoritesAdLoaded && AppConstants.nativeAdFavorites != null) {
            return AppConstants.nativeAdFavorites;
        }
        return null;
    }

    /**
     * Empties the slot and moves the shared banner into it, out of whichever slot held it before.
     * The slot's visibility is left to the caller.
     */
    public static void loadAds(ViewGroup container) {
        if (container == null) {
            return;
        }
        // The slot is emptied even when no banner exists, so an old view never stays in it.
        container.removeAllViews();
        AdView ad = AppConstants.bannerAd;
        if (ad == null) {
            return;
        }
        // A view can have only one parent, so the banner is detached first; otherwise addView
        // throws IllegalStateException.
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        container.addView(ad);
    }

    /**
     * Shows the keyboard for the focused view, or hides it from the focused view's window or the
     * decor view's.
     */
    public static void setKeyboardVisible(Activity activity, boolean show) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // The decor view supplies a window token when nothing has focus, so hiding still works.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (show) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static AdView createBannerAd(Activity activity) {
        AdView ad = new AdView(activity);
        // SMART_BANNER fits the banner to the screen width; loading starts before the view is
        // attached anywhere.
        ad.setAdSize(AdSize.SMART_BANNER);
        ad.setAdUnitId(BANNER_AD_UNIT);
        ad.loadAd(AppConstants.adRequest);
        return ad;
    }

    public static NativeExpressAdView createNativeAd(Activity activity) {
        return buildNativeAd(activity, 100, NATIVE_AD_UNIT);
    }

    public static NativeExpressAdView createNativeAdPlaylists(Activity activity) {
        return buildNativeAd(activity, 100, NATIVE_AD_UNIT_PLAYLISTS);
    }

    /**
     * The ad in the exit dialog, taller than the list rows.
     */
    public static NativeExpressAdView createNativeAdFooter(Activity activity) {
        return buildNativeAd(activity, 250, NATIVE_AD_UNIT_FOOTER);
    }

    public static NativeExpressAdView createNativeAdFavorites(Activity activity) {
        return buildNativeAd(activity, 100, NATIVE_AD_UNIT_FAVORITES);
    }

    /**
     * Full width, heightDp high; the load starts at once.
     */
    private static NativeExpressAdView buildNativeAd(Activity activity, int heightDp, String adUnitId) {
        NativeExpressAdView ad = new NativeExpressAdView(activity);
        // FULL_WIDTH makes the ad as wide as its container, and heightDp is in density-independent
        // pixels.
        ad.setAdSize(new AdSize(AdSize.FULL_WIDTH, heightDp));
        ad.setAdUnitId(adUnitId);
        ad.loadAd(AppConstants.adRequest);
        return ad;
    }

    /**
     * The DURATION column's milliseconds as text, e.g. "215000" gives "03:35". Null or
     * non-numeric text gives "00:00".
     */
    public static String formatDuration(String ms) {
        long millis = 0;
        if (ms != null) {
            try {
                // trim() lets text with surrounding spaces still parse.
                millis = Long.parseLong(ms.trim());
            } catch (NumberFormatException e) {
                millis = 0;
            }
        }
        return formatMillis(millis);
    }

    /**
     * mm:ss, the form of R.string.default_position; from one hour on, h:mm:ss.
     */
    public static String formatTime(int ms) {
        return formatMillis(ms);
    }

    private static String formatMillis(long ms) {
        // Negative values count as zero, and milliseconds drop to whole seconds: 215999 is 215 s,
        // shown as 03:35.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3725000 ms is 3725 s, shown as 1:02:05. Locale.US keeps ASCII digits
            // whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Percent of durMs played, 0 to 100; 0 when the duration is unknown.
     */
    public static int computeProgress(int posMs, int durMs) {
        if (durMs <= 0) {
            return 0;
        }
        // The long cast keeps posMs * 100 from overflowing int on long tracks. Example: 90000 of
        // 180000 gives 50. A position that is negative or past the end is clamped into 0 to 100.
        long progress = (long) posMs * 100 / durMs;
        return (int) Math.max(0, Math.min(100, progress));
    }

    /**
     * The position in ms for a 0..100 progress.
     */
    public static int computeSeekPosition(int progress, int durMs) {
        // Widened to long for the same overflow reason: progress 50 of 180000 ms gives 90000.
        // Nothing is clamped here, so progress outside 0 to 100 gives a position outside the
        // track.
        return (int) ((long) progress * durMs / 100);
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, which becomes 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * {width, height} of the display in px.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The lowest y the floating button may take: the height of a page's toolbar, the action bar
     * size of the theme (56 dp when the theme has none).
     */
    public static int getTopOffset(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves theme references through to the final dimension value.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return dpToPx(56, activity);
    }

    /**
     * The file name without folder and extension: "/music/Intro.mp3" gives "Intro".
     */
    public static String getTitleFromPath(String path) {
        if (path == null) {
            return "";
        }
        // getName drops the folders. Because the test is dot > 0, a name with a leading dot such
        // as ".hidden" stays whole, a name with no dot is returned unchanged, and "a.b.mp3" gives
        // "a.b".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
