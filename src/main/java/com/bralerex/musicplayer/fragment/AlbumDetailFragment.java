/*
 * Shows the songs of one album, whose title arrives in the arguments Bundle under
 * SELECTED_ALBUM_TITLE, in a vertical RecyclerView with pull-to-refresh and a toolbar carrying
 * back and more buttons. onViewCreated builds the list, adapter and listeners, then posts
 * loadTracks to a Handler; swipe-refresh and the public reloadTracks post the same call. Tapping a
 * song row either opens PlayerActivity, when that song is already the current selection, or asks
 * MainActivity to play it. The more-menu's delete action refuses while any album song is current.
 * Otherwise it confirms, deletes the files, prunes the shared song list at Analytics index 0 and
 * the playlists, then pops back.
 */
package com.bralerex.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.adapter.SongAdapter;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.FileOperations;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AlbumDetailFragment extends android.support.v4.app.Fragment {

	/**
	 * Set from the arguments in onViewCreated before setupToolbar and the posted loadTracks read
	 * it; it stays null when no arguments were supplied.
	 */
	private String albumTitle;
	/**
	 * Holds Song objects mixed with the items MusicUtils.insertAdItems adds, hence the Object
	 * element type. The same instance is handed to SongAdapter, so it is cleared and refilled in
	 * place, never reassigned.
	 */
	private List<Object> tracks;
	private RecyclerView recyclerView;
	private SongAdapter adapter;
	private SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_album_detail, container, false);
	}

	/**
	 * Finds the toolbar through the activity rather than this fragment's view, so the layout must
	 * already be attached. It installs the toolbar as the support action bar with its title
	 * hidden, shows albumTitle in the toolbar's own TextView, and wires the back and more buttons.
	 * The host activity must be an AppCompatActivity for the cast to hold.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_album_detail);
		android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

		TextView tvTitle = (TextView) toolbar
				.findViewById(R.id.tv_album_detail_title);
		tvTitle.setText(albumTitle);

		ImageButton ibBack = (ImageButton) toolbar
				.findViewById(R.id.ib_album_detail_back);
		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(AppConstants.fadeAnimation);
				// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, undoing
				// the replace that AlbumPreviewFragment.openAlbum pushed, so the album grid
				// returns.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		ImageButton ibMore = (ImageButton) toolbar.findViewById(R.id.ib_album_detail_more);
		ibMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(AppConstants.fadeAnimation);
				showMoreMenu(v);
			}
		});
	}

	/**
	 * When the album has no songs and getFragmentManager() is non-null, the list and spinner are
	 * left untouched. Otherwise the list is replaced, even with an empty result, and insertAdItems
	 * runs before the adapter is notified.
	 */
	private void loadTracks() {
		List<Song> list = MusicLibrary.songsByAlbum(albumTitle);
		// An album with no songs, for example after its last song was deleted elsewhere, sends the
		// user back to the grid instead of showing an empty list.
		if (list.size() == 0 && getFragmentManager() != null) {
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			tracks.clear();
			tracks.addAll(list);
			MusicUtils.insertAdItems(tracks);
			adapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Only the positive button does work. The negative listener is empty, so choosing no just
	 * dismisses the dialog.
	 */
	private void confirmDeleteAlbum() {
		new android.support.v7.app.AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_delete_album)
			.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 of Analytics is read as the app-wide song list. Each deleted song is
					// removed from it and the list is stored back, so screens built from it, such
					// as the album grid, no longer list those songs.
					List<Song> mainList = (List<Song>) Analytics.getInstance().get(0);
					boolean success = true;
					// An ad row fails the cast and is skipped; a song that fails or throws counts as
					// a failure, and the remaining songs are still processed. The toast below reports
					// success only when every song was deleted.
					for (int i = 0; i < tracks.size(); i++) {
						try {
							Song song = (Song) tracks.get(i);
							success &= FileOperations.deleteSong(getActivity(), song);
							MusicLibrary.removeMatchingSong(song, mainList);
						} catch (ClassCastException e) {
						} catch (Exception e) {
							success = false;
						}
					}
					Analytics.getInstance().put(0, mainList);

					MainActivity activity = (MainActivity) getActivity();
					// The tab refresh runs after the shared list is written back, so it rebuilds
					// from the reduced list; the other tabs are flagged to rebuild when shown.
					activity.setTabLoaded(2);
					activity.markOtherTabsLoaded(2);
					// Playlist cleanup is a second pass keyed by title and path. Any exception,
					// including an ad row failing the Song cast, is swallowed so the remaining
					// songs are still processed.
					for (int i = 0; i < tracks.size(); i++) {
                        try {
                            Song track = (Song) tracks.get(i);
                            MusicLibrary.removeFromPlaylists(getActivity(), track.getTitle(), track.getPath());
                        } catch (Exception e) {}
					}
					if (success) {
						Toast.makeText(getActivity(), R.string.msg_delete_album_ok, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), R.string.msg_delete_album_failed, Toast.LENGTH_SHORT).show();
					}
					// Returns to the grid because the album no longer has songs to show.
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
	}
	
	/**
	 * The caller must pass the position of a song row, because the item at that position is cast
	 * to Song; the click listener in onViewCreated checks for view type 0 first. Index 2 of
	 * Analytics holds the current PlaybackSelection. When index 1 equals 1 and title, artist and
	 * path all match that selection, the player screen is opened instead of restarting the song.
	 * Otherwise index 1 is set to 1 and MainActivity.playSong is called with the album title as
	 * context.
	 */
	private void playTrack(final int position) {
		MainActivity activity = (MainActivity) getActivity();
		Song song = (Song) tracks.get(position);
		PlaybackSelection selection = (PlaybackSelection) Analytics.getInstance().get(2);
		if ((int) Analytics.getInstance().get(1) == 1
				&& song.getTitle().equals(selection.getTitle())
				&& song.getArtist().equals(selection.getArtist())
				&& song.getPath().equals(selection.getPath())) {
			Intent i = new Intent(activity, PlayerActivity.class);
			startActivity(i);
			MusicUtils.setKeyboardVisible(activity, false);
		} else {
			Analytics.getInstance().put(1, 1);
			activity.playSong((Song) tracks.get(position), albumTitle, 1);
		}
	}
	
	/**
	 * The delete item scans the rows and stops at the first song that MusicLibrary.isCurrentSong
	 * reports as current. In that case a centred toast is shown and no dialog opens. Ad rows fail
	 * the cast and are skipped by the empty catch.
	 */
	private void showMoreMenu(View v) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.ctm_item_album_more, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean found = false;
				switch (item.getItemId()) {
					case R.id.mi_album_delete:
						for (int i = 0; i < tracks.size(); i++) {
							try {
								Song track = (Song) tracks.get(i);
								found = MusicLibrary.isCurrentSong(track.getTitle(), track.getArtist(), track.getPath(), "", 1);
								if (found) break;
							} catch (Exception e) {}
						}
						if (found) {
							Toast toast = Toast.makeText(getActivity(), R.string.msg_song_playing_song_delete_album, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							confirmDeleteAlbum();
						}
						// Returning true consumes the delete click. Any other item returns false
						// and is left to default handling.
						return true;
						
					default:
						return false;
				}
			}
		});
		
		// Force the popup menu to show item icons
		try {
			// Reflection reaches PopupMenu's private mPopup helper to call setForceShowIcon. Any
			// failure, such as the field being absent, is swallowed and the menu simply shows
			// without icons.
			Field field = popupMenu.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			MenuPopupHelper helper = (MenuPopupHelper) field.get(popupMenu);
			helper.setForceShowIcon(true);
		} catch(Exception e) {
		}
		
		popupMenu.show();
	}
	
	/**
	 * Redraws the rows from the current list without querying the library;
	 * AlbumPagerFragment.refreshAlbumDetail calls it.
	 */
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * A Handler built with no arguments posts to the calling thread's Looper, so loadTracks runs
	 * after the current message finishes. This is the path for swipe-refresh and
	 * AlbumPagerFragment.refreshAll.
	 */
	public void reloadTracks() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				loadTracks();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The root view must be focusable and focused to receive key events, so the back key
		// reaches the listener below and pops the whole stack.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				} else {
					return false;
				}
			}
		});

		Bundle args = getArguments();
		if (args != null) {
			albumTitle = args.getString("SELECTED_ALBUM_TITLE");
		}
		setupToolbar();

		tracks = new ArrayList<Object>();
		adapter = new SongAdapter(getActivity(), tracks, 1);

		recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album_detail);
		recyclerView.setAdapter(adapter);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);
		ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

			@Override
			public void onItemClick(RecyclerView view, int position, View v) {
				// Only type-0 rows reach playTrack, because ad rows would fail its Song cast.
				if (MusicUtils.getViewType(tracks, position) == 0) {
					playTrack(position);
				}
			}
		});
		// The posted load runs only after onViewCreated returns, and by then refreshLayout, which
		// is assigned below, is set for loadTracks to stop its spinner.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				loadTracks();
			}
		});

		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album_detail);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				reloadTracks();
			}
		});
	}
}
