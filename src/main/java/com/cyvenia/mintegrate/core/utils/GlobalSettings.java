package com.cyvenia.mintegrate.core.utils;

import android.content.Context;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;

/**
 * Process-wide static settings. Values are lost when the process ends and are not synchronized
 * between threads.
 */
public class GlobalSettings {

    private static boolean debugMode = false;
    private static String merchantName;
    private static String serverUrl;

    public static boolean getDebugMode() {
        // Separate from SdkLogger's own flag; setting this does not enable SDK logging.
        return debugMode;
    }

    public static void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    public static String getMerchantName() {
        return merchantName;
    }

    public static void setServerUrl(String val) {
        serverUrl = val;
    }

    public static void setOfflineMode(boolean val) {
        offlineMode = val;
    }

    public static void setMerchantName(String val) {
        merchantName = val;
    }

    public static void setMaxChipRetries(int val) {
        maxChipRetries = val;
    }

    public static int getMaxChipRetries() {
        return maxChipRetries;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setTerminalId(String val) {
        terminalId = val;
    }

    public static void setAutoSubmit(boolean val) {
        autoSubmit = val;
    }


    public static String getTerminalId() {
        return terminalId;
    }

    public static void setApiKey(String val) {
        apiKey = val;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setClientId(String val) {
        clientId = val;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String val) {
        accessToken = val;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setSessionToken(String val) {
        sessionToken = val;
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setUserId(String val) {
        userId = val;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setAppVersion(String val) {
        appVersion = val;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setOperatorId(String val) {
        operatorId = val;
    }

    public static String getOperatorId() {
        return operatorId;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Kept for the process lifetime; passing an Activity would hold it in memory.
     */
    public static void setAppContext(Context context) { appContext = context; }

    public static String getDeviceSerial() {
        return deviceSerial;
    }

    public static void setDeviceSerial(String serial) {
        deviceSerial = serial;
    }

    public static String getMerchantCode() {
        return merchantCode;
    }

    public static void setMerchantCode(String val) {
        merchantCode = val;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static void setLanguageCode(String val) {
        languageCode = val;
    }

    public static String getCurrencyCode() {
        return currencyCode;
    }

    public static void setCurrencyCode(String val) {
        currencyCode = val;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setEnvironment(String val) {
        environment = val;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static boolean isAutoSubmit() {
        return autoSubmit;
    }

    public static ArrayList<UserSetting> getUserSettings() {
        return userSettings;
    }

    public static void setUserSettings(ArrayList<UserSetting> val) {
        userSettings = val;
    }

    public static String getTransactionReference() {
        return transactionReference;
    }

    public static void setTransactionReference(String transactionReference) {
        GlobalSettings.transactionReference = transactionReference;
    }

    private static String terminalId;
    private static String apiKey;
    private static String clientId;
    private static String accessToken;
    private static String sessionToken;
    private static String userId;
    private static String appVersion;
    private static String operatorId;
    private static Context appContext;
    private static String deviceSerial;
    private static String merchantCode;
    private static String languageCode;
    private static String currencyCode;
    private static String environment;
    private static boolean offlineMode;
    private static boolean autoSubmit;
    /**
     * Defaults to 0 until set; separate from the value SharedPreferencesUtil persists.
     */
    private static int maxChipRetries;
    private static String transactionReference;
    private static ArrayList<UserSetting> userSettings;

    public final static String ALLOW_FALLBACK_KEY = "allowFallback";

    public static UserSetting findUserSettingByProperty(String property) {
        // null when settings were never set; callers must handle a null result.
        if (userSettings == null) {
            return null;
        }
        if (userSettings != null && userSettings.size() != 0) {
            for (UserSetting setting : userSettings) {
                // Case-insensitive match; the first match wins when properties repeat. A setting
                // with a null property throws NullPointerException.
                if (setting.getProperty().equalsIgnoreCase(property)) {
                    return setting;
                }
            }
        } else {
            return null;
        }
        return null;
    }
}
