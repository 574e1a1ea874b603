/*
 * Shared helpers for the activities: applying a language chosen in the "settings" preferences,
 * picking the light or dark theme, opening the store link and checking Do Not Disturb access.
 * Language and theme changes have to happen before an activity builds its views, so callers run
 * them ahead of super.onCreate. Both language methods do nothing on API 33 and above.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Locale;

class AppUtils {
    /**
     * Evaluated once when the class loads. Other classes use it to leave the alarm stream out on
     * API 28 and later.
     */
    final static boolean isBelowPie = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;

    /**
     * A titleRes of -1 leaves the activity title alone. Any other value is set again after the
     * locale switch, so the title is loaded from the new resources.
     */
    static void applySavedLanguage(Activity a, SharedPreferences prefs, int titleRes) {
        // The saved language is only applied below API 33 (Android 13)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Values are 2 for Spanish, 1 for English and 0 for the system language. Any other
            // value, -1 included, changes nothing. After 0 is applied it is rewritten as -1, so
            // later calls make no locale change.
            int newLang = prefs.getInt("lang", -1);
            if (newLang == 2) {
                // lang = Spanish
                setLocale(a, "es");
                if (titleRes != -1) {
                    a.setTitle(titleRes);
                }
            } else if (newLang == 1) {
                // lang = English
                setLocale(a, "en");
                if (titleRes != -1) {
                    a.setTitle(titleRes);
                }
            } else if (newLang == 0) {
                // System language
                setLocale(a, "");
                if (titleRes != -1) {
                    a.setTitle(titleRes);
                }
                // Store the system language setting as -1
                prefs.edit().putInt("lang", -1).commit();
            }
        }
    }

    /**
     * An empty code means the language of Locale.getDefault(). The configuration is only rewritten
     * when its language differs: a current "en" with a requested "es" triggers an update, while
     * "es" to "es" does nothing.
     */
    static void setLocale(Activity a, String ISO6391_code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Look at the system language and save it
            String initLang = Locale.getDefault().getLanguage();
            final Resources res = a.getResources();
            final Configuration conf = res.getConfiguration();
            // Only update when the requested language differs from the current one
            if ((!ISO6391_code.equals("") && !conf.locale.getLanguage().equals(ISO6391_code)) ||
                    (ISO6391_code.equals("") && !conf.locale.getLanguage().equals(initLang))) {
                // An empty code means the system language
                Locale loc = ISO6391_code.equals("") ? new Locale(initLang) : new Locale(ISO6391_code);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ApiCompat.setConfigLocale(conf, loc);
                } else {
                    conf.locale = loc;
                }
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }
    }

    static void openStorePage(Context context) {
        final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.storeLink)));
        // If no app can handle the link, a short error toast is shown instead of starting an
        // activity.
        if (websiteIntent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, context.getString(R.string.linkError), Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(websiteIntent);
        }
    }

    /**
     * Returns true in dark mode, where the activity keeps its current theme. Otherwise it sets
     * AppThemeLight and returns false. Below API 8 the light theme is always used. Must run before
     * the activity inflates its views.
     */
    static boolean applyAppTheme(Activity activity) {
        boolean darkMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (NightModeDetector.isNightMode(activity.getResources().getConfiguration())) {
                // Dark mode
                darkMode = true;
            } else {
                // Light mode
                activity.setTheme(R.style.AppThemeLight);
            }
        } else {
            // Light mode
            activity.setTheme(R.style.AppThemeLight);
        }
        return darkMode;
    }

    static boolean hasDndAccess(Context context) {
        NotificationManager ntfmMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts as granted when there is no notification manager or below API 23. There, no such
        // check is made.
        return ntfmMgr == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ApiCompat.isNotificationPolicyGranted(ntfmMgr, context);
    }
}
