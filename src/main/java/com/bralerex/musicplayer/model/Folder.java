/*
 * Holds a name and two separate forms of artwork: a decoded Bitmap thumbnail and raw cover bytes.
 * Each is set on its own. MusicLibrary treats each Folder as a playlist and reads only its name.
 */
package com.bralerex.musicplayer.model;

import android.graphics.Bitmap;

public class Folder {

    private Bitmap thumbnail;
    private String name;
    private byte[] cover;

    public String getName() {
        return name;
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCover(byte[] cover) {
        this.cover = cover;
    }

    public byte[] getCover() {
        return cover;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
