// Stand-in for the device's media library (MediaStore's provider), which Robolectric lacks: not
// the real provider. The start and the tests register it with
// Robolectric.setupContentProvider(MediaProvider.class, "media") and fill it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Every content://media/ URI (external or internal, as MediaStore.Audio.Media.getContentUriForPath
 * gives) maps to one in-memory table of audio rows; a URI ending in a number means that row.
 */
public class MediaProvider extends ContentProvider {

    private static final String TABLE = "audio";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory for as long as the helper lives.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, unlike the real audio table with many more (such as
                // year, track and date_added), so a projection or selection naming any other
                // column fails in SQLite.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
                        + "title TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, "
                        + "mime_type TEXT, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, "
                        + "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return rowId(uri) != null ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
    }

    /**
     * The last path segment when it is a row id, else null.
     */
    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private static String where(Uri uri, String selection) {
        return rowId(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        String id = rowId(uri);
        return id == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id});
    }
}
