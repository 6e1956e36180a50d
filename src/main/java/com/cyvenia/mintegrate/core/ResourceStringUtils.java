/*
 * Holds the SDK's fixed English text as public static String fields on a class with no methods.
 * The error fields are sentences worded for a user, many with a next step such as retrying,
 * swiping, inserting or calling support. The operation fields are short upper-case identifiers.
 * Nothing here formats or localises the text. The final fields initialised with literals are
 * compile-time constants, so Java inlines their text into classes compiled against them, and those
 * classes must be recompiled to pick up an edited literal.
 */
package com.cyvenia.mintegrate.core;

/**
 * This class encapsulates the string literals used by the sdk
 */

public class ResourceStringUtils {

    /**
     * Error constants
     */
    public final static String error_device_rooted = "Mintegrate is not supported on a rooted device.";
    /**
     * For a reader that cannot be reached, this text asks the user to make it active and retry,
     * while error_card_reader_not_activated sends the user to support instead.
     */
    public final static String error_card_reader_not_connected = "Unable to connect to card reader, please ensure card reader is active and try again.";
    public final static String error_only_one_active_session_allowed = "Only one active sdk session is allowed.";
    /**
     * The text speaks only of an amount of 0.
     */
    public final static String error_payment_number_zero_null = "Transaction amount cannot be 0.";
    public final static String error_card_reader_not_activated = "Card reader not yet active. Please call support.";
    public final static String error_during_processing_payment = "Unable to process transaction, please try again.";
    public final static String error_logout = "Error during Logout";
    public final static String error_send_receipt = "Unable to send receipt, please try again.";
    public final static String error_read_error = "Unable to read the card. Please try again.";
    /**
     * Like error_transaction_unknown_state, this text tells the user to check history rather than
     * retry, because the cancellation may or may not have taken effect.
     */
    public final static String error_transaction_cancel = "Transaction cancellation failed, please check last transaction status in history.";
    public final static String error_empty_signature = "The signature content is empty.";
    public final static String error_pin_mismatch = "PIN does not match.";
    public final static String error_get_transaction_details = "Unable to retrieve transaction details, please try again.";
    public final static String error_transaction_not_found_for_invoice_number = "Transaction not found for Invoice Number.";
    public final static String error_get_transactions = "Unable to retrieve transactions history, please try again or call support.";
    public final static String error_transaction_not_found = "No transactions found for this merchant.";
    public final static String error_verification_pin_length = "Verification PIN doest not match the required length.";
    /**
     * The fallback and fallforward texts steer the cardholder in opposite directions: fallback
     * asks for a swipe when card data cannot be read, and fallforward asks for an insert when a
     * chip card is seen.
     */
    public final static String error_fallback = "Unable to read card data, please swipe card.";
    public final static String error_fallforward = "Chip card detected, please insert card.";
    public final static String error_original_transaction_card_not_used = "Please use same card as original transaction.";
    public final static String error_user_cancelled = "Transaction cancelled by user.";
    public final static String error_user_activation = "Invalid activation code,please verify activation code and try again.";
    public final static String error_invalid_email = "Unable to email receipt, please verify email address and try again.";
    public final static String error_max_daily_transaction_limit_reached = "Maximum Net Daily Sales Limit Exceeded";
    /**
     * The six-digit PIN length appears only inside this sentence and is not derived from anything,
     * so a change to the length rule needs this text changed by hand.
     */
    public final static String error_new_pin_fail = "Unable to set new PIN, Please ensure your new PIN is 6 digits long and try again.";
    /**
     * One message covers two causes: it reports an authorisation failure and also tells the user
     * to turn on automatic date and time.
     */
    public final static String error_invalid_appid_clientid = "Authorisation failed. Invalid appid or client key. Please turn on Automatic date & time under Date settings";
    public final static String error_connectivity_issue = "Unable to connect, please ensure internet connection is available and try again.";
    public final static String error_service_temporarily_unavailable = "Service is temporarily unavailable, please try again later.";
    public final static String error_app_went_to_background = "The application went to background.";
    public final static String error_card_reader_activation_not_register = "The connected card reader can't be registered.";
    /**
     * There are four timeout texts: card, PIN, account selection and merchant signature. Each one
     * begins "Transaction cancelled," so every timeout reads as a cancellation.
     */
    public final static String error_waiting_card_timeout = "Transaction cancelled, timeout waiting for card.";
    public final static String error_card_removed_during_processing = "Card removed, during processing, transaction cancelled.";
    public final static String error_user_with_no_refund_capability = "Refund not allowed, please call your merchant administrator.";
    public final static String error_user_not_authenticated = "Invalid user Id or PIN, please check your details and try again.";
    public final static String error_invalid_muid_format = "User ID format is incorrect.";
    public final static String error_reset_email_fail = "Unable to reset PIN at this time, please try again later or call support if error persists.";
    public final static String error_card_not_supported = "Card type not supported, please use another card.";
    public final static String error_tms_down_file_fail = "Download update files failed.";
    public final static String error_waiting_pin_timeout = "Transaction cancelled, timeout waiting for PIN.";
    /**
     * This text does not treat the result as a failure. It says the outcome is unknown and points
     * to transaction history.
     */
    public final static String error_transaction_unknown_state = "Transaction might have not been processed. Check transaction history to see if transaction was successful.";
    /**
     * Unlike error_fallback, this text ends the transaction instead of asking for a swipe.
     */
    public final static String error_card_not_read_fallback_not_allowed = "Unable to read card data,transaction cancelled.";
    public final static String error_waiting_for_account_selection_timeout ="Transaction cancelled, timeout waiting for account selection.";
    public final static String error_waiting_for_merchant_signature_timeout = "Transaction cancelled, timeout waiting for merchant signature.";
    /**
     * The next three texts are refund refusals: not authorised, already refunded, and a refund
     * larger than the authorised amount. error_amount_exceeds_transaction_amount further down is a
     * separate text about a maximum transaction amount.
     */
    public final static String error_transaction_not_autorised_for_refund = "Transaction not authorised for refund. Please check your transaction request Id.";
    public final static String error_transaction_already_refunded = "Transaction amount already refunded.";
    public final static String error_refund_amount_exceeds_transaction_amount = "Refund amount exceeds authorised amount.";
    public final static String error_contactless_not_supported = "Contactless not supported.";
    /**
     * The contactless fallback texts narrow step by step: this one allows insert or swipe, the
     * next allows only insert, and the declined-transaction text further down also asks for an
     * insert, framed as a retry.
     */
    public final static String error_contactless_fallback = "Please Insert or Swipe card.";
    public final static String error_contactless_fallback_to_chip = "Please insert card.";
    public final static String error_tms_validation_failed = "Update verification failed. Please try again.";
    public final static String error_session_expired_login_again = "Session expired, please login again.";
    public final static String error_contactless_transaction_declined_fallback_to_chip = "Transaction retry, please insert card.";
    public final static String error_amount_exceeds_transaction_amount = "Exceeds maximum transaction amount.";
    public final static String error_login_password_used = "Password already been used. Please use a different password.";
    public final static String error_common_incompatible_card_reader_connected = "The connected card reader is incompatible with this app.";
    public final static String error_common_invalid_version = "Please update the current version of the app to process this request.";
    /**
     * This text forbids repeated or sequential digits but gives no length; error_new_pin_fail
     * carries the length.
     */
    public final static String error_login_weak_new_pin = "Please create a PIN without repeating or sequential numbers.";
    public final static String error_login_user_merchant_suspended_or_terminated = "There is a problem with your User access. Please contact your merchant administrator.";
    /**
     * Of the two activation failures, only this one names a cause, registration with another
     * company. The next text just sends the user to support.
     */
    public final static String error_card_reader_already_register_with_other_company = "Card reader activation failed, already registered with another company.";
    public final static String error_card_reader_activation_slots_not_available = "Card reader activation failed, please call support.";
    public final static String error_card_reader_unable_to_communicate="Unable to communicate with card reader, please try again.";
    public final static String error_card_reader_battery_not_enough="Low battery. Please recharge card reader and try again.";
    /**
     * The reader update failures differ in their next step. Attempts exceeded, record not found
     * and unauthorised reader send the user to support, while the general failure and the
     * security-setting failure ask for a retry.
     */
    public final static String error_card_reader_update_failed_attempts_exceeded = "Unable to update card reader, please call support.";
    public final static String error_card_reader_update_failure = "Card reader update failed, please try again.";
    public final static String error_card_reader_update_failed_reader_not_found = "Unable to update card reader - record not found, please call support.";
    public final static String error_card_reader_update_failed_reader_not_authorised = "Unauthorised card reader, please call support.";
    public final static String error_card_reader_update_security_setting_failed = "Unable to update card reader security settings, please try again.";
    /**
     * This text cancels a transaction because the reader still needs an update, so it reads as a
     * transaction error rather than an update error.
     */
    public final static String error_card_reader_not_updated = "Transaction cancelled. Card reader update required.";
    public final static String error_get_user_receipt = "Unable to get the receipt, please try again.";
    public final static String error_submit_payment_refund_no_application_selected = "No application selected, please select application.";
    public final static String error_submit_payment_void_partial_void_not_supported="Partial void is not supported.";

    /**
     * Operation constants
     */
    public final static String operation_submit_payment = "SUBMIT_PAYMENT";
    /**
     * The operation values do not always match their field names. For example,
     * operation_get_trans_details holds "GET_TRANS_DETAIL", with no S. Match on the value, not the
     * name.
     */
    public final static String operation_submit_refund = "SUBMIT_REFUND";
    public final static String operation_get_trans_details = "GET_TRANS_DETAIL";
    public final static String operation_get_trans_history = "GET_TRANS_HISTORY";
    public final static String operation_send_receipt = "SEND_RECEIPT";
    public final static String operation_login = "LOGIN";
    public final static String operation_logout = "LOGOUT";
    public final static String operation_forgot_pin = "FORGOT_PIN";
    /**
     * The value is "DEVICE_ACTIVATION", while the field name speaks of a card reader.
     */
    public final static String operation_card_reader_activation = "DEVICE_ACTIVATION";
    /**
     * The value "CHECK_UPDATE" shares no word with the field name.
     */
    public final static String operation_tms = "CHECK_UPDATE";

    /**
     * These three fields are not final, so they are not compile-time constants. Readers load the
     * current value at run time, code may assign new text, and an edited literal takes effect
     * without recompiling callers.
     */
    public static String error_submit_payment_refund_card_not_linked_to_account = "The card is not linked to the account selected.";
    public static String error_unable_read_card_try_again = "Unable to read card data, please try again.";
    public static String error_bluetooth_disable = "Bluetooth on your phone is not enabled";
}
