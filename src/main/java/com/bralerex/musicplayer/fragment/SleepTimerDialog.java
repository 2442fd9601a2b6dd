/*
 * Sleep-timer dialog for up to 120 minutes, switched on or off and set with a seek bar. The end
 * time lives outside the dialog behind TimerCallback, as a SystemClock.elapsedRealtime value where
 * 0 means off; the dialog itself only runs a one-second countdown for display. onStart rebuilds
 * that countdown from the callback's end time and onStop halts it, so setCallback must be called
 * before the dialog starts or any control is touched.
 */
package com.bralerex.musicplayer.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bralerex.musicplayer.R;

import java.util.Locale;

public class SleepTimerDialog extends DialogFragment {

    /**
     * End times are elapsedRealtime milliseconds; setting 0 turns the timer off.
     */
    public interface TimerCallback {
        void setEndTime(long endTime);
        long getEndTime();
    }

    private Handler handler = new Handler();
    /**
     * Milliseconds left on the displayed countdown; running tells whether tickRunnable is queued.
     */
    long remainingMillis = 0;
    boolean running = false;
    private SeekBar seekBar;
    private TextView timerText;
    private TimerCallback callback;

    /**
     * Example: 30 minutes gives now + 1,800,000 ms. The product is int arithmetic; at the bar's
     * maximum of 120 it is 7,200,000.
     */
    private long computeEndTime(int minutes) {
        return SystemClock.elapsedRealtime() + (minutes * 60 * 1000);
    }

    /**
     * Subtracts a fixed 1000 ms per tick rather than rereading the clock, shows whole minutes on
     * the bar and mm:ss as text, and requeues itself until remainingMillis reaches zero, when it
     * shows the default text and clears running.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            remainingMillis -= 1000;
            seekBar.setProgress((int)(remainingMillis/60000));
            timerText.setText(formatTime(remainingMillis));

            if (remainingMillis <= 0) {
                timerText.setText(R.string.default_position);
                running = false;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Does nothing unless running; callers that also want the stored end cleared call
     * setEndTime(0) themselves.
     */
    private void stopTimer() {
        if (running) {
            handler.removeCallbacks(tickRunnable);
            running = false;
            remainingMillis = 0;
        }
    }

    /**
     * First tick fires one second later. Callers stop any queued tick first, since two queued
     * copies would each subtract 1000 every second.
     */
    private void startTimer(long initialRemaining) {
        remainingMillis = initialRemaining;
        running = true;
        handler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Example: 125000 ms gives 02:05; minutes are not wrapped at 60, so 7,200,000 gives 120:00.
     */
    private String formatTime(long remaining) {
        long mMinute = remaining / 60000;
        long mSeconds = (remaining / 1000) % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", mMinute, mSeconds);
    }

    /**
     * Example: with 90000 ms left the bar shows 1 and the text 01:30, and the countdown restarts
     * from 90000; with nothing left the bar shows 0 and no tick is queued.
     */
    private void refreshDisplay() {
        long remaining = remainingTime();
        seekBar.setProgress((int) remaining / 60000);
        timerText.setText(formatTime(remaining));

        if (remaining > 0) {
            startTimer(remaining);
        }
    }

    /**
     * Returns 0 when the stored end is 0, negative or already passed, otherwise end minus now.
     */
    private long remainingTime() {
        long remaining =  0;
        long mEndTime = callback.getEndTime();
        if (mEndTime > 0) {
            long deltaMillis = mEndTime - SystemClock.elapsedRealtime();
            if (deltaMillis > 0) {
                remaining = deltaMillis;
            }
        }
        return remaining;
    }

    public void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_stop_timer, null);

        seekBar = (SeekBar) rootView.findViewById(R.id.sb_timer);
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.SRC_IN);
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        // Progress counts minutes, so the range is 0 to 120.
        seekBar.setMax(120);
        timerText = (TextView) rootView.findViewById(R.id.tv_timer);
        final RelativeLayout timerRow = (RelativeLayout) rootView.findViewById(R.id.rl_timer);
        Switch durationSwitch = (Switch) rootView.findViewById(R.id.sw_duration);
        durationSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        // Turning the switch off clears both the stored end and the countdown; turning it on only
        // shows the row at 0 and sets nothing until the bar is released.
        durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timerText.setText(R.string.default_position);

                if (isChecked) {
                    timerRow.setVisibility(View.VISIBLE);
                    seekBar.setProgress(0);
                } else {
                    callback.setEndTime(0);
                    timerRow.setVisibility(View.GONE);
                    stopTimer();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    timerText.setText(R.string.default_position);
                } else {
                    timerText.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                callback.setEndTime(0);
                stopTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing at 0 leaves the timer off; otherwise the stored end and the local
                // countdown both start from the chosen minutes, so 15 gives 900,000 ms.
                int progress = seekBar.getProgress();
                if (progress == 0) {
                    callback.setEndTime(0);
                } else {
                    callback.setEndTime(computeEndTime(progress));
                    startTimer(progress*60*1000);
                }
                timerText.setText(String.valueOf(progress));
            }
        });

        dialogBuilder.setView(rootView).setCancelable(false);

        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The end time stays set in the callback while stopped, so the countdown resumes from the
        // real remaining time each time the dialog becomes visible.
        refreshDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
    }
}
