/*
 * Checks the numbers the player works out: how BitmapDecoder shrinks a cover, how the sleep timer
 * dialog counts down in its text and seek bar, how the position label and progress bar follow
 * playback and a drag, and how next and previous wrap under repeat all. Each player test starts
 * from PlayerTest.openPlayer, which leaves the first of three songs playing. It then moves
 * Robolectric's clock with Host.idle, so the service, the timer and the screen advance together.
 * Host.service is read to compare what the screen shows with what the service holds.
 */
package com.bralerex.musicplayer;

import static com.bralerex.musicplayer.PlayerTest.chooseMinutes;
import static com.bralerex.musicplayer.PlayerTest.openTimer;
import static com.bralerex.musicplayer.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.utils.BitmapDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The rules under the player: cover sampling, the timer's countdown, position maths. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * Draws a blank ARGB_8888 bitmap of the given size and returns it as PNG bytes, so the decoder
     * gets real encoded data of known dimensions; PNG is lossless, so the quality of 100 changes
     * nothing.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Native graphics make Robolectric really encode and decode the PNG, so the decoded bitmaps
     * carry true sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverIsSampledByTheSmallerRoundedRatio() {
        // 1000x600 into 200x200: height ratio 3, width ratio 5; the smaller one is taken.
        Bitmap sampled = BitmapDecoder.decodeSampledBitmap(png(1000, 600), 200, 200);
        // With a sample of 3, integer division gives 1000 / 3 = 333, and 600 / 3 gives exactly the
        // 200 asked for.
        assertEquals(333, sampled.getWidth());
        assertEquals(200, sampled.getHeight());
        // 300x100: only the width is over; round(0.5) = 1 beats round(1.5) = 2.
        assertEquals(300, BitmapDecoder.decodeSampledBitmap(png(300, 100), 200, 200).getWidth());
        // Within bounds: full size.
        assertEquals(150, BitmapDecoder.decodeSampledBitmap(png(150, 150), 200, 200).getWidth());
        // Not an image, or no data at all: no bitmap.
        assertNull(BitmapDecoder.decodeSampledBitmap(new byte[]{1, 2, 3}, 200, 200));
        assertNull(BitmapDecoder.decodeSampledBitmap(null, 200, 200));
    }

    private static String timerText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_timer)).getText().toString();
    }

    /**
     * The timer bar's progress is counted in whole minutes.
     */
    private static int timerMinutes(Dialog dialog) {
        return ((SeekBar) dialog.findViewById(R.id.sb_timer)).getProgress();
    }

    @Test
    public void sleepTimerCountsDownInMinutesAndSeconds() throws Exception {
        PlayerActivity player = PlayerTest.openPlayer();
        // Paused, the cover stands still, so frames may run as they come again, taking 1 ms each.
        player.findViewById(R.id.ib_play).performClick();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ShadowChoreographer.setPaused(false);
        Host.idle(100);
        Dialog dialog = openTimer(player);
        assertEquals("00:00", timerText(dialog));
        // Minutes are not capped at 59, and the seek bar shows whole minutes left.
        chooseMinutes(dialog, 120);
        // Reopening builds the dialog again from the running timer, so 120:00 shows that all 120
        // minutes were kept rather than left over from the drag.
        dialog.dismiss();
        dialog = openTimer(player);
        assertEquals("120:00", timerText(dialog));
        assertEquals(120, timerMinutes(dialog));

        // Grabbing the thumb and letting go at 0 leaves no timer.
        chooseMinutes(dialog, 0);
        assertEquals(0, Host.service.getSleepTimer());
        assertNull(shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The countdown ticks each second from the chosen time and ends on 00:00.
        chooseMinutes(dialog, 2);
        // One second after choosing 2 minutes, 1:59 is left; that holds one whole minute, so the
        // bar drops to 1.
        Host.idle(1000);
        assertEquals("01:59", timerText(dialog));
        assertEquals(1, timerMinutes(dialog));
        // At 66.5 s in, the last tick fell at 66 s, so 120 - 66 = 54 seconds show and no whole
        // minute is left.
        Host.idle(65500);
        assertEquals("00:54", timerText(dialog));
        assertEquals(0, timerMinutes(dialog));
        // A further minute runs past the 120 s end, and the countdown stops at 00:00 rather than
        // going below it.
        Host.idle(60000);
        assertEquals("00:00", timerText(dialog));

        // Reopened after the end time passed: nothing left to count.
        dialog.dismiss();
        dialog = openTimer(player);
        Host.idle(3000);
        assertEquals("00:00", timerText(dialog));
        assertEquals(0, timerMinutes(dialog));
    }

    @Test
    public void positionAndProgressFollowTheSong() throws Exception {
        PlayerActivity player = PlayerTest.openPlayer();
        SeekBar seekBar = player.findViewById(R.id.sb_progress);
        // Under one second the default position shows; the bar is in percent of the 4 s song.
        Host.idle(500);
        assertEquals("00:00", text(player, R.id.tv_position));
        assertTrue(seekBar.getProgress() > 10 && seekBar.getProgress() < 20);
        Host.idle(1000);
        assertEquals("00:01", text(player, R.id.tv_position));

        // Dragging previews the time under the thumb; letting go seeks by the player's duration.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(90);
        listener.onProgressChanged(seekBar, 90, true);
        // 90 percent of 4000 ms is 3600 ms, shown as 00:03 while the thumb is held.
        assertEquals("00:03", text(player, R.id.tv_position));
        Host.idle(1000);
        // A second of playback during the drag does not replace the preview.
        assertEquals("00:03", text(player, R.id.tv_position));
        listener.onStopTrackingTouch(seekBar);
        Host.idle(0);
        assertEquals(3600, Host.service.getCurrentPosition());
        Host.idle(250);
        // 250 ms after the seek to 3600, the song is at 3850 of 4000 ms, 96.25 percent, shown as
        // 96.
        assertEquals(96, seekBar.getProgress());
    }

    @Test
    public void nextAndPreviousWrapWithRepeatAll() throws Exception {
        PlayerActivity player = PlayerTest.openPlayer();
        // One tap moves repeat from none to repeat all, so previous on the first song wraps to the
        // last, and next wraps back.
        player.findViewById(R.id.ib_repeat).performClick();
        player.findViewById(R.id.ib_prev).performClick();
        Host.idle(100);
        assertEquals("Morning Light", text(player, R.id.tv_song_title));
        player.findViewById(R.id.ib_next).performClick();
        Host.idle(100);
        assertEquals("Evening Rain", text(player, R.id.tv_song_title));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Shuffle never picks the playing song again.
        player.findViewById(R.id.ib_shuffle).performClick();
        for (int i = 0; i < 5; i++) {
            String before = text(player, R.id.tv_song_title);
            player.findViewById(R.id.ib_next).performClick();
            Host.idle(100);
            // The screen must follow the service's random pick, and that pick must differ from the
            // title before the tap.
            assertEquals(Host.service.getCurrentSong().getTitle(), text(player, R.id.tv_song_title));
            assertNotEquals(before, text(player, R.id.tv_song_title));
        }
    }
}
