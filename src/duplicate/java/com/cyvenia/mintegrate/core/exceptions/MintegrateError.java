/*
 * Defines the integer error codes used across payment, card reader, login, transaction, receipt
 * and common operations, grouped into numbered ranges, and maps 70 of the 72 codes to a default
 * text. getDetailedError looks a code up in a static map that populateErrorMessages fills on the
 * first lookup, and returns the code and text as a Pair, or null. Error and its subclass
 * DebugDetails carry one reported error: a public code and message, plus a lower-level debug code,
 * message, state and origin. postErrorMessage posts a task to the main looper that builds both
 * objects, fills the message through getDetailedError and passes the result with the session to
 * the callback's onError.
 */
package com.cyvenia.mintegrate.core.exceptions;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.requests.RequestBase;

import java.util.HashMap;

/**
 * Class containing all the Mintegrate error codes and their default messages.
 */
public class MintegrateError {
    //Submit Payment / Submit Refund

    public static final int ERROR_SUBMIT_PAYMENT_REFUND_PROCESSING_ERROR = 10001;
    /**
     * The submit payment and refund codes run without gaps from 10001 to 10031, and each has a
     * text in populateErrorMessages. A new code here needs a matching put there, or
     * getDetailedError returns null for it.
     */
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_EMPTY_SIGNATURE = 10002;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_PIN_MISMATCH = 10003;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_VERIFICATION_PIN_LENGTH = 10004;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_AMOUNT_CANNOT_BE_NULL_ZERO = 10005;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_FALLBACK = 10006;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_FALLFORWARD = 10007;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_MAX_TRANSACTION_AMOUNT = 10008;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_MAX_DAILY_TRANSACTION_LIMIT_EXCEEDED = 10009;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_READ_ERROR = 10010;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_CANCEL_FAILED = 10011;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_NOT_ORIGINAL_TRANSACTION_CARD = 10012;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_UNKNOWN_STATUS = 10013;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_USER_CANCELLED = 10014;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_WAITING_FOR_CARD_TIMEOUT = 10015;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_READER_NOT_ACTIVATED = 10016;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_INVALID_CARD_NO_FALLBACK_ALLOWED = 10017;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_ACCOUNT_SELECTION_TIME_OUT = 10018;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_NOT_AUTHORISED_FOR_REFUND = 10019;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_AUTHORISED_AMOUNT = 10020;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_PIN_TIME_OUT = 10021;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_REFUNDED = 10022;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_NOT_SUPPORTED = 10023;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP_OR_SWIPE = 10024;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP = 10025;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_TRANSACTION_DECLINED_FALLBACK_TO_CHIP = 10026;
    public static final int ERROR_SUBMIT_REFUND_WAITING_FOR_MERCHANT_SIGNATURE_TIMEOUT = 10027;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_REMOVED = 10028;
    public static final int ERROR_SUBMIT_REFUND_NO_REFUND_CAPABILITY = 10029;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_NOT_SUPPORTED = 10030;
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_NO_APPLICATION_SELECTED = 10031;
    /**
     * Card reader connection and activation codes occupy 20000 to 20004, separate from the card
     * reader update codes that start at 45001 below.
     */
    public static final int ERROR_COMMON_CARD_READER_NOT_CONNECTED = 20000;
    public static final int ERROR_CARD_READER_ACTIVATION_FAILED = 20001;
    public static final int ERROR_COMMON_INCOMPATIBLE_CARD_READER_CONNECTED = 20002;
    public static final int ERROR_CARD_READER_ACTIVATION_ALREADY_REGISTERED_WITH_ANOTHER_COMPANY = 20003;
    public static final int ERROR_CARD_READER_ACTIVATION_SLOTS_NOT_AVAILABLE = 20004;


    /**
     * Login, PIN and session codes run from 25000 to 25011, and every one has a default text.
     */
    public static final int ERROR_LOGIN_USER_NOT_AUTHENTICATED = 25000;
    public static final int ERROR_LOGIN_PASSWORD_USED = 25001;
    public static final int ERROR_LOGIN_WEAK_NEW_PIN = 25002;
    public static final int ERROR_LOGIN_FAILED_USER_MERCHANT_SUSPENDED = 25003;
    public static final int ERROR_SET_NEW_PIN_FAIL = 25004;
    public static final int ERROR_LOGIN_ACTIVATION_ACCOUNT_SUSPENDED = 25005;
    public static final int ERROR_LOG_OUT = 25006;
    public static final int ERROR_USER_ACTIVATION_FAIL = 25007;
    public static final int ERROR_FORGOT_PIN_SEND_RESET_EMAIL_FAIL = 25008;
    public static final int ERROR_FORGOT_PIN_INVALID_MUID_FORMAT = 25009;
    public static final int ERROR_SESSION_EXPIRED = 25010;
    public static final int ERROR_LOGIN_ACTIVATION_ACCOUNT_TERMINATED = 25011;

    /**
     * Single transaction lookups use 30000 and 30001. The transaction history error sits alone at
     * 40000.
     */
    public static final int ERROR_GET_TRANSACTION_DETAILS = 30000;
    public static final int ERROR_TRANSACTION_DETAIL_NOT_FOUND_FOR_INVOICE_NUMBER = 30001;

    public static final int ERROR_GET_TRANSACTIONS = 40000;

    /**
     * This block starts at 45001, not 45000, and runs to 45010 without gaps.
     */
    public static final int ERROR_CARD_READER_UPDATE_FAILED_BATTERY_NOT_ENOUGH = 45001;
    public static final int ERROR_CARD_READER_UPDATE_FAILED_ATTEMPTS_EXCEEDED = 45002;
    public static final int ERROR_CARD_READER_UPDATE_FAILED = 45003;
    public static final int ERROR_CARD_READER_UPDATE_RECORD_NOT_FOUND = 45004;
    public static final int ERROR_CARD_READER_NOT_AUTHORISED = 45005;
    public static final int ERROR_CARD_READER_UPDATE_SECURITY_SETTINGS_FAILED = 45006;
    public static final int ERROR_CARD_READER_NOT_UPDATED = 45007;
    public static final int ERROR_CARD_READER_UPDATE_FILE_DOWNLOAD_FAILED = 45008;
    public static final int ERROR_CARD_READER_UPDATE_VERIFICATION_FAILED = 45009;
    public static final int ERROR_CARD_READER_UNABLE_TO_COMMUNICATE = 45010;

    /**
     * Receipt codes run from 50000 to 50005. Codes 50004 and 50005 have no put in
     * populateErrorMessages, so getDetailedError returns null for them and postErrorMessage leaves
     * the message null.
     */
    public static final int ERROR_SEND_RECEIPT_INVALID_EMAIL = 50000;
    public static final int ERROR_SEND_RECEIPT = 50001;
    public static final int ERROR_SEND_RECEIPT_PRINTER_NOT_CONNECTED = 50002;
    public static final int ERROR_GET_USER_RECEIPT = 50003;
    public static final int ERROR_SEND_RECEIPT_PRINTER_OUT_OF_PAPER = 50004;
    public static final int ERROR_SEND_RECEIPT_PRINTER_CANCELLED = 50005;

    // Common
    public static final int ERROR_COMMON_INVALID_MINTEGRATE_VERSION = 70000;
    /**
     * With 70000 above it, this block covers 70000 to 70004, and each code has a default text.
     */
    public static final int ERROR_COMMON_ONLY_ONE_ACTIVE_SESSION_ALLOWED = 70001;
    public static final int ERROR_COMMON_INVALID_CLIENTKEY_APPID_BUNDLEID = 70002;
    public static final int ERROR_COMMON_CONNECTIVITY_ISSUE = 70003;
    public static final int ERROR_COMMON_SERVICE_TEMPORARILY_UNAVAILABLE = 70004;


    /**
     * Because DebugDetails extends Error, it inherits code and message fields, and even a
     * debugDetails field of its own. postErrorMessage stores the debug code and debug message in
     * those inherited fields, and this class adds only the state and origin.
     */
    public static class DebugDetails extends Error {

        /**
         * Callers see the origin only as an ordinal through getErrorOrigin, so position counts:
         * PAYMENT_SERVER is 0, AUTH_SERVER is 1 and OTHER is 6. Inserting or reordering constants
         * changes the numbers reported for existing origins.
         */
        public enum OriginStates {
            MARK_ORIGIN_AS_PAYMENT_SERVER,
            MARK_ORIGIN_AS_AUTH_SERVER,
            MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER,
            MARK_ORIGIN_AS_KEY_INJECTION,
            MARK_ORIGIN_AS_TMS,
            MARK_ORIGIN_AS_DEVICE_INFO,
            MARK_ORIGIN_AS_OTHER
        }

        /**
         * Holds whatever int the caller passes as errorState, with no range check. It stays 0 if
         * never set.
         */
        private int errorState;
        /**
         * Because of this default, a DebugDetails whose origin was never set reports ordinal 6.
         */
        private OriginStates errorOrigin = MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER;

        public int getErrorState() {
            return errorState;
        }

        public void setErrorState(int errorState) {
            this.errorState = errorState;
        }

        /**
         * Returns the enum position rather than the enum itself. For example, MARK_ORIGIN_AS_TMS
         * gives 4.
         */
        public int getErrorOrigin() {
            return errorOrigin.ordinal();
        }

        /**
         * The argument must not be null, because getErrorOrigin calls ordinal() on the stored
         * value and would then throw NullPointerException.
         */
        public void setErrorOrigin(OriginStates errorOrigin) {
            this.errorOrigin = errorOrigin;
        }
    }

    /**
     * Error is the object handed to callbacks. Its code is one of the constants above, its message
     * is the default text for that code, and its debugDetails holds the lower-level information.
     */
    public static class Error {

        /**
         * Stays 0 if never set. No constant above uses 0.
         */
        private int code;
        /**
         * Stays null until set. postErrorMessage leaves it null when getDetailedError finds no
         * text for the code.
         */
        private String message;
        /**
         * Null on a newly created Error until setDebugDetails is called. postErrorMessage sets it
         * on every Error it builds.
         */
        private MintegrateError.DebugDetails debugDetails;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public MintegrateError.DebugDetails getDebugDetails() {
            return debugDetails;
        }

        public void setDebugDetails(MintegrateError.DebugDetails debugDetails) {
            this.debugDetails = debugDetails;
        }
    }

    /**
     * The cache is static and shared by all lookups, keyed by error code. It stays empty until the
     * first getDetailedError call.
     */
    private static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

    /**
     * Returns the requested code paired with its default text. For example, 10014 yields (10014,
     * "Transaction cancelled by user.") and an unknown code such as 99999 yields null.
     */
    public static Pair<Integer, String> getDetailedError(int errorCode) {
        // Messages are filled in lazily on first lookup
        if (errorMessages.size() == 0) {
            // This call puts 70 distinct entries, so the size test fails on every later lookup and
            // the puts are not repeated.
            populateErrorMessages();
        }

        // Every stored value is a non-null literal, so a code that passes containsKey always gets
        // a Pair. The null check only matters if a null value were ever put.
        if (errorMessages.containsKey(errorCode)) {
            String message = errorMessages.get(errorCode);
            if (message != null) {
                // The first element echoes the requested code, so callers holding only the Pair
                // still know which code the text belongs to.
                Pair<Integer, String> error = new Pair<Integer, String>(errorCode, message);
                return error;
            }
        }
        // Codes with no entry fall through to here, including defined ones such as 50004. Callers
        // must check for null, as postErrorMessage does before setting the message.
        return null;
    }

    /**
     * Only getDetailedError calls this, and only while the map is empty. Every put is keyed by one
     * of the constants, so the order of the puts has no effect on lookups.
     */
    private static void populateErrorMessages() {
        //Read Card Errors
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_PROCESSING_ERROR, "Unable to process transaction, please try again.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_EMPTY_SIGNATURE, "The signature content is empty.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_PIN_MISMATCH, "PIN does not match.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_VERIFICATION_PIN_LENGTH, "Verification PIN doest not match the required length.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_AMOUNT_CANNOT_BE_NULL_ZERO, "Transaction amount cannot be 0.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_FALLBACK, "Unable to read card data, please swipe card.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_FALLFORWARD, "Chip card detected, please insert card.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_MAX_TRANSACTION_AMOUNT, "Exceeds maximum transaction amount.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_MAX_DAILY_TRANSACTION_LIMIT_EXCEEDED, "Maximum Net Daily Sales Limit Exceeded");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_USER_CANCELLED, "Transaction cancelled by user.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CARD_REMOVED, "Card removed, during processing, transaction cancelled.");

        errorMessages.put(MintegrateError.ERROR_SET_NEW_PIN_FAIL, "Unable to set new PIN, Please ensure your new PIN is 6 digits long and try again.");
        errorMessages.put(MintegrateError.ERROR_LOG_OUT, "Error during Logout");

        errorMessages.put(MintegrateError.ERROR_LOGIN_ACTIVATION_ACCOUNT_SUSPENDED, "There is a problem with your User access. Please contact your system administrator.");
        errorMessages.put(MintegrateError.ERROR_USER_ACTIVATION_FAIL, "Invalid activation code,please verify activation code and try again.");

        errorMessages.put(MintegrateError.ERROR_COMMON_ONLY_ONE_ACTIVE_SESSION_ALLOWED, "Only one active sdk session is allowed.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CARD_READER_NOT_ACTIVATED, "Card reader not yet active. Please call support.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_WAITING_FOR_CARD_TIMEOUT, "Transaction cancelled, timeout waiting for card.");
        errorMessages.put(MintegrateError.ERROR_COMMON_INVALID_CLIENTKEY_APPID_BUNDLEID, "Authorisation failed. Invalid appid or client key.");
        errorMessages.put(MintegrateError.ERROR_COMMON_CONNECTIVITY_ISSUE, "Unable to connect, please ensure internet connection is available and try again.");
        errorMessages.put(MintegrateError.ERROR_COMMON_SERVICE_TEMPORARILY_UNAVAILABLE, "Service is temporarily unavailable, please try again later.");
        errorMessages.put(MintegrateError.ERROR_COMMON_CARD_READER_NOT_CONNECTED, "Unable to connect to card reader, please ensure card reader is active and try again.");

        errorMessages.put(MintegrateError.ERROR_SEND_RECEIPT, "Send receipt error");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CARD_READ_ERROR, "Unable to read the card. Please try again.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_CANCEL_FAILED, "Transaction cancellation failed, please check last transaction status in history.");
        errorMessages.put(MintegrateError.ERROR_SEND_RECEIPT_INVALID_EMAIL, "Unable to email receipt, please verify email address and try again.");
        errorMessages.put(MintegrateError.ERROR_GET_TRANSACTION_DETAILS, "Unable to retrieve transaction details, please try again.");
        errorMessages.put(MintegrateError.ERROR_GET_TRANSACTIONS, "Unable to retrieve transactions history, please try again or call support.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_NOT_ORIGINAL_TRANSACTION_CARD, "Please use same card as original transaction.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_ACTIVATION_FAILED, "The connected card reader can't be registered.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_FAILED_BATTERY_NOT_ENOUGH, "Low battery. Please recharge card reader and try again.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_FAILED_ATTEMPTS_EXCEEDED, "Unable to update card reader, please call support.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_FAILED, "Card reader update failed, please try again.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_RECORD_NOT_FOUND, "Unable to update card reader - record not found, please call support.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_NOT_AUTHORISED, "Unauthorised card reader, please call support.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_SECURITY_SETTINGS_FAILED, "Unable to update card reader security settings, please try again.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_NOT_UPDATED, "Transaction cancelled. Card reader update required.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_REFUND_NO_REFUND_CAPABILITY, "Refund not allowed, please call your system administrator.");

        errorMessages.put(MintegrateError.ERROR_LOGIN_USER_NOT_AUTHENTICATED, "Invalid user Id or PIN, please check your details and try again.");
        errorMessages.put(MintegrateError.ERROR_FORGOT_PIN_INVALID_MUID_FORMAT, "Mobile User ID email format is incorrect.");
        errorMessages.put(MintegrateError.ERROR_FORGOT_PIN_SEND_RESET_EMAIL_FAIL, "Unable to reset PIN at this time, please try again later or call support if error persists.");

        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CARD_NOT_SUPPORTED, "Card type not supported, please use another card.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_FILE_DOWNLOAD_FAILED, "Download update files failed.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_PIN_TIME_OUT, "Transaction cancelled, timeout waiting for PIN.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_UNKNOWN_STATUS, "Transaction might have not been processed. Check transaction history to see if transaction was successful.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_INVALID_CARD_NO_FALLBACK_ALLOWED, "Unable to read card data,transaction cancelled.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_ACCOUNT_SELECTION_TIME_OUT, "Transaction cancelled, timeout waiting for account selection.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_NO_APPLICATION_SELECTED, "No application selected, please select application.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_NOT_AUTHORISED_FOR_REFUND, "Transaction not authorised for refund. Please check your transaction request Id.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_REFUNDED, "Transaction amount already refunded.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_AUTHORISED_AMOUNT, "Refund amount exceeds authorised amount.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_NOT_SUPPORTED, "Contactless not supported.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP_OR_SWIPE, "Please Insert or Swipe card.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP, "Please insert card.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UPDATE_VERIFICATION_FAILED, "Update verification failed. Please try again.");
        errorMessages.put(MintegrateError.ERROR_SESSION_EXPIRED, "Session expired, please login again.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_TRANSACTION_DECLINED_FALLBACK_TO_CHIP, "Transaction retry, please insert card.");
        errorMessages.put(MintegrateError.ERROR_TRANSACTION_DETAIL_NOT_FOUND_FOR_INVOICE_NUMBER, "Transaction not found for Invoice Number.");
        errorMessages.put(MintegrateError.ERROR_LOGIN_PASSWORD_USED, "Password already been used. Please use a different password.");
        errorMessages.put(MintegrateError.ERROR_SUBMIT_REFUND_WAITING_FOR_MERCHANT_SIGNATURE_TIMEOUT, "Transaction cancelled, timeout waiting for merchant signature.");
        errorMessages.put(MintegrateError.ERROR_SEND_RECEIPT_PRINTER_NOT_CONNECTED, "Printer not detected.");
        errorMessages.put(MintegrateError.ERROR_GET_USER_RECEIPT, "Unable to get the receipt, please try again.");
        errorMessages.put(MintegrateError.ERROR_COMMON_INCOMPATIBLE_CARD_READER_CONNECTED, "The connected card reader is incompatible with this app.");
        errorMessages.put(MintegrateError.ERROR_COMMON_INVALID_MINTEGRATE_VERSION, "Please update the current version of the app to process this request.");
        errorMessages.put(MintegrateError.ERROR_LOGIN_WEAK_NEW_PIN, "Please create a PIN without repeating or sequential numbers.");
        // Codes 25003, 25005 and 25011 map to identical text. Anything that needs to tell these
        // cases apart must compare the code, not the message.
        errorMessages.put(MintegrateError.ERROR_LOGIN_FAILED_USER_MERCHANT_SUSPENDED, "There is a problem with your User access. Please contact your system administrator.");
        errorMessages.put(MintegrateError.ERROR_LOGIN_ACTIVATION_ACCOUNT_TERMINATED, "There is a problem with your User access. Please contact your system administrator.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_ACTIVATION_ALREADY_REGISTERED_WITH_ANOTHER_COMPANY, "Card reader activation failed, already registered with another company.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_ACTIVATION_SLOTS_NOT_AVAILABLE, "Card reader activation failed, please call support.");
        errorMessages.put(MintegrateError.ERROR_CARD_READER_UNABLE_TO_COMMUNICATE, "Unable to communicate with card reader, please try again.");

    }


    //Mintegrate custom methods
    public static void postErrorMessage(final RequestBase.Callback callback, final Session session, final int debugCode, final String debugMessage, final int errorCode, final int errorState, final MintegrateError.DebugDetails.OriginStates errorOrigin) {

        // The callback is delivered on the main thread
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    // The method parameters are final so this anonymous Runnable can capture them.
                    // run executes later on the main looper, so postErrorMessage returns to its
                    // caller before onError fires.
                    @Override
                    public void run() {
                        // The Error and its message lookup are built inside run, on the main
                        // thread. If no lookup has happened before, the message map is populated
                        // on the main thread here.
                        MintegrateError.Error mintegrateError = new MintegrateError.Error();
                        mintegrateError.setCode(errorCode);

                        // For a code with no text, such as 50005, error is null and the message
                        // stays null, while the code is still set.
                        Pair<Integer, String> error = MintegrateError.getDetailedError(errorCode);
                        if (error != null) {
                            // second holds the default text for errorCode.
                            mintegrateError.setMessage((String) error.second);
                        }

                        // The debug part keeps the raw inputs, independent of errorCode. For
                        // example, debugCode 401, debugMessage "denied", errorCode 25000,
                        // errorState 3 and AUTH_SERVER give code 25000 with the invalid user text,
                        // and debug details of 401, "denied", state 3 and origin ordinal 1.
                        MintegrateError.DebugDetails debugDetails = new MintegrateError.DebugDetails();
                        // setCode and setMessage are inherited from Error, so the debug code and
                        // message sit in the same kind of fields as the public ones.
                        debugDetails.setCode(debugCode);
                        debugDetails.setMessage(debugMessage);
                        debugDetails.setErrorState(errorState);
                        // A null errorOrigin here replaces the OTHER default with null, and a
                        // later getErrorOrigin call would then throw.
                        debugDetails.setErrorOrigin(errorOrigin);
                        mintegrateError.setDebugDetails(debugDetails);
                        // The null check runs only after both objects are built. With a null
                        // callback, the error is created and then dropped without being delivered,
                        // and no exception is raised.
                        if (callback != null)
                            callback.onError(session, mintegrateError);
                    }
                });
    }
}
