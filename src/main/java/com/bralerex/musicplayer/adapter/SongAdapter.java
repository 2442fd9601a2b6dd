/*
 * Lists the songs of one tab, chosen by mode, and runs per-song actions from a popup: add to a
 * playlist, add to Favorites, rename and delete. Each action works through PlaylistStore,
 * FileOperations, MusicLibrary or the shared Analytics store, and rename and delete then call
 * refreshTabs so MainActivity updates its tab flags. Rename and delete are refused with a toast
 * while MusicLibrary.isCurrentSong matches the song. Only one popup exists at a time, because
 * opening a new one dismisses the last.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.SongToPlaylistActivity;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.FileOperations;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists songs with ads mixed in. items holds both Song and NativeExpressAdView entries, and the
 * view type from MusicUtils.getViewType decides which cast each position gets. mode is
 * compared with the current fragment position to decide where the playing icon may show. context
 * must be a MainActivity, because it is cast to one in several places.
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Object> items;
    /**
     * refreshTabs reacts only to the values 0, 1 and 2. The playing icon shows only while the
     * value stored in Analytics under key 1 equals this one.
     */
    private int mode;
    private PopupWindow popupWindow;

    public SongAdapter(final Context context, List<Object> items, int mode) {
        this.items = items;
        this.context = context;
        this.mode = mode;
    }

    /**
     * For modes 0 to 2 it calls setTabLoaded and markOtherTabsLoaded with that same index; for
     * example, mode 1 calls both with 1. Any other mode does nothing.
     */
    private void refreshTabs() {
        if (mode == 0) {
            ((MainActivity) context).setTabLoaded(0);
            ((MainActivity) context).markOtherTabsLoaded(0);
        } else if (mode == 1) {
            ((MainActivity) context).setTabLoaded(1);
            ((MainActivity) context).markOtherTabsLoaded(1);
        } else if (mode == 2) {
            ((MainActivity) context).setTabLoaded(2);
            ((MainActivity) context).markOtherTabsLoaded(2);
        }
    }

    /**
     * Opens the more menu for one song, placed below or above the anchor by its distance from the
     * screen top. Each of the four actions wired here first fades the tapped item and dismisses
     * the popup.
     */
    private void showPopupMenu(View v, final Song song, final int position) {

        if (null != popupWindow) {
            popupWindow.dismiss();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.popup_more_song, null);
        popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView arrow_up = (ImageView) popupView.findViewById(R.id.pw_song_arrow_up);
        ImageView arrow_down = (ImageView) popupView.findViewById(R.id.pw_song_arrow_down);

        int[] screenLocation = new int[2];
        v.getLocationOnScreen(screenLocation);
        Rect touchRect = new Rect();
        touchRect.left = screenLocation[0];
        touchRect.top = screenLocation[1];
        touchRect.right = touchRect.left + v.getWidth();
        touchRect.bottom = touchRect.top + v.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The cast truncates the dimension before the multiplication, so 37.5 px becomes 37 * 4 =
        // 148. The required margin is four times the one-item threshold.
        int threshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item) * 4;
        int popupArrow = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // Example: with threshold 148 and a 48 px button whose top is at 150, 150 < 196, so the
        // menu opens below with its up arrow.
        if (touchRect.top < threshold + v.getHeight()) {
            // show bottom
            arrow_down.setVisibility(View.GONE);
            arrow_up.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, v.getWidth() / 2, touchRect.bottom - popupArrow);
        } else {
            // show top
            arrow_down.setVisibility(View.VISIBLE);
            arrow_up.setVisibility(View.GONE);
            // The y offset counts from the screen bottom: a height of 1920, top 1000 and arrow 10
            // give 910.
            popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, v.getWidth() / 2, displayMetrics.heightPixels - touchRect.top - popupArrow);
        }
        LinearLayout addToPl = (LinearLayout) popupView.findViewById(R.id.pw_song_add_playlist);
        addToPl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                popupWindow.dismiss();
                Intent intent = new Intent(context, SongToPlaylistActivity.class);
                // A new Song is built from only id, title, artist, album, duration and path, so
                // the extra carries just those fields. putExtra accepts it only because Song is
                // Serializable or Parcelable.
                Song mSong = new Song(song.getId(),
                        song.getTitle(),
                        song.getArtist(),
                        song.getAlbum(),
                        song.getDuration(),
                        song.getPath());
                intent.putExtra("SELECTED_SONG", mSong);
                context.startActivity(intent);
            }
        });
        LinearLayout addToFavorite = (LinearLayout) popupView.findViewById(R.id.pw_song_add_favorite);
        addToFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                popupWindow.dismiss();
                addToFavorites(song);
            }
        });
        LinearLayout rename = (LinearLayout) popupView.findViewById(R.id.pw_song_rename);
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                popupWindow.dismiss();
                // Renaming is refused while isCurrentSong matches; the dialog opens only
                // otherwise.
                if (MusicLibrary.isCurrentSong(song.getTitle(), song.getArtist(), song.getPath(), "", 0)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showRenameDialog(song);
                }
            }
        });
        LinearLayout delete = (LinearLayout) popupView.findViewById(R.id.pw_song_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                popupWindow.dismiss();
                if (MusicLibrary.isCurrentSong(song.getTitle(), song.getArtist(), song.getPath(), "", 0)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Deleting needs a confirming dialog. position is passed along so that the
                    // confirmed delete removes that index from items.
                    confirmDelete(song, position);
                }
            }
        });

    }

    /**
     * Creates the Favorites playlist the first time findPlaylist returns null, then inserts the
     * song wrapped in a one-element list, because insertTracks takes a list. Tab 3 is then flagged
     * through setTabLoaded(3).
     */
    private void addToFavorites(Song song) {
        if (PlaylistStore.getInstance(context).findPlaylist("Favorites") == null) {
            PlaylistStore.getInstance(context).insertPlaylist("Favorites");
        }
        List<Song> trackList = new ArrayList<>();
        trackList.add(song);
        PlaylistStore.getInstance(context).insertTracks(trackList, "Favorites");

        Toast toast = Toast.makeText(context, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        ((MainActivity) context).setTabLoaded(3);
    }

    /**
     * On Yes, the result of the file delete only chooses the toast. The song is removed from the
     * Analytics list, from playlists and from items whether or not the file delete succeeded. No
     * just closes the dialog.
     */
    private void confirmDelete(final Song song, final int position) {
        new AlertDialog.Builder(context).setMessage(R.string.confirm_delete_song).setPositiveButton(R.string.msg_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean result = FileOperations.deleteSong(context, song);
                        // the stored list of all songs
                        List analyticsList = (List) Analytics.getInstance().get(0);
                        MusicLibrary.removeMatchingSong(song, analyticsList);
                        Analytics.getInstance().put(0, analyticsList);
                        // Playlist entries are matched by title and path.
                        MusicLibrary.removeFromPlaylists(context, song.getTitle(), song.getPath());
                        items.remove(position);
                        refreshTabs();

                        if (result) {
                            Toast.makeText(context, R.string.msg_delete_song_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.msg_delete_song_failed, Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();


    }

    /**
     * Looks for an exact, case-sensitive title match across items. Entries whose cast to Song
     * throws, such as ad views, are skipped by the catch. The song being renamed is itself in
     * items, so saving its unchanged title counts as used.
     */
    private boolean isNameUsed(String newName) {
        boolean isNameUsed = false;
        for (int i = 0; i < items.size(); i++) {
            try {
                if (newName.equals(((Song) items.get(i)).getTitle())) {
                    isNameUsed = true;
                    break;
                }
            } catch (Exception e) {
                // the data could not be cast to Song
            }
        }
        return isNameUsed;
    }

    /**
     * Forces the soft keyboard open before the dialog shows. Both buttons hide it again, and any
     * dismissal hides it through MusicUtils.setKeyboardVisible.
     */
    private void showRenameDialog(final Song song) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_song);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The current title is prefilled, so saving without editing reaches the name-exists toast.
        input.setText(song.getTitle());
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);
        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks run in order: empty, then forbidden characters, then a title already used
                // in this list. Only a name that passes all three reaches renameSong; for example,
                // "a:b" fails the second check.
                String newName = input.getText().toString();
                if (newName.isEmpty()) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!isValidFileName(newName)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_invalid, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    if (!isNameUsed(newName)) {
                        // Title and artist are read before renameSong receives song, so
                        // updateTrackInPlaylists gets the values from before the rename alongside
                        // it.
                        String oldName = song.getTitle();
                        String artist = song.getArtist();
                        boolean result = FileOperations.renameSong(context, song, newName);
                        if (result) {
                            Toast.makeText(context, R.string.msg_rename_song_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.msg_rename_song_failed, Toast.LENGTH_SHORT).show();
                        }
                        // Runs whether or not the file rename succeeded; the result only chooses
                        // the toast.
                        MusicLibrary.updateTrackInPlaylists(context, oldName, artist, song);
                        refreshTabs();
                    } else {
                        Toast toast = Toast.makeText(context, R.string.msg_song_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                // Reached on every path through the save button, including each rejected name.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.cancel();
                    }
                });
        // Runs on any dismissal, including a tap outside the dialog, which neither button listener
        // covers.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MusicUtils.setKeyboardVisible((MainActivity) context, false);
            }
        });

        builder.show();
    }

    /**
     * Tests each character against the forbidden set and returns false at the first hit. Example:
     * "rock/pop" fails at index 4. An empty string passes here, but the caller rejects it earlier.
     */
    private boolean isValidFileName(String proposedName) {
        // returns false if the name contains a character not allowed in file names
        String invalidChars = "?:\"*|/\\<>";
        for (int i = 0; i < proposedName.length(); i++) {
            if (invalidChars.indexOf(proposedName.charAt(i)) > -1) {
                return false;
            }
        }
        return true;
    }


    /**
     * Holds the views of one song row, looked up once at inflation.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        public SongViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.iv_item_song_avatar);
            title = (TextView) view.findViewById(R.id.tv_item_song_title);
            artist = (TextView) view.findViewById(R.id.tv_item_song_artist);
            duration = (TextView) view.findViewById(R.id.tv_item_song_duration);
            playingIcon = (ImageView) view.findViewById(R.id.iv_item_song_playing);
            moreButton = (ImageButton) view.findViewById(R.id.ib_item_song_more);
        }

        ImageButton moreButton;
        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;
    }

    /**
     * Wraps the container row for an ad; its children are replaced on each bind.
     */
    protected static class SongAdViewHolder extends RecyclerView.ViewHolder {

        public SongAdViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 selects the ad branch in both switches below; any other value is cast to a Song.
        return MusicUtils.getViewType(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            // Although default is listed first, it still matches only values other than 1. The
            // break below keeps it from falling into the ad case.
            default:
                SongViewHolder viewHolder = (SongViewHolder) holder;
                final Song song = (Song) items.get(position);

                if (null == song.getBitmap()) {
                    Glide.with(context).load(song.getPicture())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(viewHolder.avatar);
                } else {
                    viewHolder.avatar.setImageBitmap(song.getBitmap());
                }

                viewHolder.title.setText(song.getTitle());
                viewHolder.artist.setText(song.getArtist());
                viewHolder.duration.setText(MusicUtils.formatDuration(song.getDuration()));
                // the song currently selected for playback
                PlaybackSelection ps = (PlaybackSelection) Analytics.getInstance().get(2);

                int currentFragmentPosition = (int) Analytics.getInstance().get(1);

                // Unlike the playlist detail list, no source is compared. The song matching the
                // selection is marked whenever the tab index stored under key 1 equals mode.
                if (currentFragmentPosition == mode
                        && song.getTitle().equals(ps.getTitle())
                        && song.getArtist().equals(ps.getArtist())
                        && song.getPath().equals(ps.getPath())) {
                    viewHolder.playingIcon.setVisibility(View.VISIBLE);
                    // An active selection shows the animated gif; otherwise a static inactive icon
                    // still marks the row.
                    if (ps.isActive()) {
                        viewHolder.playingIcon.setContentDescription("Gif");
                        Glide.with(context).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(viewHolder.playingIcon);
                    } else {
                        viewHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    // Hides an icon left over from a recycled row.
                    viewHolder.playingIcon.setVisibility(View.GONE);
                }

                // Reset on each bind so that the captured song and position match the row's
                // current data.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(AppConstants.fadeAnimation);
                        showPopupMenu(v, song, position);
                    }
                });
                break;
            case 1:
                SongAdViewHolder mHolder = (SongAdViewHolder) holder;
                ViewGroup viewGroup = ((ViewGroup) mHolder.itemView);
                // Clears the recycled container and detaches the ad from any earlier parent,
                // because a View may have only one parent and addView would throw.
                viewGroup.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                viewGroup.addView(adView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            // 1 inflates the ad container and every other type inflates a song row, matching
            // getItemViewType. The break keeps default from falling into case 1 and overwriting
            // vh.
            default:
                View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
                vh = new SongViewHolder(v0);
                break;
            case 1:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                vh = new SongAdViewHolder(v1);
        }
        return vh;
    }

}
