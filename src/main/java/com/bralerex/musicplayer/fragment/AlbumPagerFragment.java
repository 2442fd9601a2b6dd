/*
 * Hosts the album tab. onStart adds an AlbumPreviewFragment to fragment_album_container under tag
 * FRAG_ALBUM_PREVIEW, and that grid later swaps in AlbumDetailFragment under FRAG_ALBUM_DETAIL.
 * The public refresh methods look those screens up by tag and forward the call, doing nothing when
 * the tag is missing or holds another type. refreshAlbumDetail and refreshAlbumPreview only
 * redraw, while refreshAll reloads data in both.
 */
package com.bralerex.musicplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.musicplayer.R;

public class AlbumPagerFragment extends android.support.v4.app.Fragment {
	
	private int pageNo;
	
	/**
	 * The page number travels in the arguments Bundle so it is restored when the fragment is
	 * recreated. It is read back in onCreate().
	 */
	public static AlbumPagerFragment newInstance(int pageNo) {
		Bundle b = new Bundle();
		b.putInt("PAGE_NO", pageNo);
		AlbumPagerFragment fragment = new AlbumPagerFragment();
		fragment.setArguments(b);
		return fragment;
	}
	
	public void refreshAlbumDetail() {
		android.support.v4.app.Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_ALBUM_DETAIL");
		if (fragment instanceof AlbumDetailFragment) {
			((AlbumDetailFragment) fragment).refreshAdapter();
		}
	}
	
	public void refreshAlbumPreview() {
		android.support.v4.app.Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_ALBUM_PREVIEW");
		if (fragment != null && fragment instanceof AlbumPreviewFragment) {
			((AlbumPreviewFragment) fragment).refreshGrid();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		return inflater.inflate(R.layout.frag_album, container, false);
	}
	
	public void refreshAll() {
		FragmentManager manager = getFragmentManager();
		android.support.v4.app.Fragment fragment = manager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
		if (fragment != null && fragment instanceof AlbumPreviewFragment) {
			((AlbumPreviewFragment) fragment).reloadAlbums();
		}
		fragment = manager.findFragmentByTag("FRAG_ALBUM_DETAIL");
		if (fragment != null && fragment instanceof AlbumDetailFragment) {
			((AlbumDetailFragment) fragment).reloadTracks();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, so instances should come from newInstance.
		pageNo = getArguments().getInt("PAGE_NO");
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The tag check stops a second grid from being stacked on the first when onStart runs
		// again, for example on returning from another activity.
		if (manager.findFragmentByTag("FRAG_ALBUM_PREVIEW") == null) {
			transaction.add(R.id.fragment_album_container, new AlbumPreviewFragment(), "FRAG_ALBUM_PREVIEW");
			transaction.commit();
		}
	}
}
