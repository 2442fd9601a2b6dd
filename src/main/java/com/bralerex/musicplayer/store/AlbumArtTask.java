/*
 * Decodes each song's stored picture bytes into a square Bitmap on a background thread and sets it
 * on the Song. setPicture must already have run, as EmbeddedArtTask does. The params are ignored
 * and the result is always an empty string.
 */
package com.bralerex.musicplayer.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.BitmapDecoder;

import java.util.List;

public class AlbumArtTask extends AsyncTask<String, Integer, String> {

    private List<Song> songs;
    private Context context;

    public AlbumArtTask(Context context, List<Song> mSongs) {
        this.context = context;
        this.songs = mSongs;
    }

    @Override
    protected String doInBackground(String... params) {
        return loadAlbumArt(params);
    }

    protected String loadAlbumArt(String... params) {
        byte[] data;
        Bitmap bitmap;
        for (int i = 0; i < songs.size(); i++) {
            // Reset for each song, so a song without bytes gets null rather than the previous
            // song's bitmap.
            bitmap = null;
            // If one song fails, the error is swallowed, that song's bitmap stays as it was, and
            // the loop moves on.
            try {
                data = songs.get(i).getPicture();
                if (data != null) {
                    int size = (int) context.getResources().getDimension(R.dimen.dp_big_image_size);
                    bitmap = BitmapDecoder.decodeSampledBitmap(data, size, size);
                }
                songs.get(i).setBitmap(bitmap);
            } catch(Exception exc) {

            }
        }
        return "";
    }
    /**
     * onPostExecute only forwards here, so overriding this method changes what runs on the UI
     * thread after every song has been handled.
     */
    protected void onLoadDone(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(String result) {
        onLoadDone(result);
    }
}
