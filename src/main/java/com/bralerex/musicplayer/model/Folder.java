package com.bralerex.musicplayer.model;

import android.graphics.Bitmap;

/**
 * Cover bytes and thumbnail are stored independently. Nothing here derives one from the other.
 */
public class Folder {

    private Bitmap thumbnail;
    private String path;
    private byte[] cover;

    public String getPath() {
        return path;
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
    }

    public void setPath(String path) {
        this.path = path;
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
