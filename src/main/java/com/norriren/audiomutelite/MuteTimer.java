/*
 * Schedules a timed unmute. startTimer sets a wake-up alarm that broadcasts to TimedUnmuteReceiver
 * after timerLength milliseconds and saves the target time and stream in "settings". cancelTimer
 * removes the alarm and stores -1. startTimer enables BootReceiver and TimedUnmuteReceiver, and
 * cancelTimer disables them. startTimer does nothing while timerEnabled is false, so
 * loadTimerSettings must run first for stored preferences to apply.
 */
package com.norriren.audiomutelite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

class MuteTimer {
    private final Context context;
    private final SharedPreferences settings;
    private final SharedPreferences.Editor settingsEditor;
    private final AlarmManager alarmManager;
    /**
     * Cached broadcast intent; it is null until first needed and after each cancel.
     */
    private PendingIntent alarmIntent;
    /**
     * Default is 7,200,000 ms, two hours, until loadTimerSettings replaces it.
     */
    long timerLength = 2 * 60 * 60 * 1000L;
    boolean timerEnabled = false;

    MuteTimer (Context context) {
        this.context = context;
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void commitSettings() {
        // apply() was added in API 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            ApiCompat.applyEditor(settingsEditor);
        else
            settingsEditor.commit();
    }

    /**
     * Also works from a new instance: a PendingIntent with request code 0 and an equal Intent
     * matches the one startTimer registered, so cancel removes that alarm.
     */
    void cancelTimer() {
        // Create an alarm intent if one doesn't exist, disable the related broadcast receivers.
        if (alarmIntent == null)
            alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, TimedUnmuteReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        setReceiversEnabled(false);

        // Disable the timer and store that information.
        alarmManager.cancel(alarmIntent);
        alarmIntent = null;
        // -1 marks that no alarm is pending.
        settingsEditor.putLong("alarmTime", -1);
        commitSettings();
    }

    void startTimer(int selectedStream) {
        if (!timerEnabled)
            return;

        // Create an alarm intent if one doesn't exist, enable the related broadcast receivers.
        setReceiversEnabled(true);
        if (alarmIntent == null)
            alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, TimedUnmuteReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);

        // Set an alarm at the target date-time and store the date-time value.
        final long alarmTime = System.currentTimeMillis() + timerLength;
        // Example: with timerLength 7,200,000 at wall time T, the alarm is set for T + 7,200,000
        // ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ApiCompat.setExactAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ApiCompat.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        // The target time and stream to unmute stay stored after this object is gone.
        settingsEditor.putLong("alarmTime", alarmTime);
        settingsEditor.putInt("timerStream", selectedStream);
        commitSettings();
    }

    void setReceiversEnabled(boolean enabled) {
        // DONT_KILL_APP below keeps the app's process running while the components are toggled.
        final int applicationSetting = enabled ?
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        final PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
            applicationSetting,
            PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, TimedUnmuteReceiver.class),
            applicationSetting,
            PackageManager.DONT_KILL_APP);
    }

    void loadTimerSettings() {
        timerEnabled = settings.getBoolean("timerEnabled", false);
        // 2 * 60 * 60 * 1000 is evaluated as an int, 7,200,000, which fits without overflow and
        // matches the field default.
        timerLength = settings.getLong("timerLength", 2 * 60 * 60 * 1000);
    }
}
