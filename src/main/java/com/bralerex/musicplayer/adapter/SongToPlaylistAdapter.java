/*
 * Backs a list of playlists in which each row shows a default playlist icon, the playlist's name
 * and a check mark driven by one boolean per position. getView reads selected[position], and that
 * array is null until resetSelection runs. So the caller must call resetSelection after the
 * playlist list has reached its final size and before any rows are drawn. setChecked then changes
 * single entries, and the caller refreshes the list itself.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.Folder;

import java.util.List;

/**
 * Each row shows a playlist's name with a check mark taken from the selected array.
 */
public class SongToPlaylistAdapter extends BaseAdapter {
    private Context context;
    private List<Folder> playlists;
    private boolean[] selected;

    public SongToPlaylistAdapter(Context context, List<Folder> playlists) {
        this.context = context;
        // The list is kept by reference, so the caller's changes to it show up in getCount and
        // getView, but the selected array is not resized along with them.
        this.playlists = playlists;
    }

    public Folder getPlaylist(int index) {
        return playlists.get(index);
    }

    public void resetSelection() {
        selected = new boolean[playlists.size()];
    }

    /**
     * Changes only the flag; the row is redrawn once the caller notifies the adapter.
     */
    public void setChecked(int index, boolean value) {
        selected[index] = value;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlaylist(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongChoiceHolder holder;
        Folder playlist = getPlaylist(position);
        // A new row is inflated only when there is no recycled view, and its child views are
        // cached in the tag so later calls skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song_to_playlist, parent, false);
            holder = new SongChoiceHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_item_song_to_pl_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_item_song_to_pl_name);
            holder.chosen = (ImageView) convertView.findViewById(R.id.iv_item_song_to_pl_chosen);
            convertView.setTag(holder);
        } else {
            holder = (SongChoiceHolder) convertView.getTag();
        }
        holder.avatar.setImageResource(R.drawable.ic_img_playlist_default);
        holder.name.setText(playlist.getName());
        if (selected[position]) {
            holder.chosen.setVisibility(View.VISIBLE);
        } else {
            holder.chosen.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private static class SongChoiceHolder {
        ImageView avatar;
        TextView name;
        ImageView chosen;
    }
}
