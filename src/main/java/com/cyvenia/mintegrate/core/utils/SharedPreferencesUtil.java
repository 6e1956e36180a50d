package com.cyvenia.mintegrate.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static store for SDK state kept in a SharedPreferences file named after the app package.
 * setFilePath must run before any other method, or every key and the file name are null.
 */
public class SharedPreferencesUtil {

    private static String logTag = "SharedPreferencesUtil";
    /**
     * Also the prefix of every fixed key, so two host apps sharing this SDK never read each
     * other's values.
     */
    private static String appPackageName; //name of the shared preferences file
    private static String pinKey;
    public static String mExternalRefIdKey;
    public static String mPackageNameKey;
    public static String mUserNameKey;
    public static String mReturnUrlKey;
    public static String mOperationKey;
    private static String signatureStatusKey;//on/off
    private static String pinEnableKey;//on/off
    private static String transactionAmountKey;
    private static String transactionDateKey;
    private static String transactionRequestIdKey;
    private static String transactionStatusKey;
    private static String transactionAccountTypeKey;
    private static String transactionSurchargeAmountKey;
    private static String readerSerialKey;
    private static String readerDeviceKey;
    private static String readerDeviceInfoKey;
    private static String appSwitchAppsPidKey;
    private static String terminalSettingsFileNameKey;
    private static String terminalSettingsFileVersionKey;
    /**
     * Used when the signature status key was never saved, so the signature screen shows by
     * default.
     */
    private static final Boolean defaultSignatureStatus = true; //default to show signature
    private static final int zeroValue = 0;
    /**
     * Empty, so Mintegrate.initialise sees that no pin is stored and saves the encrypted default
     * that ChipAndPinSubmitHandler decrypts.
     */
    private static final String defaultPin = "";
    private static String maxChipRetryCountKey;
    public static final String DEVICE_INFO_TMS_SIGNATURE = "signature";
    public static final String DEVICE_INFO_TMS_DATE = "date";
    public static final String DEVICE_INFO_TMS_DEVICE_SERIAL = "serialnumber";

    /*
     * Sets the shared preferences file name to the app package name
     * and builds the keys prefixed with it.
     */
    public static void setFilePath(Context context) {

        //set file name
        appPackageName = context.getPackageName();

        //set pin key
        pinKey = appPackageName + "." + "pin";

        //set package name key
        mPackageNameKey = appPackageName + "." + "packagename";

        //set external refId name
        mExternalRefIdKey = appPackageName + "." + "externalRefId";

        //set signature status name
        signatureStatusKey = appPackageName + "." + "signatureStatus";

        //set app switch user name key
        mUserNameKey = appPackageName + "." + "appswitchusername";

        //set return url key
        mReturnUrlKey = appPackageName + "." + "returnurl";

        //set operation key
        mOperationKey = appPackageName + "." + "operation";

        //set transaction key
        transactionAmountKey = appPackageName + "." + "transactionAmount";
        transactionDateKey = appPackageName + "." + "transactionDate";
        transactionRequestIdKey = appPackageName + "." + "transactionRequestId";
        transactionStatusKey = appPackageName + "." + "transactionStatus";
        transactionAccountTypeKey = appPackageName + "." + "transactionAccountType";
        transactionSurchargeAmountKey = appPackageName + "." + "transactionSurchargeAmount";
        // The stored key names are part of the saved data; renaming one loses values already
        // written under the old name.
        maxChipRetryCountKey = appPackageName + "." + "mMaxChipRetryCountAllow";
        pinEnableKey = appPackageName + "." + "mPinEnableKey";
        readerDeviceKey = appPackageName + "." + "mReaderDeviceKey";
        readerSerialKey = appPackageName + "." + "mReaderSerialKey";
        readerDeviceInfoKey = appPackageName + "." + "mReaderDeviceInfo";
        appSwitchAppsPidKey = appPackageName + "." + "mAppSwitchAppsPid";
        terminalSettingsFileNameKey = appPackageName + "." + "terminalSettingsFileName";
        terminalSettingsFileVersionKey = appPackageName + "." + "terminalSettingsFileVersion";

    }

    /**
     * The same as setFilePath.
     */
    public static void init(Context context) {
        setFilePath(context);
    }

    /**
     * Writes each field with its own commit. A null transaction status or account type throws
     * midway and leaves earlier fields saved.
     */
    public static void saveAppSwitchTranDetails(SubmitPaymentResponse result, Context context) {
        //Save the response values
        writeString(transactionAmountKey, (result.getTransactionAmount()), context);
        writeString(transactionDateKey, (result.getTransactionDate()), context);
        writeString(transactionRequestIdKey, (result.getTransactionRequestID()), context);
        writeString(transactionStatusKey, (result.getTransactionStatus().toString()), context);
        writeString(transactionAccountTypeKey, (result.getAccountType().toString()), context);
        writeString(transactionSurchargeAmountKey, (result.getSurchargeAmount()), context);
    }

    //retrieving the saved transaction amount
    public static String getTransactionAmount(Context context) {
        return readStringWithDefault(transactionAmountKey, context, "");
    }

    //retrieving the saved transaction request id
    public static String getTransactionRequestId(Context context) {
        return readStringWithDefault(transactionRequestIdKey, context, "");
    }

    //retrieving the saved transaction date
    public static String getTransactionDate(Context context) {
        return readStringWithDefault(transactionDateKey, context, "");
    }

    //retrieving the saved transaction status
    public static String getTransactionStatus(Context context) {
        return readStringWithDefault(transactionStatusKey, context, "");
    }

    //retrieving the saved transaction account type
    public static String getTransactionAccountType(Context context) {
        // Falls back to "CREDIT" rather than empty, so callers always get an account type.
        return readStringWithDefault(transactionAccountTypeKey, context, "CREDIT");
    }

    //retrieving the saved transaction surcharge amount
    public static String getTransactionSurchargeAmount(Context context) {
        // Falls back to "0" so callers can parse the surcharge as a number without checking for
        // empty.
        return readStringWithDefault(transactionSurchargeAmountKey, context, "0");
    }

    //Save the maxChipRetryCountAllow
    public static void saveMaxChipRetryCountAllow(int value, Context context) {
        writeInt(maxChipRetryCountKey, value, context);
    }

    //Retrieve the maxChipRetryCountAllow
    public static int getMaxChipRetryCountAllow(Context context) {
        // Returns 0 when nothing was saved, the same value defaultMaxChipRetryCountAllow writes.
        return readIntWithDefault(maxChipRetryCountKey, context, zeroValue);
    }

    //Set the maxChipRetryCountAllow back to Default Value
    public static void defaultMaxChipRetryCountAllow(Context context) {
        writeInt(maxChipRetryCountKey, zeroValue, context);
    }

    //Saving return url
    public static void saveReturnUrl(String value, Context context) {
        writeString(mReturnUrlKey, value, context);
    }

    //Retrieving the saved return url
    public static String getReturnUrl(Context context) {
        return readStringWithDefault(mReturnUrlKey, context, "");
    }

    //Saving operation
    public static void saveOperation(String value, Context context) {
        writeString(mOperationKey, value, context);
    }

    //Retrieving the saved operation
    public static String getOperation(Context context) {
        return readStringWithDefault(mOperationKey, context, "");
    }

    //Saving user name
    public static void saveAppSwitchUserName(String value, Context context) {
        writeString(mUserNameKey, value, context);
    }

    //Retrieving the saved user name
    public static String getAppSwitchUserName(Context context) {
        return readStringWithDefault(mUserNameKey, context, "");
    }

    //Saving package name
    public static void savePackageName(String value, Context context) {
        writeString(mPackageNameKey, value, context);
    }

    //Retrieving the saved package name
    public static String getPackageName(Context context) {
        return readStringWithDefault(mPackageNameKey, context, "");
    }

    //Retrieving the saved External Ref Id
    public static String getExternalRefId(Context context) {
        return readStringWithDefault(mExternalRefIdKey, context, "");
    }

    //Saving the External Ref Id
    public static void saveExternalRefId(String value, Context context) {
        writeString(mExternalRefIdKey, value, context);
    }

    //setting the signature status as a boolean (signature screen on/off)
    public static void saveSignatureStatus(boolean value, Context context) {
        writeBoolean(signatureStatusKey, value, context);
    }

    //retrieving the saved boolean signature status (signature screen on/off)
    public static boolean getSignatureStatus(Context context) {
        return readBooleanWithDefault(signatureStatusKey, context, defaultSignatureStatus);
    }

    public static void savePin(String pin, Context context) {
        writeString(pinKey, pin, context);
    }

    /**
     * Returns defaultPin when no pin was saved, so the result is never null unless null was
     * stored.
     */
    public static String getPin(Context context) {
        return readStringWithDefault(pinKey, context, defaultPin);
    }


    //setting the pin enable status as a boolean (Pin entry on/off)
    public static void savePinEnable(boolean value, Context context) {
        writeBoolean(pinEnableKey, value, context);
    }

    //retrieving the saved boolean pin enable status (Pin entry on/off)
    public static boolean getPinEnable(Context context) {
        // Pin entry counts as enabled until a value is saved.
        return readBooleanWithDefault(pinEnableKey, context, true);
    }

    public static void saveReaderType(String readerType, Context context) {
        writeString(readerDeviceKey, readerType, context);
    }


    public static String getReaderType(Context context) {
        return readStringWithDefault(readerDeviceKey, context, "");
    }

    public static void saveSerialNumber(String serialNumber, Context context) {
        writeString(readerSerialKey, serialNumber, context);
    }

    public static String getSerialNumber(Context context) {
        return readStringWithDefault(readerSerialKey, context, "");
    }

    /**
     * Save the cached signature.
     * @param deviceSerial device serial to cache the signature of.
     * @param signatureHashValue signature hash.
     * @param context application context.
     */
    public static void saveCachedSignatureHashValue(String deviceSerial, String signatureHashValue, Context context) {
        // The raw device serial is the key, with no package prefix, so a serial equal to a
        // prefixed key name would overwrite that entry.
        writeString(deviceSerial, signatureHashValue, context);
    }

    /**
     * Retrieve the cached signature hash value for the device.
     * @param deviceSerial device serial to retrieve signature hash for.
     * @param context application context.
     * @return the cached device signature.
     */
    public static String getCachedSignatureHashValue(String deviceSerial, Context context) {
        return readStringWithDefault(deviceSerial, context, "");
    }

    /**
     * Saves the date of the last TMS command that updated the device/reader signature.
     * @param deviceSerial - device serial to update date of the last signature update for.
     * @param dateUpdated - date of the last signature update in milliseconds
     * @param context the context
     */
    public static void saveTMSUpdateDate(String deviceSerial, long dateUpdated, Context context) {
        // Example: serial "ABC" stores its date under "ABC-date", next to the signature stored
        // under "ABC".
        String key = deviceSerial + "-date";
        writeString(key, String.valueOf(dateUpdated), context);
    }

    /**
     * Name of the installed terminal settings file; "" when none is saved, never null.
     */
    public static String getTerminalSettingsFileName(Context context) {
        return readStringWithDefault(terminalSettingsFileNameKey, context, "");
    }

    public static void saveTerminalSettingsFileName(Context context, String value) {
        writeString(terminalSettingsFileNameKey, value, context);
    }

    /**
     * Version of the installed terminal settings file; "" when none is saved, never null.
     */
    public static String getTerminalSettingsFileVersion(Context context) {
        return readStringWithDefault(terminalSettingsFileVersionKey, context, "");
    }

    public static void saveTerminalSettingsFileVersion(Context context, String value) {
        writeString(terminalSettingsFileVersionKey, value, context);
    }

    //saving Third party apps PID(Process ID)
    public static void saveAppSwitchAppPID(String value, Context context) {
        writeString(appSwitchAppsPidKey, value, context);
    }

    //retrieving the saved third party apps PID(Process ID)
    public static String getAppSwitchAppPID(Context context) {
        return readStringWithDefault(appSwitchAppsPidKey, context, "");
    }

    /**
     * Gets the date of the last device signature update.
     *
     * @param deviceSerial - device serial to get date of the last signature update for.
     * @param context      the context
     * @return the saved date, or the current date when none is saved
     */
    public static Date getTMSUpdateDate(String deviceSerial, Context context) {
        String key = deviceSerial + "-date";
        // Long.valueOf throws NumberFormatException if the stored text is not a whole number.
        Long timeMillis = Long.valueOf(readStringWithDefault(key, context, "0"));
        // A missing value reads as "0", so an unknown date becomes the current time instead of the
        // epoch.
        if (timeMillis == 0) {
            timeMillis = System.currentTimeMillis();
        }
        return new Date(timeMillis);
    }


    /**
     * Retrieve the saved device info.
     * This returns a JSON array of key value items.
     *
     * @param context Application context.
     * @return the stored device infos as an array, or null when the stored value is not valid JSON.
     */
    public static JSONArray getDeviceInfo(Context context) {
        // readString falls back to "[]", so a missing entry gives an empty array, not null.
        String deviceInfoString = readString(readerDeviceInfoKey, context);
        JSONArray deviceInfoArray = null;
        try {
            deviceInfoArray = new JSONArray(deviceInfoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfoArray;
    }

    /**
     * Insert deviceInfo to the shared preferences.
     */
    public static void putDeviceInfo(JSONArray deviceInfo, Context context) {
        writeJsonArray(readerDeviceInfoKey, deviceInfo, context);
    }


    private static String readString(String key, Context context) {
        // The "[]" default is only meant for the device info JSON; other string reads use
        // readStringWithDefault.
        return context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).getString(key, "[]");
    }

    private static void writeJsonArray(String key, JSONArray value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value.toString());
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    private static void writeString(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String readStringWithDefault(String key, Context context, String defaultValue) {
        return context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private static void writeBoolean(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static boolean readBooleanWithDefault(String key, Context context, boolean defaultValue) {
        return context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    private static void writeInt(String key, int value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static int readIntWithDefault(String key, Context context, int defaultValue) {
        return context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Removes one key; a key that is not present is ignored.
     */
    public static void clearSharedPreferences(String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    // Detect if stored package name (i.e. transaction) exists
    public static boolean hasContents(Context context) {
        // The package name serves as the marker that an app-switch transaction is stored;
        // clearTransactionDetails removes it.
        if (getPackageName(context).length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Clears only per-transaction keys. Pin, signature, reader, retry count and device info stay.
     */
    public static void clearTransactionDetails(Context context) {
        clearSharedPreferences(mExternalRefIdKey, context);
        clearSharedPreferences(mPackageNameKey, context);
        clearSharedPreferences(mOperationKey, context);
        clearSharedPreferences(mReturnUrlKey, context);
        clearSharedPreferences(transactionStatusKey, context);
        clearSharedPreferences(transactionDateKey, context);
        clearSharedPreferences(transactionAmountKey, context);
        clearSharedPreferences(transactionRequestIdKey, context);
        clearSharedPreferences(appSwitchAppsPidKey, context);
        clearSharedPreferences(transactionAccountTypeKey, context);
        clearSharedPreferences(transactionSurchargeAmountKey, context);
    }

    // Logs the saved transaction details
    public static void log(Context context) {
        SdkLogger.logMessage(logTag, "PackageName: " + getPackageName(context));
        SdkLogger.logMessage(logTag, "externalId: " + getExternalRefId(context));
        SdkLogger.logMessage(logTag, "Operation: " + getOperation(context));
        SdkLogger.logMessage(logTag, "Transaction Amount: " + getTransactionAmount(context));
        SdkLogger.logMessage(logTag, "Transaction Date: " + getTransactionDate(context));
        SdkLogger.logMessage(logTag, "Transaction Request Id: " + getTransactionRequestId(context));
        SdkLogger.logMessage(logTag, "Transaction Status: " + getTransactionStatus(context));
    }

    /**
     * Checks if the signature status key is found in the shared preference.
     *
     * @param context - to get the file path where the Shared Preference is stored
     * @return true when the value is found on the Shared Preference else false
     */
    public static boolean isSignatureStatusKeyFound(Context context) {
        return hasPreference(signatureStatusKey, context);
    }

    /**
     * Checks if the specified key has a preference saved in the Shared preference.
     *
     * @param key     - The search key for the Shared Preference
     * @param context - to get the file path where the Shared Preference is stored
     * @return true when the key is found on the Shared Preference else false
     */
    private static boolean hasPreference(String key, Context context) {
        // Lets callers tell a saved false apart from the default true that getSignatureStatus
        // returns.
        return context.getSharedPreferences(appPackageName, Context.MODE_PRIVATE).contains(key);
    }

}
