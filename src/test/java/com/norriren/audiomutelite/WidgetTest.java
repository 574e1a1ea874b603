/*
 * Robolectric tests drive the home-screen widget end to end. Before each test a fresh widget is
 * created and the shared device state from Device (context, preferences, alarms, volumes) is
 * seeded. Taps are simulated on the widget's click area, and the main looper is drained so the
 * queued work runs. The effects are then read back as stream volumes, toasts, scheduled alarms and
 * started activities. The configuration tests build WidgetConfigActivity with this widget's id and
 * check its result, stored colour and error views; the last test drives the alert shown by
 * WidgetDialogActivity.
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
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Reassigned in every setup; widget(), configure() and the "color" preference key all depend
     * on it matching the widget just created.
     */
    private int widgetId;

    @Before
    public void widgetOnHomeScreen() {
        // All three volumes start at 5, which is the value the unmute and untouched-volume
        // assertions expect to find again.
        Device.volumes(5, 5, 5);
        // The launcher redraws the widget from the last views it was sent.
        shadowOf(AppWidgetManager.getInstance(context())).setAlwaysRecreateViewsDuringUpdate(true);
        widgetId = shadowOf(AppWidgetManager.getInstance(context())).createWidget(WidgetProvider.class, R.layout.layout_widget);
    }

    /**
     * The views are looked up anew on every call, never cached, so each check sees the latest
     * update sent to the widget rather than the views from before a tap.
     */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
    }

    private void tap() {
        widget().findViewById(R.id.loWidget).performClick();
        // Draining the looper lets the work queued by the click run before any assertion; without
        // it the volumes, toasts and alarms would still show the state from before the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedActivity() {
        // Reading the next started activity also removes it from the queue, so each test can check
        // it only once; null is kept so that "nothing started" compares cleanly.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void tapMutesChosenStreamsAndTapAgainUnmutes() {
        // With the timer enabled, muting is expected to schedule exactly one alarm, and unmuting
        // to clear it again.
        prefs().edit().putBoolean("timerEnabled", true).commit();
        assertEquals(View.VISIBLE, widget().findViewById(R.id.loBackground).getVisibility());

        tap();
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
        assertEquals(0, volume(AudioManager.STREAM_RING));
        assertEquals(context().getString(R.string.Muted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms().getScheduledAlarms().size());

        tap();
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
        assertEquals(5, volume(AudioManager.STREAM_RING));
        assertEquals(context().getString(R.string.UnMuted), ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void tapWithOneStreamGroupShowsNoToast() {
        // With media unchecked only the ring stream drops to 0 while music stays at 5, and no
        // toast is shown in that case.
        prefs().edit().putBoolean("MediaChecked", false).commit();
        tap();
        assertEquals(0, volume(AudioManager.STREAM_RING));
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void tapWithoutAccessOpensPermissionScreen() {
        // Without do-not-disturb access a tap opens PermissionActivity instead of muting, so music
        // keeps its volume of 5.
        Device.withoutDndAccess();
        tap();
        assertEquals(PermissionActivity.class.getName(), startedActivity());
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void tapWithNoStreamChosenOpensErrorDialog() {
        // With all three streams unchecked, a tap opens WidgetDialogActivity and changes no
        // volume.
        prefs().edit().putBoolean("MediaChecked", false).putBoolean("RingtoneChecked", false)
                .putBoolean("NotificationChecked", false).commit();
        tap();
        assertEquals(WidgetDialogActivity.class.getName(), startedActivity());
        assertEquals(5, volume(AudioManager.STREAM_MUSIC));
    }

    private ActivityController<WidgetConfigActivity> configure(boolean fromBroadcast) {
        Intent intent = new Intent(context(), WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("FromBroadcastReceiver", fromBroadcast);
        // setup() carries the activity through create, start and resume, so its views are already
        // laid out when the test reads them.
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup();
    }

    @Test
    public void setUpOkStoresColourAndReturnsOk() {
        WidgetConfigActivity activity = configure(false).get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
        activity.findViewById(R.id.btnOK).performClick();

        // The colour is stored under "color" plus the id; for a widget id of 1 the key is
        // "color1".
        assertTrue(prefs().contains("color" + widgetId));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
        // The redrawn widget still toggles.
        tap();
        assertEquals(0, volume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void setUpCancelReturnsCanceledAndButtonOpensMainScreen() {
        WidgetConfigActivity activity = configure(false).get();
        activity.findViewById(R.id.btnMainActivity).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with fromWidget set to true.
        assertTrue(main.getBooleanExtra("fromWidget", false));

        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Cancel stores no colour for this widget.
        assertTrue(!prefs().contains("color" + widgetId));
    }

    @Test
    public void setUpShowsErrorWhileNoStreamIsChosen() {
        prefs().edit().putBoolean("MediaChecked", false).putBoolean("RingtoneChecked", false)
                .putBoolean("NotificationChecked", false).commit();
        ActivityController<WidgetConfigActivity> controller = configure(true);
        WidgetConfigActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMainActivity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancel).getVisibility());

        // Back from the main screen with a stream chosen.
        prefs().edit().putBoolean("MediaChecked", true).commit();
        // A pause and resume makes the screen read the preferences again, so the error text and
        // the main-screen button hide once a stream is chosen.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnMainActivity).getVisibility());
    }

    @Test
    public void setUpWithoutWidgetIdFinishes() {
        // Without a widget id in the intent, the activity finishes at once with a canceled result.
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void errorDialogConfigureOpensMainScreenAndAnyCloseFinishes() {
        WidgetDialogActivity activity = Robolectric.buildActivity(WidgetDialogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.errorNoStreamsSelected), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(WidgetDialogActivity.class).setup().get();
        // Cancelling the dialog finishes the activity without starting any screen.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
