/*
 * Hosts one page that shows either the playlist list or one playlist's detail inside
 * fragment_playlist_container, using the same FragmentManager that holds this fragment and finding
 * each child by its tag. Other code calls requestDetail or requestRefresh before this fragment
 * starts; onStart consumes the detail flag, and onStart or onResume consumes the refresh flag. The
 * refresh, ads and reload methods forward to whichever tagged child exists.
 */
package com.bralerex.musicplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.musicplayer.R;

public class PlaylistHostFragment extends Fragment {
	/**
	 * Static, so one request is shared by every instance and stays set until a start or resume
	 * consumes it.
	 */
	private static boolean refreshRequested = false;
	private static boolean detailRequested = false;
	private int pageNo;
	
	public static void requestDetail() {
		detailRequested = true;
	}
	
	public static void requestRefresh() {
		refreshRequested = true;
	}
	
	/**
	 * pageNo travels in the arguments bundle, which the framework restores when the fragment is
	 * recreated; onCreate reads it back, so instances must come from here.
	 */
	public static PlaylistHostFragment newInstance(int pageNo) {
		Bundle args = new Bundle();
		args.putInt("PAGE_NO", pageNo);
		PlaylistHostFragment fragment = new PlaylistHostFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	public void refreshFragments() {
		FragmentManager fm = getFragmentManager();
		Fragment fRef = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
		if (fRef != null && fRef instanceof PlaylistFragment) {
			((PlaylistFragment)fRef).refreshList();
		}
		
		fRef = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
		// instanceof is false for null, so a missing detail fragment is skipped.
		if (fRef instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)fRef).refreshAdapter();
		}
	}
	
	public void refreshAds() {
		FragmentManager fm = getFragmentManager();
		Fragment fRef = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
		if (fRef != null && fRef instanceof PlaylistFragment) {
			((PlaylistFragment)fRef).refreshAds();
		}
		
		fRef = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
		if (fRef != null && fRef instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)fRef).refreshAds();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View view = inflater.inflate(R.layout.frag_playlist, container, false);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageNo = getArguments().getInt("PAGE_NO");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (!detailRequested) {
			FragmentManager fm = getFragmentManager();
			Fragment fRef = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
			// Adds the list only when no fragment holds its tag, so repeated starts do not stack
			// copies.
			if (fRef == null) {
				fRef = new PlaylistFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fragment_playlist_container, fRef, "FRAG_PLAYLIST_PREVIEW");
				ft.commit();
			}
		} else {
			// Cleared first so the next start shows the list branch unless another request
			// arrives. The detail replaces the container's content and goes on the back stack, so
			// popping it restores what was there.
			detailRequested = false;
			FragmentManager fm = getFragmentManager();
			Fragment fRef = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
			if (fRef == null) {
				fRef = new PlaylistDetailFragment();
			}
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_playlist_container, fRef, "FRAG_PLAYLIST_DETAIL");
			ft.addToBackStack(null);
			ft.commit();
			if (fRef instanceof PlaylistDetailFragment) {
				((PlaylistDetailFragment)fRef).reloadSongs();
			}
		}
		
		// Both this method and onResume() act on a pending refresh and then clear the flag, so the reload
		// happens once.
		if (refreshRequested) {
			reloadFragments();
			refreshRequested = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (refreshRequested) {
			reloadFragments();
			refreshRequested = false;
		}
	}
	
	/**
	 * Unlike refreshFragments, which only rebinds, this makes both children read their data again.
	 */
	public void reloadFragments() {
		FragmentManager fm = getFragmentManager();
		Fragment fRef = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
		if (fRef != null && fRef instanceof PlaylistFragment) {
			((PlaylistFragment)fRef).reloadPlaylists();
		}
		
		fRef = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
		if (fRef != null && fRef instanceof PlaylistDetailFragment) {
			((PlaylistDetailFragment)fRef).reloadSongs();
		}
	}
}
