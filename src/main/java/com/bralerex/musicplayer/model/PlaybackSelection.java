/*
 * Keeps one shared record of title, artist, path, source and an active flag.
 * MusicLibrary.isCurrentSong compares each row's values against it.
 */
package com.bralerex.musicplayer.model;

public class PlaybackSelection {

    /**
     * Created on the first obtain call and reused by every later obtain call.
     */
    private static PlaybackSelection sInstance;
    private String title;
    private String artist;
    private String path;
    private String source;
    private boolean active;

    public static PlaybackSelection obtain(
            String title,
            String artist,
            String path,
            String source,
            boolean active) {

        // obtain overwrites all five fields of the shared object and returns it, so any reference
        // kept from an earlier call now sees the new values too.
        if (sInstance == null) {
            sInstance = new PlaybackSelection();
        }

        sInstance.setTitle(title);
        sInstance.setArtist(artist);
        sInstance.setPath(path);
        sInstance.setSource(source);
        sInstance.setActive(active);
        return sInstance;
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setSource(String source) {
        this.source = source;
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

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isActive() {
        return active;
    }

    public String getSource() {
        return source;
    }

}
