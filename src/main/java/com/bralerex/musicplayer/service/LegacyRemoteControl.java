/*
 * Gives callers the RemoteControlClient calls with bodies that do nothing, so playback code can
 * make the same calls on every platform level.
 */
package com.bralerex.musicplayer.service;

import android.app.PendingIntent;

/**
 * Takes RemoteControlClient's place before ICS, which has no lock-screen controls. Used only when
 * SDK < 14, so every call is a no-op.
 */
public class LegacyRemoteControl {

    public LegacyRemoteControl(PendingIntent mediaButtonIntent) {
    }

    public void setTransportControlFlags(int flags) {
    }

    /**
     * Takes RemoteControlClient.PLAYSTATE_* values.
     */
    public void setPlaybackState(int state) {
    }

    /**
     * Returns a new editor on each call, and its chained puts and apply() discard everything they
     * are given.
     */
    public LegacyMetadataEditor editMetadata(boolean startEmpty) {
        return new LegacyMetadataEditor();
    }

    /**
     * Keys are MediaMetadataRetriever.METADATA_KEY_* values. Nothing is kept.
     */
    public static class LegacyMetadataEditor {

        public LegacyMetadataEditor putString(int key, String value) {
            return this;
        }

        public LegacyMetadataEditor putLong(int key, long value) {
            return this;
        }

        public void apply() {
        }
    }
}
