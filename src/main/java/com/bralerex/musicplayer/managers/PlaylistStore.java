/*
 * Wraps one writable playlist database opened through PlaylistDbHelper, exposed as a lazily
 * created shared instance. Playlists are rows in toh_playlist and their songs are rows in
 * toh_pl_track joined by playlist_name, so the compound operations touch both tables. Rename
 * inserts the new name, moves the tracks, then deletes the old name. Copy inserts the name and
 * re-inserts the old tracks, and delete removes tracks before the playlist row. Reads return
 * Folder objects carrying only a name, or Song objects rebuilt from the track columns.
 */
package com.bralerex.musicplayer.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.BitmapDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class PlaylistStore is a helper class to manage data and control database
 * operations
 */
public class PlaylistStore {

	private static PlaylistStore instance;
	private SQLiteDatabase database;
	private Context context;

	protected PlaylistStore(Context context) {
        this.context = context;
		database = new PlaylistDbHelper(context).getWritableDatabase();
	}

	/**
	 * The first caller's Context is the one kept for the life of the instance and later used to
	 * read the thumbnail size in getTracks.
	 */
	public static PlaylistStore getInstance(Context context) {
		if (instance == null) {
			instance = new PlaylistStore(context);
		}
		return instance;
	}
	
	private void renameTracks(String oldPlaylist, String newPlaylist) {
		ContentValues rename = new ContentValues();
		rename.put("playlist_name", newPlaylist);
		String[] whereArgs = new String[] { oldPlaylist };
		database.update("toh_pl_track", rename,
				"playlist_name = ?", whereArgs);
	}

	private void deleteTracks(String playlistName) {
		String[] whereArgs = new String[] { playlistName };
		database.delete("toh_pl_track",
				"playlist_name = ?", whereArgs);
	}

	/**
	 * Returns null when no row matches. The primary key on playlist_name means the loop sees at
	 * most one row.
	 */
	public Folder findPlaylist(String playlistName) {
		Folder playlist = null;
		Cursor c = database.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name = ?",
				new String[] { playlistName });
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				playlist = new Folder();
				playlist.setName(c.getString(0));
				c.moveToNext();
			}
			c.close();
		}
		return playlist;
	}
	
	/**
	 * Skips only the playlist whose name is exactly "Favorites".
	 */
	public List<Folder> getPlaylistsExceptFavorites() {
		List<Folder> playlists = new ArrayList<Folder>();
		Cursor c = database.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name != ?",
				new String[] { "Favorites" });
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Folder playlist = new Folder();
				playlist.setName(c.getString(0));
				playlists.add(playlist);
				c.moveToNext();
			}
			c.close();
		}
		return playlists;
	}

	/**
	 * The new name is inserted before tracks are pointed at it. Because renameTracks has already
	 * moved every track, the deleteTracks inside deletePlaylist(oldName) finds nothing and only
	 * the old playlist row is removed.
	 */
	public void renamePlaylist(String oldName, String newName) {
		insertPlaylist(newName);
		renameTracks(oldName, newName);
		deletePlaylist(oldName);
	}

	/**
	 * Rows are matched by old title, old artist and playlist. Only title and path change, and the
	 * artist stays as it was.
	 */
	public void updateTrack(String oldTitle, String oldArtist, String newTitle,
			String newPath, String playlist) {
		ContentValues cv = new ContentValues();
		cv.put("track_title", newTitle);
		cv.put("track_path", newPath);
		String[] whereArgs = new String[] { oldTitle, oldArtist, playlist };
		database.update("toh_pl_track", cv,
				"track_title = ? AND track_artist = ? AND playlist_name = ?", whereArgs);
	}

	/**
	 * The duration is stored in track_duration, and getTracks reads it back from column 2 into
	 * setDuration. Both sides must change together.
	 */
	public void insertTracks(List<Song> tracks, String playlist) {
		for (int i = 0; i < tracks.size(); i++) {
			Song t = tracks.get(i);
			ContentValues cv = new ContentValues();
			cv.put("track_title", t.getTitle());
			cv.put("track_artist", t.getArtist());
			cv.put("track_duration", t.getDuration());
			cv.put("track_path", t.getPath());
			cv.put("is_local", 1);
			if (t.getPicture() != null)
				cv.put("track_art_local", t.getPicture());
			cv.put("playlist_name", playlist);
			// SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing, so a
			// title already in the playlist is skipped silently and the loop continues.
			database.insert("toh_pl_track", null, cv);
		}
	}

	public List<Folder> getAllPlaylists() {
		List<Folder> playlist = new ArrayList<Folder>();
		Cursor c = database.rawQuery("SELECT * FROM toh_playlist", null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Folder p = new Folder();
				p.setName(c.getString(0));
				playlist.add(p);
				c.moveToNext();
			}
			c.close();
		}
		return playlist;
	}

	public void insertPlaylist(String name) {
		ContentValues cv = new ContentValues();
		cv.put("playlist_name", name);
		database.insert("toh_playlist", null, cv);
	}

	/**
	 * Copies through getTracks, so stored art blobs are carried to the new playlist as well.
	 */
	public void copyPlaylist(String oldPlaylist, String newPlaylist) {
		insertPlaylist(newPlaylist);
		insertTracks(getTracks(oldPlaylist), newPlaylist);
	}

	public void deletePlaylist(String playlistName) {
		deleteTracks(playlistName);
		String[] whereArgs = new String[] { playlistName };
		database.delete("toh_playlist",
				"playlist_name = ?", whereArgs);
	}

	/**
	 * Title plus playlist is exactly the track table's primary key, so at most one row is deleted.
	 */
	public void deleteTrack(String track, String playlist) {
		String[] whereArgs = new String[] { track, playlist };
		database.delete("toh_pl_track",
				"track_title = ? AND playlist_name = ?", whereArgs);
	}

	/**
	 * Column indexes follow the CREATE TABLE order: 0 title, 1 artist, 2 duration,
	 * 3 path, 5 track_art_local. Art is decoded only when the blob is non-empty.
	 */
	public List<Song> getTracks(String playlistName) {
		List<Song> tracks = new ArrayList<Song>();
		Cursor c = database.rawQuery("SELECT * FROM toh_pl_track WHERE playlist_name = ?",
				new String[] { playlistName });
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Song t = new Song();
				t.setTitle(c.getString(0));
				t.setArtist(c.getString(1));
				t.setDuration(c.getString(2));
				t.setPath(c.getString(3));
				byte[] image = c.getBlob(5);
				if (image != null && image.length > 0) {
					t.setPicture(image);
					// The dimension resource gives a square target, and the blob is decoded with
					// the same value for width and height.
					int size = (int) context.getResources().getDimension(R.dimen.dp_thumbnail_image_size);
					t.setBitmap(BitmapDecoder.decodeSampledBitmap(image, size, size));
				}
				tracks.add(t);
				c.moveToNext();
			}
			c.close();
		}
		return tracks;
	}

	/**
	 * count(*) always yields one row, so an unknown playlist returns 0.
	 */
	public int countTracks(String playlistName) {
		int count = 0;
		Cursor c = database.rawQuery("SELECT count(*) FROM toh_pl_track WHERE playlist_name = ?",
				new String[] { playlistName });
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				count = c.getInt(0);
				c.moveToNext();
			}
			c.close();
		}
		return count;
	}
}
