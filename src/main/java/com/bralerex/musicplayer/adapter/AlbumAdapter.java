/*
 * Binds a mixed list to a RecyclerView in which each position holds either an album entry or a
 * native ad view. getItemViewType asks MusicUtils.getViewType for the kind of item.
 * onCreateViewHolder and onBindViewHolder then treat type 1 as an ad slot and every other value as
 * an album row, so the list contents and that helper must agree or the casts in binding fail.
 * Album rows load their art through Glide, with a default image shown both while loading and on
 * failure.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.MediaEntry;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.List;

public class AlbumAdapter extends Adapter<ViewHolder> {

    /**
     * Holds the art, name and info views of one album row, looked up once when the row is created.
     */
    protected static class AlbumHolder extends ViewHolder {
        ImageView art;
        TextView name;
        TextView info;

        public AlbumHolder(final View v) {
            super(v);
            this.art = (ImageView) v.findViewById(R.id.iv_item_album_art);
            this.name = (TextView) v.findViewById(R.id.tv_item_album_name);
            this.info = (TextView) v.findViewById(R.id.tv_item_album_info);
        }
    }

    /**
     * Wraps the ad container layout; its children are replaced on each bind.
     */
    protected static class AlbumAdHolder extends ViewHolder {
        public AlbumAdHolder(final View v) {
            super(v);
        }
    }

    private Context context;
    /**
     * Mixed items in display order: MediaEntry objects for albums and NativeExpressAdView objects
     * for ads.
     */
    private List<Object> items;

    public AlbumAdapter(final Context context, final List<Object> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        return MusicUtils.getViewType(this.items, position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                // Removing all views first clears the ad that a recycled container showed for
                // another position.
                final ViewGroup adContainer = (ViewGroup) ((AlbumAdHolder) holder).itemView;
                adContainer.removeAllViews();
                final NativeExpressAdView adView = (NativeExpressAdView)AlbumAdapter.this.items.get(position);
                // An Android view can have only one parent. An ad still attached to an earlier
                // container is detached before it is added here; otherwise addView throws.
                if (adView.getParent()!=null) {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }
                adContainer.addView(adView);
                break;
            default:
                // Get the data model based on position
                final AlbumHolder albumHolder = (AlbumHolder)holder;
                // Items that are not ad slots must be MediaEntry objects, or this cast fails.
                final MediaEntry m = (MediaEntry) this.items.get(position);
                // load the album art with a placeholder and an error image
                Glide.with(this.context)
                .load(m.getUri())
                .placeholder(R.drawable.ic_img_album_default)
                .error(R.drawable.ic_img_album_default)
                .into(albumHolder.art);
                albumHolder.name.setText(m.getName());
                // The second line shows the entry's artist.
                albumHolder.info.setText(m.getArtist());
                break;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
            // Ad slots use native_ads_layout_2 as their container.
            case 1:
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Inflate the custom layout
                final View myAdsView = inflater.inflate(R.layout.native_ads_layout_2, parent, false);
                // Return a new holder instance
                return new AlbumAdHolder(myAdsView);
            default:
                // Inflate the custom layout
                final View albumView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
                // Return a new holder instance
                return new AlbumHolder(albumView);
        }
    }

}
