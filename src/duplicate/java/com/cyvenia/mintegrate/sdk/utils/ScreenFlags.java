/*
 * Turns the keep-screen-on flag of an activity's window on or off; each call undoes the other.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenFlags {

    public static void keepScreenOn(Activity activity) {
        // The display stays awake only while this window is visible.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void allowScreenOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
