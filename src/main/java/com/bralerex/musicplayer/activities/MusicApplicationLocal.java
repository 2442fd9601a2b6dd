/*
 * Starts MusicServiceLocal when the application process is created, so the service is requested
 * whenever any part of the app launches.
 */
package com.bralerex.musicplayer.activities;

import android.app.Application;
import android.content.Intent;

import com.bralerex.musicplayer.service.MusicServiceLocal;

public class MusicApplicationLocal extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, MusicServiceLocal.class));
    }
}
