/*
 * Saves, mutes and restores the media, ringtone, notification and alarm streams through
 * AudioManager. loadVolumes must run first: it fills the saved volumes, the vibrate flag and the
 * per-stream checked flags from the "settings" preferences, and the mute and unmute methods write
 * those fields back to the streams. Ringtone and notification are treated as one group, and the
 * alarm stream is only touched below API 28. A SecurityException while changing volumes or ringer
 * mode opens the permission screen and makes the method report failure.
 */
package com.norriren.audiomutelite;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

class VolumeController {
    /**
     * Volumes restored on unmute, in each stream's own scale from 0 to getStreamMaxVolume. Filled
     * by loadVolumes.
     */
    int mediaVolume;
    int ringtoneVolume;
    int notificationVolume;
    /**
     * Only loaded below API 28, so on later versions it stays 0.
     */
    int alarmVolume;
    boolean vibrateEnabled;
    /**
     * Which streams the mute and unmute calls act on. loadVolumes overwrites them from
     * preferences.
     */
    boolean mediaChecked = true;
    boolean ringtoneChecked = true;
    boolean notificationChecked = true;
    boolean alarmChecked = false;
    /**
     * Decides whether the ringer mode is switched along with the ringtone and notification
     * volumes.
     */
    private final boolean hasVibrator;
    private final AudioManager am;
    /**
     * Sent as the "forWidget" extra when the permission screen is opened.
     */
    boolean forWidget = false;
    private final Context context;

    VolumeController(Context context){
        this.context = context;
        // API 11 and above can ask the vibrator itself. Older versions only test whether the
        // service exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            hasVibrator = vibrator != null && ApiCompat.hasVibrator(vibrator);
        } else {
            hasVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) != null;
        }
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void showPermissionScreen(){
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("forWidget", forWidget);
        context.startActivity(intent);
    }

    /**
     * On the first call, the current volumes become the saved ones and "defaultsSet" is stored, so
     * later calls only read preferences. A stream that is at 0 is saved as a fraction of its
     * maximum instead, so an unmute never restores silence. The checked flags are read on every
     * call.
     */
    void loadVolumes(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // The phone may be muted initially when this method is called for the first time
        // 50% media volume, 80% ringtone volume if the above is true
        int defaultVolumeMedia = (int) Math.floor(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f);
        int defaultVolumeRingtone = (int) Math.floor(am.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.8f);
        int defaultVolumeNotification = (int) Math.floor(am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * 0.8f);
        int defaultVolumeAlarm = (int) Math.floor(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8f);
        // The first time this method is called
        if (!sharedPrefs.getBoolean("defaultsSet", false)) {
            int curMedia = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (curMedia != 0) {
                prefsEditor.putInt("Media", curMedia);
                mediaVolume = curMedia;
            } else {
                // If the phone is muted
                prefsEditor.putInt("Media", defaultVolumeMedia);
                mediaVolume = defaultVolumeMedia;
            }
            int curRingtone = am.getStreamVolume(AudioManager.STREAM_RING);
            if (curRingtone != 0) {
                prefsEditor.putInt("Ringtone", curRingtone);
                ringtoneVolume = curRingtone;
            } else {
                prefsEditor.putInt("Ringtone", defaultVolumeRingtone);
                ringtoneVolume = defaultVolumeRingtone;
            }
            int curNotification = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            if (curNotification != 0) {
                prefsEditor.putInt("Notification", curNotification);
                notificationVolume = curNotification;
            } else {
                prefsEditor.putInt("Notification", defaultVolumeNotification);
                notificationVolume = defaultVolumeNotification;
            }
            // On API 28 and later the alarm volume is neither read nor saved.
            if (AppUtils.isBelowPie) {
                int curAlarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
                if (curAlarm != 0) {
                    prefsEditor.putInt("Alarm", curAlarm);
                    alarmVolume = curAlarm;
                } else {
                    prefsEditor.putInt("Alarm", defaultVolumeAlarm);
                    alarmVolume = defaultVolumeAlarm;
                }
            }
            // No defaults will ever need to be saved again
            prefsEditor.putBoolean("defaultsSet", true);
            // If the phone starts in silent mode, later mutes use silent mode. Any other ringer
            // mode means mutes switch to vibrate.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                vibrateEnabled = false;
                prefsEditor.putBoolean("vibrate", false);
            } else {
                vibrateEnabled = true;
                prefsEditor.putBoolean("vibrate", true);
            }
            // Only use apply() for APIs >= 9
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                ApiCompat.applyEditor(prefsEditor);
            } else {
                prefsEditor.commit();
            }
        } else {
            // If this method has been called before
            mediaVolume = sharedPrefs.getInt("Media", defaultVolumeMedia);
            ringtoneVolume = sharedPrefs.getInt("Ringtone", defaultVolumeRingtone);
            notificationVolume = sharedPrefs.getInt("Notification", defaultVolumeNotification);
            if (AppUtils.isBelowPie) {
                alarmVolume = sharedPrefs.getInt("Alarm", defaultVolumeAlarm);
            }
            // If the user wants vibrate to be enabled
            vibrateEnabled = sharedPrefs.getBoolean("vibrate", true);
        }
        mediaChecked = sharedPrefs.getBoolean("MediaChecked", true);
        ringtoneChecked = sharedPrefs.getBoolean("RingtoneChecked", true);
        notificationChecked = sharedPrefs.getBoolean("NotificationChecked", true);
        // On API 28 and later, alarmChecked keeps its current value, which is false on a new
        // instance. The alarm then drops out of every count and every mute.
        if (AppUtils.isBelowPie) {
            alarmChecked = sharedPrefs.getBoolean("AlarmChecked", false);
        }
    }

    /**
     * Ringer mode is only changed when this returns true. It returns true when there is no
     * notification manager, below API 23, or when access is granted.
     */
    boolean hasNotificationPolicyAccess() {
        NotificationManager ntfmMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return ntfmMgr == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ApiCompat.isNotificationPolicyGranted(ntfmMgr, context);
    }

    /**
     * Toggles media only. If doNotMute is true or media is already silent, it restores the saved
     * volume and returns false. Otherwise it sets media to 0 and returns true.
     */
    boolean setMediaMuted(boolean doNotMute) {
        boolean mediaMuted;
        if (doNotMute || am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            mediaMuted = false;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, AudioManager.FLAG_SHOW_UI);
        } else {
            mediaMuted = true;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        }
        return mediaMuted;
    }

    /**
     * Returns false only when a SecurityException opens the permission screen. Any volume changes
     * made before the exception stay applied.
     */
    boolean applyMute(boolean mute, boolean showUI) {
        // Ringtone and notification count as a single group. Example: media and notification
        // checked gives 2, so FLAG_PLAY_SOUND is used even when showUI is true.
        int numStreams = 0;
        if (mediaChecked) {
            numStreams++;
        }
        if (ringtoneChecked || notificationChecked) {
            numStreams++;
        }
        if (alarmChecked && AppUtils.isBelowPie) {
            numStreams++;
        }
        // Show the volume UI only when exactly one stream group is affected
        int flagsValue = (showUI && numStreams == 1) ? AudioManager.FLAG_SHOW_UI : AudioManager.FLAG_PLAY_SOUND;
        boolean success = true;
        try {
            // If mute is false, we turn back on from muted; if mute is true, we mute
            if (!mute) {
                // Unmuting
                if (mediaChecked) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, flagsValue);
                }
                if (ringtoneChecked) {
                    am.setStreamVolume(AudioManager.STREAM_RING, ringtoneVolume, flagsValue);
                }
                if (notificationChecked) {
                    // Set volume to its saved value
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolume, flagsValue);
                }
                if (alarmChecked && AppUtils.isBelowPie) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, flagsValue);
                }
                // The ringer is only switched when a ringtone or notification stream is selected
                // and the device has a vibrator.
                if (hasVibrator && (ringtoneChecked || notificationChecked)) {
                    if (hasNotificationPolicyAccess()) {
                        // Turn the ringer back on
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            } else {
                // Muting
                if (mediaChecked) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, flagsValue);
                }
                if (ringtoneChecked) {
                    am.setStreamVolume(AudioManager.STREAM_RING, 0, flagsValue);
                }
                if (notificationChecked) {
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, flagsValue);
                }
                if (alarmChecked && AppUtils.isBelowPie) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, 0, flagsValue);
                }
                // Muting picks vibrate or silent mode from vibrateEnabled, as set by loadVolumes.
                if (hasVibrator && (ringtoneChecked || notificationChecked)) {
                    if (hasNotificationPolicyAccess()) {
                        if (!vibrateEnabled) {
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } else {
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        }
                    }
                }
            }
        } catch (SecurityException securityException) {
            showPermissionScreen();
            success = false;
        }
        return success;
    }

    static final int ALL_MUTED = 0;
    static final int PARTIALLY_MUTED = 1;
    static final int NONE_MUTED = 2;

    // Returns ALL_MUTED when none of the selected streams is audible
    int getMuteState() {
        // Checks media, alarm, notification and ringtone in that order. The first checked stream
        // gives NONE_MUTED if audible. An audible stream after only silent ones gives
        // PARTIALLY_MUTED, and so does a silent stream after an audible one. Example: media at 5,
        // notification at 3, ringtone at 0 gives NONE_MUTED, stays there, then ends as
        // PARTIALLY_MUTED. With no stream checked, the result stays ALL_MUTED.
        int state = ALL_MUTED;
        // Determine if we're in full mute, no mute, or partial mute
        if (mediaChecked && am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            state = NONE_MUTED;
        }
        if (alarmChecked && AppUtils.isBelowPie) {
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) > 0) {
                if (state == ALL_MUTED && mediaChecked) {
                    state = PARTIALLY_MUTED;
                } else if (!mediaChecked) {
                    state = NONE_MUTED;
                }
            } else if (state == NONE_MUTED) {
                state = PARTIALLY_MUTED;
            }
        }
        if (notificationChecked) {
            if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
                if (state == ALL_MUTED && (mediaChecked || alarmChecked)) {
                    state = PARTIALLY_MUTED;
                } else if (!mediaChecked && !alarmChecked) {
                    state = NONE_MUTED;
                }
            } else if (state == NONE_MUTED) {
                state = PARTIALLY_MUTED;
            }
        }
        if (ringtoneChecked) {
            if (am.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                if (state == ALL_MUTED && (mediaChecked || alarmChecked || notificationChecked)) {
                    state = PARTIALLY_MUTED;
                } else if (!mediaChecked && !alarmChecked && !notificationChecked) {
                    state = NONE_MUTED;
                }
            } else if (state == NONE_MUTED) {
                state = PARTIALLY_MUTED;
            }
        }
        return state;
    }

    /**
     * @return true if muted, false if not muted
     */
    boolean setRingtoneMuted(boolean doNotMute) {
        // Ringtone and notification are switched together, but only the ringtone volume decides
        // the toggle. doNotMute or a silent ringtone restores both and sets normal ringer mode.
        boolean muted = false;
        try {
            if (doNotMute || am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                // on
                am.setStreamVolume(AudioManager.STREAM_RING, ringtoneVolume, AudioManager.FLAG_SHOW_UI);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolume, AudioManager.FLAG_SHOW_UI);
                if (hasVibrator) {
                    if (hasNotificationPolicyAccess()) {
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            } else {
                // off
                muted = true;
                am.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, AudioManager.FLAG_SHOW_UI);
                if (hasVibrator) {
                    if (hasNotificationPolicyAccess()) {
                        if (!vibrateEnabled) {
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } else {
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        }
                    }
                }
            }
        } catch (SecurityException securityException) {
            // After a failure the method reports not muted.
            showPermissionScreen();
            muted = false;
        }
        return muted;
    }

    /**
     * True when no stream is selected. Callers then show an error instead of muting.
     */
    boolean noStreamsSelected() {
        return !mediaChecked && !ringtoneChecked && !notificationChecked && !alarmChecked;
    }

    /**
     * Below API 28 it toggles the alarm the way setMediaMuted toggles media. On later versions
     * nothing changes and it returns false.
     */
    boolean setAlarmMuted(boolean doNotMute) {
        boolean muted = false;
        try {
            if (AppUtils.isBelowPie) {
                if (doNotMute || am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                    // on
                    am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, AudioManager.FLAG_SHOW_UI);
                } else {
                    // off
                    muted = true;
                    am.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_SHOW_UI);
                }
            }
        } catch (SecurityException securityException) {
            showPermissionScreen();
            muted = false;
        }
        return muted;
    }
}
