/*
 * Mutes without showing any screen. It loads the stored stream choices, mutes them, restarts the
 * mute timer from the stored settings, and finishes at once. A timer that is still pending is
 * cancelled before loadTimerSettings and startTimer(-1) run.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Activity that mutes already in onCreate(), restarts the Mute Timer and finishes immediately
 * unlike main Activity
 */
public class MuteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        VolumeController volumeController = new VolumeController(this);
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);

        volumeController.loadVolumes(preferences);
        volumeController.applyMute(true, true);

        MuteTimer timer = new MuteTimer(this);

        long alarmTime = preferences.getLong("alarmTime", -1);
        long timeNow = System.currentTimeMillis();

        if(alarmTime > timeNow) {
            timer.cancelTimer();
        }

        timer.loadTimerSettings();
        timer.startTimer(-1);

        // super.onCreate is still required before finish. No layout is ever set.
        super.onCreate(savedInstanceState);
        finish();
    }
}
