/*
 * Restarts the activity when the "lang" preference in "settings" has changed while another screen
 * had focus, on API levels below 33. onCreate records the value, and onWindowFocusChanged compares
 * it each time the window regains focus. The first focus event after creation is ignored. From API
 * 33 the value is not read and no restart happens.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public class LocaleRestartActivity extends Activity {
    private SharedPreferences preferences;
    private int savedLanguage;
    private boolean focusSeen = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("settings", MODE_PRIVATE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            savedLanguage = preferences.getInt("lang", -1);

        focusSeen = false;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Always skip the first focus event.
        if (focusSeen && hasFocus) {
            // The user made a language change on an API level below 33.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && savedLanguage != preferences.getInt("lang", -1)) {
                // recreate() was added in API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    ApiCompat.recreateActivity(this);
                else {
                    // Without recreate(), launch a fresh copy of this activity and close this one.
                    startActivity(new Intent(this, getClass()));
                    finish();
                }
            }
        }

        // Set after the check, so the first focus event never restarts; a recreated instance
        // starts with focusSeen false again.
        focusSeen = true;
    }
}
