/*
 * Opens the smaller screens and the shortcut activities in Robolectric and checks what each one
 * starts or changes. These are the about and settings screens, and the permission screen that
 * MainActivity sends the user to without Do Not Disturb access. They also include the mute and
 * toggle shortcuts, which act on volumes and alarms and then finish.
 */
package com.norriren.audiomutelite;

import static com.norriren.audiomutelite.Device.alarms;
import static com.norriren.audiomutelite.Device.context;
import static com.norriren.audiomutelite.Device.prefs;
import static com.norriren.audiomutelite.Device.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocaleManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup() runs the whole start-up through resume, so anything started during start-up is
     * already recorded.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are reported by class name and implicit ones by action, so one string
        // compares both kinds.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void aboutShowsVersionAndWebsiteButtonOrAddress() {
        AboutActivity about = open(AboutActivity.class);
        assertEquals("Version 1.2", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        // With nothing to open the site, the button is gone and the address is shown as text
        // instead.
        assertEquals(View.GONE, about.findViewById(R.id.btnWebsite).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtWebsite).getVisibility());

        Uri site = Uri.parse(about.getString(R.string.ojanenSite));
        Device.resolves(new Intent(Intent.ACTION_VIEW, site));
        about = open(AboutActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.txtWebsite).getVisibility());
        about.findViewById(R.id.btnWebsite).performClick();
        assertEquals(site, shadowOf(about).getNextStartedActivity().getData());
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The spinner's selection callback is posted to the main looper, so it is idled before the
        // locale is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageChoiceSetsAppLocale() {
        SettingsActivity settings = open(SettingsActivity.class);
        Spinner languages = settings.findViewById(R.id.spnLang);
        // Position 0 is selected when no app locale is set.
        assertEquals(0, languages.getSelectedItemPosition());
        assertEquals(3, languages.getCount());

        choose(languages, 2);
        LocaleManager locales = context().getSystemService(LocaleManager.class);
        // Position 2 sets the app locale to "es", and reopening reads that locale back as the
        // selection.
        assertEquals("es", locales.getApplicationLocales().toLanguageTags());
        languages = open(SettingsActivity.class).findViewById(R.id.spnLang);
        assertEquals(2, languages.getSelectedItemPosition());

        choose(languages, 0);
        assertTrue(locales.getApplicationLocales().isEmpty());
    }

    @Test
    public void withoutAccessMainScreenSendsUserToPermissionScreen() {
        Device.withoutDndAccess();
        MainActivity main = open(MainActivity.class);
        assertEquals(PermissionActivity.class.getName(), started(main));
        // Clears MainActivity's redirect so that the later started() calls read only the
        // permission screen's own intents.
        shadowOf(main.getApplication()).clearNextStartedActivities();

        PermissionActivity permission = open(PermissionActivity.class);
        assertNull(shadowOf(permission).getNextStartedActivity());
        permission.findViewById(R.id.btnGrantPermission).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started(permission));
    }

    @Test
    public void permissionScreenReturnsToMainScreenOnceGrantedButNotForWidget() {
        Device.withoutDndAccess();
        shadowOf(context().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        PermissionActivity permission = open(PermissionActivity.class);
        // With access already granted, the permission screen starts the main screen at once, and
        // only once.
        assertEquals(MainActivity.class.getName(), started(permission));
        assertNull(shadowOf(permission).getNextStartedActivity());

        // The forWidget extra keeps the screen from starting the main screen even with access
        // granted.
        Intent forWidget = new Intent(context(), PermissionActivity.class).putExtra("forWidget", true);
        permission = Robolectric.buildActivity(PermissionActivity.class, forWidget).setup().get();
        assertNull(shadowOf(permission).getNextStartedActivity());
    }

    @Test
    public void muteShortcutMutesRestartsTimerAndFinishes() {
        Device.volumes(5, 5, 5);
        prefs().edit().putBoolean("timerEnabled", true).commit();
        // The shortcut finishes during start-up; timerEnabled makes it arm one alarm.
        assertTrue(open(MuteActivity.class).isFinishing());
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
        assertEquals(0, volume(AudioManager.STREAM_RING));
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Again while muted: still muted, one fresh alarm.
        assertTrue(open(MuteActivity.class).isFinishing());
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
        // A second mute replaces the alarm instead of adding one, so the count stays 1.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void toggleShortcutMutesWhenAudibleElseUnmutes() {
        // Media at 5 with ring and notification at 0 is only partly muted, and the shortcut mutes
        // in that case.
        Device.volumes(5, 0, 0);
        prefs().edit().putBoolean("timerEnabled", true).commit();
        assertTrue(open(ToggleMuteActivity.class).isFinishing());
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
        assertEquals(1, alarms().getScheduledAlarms().size());

        assertTrue(open(ToggleMuteActivity.class).isFinishing());
        // The second run unmutes media to 5, the level kept on first load, and removes the pending
        // alarm.
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
