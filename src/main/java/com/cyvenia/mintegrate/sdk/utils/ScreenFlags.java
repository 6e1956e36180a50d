/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on an activity's window, so the display stays lit while that
 * window shows.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenFlags {

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public static void allowScreenOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
