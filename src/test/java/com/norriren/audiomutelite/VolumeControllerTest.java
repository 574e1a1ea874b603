/*
 * Exercises VolumeController against the shadow audio service. It checks that getMuteState counts
 * only chosen streams, and that the first loadVolumes keeps current levels while later loads read
 * saved ones. It also checks how applyMute sets the volumes and the ringer mode.
 */
package com.norriren.audiomutelite;

import static com.norriren.audiomutelite.Device.audio;
import static com.norriren.audiomutelite.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeControllerTest {

    private VolumeController loaded() {
        // Each call makes a fresh controller loaded from the shared preferences, so a second call
        // sees what the first one saved.
        VolumeController controller = new VolumeController(Device.context());
        controller.loadVolumes(prefs());
        return controller;
    }

    @Test
    public void muteStateIsAllPartlyOrNoneMuted() {
        VolumeController controller = loaded();
        Device.volumes(0, 0, 0);
        // All chosen streams at 0 is ALL_MUTED, all of them audible is NONE_MUTED, and any mix is
        // PARTIALLY_MUTED.
        assertEquals(VolumeController.ALL_MUTED, controller.getMuteState());
        Device.volumes(4, 0, 0);
        assertEquals(VolumeController.PARTIALLY_MUTED, controller.getMuteState());
        Device.volumes(0, 4, 4);
        assertEquals(VolumeController.PARTIALLY_MUTED, controller.getMuteState());
        Device.volumes(4, 4, 4);
        assertEquals(VolumeController.NONE_MUTED, controller.getMuteState());

        // Streams that are not chosen do not count.
        controller.mediaChecked = false;
        Device.volumes(4, 0, 0);
        // With media unchosen only ring and notification count, so media at 4 no longer makes the
        // state partial.
        assertEquals(VolumeController.ALL_MUTED, controller.getMuteState());
        Device.volumes(0, 4, 4);
        assertEquals(VolumeController.NONE_MUTED, controller.getMuteState());
        controller.notificationChecked = false;
        Device.volumes(0, 4, 0);
        // Only the ring is still chosen, and at 4 it alone makes the state NONE_MUTED.
        assertEquals(VolumeController.NONE_MUTED, controller.getMuteState());
    }

    @Test
    public void firstLoadKeepsCurrentLevelsAndLaterLoadsTheSavedOnes() {
        // Media at 0 would restore silence, so it gets half its maximum of 15.
        Device.volumes(0, 3, 6);
        VolumeController first = loaded();
        // 15 / 2 in integer arithmetic gives 7; ring and notification, already above 0, keep 3 and
        // 6.
        assertEquals(7, first.mediaVolume);
        assertEquals(3, first.ringtoneVolume);
        assertEquals(6, first.notificationVolume);
        assertEquals(7, prefs().getInt("Media", -1));
        // Compare the silent-ringer test below, where the first load leaves vibrate off.
        assertTrue(first.vibrateEnabled);

        Device.volumes(2, 0, 1);
        prefs().edit().putBoolean("MediaChecked", false).putBoolean("vibrate", false).commit();
        // defaultsSet is now true, so the current 2, 0, 1 are ignored and the saved 7, 3, 6 load
        // with the new choices.
        VolumeController later = loaded();
        assertEquals(7, later.mediaVolume);
        assertEquals(3, later.ringtoneVolume);
        assertEquals(6, later.notificationVolume);
        assertFalse(later.mediaChecked);
        assertFalse(later.vibrateEnabled);
    }

    @Test
    public void firstLoadWithSilentRingerMutesToSilentAndZeroRingGetsItsDefault() {
        Device.volumes(3, 0, 0);
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        VolumeController controller = loaded();
        // 80% of the ring and notification maximum of 7, rounded down.
        assertEquals(5, controller.ringtoneVolume);
        assertEquals(5, controller.notificationVolume);
        assertFalse(controller.vibrateEnabled);

        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // applyMute(true, ...) returns true here; with vibrate off it sets the ringer to silent
        // even from normal.
        assertTrue(controller.applyMute(true, false));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        controller.vibrateEnabled = true;
        controller.applyMute(true, false);
        // Muting again with vibrate on moves the ringer to vibrate instead.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        controller.applyMute(false, false);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // Unmute puts the ringer back to normal and restores the ring to its default 5.
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void ringerIsLeftAloneWhenOnlyMediaIsChosen() {
        Device.volumes(3, 3, 3);
        VolumeController controller = loaded();
        controller.ringtoneChecked = false;
        controller.notificationChecked = false;
        // With neither ring nor notification chosen, muting changes only media and leaves the
        // ringer normal.
        controller.applyMute(true, false);
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }
}
