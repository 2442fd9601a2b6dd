/*
 * Runs playback as a bound, sticky Android service that owns the media player, the playlist and
 * the playback settings. Commands arrive from bound clients through LocalBinder, from notification
 * buttons through ControlReceiver, from media keys through onStartCommand, and from audio focus
 * changes. Each player state change comes back from LocalMediaPlayer into updateForegroundState,
 * broadcastState and updateRemoteControl, which refresh the ongoing notification, inform listeners
 * and set the remote control. playNext, playPrevious and onSongCompleted pick a song from the
 * playlist and playCurrent loads it, so the playlist and current song must be set before any of
 * them run.
 */
package com.bralerex.musicplayer.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.BitmapDecoder;

import java.io.File;
import java.util.List;
import java.util.Random;

public class MusicServiceLocal extends Service {

    private IBinder binder;
    private Song currentSong;
    private int sourceTab;
    private boolean shuffle;
    private LocalMediaPlayer mediaPlayer;
    private Random random;
    /**
     * May be null until a caller sets it; onSongCompleted replaces null with REPEAT_NONE before
     * using it.
     */
    private RepeatMode repeatMode;
    private List<Song> playlist;
    private SleepTimerReceiver sleepTimerReceiver;
    private ControlReceiver controlReceiver;
    private AudioManager audioManager;
    private String currentSource;
    private LegacyRemoteControl legacyRemoteControl;
    private RemoteControlClient remoteControlClient;
    /**
     * Trigger time passed to AlarmManager on the elapsed-realtime clock, not a delay; 0 means no
     * timer is set.
     */
    private long sleepTimerMillis;
    private Notification notification;
    private AlarmManager alarmManager;
    /**
     * Makes buildNotification run once per foreground session; stopPlayback clears it so the next
     * state change builds a fresh notification.
     */
    private boolean notificationShown = false;
    /**
     * Set only by audioFocusListener, so it stays null until the first focus callback.
     */
    private AudioFocusState audioFocusState;
    private boolean resumeOnFocusGain = false; //for temporary audiofocus losses


    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {


        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume only when a transient loss paused playback; a user pause or a
                    // permanent loss leaves the flag false, so regaining focus does not restart
                    // sound.
                    if (resumeOnFocusGain) {
                        MusicServiceLocal.this.play();
                    }
                    resumeOnFocusGain = false;
                    audioFocusState = AudioFocusState.AUDIOFOCUS_GAIN;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss pauses without setting resumeOnFocusGain; the user must
                    // press play, which asks for focus again because the state is no longer GAIN.
                    audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS;
                    if (MusicServiceLocal.this.isPlaying()) {
                        MusicServiceLocal.this.pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT;
                    if (MusicServiceLocal.this.isPlaying()) {
                        resumeOnFocusGain = true;
                        MusicServiceLocal.this.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking only records the state; playback continues and the volume is not
                    // changed here.
                    audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

            }


        }
    };


    /**
     * Registers the media button receiver and a remote control built on a broadcast to it: a
     * RemoteControlClient on ICS and later, otherwise LegacyRemoteControl, both allowing play,
     * pause, toggle, next, previous and stop. Only the one matching the SDK check is created, the
     * same check updateRemoteControl and onDestroy use to pick it.
     */
    private void setupMediaButton() {

        // audioManager is first assigned here, so play, playCurrent and onDestroy depend on
        // onCreate having run this method.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(componentName);
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(componentName);
        PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteControlClient = new RemoteControlClient(mediaButtonIntent);
            audioManager.registerRemoteControlClient(remoteControlClient);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        } else {
            legacyRemoteControl = new LegacyRemoteControl(mediaButtonIntent);
            legacyRemoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        }
    }

    /**
     * Linear search for the first entry with equal title, artist and path, so a separate Song
     * object with the same values still matches. Example: playlist [A, B, C] and a copy of B give
     * 1; a song not in the list gives -1.
     */
    private int findSongIndex(Song song, List<Song> songList) {

        for (int counter = 0; counter < songList.size(); counter++) {

            Song songListItem = songList.get(counter);
            String checkTitle = song.getTitle();
            String listTitle = songListItem.getTitle();

            String checkArtist = song.getArtist();
            String listArtist = songListItem.getArtist();

            String checkPath = song.getPath();
            String listPath = songListItem.getPath();


            if (checkTitle.equals(listTitle) && checkArtist.equals(listArtist)) {

                if (checkPath.equals(listPath)) {
                    return counter;
                }
            }
        }

        return -1;

    }

    /**
     * Falls back to the default artwork both when the song has no picture bytes and when decoding
     * returns null. The bitmap is sampled toward a square of the thumbnail dimension, which
     * getDimension returns in pixels.
     */
    private void updateNotificationViews(Song song, RemoteViews remoteViews) {

        byte[] thumbnail = song.getPicture();

        if (thumbnail != null) {
            int noteImageWidth = (int) getResources().getDimension(R.dimen.dp_thumbnail_image_size);

            Bitmap songCover = BitmapDecoder.decodeSampledBitmap(thumbnail, noteImageWidth, noteImageWidth);

            if (songCover != null) {
                remoteViews.setImageViewBitmap(R.id.app_icon, songCover);
            } else {
                remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
            }
        } else {
            remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
        }

        remoteViews.setTextViewText(R.id.notify_song_name, song.getTitle());
        remoteViews.setTextViewText(R.id.notify_artist, song.getArtist());
    }

    /**
     * Maps player states onto the two remote control states; PREPARED, RELEASE and ERROR match no
     * case and leave the remote as it was. For PREPARING and STARTED the metadata is rewritten
     * from empty with title, artist and duration; in PREPARING getDuration returns 0, so the
     * duration reads 0 until STARTED repeats the update.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateRemoteClient(PlayerState state) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;

            case PREPARING:
            case STARTED:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);

                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.currentSong.getTitle());
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.currentSong.getArtist());
                metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, this.getDuration());
                metadataEditor.apply();
                break;
        }
    }

    /**
     * Same state mapping and metadata as updateRemoteClient, applied to the legacy control used
     * below ICS.
     */
    private void updateLegacyRemote(PlayerState state) {

        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PAUSED:
            case STOPPED:
            case COMPLETED:
                legacyRemoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;

            case PREPARING:
            case STARTED:
                legacyRemoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                LegacyRemoteControl.LegacyMetadataEditor metadataEditor = legacyRemoteControl.editMetadata(true);

                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.currentSong.getTitle());
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.currentSong.getArtist());
                metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, this.getDuration());
                metadataEditor.apply();
                break;
        }
    }

    /**
     * The receiver gets this service through its constructor and is unregistered in onDestroy; the
     * four actions match the PendingIntents set on the notification buttons.
     */
    private void registerControlReceiver() {

        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction(PlaybackAction.ACTION_CLOSE.intentAction);
        controlFilter.addAction(PlaybackAction.ACTION_PLAY_PAUSE.intentAction);
        controlFilter.addAction(PlaybackAction.ACTION_NEXT.intentAction);
        controlFilter.addAction(PlaybackAction.ACTION_PREVIOUS.intentAction);

        controlReceiver = new ControlReceiver(this);

        registerReceiver(controlReceiver, controlFilter);
    }

    /**
     * Builds the ongoing notification around the custom layout for currentSong, which must be set
     * before the first state change. The four button intents share request code 0 but differ by
     * action, so each gets its own PendingIntent instead of replacing another.
     */
    private void buildNotification() {

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_remoteview);

        //set up the remote view
        remoteViews.setOnClickPendingIntent(R.id.notify_btn_play, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_PLAY_PAUSE.intentAction), PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.notify_btn_prev, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_PREVIOUS.intentAction), PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.notify_btn_next, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_NEXT.intentAction), PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.notif_btn_close_notif, PendingIntent.getBroadcast(this, 0, new Intent(PlaybackAction.ACTION_CLOSE.intentAction), PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification brings an existing MainActivity to the front rather than
        // stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        // From Lollipop the status bar draws small icons as silhouettes from their alpha, so the
        // transparent variant is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.app_icon_small_transparent);
        } else {
            builder.setSmallIcon(R.mipmap.app_icon_small);
        }

        builder.setContentIntent(pendingIntent)
                .setTicker(currentSong.getTitle())
                .setOngoing(true)
                .setContent(remoteViews)
                .setContentTitle(currentSong.getTitle())
                .setShowWhen(false)
                .setContentText(currentSong.getArtist());

        notification = builder.build();

        // Artwork and text are filled after build(); updateForegroundState refreshes them later
        // through notification.contentView.
        updateNotificationViews(this.currentSong, remoteViews);
    }
    public List<Song> getPlaylist() {
        return playlist;
    }

    public void setSourceTab(int sourceTab) {
        this.sourceTab = sourceTab;
    }

    /**
     * Zero cancels the timer. Otherwise the receiver is registered once, and a one-shot wakeup
     * alarm fires ACTION_SET_TIMER_ALM at the given elapsed-realtime time. The PendingIntent has
     * request code 0 and FLAG_UPDATE_CURRENT, so repeated calls reuse it and AlarmManager replaces
     * the earlier alarm instead of adding one.
     */
    public void setSleepTimer(long sleepTimerMillis) {

        this.sleepTimerMillis = sleepTimerMillis;

        if (sleepTimerMillis == 0) {
            cancelSleepTimer();
        } else {
            if (sleepTimerReceiver == null) {

                IntentFilter timerIntentFilter = new IntentFilter();
                timerIntentFilter.addAction("ACTION_SET_TIMER_ALM");

                sleepTimerReceiver = new SleepTimerReceiver();
                sleepTimerReceiver.setService(this);
                registerReceiver(sleepTimerReceiver, timerIntentFilter);
            }
            PendingIntent timerIntent = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_SET_TIMER_ALM"), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.sleepTimerMillis, timerIntent);
        }
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
    }

    /**
     * Skips RELEASE so a stopped session keeps its notification removed. Otherwise builds the
     * notification on the first call of a session, swaps the play button between play and pause
     * icons, refreshes artwork and text on IDLE and INITIALIZED, and reposts with startForeground;
     * PREPARED and ERROR only repost.
     */
    public void updateForegroundState(PlayerState state) {

        if (state != PlayerState.RELEASE) {
            if (!notificationShown) {
                this.buildNotification();
                notificationShown = true;
            }
            switch (state) {

                case INITIALIZED:
                case IDLE:
                    updateNotificationViews(this.currentSong, notification.contentView);
                    break;
                case PREPARING:

                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
                    break;
                case STARTED:

                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_pause_min);
                    break;
                case PAUSED:
                case STOPPED:
                case COMPLETED:
                    notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
                    break;
            }

            // Reposting under the same id 1111 updates the one notification in place and keeps the
            // service in the foreground.
            startForeground(1111, notification);
        }
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setCurrentSource(String currentSource) {
        this.currentSource = currentSource;
    }

    public void setPlaylist(List<Song> playlist) {
        this.playlist = playlist;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void seekTo(int position) {

        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * PlayerState is an enum and therefore Serializable, so it can travel as the PLAYER_STATE_ALM
     * extra.
     */
    public void broadcastState(PlayerState state) {
        Intent intent = new Intent("ACTION_PLAYER_CHANGE_STATE_ALM");
        intent.putExtra("PLAYER_STATE_ALM", state);
        sendBroadcast(intent);
    }

    public String getCurrentSource() {
        return currentSource;
    }

    public void updateRemoteControl(PlayerState state) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateRemoteClient(state);
        } else {
            updateLegacyRemote(state);
        }
    }

    public int getSourceTab() {
        return this.sourceTab;
    }

    /**
     * Only drops the reference without calling release(); the next play() or playCurrent() creates
     * a new player.
     */
    public void releasePlayer() {

        this.mediaPlayer = null;
    }

    public int getCurrentPosition() {

        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();

        return 0;
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Returns 0 in states where the platform player has no duration to give, including RELEASE
     * when no player exists. Example: right after setDataSource the state is INITIALIZED, so 0 is
     * returned; after prepare() it is PREPARED and the player's length is read.
     */
    public int getDuration() {

        PlayerState playerState = getPlayerState();
        int retValue;
        switch (playerState) {

            case IDLE:
            case INITIALIZED:
            case PREPARING:
            case RELEASE:
            case ERROR:
                retValue = 0;
                break;
            default:
                retValue = mediaPlayer.getDuration();
        }

        return retValue;
    }

    public PlayerState getPlayerState() {

        if (mediaPlayer == null) {
            return PlayerState.RELEASE;
        } else {
            return mediaPlayer.getState();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && (mediaPlayer.isPlaying());
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void play() {

        // audioFocusState changes only in the focus callback, so focus is requested again on each
        // call until a GAIN callback has arrived.
        if (audioFocusState != AudioFocusState.AUDIOFOCUS_GAIN) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Resumes the existing player, or when none exists, as after stopPlayback, loads
        // currentSong from the start.
        if (mediaPlayer == null) {
            playCurrent();
        } else {
            mediaPlayer.start();
        }
    }

    public void pause() {

        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Re-creates a player that stopPlayback dropped before this binding.
        if (mediaPlayer == null)
            mediaPlayer = new LocalMediaPlayer(this);

        return binder;
    }

    @Override
    public void onCreate() {

        // The player and control receiver are set up before setupMediaButton, which assigns
        // audioManager for later play and focus calls.
        super.onCreate();
        binder = new LocalBinder();
        mediaPlayer = new LocalMediaPlayer(this);

        registerControlReceiver();

        random = new Random();
        setupMediaButton();
    }

    @Override
    public void onDestroy() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        unregisterReceiver(controlReceiver);
        cancelSleepTimer();

        stopForeground(true);
        audioManager.abandonAudioFocus(audioFocusListener);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
        // Only on ICS and later was a RemoteControlClient registered in setupMediaButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            audioManager.unregisterRemoteControlClient(remoteControlClient);
        }
    }

    /**
     * Media key events arrive as ACTION_MEDIA_KEY_EVENT_ALM intents carrying a MediaKeyCommand.
     * START_STICKY lets the system restart the service after it is killed, delivering a null
     * intent, which the null check skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("ACTION_MEDIA_KEY_EVENT_ALM".equals(intent.getAction())) {

                MediaKeyCommand mediaCommand = (MediaKeyCommand) intent.getSerializableExtra("MEDIA_KEY_EVENT_ALM");

                switch (mediaCommand) {

                    // CMDPLAY reloads the current song from the start through playCurrent rather
                    // than resuming a paused player.
                    case CMDPLAY:
                        playCurrent();
                        break;
                    case CMDNEXT:
                        playNext();
                        break;
                    case CMDPAUSE:
                        pause();
                        break;
                    case CMDPREVIOUS:
                        playPrevious();
                        break;
                    case CMDSTOP:
                        stop();
                        break;
                    case CMDTOGGLEPAUSE:
                        togglePlayPause();
                        break;
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    /**
     * An existing player is reset to IDLE before setDataSource. If the file is missing, a toast is
     * shown, the player stays IDLE after reset() and no state change is sent. If the file cannot be
     * opened or prepared, the exception is printed and ERROR is broadcast.
     */
    public void playCurrent() {

        if (this.audioFocusState != AudioFocusState.AUDIOFOCUS_GAIN) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if (mediaPlayer == null) {
            mediaPlayer = new LocalMediaPlayer(this);
        } else {
            mediaPlayer.reset();
        }
        try {
            String path = currentSong.getPath();
            if (new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } else {
                Toast msgNotExists = Toast.makeText(this, R.string.msg_song_not_exist, Toast.LENGTH_SHORT);
                msgNotExists.setGravity(Gravity.CENTER, 0, 0);
                msgNotExists.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            broadcastState(PlayerState.ERROR);
        }
    }

    /**
     * With shuffle and more than one song, random indexes are drawn until one differs from the
     * current index; with a single song that song replays. Without shuffle it steps forward one,
     * wraps to index 0 under REPEAT_ALL at the end, and otherwise shows the last-song toast and
     * leaves playback as it is. Example: size 3, index 2, REPEAT_ALL gives index 0.
     */
    public void playNext() {

        int currSongIndex = findSongIndex(currentSong, playlist);

        if (this.shuffle) {

            if (this.playlist.size() > 1) {
                int newSong = currSongIndex;
                while (newSong == currSongIndex) {
                    newSong = random.nextInt(this.playlist.size());
                }
                currSongIndex = newSong;
            }
            currentSong = playlist.get(currSongIndex);
            playCurrent();
        } else {
            if (currSongIndex < (this.playlist.size() - 1)) {

                currentSong = this.playlist.get(currSongIndex + 1);
                playCurrent();
            } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
                currentSong = playlist.get(0);
                playCurrent();
            } else {
                Toast msgLastSong = Toast.makeText(getApplicationContext(), R.string.msg_last_song, Toast.LENGTH_SHORT);
                msgLastSong.setGravity(Gravity.CENTER, 0, 0);
                msgLastSong.show();
            }
        }
    }

    /**
     * Mirror of playNext: shuffle picks a different random song, otherwise it steps back one,
     * wraps to the last entry under REPEAT_ALL, or shows the first-song toast. Example: size 4,
     * index 0, REPEAT_ALL gives index 3.
     */
    public void playPrevious() {

        int currSongIndex = findSongIndex(currentSong, playlist);

        if (this.shuffle) {

            if (this.playlist.size() > 1) {
                int newSong = currSongIndex;
                while (newSong == currSongIndex) {
                    newSong = random.nextInt(this.playlist.size());
                }
                currSongIndex = newSong;
            }
            currentSong = playlist.get(currSongIndex);
            playCurrent();
        } else {
            if (currSongIndex > 0) {
                currentSong = playlist.get(currSongIndex - 1);
                playCurrent();
            } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
                currentSong = playlist.get(playlist.size() - 1);
                playCurrent();
            }

            else {
                Toast msgFirstSong = Toast.makeText(getApplicationContext(), R.string.msg_first_song, Toast.LENGTH_SHORT);
                msgFirstSong.setGravity(Gravity.CENTER, 0, 0);
                msgFirstSong.show();
            }
        }
    }

    /**
     * Called by the player when a song ends without error. A null repeat mode is stored as
     * REPEAT_NONE. With shuffle, REPEAT_CURRENT replays the song and any other mode picks a
     * different random one, so playback continues past the end of the list. Without shuffle,
     * REPEAT_ALL advances or wraps to index 0, REPEAT_CURRENT replays, and REPEAT_NONE advances
     * until the last song and then stops.
     */
    public void onSongCompleted() {
        int currentIndex = findSongIndex(this.currentSong, this.playlist);

        if (this.repeatMode == null) {
            this.repeatMode = RepeatMode.REPEAT_NONE;
        }

        if (this.shuffle) {

            if (this.repeatMode == RepeatMode.REPEAT_CURRENT) {
                playCurrent();
            } else {
                if (this.playlist.size() > 1) {
                    int newSong = currentIndex;
                    while (newSong == currentIndex) {
                        newSong = random.nextInt(this.playlist.size());
                    }
                    currentIndex = newSong;

                }
                this.currentSong = this.playlist.get(currentIndex);
                playCurrent();
            }
        } else {
            switch (this.repeatMode) {

                case REPEAT_ALL:
                    // playNext runs only when a next entry exists, so its own wrap and last-song
                    // toast are not reached from here.
                    if (currentIndex < this.playlist.size() - 1) {

                        playNext();
                    } else {
                        this.currentSong = this.playlist.get(0);
                        playCurrent();
                    }
                    break;
                case REPEAT_CURRENT:
                    playCurrent();
                    break;
                case REPEAT_NONE:
                    if (currentIndex < this.playlist.size() - 1) {
                        playNext();
                    }
                    break;
            }
        }
    }

    /**
     * Ends the session from the notification close button: cancels the sleep timer, removes the
     * notification, and releases the player. release() reports RELEASE, which
     * updateForegroundState ignores, so the notification stays gone; clearing notificationShown
     * makes the next state change build it again.
     */
    public void stopPlayback() {
        cancelSleepTimer();
        stopForeground(true);
        notificationShown = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * INITIALIZED and STOPPED need the file loaded again, so they use playCurrent; PAUSED and
     * COMPLETED resume with play(). IDLE, PREPARING, PREPARED, ERROR and RELEASE match no case, so
     * after stopPlayback the toggle does nothing.
     */
    public void togglePlayPause() {

        PlayerState playerState = getPlayerState();
        switch (playerState) {

            case INITIALIZED:
            case STOPPED:
                playCurrent();
                break;
            case STARTED:
                pause();
                break;
            case PAUSED:
            case COMPLETED:
                play();
                break;
        }
    }

    /**
     * Sent after next or previous from the notification, so listeners can refresh the shown song.
     */
    public void sendNextPrevBroadcast() {
        Intent intent = new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        sendBroadcast(intent);
    }

    public long getSleepTimer() {
        return sleepTimerMillis;
    }

    /**
     * Sets the stored time to 0 first, so getSleepTimer reports no timer even when nothing was
     * scheduled. FLAG_NO_CREATE returns the existing timer PendingIntent, matched by its action,
     * or null, so nothing is created just to cancel it. The receiver is unregistered only when
     * registered, since unregistering twice throws.
     */
    public void cancelSleepTimer() {

        this.sleepTimerMillis = 0;

        if (sleepTimerReceiver != null) {
            Intent timeIntent = new Intent();
            timeIntent.setAction("ACTION_SET_TIMER_ALM");
            PendingIntent pending_intent = PendingIntent.getBroadcast(this, 0, timeIntent, PendingIntent.FLAG_NO_CREATE);

            if (pending_intent != null) {
                pending_intent.cancel();
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(pending_intent);
            }

            unregisterReceiver(sleepTimerReceiver);
            sleepTimerReceiver = null;
        }
    }

    /**
     * Lets clients bound in the same process call the service directly.
     */
    public class LocalBinder extends Binder
    {
        public MusicServiceLocal getService()
        {
            return MusicServiceLocal.this;
        }
    }

}
