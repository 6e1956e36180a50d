package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ValidationUtils {

    /**
     * Check if a string is a valid email
     * @param value The string value to validate.
     * @return              Email address validation results.
     */
    public static boolean isValidEmail(String value) {
        // Trims before matching, so surrounding spaces are accepted.
        return (( value != null && value.length() > 0 ) && (android.util.Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()));
    }

    /**
     * Check if AutoUpdateService is registered on Manifest
     * @param context The instance of a {@link android.app.Activity || android.app.Service || android.app.Fragment}
     * @return          Service existence results.
     */
    public static boolean isAutoUpdateServiceRegistered(Context context) {
        // True only when the manifest declares AutoUpdateService and it resolves for this package.
        Intent service = new Intent(context, AutoUpdateService.class);
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentServices(service, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAutoUpdateServiceInstalled(Context context) {
        return isAutoUpdateServiceRegistered(context);
    }
}
