package com.cyvenia.mintegrate.sdk.utils;

import android.app.Activity;

/**
 * {@link NetworkUtils} under the names the 002 handlers use: the activity is the context whose
 * network is checked.
 */
public class ActivityUtils extends NetworkUtils {

    /**
     * Both names only check for a connected network. The activity's own state is never looked at.
     */
    public static boolean isActivityActive(Activity activity) {
        return isNetworkAvailable(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isNetworkAvailable(activity);
    }

    public static String getDeviceIp(boolean useIPv4) {
        return getIpAddress(useIPv4);
    }
}
