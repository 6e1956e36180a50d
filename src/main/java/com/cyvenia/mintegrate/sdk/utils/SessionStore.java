package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;

/**
 * Process-wide session state held in static fields; every value stays null, false or empty until a
 * setter is called, and nothing here synchronises access between threads.
 */
public class SessionStore {

    /**
     * Read by the request classes: when true they set mockMode before building their rest adapter.
     */
    private static boolean initialized = false;

    private static String merchantId;

    private static String terminalId;

    private static String deviceSerial;

    private static String apiKey;

    private static String sessionToken;

    private static String appVersion;

    /**
     * Holding a Context statically keeps it alive for the life of the process, so an application
     * context keeps this from pinning an activity.
     */
    private static Context appContext;

    private static String baseUrl;

    private static String userName;

    private static String authToken;

    private static String deviceModel;

    /**
     * Property names meant for lookup through findUserSetting.
     */
    public static final String ALLOW_FALLBACK = "allowFallback";

    public static final String SUPPORT_AMEX_EMV = "supportAmexEmv";
    private static boolean sandboxMode;
    private static String countryCode;
    private static boolean autoUpdate;
    private static String deviceType;
    /**
     * The list is stored and returned as given, so callers share and can change the same instance.
     */
    private static ArrayList<UserSetting> userSettings;
    private static String lastError;

    public static boolean getInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static String getMerchantId() {
        return merchantId;
    }

    public static void setMerchantId(String value) {
        merchantId = value;
    }

    public static void setTerminalId(String value) {
        terminalId = value;
    }

    public static String getTerminalId() {
        return terminalId;
    }

    public static void setDeviceSerial(String value) {
        deviceSerial = value;
    }

    public static String getDeviceSerial() {
        return deviceSerial;
    }

    public static void setApiKey(String value) {
        apiKey = value;
    }

    public static void setSessionToken(String value) {
        sessionToken = value;
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context value) {
        appContext = value;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String value) {
        baseUrl = value;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String value) {
        userName = value;
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static void setAuthToken(String value) {
        authToken = value;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static void setDeviceModel(String value) {
        deviceModel = value;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static void setCountryCode(String inCountryCode) {
        countryCode = inCountryCode;
    }

    public static boolean isSandboxMode() {
        return sandboxMode;
    }

    public static void setSandboxMode(boolean inSandboxMode) {
        sandboxMode = inSandboxMode;
    }

    public static boolean isAutoUpdate() {
        return autoUpdate;
    }

    public static void setAutoUpdate(boolean value) {
        autoUpdate = value;
    }

    public static ArrayList<UserSetting> getUserSettings() {
        return userSettings;
    }

    public static void setUserSettings(ArrayList<UserSetting> value) {
        userSettings = value;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static void setDeviceType(String value) {
        deviceType = value;
    }

    /**
     * Returns the first setting whose property matches ignoring case; null when no list is set,
     * the list is empty or nothing matches.
     */
    public static UserSetting findUserSetting(String property) {
        if (userSettings == null)
            return null;
        if (userSettings == null || userSettings.size() == 0) {
            return null;
        } else {
            for (UserSetting us : userSettings) {
                // A setting with a null property throws here; a null argument simply never
                // matches.
                if (us.getProperty().equalsIgnoreCase(property)) {
                    return us;
                }
            }
        }

        return null;
    }

    /**
     * Get last mErrorMessage in session
     * @return  Latest error message
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * Set last mErrorMessage in session
     * @param value
     */
    public static void setLastError(String value) {
        lastError = value;
    }
}
