/*
 * Builds a three-column grid of albums from the shared song list at Analytics index 0, with an
 * empty-state icon, text and ad container shown when there are none. onViewCreated sets up the
 * toolbar, grid, adapter and listeners, then posts loadAlbums; pull-to-refresh and reloadAlbums
 * post the same call. Tapping an album replaces this screen with AlbumDetailFragment and pushes it
 * on the back stack, so back returns here. The albums list is shared with AlbumAdapter and is
 * mutated in place.
 */
package com.bralerex.musicplayer.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.SettingsActivity;
import com.bralerex.musicplayer.adapter.AlbumAdapter;
import com.bralerex.musicplayer.model.MediaEntry;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumPreviewFragment extends android.support.v4.app.Fragment {

	private AlbumAdapter adapter;
	/**
	 * Holds MediaEntry albums plus the items insertAdItems adds. It is the same instance the
	 * adapter renders, so it is cleared and refilled, never reassigned.
	 */
	private List<Object> albums;
	private SwipeRefreshLayout refreshLayout;
	private ImageView emptyIcon;
	private TextView emptyText;
	/**
	 * Visible only in the empty state; refreshGrid loads ads into it.
	 */
	private ViewGroup adsContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_album_preview, container, false);
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_album);
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
		activity.setSupportActionBar(toolbar);
		// The result of getSupportActionBar() is null-checked here.
		if (activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		ImageButton btSettings = (ImageButton) toolbar
				.findViewById(R.id.ib_album_settings);
		btSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), SettingsActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * A non-empty result replaces the list, adds ad items and hides the empty-state views. An
	 * empty result clears the list and shows them. Both paths notify the adapter and stop the
	 * refresh spinner.
	 */
	private void loadAlbums() {
		List<MediaEntry> list = buildAlbumList();
		if (list.size() > 0) {
			albums.clear();
			albums.addAll(list);
			MusicUtils.insertAdItems(albums);
			emptyIcon.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			adsContainer.setVisibility(View.GONE);
		} else {
			albums.clear();
			emptyIcon.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			adsContainer.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		refreshLayout.setRefreshing(false);
	}

	/**
	 * Walks every song and keeps the first one seen for each album name, so albums are merged by
	 * name, not id. The entry takes that song's album id, an artist from songsByAlbum and an art
	 * URI made by appending the id to the albumart content URI. Names are then sorted with
	 * String.compareTo, which is case-sensitive: "Zed" sorts before "abc". The method returns an
	 * empty list when the shared list is null or empty.
	 */
	private List<MediaEntry> buildAlbumList() {
		List<MediaEntry> albums = new ArrayList<MediaEntry>();
		Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
		List<Song> allTracks = (List<Song>) Analytics.getInstance().get(0);
		if (allTracks == null || allTracks.size() <= 0) {
			return albums;
		}

		for (Song song : allTracks) {
			MediaEntry album = new MediaEntry(song.getAlbumId(),
					song.getAlbum());
			// containsAlbum is a linear scan, so the whole pass grows with songs times distinct
			// albums.
			if (!containsAlbum(albums, song.getAlbum())) {
				List<Song> temp = MusicLibrary.songsByAlbum(album.getName());
				if (temp.size() > 0) {
					// The entry's artist field holds the artist of the album's first song. It stays
					// unset when songsByAlbum returns nothing.
					album.setArtist(temp.get(0).getArtist());
				}
				album.setUri(ContentUris.withAppendedId(albumArtUri,
						album.getId()));
				albums.add(album);
			}
		}

		Collections.sort(albums, new Comparator<MediaEntry>() {

			@Override
			public int compare(MediaEntry lhs, MediaEntry rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		
		return albums;
	}

	/**
	 * The album name travels under SELECTED_ALBUM_TITLE, the key AlbumDetailFragment reads.
	 * replace plus addToBackStack(null) lets that fragment's popBackStack bring this grid back.
	 * The position must hold a MediaEntry.
	 */
	private void openAlbum(final int position) {
		AlbumDetailFragment fragment = new AlbumDetailFragment();
		Bundle args = new Bundle();
		args.putString("SELECTED_ALBUM_TITLE", ((MediaEntry) albums.get(position)).getName());
		fragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_album_container, fragment,
				"FRAG_ALBUM_DETAIL");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * The match is exact and case-sensitive, so "Live" and "live" become separate albums.
	 */
	private boolean containsAlbum(List<MediaEntry> albums, String name) {
		for (MediaEntry album : albums) {
			if (name.equals(album.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reloads the empty-state ads and redraws the grid without rebuilding the album list;
	 * AlbumPagerFragment.refreshAlbumPreview calls it.
	 */
	public void refreshGrid() {
		MusicUtils.loadAds(adsContainer);
		adapter.notifyDataSetChanged();
	}

	public void reloadAlbums() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				loadAlbums();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar();

		albums = new ArrayList<Object>();
		adapter = new AlbumAdapter(getActivity(), albums);

		RecyclerView gridView = (RecyclerView) getActivity().findViewById(R.id.rv_album);
		gridView.setHasFixedSize(true);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// Header items span the full row
				return adapter.getItemViewType(position) == 1 ? 3 : 1;
			}
		});
		gridView.setLayoutManager(layoutManager);
		gridView.setAdapter(adapter);
		
		emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_album_no_album);
		emptyText = (TextView) getActivity().findViewById(R.id.tv_album_no_album);
		adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_album);

		ItemClickSupport.attachTo(gridView).setOnItemClickListener(
				new ItemClickSupport.OnItemClickListener() {

					@Override
					public void onItemClick(RecyclerView view, int position,
							View v) {
						// After insertAdItems the list can hold non-album items. openAlbum
						// casts to MediaEntry, so only type-0 positions may reach it.
						if (MusicUtils.getViewType(albums, position) == 0) {
							openAlbum(position);
						}
					}
				});

		// Posting delays loadAlbums until onViewCreated has returned, so refreshLayout, which is
		// assigned below, exists when loadAlbums stops its spinner.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				loadAlbums();
			}
		});

		refreshLayout = (SwipeRefreshLayout) getActivity()
				.findViewById(R.id.srl_album);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						reloadAlbums();
					}
				});
	}
}
