/*
 * Supplies list rows for choosing songs, each showing title, artist, a picture and a check mark
 * whose visibility follows a per-position boolean array. resetSelection must run before the first
 * getView, since getView reads that array and it stays null until then. setSelected changes one
 * entry but does not redraw the list itself.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.Song;

import java.util.List;

public class AddSongAdapter extends BaseAdapter{

	private List<Song> songs;
	private Context context;
	/**
	 * Check-mark state by position. It is null until resetSelection runs and is sized to the list
	 * at that moment, so it must be reset again after the song list changes length.
	 */
	private boolean []selected;
		
	public AddSongAdapter(Context context,List<Song> listSongs){
		this.context=context;
		this.songs=listSongs;
	}
	public Song getSong(int index){
		return this.songs.get(index);
	}
	/**
	 * Allocates a fresh all-false array, which clears every choice.
	 */
	public void resetSelection(){
	    this.selected = new boolean[this.songs.size()];
	}
	public void setSelected(int index, boolean status){
	    this.selected[index]=status;
	}
	@Override
	public int getCount() {
		return this.songs.size();
	}

	@Override
	public Object getItem(int position) {
		return getSong(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Song s = getSong(position);
        // Rows are recycled. A new row is inflated and its views are cached in a holder tag only
        // when convertView is null; otherwise the cached holder is reused.
        AddSongHolder holder = null;
        if(convertView==null){
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_playlist_add_song, parent,false);
            holder = new AddSongHolder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.iv_item_add_song_avatar);
            holder.title = (TextView)convertView.findViewById(R.id.tv_item_add_song_title);
            holder.artist = (TextView)convertView.findViewById(R.id.tv_item_add_song_artist);
            holder.chosen = (ImageView)convertView.findViewById(R.id.iv_item_add_song_chosen);
            convertView.setTag(holder);
        }else{
            holder = (AddSongHolder)convertView.getTag();
        }
        holder.title.setText(s.getTitle());
        holder.artist.setText(s.getArtist());
        // load the picture with a placeholder and an error image
        if(s.getBitmap()==null)
            Glide.with(context)
            .load(s.getPicture())
            .placeholder(R.drawable.ic_img_song_default)
            .error(R.drawable.ic_img_song_default)
            .into(holder.avatar);
        else
            holder.avatar.setImageBitmap(s.getBitmap());
        // Both branches set visibility because a recycled row still shows the check mark of the
        // song it displayed before.
        if(this.selected[position])
            holder.chosen.setVisibility(View.VISIBLE);
        else
            holder.chosen.setVisibility(View.INVISIBLE);
        return convertView;
	}
	
	/**
	 * Caches the four child views of one row so that findViewById runs once per inflated row.
	 */
	private static class AddSongHolder{
	    ImageView avatar;
	    TextView title;
	    TextView artist;
	    ImageView chosen;
	}

}
