/*
 * Home-screen widget that toggles mute on tap. updateWidget gives each widget a broadcast
 * PendingIntent with a custom action aimed back at this provider. onReceive handles that action by
 * loading stream settings and, when needed, sending the user to the permission screen or the
 * no-streams dialog. Otherwise it mutes or unmutes all selected streams: muting starts the mute
 * timer and unmuting cancels it.
 */
package com.norriren.audiomutelite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Kept across broadcasts so a new tap cancels any toast still showing from the previous one.
     */
    private static Toast currentToast = null;

    static void updateWidget(Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
        // Construct the RemoteViews object
        // This click intent will start this provider once again on pressing the button
        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.setAction("com.norriren.MuteAudio.ClickWidgetAction");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent data takes part in PendingIntent matching while extras do not. Encoding the
        // intent as its own URI therefore keeps one distinct PendingIntent per widget id.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, clickIntent,
                PendingIntent.FLAG_MUTABLE);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.layout_widget);
        try {
            // If setting the icon fails, the error is ignored and the rest of the widget is still
            // built.
            views.setImageViewResource(R.id.imgWidgetIcon, R.mipmap.ic_toggle_mute);
        } catch (Exception e) {
        }
        views.setViewVisibility(R.id.loBackground, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.loWidget, pi);
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId, appWidgetManager);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as updates to onUpdate, before the
        // custom action is checked.
        super.onReceive(context, intent);
        // A missing id gives INVALID_APPWIDGET_ID.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String action = intent.getAction();
        Intent activityIntent;
        if (action != null && action.equals("com.norriren.MuteAudio.ClickWidgetAction")) {
            // Mute all, or unmute
            // Reset the widget's views before toggling, then give back its icon and click handler
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
                    new RemoteViews(context.getPackageName(), R.layout.layout_widget));
            updateWidget(context, appWidgetId, AppWidgetManager.getInstance(context));
            VolumeController volumeController = new VolumeController(context);
            // Makes a permission screen opened after a SecurityException receive "forWidget" as
            // true.
            volumeController.forWidget = true;
            volumeController.loadVolumes(context.getSharedPreferences("settings", Context.MODE_PRIVATE));
            // Uses the same grouping as applyMute, with ringtone and notification as one group.
            // alarmChecked is only loaded below API 28, so the alarm counts on the same versions
            // there. Example: media and ringtone selected gives 2.
            int streamsSelected = 0;
            if (volumeController.mediaChecked) {
                streamsSelected++;
            }
            if (volumeController.ringtoneChecked || volumeController.notificationChecked) {
                streamsSelected++;
            }
            if (volumeController.alarmChecked) {
                streamsSelected++;
            }
            if (!AppUtils.hasDndAccess(context)) {
                activityIntent = new Intent(context, PermissionActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            } else if (volumeController.noStreamsSelected()) {
                activityIntent = new Intent(context, WidgetDialogActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            } else {
                MuteTimer muteTimer = new MuteTimer(context);
                // A partly muted state counts as not muted, so the tap mutes everything.
                if (volumeController.getMuteState() == VolumeController.ALL_MUTED) {
                    if (volumeController.applyMute(false, true)) {
                        // We just unmuted
                        // Show a Toast if applicable
                        if (streamsSelected > 1) {
                            if (currentToast != null) {
                                currentToast.cancel();
                                currentToast = null;
                            }
                            currentToast = Toast.makeText(context, R.string.UnMuted, Toast.LENGTH_SHORT);
                            currentToast.show();
                        }
                        muteTimer.cancelTimer();
                    }
                } else {
                    if (volumeController.applyMute(true, true)) {
                        // With a single group, applyMute already shows the system volume UI, so
                        // the toast is only used for two or more groups.
                        if (streamsSelected > 1) {
                            if (currentToast != null) {
                                currentToast.cancel();
                                currentToast = null;
                            }
                            currentToast = Toast.makeText(context, R.string.Muted, Toast.LENGTH_SHORT);
                            currentToast.show();
                        }
                        // The timer only starts after a successful mute. A failed applyMute leaves
                        // the timer untouched.
                        muteTimer.loadTimerSettings();
                        muteTimer.startTimer(-1);
                    }
                }
            }
        }
    }
}
