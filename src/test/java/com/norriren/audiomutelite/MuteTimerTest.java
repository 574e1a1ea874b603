/*
 * Checks the timed unmute without opening a screen. MuteTimer arms an alarm and enables
 * TimedUnmuteReceiver and BootReceiver. Firing the alarm, or calling onReceive directly, restores
 * the saved levels. BootReceiver then handles a pending, passed or missing alarmTime after a
 * reboot.
 */
package com.norriren.audiomutelite;

import static com.norriren.audiomutelite.Device.alarms;
import static com.norriren.audiomutelite.Device.context;
import static com.norriren.audiomutelite.Device.prefs;
import static com.norriren.audiomutelite.Device.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuteTimerTest {

    /** Restore levels 4, 3 and 2 saved, all streams muted, the timer on. */
    @Before
    public void mutedWithSavedLevels() {
        // defaultsSet true makes loads use the saved 4, 3, 2 instead of taking the zeroed volumes
        // as restore levels.
        prefs().edit().putBoolean("defaultsSet", true).putInt("Media", 4).putInt("Ringtone", 3)
                .putInt("Notification", 2).putBoolean("timerEnabled", true).commit();
        Device.volumes(0, 0, 0);
    }

    private int receiverState(Class<?> receiver) {
        // Reads whether a manifest receiver is switched on, so tests can see MuteTimer enable them
        // and the unmute disable them.
        return context().getPackageManager().getComponentEnabledSetting(new ComponentName(context(), receiver));
    }

    private void assertVolumes(int media, int ringtone, int notification) {
        assertEquals(media, volume(AudioManager.STREAM_MUSIC));
        assertEquals(ringtone, volume(AudioManager.STREAM_RING));
        assertEquals(notification, volume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void alarmUnmutesAndTurnsTheReceiversOff() {
        MuteTimer timer = new MuteTimer(context());
        // loadTimerSettings picks up the timerEnabled saved in setup; startTimer(-1) then arms the
        // alarm.
        timer.loadTimerSettings();
        timer.startTimer(-1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(TimedUnmuteReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(BootReceiver.class));

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The fired alarm's broadcast is delivered through the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertVolumes(4, 3, 2);
        assertEquals(-1, prefs().getLong("alarmTime", 0));
        // Both receivers are switched off after the unmute, so a later reboot does nothing.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(TimedUnmuteReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(BootReceiver.class));
    }

    private void unmuteStream(int timerStream) {
        prefs().edit().putInt("timerStream", timerStream).commit();
        // Calls the receiver directly, so only the timerStream saved just before decides what is
        // restored.
        new TimedUnmuteReceiver().onReceive(context(), new Intent(context(), TimedUnmuteReceiver.class));
    }

    @Test
    public void alarmRestoresOnlyTheStreamItNames() {
        // timerStream 3 restores only media to 4; 2 restores ring and notification to 3 and 2.
        unmuteStream(3);
        assertVolumes(4, 0, 0);
        Device.volumes(0, 0, 0);
        unmuteStream(2);
        assertVolumes(0, 3, 2);
        // Alarms are left alone from Android 9 on.
        Device.volumes(0, 0, 0);
        Device.audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        unmuteStream(4);
        assertVolumes(0, 0, 0);
        assertEquals(1, volume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void afterRebootAPendingUnmuteIsArmedAgain() {
        long alarmTime = System.currentTimeMillis() + 3600000L;
        prefs().edit().putLong("alarmTime", alarmTime).putInt("timerStream", 3).commit();

        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        long armed = alarms().peekNextScheduledAlarm().triggerAtTime;
        // The re-armed time is the boot time plus the remaining hour, so it lands within a second
        // of the saved time, not exactly on it.
        assertTrue(Math.abs(armed - alarmTime) < 1000);
        assertEquals(armed, prefs().getLong("alarmTime", -1));
        assertEquals(3, prefs().getInt("timerStream", -1));
        // Re-arming only schedules; the streams stay muted until the alarm fires.
        assertVolumes(0, 0, 0);
    }

    @Test
    public void afterRebootAPassedUnmuteHappensAtOnce() {
        // timerStream -1 restores all three streams to 4, 3 and 2.
        prefs().edit().putLong("alarmTime", System.currentTimeMillis() - 1000).putInt("timerStream", -1).commit();

        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertVolumes(4, 3, 2);
        assertEquals(-1, prefs().getLong("alarmTime", 0));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void afterRebootWithNoTimerNothingHappens() {
        // A missing alarmTime reads as -1, so the receiver returns before touching volumes or
        // alarms.
        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertVolumes(0, 0, 0);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
