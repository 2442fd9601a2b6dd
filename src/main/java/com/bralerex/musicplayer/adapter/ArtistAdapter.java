/*
 * Shows artists, mixed with native ad views, in a RecyclerView and lets the user delete all songs
 * of an artist. Each artist row shows counts of distinct albums and of songs, computed from
 * MusicLibrary on every bind. Its more button opens a popup placed above or below the button.
 * Choosing delete first checks that none of the artist's songs is the current one, then asks for
 * confirmation. On yes, the files are deleted and the shared library list in Analytics slot 0 is
 * edited and stored back. This list is then shrunk or re-padded with ads, MainActivity is told
 * about the other tabs, and the songs are removed from playlists. The context must be a
 * MainActivity, since several steps cast it.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.model.UriEntry;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.FileOperations;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends Adapter<ViewHolder> {

    /**
     * Views of one artist row, including the button that opens the popup.
     */
    static class ArtistHolder extends ViewHolder {
        ImageView art;
        TextView name;
        TextView info;
        ImageButton moreButton;

        public ArtistHolder(final View v) {
            super(v);
            this.art = (ImageView) v.findViewById(R.id.iv_item_artist_art);
            this.name = (TextView) v.findViewById(R.id.tv_item_artist_name);
            this.info = (TextView) v.findViewById(R.id.tv_item_artist_info);
            this.moreButton = (ImageButton) v.findViewById(R.id.ib_item_artist_more);
        }
    }

    /**
     * Wraps the ad container layout; its children are replaced on each bind.
     */
    protected static class ArtistAdHolder extends ViewHolder {
        public ArtistAdHolder(final View v) {
            super(v);
        }
    }

    /**
     * Mixed items in display order: UriEntry objects for artists and NativeExpressAdView objects
     * for ads.
     */
    private List<Object> items;
    private Context context;
    /**
     * The popup shown last. It is kept so that a new popup can dismiss it first and the delete
     * action can close it.
     */
    private PopupWindow popup;

    public ArtistAdapter(final Context context, final List<Object> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Counts distinct album names among the artist's songs using a linear contains check. For
     * songs on albums A, A and B, the list ends as [A, B] and the method returns 2.
     */
    private int countAlbums(final String name) {
        final List<String> albums = new ArrayList<>();
        final List<Song> list = MusicLibrary.songsByArtist(name);
        for (int i = 0; i < list.size(); i++) {
            final Song s = list.get(i);
            if (!albums.contains(s.getAlbum())) {
                albums.add(s.getAlbum());
            }
        }
        return albums.size();
    }

    private void showPopup(final View anchor, final UriEntry artist, final int position) {
        // Only one popup is open at a time: the previous one is dismissed before a new one
        // replaces it.
        if (this.popup!=null) {
            this.popup.dismiss();
        }
        // Inflated with a null parent because the popup has no parent view to supply layout
        // params.
        final View popupView = LayoutInflater.from(this.context).inflate(R.layout.popup_more_artist, null);
        this.popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.popup.setOutsideTouchable(true);
        // Empty background to ensure that this view responds to touch events
        this.popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final ImageView up = (ImageView) popupView.findViewById(R.id.pw_artist_arrow_up);
        final ImageView down = (ImageView) popupView.findViewById(R.id.pw_artist_arrow_down);
        // The anchor's bounds in screen coordinates, used to decide whether there is room above
        // the button.
        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        final Rect anchorRect = new Rect();
        anchorRect.left = location[0];
        anchorRect.top = location[1];
        anchorRect.right = anchorRect.left+anchor.getWidth();
        anchorRect.bottom = anchorRect.top+anchor.getHeight();

        // get device screen size information
        final DisplayMetrics metrics = new DisplayMetrics();
        // The context must be a MainActivity; the cast gives access to the window manager, which
        // reports the screen height.
        final MainActivity activity = (MainActivity)this.context;
        activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );

        final int displayAreaThreshold = (int)this.context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        final int arrowSize = (int)this.context.getResources().getDimension(R.dimen.dp_popup_arrow);
        // When the anchor's top is closer to the screen top than the threshold plus one anchor
        // height, the popup opens below the anchor with its up arrow shown. Otherwise it opens
        // above with the down arrow shown.
        if (anchorRect.top < displayAreaThreshold+anchor.getHeight()) {
            down.setVisibility(View.GONE);
            up.setVisibility(View.VISIBLE);
            // Offsets are measured from the top-right corner: x is half the anchor width, and y is
            // the anchor's bottom minus the arrow size.
            this.popup.showAtLocation(anchor, Gravity.TOP|Gravity.RIGHT, anchor.getWidth()/2, anchorRect.bottom-arrowSize);
        }else {
            down.setVisibility(View.VISIBLE);
            up.setVisibility(View.GONE);
            // With bottom gravity the y offset counts up from the screen bottom. For a 1920-pixel
            // screen, an anchor top at 1000 and a 24-pixel arrow, the popup's bottom sits 896
            // pixels above the screen bottom.
            this.popup.showAtLocation(anchor, Gravity.BOTTOM|Gravity.RIGHT, anchor.getWidth()/2, metrics.heightPixels-anchorRect.top-arrowSize);
        }
        final LinearLayout delete = (LinearLayout) popupView.findViewById(R.id.pw_artist_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                ArtistAdapter.this.popup.dismiss();
                // The artist's songs are looked up again by name at click time, not captured at
                // bind time.
                final List<Song> songs = MusicLibrary.songsByArtist(artist.getName());

                boolean found = false;
                // Stops at the first of the artist's songs that MusicLibrary reports as current;
                // deletion is refused while any of them is current.
                for (int i=0; i<songs.size();i++){
                    final Song s = songs.get(i);
                    if (MusicLibrary.isCurrentSong(s.getTitle(), s.getArtist(), s.getPath(), "", 2)) {
                        found=true;
                        break;
                    }
                }

                if (found){
                    final Toast toast = Toast.makeText(ArtistAdapter.this.context, R.string.msg_song_playing_song_delete_artist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();
                }else {
                    // position is the value captured when the row was last bound.
                    confirmDelete(artist, position);
                }
            }
        });
    }

    /**
     * Asks first. On yes it deletes each of the artist's song files, removes them from the library,
     * updates this list and the other tabs, and removes them from playlists by title and path.
     */
    private void confirmDelete(final UriEntry artist, final int position) {
        // confirmation dialog: message, yes button and no button
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this.context)
                        .setMessage(R.string.confirm_delete_artist)

                        .setPositiveButton(R.string.msg_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        // Delete current artist
                                        final List<Song> songs = MusicLibrary.songsByArtist(artist.getName());
                                        // The library list is edited while songs are removed,
                                        // then written back with put further down.
                                        final List<Song> library = (List<Song>) Analytics.getInstance().get(0);
                                        // Success only when every song is deleted.
                                        boolean deleteStatus = true;
                                        for (int i=0; i<songs.size(); i++){
                                            // &= does not short-circuit, so every file deletion is
                                            // attempted even after one fails.
                                            deleteStatus &= FileOperations.deleteSong(ArtistAdapter.this.context, songs.get(i));
                                            // Each song is also removed from the library list
                                            // fetched above, which is stored back only after this
                                            // list has been updated.
                                            MusicLibrary.removeMatchingSong(songs.get(i), library);
                                        }

                                        // Removes the artist entry at the position captured at
                                        // bind time.
                                        ArtistAdapter.this.items.remove(position);
                                        // When no items remain, or one remains (which is then
                                        // removed too), tab 2 is handed to
                                        // MainActivity.setTabLoaded instead of this adapter being
                                        // notified.
                                        if (ArtistAdapter.this.items.size()==0) {
                                            final MainActivity activity = (MainActivity)ArtistAdapter.this.context;
                                            activity.setTabLoaded(2);
                                        }else if (ArtistAdapter.this.items.size()==1){
                                            ArtistAdapter.this.items.remove(0);
                                            final MainActivity activity = (MainActivity)ArtistAdapter.this.context;
                                            activity.setTabLoaded(2);
                                        }else {
                                            // Ads are re-inserted among the remaining items before the redraw.
                                            MusicUtils.insertAdItems(ArtistAdapter.this.items);
                                            notifyDataSetChanged();
                                        }

                                        // Writes the edited library back to Analytics slot 0.
                                        Analytics.getInstance().put(0, library);
                                        final MainActivity activity = (MainActivity)ArtistAdapter.this.context;
                                        // Passes this tab's index 2 to MainActivity after the
                                        // library has been stored.
                                        activity.markOtherTabsLoaded(2);

                                        // remove from playlists
                                        for (int i=0; i<songs.size(); i++){
                                            // Playlist entries are matched by title and path, with
                                            // one call per song of the artist, whether or not that
                                            // song's file deletion succeeded.
                                            MusicLibrary.removeFromPlaylists(ArtistAdapter.this.context,
                                                    songs.get(i).getTitle(), songs.get(i).getPath());
                                        }

                                        Toast toast;
                                        // The toast reports only the combined file-deletion
                                        // result; the library, list and playlist updates above
                                        // happen either way.
                                        if (deleteStatus) {
                                            toast = Toast.makeText(ArtistAdapter.this.context, R.string.msg_delete_artist_ok, Toast.LENGTH_SHORT);
                                        }else {
                                            toast = Toast.makeText(ArtistAdapter.this.context, R.string.msg_delete_artist_failed, Toast.LENGTH_SHORT);
                                        }
                                        toast.show();
                                    }
                                })

                        .setNegativeButton(R.string.msg_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        // Do nothing.
                                    }
                                });

        // The dialog is shown without blocking, so confirmDelete returns before either button is
        // pressed.
        builder.create().show();
    }

    /**
     * Song count for the info line. It fetches the artist's songs from MusicLibrary again,
     * separately from the fetch in countAlbums.
     */
    private int countSongs(final String name) {
        return MusicLibrary.songsByArtist(name).size();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return MusicUtils.getViewType(this.items, position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Type 1 positions hold ad views and all others hold UriEntry artists, as decided by
        // MusicUtils.getViewType.
        switch (getItemViewType(position)) {
            case 1:
                final ViewGroup adContainer = (ViewGroup) ((ArtistAdHolder) holder).itemView;
                adContainer.removeAllViews();
                final NativeExpressAdView adView = (NativeExpressAdView)ArtistAdapter.this.items.get(position);
                // A view can have only one parent, so the ad is detached from any container it was
                // last shown in before being added here.
                if (adView.getParent()!=null) {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }
                adContainer.addView(adView);
                break;
            default:
                // Get the data model based on position
                final ArtistHolder artistHolder = (ArtistHolder)holder;
                final UriEntry u = (UriEntry) this.items.get(position);
                // load the artist image with a placeholder and an error image
                Glide.with(this.context)
                .load(u.getUri())
                .placeholder(R.drawable.ic_img_artist_default)
                .error(R.drawable.ic_img_artist_default)
                .into(artistHolder.art);
                artistHolder.name.setText(u.getName());
                // The info line is built as a count, a space, and a singular or plural label, then
                // the same for songs. For example, 2 albums and 5 songs give "2 " +
                // info_album_multi + ", 5 " + info_song_multi. Counts of 0 or 1 take the singular
                // label.
                final int albumCount = countAlbums(u.getName());
                String info = Integer.toString(albumCount)+" ";
                if (albumCount<=1) {
                    info += this.context.getResources().getString(R.string.info_album_one);
                }else {
                    info += this.context.getResources().getString(R.string.info_album_multi);
                }
                final int songCount = countSongs(u.getName());
                info += ", "+Integer.toString(songCount)+" ";
                if (songCount<=1) {
                    info += this.context.getResources().getString(R.string.info_song_one);
                }else {
                    info += this.context.getResources().getString(R.string.info_song_multi);
                }
                artistHolder.info.setText(info);
                // The listener is replaced on every bind so that it carries this row's artist and
                // position.
                artistHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.startAnimation(AppConstants.fadeAnimation);
                        showPopup(v, u, position);
                    }
                });
                break;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        switch (viewType) {
            // Ad slots inflate native_ads_layout as their container.
            case 1:
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Inflate the custom layout
                final View myAdsView = inflater.inflate(R.layout.native_ads_layout, parent, false);
                // Return a new holder instance
                return new ArtistAdHolder(myAdsView);
            default:
                // Inflate the custom layout
                final View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
                // Return a new holder instance
                return new ArtistHolder(contactView);
        }
    }

}
