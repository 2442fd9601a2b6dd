/*
 * Carries one track's metadata and two forms of cover art: raw picture bytes that EmbeddedArtTask
 * reads from the file, and a Bitmap that AlbumArtTask decodes from those bytes. FileOperations
 * reads these fields and, after a successful rename, rewrites the title and path.
 */
package com.bralerex.musicplayer.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Song implements Serializable {

    private int id;
    private String title;
    private String artist;
    private String album;
    private byte[] picture;
    private String path;
    /**
     * Neither constructor sets this, so it stays 0 until setAlbumId is called; renameSong copies
     * it into the new MediaStore row.
     */
    private long albumId;
    // Bitmap is not serializable; a deserialized song has none until the art tasks set it again.
    private transient Bitmap bitmap;
    /**
     * Kept as text, and copied as it is into the MediaStore DURATION column on rename.
     */
    private String duration;

    /**
     * Duration comes before the path argument, and songData is stored as the path.
     */
    public Song(int id, String songTitle, String songArtist, String albumName, String duration, String songData) {
        this.id = id;
        this.title = songTitle;
        this.artist = songArtist;
        this.album = albumName;
        this.duration = duration;
        this.path = songData;
    }

    /**
     * Leaves every field at its default: null for the strings, picture and bitmap, and 0 for id
     * and albumId.
     */
    public Song() {

    }

    public int getId() {
        return id;
    }

    public void setAlbumId(long id) {
        this.albumId = id;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public String getDuration() {
        return duration;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public byte[] getPicture() {
        return picture;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getAlbumId() {
        return albumId;
    }
}
