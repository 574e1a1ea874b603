/*
 * Gate screen shown while the app lacks notification policy access. Its button opens the system
 * access settings, and once access is granted the user is sent on to MainActivity with CLEAR_TOP.
 * Below Q that hand-off is made in onResume; from Q on, onTopResumedActivityChanged makes it.
 * Launches flagged forWidget never make the hand-off.
 */
package com.norriren.audiomutelite;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * PermissionActivity is shown if Audio Mute Lite is missing DND permission needed to mute audio
 */
public class PermissionActivity extends LocaleRestartActivity {
    private VolumeController audioSettings;
    private boolean forWidget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppUtils.applySavedLanguage(this, getSharedPreferences("settings", MODE_PRIVATE), R.string.app_name);
        AppUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // Taken from the launching intent. When true, neither callback starts MainActivity.
        forWidget = getIntent().getBooleanExtra("forWidget", false);
        // With access already granted, no button listener or about dialog is set up, and the
        // resume callbacks move straight on.
        audioSettings = new VolumeController(this);

        // app secure navigation
        if(!audioSettings.hasNotificationPolicyAccess()) {

            // Permission request
            Button permButton = findViewById(R.id.btnGrantPermission);
            permButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
            });
            // End of Permission request

            final AboutDialog about = new AboutDialog(this);
            about.showAboutDialog();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiCompat.disableActionBarFocusBlock(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // app secure navigation
        // From Q on, onTopResumedActivityChanged(true) follows onResume and starts MainActivity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && audioSettings.hasNotificationPolicyAccess() && !forWidget) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes activities above an existing MainActivity in the task, so the
            // hand-off doesn't stack a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumed) {
        super.onTopResumedActivityChanged(isTopResumed);

        // app secure navigation
        if(isTopResumed && audioSettings.hasNotificationPolicyAccess() && !forWidget) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
