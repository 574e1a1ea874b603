/*
 * Main control screen. VolumeController is loaded with the stored stream volumes and chosen
 * streams, these are shown in check boxes and seek bars, and each change is written straight back
 * to the "settings" preferences. The mute toggle calls applyMute and starts or cancels MuteTimer.
 * The timer length is entered in hours and stored in milliseconds. While the activity is started,
 * a ticker on the main Handler runs every 250 ms: it rereads timer settings, refreshes the toggle
 * and shows the countdown to the stored alarm time. Without notification policy access, onCreate
 * sets up almost nothing, and onStart, onResume and onWindowFocusChanged send the user to
 * PermissionActivity.
 */
package com.norriren.audiomutelite;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * MainActivity is the primary Activity, here the user can set the stream volumes, mute with a toggle,
 * activate Mute Timer and check the endTime of the Mute Timer
 */
public class MainActivity extends LocaleRestartActivity {

    /**
     * Lets anonymous listeners and dialogs reach the activity as a Context without writing
     * MainActivity.this.
     */
    private final Context context = this;
    private VolumeController volumeController;
    private MuteTimer timer;

    /**
     * A single editor shared by every listener. Each put is followed by saveSettings, so values
     * are written at once rather than batched.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Kept so onSaveInstanceState can tell whether the dialog is open, and so onDestroy can
     * dismiss it.
     */
    private AlertDialog permissionDialog;
    private SharedPreferences preferences;
    private PowerManager powerManager;
    /**
     * Starts true so the timer stays usable below M, where the exemption is never checked. From M
     * on, onCreate and onResume overwrite it.
     */
    private boolean ignoringBatteryOptimizations = true;
    /**
     * Set when the dialog sends the user to the battery settings. onResume then checks the timer
     * box once if the exemption came back granted.
     */
    private boolean ignoreBatteryRequested;

    private CheckBox mediaCheckBox;
    private CheckBox ringtoneCheckBox;
    private CheckBox alarmsCheckBox;
    private ToggleButton muteAllToggle;
    private Button cancelTimerButton;
    private EditText hoursEditText;
    private TextView countDownView;
    /**
     * Countdown text with hours, minutes and seconds all set to the noTime string. It is shown
     * whenever no alarm time lies in the future.
     */
    private String idleCountDownText;
    private CheckBox timerCheckBox;
    private CheckBox vibrateCheckBox;
    /**
     * Created on the main thread while the activity is built, so posted runnables run there and
     * may touch views.
     */
    private final Handler handler = new Handler();
    private final Runnable countDownTicker = new Runnable() {
        @Override
        public void run() {

            // Settings and mute state are reread on every tick, so changes made outside this
            // screen appear within a quarter second.
            timer.loadTimerSettings();
            updateMuteToggle();

            // -1 marks no pending timer. Any stored time that is not later than now shows the idle
            // text.
            long alarmTime = preferences.getLong("alarmTime", -1);
            long timeNow = System.currentTimeMillis();
            if(alarmTime > timeNow) {
                // Example: 5,025,000 ms left is 5025 s, giving seconds 5025 % 60 = 45, minutes 83
                // % 60 = 23 and hours 1 % 24 = 1. After padding these become "01", "23" and "45".
                long countDownMillis =  alarmTime - timeNow;
                String seconds = String.valueOf((countDownMillis / 1000)%60);
                String minutes = String.valueOf((countDownMillis / (1000*60))%60);
                String hours = String.valueOf((countDownMillis / (1000*60*60))%24);
                while (seconds.length() < 2) seconds = "0" + seconds;
                while (minutes.length() < 2) minutes = "0" + minutes;
                while (hours.length() < 2) hours = "0" + hours;
                countDownView.setText(getString(R.string.countDown, hours, minutes, seconds));
                // The length can't be edited while a countdown is running.
                hoursEditText.setEnabled(false);
            } else {
                countDownView.setText(idleCountDownText);
                // With no countdown, the length field is editable only while the timer is enabled.
                hoursEditText.setEnabled(timer.timerEnabled);
            }
            // Reposts itself each time. onStop removes it and onStart posts it again, so it runs
            // only while the activity is started.
            handler.postDelayed(countDownTicker, 250);
        }
    };

    /**
     * Displays the none checked error and disables the mute toggle if no stream is selected,
     * otherwise hides the error
     */
    private void updateNoneCheckedError() {
        TextView noneChecked = findViewById(R.id.txtErrorNoneChecked);
        if(volumeController.noStreamsSelected()) {
            noneChecked.setVisibility(View.VISIBLE);
            muteAllToggle.setEnabled(false);
        } else {
            // INVISIBLE rather than GONE keeps the error's space in the layout, so the views
            // around it don't shift when it appears.
            noneChecked.setVisibility(View.INVISIBLE);
            muteAllToggle.setEnabled(true);
        }
    }

    /**
     * Asks for the battery optimization exemption that the timer box needs here. OK opens the
     * system request screen for this package and sets ignoreBatteryRequested, so that onResume can
     * check the box on return.
     */
    private void showBatteryPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(context).setMessage(R.string.timerPermissionMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The request screen takes the target app as a package: URI in the
                            // intent data.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            ignoreBatteryRequested = true;
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                }).show();
    }

    /**
     * Writes pending editor changes. From Gingerbread on, ApiCompat.applyEditor is used; older
     * systems lack apply, so commit writes synchronously.
     */
    private void saveSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            ApiCompat.applyEditor(preferencesEditor);
        else
            preferencesEditor.commit();
    }

    /**
     * Maps VolumeController.getMuteState onto the toggle: checked for ALL_MUTED, unchecked with
     * the PartlyMuted label for PARTIALLY_MUTED, and unchecked for anything else.
     */
    private void updateMuteToggle() {

        switch (volumeController.getMuteState()) {
            case VolumeController.ALL_MUTED:
                muteAllToggle.setChecked(true);
                break;
            case VolumeController.PARTIALLY_MUTED:
                muteAllToggle.setChecked(false);
                // Set after setChecked, because ToggleButton.setChecked resets the text to its on
                // or off label. The next setChecked call, in any case, replaces this text again.
                muteAllToggle.setText(R.string.PartlyMuted);
                break;
            default:
                muteAllToggle.setChecked(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences and editor are needed before super.onCreate, because language and theme are
        // applied from them first.
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        AppUtils.applySavedLanguage(this, preferences, R.string.app_name);
        AppUtils.applyAppTheme(this);
        final boolean hasVibrator;

        // From Honeycomb on, the real hasVibrator check is used. Before that, a non-null vibrator
        // service is taken to mean a vibrator exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            hasVibrator = (vibe != null && ApiCompat.hasVibrator(vibe));

        } else {

            hasVibrator = getSystemService(Context.VIBRATOR_SERVICE) != null;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // UI components set-up
        cancelTimerButton = findViewById(R.id.bntCancelTimer);
        // Built before the access check. The ticker, started from onStart, calls it on every tick.
        timer = new MuteTimer(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Below M there is no exemption to ask about, so ignoringBatteryOptimizations keeps its
        // true default.
        if(powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ignoringBatteryOptimizations =
                    ApiCompat.isIgnoringBatteryOptimizations(powerManager, getPackageName(), this);
        }

        mediaCheckBox = findViewById(R.id.chbMedia);
        ringtoneCheckBox = findViewById(R.id.chbRingtone);
        alarmsCheckBox = findViewById(R.id.chbAlarms);
        vibrateCheckBox = findViewById(R.id.chbVibrate);

        // Hidden first; further down it is shown again when hasVibrator is true.
        if(!hasVibrator)
            vibrateCheckBox.setVisibility(View.GONE);


        SeekBar mediaSeekBar = findViewById(R.id.skbMedia);
        SeekBar ringtoneSeekBar = findViewById(R.id.skbRingtone);
        SeekBar notificationSeekBar = findViewById(R.id.skbNotifications);
        SeekBar alarmSeekBar = findViewById(R.id.skbAlarms);


        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeController = new VolumeController( this );

        // All the set-up below needs notification policy access. Without it, the views and timer
        // fields assigned here stay null, and onStart and onResume redirect before reaching them.
        if(volumeController.hasNotificationPolicyAccess()) {

            final AboutDialog about = new AboutDialog(this);
            about.showAboutDialog();

            // Each seek bar's range is the stream's maximum volume, so progress maps directly to a
            // volume index.
            mediaSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            ringtoneSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
            notificationSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            alarmSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));

            // Volume control
            volumeController.loadVolumes(preferences);

            // loadVolumes must run first, because these boxes and the seek bars below read the
            // fields it fills.
            mediaCheckBox.setChecked(volumeController.mediaChecked);
            ringtoneCheckBox.setChecked(volumeController.ringtoneChecked);
            alarmsCheckBox.setChecked(volumeController.alarmChecked);
            vibrateCheckBox.setChecked(volumeController.vibrateEnabled);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ApiCompat.setViewLabelFor(alarmsCheckBox, R.id.skbAlarms);
                ApiCompat.setViewLabelFor(mediaCheckBox, R.id.skbMedia);
            }
            // When isBelowPie is false, the alarm box and seek bar are disabled and hidden, and
            // the alarm listeners below are never attached.
            if(!AppUtils.isBelowPie) {
                alarmsCheckBox.setEnabled(false);
                alarmsCheckBox.setVisibility(View.GONE);
                alarmSeekBar.setEnabled(false);
                alarmSeekBar.setVisibility(View.GONE);
            }

            // Progress is set before the listener is attached, so loading the stored value doesn't
            // write it back.
            mediaSeekBar.setProgress(volumeController.mediaVolume);
            mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeController.mediaVolume = progress;
                    // Stored under "Media"; the other streams use "Ringtone", "Notification" and
                    // "Alarm".
                    preferencesEditor.putInt("Media", progress);
                    saveSettings();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            ringtoneSeekBar.setProgress(volumeController.ringtoneVolume);
            ringtoneSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeController.ringtoneVolume = progress;
                    preferencesEditor.putInt("Ringtone", progress);
                    saveSettings();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            notificationSeekBar.setProgress(volumeController.notificationVolume);
            notificationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeController.notificationVolume = progress;
                    preferencesEditor.putInt("Notification", progress);
                    saveSettings();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });


            if (AppUtils.isBelowPie) {
                alarmSeekBar.setProgress(volumeController.alarmVolume);

                alarmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        volumeController.alarmVolume = progress;
                        preferencesEditor.putInt("Alarm", progress);
                        saveSettings();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

            // Found here, after the access check. updateMuteToggle, called from the ticker and
            // onResume, needs it.
            muteAllToggle = findViewById(R.id.btnMuteAll);
            updateMuteToggle();

            timerCheckBox = findViewById(R.id.chbTimer);

            // The timer box's up-focus goes to whichever check box is visible: vibrate when a
            // vibrator exists, otherwise alarms below Pie, otherwise ringtone.
            if(hasVibrator) {
                vibrateCheckBox.setVisibility(View.VISIBLE);
                timerCheckBox.setNextFocusUpId(R.id.chbVibrate);
                vibrateCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        volumeController.vibrateEnabled = vibrateCheckBox.isChecked();

                        // The ringer mode is changed only when ringtone is selected and, from M
                        // on, policy access is granted.
                        if (ringtoneCheckBox.isChecked() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ApiCompat.isNotificationPolicyGranted((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), context))) {
                            // A normal ringer is left alone. A ringer that is already silenced is
                            // switched between silent and vibrate to match the new choice.
                            if (AudioManager.RINGER_MODE_NORMAL != audioManager.getRingerMode()) {
                                if (!volumeController.vibrateEnabled) {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } else {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                }
                            }
                        }

                        preferencesEditor.putBoolean("vibrate", volumeController.vibrateEnabled);
                        saveSettings();
                    }
                });
            } else if(AppUtils.isBelowPie) {
                timerCheckBox.setNextFocusUpId(R.id.chbAlarms);
            } else {
                timerCheckBox.setNextFocusUpId(R.id.chbRingtone);
            }

            muteAllToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Muting starts the timer with -1 and enables cancel only if the timer is
                    // enabled. Unmuting cancels the timer and reopens the length field when the
                    // timer is enabled.
                    volumeController.applyMute(((ToggleButton) v).isChecked(), false);
                    if (muteAllToggle.isChecked()) {
                        cancelTimerButton.setEnabled(timer.timerEnabled);
                        hoursEditText.setEnabled(false);
                        timer.startTimer(-1);
                    } else {
                        cancelTimerButton.setEnabled(false);
                        hoursEditText.setEnabled(timer.timerEnabled);
                        timer.cancelTimer();
                    }
                }
            });

            mediaCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    volumeController.mediaChecked = mediaCheckBox.isChecked();
                    updateMuteToggle();
                    preferencesEditor.putBoolean("MediaChecked", volumeController.mediaChecked);
                    saveSettings();
                    updateNoneCheckedError();
                }
            });

            ringtoneCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    volumeController.ringtoneChecked = ringtoneCheckBox.isChecked();
                    // One box covers both ringtone and notification streams, so both flags and
                    // both keys are written together.
                    volumeController.notificationChecked = ringtoneCheckBox.isChecked();
                    updateMuteToggle();
                    preferencesEditor.putBoolean("RingtoneChecked", volumeController.ringtoneChecked);
                    preferencesEditor.putBoolean("NotificationChecked", volumeController.notificationChecked);
                    saveSettings();
                    updateNoneCheckedError();
                }
            });

            if (AppUtils.isBelowPie) {
                alarmsCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        volumeController.alarmChecked = alarmsCheckBox.isChecked();
                        updateMuteToggle();
                        preferencesEditor.putBoolean("AlarmChecked", volumeController.alarmChecked);
                        saveSettings();
                        updateNoneCheckedError();
                    }
                });
            }

            // onSaveInstanceState sets this flag when the battery dialog was open, so the dialog
            // is shown again after recreation.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("permissionDialog", false))
                    showBatteryPermissionDialog();
            }

            updateNoneCheckedError();

            // Widget hints set-up
            boolean fromWidget;
            Intent intent = getIntent();
            if(intent != null) {
                fromWidget = intent.getBooleanExtra("fromWidget", false);
            } else {
                fromWidget = false;
            }

            // The hint is hidden when the screen was opened from the widget or when the device
            // lacks app widget support. fromWidget is then forced true, so the pin button is
            // hidden and the hint is not shown again below.
            if(fromWidget || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
                    && !ApiCompat.hasAppWidgetFeature(this))) {

                findViewById(R.id.txtExplainWidget).setVisibility(View.GONE);
                fromWidget = true;
            }

            // The pin button is offered only from O on, when pinning is supported and the screen
            // was not opened from the widget. Otherwise the button is hidden and the text hint is
            // shown instead.
            if(!fromWidget && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ApiCompat.isPinWidgetSupported(context)) {
                findViewById(R.id.btnPinWidget).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                            ApiCompat.requestPinWidget(context);
                    }
                });
            } else {
                findViewById(R.id.btnPinWidget).setVisibility(View.GONE);
                if(!fromWidget)
                    findViewById(R.id.txtExplainWidget).setVisibility(View.VISIBLE);
            }

            // Mute Timer set-up
            ignoreBatteryRequested = false;

            // Without the exemption, the stored timerEnabled is not loaded here and the box is
            // left unchanged.
            if(ignoringBatteryOptimizations) {
                timer.timerEnabled = preferences.getBoolean("timerEnabled", false);
                timerCheckBox.setChecked(timer.timerEnabled);
            }

            // The default of 7,200,000 ms is two hours.
            timer.timerLength = preferences.getLong("timerLength", 7200000L);
            hoursEditText = findViewById(R.id.entHours);
            countDownView = findViewById(R.id.txtCountDown);

            // The BigDecimal is built from a string so the conversion is exact. Example: 7,200,000
            // ms / 3,600,000 gives "2", and 1,800,000 ms gives "0.5". A quotient with no end, such
            // as 1,200,000 ms, is rounded to 16 digits: "0.3333333333333333".
            BigDecimal time = new BigDecimal(Long.toString(timer.timerLength));
            final BigDecimal hour = new BigDecimal("3600000"); // One hour in milliseconds
            String entHoursString = time.divide(hour, MathContext.DECIMAL64).toString();

            if(entHoursString.startsWith("0.")) {    // Removes the leading zero from the string
                entHoursString = entHoursString.replaceFirst("0\\.", ".");
            }

            hoursEditText.setText(entHoursString);


            long alarmTime = preferences.getLong("alarmTime", -1);
            long timeNow = System.currentTimeMillis();

            // Same rule as the ticker: while a countdown runs, cancel follows timerEnabled and the
            // length is locked.
            if(alarmTime > timeNow) {
                cancelTimerButton.setEnabled(timer.timerEnabled);
                hoursEditText.setEnabled(false);
            } else {
                cancelTimerButton.setEnabled(false);
                hoursEditText.setEnabled(timer.timerEnabled);
            }

            // Upper limit of the entered length, in hours.
            final BigDecimal maxHours = new BigDecimal("12");

            hoursEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                // The text is parsed on each change. A value above 0 and up to 12 hours is saved
                // in milliseconds; any other value sets an error. Example: "1.5" gives 1.5 ×
                // 3,600,000 = 5,400,000 ms. Text that fails to parse, such as "" or ".", throws
                // and is ignored, so the last saved length stays.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean validInput = true, higherThanZero = true;
                    try {
                        BigDecimal input = new BigDecimal(hoursEditText.getText().toString());
                        if(input.compareTo(BigDecimal.ZERO) <= 0 )
                            higherThanZero = false;
                        if(input.compareTo(maxHours) > 0)
                            validInput = false;

                        if (validInput && higherThanZero) {
                            input = input.multiply(hour);
                            // toBigInteger drops any fraction of a millisecond. For example,
                            // "0.0001" hours gives 360 ms.
                            timer.timerLength = Long.parseLong(input.toBigInteger().toString());
                            preferencesEditor.putLong("timerLength", timer.timerLength);
                            saveSettings();
                        } else if(!validInput) {
                            hoursEditText.setError(getString(R.string.timerToBig));
                        } else {
                            hoursEditText.setError(getString(R.string.timerToSmall));
                        }

                    } catch (Exception e) {
                    }
                }
            }
            );

            cancelTimerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    timer.cancelTimer();
                    cancelTimerButton.setEnabled(false);
                }
            });

            // Checking the box without the exemption shows the dialog and unchecks it. That
            // setChecked(false) runs this listener again with false, which stores timerEnabled
            // false, clears alarmTime and cancels the timer.
            timerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (!ignoringBatteryOptimizations && isChecked) {
                        showBatteryPermissionDialog();
                        buttonView.setChecked(false);
                    } else {

                        timer.timerEnabled = isChecked;
                        preferencesEditor.putBoolean("timerEnabled", timer.timerEnabled);
                        // Each change clears the stored alarm time, so the countdown returns to
                        // its idle text.
                        preferencesEditor.putLong("alarmTime", -1);
                        saveSettings();

                        if (!isChecked) {
                            timer.cancelTimer();
                            cancelTimerButton.setEnabled(false);
                        }

                        hoursEditText.setEnabled(timer.timerEnabled);
                    }
                }
            });

            // Built once here. The ticker first runs from onStart, after onCreate has returned.
            idleCountDownText = getString(R.string.countDown, getString(R.string.noTime), getString(R.string.noTime), getString(R.string.noTime));
            // End of Mute Timer set-up

            // Accessibility labels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                ApiCompat.setViewLabelFor(findViewById(R.id.txtHours), R.id.entHours);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ApiCompat.disableActionBarFocusBlock(this);
                }
            }
            // End of accessibility labels
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // From Honeycomb on, the buy item is shown in the action bar instead of the overflow menu.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ApiCompat.showMenuItemAsAction(menu.findItem(R.id.itmBuyFull));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itmBuyFull:
                AppUtils.openStorePage(this);
                return true;
            case R.id.itmSettings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            case R.id.itmAbout:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            default:
                // Unknown items go to the superclass, which returns false unless it handles them.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        // Policy access is checked again on every resume, because it can be revoked in system
        // settings while the app is away.
        super.onResume();
        // App secure navigation
        if(!volumeController.hasNotificationPolicyAccess()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {

            updateMuteToggle();

            // The exemption is reread in case the user just left the battery settings. If it is
            // missing, the box is unchecked. If it was granted after a request, the box is checked
            // once; its listener then stores timerEnabled true, which the next block reads back.
            if(powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ignoringBatteryOptimizations =
                        ApiCompat.isIgnoringBatteryOptimizations(powerManager, getPackageName(), this);

                if(!ignoringBatteryOptimizations)
                    timerCheckBox.setChecked(false);
                else if (ignoreBatteryRequested) {
                    timerCheckBox.setChecked(true);
                    ignoreBatteryRequested = false;
                }
            }
            // Reloads the timer state from preferences. Cancel is enabled only while a stored
            // alarm time is still in the future.
            if(ignoringBatteryOptimizations) {
                timer.timerEnabled = preferences.getBoolean("timerEnabled", false);
                long alarmTime = preferences.getLong("alarmTime", -1);
                long currentTime = System.currentTimeMillis();
                cancelTimerButton.setEnabled(alarmTime > currentTime);
                timerCheckBox.setChecked(timer.timerEnabled);
                hoursEditText.setEnabled(timer.timerEnabled);
            } else {
                timer.timerEnabled = false;
                cancelTimerButton.setEnabled(false);
                timerCheckBox.setChecked(false);
                hoursEditText.setEnabled(false);
            }

            // End of App secure navigation
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Read back in onCreate to reopen the dialog after recreation.
        if(permissionDialog != null && permissionDialog.isShowing())
            savedState.putBoolean("permissionDialog", true);
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity; onCreate reopens it after recreation.
        if(permissionDialog != null)
            permissionDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // App secure navigation
        if(!volumeController.hasNotificationPolicyAccess()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Starts the countdown ticker only when access is present, because the ticker uses
            // views that are set up only in that case.
            handler.postDelayed(countDownTicker, 250);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ticker while the activity isn't visible. onStart posts it again.
        handler.removeCallbacks(countDownTicker);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // App secure navigation
        if(!volumeController.hasNotificationPolicyAccess()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
