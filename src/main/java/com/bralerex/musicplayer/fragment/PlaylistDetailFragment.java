/*
 * Lists the tracks of one playlist, named by the "SELECTED_PLAYLIST_TITLE" argument, with ad items
 * mixed in, an empty state, swipe-to-refresh and a toolbar for adding songs, a more menu and going
 * back. Loading runs through updateSongs, posted to this thread's queue: queryPlaylistSongs reads
 * the store, removes tracks that no longer match the list held in Analytics slot 0, and the result
 * refills songs in place. Tapping a row compares it with Analytics slots 1 and 2 to choose between
 * reopening the player and starting playback through MainActivity. The back key and the back
 * button both pop the whole fragment back stack.
 */
package com.bralerex.musicplayer.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.activities.PlaylistAddSongActivity;
import com.bralerex.musicplayer.adapter.PlaylistSongAdapter;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistDetailFragment extends Fragment {
	private String playlistTitle;
	private ImageView emptyIcon;
	private TextView emptyText;
	private RecyclerView songList;
	/**
	 * Holds Song objects plus items added by MusicUtils.insertAdItems; the adapter keeps this same
	 * list, so it is cleared and refilled rather than replaced.
	 */
	private List<Object> songs;
	private PlaylistSongAdapter songAdapter;
	private SwipeRefreshLayout swipeRefresh;
	private ViewGroup emptyAdsContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		return inflater.inflate(R.layout.frag_playlist_detail, container, false);
	}
	
	/**
	 * PlaylistHostFragment calls this right after committing the transaction that shows this
	 * fragment; the work runs on a later message of this thread's queue.
	 */
	public void reloadSongs() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				updateSongs();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAds();
	}
	
	/**
	 * Runs from onResume, so it relies on songAdapter and emptyAdsContainer having been set in
	 * onViewCreated; notifying the adapter rebinds every row.
	 */
	public void refreshAds() {
		MusicUtils.loadAds(emptyAdsContainer);
		songAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The root view must hold focus for its key listener to see the back key; popping with a
		// null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}
				return false;
			}
		});
		
		Bundle args = getArguments();
		if (args != null) {
			playlistTitle = args.getString("SELECTED_PLAYLIST_TITLE");
		}
		
		// setupToolbar puts playlistTitle in the title view, so it runs after the argument is
		// read.
		setupToolbar();
		
		songs = new ArrayList<>();
		songAdapter = new PlaylistSongAdapter(getActivity(), this, songs, playlistTitle);
		songList = (RecyclerView)getActivity().findViewById(R.id.rv_pl_detail);
		songList.setAdapter(songAdapter);
		songList.setLayoutManager(new LinearLayoutManager(getActivity()));
		DividerItemDecoration divider = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
		songList.addItemDecoration(divider);
		
		emptyIcon = (ImageView)getActivity().findViewById(R.id.iv_pl_detail_no_song);
		emptyText = (TextView)getActivity().findViewById(R.id.tv_pl_detail_no_song);
		emptyAdsContainer = (ViewGroup)getActivity().findViewById(R.id.ll_ads_container_empty_pl_detail);
		
		// Only rows whose view type is 0 start playback; that check is what lets playSong cast the
		// item to Song.
		ItemClickSupport.attachTo(songList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView recyclerView, int position, View view) {
				if (MusicUtils.getViewType(songs, position) == 0) {
					playSong(position);
				}
			}
		});
		
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				updateSongs();
			}
		});
		
		// Assigned after updateSongs was posted; the posted runnable runs only after onViewCreated
		// returns, so it finds this field set.
		swipeRefresh = (SwipeRefreshLayout)getActivity().findViewById(R.id.srl_pl_detail);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadSongs();
			}
		});
	}
	
	/**
	 * With tracks, songs is refilled, ad items are inserted and the empty views are hidden; with
	 * none, songs is emptied and the empty icon, text and ad container show. Both paths rebind the
	 * list and stop the refresh spinner.
	 */
	private void updateSongs() {
		List<Song> trackList = queryPlaylistSongs();
		if (trackList.size() > 0) {
			songs.clear();
			songs.addAll(trackList);
			MusicUtils.insertAdItems(songs);
			emptyIcon.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			emptyAdsContainer.setVisibility(View.GONE);
		} else {
			songs.clear();
			emptyIcon.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			emptyAdsContainer.setVisibility(View.VISIBLE);
		}
		songAdapter.notifyDataSetChanged();
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Drops stored tracks that no longer appear in the checked list, then reads again. For a
	 * playlist of three tracks where one no longer matches on title, artist and path, that track
	 * is deleted by title and the second read returns two.
	 */
	private List<Song> queryPlaylistSongs() {
		List<Song> trackList = PlaylistStore.getInstance(getActivity()).getTracks(playlistTitle);
		if (trackList.size() > 0) {
			// Analytics slot 0 supplies the list every stored track is checked against.
			@SuppressWarnings("unchecked")
			List<Song> library = (List<Song>)Analytics.getInstance().get(0);
			boolean deleted = false;
			for (int i = 0; i < trackList.size(); i++) {
				Song track = trackList.get(i);
				if (!containsSong(track, library)) {
					deleted = true;
					PlaylistStore.getInstance(getActivity()).deleteTrack(track.getTitle(), playlistTitle);
				}
			}
			// The store is read again only when something was deleted, so the returned list
			// matches the store.
			if (deleted) {
				trackList = PlaylistStore.getInstance(getActivity()).getTracks(playlistTitle);
			}
		}
		return trackList;
	}
	
	/**
	 * Index must point at a Song row. When Analytics slot 1 already holds 4 and slot 2 matches the
	 * selected song on title, artist and path, the player screen is opened and playback is left
	 * alone; otherwise slot 1 is set to 4 and MainActivity plays the song under this playlist's
	 * title.
	 */
	private void playSong(int index) {
		MainActivity activity = (MainActivity)getActivity();
		Song selectedSong = (Song)songs.get(index);
		PlaybackSelection currentSong = (PlaybackSelection)Analytics.getInstance().get(2);
		// let song continue
		if ((int)Analytics.getInstance().get(1) == 4 &&
				selectedSong.getTitle().equals(currentSong.getTitle()) &&
				selectedSong.getArtist().equals(currentSong.getArtist()) &&
				(selectedSong.getPath().equals(currentSong.getPath()))) {
			Intent intent = new Intent(activity, PlayerActivity.class);
			startActivity(intent);
			MusicUtils.setKeyboardVisible(activity, false);
		} else {
			Analytics.getInstance().put(1, 4);
			activity.playSong((Song)songs.get(index), playlistTitle, 4);
		}
	}
	// play a random song of this playlist
	private void shuffleAll() {
		if (songs != null && songs.size() > 0) {
			// Draws indices until one holds something other than a NativeExpressAdView, then
			// starts that song from the beginning.
			Random random = new Random();
			boolean selected = false;
			// testing random select an index to see if it is an NativeExpressAdView
			do {
				int index = random.nextInt(songs.size());
				NativeExpressAdView adTest = null;
				// A ClassCastException here means the element is not an ad view, so adTest stays
				// null.
				try {
					adTest = (NativeExpressAdView)songs.get(index);
				} catch (Exception e) {
				}
				// if not, make it current selection and play
				if (adTest == null) {
					Analytics.getInstance().put(1, 4);
					((MainActivity)getActivity()).playSongFromStart((Song)songs.get(index), playlistTitle, 4);
					selected = true;
				}
			} while (!selected);
		}
	}

	/**
	 * Handles shuffle-all and save-as; any other item returns false so the click is not consumed.
	 */
	private void showMoreMenu(View source) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), source);
		popupMenu.getMenuInflater().inflate(R.menu.ctm_playlist_more, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_shuffle_all:
					shuffleAll();
					return true;
				case R.id.menu_save_as:
					showSaveAsDialog();
					return true;
				}
				
				return false;
			}
		});
		
		// force the popup to show the menu icons
		try {
			// Reads the private mPopup field of the support PopupMenu by reflection; if the field
			// is missing or of another type the exception is swallowed and the menu shows without
			// icons.
			Field field = popupMenu.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			MenuPopupHelper popup = (MenuPopupHelper)field.get(popupMenu);
			popup.setForceShowIcon(true);
		} catch (Exception e) {
		}
		
		popupMenu.show();
	}
	
	/**
	 * Prefills "Copy of <title>" and forces the soft keyboard open. Saving with an empty name, or
	 * with a name a non-favourites playlist already uses, shows a centred toast; a new name copies
	 * the playlist and pops the back stack. AlertDialog buttons dismiss the dialog in every case,
	 * and each path hides the keyboard.
	 */
	private void showSaveAsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.add_save_as_playlist);
		final EditText newName = new EditText(getActivity());
		newName.setInputType(InputType.TYPE_CLASS_TEXT);
		newName.setText("Copy of " + playlistTitle);
		newName.setSingleLine();
		newName.setPadding(50, 20, 20, 20);
		newName.requestFocus();
		final InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
		builder.setView(newName);
		builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = newName.getText().toString();
				if (name.isEmpty()) {
					Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					if (!playlistExists(name)) {
						PlaylistStore.getInstance(getActivity()).copyPlaylist(playlistTitle, name);
						Toast.makeText(getActivity(), R.string.msg_playlist_copy_ok, Toast.LENGTH_SHORT).show();
						getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else {
						Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				inputManager.hideSoftInputFromWindow(newName.getWindowToken(), 0);
			}
		});
		builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inputManager.hideSoftInputFromWindow(newName.getWindowToken(), 0);
				dialog.cancel();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Hides the keyboard however the dialog closes.
				MusicUtils.setKeyboardVisible(PlaylistDetailFragment.this.getActivity(), false);
			};
		});
		builder.show();
	}
	
	/**
	 * Linear scan; a match needs title, artist and path all equal, so a song whose path changed
	 * counts as missing.
	 */
	private boolean containsSong(Song item, List<Song> library) {
		for (int i = 0; i < library.size(); i++) {
			Song element = library.get(i);
			if (item.getTitle().equals(element.getTitle()) &&
					item.getArtist().equals(element.getArtist()) &&
					item.getPath().equals(element.getPath())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive comparison against the playlists from getPlaylistsExceptFavorites
	 * only.
	 */
	private boolean playlistExists(String title) {
		List<Folder> playlists = PlaylistStore.getInstance(getActivity()).getPlaylistsExceptFavorites();
		for (int i = 0; i < playlists.size(); i++)
			if (title.equals(playlists.get(i).getName())) {
				return true;
			}
		return false;
	}
	
	/**
	 * Rebinds rows from the current list without reading the store; reloadSongs is the call that
	 * re-queries.
	 */
	public void refreshAdapter() {
		songAdapter.notifyDataSetChanged();
	}
	
	private void setupToolbar() {
		Toolbar tb = (Toolbar)getActivity().findViewById(R.id.tb_pl_detail);
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
		activity.setSupportActionBar(tb);
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// set title
		TextView title = (TextView)tb.findViewById(R.id.tv_pl_detail_title);
		title.setText(playlistTitle);
		
		// set button
		ImageButton addSongBtn = (ImageButton)tb.findViewById(R.id.ib_pl_detail_add);
		addSongBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AppConstants.fadeAnimation);
				Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
				// Same extra key as the argument this fragment reads, so the add screen gets the
				// playlist name.
				intent.putExtra("SELECTED_PLAYLIST_TITLE", playlistTitle);
				startActivity(intent);
			}
		});
		
		ImageButton moreBtn = (ImageButton)tb.findViewById(R.id.ib_pl_detail_more);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AppConstants.fadeAnimation);
				showMoreMenu(v);
			}
		});
		
		ImageButton back = (ImageButton)tb.findViewById(R.id.ib_pl_detail_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AppConstants.fadeAnimation);
				// Same full pop as the back key handler in onViewCreated.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
	}
}
