package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Patterns;

import java.util.List;

/**
 * Helper class to validate User data - email
 *
 */
public class ValidationUtils {

    /**
     * Check if the given string is a valid email address.
     *
     * @param email
     * @return true if email-address is valid
     */
    public static boolean isValidEmail(String email) {
        boolean isValid = false;

        // Null or empty input returns false before the pattern is tried.
        if (email != null && email.length() > 0) {
            isValid = true;
        } else {
            return isValid;
        }

        email = email.trim();
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
        	isValid = false;
        }
        return isValid;
    }

    /**
     * Checks if the auto-update service is installed.
     *
     * @param context  Application context
     * @return true is service is installed else false
     */
    public static boolean isAutoUpdateServiceInstalled(Context context) {
        // This is true only if a service component for AutoUpdateService is declared in the
        // manifest.
        List<ResolveInfo> discoveredServices = context.getPackageManager().queryIntentServices(new Intent(context, AutoUpdateService.class), PackageManager.MATCH_DEFAULT_ONLY);
        return discoveredServices.size() > 0;
    }
}
