/*
 * Turns hardware and headset media buttons into start-service commands for MusicServiceLocal.
 */
package com.bralerex.musicplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Declared in the manifest for MEDIA_BUTTON. A key press (not its release or repeats) becomes a
 * MediaKeyCommand sent to MusicServiceLocal as "ACTION_MEDIA_KEY_EVENT_ALM"; keys without a
 * command are ignored, so the service never gets a null one.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Acting only on a first ACTION_DOWN makes one press give one command; the release and any
        // held-key repeats would otherwise toggle or skip again.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        MediaKeyCommand cmd = toCommand(event.getKeyCode());
        if (cmd == null) {
            return;
        }
        // startService creates the service first if it is not running and then delivers this
        // intent to onStartCommand; the enum goes in as a Serializable extra.
        context.startService(new Intent(context, MusicServiceLocal.class)
                .setAction("ACTION_MEDIA_KEY_EVENT_ALM")
                .putExtra("MEDIA_KEY_EVENT_ALM", cmd));
    }

    private static MediaKeyCommand toCommand(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return MediaKeyCommand.CMDPLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return MediaKeyCommand.CMDPAUSE;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A headset's single button shares the play/pause toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return MediaKeyCommand.CMDTOGGLEPAUSE;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return MediaKeyCommand.CMDNEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return MediaKeyCommand.CMDPREVIOUS;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return MediaKeyCommand.CMDSTOP;
            default:
                return null;
        }
    }
}
