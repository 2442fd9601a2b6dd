/*
 * Provides a two-page pager: page 0 lists a queue of songs and page 1 shows the now-playing song.
 * Song and play-state updates for page 1 are applied at once when its fragment exists. Otherwise
 * they are held in pendingSong and pendingPlaying until getItem creates that fragment. Queue
 * updates for page 0 are dropped while its fragment does not exist.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralerex.musicplayer.fragment.NowPlayingFragment;
import com.bralerex.musicplayer.fragment.PlaylistListFragment;
import com.bralerex.musicplayer.model.Song;

import java.util.List;

public class PlaylistPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Page indices. As final fields with constant initializers, they can serve as case labels in
	 * getItem.
	 */
	private final int firstPage = 0;
	private final int secondPage = 1; 
	
	private Context context;
	private PlaylistListFragment songsFragment;
	private NowPlayingFragment detailFragment;
	
	/**
	 * Song held for a page 1 fragment that has not been created yet.
	 */
	private Song pendingSong;
	private boolean pendingPlaying;
	
	public PlaylistPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context=context;
	}

	// creates the fragment for the given page
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case firstPage:
			this.songsFragment = new PlaylistListFragment();
			fragment = this.songsFragment;
			break;
		case secondPage:
			this.detailFragment = new NowPlayingFragment();
			// The held play state is applied only together with a held song. pendingSong is
			// cleared once used; pendingPlaying is kept.
			if (this.pendingSong!=null) {
			    this.detailFragment.setSong(context, this.pendingSong);
			    this.pendingSong=null;
			    this.detailFragment.setSpinning(pendingPlaying);
			}
			fragment = this.detailFragment;
			break;
		}
		return fragment;
	}
	
	/**
	 * fragmentId must equal 1, the second page; other values are ignored.
	 */
	public void setPendingSong(int fragmentId, Song song) {
	    if (fragmentId==secondPage) {
	        if (this.detailFragment!=null) {
	            this.detailFragment.setSong(context, song);
	        }else {
	            this.pendingSong=song;
	        }
	    }
	}
	/**
	 * fragmentId must equal 1; the value is held only while the detail fragment is null.
	 */
	public void setPendingPlaying(int fragmentId, boolean isPlaying) {
        if (fragmentId==secondPage) {
            if (this.detailFragment!=null) {
                this.detailFragment.setSpinning(isPlaying);
            }else {
                this.pendingPlaying=isPlaying;
            }
        }
    }
	/**
	 * Passes the queue to page 0 only if its fragment exists; nothing is held otherwise.
	 */
	public void setSongs(List<Song> songs) {
	    if (this.songsFragment!=null) {
	        this.songsFragment.setQueue(songs);
	    }
	}

	// number of pages
	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Acts only when the argument is 1 and the detail fragment exists.
	 */
	public void refreshDetailPage(int nowPlayingPage) {
		if (nowPlayingPage==secondPage && this.detailFragment!=null) {
			this.detailFragment.updateAds();
		}
	}

	/**
	 * Acts only when the argument is 0 and the list fragment exists.
	 */
	public void refreshSongsPage(int playingSongsPage) {
		if (playingSongsPage==firstPage && this.songsFragment!=null) {
			this.songsFragment.refreshAdapter();
		}
	}
}
