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

/**
 * Main pager with five fixed tabs. It keeps each tab's fragment so that the refresh calls below
 * can reach it after creation.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Must match the cases below and the length of AppConstants.tabTitles.
	 */
	private final int pageCount = 5;

    private Context context;

	/**
	 * Each reference stays null until its page is first created. Every refresh path checks for
	 * null and skips a page that does not exist yet.
	 */
	private SongFragment firstFragment;
	private AlbumPagerFragment secondFragment;
	private ArtistFragment thirdFragment;
	private FavoriteFragment fourthFragment;
	private PlaylistHostFragment fifthFragment;

	public MainPagerAdapter(final FragmentManager fm, final Context context) {
		super(fm);
        this.context = context;
	}

    // creates the fragment for the given page
    @Override
    public Fragment getItem(final int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                // Each fragment is given its own page index.
                this.firstFragment = SongFragment.newInstance(0);
                fragment = this.firstFragment;
                break;
            case 1:
                this.secondFragment = AlbumPagerFragment.newInstance(1);
                fragment = this.secondFragment;
                break;
            case 2:
                this.thirdFragment = ArtistFragment.newInstance(2);
                fragment = this.thirdFragment;
                break;
            case 3:
                this.fourthFragment = FavoriteFragment.newInstance(3);
                fragment = this.fourthFragment;
                break;
            case 4:
                this.fifthFragment = PlaylistHostFragment.newInstance(4);
                fragment = this.fifthFragment;
                break;
        }
        return fragment;
    }

    /**
     * Runs the refresh for each tab whose flag is set, then clears that flag in the caller's
     * array. Flags for tabs not yet created are still cleared without a refresh, and indexes past
     * 4 are only cleared.
     */
    public void refreshDirty(final boolean[] flags) {
        for (int i=0; i<flags.length; i++) {
            if (flags[i]) {
                switch (i){
                    case 0:
                        if (this.firstFragment!=null) {
                            this.firstFragment.refreshSongs();
                        }
                        break;
                    case 1:
                        if (this.secondFragment!=null) {
                            this.secondFragment.refreshAll();
                        }
                        break;
                    case 2:
                        if (this.thirdFragment!=null) {
                            this.thirdFragment.refreshChildren();
                        }
                        break;
                    case 3:
                        if (this.fourthFragment!=null) {
                            this.fourthFragment.reload();
                        }
                        break;
                    case 4:
                        if (this.fifthFragment!=null) {
                            this.fifthFragment.reloadFragments();
                        }
                        break;
                }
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
	 * Positions outside 0 to 4 do nothing; a page not yet created is skipped.
	 */
	public void refreshPage(final int position) {
		switch (position) {
			case 0:
				if (this.firstFragment != null){
					this.firstFragment.notifySongsChanged();
				}
				break;
			case 1:
				if (this.secondFragment != null){
					this.secondFragment.refreshAlbumDetail();
				}
				break;
			case 2:
				if (this.thirdFragment != null){
					this.thirdFragment.refreshDetailFragment();
				}
				break;
			case 3:
				if (this.fourthFragment != null){
					this.fourthFragment.refreshAdapter();
				}
				break;
			case 4:
				if (this.fifthFragment != null){
					this.fifthFragment.refreshFragments();
				}
				break;
		}
	}

	/**
	 * Positions outside 0 to 4 do nothing; a page not yet created is skipped.
	 */
	public void refreshAds(final int position) {
		switch (position) {
			case 0:
				if (this.firstFragment != null) {
					this.firstFragment.reloadAds();
				}
				break;
			case 1:
				if (this.secondFragment != null) {
					this.secondFragment.refreshAlbumPreview();
				}
				break;
			case 2:
				if (this.thirdFragment != null) {
					this.thirdFragment.refreshPreviewFragment();
				}
				break;
			case 3:
				if (this.fourthFragment != null) {
					this.fourthFragment.refreshAds();
				}
				break;
			case 4:
				if (this.fifthFragment != null) {
					this.fifthFragment.refreshAds();
				}
				break;
		}
	}

}
