/*
 * Holds process-wide SDK configuration in static fields: server URLs, terminal and client
 * identifiers, session and auth tokens, device details, an app Context and a list of user
 * settings. Values are written through the static setters and read back through the getters from
 * anywhere in the process. Nothing here is persisted, so each value keeps its Java default until
 * its setter has run. findUserSettingByProperty searches the list stored by setUserSettings, so
 * that setter must be called first for any lookup to find an entry.
 */
package com.cyvenia.mintegrate.core.utils;

import android.content.Context;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;

public class GlobalSettings {

    /**
     * Defaults to false, and only setDebugMode changes it.
     */
    private static boolean debugMode = false;
    private static String paymentServerUrl;
    private static String serverUrl;

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    public static String getPaymentServerUrl() {
        return paymentServerUrl;
    }

    public static void setServerUrl(String val) {
        serverUrl = val;
    }

    public static void setTmsUpgradeRequired(boolean val) {
        tmsUpgradeRequired = val;
    }

    public static void setPaymentServerUrl(String val) {
        paymentServerUrl = val;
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

    public static void setReaderContactless(boolean val) {
        readerContactless = val;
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

    public static String getTransactionToken() {
        return transactionToken;
    }

    public static void setTransactionToken(String val) {
        transactionToken = val;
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

    public static void setAuthToken(String val) {
        authToken = val;
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static void setForgotPinBankUrl(String val) {
        forgotPinBankUrl = val;
    }

    public static String getForgotPinBankUrl() {
        return forgotPinBankUrl;
    }

    public static void setOperatorId(String val) {
        operatorId = val;
    }

    public static String getOperatorId() {
        return operatorId;
    }

    /**
     * Returns whatever Context setAppContext stored, or null before that call.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) { appContext = context; }

    public static String getDeviceSerial() {
        return deviceSerial;
    }

    public static void setDeviceSerial(String serial) {
        deviceSerial = serial;
    }

    public static String getAuthServicesUrl() {
        return authServicesUrl;
    }

    public static void setAuthServicesUrl(String val) {
        authServicesUrl = val;
    }

    public static String getIntegratedServicesUrl() {
        return integratedServicesUrl;
    }

    public static void setIntegratedServicesUrl(String val) {
        integratedServicesUrl = val;
    }

    public static String getRkiUrl() {
        return rkiUrl;
    }

    public static void setRkiUrl(String val) {
        rkiUrl = val;
    }

    public static String getTmsUrl() {
        return tmsUrl;
    }

    public static void setTmsUrl(String val) {
        tmsUrl = val;
    }

    public static boolean isTmsUpgradeRequired() {
        return tmsUpgradeRequired;
    }

    public static boolean isReaderContactless() {
        return readerContactless;
    }

    public static ArrayList<UserSetting> getUserSettings() {
        return userSettings;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * are seen by getUserSettings and findUserSettingByProperty.
     */
    public static void setUserSettings(ArrayList<UserSetting> val) {
        userSettings = val;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static void setDeviceType(String deviceType) {
        GlobalSettings.deviceType = deviceType;
    }

    /**
     * Declared after the accessors, which Java allows; none has an initializer, so the strings and
     * the Context start null, the booleans false and maxChipRetries 0.
     */
    private static String terminalId;
    private static String apiKey;
    private static String clientId;
    private static String transactionToken;
    private static String sessionToken;
    private static String authToken;
    private static String forgotPinBankUrl;
    private static String operatorId;
    private static Context appContext;
    private static String deviceSerial;
    private static String authServicesUrl;
    private static String integratedServicesUrl;
    private static String rkiUrl;
    private static String tmsUrl;
    private static boolean tmsUpgradeRequired;
    private static boolean readerContactless;
    private static int maxChipRetries;
    private static String deviceType;
    private static ArrayList<UserSetting> userSettings;

    /**
     * Property name to pass to findUserSettingByProperty; matching there ignores case, so
     * "ALLOWFALLBACK" would find the same entry.
     */
    public final static String ALLOW_FALLBACK_KEY = "allowFallback";

    /**
     * Returns the first entry whose property equals the argument ignoring case, or null when the
     * list is unset, empty or has no match; a null argument matches nothing, since
     * equalsIgnoreCase(null) is false.
     */
    public static UserSetting findUserSettingByProperty(String property) {
        if (userSettings == null) {
            return null;
        }
        if (userSettings != null && userSettings.size() != 0) {
            for (UserSetting setting : userSettings) {
                // The loop stops at the first match, so with duplicate properties such as "Tip"
                // and "tip" the earlier entry in the list wins.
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
