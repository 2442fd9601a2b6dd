/*
 * Reads the embedded cover art from each song's audio file on a background thread and stores the
 * bytes on the Song. Afterwards it refreshes the adapter on the UI thread. Songs whose files
 * cannot be opened, or that hold no picture, keep whatever picture they already had.
 */
package com.bralerex.musicplayer.store;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.bralerex.musicplayer.adapter.SongAdapter;
import com.bralerex.musicplayer.model.Song;

import java.util.HashMap;
import java.util.List;

public class EmbeddedArtTask extends AsyncTask<String, Integer, String> {

    private List<Song> songs;
    private SongAdapter adapter;

    public EmbeddedArtTask(SongAdapter adapter, List<Song> mSongs) {
        this.adapter = adapter;
        this.songs = mSongs;
    }

    @Override
    protected String doInBackground(String... params) {

        return loadEmbeddedPictures(params);
    }

    protected String loadEmbeddedPictures(String... params) {

        byte[] data;
        // One retriever is reused for every song and released only once the loop ends.
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            try {
                metaRetriver.setDataSource(song.getPath());
            } catch (Exception e) {
                // If the plain path overload fails, the path is tried again with an empty header
                // map; if that fails too, the song is skipped.
                try {
                    metaRetriver.setDataSource(song.getPath(), new HashMap<String, String>());
                } catch(Exception ex) {
                    continue;
                }
            }
            try {
                data = metaRetriver.getEmbeddedPicture();
                // Null or zero-length art is not stored, so an earlier picture is never replaced
                // with nothing.
                if(data != null && data.length > 0) {
                    song.setPicture(data);
                }
            } catch (Exception e) {
                continue;
            }
        }
        try {
            metaRetriver.release();
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * Runs on the UI thread once all songs are processed, so SongAdapter can redraw rows with the
     * new pictures.
     */
    protected void onLoadDone(String result) {
        super.onPostExecute(result);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(String result) {
        onLoadDone(result);
    }
}
