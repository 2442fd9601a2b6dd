/*
 * Stops playback in MusicServiceLocal when the sleep timer's broadcast arrives.
 */
package com.bralerex.musicplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at run time for "ACTION_SET_TIMER_ALM", which the sleep timer's alarm fires. It
 * stops the music the way the notification's close button does; stopPlayback also cancels the
 * timer and unregisters this receiver.
 */
public class SleepTimerReceiver extends BroadcastReceiver {

    /**
     * Until setService is called, or after it is given null, a broadcast does nothing.
     */
    private MusicServiceLocal service;

    public void setService(MusicServiceLocal service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service != null) {
            service.stopPlayback();
        }
    }
}
