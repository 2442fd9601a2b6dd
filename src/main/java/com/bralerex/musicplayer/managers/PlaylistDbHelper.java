/*
 * Creates the SQLite schema behind playlists: one table of playlist names keyed by name, and a
 * track table linked to it by playlist_name. The schema is at version 1; onUpgrade drops both
 * tables and recreates them, discarding every stored playlist.
 */
package com.bralerex.musicplayer.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * This is the helper class for managing the playlist database
 */
public class PlaylistDbHelper extends SQLiteOpenHelper {

	private final Context context;

	public PlaylistDbHelper(Context context) {
		super(context, "toh_andlocalmusic", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS toh_playlist(playlist_name TEXT PRIMARY KEY);");
		// The primary key (track_title, playlist_name) allows one row per title in a playlist,
		// even when artist or path differ.
		db.execSQL("CREATE TABLE IF NOT EXISTS toh_pl_track(" +
				"track_title TEXT, " +
				"track_artist TEXT, " +
				"track_duration TEXT, " +
				"track_path TEXT," +
				"is_local INTEGER, " +
				"track_art_local BLOB, " +
				"track_art_remote TEXT, " +
				"playlist_name TEXT," +
				"PRIMARY KEY (track_title, playlist_name)," +
				"FOREIGN KEY(playlist_name) REFERENCES " +
				"toh_playlist(playlist_name));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS toh_pl_track");
		db.execSQL("DROP TABLE IF EXISTS toh_playlist");
		onCreate(db);
	}

}
