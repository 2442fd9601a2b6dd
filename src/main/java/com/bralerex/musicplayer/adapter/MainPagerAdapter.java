/*
 * Supplies the five main tabs as fragments and forwards refresh requests to them. getItem creates
 * a new fragment for a position and also stores it in a field. FragmentPagerAdapter calls getItem
 * only when it has no fragment for that position yet, so each field stays null until its tab has
 * been created that way. Each refresh method therefore checks for null and skips tabs that have
 * not been created. refreshDirty works from a flag array indexed by tab, while refreshPage and
 * refreshAds take a single tab index.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralerex.musicplayer.fragment.AlbumPagerFragment;
import com.bralerex.musicplayer.fragment.ArtistFragment;
import com.bralerex.musicplayer.fragment.FavoriteFragment;
import com.bralerex.musicplayer.fragment.PlaylistHostFragment;
import com.bralerex.musicplayer.fragment.SongFragment;
import com.bralerex.musicplayer.utils.AppConstants;

public class MainPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Matches cases 0 to 4 in getItem; getPageTitle indexes AppConstants.tabTitles with the same
	 * positions.
	 */
	private final int pageCount = 5;

    private Context context;

	private SongFragment songFragment;
	private AlbumPagerFragment albumFragment;
	private ArtistFragment artistFragment;
	private FavoriteFragment favoriteFragment;
	private PlaylistHostFragment playlistFragment;

	public MainPagerAdapter(final FragmentManager fm, final Context context) {
		super(fm);
        this.context = context;
	}

    // creates the fragment for the given page
    @Override
    public Fragment getItem(final int position) {
        // Positions outside 0 to 4 match no case and return null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                this.songFragment = SongFragment.newInstance(0);
                fragment = this.songFragment;
                break;
            case 1:
                this.albumFragment = AlbumPagerFragment.newInstance(1);
                fragment = this.albumFragment;
                break;
            case 2:
                this.artistFragment = ArtistFragment.newInstance(2);
                fragment = this.artistFragment;
                break;
            case 3:
                this.favoriteFragment = FavoriteFragment.newInstance(3);
                fragment = this.favoriteFragment;
                break;
            case 4:
                this.playlistFragment = PlaylistHostFragment.newInstance(4);
                fragment = this.playlistFragment;
                break;
        }
        return fragment;
    }

    /**
     * Visits each index of flags in order. For each set flag, it refreshes that tab if the tab was
     * created and then clears the flag, so the caller's array changes in place. For {false, true,
     * false, false, true}, the album tab gets refreshAll, the playlist tab gets reloadFragments,
     * and both flags end false. Set flags beyond index 4 are cleared without any refresh.
     */
    public void refreshDirty(final boolean[] flags) {
        for (int i=0; i<flags.length; i++) {
            if (flags[i]) {
                switch (i){
                    case 0:
                        if (this.songFragment!=null) {
                            this.songFragment.refreshSongs();
                        }
                        break;
                    case 1:
                        if (this.albumFragment!=null) {
                            this.albumFragment.refreshAll();
                        }
                        break;
                    case 2:
                        if (this.artistFragment!=null) {
                            this.artistFragment.refreshChildren();
                        }
                        break;
                    case 3:
                        if (this.favoriteFragment!=null) {
                            this.favoriteFragment.reload();
                        }
                        break;
                    case 4:
                        if (this.playlistFragment!=null) {
                            this.playlistFragment.reloadFragments();
                        }
                        break;
                }
                // The flag is cleared even when the fragment was null, so a skipped refresh is not
                // retried on a later call.
                flags[i] = false;
            }
        }
    }

	// number of pages
	@Override
	public int getCount() {
		return this.pageCount;
	}

	// title of the given page
	@Override
	public CharSequence getPageTitle(final int position) {
		return AppConstants.tabTitles[position];
	}

	/**
	 * Asks the fragment at one position to redraw its current content; positions outside 0 to 4 do
	 * nothing.
	 */
	public void refreshPage(final int position) {
		switch (position) {
			case 0:
				if (this.songFragment != null){
					this.songFragment.notifySongsChanged();
				}
				break;
			case 1:
				if (this.albumFragment != null){
					this.albumFragment.refreshAlbumDetail();
				}
				break;
			case 2:
				if (this.artistFragment != null){
					this.artistFragment.refreshDetailFragment();
				}
				break;
			case 3:
				if (this.favoriteFragment != null){
					this.favoriteFragment.refreshAdapter();
				}
				break;
			case 4:
				if (this.playlistFragment != null){
					this.playlistFragment.refreshFragments();
				}
				break;
		}
	}

	/**
	 * Uses the same per-tab dispatch as refreshPage, but calls each fragment's ad or preview
	 * refresh method.
	 */
	public void refreshAds(final int position) {
		switch (position) {
			case 0:
				if (this.songFragment != null) {
					this.songFragment.reloadAds();
				}
				break;
			case 1:
				if (this.albumFragment != null) {
					this.albumFragment.refreshAlbumPreview();
				}
				break;
			case 2:
				if (this.artistFragment != null) {
					this.artistFragment.refreshPreviewFragment();
				}
				break;
			case 3:
				if (this.favoriteFragment != null) {
					this.favoriteFragment.refreshAds();
				}
				break;
			case 4:
				if (this.playlistFragment != null) {
					this.playlistFragment.refreshAds();
				}
				break;
		}
	}

}
