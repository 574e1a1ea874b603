/*
 * Shows the about screen. The saved language and theme are applied before the layout is inflated.
 * The website button opens the site through a view intent, or gives way to a plain text view when
 * nothing can handle that intent. The version line is filled in last, from a fixed "1.2" argument.
 */
package com.norriren.audiomutelite;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * AboutActivity shows the app version and a link to the website
 */
public class AboutActivity extends LocaleRestartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Language and theme are set before super.onCreate and setContentView, so the layout is
        // inflated with them already in place.
        AppUtils.applySavedLanguage(this, getSharedPreferences("settings", MODE_PRIVATE), R.string.about);
        AppUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Website button, replaced by plain text if no app can open it
        Button website = findViewById(R.id.btnWebsite);
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenSite)));
        // resolveActivity returns null when no installed activity accepts the intent. Calling
        // startActivity then would throw ActivityNotFoundException, so the text view is shown
        // instead.
        if (i.resolveActivity(getPackageManager()) == null) {
            website.setVisibility(View.GONE);
            findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        } else {
            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(i);
                }
            });
        }

        // Sets the version text
        TextView versionText = findViewById(R.id.txtVersion);
        versionText.setText(getString(R.string.version, "1.2"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.disableActionBarFocusBlock(this);
        }
    }
}
