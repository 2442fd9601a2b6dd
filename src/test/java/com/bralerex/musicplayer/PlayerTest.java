/*
 * Drives PlayerActivity as a user would: play and pause, next and previous, seeking, shuffle and
 * repeat, favorites and playlists, the queue page, the popup menu's ringtone and sound-effect
 * items, the background chooser and the sleep timer. Every test starts from openPlayer, which goes
 * from MainActivity's Songs tab into the player. The other static helpers here (text, imageRes,
 * clickPopupItem, openTimer, chooseMinutes) are shared with other tests. Host.idle advances the
 * clock between steps, and Host.service is checked next to the screen. mainController keeps the
 * main screen so a test can return to it later.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bralerex.musicplayer.activities.BgChooserActivity;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.service.PlayerState;
import com.bralerex.musicplayer.service.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player, its menu, the background chooser and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Set afresh by setUp, so every test starts with its own player showing the first song,
     * Evening Rain, playing.
     */
    private PlayerActivity player;
    /** The main screen under the player, last opened by openPlayer. */
    static ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        player = openPlayer();
    }

    /**
     * The host's part, then the user's way in: the Songs tab plays its first song (Evening Rain,
     * 4 s; the queue is Evening Rain, Highway Song, Morning Light) and a second tap opens the player.
     */
    static PlayerActivity openPlayer() throws Exception {
        // The host is started before MainActivity is built; everything after this goes through the
        // screens, as the user does.
        Host.start(null);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // A second of clock comes before the Songs list is read, so its rows are there to tap.
        Host.idle(1000);
        RecyclerView list = Host.list(main, R.id.rv_song);
        // The spinning cover asks for frames without end; unpaused, each frame moves the clock on.
        ShadowChoreographer.setPaused(true);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle(100);
        // The row is looked up afresh after the first tap instead of reusing the earlier holder;
        // tapping the playing song again asks for the player.
        Host.list(main, R.id.rv_song).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric only records a started activity, so the intent is taken from the shadow and
        // built into a real PlayerActivity by hand, after checking that it names the player.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Host.idle(100);
        return player;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the drawable was made from, so icons are compared by resource and not
     * by pixels.
     */
    static int imageRes(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the item titled title in the latest popup menu (a support PopupMenu's list). */
    static void clickPopupItem(String title) {
        // Takes the newest popup window, finds its list, and taps the first row whose item text
        // equals title, passing the row's own view as the real tap would. Half a second of idle is
        // not needed; 100 ms lets the click's work run.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findListView(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle(100);
                return;
            }
        }
        // Failing with the missing title makes a menu that lacks the item fail the test plainly
        // instead of doing nothing.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search of the view tree; gives the first ListView met, or null when the tree
     * holds none.
     */
    private static ListView findListView(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsSongPlaysPausesAndSpinsTheCover() {
        assertEquals("Evening Rain", text(player, R.id.tv_song_title));
        assertEquals("Anna Lee", text(player, R.id.tv_song_artist));
        assertEquals("00:04", text(player, R.id.tv_duration));
        Host.idle(2000);
        // After 2 s more of the 4 s song, the label reads 00:02 and the bar is just past half, 50
        // to under 60 percent.
        assertEquals("00:02", text(player, R.id.tv_position));
        int progress = ((SeekBar) player.findViewById(R.id.sb_progress)).getProgress();
        assertTrue(progress >= 50 && progress < 60);
        View cover = player.findViewById(R.id.iv_song_avatar);
        assertNotNull(cover.getAnimation());
        assertEquals(R.drawable.ic_pause_max, imageRes(player, R.id.ib_play));

        player.findViewById(R.id.ib_play).performClick();
        Host.idle(100);
        assertFalse(Host.service.isPlaying());
        assertEquals(R.drawable.ic_play_max, imageRes(player, R.id.ib_play));
        // Pausing removes the cover's spin animation, and the play icon replaces the pause icon.
        assertNull(cover.getAnimation());
        player.findViewById(R.id.ib_play).performClick();
        Host.idle(100);
        assertTrue(Host.service.isPlaying());

        // Once the service has disconnected, its broadcasts reach both screens and change nothing.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Every bound connection is told that the service went away, so the broadcasts that
            // follow arrive at screens that are no longer connected.
            connection.onServiceDisconnected(null);
        }
        player.sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
        player.sendBroadcast(new Intent("ACTION_PLAYER_CHANGE_STATE_ALM").putExtra("PLAYER_STATE_ALM", PlayerState.PAUSED));
        Host.idle(100);
        // The pause icon stays although a PAUSED state was broadcast, showing that the broadcast
        // was ignored after the disconnect.
        assertEquals(R.drawable.ic_pause_max, imageRes(player, R.id.ib_play));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithAToast() {
        // Repeat is off by default, so previous on the first song only shows a toast and keeps the
        // song.
        player.findViewById(R.id.ib_prev).performClick();
        Host.idle(100);
        assertEquals("This is the first song", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.ib_next).performClick();
        Host.idle(100);
        assertEquals("Highway Song", text(player, R.id.tv_song_title));
        assertEquals("Ben Carter", text(player, R.id.tv_song_artist));
        assertEquals("00:05", text(player, R.id.tv_duration));
        player.findViewById(R.id.ib_next).performClick();
        Host.idle(100);
        assertEquals("Morning Light", Host.service.getCurrentSong().getTitle());
        player.findViewById(R.id.ib_next).performClick();
        Host.idle(100);
        // Next on the last of the three songs shows a toast and stays on Morning Light.
        assertEquals("This is the last song", ShadowToast.getTextOfLatestToast());
        assertEquals("Morning Light", text(player, R.id.tv_song_title));
        player.findViewById(R.id.ib_prev).performClick();
        Host.idle(100);
        assertEquals("Highway Song", text(player, R.id.tv_song_title));
        // Previous from the last song moves back one, and playback goes on.
        assertTrue(Host.service.isPlaying());
    }

    @Test
    public void seekBarMovesPlayback() {
        SeekBar seekBar = player.findViewById(R.id.sb_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // 75 percent of the 4000 ms song is 3000 ms, so the position after release must be at
        // least 3000 and the label 00:03.
        seekBar.setProgress(75);
        listener.onStopTrackingTouch(seekBar);
        Host.idle(300);
        assertTrue(Host.service.getCurrentPosition() >= 3000);
        assertEquals("00:03", text(player, R.id.tv_position));
    }

    @Test
    public void shuffleAndRepeatCycle() {
        player.findViewById(R.id.ib_shuffle).performClick();
        assertTrue(Host.service.isShuffle());
        assertEquals(R.drawable.ic_shuffter_sel, imageRes(player, R.id.ib_shuffle));
        player.findViewById(R.id.ib_shuffle).performClick();
        assertFalse(Host.service.isShuffle());

        // Repeat cycles none, then all, then current, then back to none, with one icon for each
        // mode.
        assertEquals(R.drawable.ic_no_repeat, imageRes(player, R.id.ib_repeat));
        player.findViewById(R.id.ib_repeat).performClick();
        assertEquals(RepeatMode.REPEAT_ALL, Host.service.getRepeatMode());
        player.findViewById(R.id.ib_repeat).performClick();
        assertEquals(RepeatMode.REPEAT_CURRENT, Host.service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one, imageRes(player, R.id.ib_repeat));
        player.findViewById(R.id.ib_repeat).performClick();
        assertEquals(RepeatMode.REPEAT_NONE, Host.service.getRepeatMode());
    }

    @Test
    public void favoriteTogglesAndSongGoesToAPlaylist() {
        PlaylistStore store = PlaylistStore.getInstance(player);
        player.findViewById(R.id.ib_favorite).performClick();
        assertEquals("Evening Rain", store.getTracks("Favorites").get(0).getTitle());
        assertEquals(R.drawable.ic_favorite_2_active, imageRes(player, R.id.ib_favorite));
        // The Favorites tab on the main screen must show the song too, not only the store.
        assertTrue(favoritesTabShown().contains("Evening Rain"));
        player.findViewById(R.id.ib_favorite).performClick();
        assertEquals(0, store.getTracks("Favorites").size());
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(favoritesTabShown().contains("Evening Rain"));

        // With no playlist in the store, the add button only shows a toast and opens no menu.
        player.findViewById(R.id.ib_add_to_playlist).performClick();
        assertEquals("No playlist yet", ShadowToast.getTextOfLatestToast());
        store.insertPlaylist("Road trip");
        player.findViewById(R.id.ib_add_to_playlist).performClick();
        // Once a playlist exists, the button opens a popup that lists it, and tapping the name
        // adds the playing song.
        clickPopupItem("Road trip");
        assertEquals("Evening Rain", store.getTracks("Road trip").get(0).getTitle());
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
    }

    /** Back on the main screen from the player, the texts of its Favorites tab. */
    private static String favoritesTabShown() {
        // The main screen is paused and resumed and given half a second, so the Favorites tab is
        // read as it stands on return from the player.
        mainController.pause().resume();
        Host.idle(500);
        return SongMenuTest.texts(Host.list(mainController.get(), R.id.rv_favorite));
    }

    @Test
    public void queuePageListsAndPlaysWithPageDots() {
        ViewPager pager = player.findViewById(R.id.vp_playlist);
        // On the player page, its dot is orange; moving to page 0, the queue page, turns the queue
        // dot orange and the player dot white.
        assertEquals(R.drawable.dot_orange, imageRes(player, R.id.iv_player_indicator));
        pager.setCurrentItem(0);
        Host.idle(100);
        assertEquals(R.drawable.dot_orange, imageRes(player, R.id.iv_playlist_indicator));
        assertEquals(R.drawable.dot_white, imageRes(player, R.id.iv_player_indicator));
        ListView queue = player.findViewById(R.id.lv_playlist);
        assertEquals(3, queue.getAdapter().getCount());
        // Tapping the third queue row plays that song, and both the service and the player show
        // it.
        shadowOf(queue).performItemClick(2);
        Host.idle(100);
        assertEquals("Morning Light", Host.service.getCurrentSong().getTitle());
        assertEquals("Morning Light", text(player, R.id.tv_song_title));
        assertTrue(Host.service.isPlaying());
    }

    @Test
    public void menuSetsRingtone() {
        player.findViewById(R.id.ib_more).performClick();
        clickPopupItem(player.getString(R.string.menu_ringtone));
        assertEquals("[Evening Rain] is set as ringtone", ShadowToast.getTextOfLatestToast());
        // The default ringtone is looked up again and queried, so the check covers the media row
        // itself: its title and IS_RINGTONE flag.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = player.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Evening Rain", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
    }

    @Test
    public void menuOpensSoundEffectsOrSaysUnsupported() {
        player.findViewById(R.id.ib_more).performClick();
        clickPopupItem(player.getString(R.string.menu_effect));
        // By default Robolectric accepts any started intent, so the first tap simply records the
        // sound-effect panel intent.
        Intent panel = shadowOf(player).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());

        // Now starting an activity that nothing resolves throws, which the player answers with the
        // unsupported toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        player.findViewById(R.id.ib_more).performClick();
        clickPopupItem(player.getString(R.string.menu_effect));
        assertEquals("Sound effects are not supported on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundChooserSetsAndKeepsTheBackground() {
        player.findViewById(R.id.ib_bg).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, intent).setup().get();
        View prev = chooser.findViewById(R.id.iv_pre_bg);
        View next = chooser.findViewById(R.id.iv_next_bg);
        // The first of the backgrounds shows no previous arrow; one step on shows it.
        assertEquals(View.GONE, prev.getVisibility());
        next.performClick();
        assertEquals(View.VISIBLE, prev.getVisibility());
        for (int i = 1; i < 8; i++) {
            next.performClick();
        }
        // Eight steps in total reach the ninth background, the last, where the next arrow hides;
        // setting it returns bg9 and finishes the chooser.
        assertEquals(View.GONE, next.getVisibility());
        chooser.findViewById(R.id.btn_set_bg).performClick();
        assertTrue(chooser.isFinishing());
        Intent data = shadowOf(chooser).getResultIntent();
        assertEquals(R.drawable.bg9, data.getIntExtra("SELECTED_WALLPAPER", 0));

        // The chooser's result is handed to the player by hand, since Robolectric does not return
        // it on its own.
        shadowOf(player).receiveResult(intent, shadowOf(chooser).getResultCode(), data);
        assertEquals(R.drawable.bg9, shadowOf(player.findViewById(R.id.rl_app_bg).getBackground()).getCreatedFromResId());
        // A new player opened without an intent shows bg9 too, so the choice is kept beyond the
        // activity that received it.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals(R.drawable.bg9, shadowOf(again.findViewById(R.id.rl_app_bg).getBackground()).getCreatedFromResId());
    }

    /** Opens the sleep timer dialog from ib_timer. */
    static Dialog openTimer(PlayerActivity player) {
        player.findViewById(R.id.ib_timer).performClick();
        // The pending fragment transaction is run at once, so the dialog the click asked for
        // exists before the latest dialog is read.
        player.getFragmentManager().executePendingTransactions();
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the timer's seek bar to minutes, as the user does. */
    static void chooseMinutes(Dialog dialog, int minutes) {
        SeekBar seekBar = dialog.findViewById(R.id.sb_timer);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start and stop tracking frame the progress change as a real drag, so code that acts on
        // letting go sees the new minutes.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(minutes);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItFires() throws Exception {
        Dialog dialog = openTimer(player);
        chooseMinutes(dialog, 5);
        dialog.dismiss();
        // The dialog is closed for the second that passes and then reopened; it reads 04:59 and 4
        // whole minutes from the running timer.
        Host.idle(1000);
        dialog = openTimer(player);
        assertEquals("04:59", ((TextView) dialog.findViewById(R.id.tv_timer)).getText().toString());
        assertEquals(4, ((SeekBar) dialog.findViewById(R.id.sb_timer)).getProgress());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // getSleepTimer holds the same absolute time in ms that the alarm is set for, so the two
        // must be equal.
        assertEquals(Host.service.getSleepTimer(), alarm.getTriggerAtMs());
        assertTrue(Host.service.isPlaying());
        // Sending the alarm's PendingIntent by hand fires the timer at once, which must stop
        // playback and reset the timer to 0.
        alarm.operation.send();
        Host.idle(100);
        assertFalse(Host.service.isPlaying());
        assertEquals(0, Host.service.getSleepTimer());
    }

    @Test
    public void sleepTimerSwitchOffCancels() {
        Dialog dialog = openTimer(player);
        chooseMinutes(dialog, 10);
        assertTrue(Host.service.getSleepTimer() > 0);
        ((Switch) dialog.findViewById(R.id.sw_duration)).setChecked(false);
        assertEquals(0, Host.service.getSleepTimer());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(View.GONE, dialog.findViewById(R.id.rl_timer).getVisibility());
    }
}
