/*
 * Lets the user pick the app language from a spinner. From Tiramisu on, the selection is read from
 * and written to the per-app locale through ApiCompat. Earlier systems store the position under
 * the "lang" preference and restart this activity, so that applySavedLanguage applies it in the
 * new onCreate.
 */
package com.norriren.audiomutelite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Settings Activity for changing preferences, for example app language
 */
public class SettingsActivity extends LocaleRestartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        AppUtils.applyAppTheme(this);
        AppUtils.applySavedLanguage(this, preferences, R.string.settings);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final Spinner langSpinner = findViewById(R.id.spnLang);

        int langSelection = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Lowercased so the matches below ignore the case of the stored tags.
            String languageTags = ApiCompat.getAppLanguageTags(this).toLowerCase();

            // Tags are matched by substring, with es checked before en. A tag list containing es
            // selects position 2, one containing en selects 1, and anything else selects 0.
            if(languageTags.contains("es")) {
                langSelection = 2;
            } else if(languageTags.contains("en")) {
                langSelection = 1;
            }

            langSpinner.setSelection(langSelection);

        } else {

            langSelection = 0;
            // The stored spinner position, or -1 when unset, in which case position 0 is kept.
            int language = preferences.getInt("lang", -1);

            if(language != -1)
                langSelection = language;

            langSpinner.setSelection(langSelection);
        }

        // The spinner also reports its initial selection. Comparing with this value keeps that
        // first call from saving anything or restarting the screen.
        final int initialSelection = langSelection;

        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if(initialSelection != pos) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ApiCompat.setAppLocale(SettingsActivity.this, pos);
                    } else {
                        editor.putInt("lang", pos);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                            ApiCompat.applyEditor(editor);
                        else
                            editor.commit();

                        // Restarts this screen so that applySavedLanguage, in the new onCreate,
                        // picks up the position just saved.
                        Intent settingsIntent = new Intent(SettingsActivity.this, SettingsActivity.class);
                        startActivity(settingsIntent);
                        finish();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // Links the label to the spinner for accessibility services. This is available from
            // Jelly Bean MR1 on.
            ApiCompat.setViewLabelFor(findViewById(R.id.txtLang), R.id.spnLang);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiCompat.disableActionBarFocusBlock(this);
            }
        }

    }
}
