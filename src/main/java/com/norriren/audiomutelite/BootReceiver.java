/*
 * Runs when the device has started: it reads the pending unmute time from the "settings"
 * preferences and either re-arms MuteTimer for what is left of it or runs TimedUnmuteReceiver
 * directly.
 */
package com.norriren.audiomutelite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Alarms do not survive a reboot. Enabled by MuteTimer only while a timer runs, this arms the
 * pending unmute again for the saved "alarmTime", or unmutes at once when that time passed while
 * the phone was off.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long alarmTime = prefs.getLong("alarmTime", -1);
        // -1 means no unmute is pending
        if (alarmTime == -1)
            return;
        // Example: an alarmTime one hour ahead gives about 3600000 ms, so the timer runs only for
        // that remainder.
        long timeLeft = alarmTime - System.currentTimeMillis();
        if (timeLeft > 0) {
            MuteTimer timer = new MuteTimer(context);
            // startTimer arms from these two fields, with timeLeft taking the place of a full
            // timer length.
            timer.timerEnabled = true;
            timer.timerLength = timeLeft;
            timer.startTimer(prefs.getInt("timerStream", -1));
        } else {
            // Zero or negative time left, such as an alarmTime a second in the past, reuses the
            // receiver's onReceive with the boot intent.
            new TimedUnmuteReceiver().onReceive(context, intent);
        }
    }
}
