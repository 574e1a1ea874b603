/*
 * Builds MainActivity through its full start-up and lets the main looper run briefly. It then
 * prints the window title and one line for each visible view with an id. Last it prints any dialog
 * that is still showing, such as the about dialog that a start without "eula" opens.
 */
package com.norriren.audiomutelite;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start: opens MainActivity in Robolectric, the app's host here, as Android does, and prints
 * what the screen shows. Not a test (surefire's default includes skip it): mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        // create, start, resume and visible run in the order Android calls them, so the views
        // exist and are attached before printing.
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Lets the screen's first countdown tick run, as it would before anyone looks.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        System.out.println("Window: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // getLatestDialog gives null when no dialog was created in this run, hence the null check
        // before isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * A hidden view ends the walk for its whole subtree, so children of an invisible group are
     * never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without a positive id have no resource entry name to print, but their children are
        // still walked below.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            StringBuilder line = new StringBuilder("  " + view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView)
                line.append(" \"").append(((TextView) view).getText()).append('"');
            if (view instanceof Checkable)
                line.append(" checked=").append(((Checkable) view).isChecked());
            if (view instanceof ProgressBar)
                line.append(" progress=").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
            System.out.println(line.append(" enabled=").append(view.isEnabled()));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
