/*
 * Holds app-wide mutable state in static fields: the ad views, their load flags and player close
 * tracking. It also holds fixed tab titles, tab icons, a fade animation and a reusable ad request.
 */
package com.bralerex.musicplayer.utils;

import android.view.animation.AlphaAnimation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.R;

public class AppConstants {

    public static AdView bannerAd;
    public static int playerCloseCount;
    public static NativeExpressAdView nativeAdHeader;
    public static NativeExpressAdView nativeAdSongs;
    public static NativeExpressAdView nativeAdAlbums;
    public static NativeExpressAdView nativeAdArtists;
    public static NativeExpressAdView nativeAdFavorites;
    public static NativeExpressAdView nativeAdPlaylists;
    public static NativeExpressAdView nativeAdFooter;


    /**
     * Fades from full opacity to half.
     */
    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0.5f);
    /**
     * tabTitles, tabIconsSelected and tabIcons are parallel arrays indexed by tab position 0 to 4.
     * This order matches the tab numbers MusicLibrary.loadSongs checks, so a new tab needs an
     * entry at the same index in all three.
     */
    public static final String[] tabTitles = {"Songs", "Albums", "Artists", "Favorites", "Playlists"};

    public static final int[] tabIconsSelected = {
            R.drawable.ic_song_click,
            R.drawable.ic_album_click,
            R.drawable.ic_artist_click,
            R.drawable.ic_favorite_click,
            R.drawable.ic_playlist_click
    };

    public static final int[] tabIcons = {
            R.drawable.ic_song,
            R.drawable.ic_album,
            R.drawable.ic_artist,
            R.drawable.ic_favorite,
            R.drawable.ic_playlist
    };
    /**
     * Built once when the class loads and can be reused for each ad load.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();
    public static boolean playerClosed;
    public static boolean bannerAdLoaded;
    public static boolean headerAdLoaded;
    public static boolean songsAdLoaded;
    public static boolean albumsAdLoaded;
    public static boolean artistsAdLoaded;
    public static boolean favoritesAdLoaded;
}
