/*
 * Pairs a fixed id and name with a Uri that stays null until setUri is called, like MediaEntry
 * without the artist.
 */
package com.bralerex.musicplayer.model;

import android.net.Uri;

public class UriEntry {

    private long id;
    private String name;
    private Uri uri;

    public UriEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
