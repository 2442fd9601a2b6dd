package com.bralerex.musicplayer.model;

import android.net.Uri;

/**
 * Id and name are fixed at construction. Uri and artist stay null until they are set.
 */
public class MediaEntry {

    private long id;
    private String name;
    private Uri uri;
    private String artist;

    public MediaEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public Uri getUri() {
        return uri;
    }
}
