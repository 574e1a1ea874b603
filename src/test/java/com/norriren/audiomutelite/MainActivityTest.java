/*
 * Drives MainActivity in Robolectric and checks what its screen does to the simulated device. The
 * checks cover restore levels and stream choices in "settings", the mute toggle and its label, the
 * vibrate box, and the timer field with its alarm and countdown. They also cover the about dialog,
 * theme, menu and widget button. Calling open() again acts as an app restart, since the
 * preferences survive between activities within one test.
 */
package com.norriren.audiomutelite;

import static com.norriren.audiomutelite.Device.audio;
import static com.norriren.audiomutelite.Device.prefs;
import static com.norriren.audiomutelite.Device.volume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void audibleStreams() {
        // Every test begins with media, ring and notification at 5, so a mute shows as a drop to
        // 0.
        Device.volumes(5, 5, 5);
    }

    private void open() {
        // setup() runs the whole start-up through resume; a second call builds a new activity over
        // the same preferences.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private ToggleButton toggle() {
        return activity.findViewById(R.id.btnMuteAll);
    }

    @Test
    public void opensMainScreenWithToggleEnabledWhileAStreamIsChosen() {
        open();

        assertTrue(toggle().isEnabled());
        assertFalse(toggle().isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
        // The first run keeps the current volumes as restore levels.
        assertTrue(prefs().getBoolean("defaultsSet", false));
        assertEquals(5, prefs().getInt("Media", -1));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.skbRingtone)).getProgress());
    }

    @Test
    public void aboutDialogShowsOnEveryStartUntilOk() {
        open();
        // The about dialog opens by itself at start-up; dismissing it without OK leaves "eula"
        // unset, so the next open shows a new one.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.2", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());

        about.dismiss();
        open();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != about && again.isShowing());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handling is queued on the main looper, so it is idled before "eula" is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("eula", false));

        // Clears the dialogs recorded so far, so null below means this open created none.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void themeIsLightByDayAndDarkAtNight() {
        open();
        assertTrue(isLight());
        // Adding the night qualifier changes the configuration that the next built activity is
        // given.
        RuntimeEnvironment.setQualifiers("+night");
        open();
        assertFalse(isLight());
    }

    private boolean isLight() {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to a nonzero value in a light theme and to zero in a dark one.
        return value.data != 0;
    }

    @Test
    public void seekBarsSetTheLevelsThatUnmuteRestores() {
        open();
        ((SeekBar) activity.findViewById(R.id.skbMedia)).setProgress(9);
        ((SeekBar) activity.findViewById(R.id.skbRingtone)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.skbNotifications)).setProgress(2);
        // Each seek bar writes its level to the preferences as soon as its progress changes, with
        // no separate save step.
        assertEquals(9, prefs().getInt("Media", -1));
        assertEquals(3, prefs().getInt("Ringtone", -1));
        assertEquals(2, prefs().getInt("Notification", -1));

        // Muting then unmuting proves that the new levels, not the starting 5s, are what gets
        // restored.
        click(R.id.btnMuteAll);
        click(R.id.btnMuteAll);

        assertEquals(9, volume(AudioManager.STREAM_MUSIC));
        assertEquals(3, volume(AudioManager.STREAM_RING));
        assertEquals(2, volume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void noStreamChosenShowsErrorAndDisablesToggle() {
        open();
        // Unchecking media and ringtone is enough here to leave no stream chosen, as the
        // notification preference also reads false.
        click(R.id.chbMedia);
        click(R.id.chbRingtone);

        assertFalse(prefs().getBoolean("MediaChecked", true));
        assertFalse(prefs().getBoolean("RingtoneChecked", true));
        assertFalse(prefs().getBoolean("NotificationChecked", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
        assertFalse(toggle().isEnabled());

        click(R.id.chbMedia);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
        assertTrue(toggle().isEnabled());
    }

    @Test
    public void toggleMutesChosenStreamsAndUnmutes() {
        open();
        // Media is unchosen, so it keeps its 5 while ring and notification drop to 0.
        click(R.id.chbMedia);
        click(R.id.btnMuteAll);

        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
        assertEquals(0, volume(AudioManager.STREAM_RING));
        assertEquals(0, volume(AudioManager.STREAM_NOTIFICATION));
        // The ringer goes to vibrate because the vibrate choice starts on, as
        // VolumeControllerTest's first load shows.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());

        click(R.id.btnMuteAll);
        // Unmute restores the ring to its saved 5 and puts the ringer back to normal.
        assertEquals(5, volume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void partlyMutedStreamsShowTheirLabel() {
        open();
        audio().setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        // The volumes were changed outside the app; the 250 ms idle lets the screen's next tick
        // read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        assertFalse(toggle().isChecked());
        // Media still at 5 with ring and notification at 0 is a partial mute, so the toggle stays
        // unchecked and shows the PartlyMuted text.
        assertEquals(activity.getString(R.string.PartlyMuted), toggle().getText().toString());
    }

    @Test
    public void vibrateBoxStoresChoiceAndSwitchesSilentRinger() {
        open();
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The box acts at once on a vibrating or silent ringer, so the change takes effect without
        // muting again.
        click(R.id.chbVibrate);
        assertFalse(prefs().getBoolean("vibrate", true));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        click(R.id.chbVibrate);
        assertTrue(prefs().getBoolean("vibrate", false));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());

        // A normal ringer is left alone.
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        click(R.id.chbVibrate);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void timerArmsUnmuteAndCountsDownUntilCancelled() {
        open();
        click(R.id.chbTimer);
        EditText hours = activity.findViewById(R.id.entHours);
        assertTrue(hours.isEnabled());
        hours.setText("1.5");
        // 1.5 hours × 3600000 ms per hour gives 5400000 ms, stored as soon as the text changes.
        assertEquals(5400000L, prefs().getLong("timerLength", -1));

        long before = System.currentTimeMillis();
        click(R.id.btnMuteAll);
        ShadowAlarmManager.ScheduledAlarm alarm = Device.alarms().peekNextScheduledAlarm();
        // The trigger is the click time plus the length, so it must lie between the clock read
        // before the click and the clock read after it, each plus 5400000.
        assertTrue(alarm.triggerAtTime >= before + 5400000L && alarm.triggerAtTime <= System.currentTimeMillis() + 5400000L);
        assertEquals(alarm.triggerAtTime, prefs().getLong("alarmTime", -1));
        assertFalse(hours.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Real time runs on: 1.5 h less the few milliseconds since the mute.
        String shown = ((TextView) activity.findViewById(R.id.txtCountDown)).getText().toString();
        // After 250 ms plus the mute's own few milliseconds, 5400000 ms less the elapsed time
        // shows 01:29 and seconds starting with 5; 01:30:00 covers a run where the clock seems not
        // to move.
        assertTrue(shown, shown.startsWith(activity.getString(R.string.countDown, "01", "29", "5"))
                || shown.equals(activity.getString(R.string.countDown, "01", "30", "00")));

        click(R.id.bntCancelTimer);
        assertTrue(Device.alarms().getScheduledAlarms().isEmpty());
        // Cancel removes the alarm and writes -1 as alarmTime, the value BootReceiver treats as
        // nothing pending.
        assertEquals(-1, prefs().getLong("alarmTime", 0));
        assertFalse(activity.findViewById(R.id.bntCancelTimer).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(activity.getString(R.string.countDown, "--", "--", "--"),
                ((TextView) activity.findViewById(R.id.txtCountDown)).getText().toString());
    }

    @Test
    public void hoursFieldTakesMoreThanZeroUpToTwelve() {
        open();
        EditText hours = activity.findViewById(R.id.entHours);
        assertEquals("2", hours.getText().toString());
        hours.setText("0");
        // 0 and 13 fall outside the range above 0 up to 12, so each sets an error and nothing is
        // stored.
        assertEquals(activity.getString(R.string.timerToSmall), hours.getError().toString());
        hours.setText("13");
        assertEquals(activity.getString(R.string.timerToBig), hours.getError().toString());
        assertEquals(-1, prefs().getLong("timerLength", -1));

        hours.setText("12");
        // 12 is the upper bound and is accepted: 12 × 3600000 = 43200000 ms.
        assertEquals(12 * 3600000L, prefs().getLong("timerLength", -1));
        // Unparsable text leaves the last length in place.
        hours.setText(".");
        assertEquals(12 * 3600000L, prefs().getLong("timerLength", -1));
        // A third of an hour is shown again on the next start.
        hours.setText(".3333333334");
        // 0.3333333334 h × 3600000 is about 1200000.0002 ms, stored as 1200000; on the next open
        // 1200000 / 3600000 gives the double 0.3333333333333333, shown without a leading zero.
        assertEquals(1200000L, prefs().getLong("timerLength", -1));
        open();
        assertEquals(".3333333333333333", ((EditText) activity.findViewById(R.id.entHours)).getText().toString());
    }

    @Test
    public void timerAsksForBatteryExemptionWhenNotExempt() {
        Device.resolves(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + Device.context().getPackageName())));
        PowerManager power = Device.context().getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(Device.context().getPackageName(), false);
        open();
        CheckBox timer = activity.findViewById(R.id.chbTimer);
        click(R.id.chbTimer);

        // Without the exemption the box stays unchecked, and a dialog with the timer permission
        // message appears instead.
        assertFalse(timer.isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.timerPermissionMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Granted in the system screen, the timer is on when the user comes back.
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // Returning from the settings screen runs onResume, which finds the exemption granted and
        // turns the timer on.
        controller.pause().resume();
        assertTrue(timer.isChecked());
        assertTrue(prefs().getBoolean("timerEnabled", false));
        // Turned off later, it stays off on the next return.
        click(R.id.chbTimer);
        controller.pause().resume();
        // After that grant has been used once, unchecking the box is not undone by a later resume.
        assertFalse(timer.isChecked());
    }

    @Test
    public void menuOpensStorePageSettingsAndAbout() {
        open();
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        // No app resolves the store link yet, so the menu shows the linkError toast instead of
        // starting anything.
        assertEquals(activity.getString(R.string.linkError), ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.storeLink)));
        Device.resolves(store);
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.itmSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.itmAbout);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinButtonPinsWidgetWhereLauncherCanElseExplains() {
        // Widgets are supported but pinning is not yet, so the screen explains the widget instead
        // of offering the button.
        shadowOf(Device.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.btnPinWidget).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtExplainWidget).getVisibility());

        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // With pinning supported the button shows, and the shadow records one WidgetProvider
        // widget after the click.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.txtExplainWidget).getVisibility());
        click(R.id.btnPinWidget);
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(activity, WidgetProvider.class)).length);
    }
}
