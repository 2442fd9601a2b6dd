/*
 * Shows the songs of one named playlist in a RecyclerView, with ad views mixed into the same items
 * list. MusicUtils.getViewType picks the row type for each position, and both onCreateViewHolder
 * and onBindViewHolder branch on it: 1 means a NativeExpressAdView entry and any other value a
 * Song. Each song row's more button opens a popup whose remove action deletes the track from
 * PlaylistStore and edits items in place. It then either asks the FavoriteFragment to reload or
 * re-inserts ads and redraws. Whether the playing icon shows depends on shared state read from
 * Analytics and on playlistName matching the selection's source.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.fragment.FavoriteFragment;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.List;

public class PlaylistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Holds both Song and NativeExpressAdView objects. The reference passed by the caller is
     * stored as is, so removals made here also change the caller's list.
     */
    private List<Object> items;
    /**
     * Used only for reload(), once a removal leaves too few entries to redraw in place.
     */
    private FavoriteFragment listener;
    private String playlistName;
    /**
     * Only one popup is kept. A new menu dismisses the previous one before this reference is
     * replaced.
     */
    private PopupWindow popupWindow;


    public PlaylistDetailAdapter(final Context context, final FavoriteFragment fragment,
                                 List<Object> items, final String playlistName) {
        this.items = items;
        this.context = context;
        this.listener = fragment;
        this.playlistName = playlistName;
    }

    /**
     * Builds a fresh popup anchored to the tapped more button and places it below or above the
     * button, depending on how close the button is to the top of the screen. position is the
     * adapter index bound with the row, and song is the Song found there.
     */
    private void showPopupMenu(View v, final Song song, final int position) {

        if (null != popupWindow) {
            popupWindow.dismiss();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.popup_more_pl_detail, null);
        popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView arrow_up = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView arrow_down = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_down);

        int[] screenLocation = new int[2];
        v.getLocationOnScreen(screenLocation);
        // Screen rectangle of the anchor view, used for the vertical placement below.
        Rect touchRect = new Rect();
        touchRect.left = screenLocation[0];
        touchRect.top = screenLocation[1];
        touchRect.right = touchRect.left + v.getWidth();
        touchRect.bottom = touchRect.top + v.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int threshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        int popupArrow = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // A button near the top leaves no room above it, so the popup drops below. Example: with
        // threshold 150 px and a 48 px button whose top is at 120 px, 120 < 198, so the up arrow
        // shows and the popup's top sits at 168 - popupArrow px, overlapping the button by the
        // arrow height.
        if (touchRect.top < threshold + v.getHeight()) {
            // show bottom
            arrow_down.setVisibility(View.GONE);
            arrow_up.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, v.getWidth() / 2, touchRect.bottom - popupArrow);
        } else {
            // show top
            arrow_down.setVisibility(View.VISIBLE);
            arrow_up.setVisibility(View.GONE);
            // With Gravity.BOTTOM the y offset counts up from the screen bottom. Example: a screen
            // height of 1920, top 1000 and arrow 10 give 910, so the popup's bottom edge lands at
            // 1010, just over the button's top. In both branches x is width/2 in from the right
            // edge.
            popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, v.getWidth() / 2, displayMetrics.heightPixels - touchRect.top - popupArrow);
        }

        LinearLayout remove = (LinearLayout) popupView.findViewById(R.id.pw_pl_detail_remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                popupWindow.dismiss();
                // When MusicLibrary.isCurrentSong reports a match for this song, playlistName and
                // 3, nothing is removed and only a toast shows.
                if (MusicLibrary.isCurrentSong(song.getTitle(), song.getArtist(), song.getPath(), playlistName, 3)) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_remove, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // deleteTrack receives only the title and playlistName, not the path or
                    // artist. items is then shortened at the same index.
                    PlaylistStore.getInstance(context).deleteTrack(song.getTitle(), playlistName);
                    items.remove(position);

                    // If no entries remain, the fragment reloads instead of this adapter
                    // refreshing itself.
                    if (items.size() == 0) {
                        listener.reload();
                    } else if (items.size() == 1) {
                        items.remove(0);
                        listener.reload();
                    } else {
                        // With two or more entries left, ad insertion runs again over the
                        // shortened list and the whole list is redrawn, because every position
                        // after the removed index has shifted.
                        MusicUtils.insertAdItems(items);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }


    /**
     * Holds the views of one song row, looked up once when the row is inflated.
     */
    static class PlaylistDetailViewHolder extends RecyclerView.ViewHolder {
        ImageButton moreButton;
        ImageView avatar;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView playingIcon;

        public PlaylistDetailViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.iv_item_pl_detail_avatar);
            title = (TextView) view.findViewById(R.id.tv_item_pl_detail_title);
            artist = (TextView) view.findViewById(R.id.tv_item_pl_detail_artist);
            duration = (TextView) view.findViewById(R.id.tv_item_pl_detail_duration);
            playingIcon = (ImageView) view.findViewById(R.id.iv_item_pl_detail_playing);
            moreButton = (ImageButton) view.findViewById(R.id.ib_item_pl_detail_more);
        }
    }

    /**
     * Wraps the container row for an ad; its children are replaced on each bind.
     */
    protected static class PlaylistAdViewHolder extends RecyclerView.ViewHolder {

        public PlaylistAdViewHolder(View itemView) {
            super(itemView);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Both switches below treat type 1 as an ad entry and cast accordingly, so this value
        // decides which cast each position gets.
        return MusicUtils.getViewType(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                PlaylistAdViewHolder pHolder = (PlaylistAdViewHolder) holder;
                ViewGroup viewGroup = ((ViewGroup) pHolder.itemView);
                // A recycled container may still hold the ad from an earlier bind, so it is
                // cleared first.
                viewGroup.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // A View can have only one parent. An ad still attached elsewhere is detached
                // first, otherwise addView throws.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                viewGroup.addView(adView);
                break;
            default:
                final PlaylistDetailViewHolder viewHolder = (PlaylistDetailViewHolder) holder;
                final Song song = (Song) items.get(position);

                // A song with a cached bitmap uses it directly. Otherwise Glide loads its picture,
                // showing the default image as the placeholder and on error.
                if (null == song.getBitmap()) {
                    Glide.with(context).load(song.getPicture())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default).into(viewHolder.avatar);
                } else {
                    viewHolder.avatar.setImageBitmap(song.getBitmap());
                }
                viewHolder.title.setText(song.getTitle());
                viewHolder.artist.setText(song.getArtist());
                viewHolder.duration.setText(MusicUtils.formatDuration(song.getDuration()));
                // the song currently selected for playback
                PlaybackSelection ps = (PlaybackSelection) Analytics.getInstance().get(2);

                // Read from Analytics under key 1 and unboxed to int, then compared against the
                // fixed 3 below.
                int currentFragmentPosition = (int) Analytics.getInstance().get(1);

                // The fragment index is fixed at 3. The playlist name must also match the
                // selection's source, so the same song in another playlist shows no icon.
                if (currentFragmentPosition == 3
                        && song.getTitle().equals(ps.getTitle())
                        && song.getArtist().equals(ps.getArtist())
                        && song.getPath().equals(ps.getPath())
                        && playlistName.equals(ps.getSource())) {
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
                    // A recycled row may carry the icon from an earlier song, so every
                    // non-matching bind hides it.
                    viewHolder.playingIcon.setVisibility(View.GONE);
                }

                // The listener is reset on each bind so that the captured song and position match
                // the row's current data.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(AppConstants.fadeAnimation);
                        showPopupMenu(v, song, position);
                    }
                });
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Mirrors getItemViewType: 1 inflates the ad container and every other value inflates a
        // song row.
        switch (viewType) {
            case 1:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                vh = new PlaylistAdViewHolder(v1);
                break;

            default:
                View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_detail, parent, false);
                vh = new PlaylistDetailViewHolder(v0);
                break;
        }
        return vh;
    }
}
