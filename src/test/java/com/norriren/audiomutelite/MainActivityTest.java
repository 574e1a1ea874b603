package com.norriren.audiomutelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensMainScreenWithToggleEnabledWhileAStreamIsChosen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.btnMuteAll).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtErrorNoneChecked).getVisibility());
    }
}
