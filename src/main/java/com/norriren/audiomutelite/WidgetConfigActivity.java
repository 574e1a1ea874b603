/*
 * Configuration screen for a widget, opened when the widget is placed or from a widget broadcast.
 * It applies language and theme, reads the widget id from the launch intent and sets
 * RESULT_CANCELED first, so leaving without OK cancels placement. OK stores a per-widget color,
 * redraws the widget and returns RESULT_OK with the id. Each resume reloads the stream selections
 * and shows an error when none is selected.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WidgetConfigActivity extends Activity {

    private Button mainActivityButton;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Field initializers run once the Activity object exists, so this holds the activity itself.
     */
    private final Context context = this;
    private int appWidgetId;
    /**
     * Stored under "color" plus the widget id. No code shown here changes it from 0.
     */
    private int color = 0;
    private VolumeController volumeController;
    // When launched from AppWidgetProvider, the Activity needs to behave differently on certain occasions
    private boolean fromBroadcast = false;

    private void saveAndFinish() {
        // Example: widget id 42 writes the key "color42".
        prefsEditor.putInt("color" + appWidgetId, color);
        prefsEditor.commit();
        // Update the widget one last time
        WidgetProvider.updateWidget(context, appWidgetId, AppWidgetManager.getInstance(context));
        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget host reads EXTRA_APPWIDGET_ID from this result to accept the widget.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = context.getSharedPreferences("settings", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Both run before super.onCreate and setContentView, so the layout inflates with the
        // chosen locale and theme.
        AppUtils.applySavedLanguage(this, prefs, R.string.widgetConfig);
        AppUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        Intent intent = getIntent();
        if (intent != null) {
            fromBroadcast = intent.getBooleanExtra("FromBroadcastReceiver", false);
        }
        // Set before anything can finish the activity, so back or an early exit cancels widget
        // placement.
        setResult(RESULT_CANCELED);
        // Get the ID of the calling widget
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // INVALID_APPWIDGET_ID is 0, the same as the field's default, so an intent with no
            // extras also leads to finish.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        Button b = findViewById(R.id.btnOK);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        b = findViewById(R.id.btnCancel);
        // From a broadcast the cancel button is hidden, leaving OK as the only way back.
        if (!fromBroadcast) {
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            b.setVisibility(View.GONE);
        }
        mainActivityButton = findViewById(R.id.btnMainActivity);
        mainActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WidgetConfigActivity.this, MainActivity.class);
                intent.putExtra("fromWidget", true);
                startActivity(intent);
            }
        });
        if (fromBroadcast) {
            // For broadcast launches, the main-screen button stays hidden unless onResume finds no
            // stream selected.
            mainActivityButton.setVisibility(View.GONE);
        }
        volumeController = new VolumeController(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.requestPinWidget(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so selections changed on the main screen show up here.
        volumeController.loadVolumes(prefs);
        TextView error = findViewById(R.id.txtErrorNoneChecked);
        if (volumeController.noStreamsSelected()) {
            error.setVisibility(View.VISIBLE);
            if (fromBroadcast) {
                mainActivityButton.setVisibility(View.VISIBLE);
            }
        } else {
            // INVISIBLE keeps the error's space in the layout, unlike GONE.
            error.setVisibility(View.INVISIBLE);
            if (fromBroadcast) {
                mainActivityButton.setVisibility(View.GONE);
            }
        }
    }
}
