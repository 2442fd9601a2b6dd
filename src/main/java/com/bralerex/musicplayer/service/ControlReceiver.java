/*
 * Turns the four notification button broadcasts into calls on the playback service given at
 * construction; previous and next also send a broadcast so listeners can refresh the shown song.
 */
package com.bralerex.musicplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ControlReceiver extends BroadcastReceiver {

    private MusicServiceLocal service;


    ControlReceiver(MusicServiceLocal localService) {
        super();
        this.service = localService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

            // Actions are compared with the PlaybackAction strings; an action matching none of the
            // four is ignored.
            if (action.equals(PlaybackAction.ACTION_PLAY_PAUSE.intentAction)) {
                service.togglePlayPause();
            } else if (action.equals(PlaybackAction.ACTION_PREVIOUS.intentAction)) {
                service.playPrevious();
                service.sendNextPrevBroadcast();

            } else if (action.equals(PlaybackAction.ACTION_NEXT.intentAction)) {
                service.playNext();
                service.sendNextPrevBroadcast();
            } else if (action.equals(PlaybackAction.ACTION_CLOSE.intentAction)) {
                service.stopPlayback();
            }

    }
}
