/*
 * Adapts a mixed list of Song objects and NativeExpressAdView ads for an AdapterView, reusing rows
 * through tag holders, with one layout per view type. Ad rows move the ad view into the row's
 * container. Song rows show title, artist, duration and art, plus a playing icon when the song
 * matches the PlaybackSelection held by Analytics; the icon is animated while that selection is
 * active. getSongs() returns the songs with the ads filtered out.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Stored by reference; holds Song and ad items in display order.
	 */
	private List<Object> songs;

	public SongListAdapter(Context context, List<Object> songs) {
		this.context = context;
		this.songs = songs;
	}

	/**
	 * An item whose cast to NativeExpressAdView fails lands in the catch and is added as a Song; a
	 * null item casts without error and is skipped. E.g. [song, ad, song] yields a new two-song
	 * list.
	 */
	public List<Song> getSongs() {
		List<Song> list = new ArrayList<Song>();
		for (int i = 0; i < songs.size(); i++) {
			// Items that are not ads are collected as songs
			try {
				NativeExpressAdView ad = (NativeExpressAdView) songs.get(i);
			} catch (Exception e) {
				list.add((Song) songs.get(i));
			}
		}

		return list;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One layout for ads and one for songs; AdapterView requires every value returned by
		// getItemViewType to be below this count.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return MusicUtils.getViewType(songs, position);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		if (getItemViewType(position) == 1) {
			AdHolder adHolder = null;

			// A recycled v passed in for this position has the same view type, so its tag is an
			// AdHolder.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(
						R.layout.native_ads_layout, parent, false);
				adHolder = new AdHolder();
				adHolder.adContainer = (ViewGroup) v
						.findViewById(R.id.ll_ads_container);
				v.setTag(adHolder);
			} else {
				adHolder = (AdHolder) v.getTag();
			}

			adHolder.adContainer.removeAllViews();

			final NativeExpressAdView ad = (NativeExpressAdView) getItem(position);

			if (ad.getParent() != null) {
				((ViewGroup) ad.getParent()).removeView(ad);
			}

			// Visibility is forced back on at every bind before the ad is attached.
			ad.setVisibility(View.VISIBLE);
			adHolder.adContainer.addView(ad);
		} else {
			final Song song = (Song) getItem(position);
			SongHolder songHolder = null;

			if (v == null) {
				// Inflate item layout
				v = LayoutInflater.from(context).inflate(R.layout.item_song,
						parent, false);

				// Find views
				songHolder = new SongHolder();
				songHolder.avatar = (ImageView) v
						.findViewById(R.id.iv_item_song_avatar);
				songHolder.title = (TextView) v
						.findViewById(R.id.tv_item_song_title);
				songHolder.artist = (TextView) v
						.findViewById(R.id.tv_item_song_artist);
				songHolder.duration = (TextView) v
						.findViewById(R.id.tv_item_song_duration);
				songHolder.playingIcon = (ImageView) v
						.findViewById(R.id.iv_item_song_playing);
				ImageButton moreButton = (ImageButton) v
						.findViewById(R.id.ib_item_song_more);

				// The more button is hidden once at inflation, and recycled rows keep it hidden.
				moreButton.setVisibility(View.GONE);

				v.setTag(songHolder);
			} else {
				songHolder = (SongHolder) v.getTag();
			}

			// Bind data
			songHolder.title.setText(song.getTitle());
			songHolder.artist.setText(song.getArtist());
			songHolder.duration.setText(MusicUtils.formatDuration(song.getDuration()));

			// Colours are reapplied on every bind, whether the row is new or recycled.
			songHolder.title.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
					R.color.white));
			songHolder.artist.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
					R.color.gray));
			songHolder.duration.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
					R.color.white));

			// A cached bitmap is shown directly; otherwise Glide loads getPicture() with the
			// default art as placeholder and error image.
			if (song.getBitmap() == null) {
				Glide.with(context)
						.load(song.getPicture())
						.placeholder(R.drawable.ic_img_song_default)
						.error(R.drawable.ic_img_song_default)
						.into(songHolder.avatar);
			} else {
				songHolder.avatar.setImageBitmap(song.getBitmap());
			}

			// Indicate current playing song
			PlaybackSelection selection = (PlaybackSelection) Analytics
					.getInstance().get(2);

			// A row counts as playing only when title, artist and path all match.
			if (song.getTitle().equals(selection.getTitle())
					&& song.getArtist().equals(selection.getArtist())
					&& song.getPath().equals(selection.getPath())) {
				// Active selections load the animated playing_icon through Glide with SOURCE disk
				// caching; otherwise a static inactive drawable is set.
				songHolder.playingIcon.setVisibility(View.VISIBLE);

				if (selection.isActive()) {
					songHolder.playingIcon.setContentDescription("Gif");
					Glide.with(context).load(R.raw.playing_icon)
							.asGif()
							.diskCacheStrategy(DiskCacheStrategy.SOURCE)
							.dontAnimate().dontTransform()
							.into(songHolder.playingIcon);
				} else {
					songHolder.playingIcon
							.setImageResource(R.drawable.playing_icon_inactive);
				}
			} else {
				// Hidden for every non-matching row, so a recycled row that showed the icon loses
				// it.
				songHolder.playingIcon.setVisibility(View.GONE);
			}
		}

		return v;
	}

	/**
	 * Tag holders that spare repeated findViewById calls on recycled rows.
	 */
	private static class AdHolder {
		ViewGroup adContainer;
	}

	private static class SongHolder {
		ImageView avatar;
		TextView title;
		TextView artist;
		TextView duration;
		ImageView playingIcon;
	}
}
