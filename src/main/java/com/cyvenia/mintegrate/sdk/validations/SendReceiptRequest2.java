package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.SendReceiptResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class handles receipt request to be sent via email and sms.
 */
public class SendReceiptRequest2 extends BaseRequest {

    /**
     * Runtime log identifier
     */
    private static final String TAG = SendReceiptRequest2.class.getName();

    /**
     * Current auth token
     */
    private String authToken;

    /**
     * Transaction request id of the transaction that will be used
     */
    private String transactionRequestId;

    /**
     * The phone number to send a text message receipt to.
     */
    private String phoneNumber;

    /**
     * The email address to send the email receipt to
     */
    private String email;

    /**
     * The number of times that the {@link #send(com.cyvenia.mintegrate.sdk.validations.SendReceiptRequest2.SendReceiptListener) send(SendReceiptListener)}
     * function has been tried for the current {@link #transactionRequestId}
     */
    private int retryCount;

    /**
     * Default constructor
     * @param authToken             {@link String} authToken
     * @param transactionRequestId  {@link String} transactionRequestId
     * @param phoneNumber           {@link String} phoneNumber
     * @param email                 {@link String} email
     * @see #SendReceiptRequest2(String, String, String, String)
     * @see BaseRequest#BaseRequest(String, String)
     */
    public SendReceiptRequest2(String authToken, String transactionRequestId, String phoneNumber, String email) {
        // The authToken argument goes into the query.
        super(SessionStore.getIntegratedServicesUrl(), "/notifications/v1/receipts");

        this.authToken = authToken;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.transactionRequestId = transactionRequestId;
        retryCount = 0;
    }

    /**
     *  Sends the receipt request to the server
     * @param listener {@link SendReceiptListener}
     * @see {@link MintegrateApi.NotificationReceiptService#sendReceipt(java.util.Map, retrofit.Callback)} }
     */
    public void send(final SendReceiptListener listener) {

        // Determine if we should use mock services or not.
        if (SessionStore.getMockMode()) {
            mockMode = true;
        }

        // Create a rest adaptor to process submission
        initRestAdapter();

        // Instantiate service
        MintegrateApi.NotificationReceiptService service = getRestAdapter().create(MintegrateApi.NotificationReceiptService.class);

        // Build the request
        Map<String, String> params = new HashMap<String, String>();
        // Values are sent unescaped, since the endpoint disables query encoding.
        params.put("authToken", authToken);
        // transactionId is always sent empty; the receipt is keyed by transactionRequestId.
        params.put("transactionId", "");
        params.put("transactionRequestId", transactionRequestId);
        params.put("phoneNumber", phoneNumber);
        params.put("email", email);

        // Delegate callback
        Callback<SendReceiptResponse> receiptCallback = new Callback<SendReceiptResponse>() {
            @Override
            public void success(SendReceiptResponse sendReceiptResponse, Response response) {

                // Reset retry flag
                retryCount = 0;

                if (sendReceiptResponse == null) {
                    if (listener != null) {
                        listener.onError(ErrorFactory.createError("", 0, 50001));
                    }
                    return;
                }

                // Parse the response code
                int code = ResponseCodes.parseCode(sendReceiptResponse.getResponseCode());

                if (code == 200) {
                    if (listener != null) {
                        listener.onSuccess(sendReceiptResponse);
                    }
                } else if (listener != null) {
                    // Codes of 99999 or above pass straight through as the error code.
                    if (code >= 99999) {
                        listener.onError(ErrorFactory.createError(sendReceiptResponse.getErrorMessage(), 0, code));
                    } else {
                        // Integer.valueOf throws on a non-numeric code; a null code is treated
                        // as 0.
                        int ec = sendReceiptResponse.getResponseCode() != null ? Integer.valueOf(sendReceiptResponse.getResponseCode()) : 0;
                        int errorCode = 50001;

                        if (ec == 603) {
                            errorCode = 25010;
                        }

                        listener.onError(ErrorFactory.createError(sendReceiptResponse.getErrorMessage(), ec, errorCode));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

                // Only EOF failures are retried; retryCount is already incremented before each
                // send, so it allows up to three retries after the first attempt.
                if ((error.toString().contains("java.io.EOFException")) && (retryCount <= 2)) {
                    // Do a retry of this
                    SendReceiptRequest2.this.send(listener);
                } else {
                    // reset retry counter
                    retryCount = 0;

                    // get error code
                    int ec = ErrorFactory.getErrorCode(error);
                    String message = "SendReceipt Network Failure";
                    if (error.getCause() != null) {
                        message = error.getCause().getMessage();
                    }

                    if (listener != null) {
                        listener.onError(ErrorFactory.createError(message, 0, ec));
                    }
                }
            }
        };

        // Incremented before sending so the failure handler sees the attempt count.
        retryCount++;
        service.sendReceipt(params, receiptCallback);
    }

    public interface SendReceiptListener {
        void onSuccess(SendReceiptResponse response);
        void onError(ErrorHolder error);
    }

}
