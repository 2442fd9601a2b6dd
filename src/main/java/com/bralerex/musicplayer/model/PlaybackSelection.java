package com.bralerex.musicplayer.model;

/**
 * A single shared, mutable instance. Every obtain call overwrites all five fields, so any
 * reference held from an earlier call sees the new values.
 */
public class PlaybackSelection {

    private static PlaybackSelection sInstance;
    private String title;
    private String artist;
    private String album;
    private String path;
    private boolean active;

    public static PlaybackSelection obtain(
            String title,
            String artist,
            String album,
            String path,
            boolean active) {

        // Created lazily on first use and reused from then on.
        if (sInstance == null) {
            sInstance = new PlaybackSelection();
        }

        sInstance.setTitle(title);
        sInstance.setArtist(artist);
        sInstance.setAlbum(album);
        sInstance.setPath(path);
        sInstance.setActive(active);
        return sInstance;
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setPath(String path) {
        this.path = path;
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

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public boolean isActive() {
        return active;
    }

    public String getPath() {
        return path;
    }

}
