/*
 * Deletes or renames a song's audio file, then updates the MediaStore audio table to match. The
 * row is found by its DATA column equal to the file path. The disk change comes first, and
 * MediaStore is touched only if it succeeds.
 */
package com.bralerex.musicplayer.store;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.bralerex.musicplayer.model.Song;

import java.io.File;

public class FileOperations {

    public static boolean deleteSong(Context context, Song song) {
        boolean fileDeleted = false;
        boolean entryDeleted = false;
        File file = new File(song.getPath());
        // The MediaStore row is removed only after the file is gone. The result is true only when
        // the file was deleted and at least one row matched, so a missing file gives false.
        fileDeleted = file.delete();
        if(fileDeleted) {
            Uri ma = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
            entryDeleted = context.getContentResolver().delete(ma, MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()}) > 0 ? true : false;
        }
        return entryDeleted;
    }

    /**
     * The old title is replaced in the file name only, not in the folders. For example,
     * "/music/Intro/Intro.mp3" renamed to "Outro" gives "/music/Intro/Outro.mp3".
     */
    public static boolean renameSong(Context context, Song song, String title) {

        boolean success = false;
        String oldPath = song.getPath();
        File oldFile = new File(oldPath);
        // String.replace changes every occurrence in the name, so "Intro - Intro.mp3" renamed to
        // "Outro" becomes "Outro - Outro.mp3". If the title is not in the name, the new path
        // equals the old one.
        String newPath = new File(oldFile.getParent(), oldFile.getName().replace(song.getTitle(), title)).getPath();
        File newFile = new File(newPath);
        success = oldFile.renameTo(newFile);
        if(success) {

            //Delete MediaStore entry
            Uri ma = MediaStore.Audio.Media.getContentUriForPath(song.getPath());

            // The old row is found by the song's old path, which is still set because the Song is
            // updated only after the insert below.
            context.getContentResolver().delete(ma, MediaStore.Audio.Media.DATA + "=?", new String[]{song.getPath()});

            //Insert new MediaStore entry
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DATA, newPath);
            cv.put(MediaStore.MediaColumns.TITLE, title);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            cv.put(MediaStore.Audio.AudioColumns.ARTIST, song.getArtist());
            cv.put(MediaStore.Audio.AudioColumns.ALBUM, song.getAlbum());
            cv.put(MediaStore.Audio.AudioColumns.ALBUM_ID, song.getAlbumId());
            cv.put(MediaStore.Audio.AudioColumns.DURATION, song.getDuration());
            cv.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
            cv.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
            cv.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
            cv.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

            Uri newUri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(song.getPath()), cv);
            // If the insert returns null the method returns false, and the Song keeps its old
            // title and path although the file already has the new name.
            success = newUri != null;
            if(success) {
                song.setTitle(title);
                song.setPath(newPath);
            }
        }
        return success;
    }
}
