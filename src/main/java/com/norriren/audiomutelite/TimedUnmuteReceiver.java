/*
 * Runs when the mute timer fires and brings sound back. It reads which stream the timer was for
 * from "timerStream" in the "settings" preferences and restores that stream's saved volume. It
 * then clears the stored alarm time and disables the timer's receivers through MuteTimer.
 */
package com.norriren.audiomutelite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

public class TimedUnmuteReceiver extends BroadcastReceiver {

    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The time has elapsed, so, unmute
        VolumeController vc = new VolumeController(context);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Saved volumes must be loaded first, because the set*Muted and applyMute calls write
        // these values back to the streams.
        vc.loadVolumes(prefs);
        switch (prefs.getInt("timerStream",-1)){
            // true is passed as doNotMute, so each single-stream case restores the saved volume
            // instead of toggling.
            case AudioManager.STREAM_MUSIC:
                vc.setMediaMuted(true);
                break;
            case AudioManager.STREAM_RING:
                vc.setRingtoneMuted(true);
                break;
            case AudioManager.STREAM_ALARM:
                vc.setAlarmMuted(true);
                break;
            // With no stored stream, every selected stream is restored without the volume UI. Any
            // other value matches no case and leaves volumes unchanged, but the alarm time is
            // still cleared.
            case -1:
                vc.applyMute(false,false);
                break;
        }

        // Get rid of the time reference
        editor.putLong("alarmTime", -1);
        commitEdits();
        // Turn off the alarm
        MuteTimer mt = new MuteTimer(context);
        mt.setReceiversEnabled(false);
    }
    /**
     * On API 9 and above, apply() writes in the background; older versions use commit().
     */
    private void commitEdits() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ApiCompat.applyEditor(editor);
        } else {
            editor.commit();
        }
    }
}
