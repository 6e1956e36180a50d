/*
 * Gathers the SDK's fixed values: feature switches, HTTP status codes, header names, scheme
 * prefixes, server hosts and REST paths. Every one is a static final primitive or string set from
 * a literal, so each is a compile-time constant that javac copies into every class using it.
 * Changing one means recompiling those classes as well as this one.
 */
package com.cyvenia.mintegrate.sdk.dto;

public final class Constants {

    // <editor-fold desc="Feature Toggles">
    public static final boolean ENABLE_LOGGING = false;
    /**
     * These switches are fixed at build time; nothing in this class can change them while the app
     * runs.
     */
    public static final boolean ENABLE_SIGNATURE_CHECK = false;
    public static final boolean ENABLE_AUTO_SUBMIT = true;
    public static final boolean ENABLE_FALLBACK = true;
    public static final String OFFLINE_LABEL = "OFFLINE";

    public static final String DEFAULT_INTEGRATOR = "mpos";
    /**
     * Measured in seconds as a double, so code that works in milliseconds must convert it, for
     * example 15.0 becomes 15000.
     */
    public static final double DEFAULT_TIMEOUT_SECONDS = 15.0;

    public static final boolean ENABLE_RETRY = true;
    public static final boolean ENABLE_CHIP = true;

    public static final boolean ENABLE_DEBUG_LOG = false;


    public static final boolean ENABLE_MOCK = false;
    public static final String EMPTY_STRING = "";

    public static final String DEFAULT_CODE = "0036";
    public static final boolean ENABLE_TEST_MODE = false;

    public static final boolean ENABLE_PREVIEW = true;
    // </editor-fold>

    public static final int HTTP_OK = 200;
    /**
     * Together with HTTP_OK above, the values 200, 201 and 300 match the standard HTTP statuses
     * OK, Created and Multiple Choices; 500 below is Internal Server Error.
     */
    public static final int HTTP_MULTIPLE_CHOICES = 300;
    public static final int HTTP_CREATED = 201;

    public static final int SESSION_EXPIRED_CODE = 603;
    public static final int HTTP_INTERNAL_ERROR = 500;

    // <editor-fold desc="Integration Toggles">
    public static final int MAX_RETRIES = 65;
    /**
     * Only header names are held here; the values sent with them are not set in this class.
     */
    public static final String HEADER_API_KEY = "X-ApiKey";
    public static final String HEADER_SIGNATURE = "X-Signature";
    public static final String HEADER_TIMESTAMP = "X-Timestamp";
    public static final String HEADER_INTEGRATOR_NAME = "X-Integrator-Name";
    public static final String HEADER_RESELLER_ID = "X-ResellerId";
    /**
     * Both prefixes end with the double slash, so they join to a host string with no further
     * separator.
     */
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";
    // </editor-fold>

    /* Global Variable declaration */
    public static final String API_KEY = "YOUR_API_KEY";
        public static final String SIGNING_KEY = "YOUR_SIGNING_KEY";
    public static final String APP_VERSION = "1.17.3";
    public static final String INTEGRATOR_ID = "YOUR_INTEGRATOR_ID";

    // <editor-fold desc="Host URI Bases">
       public static final String SERVER_HOST_PRIMARY = "192.168.1.22:8155";
       /**
        * The primary and secondary hosts hold the same value, so a move from one to the other
        * reaches the same server.
        */
       public static final String SERVER_HOST_SECONDARY = "192.168.1.22:8155";
    // </editor-fold>

    // <editor-fold desc="Service End-Points">
    public static final String VALIDATE_PATH = "/mintegrate/validate/v4";
    /**
     * Each path begins with a slash and holds no scheme or host.
     */
    public static final String AUTH_TRANSACTION_TOKEN_PATH = "/authService/getTransactionToken";
    public static final String TRANSACTION_HISTORY_PATH = "/transactions/getTransactionHistory/v3";
    public static final String TRANSACTION_DETAIL_PATH = "/transactions/getTransactionDetail/v3";

    public static final String DEVICE_REGISTER_PATH = "/devices/register";
    public static final String RECEIPTS_PATH = "/notifications/v1/receipts";
    /**
     * Purchase and refund each have separate v2 and v3 paths side by side.
     */
    public static final String SUBMIT_PURCHASE_PATH = "/payments/submitPurchase/v2";
    public static final String SUBMIT_REFUND_PATH = "/payments/submitRefund/v2";
    public static final String SUBMIT_PURCHASE_V3_PATH = "/payments/submitPurchase/v3";
    public static final String SUBMIT_REFUND_V3_PATH = "/payments/submitRefund/v3";
    public static final String SUBMIT_CANCEL_PATH = "/payments/submitCancel";
    public static final String SIGNATURE_CONFIRMATION_PATH = "/payments/signatureConfirmation";

    public static final String UPGRADE_V1_PATH = "/terminal_services/v1/upgrade";
    public static final String UPGRADE_V2_PATH = "/terminal_services/v2/upgrade";
    public static final String TERMINAL_FILE_PATH = "/terminal_services/v1/file";
    public static final String INJECT_KEYS_PATH = "/injection/injectKeys/v2";
    public static final String PIN_PATH = "/authentication/v1/pin";
    public static final String AUTH_TOKENS_PATH = "/authentication/v1/authTokens";
    public static final String ACTIVATION_PATH = "/authentication/v1/activation";
    public static final String USER_SETTINGS_PATH = "/settings/v1/user";
    public static final String USER_RECEIPT_PATH ="/receipt/getuserreceipt";

    //Update endpoint
    public static final String UPDATE_TRANSACTION_INFO_PATH = "/payments/updatetransactioninfo";
    // </editor-fold>
}
