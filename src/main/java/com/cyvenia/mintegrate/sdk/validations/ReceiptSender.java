/*
 * Asks the notification service to send the receipt of a transaction request to a phone number and
 * an email address. The integrated-services URL is read from GlobalSettings at construction. A
 * response code string of "200" goes to onSuccess. A missing body or any other code becomes an
 * ErrorHolder. Failures caused by an EOFException resend the same request, up to three attempts in
 * all, before the mapped error is reported.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.SendReceiptResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends a transaction receipt through the notification service.
 *
 */
public class ReceiptSender extends ApiRequest {

    private static final String TAG = ReceiptSender.class.getName();
    private String authToken;
    private String phoneNumber;
    private String email;
    private String transactionRequestId;
    /**
     * Counts attempts in the current series, so the EOF retry in failure can stop; it is reset to
     * zero whenever the series ends.
     */
    private int retryCount;

    /**
     * Initializes the fetcher for sending receipts on the notification service.
     */
    public ReceiptSender(String authToken, String transactionRequestId, String phoneNumber, String email) {
        // The base URL is captured now, so a later change to the integrated-services URL does not
        // affect this instance.
        super(GlobalSettings.getIntegratedServicesUrl(), "/notifications/v1/receipts");
        this.authToken = authToken;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.transactionRequestId = transactionRequestId;
        this.retryCount = 0;
    }

    public void send(final ReceiptCallback callback) {

        if (GlobalSettings.getDebugMode())
           mockMode = true;
        buildAdapter();

        ApiServices.ReceiptNotificationApi receiptApi = getRestAdapter().create(ApiServices.ReceiptNotificationApi.class);

        Map<String, String> receiptParams = new HashMap<String, String>();
        receiptParams.put("authToken", authToken);
        // The transaction id is always sent empty; the request identifies the transaction only by
        // transactionRequestId.
        receiptParams.put("transactionId", "");
        receiptParams.put("transactionRequestId", transactionRequestId);
        receiptParams.put("phoneNumber", phoneNumber);
        receiptParams.put("email", email);

        // Counted before the call. The first attempt makes this 1, and failure compares it against
        // 2.
        retryCount++;
        receiptApi.getReceiptNotifications(receiptParams, new Callback<SendReceiptResponse>() {
            @Override
            public void success(SendReceiptResponse sendReceiptResponse, Response response) {
                retryCount = 0;
                // A missing body is reported with external code 50001 and the server code 0.
                if (sendReceiptResponse == null) {
                    if (callback != null)
                        callback.onError(ErrorUtils.createErrorHolder("", 0, 50001));
                    return;
                }
                // A response code other than "200" is an error, a null code included.
                if (String.valueOf(200).equalsIgnoreCase(sendReceiptResponse.getResponseCode())) {
                    if (callback != null)
                        callback.onSuccess(sendReceiptResponse);
                }
                else {
                    ErrorHolder requestError;
                    int responseCode = 0;
                    // The raw code string is converted again here, because the check above
                    // compared it only as text; a null code stays 0.
                    if (sendReceiptResponse.getResponseCode() != null)
                        responseCode = Integer.valueOf(sendReceiptResponse.getResponseCode());

                    int externalErrorCode = 50001;
                    // For example, "603" gives 25010, while "500" or a null code gives the default
                    // 50001.
                    if (responseCode == 603) {
                        externalErrorCode = 25010;
                    }
                    requestError = ErrorUtils.createErrorHolder(sendReceiptResponse.getResponseMessage(),
                            responseCode, externalErrorCode);

                    // As on the success path, this call is null-checked.
                    if (callback != null)
                        callback.onError(requestError);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Trace: attempt 1 has count 1 and is resent, attempt 2 has count 2 and is resent,
                // attempt 3 has count 3 and stops. So an EOF failure is tried three times before
                // it is reported.
                if (retrofitError.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    send(callback);
                    return;
                }
                // Reset so that the next send starts a new series of three attempts.
                retryCount = 0;
                int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
                String message = (retrofitError.getCause() != null) ? retrofitError.getCause().getMessage() : "SendReceipt Network Failure";

                ErrorHolder errorHolder = ErrorUtils.createErrorHolder(message, 0, errorCode);
                if (callback != null) callback.onError(errorHolder);
            }

        });
    }

    public interface ReceiptCallback {

        /**
         * Receives the parsed response when its code string is "200".
         */
        void onSuccess(SendReceiptResponse response);
        /**
         * Receives the error for a missing body, a non-200 code or a network failure.
         */
        void onError(ErrorHolder errorHolder);
    }
}
