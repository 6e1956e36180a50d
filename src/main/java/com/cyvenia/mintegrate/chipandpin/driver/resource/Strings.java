/*
 * Holds shared constants for the card-reader driver: integer error codes, message strings named
 * after those codes, and two families of display text. A code X and its text X_MESSAGE are linked
 * only by name, and nothing in this class maps one to the other. Strings containing %s are format
 * patterns whose arguments must be supplied in the order the slots appear.
 */
package com.cyvenia.mintegrate.chipandpin.driver.resource;

public class Strings {
	
	/**
	 * This is a text-only error, with no numeric code paired with it in this class.
	 */
	public static final String BER_TLV_PARSING_ERROR = "Response parsing error.";
	
	/**
	 * The values fall in separate decimal bands: 1001 to 1009, 2000 to 2009, then 8103, 9001,
	 * 10001 to 10016, 30000, 40741 and 40769.
	 */
	public static final int MIURA_ERROR_ICC_CHIP_ERROR = 1001;
	public static final int MIURA_ERROR_BLUETOOTH_NOT_TURNED_ON = 1002;
	public static final int MIURA_ERROR_ICC_CARD_NOT_DETECTED = 1004;
	public static final int MIURA_ERROR_TIMEOUT = 1005;
	public static final int MIURA_ERROR_INVALID_RESPONSE_PACKET = 1006;
	public static final int MIURA_ERROR_DEVICE_CONNECTION_LOST = 1007;
	public static final int MIURA_ERROR_DEVICE_UNABLE_CONNECT = 1008;
	public static final int MIURA_ERROR_CONTINUE_TRANSACTION_ERROR = 1009;
	public static final int MIURA_ERROR_COMMON_COMMAND_APDU_FAIL = 2000;
	public static final int MIURA_ERROR_REQUIRED_FILES_NOT_FOUND = 2001;
	public static final int MIURA_ERROR_TIMEOUT_WAIT_FOR_CARD = 2002;
	public static final int MIURA_ERROR_TIMEOUT_WAIT_FOR_PIN = 2003;
	public static final int MIURA_ERROR_TIMEOUT_WAIT_FOR_ACCOUNT_SELECTION = 2004;
	public static final int MIURA_ERROR_CONTACTLESS_TO_CHIP_SWIPE_FALLBACK = 2005;
	public static final int MIURA_ERROR_INVALID_EMV_CARD = 2006;
	public static final int MIURA_ERROR_CONTACTLESS_TO_CHIP_FALLBACK = 2007;
	public static final int MIURA_ERROR_CONTACTLESS_DECLINED_FALLBACK_TO_CHIP = 2008;
	public static final int MIURA_ERROR_CONTACTLESS_NOT_SUPPORTED = 2009;
	public static final int MIURA_ERROR_BLUETOOTH_NOT_SUPPORTED = 10009;
	public static final int MIURA_ERROR_DEVICE_NOT_PAIRED = 10009;
	public static final int MIURA_ERROR_SESSION_ALREADY_ACTIVE = 30000;

	/**
	 * This value is written in hex while its neighbours are decimal. The int value is the same
	 * either way, so comparing it with the decimal form matches.
	 */
	public static final int MIURA_ERROR_ICC_CHIP_ERROR_ALLOW_FALL_BACK = 0x2329; // 9001

	public static final int MIURA_ERROR_MAGSTRIPE_ERROR_FALL_FORWARD = 8103;

	public static final int MIURA_ERROR_MAGSTRIPE_ERROR = 10016;

	public static final int MIURA_ERROR_GET_ONLINEPIN_ERROR = 10001;
	public static final int MIURA_ERROR_FILE_NOT_FOUND = 10002;
	public static final int MIURA_ERROR_FALLBACK_NOT_ALLOWED = 40741; 
	public static final int MIURA_ERROR_USER_CANCELLED_TRANSACTION = 40769;
	public static final int MIURA_ERROR_DEVICE_MALFUNCTION = 10003;
	public static final int MIURA_ERROR_TRANSACTION_NOT_SUPPPORTED = 10004;


	/**************************************** Error Messages Start ***********************************************/
	public static final String MIURA_ERROR_ICC_CHIP_ERROR_MESSAGE = "ICC Chip Error, Not EMV Compatible";
	public static final String MIURA_ERROR_BLUETOOTH_NOT_TURNED_ON_MESSAGE = "Please turn on bluetooth.";
	public static final String MIURA_ERROR_ICC_CARD_NOT_DETECTED_MESSAGE = "ICC Card Not Detected";
	public static final String MIURA_ERROR_TIMEOUT_MESSAGE = "Transaction cancelled due to timeout.";
	public static final String MIURA_ERROR_INVALID_RESPONSE_PACKET_MESSAGE = "Invalid response packet.";
	public static final String MIURA_ERROR_DEVICE_CONNECTION_LOST_MESSAGE = "Bluetooth connection lost. Please try again.";
	public static final String MIURA_ERROR_DEVICE_UNABLE_CONNECT_MESSAGE = "Unable to connect to the paired device. Please try again.";
	public static final String MIURA_ERROR_CONTINUE_TRANSACTION_ERROR_MESSAGE = "Continue Transaction Error, Transaction needs to be reversed";
	public static final String MIURA_ERROR_COMMON_COMMAND_APDU_FAIL_MESSAGE = "MIURA Command Fail";
	public static final String MIURA_ERROR_REQUIRED_FILES_NOT_FOUND_MESSAGE = "The required files are not found in the device. Try factory reset.";
	/**
	 * The wait-for-card, wait-for-PIN and account-selection timeouts each have their own code and
	 * text, apart from the general timeout message.
	 */
	public static final String MIURA_ERROR_TIMEOUT_WAIT_FOR_CARD_MESSAGE = "Time Out Wait for Card";
	public static final String MIURA_ERROR_TIMEOUT_WAIT_FOR_PIN_MESSAGE = "Time Out Wait for PIN";
	public static final String MIURA_ERROR_TIMEOUT_WAIT_FOR_ACCOUNT_SELECTION_MESSAGE = "Time Out Wait for Account Selection";
	/**
	 * The three contactless fallback cases each have a different prompt: insert or swipe, insert
	 * only, or retry with insert.
	 */
	public static final String MIURA_ERROR_CONTACTLESS_TO_CHIP_SWIPE_FALLBACK_MESSAGE = "Please insert or swipe card";
	public static final String MIURA_ERROR_INVALID_EMV_CARD_MESSAGE = "Invalid EMV Card.";
	public static final String MIURA_ERROR_CONTACTLESS_TO_CHIP_FALLBACK_MESSAGE = "Please insert card";
	public static final String MIURA_ERROR_CONTACTLESS_DECLINED_FALLBACK_TO_CHIP_MESSAGE = "Transaction retry, please insert card";
	public static final String MIURA_ERROR_CONTACTLESS_NOT_SUPPORTED_MESSAGE = "Contactless transaction not supported";
	public static final String MIURA_ERROR_BLUETOOTH_NOT_SUPPORTED_MESSAGE = "This device does not support bluetooth";
	public static final String MIURA_ERROR_DEVICE_NOT_PAIRED_MESSAGE = "Card reader not paired.";
	public static final String MIURA_ERROR_SESSION_ALREADY_ACTIVE_MESSAGE = "There is already an active session. Please close and try again.";

	public static final String MIURA_ERROR_ICC_CHIP_ERROR_ALLOW_FALL_BACK_MESSAGE = "ICC chip error, fall back allowed";
	public static final String MIURA_ERROR_MAGSTRIPE_ERROR_FALL_FORWARD_MESSAGE = "Magstripe not allowed, fall forward";
	public static final String MIURA_ERROR_MAGSTRIPE_ERROR_MESSAGE = "Unable to read card, please try again";
	public static final String MIURA_ERROR_GET_ONLINEPIN_ERROR_MESSAGE = "Get Onine PIN Error";
	public static final String MIURA_ERROR_FILE_NOT_FOUND_MESSAGE = "File not found to read";
	public static final String MIURA_ERROR_USER_CANCELLED_TRANSACTION_MESSAGE = "User cancelled";
	public static final String MIURA_ERROR_DEVICE_MALFUNCTION_MESSAGE = "Device malfunction";
	public static final String MIURA_ERROR_TRANSACTION_NOT_SUPPPORTED_MESSAGE = "Transaction not supported";

	/**************************************** Error Messages End ***********************************************/


	/*********************** MIURA DISPLAY STRING CONSTANTS ********************************/

	public static final String MIURA_DISPLAY_TEXT_PLEASE_INSERT_SWIPE_CARD_WITH_AMOUNT = "Please Insert or-Swipe Card- %s -Amount:$%s";
	/**
	 * There are two %s slots, filled in order: the first follows 'Card-' and the second is the
	 * amount, which comes right after a literal dollar sign. The amount argument should therefore
	 * carry no currency symbol of its own.
	 */
	public static final String MIURA_DISPLAY_TEXT_PLEASE_SWIPE_CARD = "Please Swipe Card- %s -Amount:$%s";
	public static final String MIURA_DISPLAY_TEXT_PLEASE_INSERT_CARD_WITH_AMOUNT = "Please Insert-Card- %s -Amount:$%s";
	/**
	 * These display texts use '-' where the matching response texts further down use spaces, for
	 * example this one against 'Please Remove Card'.
	 */
	public static final String MIURA_DISPLAY_TEXT_PLEASE_REMOVE_CARD = "Please Remove-Card";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_ABORTED = "Transaction-Aborted";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_APPROVED = "Transaction-Approved";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_APPROVED_WITH_SIGNATURE = "Approved With -Signature";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_DECLINED = "Transaction-Declined";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_ERROR = "Transaction-Error";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_CANCELLED = "Transaction-Cancelled";
	/**
	 * The text is identical to MIURA_DISPLAY_TEXT_CARD_ERROR_PLEASE_SWIPE_CARD, but the two are
	 * separate constants, so editing one leaves the other unchanged.
	 */
	public static final String MIURA_DISPLAY_TEXT_PLEASE_SWIPE_CARD_TRY_AGAIN = "Card Error- -Please Swipe-Card";	
	public static final String MIURA_DISPLAY_TEXT_CARD_ERROR_PLEASE_REMOVE = "Card Error-Please Remove-Card and Try-Again";
	public static final String MIURA_DISPLAY_TEXT_APPLICATION_SELECTION = "Application-Selection";
	public static final String MIURA_DISPLAY_TEXT_PROCESSING_PLEASE_WAIT = "Processing-Please Wait";
	public static final String MIURA_DISPLAY_TEXT_AUTHORISING_PLEASE_WAIT = "Authorising-Please Wait";
	public static final String MIURA_DISPLAY_TEXT_CANCELLING = "Cancelling";
	public static final String MIURA_DISPLAY_TRANSACTION_CANCELLED_CARD_REMOVED = "Transaction-Cancelled-Card Removed-During Payment";
	public static final String MIURA_DISPLAY_TEXT_CARD_NOT_SUPPORTED = "Transaction -Error-Card Not-Supported";
	public static final String MIURA_DISPLAY_TEXT_WAIT_FOR_CARD_TAP_TIMEOUT = "Transaction-Cancelled-Time Out-Waiting for Card";
	public static final String MIURA_DISPLAY_TEXT_WAIT_FOR_PIN_TIMEOUT = "Transaction-Cancelled-Time Out Waiting-for PIN";
	public static final String MIURA_DISPLAY_TEXT_UNABLE_PROCESS_TRANSACTION = "Transaction-Cancelled-Unable to Process-Transaction";
	public static final String MIURA_DISPLAY_TEXT_WAITING_FOR_SIGNATURE_TIMEOUT = "Transaction Cancelled-Time Out-Waiting for-Signature";
	public static final String MIURA_DISPLAY_TEXT_INSTALLING_UPDATES = "Installing-Updates";
	public static final String MIURA_DISPLAY_TEXT_CHECKING_UPDATES = "Checking-Updates";
	public static final String MIURA_DISPLAY_TEXT_TRANSACTION_CANCELLED_REMOVE_CARD = "Transaction-Cancelled-Please Remove-Card";
	public static final String MIURA_DISPLAY_TEXT_PLEASE_REMOVE_CARD_AND_TAP = "Please Remove Card-and Tap";
	/**
	 * This pattern takes one argument, unlike the two-argument amount patterns above.
	 */
	public static final String MIURA_DISPLAY_TEXT_PLEASE_INSERT_CARD_WITH_TYPE = "Please-Insert Card- %s";
	/**
	 * There is no placeholder here, so the string can be used without formatting.
	 */
	public static final String MIURA_DISPLAY_TEXT_PLEASE_INSERT_SWIPE_CARD = "Please-Insert or-Swipe Card";
	public static final String MIURA_DISPLAY_TEXT_CARD_ERROR_PLEASE_SWIPE_CARD = "Card Error- -Please Swipe-Card";
	/**
	 * There are two slots: the first sits between 'try again-' and '-$', and the second is the
	 * amount after the dollar sign.
	 */
	public static final String MIURA_DISPLAY_TEXT_INVALID_CARD = "Unable to read card-Please try again-%s-$%s";

	/*******************************MIURA RESPONSE STRING DISPLAY CONSTANTS************************************************/

	public static final String MIURA_DISPLAY_RESPONSE_TEXT_CHECKING_SECURITY_UPDATES = "Checking-Security Updates";
	/**
	 * The updating text ends in 'Settings', not 'Updates' as its checking partner does.
	 */
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_UPDATING_SECURITY_UPDATES = "Updating-Security Settings";

	/**
	 * The value holds a real newline, and the second line starts with a space.
	 */
	public static final String MIURA_TERMINAL_STATUS_TRANS_ERROR_CANCEL_TRANS = "Transaction Error.\n Reverting Transaction.";
	public static final String MIURA_EXCEPTION_ILLEGAL_STATE_NOT_CONNECTED = "Card reader not connected.";
	/**
	 * Only the amount is taken here, while the matching insert-or-swipe display pattern takes two
	 * arguments.
	 */
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_PLEASE_INSERT_SWIPE_CARD = "Please Insert or Swipe Card.Amount:$%s";
	
	/**
	 * The embedded newline and the padding spaces around the amount are part of the value, so
	 * trimming them changes the string.
	 */
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_PLEASE_SWIPE_CARD = "Please Swipe Card\n   Amount:$%s   ";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_PLEASE_REMOVE_CARD = "Please Remove Card";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_TRANSACTION_ABORTED = "Transaction Aborted";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_TRANSACTION_APPROVED = "Transaction Approved";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_TRANSACTION_APPROVED_WITH_SIGNATURE = "Approved With Signature";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_TRANSACTION_DECLINED = "Transaction Declined";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_TRANSACTION_ERROR = "Transaction Error";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_TRANSACTION_CANCELLED = "Transaction Cancelled";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_CANCELLING = "Cancelling..";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_PLEASE_REMOVE_CARD_AND_TAP = "Please Remove Card And Tap";
	/**
	 * There is no hyphenated counterpart in the display section. The nearest there is
	 * MIURA_DISPLAY_TEXT_APPLICATION_SELECTION, which has different wording.
	 */
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_ACCOUNT_SELECTION = "Please Select Account";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_PROCESSING_PLEASE_WAIT = "Processing Please Wait";
	public static final String MIURA_DISPLAY_RESPONSE_TEXT_AUTHORISING_PLEASE_WAIT = "Authorising Please Wait";

}
