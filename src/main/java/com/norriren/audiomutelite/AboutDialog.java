/*
 * Shows an About dialog with a website button and version text, but only until the user accepts
 * it. showAboutDialog first checks a boolean in the "settings" preferences. Pressing OK stores
 * that flag as true, so every later call returns without showing anything. Closing the dialog any
 * other way leaves the flag false, so the dialog appears again on the next call.
 */
package com.norriren.audiomutelite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class AboutDialog {
    private final Context context;
    /**
     * Key of the accept flag in the "settings" preferences. False or absent means the dialog is
     * still shown.
     */
    private final String eulaKey = "eula";
    private final SharedPreferences preferences;

    AboutDialog(Context context) {
            this.context = context;
            preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    void showAboutDialog() {
        if (!preferences.getBoolean(eulaKey, false)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = inflater.inflate(R.layout.activity_about, null);
            Button b = view.findViewById(R.id.btnWebsite);
            final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ojanenSite)));
            // On API levels < 11, use the inverse of the text color as the dialog background
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                TextView txtWebsite = view.findViewById(R.id.txtWebsite);
                int txtColor = txtWebsite.getCurrentTextColor();
                // Each channel is flipped. For example, a white text color (255, 255, 255) gives a
                // black background (0, 0, 0).
                view.setBackgroundColor(Color.rgb(255 - Color.red(txtColor), 255 - Color.green(txtColor), 255 - Color.blue(txtColor)));
            }
            // Show the address as text if no app can open the link
            if (websiteIntent.resolveActivity(context.getPackageManager()) == null) {
                b.setVisibility(View.GONE);
                TextView t = view.findViewById(R.id.txtWebsite);
                t.setVisibility(View.VISIBLE);
            } else {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(websiteIntent);
                    }
                });
            }
            // The version string resource is formatted with the fixed text "1.2" as its argument.
            TextView t = view.findViewById(R.id.txtVersion);
            t.setText(context.getString(R.string.version, "1.2"));
            builder.setView(view);
            builder.setTitle(context.getString(R.string.about));
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // commit writes synchronously, so the flag is stored before any later
                    // showAboutDialog call reads it.
                    preferences.edit().putBoolean(eulaKey, true).commit();
                }
            });
            builder.show();
        }
    }
}
