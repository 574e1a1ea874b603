/*
 * Static helpers that the Robolectric tests share: they reach the application context, the audio,
 * alarm, package and notification services and the app's "settings" preferences, and they shape
 * the simulated device through shadows before an activity or receiver runs.
 */
package com.norriren.audiomutelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The device the tests set up through Robolectric's shadows, and the app's shared "settings". */
class Device {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static AudioManager audio() {
        return context().getSystemService(AudioManager.class);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, so this opens the same preferences file the app writes, and
        // tests can seed and read its keys.
        return context().getSharedPreferences("settings", 0);
    }

    /**
     * Arguments run media, ring, notification; flag 0 changes the volume without showing any
     * volume UI.
     */
    static void volumes(int media, int ringtone, int notification) {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, media, 0);
        audio().setStreamVolume(AudioManager.STREAM_RING, ringtone, 0);
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, notification, 0);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    static int volume(int stream) {
        return audio().getStreamVolume(stream);
    }

    /** Installs another app's screen that opens the intent. */
    static void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Handler";
        // Until this is called, the shadow package manager resolves the intent to nothing, which
        // the tests use to reach the no-handler path.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A device with a Do Not Disturb access screen, where the app has no access yet. */
    static void withoutDndAccess() {
        resolves(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        shadowOf(context().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
    }
}
