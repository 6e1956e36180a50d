package com.cyvenia.mintegrate.core.exceptions;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cyvenia.mintegrate.core.ErrorCallback;
import com.cyvenia.mintegrate.core.ResourceStringUtils;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.requests.RequestBase;

import java.util.HashMap;

/**
 * A class that contains the list of error that can be reported by the SDK
 *
 */
public class MintegrateError {

	// Submit Payment / Refund errors
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_PROCESSING_ERROR													= 10001;
	
	/**
     * Signature content is empty.
     */
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_EMPTY_SIGNATURE														= 10002;
    
    /**
     * The user typed a wrong PIN for verification.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_PIN_MISMATCH														= 10003;
	
	/**
	 * The verification PIN is not of the required length.
	 */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_VERIFICATION_PIN_LENGTH											= 10004;
	
	/**
     * Transaction amount cannot be null or zero.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_AMOUNT_CANNOT_BE_NULL_ZERO								= 10005;
    
	/**
     * Card should be swiped.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_FALLBACK															= 10006;
	
    /**
     * Card should be inserted.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_FALLFORWARD															= 10007;
    
    /**
     * Transaction amount exceeds the max transaction amount on user merchant setting.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_MAX_TRANSACTION_AMOUNT								= 10008;
	
	/**
     * Transaction amount exceeds the max daily transaction amount on user merchant setting.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_MAX_DAILY_TRANSACTION_LIMIT_EXCEEDED								= 10009;
	
	
	/**
     * The system failed to read the card.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_READ_ERROR														= 10010;
	
	/**
     * Transaction cancel failed.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_CANCEL_FAILED											= 10011;
	
	/**
     * Not original card.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_NOT_ORIGINAL_TRANSACTION_CARD										= 10012;

	/**
	 * The outcome of the transaction is not known. The message asks the user to check the
	 * transaction history to see whether it went through.
	 */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_UNKNOWN_STATUS											= 10013;

	/**
     * Transaction cancelled by user.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_USER_CANCELLED														= 10014;
	
	/**
     * Transaction cancelled, time out waiting for card.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_WAITING_FOR_CARD_TIMEOUT											= 10015;

	/**
     * Card reader not activated.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_READER_NOT_ACTIVATED											= 10016;

	/**
     * Unable to read card data, no fallback allowed.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_INVALID_CARD_NO_FALLBACK_ALLOWED									= 10017;

	/**
	 * Transaction cancelled after a timeout while waiting for account selection.
	 */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_ACCOUNT_SELECTION_TIME_OUT								= 10018;

	/**
     * Transaction not authorised for refund
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_NOT_AUTHORISED_FOR_REFUND								= 10019;

	/**
     * Refund amount exceeds authorised amount
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_AUTHORISED_AMOUNT									= 10020;

	/**
     * Transaction cancelled, time out waiting for pin
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_PIN_TIME_OUT												= 10021;

	/**
     * Transaction already refunded, unable to refund
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_REFUNDED												= 10022;

	/**
     * Transactions with contactless/no contactless cards not supported by the card reader
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_NOT_SUPPORTED											= 10023;

	/**
     * Contactless failed, card should be inserted or swiped.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP_OR_SWIPE								= 10024;

	/**
     * Contactless failed, card should be inserted.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP										= 10025;

	/**
     * Contactless transaction declined, card should be inserted.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_TRANSACTION_DECLINED_FALLBACK_TO_CHIP					= 10026;

	/**
     * Transaction cancelled, time out waiting for merchant signature.
     */
	public static final int ERROR_SUBMIT_REFUND_WAITING_FOR_MERCHANT_SIGNATURE_TIMEOUT										= 10027;

	/**
     * Card removed during processing.
     */
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_REMOVED														= 10028;

	/**
     * Refund not allowed.
     */
	public static final int ERROR_SUBMIT_REFUND_NO_REFUND_CAPABILITY														= 10029;

	/**
     * The card reader is not connected yet 
     */
	public static final int ERROR_COMMON_CARD_READER_NOT_CONNECTED															= 20000;

	/**
	 * Card Reader activation failed.
	 */
	public static final int ERROR_CARD_READER_ACTIVATION_FAILED                            									= 20001;
	
	/**
     * The card reader is not compatible with the SDK.
     */
	public static final int ERROR_COMMON_INCOMPATIBLE_CARD_READER_CONNECTED												= 20002;

	/**
	 * Card Reader was already paired with another company.
	 */
	public static final int ERROR_CARD_READER_ACTIVATION_ALREADY_REGISTERED_WITH_ANOTHER_COMPANY						= 20003;

	/**
	 * Card Reader activation failed. Available slots  not available.
	 */
	public static final int ERROR_CARD_READER_ACTIVATION_SLOTS_NOT_AVAILABLE                            				= 20004;
	
	/**
     * The user is not authenticated
     */
	public static final int ERROR_LOGIN_USER_NOT_AUTHENTICATED																= 25000;
	
	/**
	 * Password being used is already used for the user's merchant
	 */
	public static final int ERROR_LOGIN_PASSWORD_USED 																		= 25001;
	
	/**
	 * New pin provided was weak
	 */
	public static final int ERROR_LOGIN_WEAK_NEW_PIN 																		= 25002;
	
	/**
	 * User is locked or suspended by the merchant
	 */
	public static final int ERROR_LOGIN_FAILED_USER_MERCHANT_SUSPENDED 													= 25003;

	/**
	 * Setting a new PIN failed. The message tells the user the new PIN must be 6 digits long.
	 */
	public static final int ERROR_SET_NEW_PIN_FAIL 																		= 25004;
	
	/**
	 * Indicates that the user account is suspended
	 */
	public static final int ERROR_LOGIN_ACTIVATION_ACCOUNT_SUSPENDED														= 25005;

	/**
	 * An error occurred during logout.
	 */
	public static final int ERROR_LOG_OUT																					= 25006;
	
	/**
    	Error code for user activation failure
    */
    public static final int ERROR_USER_ACTIVATION_FAIL																		= 25007;

	/**
	 * Indicates that a server temporary issue occurred during the forgot pin reseting process
	 */
	public static final int ERROR_FORGOT_PIN_SEND_RESET_EMAIL_FAIL 															= 25008;
	
	/**
	 * Indicates that muid are not of valid format
	 */
	public static final int ERROR_FORGOT_PIN_INVALID_MUID_FORMAT															= 25009;

	/**
	 * Indicates that the session is been expired
	 */
	public static final int ERROR_SESSION_EXPIRED																			= 25010;

	/**
	 * Indicates that the account registration has been terminated
	 */
	public static final int ERROR_LOGIN_ACTIVATION_ACCOUNT_TERMINATED														= 25011;

	
	/**
     * Error trying to retrieve transaction details
     */
	public static final int ERROR_GET_TRANSACTION_DETAILS																	= 30000;

	
	/**
	 * No transaction was found for the given invoice number.
	 */
	public static final int ERROR_TRANSACTION_DETAIL_NOT_FOUND_FOR_INVOICE_NUMBER											= 30001;
		
	/**
     * Error trying to retrieve transactions
     */
	public static final int ERROR_GET_TRANSACTIONS																			= 40000;
	
	/**
     * No transactions available
     */
	public static final int ERROR_TRANSACTIONS_NOT_FOUND																	= 40001;
	
	/**
     * The card reader has not enough battery to continue the firmware update process.<br><br>
     * No need to retry until the card reader is properly charged.
     */
    public static final int ERROR_CARD_READER_UPDATE_FAILED_BATTERY_NOT_ENOUGH                    						 		= 45001;
	
    /**
    * Error when the card reader update attempts have been exceeded.
    */
    public static final int ERROR_CARD_READER_UPDATE_FAILED_ATTEMPTS_EXCEEDED                    							= 45002;
    
    /**
        Error when card reader update session has failed.</p>
    */
    public static final int ERROR_CARD_READER_UPDATE_FAILED                            									= 45003;
    
    /**
	 * Card Reader UpdateRecord not found</p>
	 */
	public static final int ERROR_CARD_READER_UPDATE_RECORD_NOT_FOUND                									= 45004;
	
	/**
	 * Authorisation for card reader update check has failed.</p>
	 */
	public static final int ERROR_CARD_READER_NOT_AUTHORISED         													= 45005;

    /**
	 * Card Reader Update failed during security settings.</p>
	 */
	public static final int ERROR_CARD_READER_UPDATE_SECURITY_SETTINGS_FAILED           								= 45006;
	
	/**
	 * Card Reader Not Updated.</p>
	 * Card Reader  is not upto date  and needs to be updated before making any transaction
	 */
	public static final int ERROR_CARD_READER_NOT_UPDATED                				 								= 45007;
	
	/**
	 * Card Reader unable to communicate with device.</p>
	 * Card Reader unable to communicate with device out of range or some other connectivity issue
	 */
	public static final int ERROR_CARD_READER_UNABLE_TO_COMMUNICATE                                                     = 45010;
	
	/**
     * Card Reader Update file download section is failed
     */
    public static final int ERROR_CARD_READER_UPDATE_FILE_DOWNLOAD_FAILED                								= 45008;
    
    /**
     * Card Reader Update failed during verification section
     */
    public static final int ERROR_CARD_READER_UPDATE_VERIFICATION_FAILED                								= 45009;
    
	/**
     * Error when the email address for a receipt is invalid
     */
	public static final int ERROR_SEND_RECEIPT_INVALID_EMAIL																= 50000;

	/**
     * Error when trying to send a receipt
     */
	public static final int ERROR_SEND_RECEIPT																				= 50001;

	
	/**
     * Error when trying to retrieve a user receipt
     */
	public static final int ERROR_GET_USER_RECEIPT																			= 50002;
	
	// Mintegrate Generic Errors
	
	/**
     * The SDK version is not compatible with the configure id and environment
     */
	public static final int ERROR_COMMON_INVALID_MINTEGRATE_VERSION														= 70000;
	
	/**
     * There is an active a SDK session.
     */
	public static final int ERROR_COMMON_ONLY_ONE_ACTIVE_SESSION_ALLOWED												= 70001;

	/**
     * Error due to invalid ClientKey, AppId, BundleId etc.
     */
	public static final int ERROR_COMMON_INVALID_CLIENTKEY_APPID_BUNDLEID												= 70002;

	/**
     * Internet connection is lost.
     */
	public static final int ERROR_COMMON_CONNECTIVITY_ISSUE															    = 70003;
	
	/**
     * Service Temporarily unavailable.
     */
	public static final int ERROR_COMMON_SERVICE_TEMPORARILY_UNAVAILABLE												= 70004;

	/**
     * Bluetooth is disabled at the device
     */
    public static final int ERROR_COMMON_SERVICE_BLUETOOTH_DISABLE														 = 70005;
		
	/* Error used for Virtual payment */
	public static final int ERROR_VIRTUAL_PAYMENT_ERROR 																	= 80000;
	/**
	 * Virtual payment error codes from 80000 to 80003 have no entry in the message table. A lookup
	 * for any of them returns null.
	 */
	public static final int ERROR_VIRTUAL_PAYMENT_WEB_CONTAINER_EMPTY 														= 80001;
	/**
	 * Like 80001, this code has no entry in the message table.
	 */
	public static final int ERROR_VIRTUAL_PAYMENT_SERVER_TIMEOUT 															= 80002;
	/**
	 * Like 80001, this code has no entry in the message table.
	 */
	public static final int ERROR_VIRTUAL_PAYMENT_PROCESS_ERROR															 	= 80003;
	
	/**
	 * Error - Card type not supported.
	 **/
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_CARD_NOT_SUPPORTED 													= 10030;
	
	/**
    * Error - No application selected.
    **/
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_NO_APPLICATION_SELECTED 											= 10031;

	/**
    * Error - MSD failed
    **/
	public static final int ERROR_SUBMIT_PAYMENT_REFUND_MAG_STRIPE_DATA_READ_ERROR 										= 10032;
	
	/**
    * Error - Void Partial error
    **/
	public static final int ERROR_SUBMIT_VOID_PARTIAL_VOID_NOT_SUPPORTED													= 10033;

    /**
     * Error - Incorrect Account Type.
     **/
    public static final int ERROR_SUBMIT_PAYMENT_REFUND_INCORRECT_ACCOUNT_TYPE                                              = 10034;

    /**
     * Error - User Cancelled the tipping process.
     **/
    public static final int ERROR_TIPPING_USER_CANCEL                                                                       = 10035;

	/**
     * Data class used as an error code and message for a specific MintegrateError 
     */
	public static class Error {

		/**
		 * Public error code. postErrorMessage fills it with the resource code, which is also the
		 * key into the message table.
		 */
		private int code;
		/**
		 * May be null when the code has no entry in the message table.
		 */
		private String message;
		/**
		 * DebugDetails itself extends Error, so it also has this field. postErrorMessage never
		 * sets it on the details object.
		 */
		private DebugDetails debugDetails;

		/**
		 * @return Returns the error code
		 */
		public int getCode() {
			return code;
		}

		/**
		 * Sets the error code
		 * 
		 * @param code the error code
		 */
		public void setCode(int code) {
			this.code = code;
		}

		/**
		 * @return Returns the message code
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * Sets the error message
		 * 
		 * @param message a string describing the error
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * @return the debug details
		 */
		public DebugDetails getDebugDetails() {
			return debugDetails;
		}

		/**
		 * Sets the debug details of an error
		 * 
		 * @param debugDetails the debug details
		 */
		public void setDebugDetails(DebugDetails debugDetails) {
			this.debugDetails = debugDetails;
		}
	}
	
	/**
     * A subclass of Error  representing the debug details to an error 
     */
	public static class DebugDetails extends Error {

		/**
		 * Unset state stays 0. postErrorMessage leaves it at 0 for codes at or above 99999.
		 */
		private int errorState;
		
		/**
		 * Defaults to MARK_ORIGIN_AS_OTHER, so details whose origin is never set report ordinal 7.
		 */
		private OriginStates errorOrigin  = OriginStates.MARK_ORIGIN_AS_OTHER;

		/**
		 * The declaration order of these constants is part of the reported value, because
		 * getErrorOrigin returns the ordinal.
		 */
		public enum OriginStates {
			/**
			 * Origin of an error is from the payment server.
			 */
			MARK_ORIGIN_AS_PAYMENT_SERVER,
			/**
			 * Origin of an error is from the AUTH server.
			 */
			MARK_ORIGIN_AS_AUTH_SERVER,
			/**
			 * Origin of an error is from the Access control server.
			 */
			MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER,
			/**
			 * Origin of an error is from key injection.
			 */
			MARK_ORIGIN_AS_KEY_INJECTION,
			/**
			 * Origin of an error is from TMS.
			 */
			MARK_ORIGIN_AS_TMS,
			/**
			 * Origin of an error is at the device
			 */
			MARK_ORIGIN_AS_DEVICE_INFO,
			/**
			 * Origin of an error is the update of a transaction status
			 */
			MARK_ORIGIN_AS_UPDATE_TRAN_STATUS,
			/**
			 * Origin of an error is from The Other Service
			 */
			MARK_ORIGIN_AS_OTHER
		}
		
		/**
		 * @return the error state of an error
		 */
		public int getErrorState() {
			return errorState;
		}
		
		/**
		 * Sets the error state of an error
		 * 
		 * @param errorState the error state
		 */
		public void setErrorState(int errorState) {
			this.errorState = errorState;
		}

		/**
		 * @return the originstate of the error 
		 */
		public int getErrorOrigin() {
			// Returns the enum ordinal, not the constant. MARK_ORIGIN_AS_PAYMENT_SERVER reports 0
			// and MARK_ORIGIN_AS_OTHER reports 7. Reordering or inserting constants changes the
			// numbers callers receive.
			return errorOrigin.ordinal();
		}

		/**
		 * @param errorOrigin set the origin state of an error
		 */
		public void setErrorOrigin(OriginStates errorOrigin) {
			this.errorOrigin = errorOrigin;
		}
	}
	
	/**
	 * Shared lookup table from error code to user-facing message. It starts empty and is filled on
	 * the first call to getDetailedError, not when the class loads. Nothing here ever removes
	 * entries, so once filled it stays filled for the life of the process.
	 */
	private static HashMap<Integer, String> detailedErrors = new HashMap<Integer, String>();
	
	/**
     * @param errorcode a errorcode of a MintegrateError
     * @return a pair is errorcode and error message mapping
     */
	public static Pair<Integer, String> getDetailedError(int errorcode)
	{
		// An empty map is the only sign that the table has not been built yet. It is built once,
		// on first use. If the map were ever cleared, the next lookup would rebuild it.
		if(detailedErrors.size() == 0)
		{
			initDetailedErrors();
		}

		// Codes that initDetailedErrors never registers fall through to null. For example,
		// getDetailedError(80001) returns null. getDetailedError(10003) returns the pair (10003,
		// "PIN does not match.").
		if(detailedErrors.containsKey(errorcode))
		{
			String message = detailedErrors.get(errorcode);
			// A key stored with a null value is treated the same as a missing key, so callers
			// never receive a pair holding a null message.
			if(message != null)
			{
				return new Pair<Integer, String>(errorcode, message);
			}
		}
		return null;
	}
	
	/**
	 * Each put overwrites any earlier value for the same key, so if a code appears twice, the last
	 * line wins. Several codes share one message text; for example, 25003, 25005 and 25011 all map
	 * to the same "User access" wording. The ResourceStringUtils fields are read once, when this
	 * method runs. Any later change to those fields does not reach the table.
	 */
	private static void initDetailedErrors()
	{
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_PROCESSING_ERROR, "Unable to process transaction, please try again.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_EMPTY_SIGNATURE, "The signature content is empty.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_PIN_MISMATCH, "PIN does not match.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_VERIFICATION_PIN_LENGTH, "Verification PIN doest not match the required length.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_AMOUNT_CANNOT_BE_NULL_ZERO, "Transaction amount cannot be 0.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_FALLBACK, "Unable to read card data, please swipe card.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_FALLFORWARD, "Chip card detected, please insert card.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_MAX_TRANSACTION_AMOUNT, "Exceeds maximum transaction amount.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_MAX_DAILY_TRANSACTION_LIMIT_EXCEEDED, "Maximum Net Daily Sales Limit Exceeded");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_USER_CANCELLED,  "Transaction cancelled by user.");
		detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CARD_REMOVED,  "Card removed, during processing, transaction cancelled.");
		detailedErrors.put(ERROR_SET_NEW_PIN_FAIL, "Unable to set new PIN, Please ensure your new PIN is 6 digits long and try again.");
        detailedErrors.put(ERROR_LOG_OUT, "Error during Logout");
        detailedErrors.put(ERROR_LOGIN_ACTIVATION_ACCOUNT_SUSPENDED, "There is a problem with your User access. Please contact your merchant administrator.");
        detailedErrors.put(ERROR_USER_ACTIVATION_FAIL, "Invalid activation code,please verify activation code and try again.");
        detailedErrors.put(ERROR_COMMON_ONLY_ONE_ACTIVE_SESSION_ALLOWED, "Only one active sdk session is allowed.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CARD_READER_NOT_ACTIVATED, "Card reader not yet active. Please call support.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_WAITING_FOR_CARD_TIMEOUT, "Transaction cancelled, timeout waiting for card.");
        detailedErrors.put(ERROR_COMMON_INVALID_CLIENTKEY_APPID_BUNDLEID, "Authorisation failed. Invalid appid or client key. Please turn on Automatic date & time under Date settings");
        detailedErrors.put(ERROR_COMMON_CONNECTIVITY_ISSUE, "Unable to connect, please ensure internet connection is available and try again.");
        detailedErrors.put(ERROR_COMMON_SERVICE_TEMPORARILY_UNAVAILABLE, "Service is temporarily unavailable, please try again later.");
        detailedErrors.put(ERROR_COMMON_CARD_READER_NOT_CONNECTED, "Unable to connect to card reader, please ensure card reader is active and try again.");
        detailedErrors.put(ERROR_SEND_RECEIPT, "Unable to send receipt, please try again.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CARD_READ_ERROR, "Unable to read the card. Please try again.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_CANCEL_FAILED, "Transaction cancellation failed, please check last transaction status in history.");
        detailedErrors.put(ERROR_SEND_RECEIPT_INVALID_EMAIL, "Unable to email receipt, please verify email address and try again.");
        detailedErrors.put(ERROR_GET_TRANSACTION_DETAILS, "Unable to retrieve transaction details, please try again.");
        detailedErrors.put(ERROR_GET_TRANSACTIONS, "Unable to retrieve transactions history, please try again or call support.");
        detailedErrors.put(ERROR_TRANSACTIONS_NOT_FOUND, "No transactions found for this merchant.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_NOT_ORIGINAL_TRANSACTION_CARD, "Please use same card as original transaction.");
        detailedErrors.put(ERROR_CARD_READER_ACTIVATION_FAILED, "The connected card reader can't be registered.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_FAILED_BATTERY_NOT_ENOUGH, "Low battery. Please recharge card reader and try again.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_FAILED_ATTEMPTS_EXCEEDED, "Unable to update card reader, please call support.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_FAILED, "Card reader update failed, please try again.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_RECORD_NOT_FOUND, "Unable to update card reader - record not found, please call support.");
        detailedErrors.put(ERROR_CARD_READER_NOT_AUTHORISED, "Unauthorised card reader, please call support.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_SECURITY_SETTINGS_FAILED, "Unable to update card reader security settings, please try again.");
        detailedErrors.put(ERROR_CARD_READER_NOT_UPDATED, "Transaction cancelled. Card reader update required.");
        detailedErrors.put(ERROR_SUBMIT_REFUND_NO_REFUND_CAPABILITY, "Refund not allowed, please call your merchant administrator.");
        detailedErrors.put(ERROR_LOGIN_USER_NOT_AUTHENTICATED, "Invalid user Id or PIN, please check your details and try again.");
        detailedErrors.put(ERROR_FORGOT_PIN_INVALID_MUID_FORMAT, "User ID format is incorrect.");
        detailedErrors.put(ERROR_FORGOT_PIN_SEND_RESET_EMAIL_FAIL, "Unable to reset PIN at this time, please try again later or call support if error persists.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CARD_NOT_SUPPORTED, "Card type not supported, please use another card.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_FILE_DOWNLOAD_FAILED, "Download update files failed.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_PIN_TIME_OUT, "Transaction cancelled, timeout waiting for PIN.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_UNKNOWN_STATUS, "Transaction might have not been processed. Check transaction history to see if transaction was successful.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_INVALID_CARD_NO_FALLBACK_ALLOWED, "Unable to read card data,transaction cancelled.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_WAIT_FOR_ACCOUNT_SELECTION_TIME_OUT, "Transaction cancelled, timeout waiting for account selection.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_NOT_AUTHORISED_FOR_REFUND, "Transaction not authorised for refund. Please check your transaction request Id.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_TRANSACTION_REFUNDED, "Transaction amount already refunded.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_AMOUNT_EXCEEDS_AUTHORISED_AMOUNT, "Refund amount exceeds authorised amount.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_NOT_SUPPORTED, "Contactless not supported.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP_OR_SWIPE, "Please Insert or Swipe card.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_FALLBACK_TO_CHIP, "Please insert card.");
        detailedErrors.put(ERROR_CARD_READER_UPDATE_VERIFICATION_FAILED, "Update verification failed. Please try again.");
        detailedErrors.put(ERROR_SESSION_EXPIRED, "Session expired, please login again.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_CONTACTLESS_TRANSACTION_DECLINED_FALLBACK_TO_CHIP, "Transaction retry, please insert card.");
        detailedErrors.put(ERROR_TRANSACTION_DETAIL_NOT_FOUND_FOR_INVOICE_NUMBER, "Transaction not found for Invoice Number.");
        detailedErrors.put(ERROR_LOGIN_PASSWORD_USED, "Password already been used. Please use a different password.");
        detailedErrors.put(ERROR_SUBMIT_REFUND_WAITING_FOR_MERCHANT_SIGNATURE_TIMEOUT, "Transaction cancelled, timeout waiting for merchant signature.");
        detailedErrors.put(ERROR_GET_USER_RECEIPT, "Unable to get the receipt, please try again.");
        detailedErrors.put(ERROR_COMMON_INCOMPATIBLE_CARD_READER_CONNECTED, "The connected card reader is incompatible with this app.");
        detailedErrors.put(ERROR_COMMON_INVALID_MINTEGRATE_VERSION, "Please update the current version of the app to process this request.");
        detailedErrors.put(ERROR_LOGIN_WEAK_NEW_PIN, "Please create a PIN without repeating or sequential numbers.");
        detailedErrors.put(ERROR_LOGIN_FAILED_USER_MERCHANT_SUSPENDED, "There is a problem with your User access. Please contact your merchant administrator.");
        detailedErrors.put(ERROR_LOGIN_ACTIVATION_ACCOUNT_TERMINATED, "There is a problem with your User access. Please contact your merchant administrator.");
        detailedErrors.put(ERROR_CARD_READER_ACTIVATION_ALREADY_REGISTERED_WITH_ANOTHER_COMPANY, "Card reader activation failed, already registered with another company.");
        detailedErrors.put(ERROR_CARD_READER_ACTIVATION_SLOTS_NOT_AVAILABLE, "Card reader activation failed, please call support.");
        detailedErrors.put(ERROR_CARD_READER_UNABLE_TO_COMMUNICATE, "Unable to communicate with card reader, please try again.");
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_NO_APPLICATION_SELECTED,  "No application selected, please select application.");
        detailedErrors.put(ERROR_SUBMIT_VOID_PARTIAL_VOID_NOT_SUPPORTED,  "Partial void is not supported.");
        // These three entries take their text from ResourceStringUtils instead of literals. They
        // hold whatever those fields contain at the moment of the first lookup.
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_INCORRECT_ACCOUNT_TYPE,  ResourceStringUtils.error_submit_payment_refund_card_not_linked_to_account);
        detailedErrors.put(ERROR_SUBMIT_PAYMENT_REFUND_MAG_STRIPE_DATA_READ_ERROR,  ResourceStringUtils.error_unable_read_card_try_again);
        detailedErrors.put(ERROR_COMMON_SERVICE_BLUETOOTH_DISABLE, ResourceStringUtils.error_bluetooth_disable);
        detailedErrors.put(ERROR_TIPPING_USER_CANCEL, "User Cancelled Transaction");


	}
	
	/**
	 * Posts an error to the callback on the main thread
	 * 
	 */
	public static void postErrorMessage(final ErrorCallback callback, final Session session, final int statusCode, final String errorMessage, final int externalErrorCode, final int errorState, final MintegrateError.DebugDetails.OriginStates errorOrigin)
	{
		
		// Handler bound to the main looper, so the callback always runs on the main thread,
		// whichever thread calls this method. The post is asynchronous: this method returns before
		// onError is invoked.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				Error error = new Error();
				DebugDetails details = new DebugDetails();	
	        	// The public code of the Error is externalErrorCode, not statusCode. statusCode only
	        	// ever reaches the caller through DebugDetails.getCode().
	        	error.setCode(externalErrorCode);
	        	// codes from 99999 up carry the given message as is
	        	if(externalErrorCode  < 99999 )
	    		{
	        		// The user-facing message comes from the table, not from errorMessage. For
	        		// example, a externalErrorCode of 10014 yields "Transaction cancelled by user."
	        		// If the code has no table entry, the message stays null.
	        		Pair<Integer,String> errorDetail = getDetailedError(externalErrorCode);
	        		if(errorDetail != null)
	        			error.setMessage(errorDetail.second);
	        		
	        		// In this branch, the raw status code, raw message, state and origin all go
	        		// into the debug details. The caller therefore gets the table wording as the
	        		// message and the original detail separately.
	        		details.setCode(statusCode);
					details.setMessage(errorMessage);
					details.setErrorState(errorState);
					details.setErrorOrigin(errorOrigin);
	    		}
	    		else
	    		{
	    			// For codes at or above 99999, the caller's text is used directly. The debug
	    			// details are left with code 0, a null message, state 0 and origin
	    			// MARK_ORIGIN_AS_OTHER.
	    			error.setMessage(errorMessage);
	    		}
	        	// Debug details are attached in both branches, so getDebugDetails() on an error
	        	// from this method is never null.
	        	error.setDebugDetails(details);
	    		// A null callback makes the posted task a no-op. The Error is still built on the
	    		// main thread but then discarded.
	    		if (callback != null) 
	    		{
	    			callback.onError(session, error);
	    		}
			}
		});
	}

	/**
	 * The same as the ErrorCallback form, for callbacks declared as RequestBase.Callback.
	 */
	public static void postErrorMessage(final RequestBase.Callback callback, final Session session, final int statusCode, final String errorMessage, final int externalErrorCode, final int errorState, final MintegrateError.DebugDetails.OriginStates errorOrigin)
	{
		ErrorCallback errorCallback = null;
		if (callback != null)
		{
			errorCallback = new ErrorCallback()
			{
				@Override
				public void onError(Session session, Error error)
				{
					callback.onError(session, error);
				}
			};
		}
		postErrorMessage(errorCallback, session, statusCode, errorMessage, externalErrorCode, errorState, errorOrigin);
	}
	
	
}
