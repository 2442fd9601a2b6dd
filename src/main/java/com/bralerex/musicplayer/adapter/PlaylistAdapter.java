/*
 * Binds a mixed list of playlist Folder items and NativeExpressAdView ads to a RecyclerView. View
 * type 1 gets an ad row and any other type gets a playlist row. Each playlist row's more button
 * opens a PopupWindow placed above or below the button. Its rename and delete entries refuse to
 * act while a track of that playlist is playing, and otherwise open a dialog. Confirmed changes
 * are written to PlaylistStore first and then to the in-memory list, after which the adapter is
 * notified or the owning PlaylistFragment is asked to reload.
 */
package com.bralerex.musicplayer.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.fragment.PlaylistFragment;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.List;

public class PlaylistAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Cast to MainActivity for the window manager and the keyboard helper, so it must be that
	 * activity.
	 */
	private Context context;
	/**
	 * Receives reloadPlaylists() when a deletion leaves zero or one item in the list.
	 */
	private PlaylistFragment listener;
	/**
	 * The caller's list is stored by reference, so removals during delete change the caller's list
	 * as well; it holds Folder items and ad views side by side.
	 */
	private List<Object> playlists;
	/**
	 * Holds the last popup shown, so a new menu can dismiss it first and the menu's own click
	 * handlers can close it.
	 */
	private PopupWindow popupWindow;

	/**
	 * Data binding for playlist fragment
	 */

	public PlaylistAdapter(Context context, PlaylistFragment listener,
			List<Object> playlists) {
		this.playlists = playlists;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Show popup over more button
	 * 
	 * @param view
	 * @param playlist
	 * @param p
	 *            position
	 */
	private void showPlaylistMenu(View view, final Folder playlist, final int p) {
		// Dismiss survived popup window
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		// Inflate popup layout
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.popup_more_playlist, null);
		// WRAP_CONTENT sizes the popup to its layout; it is made outside-touchable and given a
		// transparent background drawable.
		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		ImageView arrowUp = (ImageView) popupView
				.findViewById(R.id.pw_playlist_arrow_up);
		ImageView arrowDown = (ImageView) popupView
				.findViewById(R.id.pw_playlist_arrow_down);

		// Determine position of popup
		int[] location = new int[2];

		view.getLocationOnScreen(location);

		// Anchor bounds in screen coordinates, used to decide whether there is room above the
		// button.
		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + view.getWidth(), location[1] + view.getHeight());

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((MainActivity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// The room needed above the button is twice the one-item threshold dimension; arrowHeight
		// shifts the popup toward the button.
		int heightRange = (int) context.getResources().getDimension(
				R.dimen.dp_popup_threshold_one_item)
				* 2;
		int arrowHeight = (int) context.getResources().getDimension(
				R.dimen.dp_popup_arrow);

		// Show popup at suitable position
		if (anchorRect.top < heightRange + view.getHeight()) {
			// Too little room above (anchor top below twice the threshold plus the button height):
			// show below with the up arrow, y measured from the top as anchor bottom minus
			// arrowHeight, x half the button width from the right edge.
			arrowDown.setVisibility(View.GONE);
			arrowUp.setVisibility(View.VISIBLE);

			popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
					view.getWidth() / 2, anchorRect.bottom - arrowHeight);
		} else {
			// Otherwise show above, y measured from the screen bottom; e.g. a 1920 px screen,
			// anchor top 1500 and arrowHeight 20 give y = 1920 - 1500 - 20 = 400.
			arrowDown.setVisibility(View.VISIBLE);
			arrowUp.setVisibility(View.GONE);

			popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT,
					view.getWidth() / 2, displayMetrics.heightPixels
							- anchorRect.top - arrowHeight);
		}

		LinearLayout renameButton = (LinearLayout) popupView
				.findViewById(R.id.pw_playlist_rename);

		renameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Animate button click
				v.startAnimation(AppConstants.fadeAnimation);

				popupWindow.dismiss();

				// Check if any song in this playlist is
				// playing. Do not allow rename if so.
				if (containsPlayingSong(playlist.getName())) {
					Toast toast = Toast.makeText(context,
							R.string.msg_song_playing_song_rename_playlist,
							Toast.LENGTH_SHORT);

					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					return;
				}

				// Reached only when no track of the playlist is the current song.
				showRenameDialog(playlist, p);
			}
		});

		LinearLayout deleteButton = (LinearLayout) popupView
				.findViewById(R.id.pw_playlist_delete);

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Animate button click
				v.startAnimation(AppConstants.fadeAnimation);

				popupWindow.dismiss();

				// Check if any song in this playlist is
				// playing. Do not allow delete if so.
				if (containsPlayingSong(playlist.getName())) {
					Toast toast = Toast.makeText(context,
							R.string.msg_song_playing_song_delete_playlist,
							Toast.LENGTH_SHORT);

					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					return;
				}

				showDeleteDialog(playlist, p);
			}
		});
	}

	/**
	 * Show rename dialog
	 * 
	 * @param playlist
	 */
	private void showRenameDialog(final Folder playlist, final int position) {
		// Dialog to get a new name
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
		alert.setTitle(R.string.rename_playlist);

		// Get placeholder name
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefilled with the current name so the user edits it rather than typing from scratch.
		input.setText(playlist.getName());
		input.setSingleLine();
		input.setPadding(50, 20, 20, 20);
		input.requestFocus();

		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; both buttons hide it again and the dismiss listener below
		// hides it once more.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		alert.setView(input);

		// Save new name if ok
		alert.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int w) {
				// The dialog closes after any outcome: an empty name or a clash only shows a
				// toast. On success the store call reads the old name from playlist, so it must
				// run before setName replaces it.
				String newName = input.getText().toString();

				if (newName.isEmpty()) {
					Toast toast = Toast.makeText(context,
							R.string.msg_playlist_name_empty,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} // Do not allow rename to Favorites
				else {
					// The match is exact and case-sensitive, so only the spelling "Favorites" is
					// changed; the resulting "favorites" then goes through the clash check like
					// any other name.
					if (newName.equals("Favorites")) {
						newName = newName.toLowerCase();
					}

					// Cannot rename to same new name as any existing
					// playlist
					if (playlistNameExists(newName)) {
						Toast toast = Toast.makeText(context,
								R.string.msg_playlist_name_exist,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						// Rename in data store
						PlaylistStore.getInstance(context).renamePlaylist(
								playlist.getName(), newName);

						// Rename in data set
						playlist.setName(newName);

						// Notify data set changed
						notifyItemChanged(position);
					}
				}

				// Hide the keyboard whatever the outcome above.
				imm.hideSoftInputFromWindow(input.getWindowToken(),
						InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
		});

		// Dismiss if cancel
		alert.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int w) {

				// Hide the keyboard before cancelling, as the Save path does.
				imm.hideSoftInputFromWindow(input.getWindowToken(),
						InputMethodManager.RESULT_UNCHANGED_SHOWN);

				d.cancel();
			}
		});

		// Prevent keyboard on top of popup from remaining
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including after Save or Cancel, as a final keyboard
				// hide through the activity.
				MusicUtils.setKeyboardVisible((MainActivity) context, false);
			}
		});

		alert.show();
	}

	/**
	 * Check if any song in this playlist is playing
	 * 
	 * @param name
	 *            playlist name
	 */
	private boolean containsPlayingSong(String name) {
		// Get all songs in this playlist
		List<Song> songs = PlaylistStore.getInstance(context).getTracks(name);

		// Each stored track is checked against the current song by title, artist, path and
		// playlist name, with the fixed argument 4. Returns on the first match, and false for an
		// empty playlist.
		for (int i = 0; i < songs.size(); i++) {
			Song s = songs.get(i);

			// Check if this song is current playing song
			if (MusicLibrary.isCurrentSong(s.getTitle(), s.getArtist(),
					s.getPath(), name, 4)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Show delete dialog
	 * 
	 * @param playlist
	 */
	private void showDeleteDialog(final Folder playlist, final int position) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);

		alert.setMessage(R.string.confirm_delete_playlist);

		// Delete if yes
		alert.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int w) {
				String name = playlist.getName();

				// The literal name "Favorites" can never be deleted; the dialog still closes after
				// the toast.
				if ("Favorites".equals(name)) {
					Toast toast = Toast.makeText(context,
							R.string.msg_cannot_delete_default_playlist,
							Toast.LENGTH_SHORT);

					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// Delete in data store
					PlaylistStore.getInstance(context).deletePlaylist(name);

					// Update data set
					playlists.remove(position);

					// With zero items left the fragment rebuilds the list. With exactly one left,
					// that item is removed too before the reload. Otherwise
					// MusicUtils.insertAdItems runs on the list before a full refresh.
					if (playlists.size() == 0) {
						listener.reloadPlaylists();
					} else if (playlists.size() == 1) {
						playlists.remove(0);
						listener.reloadPlaylists();
					} else {
						MusicUtils.insertAdItems(playlists);

						// Update data set UI
						notifyDataSetChanged();
					}

					// Inform deletion complete
					Toast toast = Toast.makeText(context,
							R.string.msg_delete_playlist_ok, Toast.LENGTH_SHORT);

					toast.show();
				}
			}
		});

		// Do not delete if no
		alert.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int w) {
				// Do nothing

			}
		});

		Dialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Check playlist name existence
	 * 
	 * @param name
	 */
	private boolean playlistNameExists(String name) {
		// Items that are not Folder throw in the cast and are skipped by the empty catch. The
		// comparison is exact, so "Rock" and "rock" count as different names.
		for (int i = 0; i < playlists.size(); i++) {
			try {
				Folder f = (Folder) playlists.get(i);

				// Check if new name same as any existing playlist
				if (name.equals(f.getName())) {
					return true;
				}
			} catch (Exception e) {

			}
		}

		return false;
	}

	@Override
	public int getItemCount() {
		// Counts ad items as well as playlists.
		return this.playlists.size();
	}

	@Override
	public int getItemViewType(int position) {
		// MusicUtils decides the type; 1 selects the ad branch in both onCreateViewHolder and
		// onBindViewHolder.
		return MusicUtils.getViewType(playlists, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
			final int position) {

		switch (getItemViewType(position)) {
			case 1 : {
				// The holder's root view is the container; it is emptied first because a recycled
				// row may still hold another ad.
				ViewGroup adContainer = (ViewGroup) ((PlaylistAdHolder) holder).itemView;
	
				adContainer.removeAllViews();
	
				final NativeExpressAdView ad = (NativeExpressAdView) playlists.get(position);
	
				// An Android view can have only one parent, so the ad is detached from its
				// previous container, else addView would throw.
				if (ad.getParent() != null) {
					((ViewGroup) ad.getParent()).removeView(ad);
				}
				
				adContainer.addView(ad);
	
				break;
			}
			
			default : {
				final PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
				final Folder playlist = (Folder) playlists.get(position);

				// Load cover image when no thumbnail is available
				if (playlist.getThumbnail() == null) {
					// Without a thumbnail, Glide loads getCover(), showing the default art while
					// loading and on error.
					Glide.with(context).load(playlist.getCover())
							.placeholder(R.drawable.ic_img_playlist_default)
							.error(R.drawable.ic_img_playlist_default)
							.into(viewHolder.art);
				} else {
					viewHolder.art.setImageBitmap(playlist.getThumbnail());
				}

				viewHolder.name.setText(playlist.getName());

				int tracksInFolder = PlaylistStore.getInstance(context)
						.countTracks(playlist.getName());

				// Counts of 0 and 1 both use the singular string, e.g. "0 " + info_song_one; 2 and
				// above use the plural.
				String info = tracksInFolder + " ";

				if (tracksInFolder <= 1) {
					info += context.getResources().getString(
							R.string.info_song_one);
				} else {
					info += context.getResources().getString(
							R.string.info_song_multi);
				}

				viewHolder.info.setText(info);

				// Show popup menu when more button is clicked
				viewHolder.moreButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Animate button click
						view.startAnimation(AppConstants.fadeAnimation);
						// The position captured at bind time is passed on and later used as the
						// index for removal and refresh.
						showPlaylistMenu(view, playlist, position);
					}
				});
				
				break;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;

		switch (viewType) {
			case 1 : {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.native_ads_layout, parent, false);
	
				holder = new PlaylistAdHolder(view);
	
				break;
			}
	
			default : {
				// Inflate item layout
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_playlist, parent, false);
	
				holder = new PlaylistViewHolder(view);
				break;
			}
		}

		return holder;
	}

	/**
	 * Caches the row's views, looked up once when the holder is created.
	 */
	static class PlaylistViewHolder extends RecyclerView.ViewHolder {
		ImageView art;
		TextView name;
		TextView info;
		ImageButton moreButton;

		public PlaylistViewHolder(View view) {
			super(view);
			art = (ImageView) view.findViewById(R.id.iv_playlist_art);
			name = (TextView) view.findViewById(R.id.tv_playlist_name);
			info = (TextView) view.findViewById(R.id.tv_playlist_info);
			moreButton = (ImageButton) view.findViewById(
					R.id.ib_item_playlist_more);
		}
	}
	
	/**
	 * Needs no fields; onBindViewHolder uses its itemView directly as the ad container.
	 */
	protected static class PlaylistAdHolder extends RecyclerView.ViewHolder {

		public PlaylistAdHolder(View itemView) {
			super(itemView);
		}
	}
}
