/*
 * Shows one playlist's songs in a RecyclerView with native ad rows mixed in, and lets the user
 * remove a song from a popup menu. getItemViewType hands the type decision to
 * MusicUtils.getViewType, onCreateViewHolder inflates either an empty ad container or a song row
 * for that type, and onBindViewHolder fills the row, reading Analytics slots 1 and 2 to decide
 * whether to show the playing indicator. The song row's more button opens showPopupMenu. Its
 * remove action edits both PlaylistStore and the shared list, then either asks the
 * PlaylistDetailFragment to reload or re-inserts the ads and redraws.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.fragment.PlaylistDetailFragment;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.List;

/**
 * Lists one playlist's songs mixed with native ad views. The backing list holds both Song and
 * NativeExpressAdView objects, and the view type decides which cast is used on each row.
 */
public class PlaylistSongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflating, Glide, resources and toasts, and cast to MainActivity in showPopupMenu,
     * so it must be that activity.
     */
    private Context context;
    /**
     * Holds the caller's list by reference, so removals made from the popup menu change the very
     * list the fragment passed in.
     */
    private List<Object> songs;
    /**
     * Compared with PlaybackSelection.getSource() to find the playing row, and passed to
     * PlaylistStore and MusicLibrary as the playlist being edited.
     */
    private String playlistTitle;
    /**
     * Only reloadSongs() is called on it, after a removal leaves fewer than two entries.
     */
    private PlaylistDetailFragment callback;

    /**
     * The one menu that may be open; kept so the next tap can dismiss it and so the remove handler
     * can close it.
     */
    private PopupWindow popupWindow;

    /**
     * Only stores the arguments; nothing is loaded, copied or counted here.
     */
    public PlaylistSongAdapter(Context context, PlaylistDetailFragment callback, List<Object> songs, String playlistTitle) {
        this.songs = songs;
        this.context = context;
        this.callback = callback;
        this.playlistTitle = playlistTitle;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows of type 1 must hold a NativeExpressAdView at that position, and every other type
        // must hold a Song. Otherwise the casts in onBindViewHolder throw.
        return MusicUtils.getViewType(songs, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The ad holder is only an empty container at this point; onBindViewHolder moves the ad
        // view into it.
        switch (viewType) {
            // Native ad row.
            case 1:
                LayoutInflater adsInflater = LayoutInflater.from(parent.getContext());
                View adsLayout = adsInflater.inflate(R.layout.native_ads_layout, parent, false);
                viewHolder = new NativeAdHolder(adsLayout);
                break;
            default:
                LayoutInflater playlistsInflater = LayoutInflater.from(parent.getContext());
                View musicLayout = playlistsInflater.inflate(R.layout.item_playlist_detail, parent, false);
                viewHolder = new SongHolder(musicLayout);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Uses the same type that onCreateViewHolder saw, so the holder cast below always matches
        // the holder that was built.
        switch (getItemViewType(position)) {
            case 1:
                ViewGroup adContainer = (ViewGroup) ((NativeAdHolder) holder).itemView;
                // Clear the recycled container first so it never shows two ads at once.
                adContainer.removeAllViews();
                NativeExpressAdView adsView = (NativeExpressAdView) songs.get(position);
                // A view can have only one parent. Detach the ad from whatever container last held
                // it, or addView throws IllegalStateException.
                if (adsView.getParent() != null) {
                    ((ViewGroup) adsView.getParent()).removeView(adsView);
                }
                adContainer.addView(adsView);
                break;
            default:
                // Slot 1 is unboxed to int below, so it must hold an Integer on every song bind; a
                // null there throws NullPointerException just as a wrong slot 2 fails the cast.
                final SongHolder songHolder = (SongHolder) holder;
                final Song song = (Song) songs.get(position);
                // A bitmap already on the song takes precedence over loading getPicture().
                if (song.getBitmap() == null) {
                    // While loading, and also when getPicture() fails, the row shows the default
                    // song image.
                    Glide.with(context)
                            .load(song.getPicture())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(songHolder.avatar);
                } else {
                    songHolder.avatar.setImageBitmap(song.getBitmap());
                }
                songHolder.title.setText(song.getTitle());
                songHolder.artist.setText(song.getArtist());
                // getDuration() is text holding milliseconds: "215000" shows as 03:35, and null or
                // non-numeric text shows 00:00.
                songHolder.duration.setText(MusicUtils.formatDuration(song.getDuration()));
                // Analytics slot 2 must hold a PlaybackSelection, or this cast fails on every song
                // row.
                PlaybackSelection pbSelection = (PlaybackSelection) Analytics.getInstance().get(2);
                // Show the playing indicator when this row is the current song of this playlist.
                if ((int) Analytics.getInstance().get(1) == 4
                        && song.getTitle().equals(pbSelection.getTitle())
                        && song.getArtist().equals(pbSelection.getArtist())
                        && song.getPath().equals(pbSelection.getPath())
                        && playlistTitle.equals(pbSelection.getSource())) {
                    // Every branch sets playingIcon visibility because a recycled holder may still
                    // show the icon from another song.
                    songHolder.playingIcon.setVisibility(View.VISIBLE);
                    // isActive() selects the animated raw resource; otherwise the static inactive
                    // drawable is shown.
                    if (pbSelection.isActive()) {
                        songHolder.playingIcon.setContentDescription("Gif");
                        // dontAnimate and dontTransform stop Glide from cross-fading or cropping
                        // the GIF, and SOURCE caching keeps the raw resource's bytes on disk.
                        Glide.with(context)
                                .load(R.raw.playing_icon)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .dontAnimate()
                                .dontTransform()
                                .into(songHolder.playingIcon);
                    } else {
                        songHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    // GONE rather than INVISIBLE, so a row that is not playing leaves no space for
                    // the icon.
                    songHolder.playingIcon.setVisibility(View.GONE);
                }
                // The listener is replaced on every bind so a recycled row never opens the menu
                // for its previous song. The position is captured at bind time.
                songHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.startAnimation(AppConstants.fadeAnimation);
                        // position includes ad rows, so it indexes the mixed list; after
                        // notifyDataSetChanged every visible row binds again and captures its new
                        // position.
                        showPopupMenu(view, song, position);
                    }
                });
        }
    }

    @Override
    public int getItemCount() {
        // Counts ad rows as well as songs.
        return songs.size();
    }

    /**
     * Shows the per-song menu at the button. Only one popup is kept, and any earlier one is
     * dismissed first.
     */
    private void showPopupMenu(View button, final Song song, final int songIndex) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Inflated with no parent because the PopupWindow becomes its container; a new view and a
        // new window are made on every call.
        View menuItems = LayoutInflater.from(context).inflate(R.layout.popup_more_pl_detail, null);
        popupWindow = new PopupWindow(menuItems, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touch together with a background drawable lets a tap outside the popup close it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout holds both arrows, and exactly one is made visible below, depending on
        // whether the popup opens above or below the button.
        ImageView topArrow = (ImageView) menuItems.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView bottomArrow = (ImageView) menuItems.findViewById(R.id.pw_pl_detail_arrow_down);
        // The button's rectangle in screen coordinates, the same space showAtLocation uses, so its
        // top and bottom can be turned straight into offsets.
        int[] location = new int[2];
        button.getLocationOnScreen(location);
        Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left + button.getWidth();
        anchorRect.bottom = anchorRect.top + button.getHeight();
        // The context must be a MainActivity here, or the cast throws ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        // getDimension already returns pixels for the current density; the cast drops any
        // fraction.
        int threshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int arrowDimen = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // Too close to the top to fit above, so the popup opens below the button with the up
        // arrow. Otherwise it opens above with the down arrow. Example: screenHeight 1920, top
        // 1000, arrowDimen 30 gives a bottom offset of 890, so the popup ends 30 px below the
        // button's top and its arrow overlaps the button.
        if (anchorRect.top < threshold + button.getHeight()) {
            // Only the upward arrow shows here, pointing back at the button above the popup.
            bottomArrow.setVisibility(View.GONE);
            topArrow.setVisibility(View.VISIBLE);
            // With Gravity.TOP, y counts down from the top of the screen, and with Gravity.RIGHT,
            // x counts in from the right edge. Example: button top 100, height 48, arrowDimen 30
            // gives a bottom of 148, so the popup's top is at 118, just inside the button.
            popupWindow.showAtLocation(button, Gravity.TOP | Gravity.RIGHT, button.getWidth() / 2, anchorRect.bottom - arrowDimen);
        } else {
            bottomArrow.setVisibility(View.VISIBLE);
            topArrow.setVisibility(View.GONE);
            // With Gravity.BOTTOM, y counts up from the bottom of the screen, so the popup's
            // bottom edge sits arrowDimen below the button's top.
            popupWindow.showAtLocation(button, Gravity.BOTTOM | Gravity.RIGHT, button.getWidth() / 2, (screenHeight - anchorRect.top - arrowDimen));
        }
        LinearLayout removeFromPlaylist = (LinearLayout) menuItems.findViewById(R.id.pw_pl_detail_remove);
        removeFromPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AppConstants.fadeAnimation);
                // Closed before either outcome, so the toast or the list change happens with no
                // menu on screen.
                popupWindow.dismiss();
                // Removing the song that is currently playing from this playlist is refused, and
                // only a toast is shown.
                if (MusicLibrary.isCurrentSong(song.getTitle(),
                        song.getArtist(), song.getPath(), playlistTitle, 4)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_remove, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Delete from the store first, then from the in-memory list. The store
                    // identifies the track by title within playlistTitle.
                    PlaylistStore.getInstance(context).deleteTrack(song.getTitle(), playlistTitle);
                    // songIndex is the bind-time position in the mixed list, ads included, so it
                    // removes the row that was tapped.
                    songs.remove(songIndex);
                    // With nothing left, the fragment reloads. With a single entry left, that
                    // entry is cleared too and the fragment reloads. With two or more,
                    // insertAdItems re-inserts the ads in place and the whole list is redrawn.
                    if (songs.size() == 0) {
                        callback.reloadSongs();
                    } else if (songs.size() == 1) {
                        songs.remove(0);
                        callback.reloadSongs();
                    } else {
                        // insertAdItems strips every ad first, then adds one after the first three
                        // songs. Example: [s0, s1, s2, ad, s3, s4] minus index 1 is [s0, s2, ad,
                        // s3, s4], which becomes [s0, s2, s3, ad, s4].
                        MusicUtils.insertAdItems(songs);
                        // A full redraw rather than a single-item notification, because the ad row
                        // may have moved as well as the removed song.
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so each bind only sets values
     * on them.
     */
    static class SongHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageButton moreButton;
        ImageView playingIcon;

        public SongHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.iv_item_pl_detail_avatar);
            title = (TextView) v.findViewById(R.id.tv_item_pl_detail_title);
            artist = (TextView) v.findViewById(R.id.tv_item_pl_detail_artist);
            duration = (TextView) v.findViewById(R.id.tv_item_pl_detail_duration);
            playingIcon = (ImageView) v.findViewById(R.id.iv_item_pl_detail_playing);
            moreButton = (ImageButton) v.findViewById(R.id.ib_item_pl_detail_more);
        }
    }

    /**
     * The itemView itself is the container that ad views are added to at bind time.
     */
    protected static class NativeAdHolder extends RecyclerView.ViewHolder {
        public NativeAdHolder(View v) {
            super(v);
        }
    }
}
