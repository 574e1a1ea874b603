package com.norriren.audiomutelite;

import android.annotation.TargetApi;
import android.content.res.Configuration;

class NightModeDetector {

    /**
     * The night bits of uiMode exist only from API 8, so callers check the level first.
     * UI_MODE_NIGHT_UNDEFINED counts as day.
     */
    @TargetApi(8)
    static boolean isNightMode(Configuration currentConfig){
        boolean nightMode = false;
        // Check for night mode
        switch (currentConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is on
                nightMode = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is off
                break;
        }
        return nightMode;
    }
}
