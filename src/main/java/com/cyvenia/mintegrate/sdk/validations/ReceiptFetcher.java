/*
 * Fetches a user receipt for a transaction by sending the auth token, transaction id and printer
 * model as a string map to the receipt endpoint. Every fetch rebuilds the signed adapter,
 * switching to the mock client when the debug flag is set, and the reply arrives asynchronously.
 * Only a reply whose code text is present and parses to 200 reaches onSuccess; everything else
 * becomes an ErrorHolder, and EOF transport failures rerun fetch a limited number of times.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReceiptFetcher extends ApiRequest {

    public interface ReceiptListener {
        void onSuccess(ReceiptResponse receiptResponse);
        void onError(ErrorHolder err);
    }

    private String authToken;
    private String transactionId;
    private String printerModel;
    private ApiServices.ReceiptApi service;
    private int attemptCount;

    public ReceiptFetcher() {
        super(GlobalSettings.getIntegratedServicesUrl(), "/receipt/getuserreceipt");
        attemptCount = 0;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public void fetch(final ReceiptListener listener) {
        if (GlobalSettings.getDebugMode()) {
            mockMode = true;
        }
        buildAdapter();

        service = getRestAdapter().create(ApiServices.ReceiptApi.class);

        // Setters that were never called leave null values in the map.
        Map<String, String> map = new HashMap<>();
        map.put("authToken", authToken);
        map.put("transactionId", transactionId);
        map.put("printerModel", printerModel);

        attemptCount++;
        service.getUserReceipt(map, new Callback<ReceiptResponse>() {

            @Override
            public void success(ReceiptResponse response, Response response2) {
                handleResponse(response, response2);
            }

            private void handleResponse(ReceiptResponse responseObject, Response response) {

                // Reset on any reply so that a later fetch starts a new retry chain.
                attemptCount = 0;
                if (responseObject == null) {
                    listener.onError(ErrorUtils.createErrorHolder("", 0, 50003));
                    return;
                }
                int responseCode = ResponseCodeParser.parse(responseObject.getResponseCode());
                // Success requires the code text itself to be present as well as its parsed value
                // to equal 200.
                if (responseObject.getResponseCode() != null && responseCode == 200) {
                    listener.onSuccess(responseObject);
                } else {

                    int errorCode = 0;

                    // 603 maps to 25010; any other value maps to 50003.
                    if (responseCode == 603) {
                        errorCode = 25010;
                    } else {
                        errorCode = 50003;
                    }

                    // The message comes from the reply's error field, not from a response message.
                    String errorMessage = responseObject.getErrorMessage();

                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Because the counter is raised before each send, EOF failures are retried at
                // counts 1 and 2, so at most three sends occur.
                if (retrofitError.toString().contains("java.io.EOFException") && (attemptCount <= 2)) { // retry
                    fetch(listener);
                } else {
                    attemptCount = 0;

                    String errorMessage = "Token Network Failure";
                    if (retrofitError.getCause() != null) {
                        errorMessage = retrofitError.getCause().getMessage();
                    }

                    int errorCode = ErrorUtils.mapRetrofitError(retrofitError);
                    listener.onError(ErrorUtils.createErrorHolder(errorMessage, 0, errorCode));
                }
            }

        });

    }

    /**
     * Only delegates, so cancelling disconnects the last real connection exactly as ApiRequest
     * does.
     */
    @Override
    public void cancel() {
        super.cancel();
    }


}
