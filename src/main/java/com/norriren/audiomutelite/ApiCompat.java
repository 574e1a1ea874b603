/*
 * Wraps Android framework calls that exist only from a given API level, each marked with
 * @TargetApi so callers can guard it with a Build.VERSION.SDK_INT check and keep it off older
 * devices. MuteTimer calls applyEditor, setExactAlarm and setExactAllowWhileIdle only after such
 * checks, and LocaleRestartActivity calls recreateActivity only from API 11. The class holds no
 * state: each method forwards to the platform object passed in or fetched from the Context. Two
 * checks, isNotificationPolicyGranted and isIgnoringBatteryOptimizations, return true when no
 * settings screen exists to grant the permission from.
 */
package com.norriren.audiomutelite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.LocaleManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

class ApiCompat {
    /**
     * Rebuilds this activity in place; below API 11 LocaleRestartActivity instead starts a new
     * instance and finishes this one.
     */
    @TargetApi(11)
    static void recreateActivity (Activity a) {
        a.recreate();
    }

    /**
     * From API 19 plain set() may be batched and delivered late, so setExact is used to fire at
     * triggerAt.
     */
    @TargetApi(19)
    static void setExactAlarm (AlarmManager alarmManager, int type, long triggerAt, PendingIntent p) {
        alarmManager.setExact(type, triggerAt, p);
    }

    // 1 selects English, 2 selects Spanish, anything else follows the system locale.
    @TargetApi(33)
    static void setAppLocale (Context context, int language) {
        if (language == 1)
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("en"));
        else if (language == 2)
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("es"));
        else
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.getEmptyLocaleList());
    }

    @TargetApi(33)
    static String getAppLanguageTags (Context context) {
        // Returns comma-joined language tags, or an empty string after setAppLocale has cleared
        // the per-app locale to follow the system.
        return context.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
    }

    @TargetApi(9)
    static void applyEditor (SharedPreferences.Editor editor) {
        // Writes to disk asynchronously, unlike commit(), which blocks and returns a success flag.
        editor.apply();
    }

    @TargetApi(17)
    static void setConfigLocale (Configuration config, Locale locale) {
        // From API 33 the per-app locale is set through LocaleManager in setAppLocale, so the
        // Configuration is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return;
        config.setLocale(locale);
    }

    @TargetApi(11)
    static void showMenuItemAsAction (MenuItem item) {
        // The item appears in the action bar only when there is room, otherwise in the overflow
        // menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @TargetApi(17)
    static void setViewLabelFor (View view, int id) {
        // Marks this view as the accessibility label for the view with the given id.
        view.setLabelFor(id);
    }

    @TargetApi(23)
    static boolean isNotificationPolicyGranted (NotificationManager notificationManager, Context context) {
        // If no activity handles the Do Not Disturb access settings intent, the user has no screen
        // to grant access from, so access is reported as granted.
        if (new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).resolveActivity(context.getPackageManager()) == null)
            return true;
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    @TargetApi(5)
    static boolean hasAppWidgetFeature (Context context) {
        // False on devices without home screen widget support.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS);
    }

    @TargetApi(23)
    static boolean isIgnoringBatteryOptimizations (PowerManager powerManager, String packageName, Context context) {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // For example, "package:com.norriren.audiomutelite".
        intent.setData(Uri.parse("package:" + packageName));
        // Without a settings screen to request the exemption, treat it as granted.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            return true;
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    @TargetApi(11)
    static boolean hasVibrator (Vibrator vibrator) {
        // False on devices with no vibration hardware.
        return vibrator.hasVibrator();
    }

    // Stops the action bar views from blocking focus when in touch mode.
    @TargetApi(26)
    static void disableActionBarFocusBlock (Activity activity) {
        try {
            // getIdentifier returns 0 when the framework has no such id, and the checks below skip
            // that id; a null view or failed cast is caught below.
            final int actionBarContainerId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
            final int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
            if (actionBarContainerId != 0)
                ((ViewGroup) activity.findViewById(actionBarContainerId)).setTouchscreenBlocksFocus(false);
            if (actionBarId != 0)
                ((ViewGroup) activity.findViewById(actionBarId)).setTouchscreenBlocksFocus(false);
        } catch (Exception e) {
            // Failures are ignored so they don't crash the app.
        }
    }

    @TargetApi(23)
    static void setExactAllowWhileIdle (AlarmManager alarmManager, int type, long triggerAt, PendingIntent p) {
        // Unlike setExact, this alarm also fires while the device is in Doze idle mode.
        alarmManager.setExactAndAllowWhileIdle(type, triggerAt, p);
    }

    @TargetApi(26)
    static void requestPinWidget(Context context) {
        final AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
        // Does nothing if the service is missing or the launcher cannot pin widgets; the null
        // callbacks mean no result is reported back.
        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported())
            appWidgetManager.requestPinAppWidget(new ComponentName(context, WidgetProvider.class), null, null);
    }

    @TargetApi(26)
    static boolean isPinWidgetSupported(Context context) {
        final AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
        // Uses the same guard as requestPinWidget.
        return appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported();
    }
}
