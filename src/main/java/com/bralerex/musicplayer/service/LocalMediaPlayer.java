/*
 * Wraps the platform MediaPlayer so it tracks its own PlayerState and reports state changes to the
 * owning service. Each overridden lifecycle call runs the platform method first and only then
 * stores the new state, so a call that throws leaves the previous state in place.
 * notifyStateChanged pushes the state to the notification, a broadcast and the remote control, in
 * that order; reset() is the one override that stores a state without reporting it.
 */
package com.bralerex.musicplayer.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

public class LocalMediaPlayer extends MediaPlayer {

    private PlayerState state;
    private MusicServiceLocal service;

    public LocalMediaPlayer(MusicServiceLocal service) {
        super();
        this.service = service;
        // A partial wake lock keeps the CPU running while playback is active, even with the screen
        // off.
        super.setWakeMode(this.service, PowerManager.PARTIAL_WAKE_LOCK);
        super.setAudioStreamType(AudioManager.STREAM_MUSIC);


        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                state = PlayerState.PREPARED;
                //notify the activity UI for prepared callback event
                notifyStateChanged();
                // Playback starts as soon as preparation finishes, and start() then reports
                // STARTED.
                start();
            }
        });

        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The service hook, which may load the next song, runs only when no error was
                // recorded; COMPLETED is then stored and reported.
                if (state != PlayerState.ERROR) {
                    LocalMediaPlayer.this.service.onSongCompleted();
                }

                state = PlayerState.COMPLETED;

                notifyStateChanged();
            }
        });

        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                state = PlayerState.ERROR;

                notifyStateChanged();
                // Returning false makes the platform call the completion listener next, which
                // skips the service hook because the state is already ERROR.
                return false;
            }
        });
        state = PlayerState.IDLE;
    }

    private void notifyStateChanged() {
        service.updateForegroundState(state);
        service.broadcastState(state);
        service.updateRemoteControl(state);
    }

    public PlayerState getState() {
        return state;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        state = PlayerState.PAUSED;
        notifyStateChanged();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        state = PlayerState.PREPARED;
        notifyStateChanged();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        state = PlayerState.PREPARING;
        notifyStateChanged();
    }

    @Override
    public void release() {
        super.release();
        state = PlayerState.RELEASE;
        notifyStateChanged();
    }

    @Override
    public void reset() {
        // No report is sent here; listeners see IDLE only through getState until the next
        // reporting call.
        super.reset();

        state = PlayerState.IDLE;
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);

        state = PlayerState.INITIALIZED;
        notifyStateChanged();
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();

        state = PlayerState.STARTED;
        notifyStateChanged();
    }

    @Override
    public void stop() {
        super.stop();

        state = PlayerState.STOPPED;
        notifyStateChanged();
    }
}
