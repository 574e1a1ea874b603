/*
 * Toggles mute without showing a screen. If any selected stream is audible, it mutes all of them
 * and starts the timer. If all are already muted, it restores them and cancels the timer. The
 * activity then finishes at once.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.os.Bundle;

public class ToggleMuteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean mute;
        VolumeController volumeController = new VolumeController(this);
        volumeController.loadVolumes(getSharedPreferences("settings", MODE_PRIVATE));
        // PARTIALLY_MUTED counts as not muted, so a partly muted set gets fully muted.
        mute = volumeController.getMuteState() != VolumeController.ALL_MUTED;
        volumeController.applyMute(mute, true);
        MuteTimer muteTimer = new MuteTimer(this);
        if (mute) {
            muteTimer.loadTimerSettings();
            muteTimer.startTimer(-1);
        } else {
            // Unmuted, so the timer is no longer needed
            muteTimer.cancelTimer();
        }
        super.onCreate(savedInstanceState);
        finish();
    }
}
