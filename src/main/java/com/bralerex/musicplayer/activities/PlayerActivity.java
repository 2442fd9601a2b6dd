/*
 * Runs the full-screen player screen. It binds to the local music service in onStart, copies the
 * service's current song, play state, shuffle and repeat modes into the controls, and sends
 * button, seek-bar and menu actions back to the service. Updates arrive two ways: a full sync in
 * onServiceConnected, and broadcasts caught by a receiver registered in onStart; both lead to
 * onPlayerStateChanged and updateSongInfo, which also push data into the two-page pager adapter. A
 * Handler runnable polls the playback position every 250 ms while connected. Favorites and user
 * playlists go through the playlist store, and banner and native ads are wired through shared
 * static fields.
 */
package com.bralerex.musicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.adapter.PlaylistPagerAdapter;
import com.bralerex.musicplayer.fragment.FavoriteFragment;
import com.bralerex.musicplayer.fragment.PlaylistHostFragment;
import com.bralerex.musicplayer.fragment.PlaylistListFragment;
import com.bralerex.musicplayer.fragment.SleepTimerDialog;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.service.MusicServiceLocal;
import com.bralerex.musicplayer.service.PlayerState;
import com.bralerex.musicplayer.service.RepeatMode;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the playlist listener, so picking a song on the playlist page calls onSongSelected,
 * which makes the service play that song.
 */
public class PlayerActivity extends AppCompatActivity implements PlaylistListFragment.PlaylistListener {

    /**
     * Built once in onStart and reused on later starts, since the same service is bound each time.
     */
    private Intent serviceIntent;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The click, menu and
     * seek handlers call it directly, so they rely on the bind having completed.
     */
    private MusicServiceLocal musicService;

    /**
     * Pager page indexes: page 0 is the playlist list (see refreshPlaylistFragment) and page 1 is
     * the song detail page, which onCreate shows first.
     */
    private final int firstIndex = 0;
    private final int secondIndex = 1;

    private RelativeLayout controlLayout, backgroundLayout;
    private ProgressBar loadingIndicator;
    private ImageView playlistIndicator, playerIndicator;
    private ImageButton playButton, repeatButton, shuffleButton, favoriteButton, addToPlaylistButton;

    private SeekBar seekBar;
    private TextView titleView, artistView, positionView, durationView;
    /**
     * Current song length in milliseconds, parsed in updateSongInfo; 0 when the song's duration
     * string cannot be parsed.
     */
    private int songDurationMs;
    private ViewPager viewPager;

    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so
     * register and unregister stay paired.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * Seeded from bindService's return value in onStart, set true in onServiceConnected, and
     * cleared on disconnect and in onStop. progressUpdater keeps rescheduling itself only while
     * this is true.
     */
    private boolean serviceConnected = false;
    /**
     * False only between a PREPARING state and the next STARTED or ERROR. The play button and
     * seek-bar release check it.
     */
    private boolean playbackReady = true;

    /**
     * Created during construction on the main thread, so every posted progress update runs on the
     * UI thread and may touch views.
     */
    private Handler progressHandler = new Handler();

    private ViewGroup adsContainer;
    /**
     * Number of banner reloads tried after failures. It is reset in onCreate, so each new activity
     * instance gets a fresh budget of five.
     */
    private int adRetryCount;

    /**
     * Runs the full UI sync once the bind completes, because no state from the service is
     * available before then.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();

            // The pager gets the service's playlist before updateSongInfo pushes the current song
            // into the detail page.
            refreshPagerAdapter();

            updateFavoriteButton();
            applyRepeatState(true);
            applyShuffleState(true);

            // Usually already true from bindService in onStart. It is set again here for a
            // reconnect after onServiceDisconnected cleared it, so the progress loop scheduled
            // below does not stop at its first check.
            serviceConnected = true;

            updateSongInfo();

            // Pulls the current state directly, because broadcasts received before the bind were
            // dropped by the receiver's null check.
            PlayerState state = musicService.getPlayerState();
            onPlayerStateChanged(state);

            scheduleProgressUpdates();
            // Marks the whole track as buffered, so the user-drag check in onProgressChanged never
            // limits the thumb.
            setBufferedProgress();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            musicService = null;
        }
    };

    /**
     * Polls the service every 250 ms and reposts itself only while connected. Once the service is
     * gone, the loop ends on its next run. onStop and the start of a seek-bar drag remove pending
     * posts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (serviceConnected && musicService != null) {
                int current = musicService.getCurrentPosition();
                // Positions under one second show the default label, e.g. 500 ms shows the default
                // text while 61000 ms goes through formatTime. The seek bar always gets the
                // position mapped against songDurationMs.
                if (current < 1000) {
                    positionView.setText(R.string.default_position);
                } else {
                    positionView.setText(MusicUtils.formatTime(current));
                }
                seekBar.setProgress(MusicUtils.computeProgress(current, songDurationMs));
                progressHandler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Builds the overflow menu for the current song from the menu resource. The item at position 1
     * is made visible only when the current source is not the Favorites list; otherwise it keeps
     * the visibility set in the resource.
     */
    private void showSongMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_player, popupMenu.getMenu());

        String currentSource = musicService.getCurrentSource();
        // equals is called on the literal, so a null source counts as "not Favorites" and the item
        // is shown.
        boolean isFavorite = "Favorites".equals(currentSource);

        if (!isFavorite) {
            MenuItem item = popupMenu.getMenu().getItem(1);
            item.setVisible(true);
        }

        // Each handled id returns true. Unknown ids return false, so the menu falls back to its
        // default handling.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.mi_add_to_playlist: {
                        showPlaylistMenu(v);
                        break;
                    }
                    case R.id.mi_add_to_favorite: {
                        addToFavorites();
                        break;
                    }
                    case R.id.mi_ringtone: {
                        setAsRingtone(musicService.getCurrentSong());
                        break;
                    }
                    case R.id.mi_effect: {
                        openEqualizer();
                        break;
                    }
                    default: {
                        handled = false;
                    }
                }
                return handled;
            }
        });

        // Force the popup to show item icons through the private helper
        try {
            // If the reflective lookup or the cast fails, the exception is swallowed and the menu
            // is still shown below.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper menuPopupHelper = (MenuPopupHelper) mPopup.get(popupMenu);
            menuPopupHelper.setForceShowIcon(true);
        } catch (Exception e) {
        }

        popupMenu.show();
    }

    /**
     * Dereferences the current song, so the service must have one. Every call also stores the song
     * and its source in Analytics slot 2.
     */
    private void updatePlayingState(PlaylistPagerAdapter adapter, boolean state) {
        Song song = musicService.getCurrentSong();
        Analytics.getInstance().put(2, PlaybackSelection.obtain(song.getTitle(),
                song.getArtist(), song.getPath(), musicService.getCurrentSource(), state));
        // Only the playlist page is refreshed here. Callers set the detail page's playing flag
        // separately through setPendingPlaying.
        adapter.refreshSongsPage(firstIndex);
    }

    /**
     * Maps each service state to the play or pause icon, the loading spinner, the detail page's
     * playing flag and the analytics record. The adapter cast relies on the PlaylistPagerAdapter
     * installed in onCreate.
     */
    private void onPlayerStateChanged(PlayerState state) {
        PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
        switch (state) {
            // IDLE has no break, so it falls into INITIALIZED and gets the same play icon and
            // not-playing updates.
            case IDLE: {
            }
            case INITIALIZED: {
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                updatePlayingState(adapter, false);
                break;
            }
            case PREPARING: {
                // Only STARTED and ERROR set this back to true. Until then the play button and the
                // seek bar ignore input, and the spinner stays up.
                playbackReady = false;
                loadingIndicator.setVisibility(View.VISIBLE);
                break;
            }
            case STARTED: {
                playbackReady = true;
                loadingIndicator.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_pause_max);
                adapter.setPendingPlaying(secondIndex, true);
                updatePlayingState(adapter, true);
                break;
            }
            case PAUSED: {
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                updatePlayingState(adapter, false);
                break;
            }
            // Besides the not-playing updates, this also reloads the title, duration and favorite
            // icon from whatever song the service reports as current.
            case STOPPED:
            case COMPLETED: {
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                updatePlayingState(adapter, false);
                updateSongInfo();
                break;
            }
            case RELEASE: {
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                updatePlayingState(adapter, false);
                break;
            }
            // The service's player is released first. Then the ready flag and spinner set by
            // PREPARING are reset, so the controls accept input again after a failed load.
            case ERROR: {
                musicService.releasePlayer();
                playbackReady = true;
                loadingIndicator.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPendingPlaying(secondIndex, false);
                updatePlayingState(adapter, false);
                break;
            }
            // Any other state leaves the UI untouched.
            default: {
                break;
            }
        }
    }

    /**
     * Offers every playlist except Favorites as a target for the current song. With no such
     * playlists, a centered toast is shown and no menu appears.
     */
    private void showPlaylistMenu(View v) {
        final PopupMenu popupMenu = new PopupMenu(this, v);
        final Menu menu = popupMenu.getMenu();
        final List<Folder> playlists = PlaylistStore.getInstance(this).getPlaylistsExceptFavorites();

        if (playlists.size() == 0) {
            Toast myToast = Toast.makeText(this, R.string.msg_no_playlist, Toast.LENGTH_SHORT);
            myToast.setGravity(Gravity.CENTER, 0, 0);
            myToast.show();
        } else {
            for (int i = 0; i < playlists.size(); i++) {
                // Each item is titled with the playlist name. The click handler uses that title as
                // the playlist name, so the two must match.
                menu.add(playlists.get(i).getName());
            }

            // The click listener is attached after show(). Clicks arrive later on the UI thread,
            // so it is in place before any item can be chosen.
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    String playlistName = item.getTitle().toString();
                    List<Song> songs = new ArrayList<>();
                    // Only the current song is added, wrapped in a one-element list because the
                    // store inserts lists of tracks.
                    songs.add(musicService.getCurrentSong());
                    PlaylistStore.getInstance(PlayerActivity.this).insertTracks(songs, playlistName);

                    Toast myToast = Toast.makeText(PlayerActivity.this, R.string.msg_added_song_to_playlist, Toast.LENGTH_SHORT);
                    myToast.setGravity(Gravity.CENTER, 0, 0);
                    myToast.show();
                    // Asks the playlist host fragment to refresh, so the playlist pages re-read
                    // the store.
                    PlaylistHostFragment.requestRefresh();
                    return true;
                }
            });
        }
    }

    /**
     * With isCreate true, only sets the icon to match the service's shuffle flag. With false,
     * flips the flag in the service and swaps the icon. Does nothing while unbound.
     */
    private void applyShuffleState(boolean isCreate) {
        if (musicService != null) {
            boolean isShuffle = musicService.isShuffle();
            if (isCreate) {
                if (isShuffle) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                }
            } else {
                if (isShuffle) {
                    musicService.setShuffle(false);
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                } else {
                    musicService.setShuffle(true);
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                }
            }
        }
    }

    /**
     * Linear scan of the Favorites tracks. A match needs title, artist and path all equal, so the
     * same title at another path does not count. A null song returns false without reading the
     * store.
     */
    private boolean isFavorite(Song song) {
        boolean isFavorite = false;
        if (song != null) {
            List<Song> songs;
            songs = PlaylistStore.getInstance(this).getTracks("Favorites");

            for (int i = 0; i < songs.size(); i++) {
                Song otherSong = songs.get(i);
                if (song.getTitle().equals(otherSong.getTitle())
                        && song.getArtist().equals(otherSong.getArtist())
                        && song.getPath().equals(otherSong.getPath())) {
                    isFavorite = true;
                    break;
                }
            }
        }
        return isFavorite;
    }

    /**
     * Only the title is passed to the store's delete. A centered toast confirms it, and the
     * favorites page is told to refresh.
     */
    private void removeFromFavorites(Song song) {
        PlaylistStore.getInstance(this).deleteTrack(song.getTitle(), "Favorites");
        Toast myToast = Toast.makeText(this, R.string.msg_removed_song_to_favorite, Toast.LENGTH_SHORT);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
        FavoriteFragment.requestRefresh();
    }

    /**
     * With isCreate true, only syncs the icon. With false, advances the mode in the fixed cycle
     * NONE to ALL to CURRENT and back to NONE. For example, two taps from NONE end on
     * REPEAT_CURRENT with the repeat-one icon. A null mode from the service is first stored as
     * REPEAT_NONE, so the cycle always has a starting point.
     */
    private void applyRepeatState(boolean isCreate) {
        if (musicService != null) {
            RepeatMode repeatMode = musicService.getRepeatMode();

            if (repeatMode == null) {
                repeatMode = RepeatMode.REPEAT_NONE;
                musicService.setRepeatMode(repeatMode);
            }

            if (isCreate) {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }
            } else {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_CURRENT);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_NONE);
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                }
            }
        }
    }

    /**
     * Registers the song's file in MediaStore as a ringtone and makes the new row the default
     * ringtone. Any exception from building the values, the resolver or the settings write shows
     * the failure toast instead.
     */
    private void setAsRingtone(Song song) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, song.getPath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
            // Any existing row with the same file path is deleted before inserting, so the new row
            // holds the ringtone flags for that path.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{song.getPath()});
            Uri newUri = getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast myToast = Toast.makeText(this, "[" + song.getTitle() + "] " + getString(R.string.msg_set_as_ringtone_success), Toast.LENGTH_SHORT);
            myToast.setGravity(Gravity.CENTER, 0, 0);
            myToast.show();
        } catch (Exception e) {
            Toast myToast = Toast.makeText(this, R.string.msg_set_as_ringtone_failed, Toast.LENGTH_SHORT);
            myToast.setGravity(Gravity.CENTER, 0, 0);
            myToast.show();
        }
    }

    /**
     * Sends the service's playlist to the pager adapter. This runs on connect and on every page
     * change, and is skipped while unbound.
     */
    private void refreshPagerAdapter() {
        PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
        if (musicService != null) {
            adapter.setSongs(musicService.getPlaylist());
        }
    }

    /**
     * Reads the current song from the service without a null check, so it is only called once the
     * service is bound.
     */
    private void updateFavoriteButton() {
        if (isFavorite(musicService.getCurrentSong())) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2);
        }
    }

    /**
     * Reloads everything shown for the current song: labels, position reset, duration, favorite
     * icon, analytics record and the detail page. It is a no-op while unbound.
     */
    private void updateSongInfo() {
        if (musicService != null) {
            Song song = musicService.getCurrentSong();
            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());
            positionView.setText(R.string.default_position);
            try {
                // The duration is parsed as milliseconds, e.g. "215000" gives
                // 215000. A null or non-numeric value gives 0, which the duration label and
                // computeProgress then use.
                songDurationMs = Integer.parseInt(song.getDuration());
            } catch (Exception e) {
                songDurationMs = 0;
            }
            durationView.setText(MusicUtils.formatTime(songDurationMs));
            PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
            // The song must be handed to the detail page before refreshDetailPage, which then
            // redraws with it.
            adapter.setPendingSong(secondIndex, song);

            updateFavoriteButton();

            // The playing flag here comes straight from the service, not from the last state
            // broadcast.
            updatePlayingState(adapter, musicService.isPlaying());

            adapter.refreshDetailPage(secondIndex);
        }
    }

    /**
     * Each call adds one more delayed post of the same runnable. removeCallbacks in onStop and in
     * the seek handlers clears all pending posts at once.
     */
    private void scheduleProgressUpdates() {
        progressHandler.postDelayed(progressUpdater, 250);
    }

    /**
     * A fixed 100 marks the track as fully buffered. onProgressChanged compares the dragged
     * progress against this value.
     */
    private void setBufferedProgress() {
        seekBar.setSecondaryProgress(100);
    }

    /**
     * Creates the Favorites playlist on first use, then inserts the current song as a one-element
     * list. A centered toast confirms it, and the favorites page is asked to refresh.
     */
    private void addToFavorites() {
        if (PlaylistStore.getInstance(this).findPlaylist("Favorites") == null) {
            PlaylistStore.getInstance(this).insertPlaylist("Favorites");
        }

        List<Song> songs = new ArrayList<>();
        songs.add(musicService.getCurrentSong());
        PlaylistStore.getInstance(this).insertTracks(songs, "Favorites");
        Toast myToast = Toast.makeText(this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
        FavoriteFragment.requestRefresh();
    }

    /**
     * Opens the system audio-effect panel for the service's audio session. Request code 3 is not
     * handled in onActivityResult. When no activity handles the intent, the exception is caught
     * and a toast is shown.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService.getAudioSessionId());
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Toast.makeText(this, R.string.msg_no_support_sound_effect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the service to the chosen song and starts it. The seek bar is reset to 0 on a 0–100
     * scale before the song info and progress polling restart.
     */
    @Override
    public void onSongSelected(Song song) {
        musicService.setCurrentSong(song);
        musicService.playCurrent();

        seekBar.setProgress(0);
        seekBar.setMax(100);
        updateSongInfo();
        scheduleProgressUpdates();
        setBufferedProgress();
    }

    /**
     * For both shared native ad views: a successful load shows the view, sets its loaded flag and
     * reloads the playlist page so it can use the ad; a failure hides the view and clears the
     * flag.
     */
    public void setupAdListeners() {
        AppConstants.nativeAdAlbums.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppConstants.nativeAdAlbums.setVisibility(View.VISIBLE);
                AppConstants.albumsAdLoaded = true;
                refreshPlaylistFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppConstants.nativeAdAlbums.setVisibility(View.GONE);
                AppConstants.albumsAdLoaded = false;
            }
        });

        AppConstants.nativeAdArtists.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppConstants.nativeAdArtists.setVisibility(View.VISIBLE);
                AppConstants.artistsAdLoaded = true;
                refreshPlaylistFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppConstants.nativeAdArtists.setVisibility(View.GONE);
                AppConstants.artistsAdLoaded = false;
            }
        });

    }

    /**
     * Looks up the playlist page by its "android:switcher:<pager id>:<index>" tag. When that page
     * has not been created yet the lookup is null and nothing is reloaded; otherwise the cast
     * assumes it is a PlaylistListFragment.
     */
    public void refreshPlaylistFragment() {
        Fragment playlistFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + firstIndex);

        if (playlistFragment != null) {
            PlaylistListFragment pf = (PlaylistListFragment) playlistFragment;
            pf.reload();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 comes from the background button. A missing extra falls back to bg1, and
        // a null result (e.g. the chooser was cancelled) keeps the current background.
        if (requestCode == 2) {
            if (data != null) {
                int backgroundRes = data.getIntExtra("SELECTED_WALLPAPER", R.drawable.bg1);
                backgroundLayout.setBackgroundResource(backgroundRes);
            }

        }
    }

    @Override
    public void onBackPressed() {

        // Same effect as the home button: advances playerCloseCount and sets playerClosed before
        // finishing.
        AppConstants.playerCloseCount = AppConstants.playerCloseCount + 1;
        AppConstants.playerClosed = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means no saved fragment state is restored, so
        // the pager's pages are created fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_player);

        controlLayout = (RelativeLayout) findViewById(R.id.rl_control_music);
        adsContainer = (ViewGroup) findViewById(R.id.ll_ads_container_empty_7);
        adRetryCount = 0;
        // adRetryCount is reset before any banner callback can fire, so a new activity instance
        // starts its retry budget at zero.
        MusicUtils.loadAds(adsContainer);
        final RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        controlParams.setMargins(0, 0, 0, 0);
        // When the shared banner was already loaded, the container is hidden at first. After 400
        // ms it is shown, and the control bar is lifted by 65 dp to make room for it.
        if (AppConstants.bannerAdLoaded) {
            adsContainer.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    controlParams.setMargins(0, 0, 0, MusicUtils.dpToPx(65, PlayerActivity.this));
                    adsContainer.setVisibility(View.VISIBLE);
                }
            }, 400);
        }

        // The banner is shared through a static field, so this listener replaces any earlier one
        // and is cleared in onDestroy.
        AppConstants.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                // The margin is added only on the first successful load; later loads just keep the
                // flag set.
                if (!AppConstants.bannerAdLoaded) {
                    params.setMargins(0, 0, 0, MusicUtils.dpToPx(65, PlayerActivity.this));
                }
                AppConstants.bannerAdLoaded = true;

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // Reloads the banner after each failure, up to 5 times per activity instance.
                // After that the banner is hidden, the control bar margin is cleared and
                // bannerAdLoaded is reset.
                if (adRetryCount < 5) {
                    AppConstants.bannerAd.loadAd(AppConstants.adRequest);
                    adRetryCount++;
                } else {
                    AppConstants.bannerAd.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    AppConstants.bannerAdLoaded = false;
                }
            }
        });

        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_app_bg);

        // The stored value is used directly as a drawable resource id, with bg1 when nothing has
        // been saved.
        SharedPreferences sharedPref = getSharedPreferences("com.bralerex.musicplayer.WALLPAPER_PREF", Context.MODE_PRIVATE);
        int backgroundRes = sharedPref.getInt("WALLPAPER_INDEX", R.drawable.bg1);
        backgroundLayout.setBackgroundResource(backgroundRes);

        playlistIndicator = (ImageView) findViewById(R.id.iv_playlist_indicator);
        playerIndicator = (ImageView) findViewById(R.id.iv_player_indicator);

        playerIndicator.setImageResource(R.drawable.dot_orange);

        viewPager = (ViewPager) findViewById(R.id.vp_playlist);
        titleView = (TextView) findViewById(R.id.tv_song_title);
        titleView.setSelected(true);
        artistView = (TextView) findViewById(R.id.tv_song_artist);
        artistView.setSelected(true);
        positionView = (TextView) findViewById(R.id.tv_position);
        durationView = (TextView) findViewById(R.id.tv_duration);

        PlaylistPagerAdapter adapter = new PlaylistPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        // The player opens on the detail page rather than the playlist page.
        viewPager.setCurrentItem(secondIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Swaps which indicator dot is orange, then resends the service playlist to the
            // adapter, so the page just shown has current data.
            @Override
            public void onPageSelected(int position) {

                if (position == firstIndex) {
                    playlistIndicator.setImageResource(R.drawable.dot_orange);
                    playerIndicator.setImageResource(R.drawable.dot_white);
                } else {
                    playerIndicator.setImageResource(R.drawable.dot_orange);
                    playlistIndicator.setImageResource(R.drawable.dot_white);
                }

                refreshPagerAdapter();
            }
        });

        ImageButton btn_home, btn_bg, btn_timer, btn_more, btn_prev, btn_next;

        btn_home = (ImageButton) findViewById(R.id.ib_home);
        btn_bg = (ImageButton) findViewById(R.id.ib_bg);
        btn_timer = (ImageButton) findViewById(R.id.ib_timer);
        btn_more = (ImageButton) findViewById(R.id.ib_more);

        playButton = (ImageButton) findViewById(R.id.ib_play);
        loadingIndicator = (ProgressBar) findViewById(R.id.ib_progress);
        loadingIndicator.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
        btn_prev = (ImageButton) findViewById(R.id.ib_prev);
        btn_next = (ImageButton) findViewById(R.id.ib_next);
        shuffleButton = (ImageButton) findViewById(R.id.ib_shuffle);
        repeatButton = (ImageButton) findViewById(R.id.ib_repeat);
        favoriteButton = (ImageButton) findViewById(R.id.ib_favorite);
        addToPlaylistButton = (ImageButton) findViewById(R.id.ib_add_to_playlist);
        seekBar = (SeekBar) findViewById(R.id.sb_progress);

        seekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.colorToolbar), PorterDuff.Mode.SRC_IN);

        // Only user drags update the position label, with the time under the thumb computed as
        // songDurationMs * progress / 100. For example, 215000 ms at progress 40 gives 86000 ms.
        // The int product stays in range for durations up to 21,474,836 ms.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (progress < seekBar.getSecondaryProgress()) {
                        seekBar.setProgress(progress);
                    }
                    positionView.setText(MusicUtils.formatTime((songDurationMs * progress) / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling during a drag, so the updater does not move the thumb while the
                // user holds it.
                progressHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when playbackReady is true, using the service's own duration rather
                // than songDurationMs. Polling restarts only in that branch.
                progressHandler.removeCallbacks(progressUpdater);
                if (playbackReady) {
                    int duration = musicService.getDuration();
                    int newPosition = MusicUtils.computeSeekPosition(seekBar.getProgress(), duration);
                    musicService.seekTo(newPosition);
                    scheduleProgressUpdates();
                }
            }
        });

        // One listener serves every control button and dispatches on the view id. Each branch
        // first plays the shared fade animation on the tapped view.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();

                switch (viewId) {
                    // Same steps as onBackPressed: counts the close and sets playerClosed before
                    // finishing.
                    case R.id.ib_home: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        AppConstants.playerCloseCount = AppConstants.playerCloseCount + 1;
                        AppConstants.playerClosed = true;
                        finish();
                        break;
                    }
                    case R.id.ib_bg: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        Intent intent = new Intent(PlayerActivity.this, BgChooserActivity.class);
                        // Request code 2 is the one onActivityResult matches to apply the chosen
                        // background.
                        startActivityForResult(intent, 2);
                        break;
                    }
                    case R.id.ib_timer: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
                        // The dialog reads and writes the sleep end time through the service, so
                        // the timer lives in the service and not in the dialog.
                        sleepTimerDialog.setCallback(new SleepTimerDialog.TimerCallback() {
                            @Override
                            public long getEndTime() {
                                return musicService.getSleepTimer();
                            }

                            @Override
                            public void setEndTime(long endTimeMilis) {
                                musicService.setSleepTimer(endTimeMilis);
                            }
                        });
                        sleepTimerDialog.show(getFragmentManager(), "Timer Dialog");
                        break;
                    }
                    case R.id.ib_more: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        showSongMenu(v);
                        break;
                    }
                    case R.id.ib_favorite: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        Song song = musicService.getCurrentSong();
                        // The icon is set directly after the change instead of re-querying the
                        // store through updateFavoriteButton.
                        if (isFavorite(song)) {
                            removeFromFavorites(song);
                            favoriteButton.setImageResource(R.drawable.ic_favorite_2);
                        } else {
                            addToFavorites();
                            favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
                        }

                        break;
                    }
                    case R.id.ib_add_to_playlist: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        showPlaylistMenu(v);
                        break;
                    }
                    case R.id.ib_play: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        // Taps are ignored while a track is preparing. The icon is not changed
                        // here; it follows the state broadcast the service sends.
                        if (playbackReady) {
                            if (musicService.isPlaying()) {
                                musicService.pause();
                            } else {
                                musicService.play();
                            }
                        }
                        break;
                    }
                    case R.id.ib_prev: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
                        // The detail page is marked not playing before switching. The playing flag
                        // comes back through the STARTED state once the new track starts.
                        adapter.setPendingPlaying(secondIndex, false);

                        musicService.playPrevious();
                        updateSongInfo();
                        break;
                    }
                    case R.id.ib_next: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        PlaylistPagerAdapter adapter = (PlaylistPagerAdapter) viewPager.getAdapter();
                        adapter.setPendingPlaying(secondIndex, false);

                        musicService.playNext();
                        updateSongInfo();
                        break;
                    }
                    case R.id.ib_shuffle: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        applyShuffleState(false);
                        break;
                    }
                    case R.id.ib_repeat: {
                        v.startAnimation(AppConstants.fadeAnimation);
                        applyRepeatState(false);
                        break;
                    }
                }
            }
        };

        btn_home.setOnClickListener(clickListener);
        btn_bg.setOnClickListener(clickListener);
        btn_timer.setOnClickListener(clickListener);
        btn_more.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        btn_prev.setOnClickListener(clickListener);
        btn_next.setOnClickListener(clickListener);
        shuffleButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        addToPlaylistButton.setOnClickListener(clickListener);

        // New native ad views are created for this activity and stored in the shared static
        // fields, hidden until loaded. setupAdListeners must run after this, so the listeners
        // attach to these new instances.
        AppConstants.nativeAdAlbums = MusicUtils.createNativeAd(this);
        AppConstants.nativeAdArtists = MusicUtils.createNativeAd(this);
        AppConstants.nativeAdAlbums.setVisibility(View.GONE);
        AppConstants.nativeAdArtists.setVisibility(View.GONE);

        setupAdListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }

        // BIND_AUTO_CREATE creates the service if needed. The boolean result means the bind was
        // accepted, not that it has completed, which happens later in onServiceConnected.
        serviceConnected = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        registerReceiver(stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Until the service is connected there is nothing to update; onServiceConnected
                // syncs the state then.
                if (musicService == null) {
                    return;
                }
                // The two actions are checked independently. A state change goes through
                // onPlayerStateChanged; a next or previous change made by the service reloads the
                // song info.
                if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                    PlayerState state = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                    onPlayerStateChanged(state);
                }

                if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                    updateSongInfo();
                }
            }

        }, intentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling stops first, so no queued update runs against a service that is being unbound.
        progressHandler.removeCallbacks(progressUpdater);

        // The flag is set by bindService in onStart, so a bind whose connection has not completed
        // yet is released too.
        if (serviceConnected) {
            serviceConnected = false;
            unbindService(serviceConnection);
        }

        // Pairs with the registration in onStart. The receiver field then holds a stale instance
        // until the next onStart replaces it.
        unregisterReceiver(stateReceiver);

    }

    @Override
    protected void onDestroy() {
        // The banner is shared and outlives this activity, so it must not keep this one's listener.
        AppConstants.bannerAd.setAdListener(null);
        super.onDestroy();
    }

}
