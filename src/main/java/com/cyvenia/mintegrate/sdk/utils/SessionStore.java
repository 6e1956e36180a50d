/*
 * Holds process-wide session state in static fields: service base URLs, keys and tokens, reader
 * details, the mock switch and the fetched user settings. Nothing is persisted. Each getter
 * returns null or false until its setter runs, and each setter overwrites the previous value.
 * Request classes read these values when they are built or sent, so they must be set beforehand.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;

import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;

public class SessionStore {

    /**
     * When true, request classes switch their own mockMode on before building the rest adapter.
     */
    private static boolean mockMode = false;

    private static String paymentServerUrl;

    private static String integratorApiKey;

    private static String clientSecret;

    private static String apiKey;

    private static String transactionToken;

    private static String forgotPinBankUrl;

    /**
     * Held in a static field until replaced, so it outlives any single screen or request.
     */
    private static Context appContext;

    private static String readerSerialNumber;

    private static String authServicesUrl;

    /**
     * Base URL read in the DeviceRegistration, SendReceiptRequest2 and SettingsRequest
     * constructors. Changing it later does not move requests already constructed.
     */
    private static String integratedServicesUrl;

    private static String rkiUrl;

    public static final String ALLOW_FALLBACK = "allowFallback";

    public static final String SUPPORT_AMEX_EMV = "supportAmexEmv";
    private static boolean tmsUpgradeRequired;
    private static String tmsUrl;
    private static boolean readerContactless;
    /**
     * DeviceRegistration sends this value as device_type in its payload.
     */
    private static String deviceType;
    /**
     * The list reference given to setUserSettings is stored as is, so later changes made by the
     * caller are seen by findUserSetting.
     */
    private static ArrayList<UserSetting> userSettings;
    private static String regionCode;

    public static boolean getMockMode() {
        return mockMode;
    }

    public static void setMockMode(boolean value) {
        mockMode = value;
    }

    public static String getPaymentServerUrl() {
        return paymentServerUrl;
    }

    public static void setPaymentServerUrl(String value) {
        paymentServerUrl = value;
    }

    public static void setIntegratorApiKey(String value) {
        integratorApiKey = value;
    }

    public static String getIntegratorApiKey() {
        return integratorApiKey;
    }

    public static void setClientSecret(String value) {
        clientSecret = value;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static void setApiKey(String value) {
        apiKey = value;
    }

    public static void setTransactionToken(String value) {
        transactionToken = value;
    }

    public static String getTransactionToken() {
        return transactionToken;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getForgotPinBankUrl() {
        return forgotPinBankUrl;
    }

    public static void setForgotPinBankUrl(String value) {
        forgotPinBankUrl = value;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context value) {
        appContext = value;
    }

    public static String getReaderSerialNumber() {
        return readerSerialNumber;
    }

    public static void setReaderSerialNumber(String value) {
        readerSerialNumber = value;
    }

    public static String getAuthServicesUrl() {
        return authServicesUrl;
    }

    public static void setAuthServicesUrl(String value) {
        authServicesUrl = value;
    }

    public static String getIntegratedServicesUrl() {
        return integratedServicesUrl;
    }

    public static void setIntegratedServicesUrl(String value) {
        integratedServicesUrl = value;
    }

    public static String getRkiUrl() {
        return rkiUrl;
    }

    public static void setRkiUrl(String value) {
        rkiUrl = value;
    }

    public static String getTmsUrl() {
        return tmsUrl;
    }

    public static void setTmsUrl(String inCountryCode) {
        tmsUrl = inCountryCode;
    }

    public static boolean isTmsUpgradeRequired() {
        return tmsUpgradeRequired;
    }

    public static void setTmsUpgradeRequired(boolean inSandboxMode) {
        tmsUpgradeRequired = inSandboxMode;
    }

    public static boolean isReaderContactless() {
        return readerContactless;
    }

    public static void setReaderContactless(boolean value) {
        readerContactless = value;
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
     * Returns the first setting whose property equals the argument ignoring case; for example
     * "ALLOWFALLBACK" matches "allowFallback". Returns null when no list is set, the list is empty
     * or nothing matches.
     */
    public static UserSetting findUserSetting(String property) {
        if (userSettings == null)
            return null;
        if (userSettings == null || userSettings.size() == 0) {
            return null;
        } else {
            for (UserSetting us : userSettings) {
                if (us.getProperty().equalsIgnoreCase(property)) {
                    return us;
                }
            }
        }

        return null;
    }

    /**
     * The region that setApiKeyClientSecretKey chose; it selects the gateway config.
     */
    public static String getRegionCode() {
        return regionCode;
    }

    /**
     * RefundRequest reads this in its constructor to look up its gateway config, so it must be set
     * before a refund is created.
     */
    public static void setRegionCode(String value) {
        regionCode = value;
    }
}
