/*
 * Shows an error dialog saying no streams are selected, with a button that opens MainActivity. The
 * activity only hosts the dialog, so closing the dialog in any way also finishes the activity.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class WidgetDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the dialog text comes from the saved language.
        AppUtils.applySavedLanguage(this, getSharedPreferences("settings", MODE_PRIVATE), R.string.app_name);
        super.onCreate(savedInstanceState);
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(R.string.errorNoStreamsSelected).
                setPositiveButton(R.string.configure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        Intent intent = new Intent(WidgetDialogActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).show();
        // The listeners are attached after show(). Cancelling also dismisses the dialog, so both
        // paths end in finish.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
}
