/*
 * Robolectric tests of MusicServiceLocal, the service Host.start provides; before each test the
 * first Songs row is tapped, so every test starts with the full queue and Evening Rain playing.
 * Time is advanced with Host.idle past a song's length to trigger completion. Notification buttons
 * are clicked on a view inflated from the last foreground notification, media keys arrive as
 * MEDIA_BUTTON broadcasts, and audio focus changes are passed straight to the listener the service
 * registered. The later tests call next, previous, repeat and shuffle on the service directly.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.service.MusicServiceLocal;
import com.bralerex.musicplayer.service.PlayerState;
import com.bralerex.musicplayer.service.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Playback through the queue, the notification, media buttons and audio focus; then
 * the service's next, previous and completion rules under each repeat mode and shuffle.
 * The Songs tab queue is Evening Rain (4 s), Highway Song (5 s), Morning Light (3 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private Application app;
    private MusicServiceLocal service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(null);
        service = Host.service;
        // The activity is built only to tap the first Songs row, which fills the service queue and
        // starts Evening Rain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(1000);
        Host.list(main, R.id.rv_song).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle(100);
    }

    private String title() {
        return service.getCurrentSong().getTitle();
    }

    /**
     * Jumps by queue index without next or previous, so completion tests can begin at the last
     * song.
     */
    private void playAt(int index) {
        service.setCurrentSong(service.getPlaylist().get(index));
        service.playCurrent();
        Host.idle(100);
    }

    /**
     * Inflates the foreground notification's RemoteViews into a throwaway FrameLayout, giving
     * views whose text can be read and whose buttons can be clicked; each call inflates afresh, so
     * it shows the latest notification.
     */
    private View notificationView() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The resource id the play button's drawable came from tells the play and pause icons apart.
     */
    private int playIcon() {
        ImageView play = notificationView().findViewById(R.id.notify_btn_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    /**
     * Host.deliverStartedIntents runs between the two idles, before the service state is read.
     */
    private void mediaKey(int keyCode, int action) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        Host.idle(10);
        Host.deliverStartedIntents();
        Host.idle(100);
    }

    private void focus(int change) {
        // Calls the listener of the last focus request the service made, without going through the
        // system.
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        Host.idle(100);
    }

    @Test
    public void completionPlaysOnThroughTheQueue() {
        assertEquals("Evening Rain", title());
        assertTrue(service.isPlaying());
        // 4100 ms passes the 4 s of Evening Rain, so completion must have moved on; 5100 then
        // passes Highway Song.
        Host.idle(4100);
        assertEquals("Highway Song", title());
        assertTrue(service.isPlaying());
        Host.idle(5100);
        assertEquals("Morning Light", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationShowsTheSongAndControlsPlayback() throws Exception {
        // Foreground id 1111 and exactly one notification posted.
        assertEquals(1111, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Evening Rain", ((TextView) notificationView().findViewById(R.id.notify_song_name)).getText().toString());
        assertEquals("Anna Lee", ((TextView) notificationView().findViewById(R.id.notify_artist)).getText().toString());

        notificationView().findViewById(R.id.notify_btn_next).performClick();
        Host.idle(100);
        assertEquals("Highway Song", title());
        // The song name is read from a fresh inflation, showing the notification was rebuilt after
        // next.
        assertEquals("Highway Song", ((TextView) notificationView().findViewById(R.id.notify_song_name)).getText().toString());
        notificationView().findViewById(R.id.notify_btn_prev).performClick();
        Host.idle(100);
        assertEquals("Evening Rain", title());
        // Play toggles: the first click pauses and shows ic_play_min, the second resumes and shows
        // ic_pause_min.
        notificationView().findViewById(R.id.notify_btn_play).performClick();
        Host.idle(100);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_min, playIcon());
        notificationView().findViewById(R.id.notify_btn_play).performClick();
        Host.idle(100);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause_min, playIcon());

        // Older started activities are cleared so the one read next comes from the content intent.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Close stops playback and cancels the notification.
        notificationView().findViewById(R.id.notif_btn_close_notif).performClick();
        Host.idle(100);
        assertFalse(service.isPlaying());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void mediaButtonsControlAndFocusLossPauses() {
        // PLAY_PAUSE while playing pauses; NEXT then both moves on and resumes playing.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertFalse(service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
        assertEquals("Highway Song", title());
        assertTrue(service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN);
        assertEquals("Evening Rain", title());

        // A transient loss pauses and the later gain resumes.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void mediaKeyRules() {
        // A key release is no command.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
        assertTrue(service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertTrue(service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN);
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        // The headset button toggles; from STOPPED it starts the song again.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        assertTrue(service.isPlaying());
        assertEquals("Evening Rain", title());
        // After Close has released the player, STOP finds nothing to stop.
        service.stopPlayback();
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
    }

    @Test
    public void audioFocusRules() {
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // A permanent loss pauses for good.
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        // After a permanent loss, regaining focus must not resume.
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
        // A transient loss while paused does not start playback on regain.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void withoutRepeatTheQueueEnds() {
        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        service.playPrevious();
        Host.idle(100);
        // With REPEAT_NONE, previous on the first song and next on the last only show a toast and
        // keep the song.
        assertEquals("This is the first song", ShadowToast.getTextOfLatestToast());
        assertEquals("Evening Rain", title());
        playAt(2);
        service.playNext();
        Host.idle(100);
        assertEquals("This is the last song", ShadowToast.getTextOfLatestToast());
        assertEquals("Morning Light", title());
        // The last song completes and playback stops there.
        Host.idle(3100);
        assertEquals("Morning Light", title());
        assertFalse(service.isPlaying());
        assertEquals(PlayerState.COMPLETED, service.getPlayerState());
    }

    @Test
    public void repeatAllWrapsAround() {
        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        // REPEAT_ALL wraps both ways: previous from the first song gives the last, next from the
        // last gives the first.
        service.playPrevious();
        Host.idle(100);
        assertEquals("Morning Light", title());
        service.playNext();
        Host.idle(100);
        assertEquals("Evening Rain", title());
        playAt(2);
        // Completion of the last song, 3 s long, also wraps to the first and keeps playing.
        Host.idle(3100);
        assertEquals("Evening Rain", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOneReplaysOnCompletionOnly() {
        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        // Under REPEAT_CURRENT completion replays Evening Rain, yet next and previous still move
        // through the queue.
        Host.idle(4100);
        assertEquals("Evening Rain", title());
        assertTrue(service.isPlaying());
        service.playNext();
        Host.idle(100);
        assertEquals("Highway Song", title());
        service.playPrevious();
        Host.idle(100);
        assertEquals("Evening Rain", title());
        // Shuffle does not override repeat one.
        service.setShuffle(true);
        Host.idle(4100);
        assertEquals("Evening Rain", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePicksAnotherSongOfTheQueue() {
        service.setShuffle(true);
        // Ten steps alternating next and previous; each must land on a different song from the
        // queue and keep playing.
        for (int i = 0; i < 10; i++) {
            String before = title();
            if (i % 2 == 0) {
                service.playNext();
            } else {
                service.playPrevious();
            }
            Host.idle(100);
            assertNotEquals(before, title());
            assertTrue(service.getPlaylist().contains(service.getCurrentSong()));
            assertTrue(service.isPlaying());
        }
        // Completion in shuffle moves on to another song, even at the end without repeat.
        playAt(2);
        Host.idle(3100);
        assertNotEquals("Morning Light", title());
        assertTrue(service.isPlaying());
        // A single-song queue plays its song again.
        Song only = service.getCurrentSong();
        // With one song there is no other to pick, so next is expected to replay it and keep
        // playing.
        service.setPlaylist(Collections.singletonList(only));
        service.playNext();
        Host.idle(100);
        assertEquals(only, service.getCurrentSong());
        assertTrue(service.isPlaying());
    }
}
