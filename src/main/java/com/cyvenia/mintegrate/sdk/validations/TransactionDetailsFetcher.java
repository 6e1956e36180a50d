/*
 * Fetches the details of one transaction, looked up either by the request id from a transaction
 * summary or by an invoice number. The constructor installs a Gson converter with a custom
 * deserializer for the response, which buildAdapter then applies; each fetch rebuilds the signed
 * adapter and sends the parameters as a string map. A reply with code 200 goes to onSuccess and
 * other codes map to SDK error codes, while a single EOF transport failure triggers one more
 * fetch, tracked by a flag rather than a counter. The listener may be null, and then results are
 * dropped.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.deserializers.GetTransactionDetailsDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class TransactionDetailsFetcher extends ApiRequest {

    private final String className = TransactionDetailsFetcher.class.getName();

    public interface TransactionDetailsListener {
        void onSuccess(GetTransactionDetailsResponse details);

        void onError(ErrorHolder error);
    }
    private GetTransactionDetailsRequest request;
    /**
     * True while the one allowed EOF retry is in flight; cleared by any success and by the final
     * failure so that the next fetch may retry again.
     */
    private boolean retried = false;

    public TransactionDetailsFetcher(GetTransactionDetailsRequest request) {
        super(GlobalSettings.getIntegratedServicesUrl(), "/transactions/getTransactionDetail/v3");
        this.request = request;
        Gson gson = new GsonBuilder().registerTypeAdapter(GetTransactionDetailsResponse.class, new GetTransactionDetailsDeserializer()).create();
        // Set in the constructor, before any buildAdapter call, because buildAdapter applies a
        // converter only when one is already non-null.
        converter = new GsonConverter(gson);
    }

    public void fetch(final TransactionDetailsListener listener) {
        if (GlobalSettings.getDebugMode()) {
            mockMode = true;
        }
        buildAdapter();
        ApiServices.TransactionHistoryApi service = getRestAdapter().create(ApiServices.TransactionHistoryApi.class);
        Map<String, String> map = new HashMap<String, String>();
        map.put("authToken", request.getAuthToken());
        // A summary takes precedence over the invoice number: with both present, only
        // transactionRequestId is sent. With neither, error 30000 is reported and no request is
        // made.
        if (request.getTransactionSummary() != null) {
            map.put("transactionRequestId", request.getTransactionSummary().getTransactionRequestId());
        } else if (request.getInvoiceNumber() != null && !request.getInvoiceNumber().equals("")) {
            map.put("invoiceNo", request.getInvoiceNumber());
        } else {
            if (listener != null){
                listener.onError(ErrorUtils.createErrorHolder("Invalid Request, missing parameter", 0, 30000));
            }
            return;
        }

        service.getTransactionDetail(map, new Callback<GetTransactionDetailsResponse>() {
            @Override
            public void success(GetTransactionDetailsResponse responseObj, Response response) {
                retried = false;
                handleResponse(responseObj, response);
            }

            private void handleResponse(GetTransactionDetailsResponse responseObj, Response response) {
                // A null reply is treated as code 0, which falls to the generic 30000 error with
                // an empty message.
                int responseCode = responseObj != null ? ResponseCodeParser.parse(responseObj.getResponseCode()) : 0;

                if (listener != null && responseCode == 200) {
                    listener.onSuccess(responseObj);
                } else if (listener != null) {

                    int errorCode = 0;
                    // 503 maps to 30001 and 603 to 25010; any other non-200 code maps to 30000.
                    if (responseCode == 503) {
                        errorCode = 30001;
                    } else if (responseCode == 603) {
                        errorCode = 25010;
                    } else {
                        errorCode = 30000;
                    }

                    listener.onError(ErrorUtils.createErrorHolder(responseObj != null ? responseObj.getErrorMessage() : "", 0, errorCode));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Example: a first EOF sets the flag and fetches again; a second EOF finds the
                // flag set, clears it and reports the error, so no more than two sends occur.
                if (!retried && retrofitError.toString().contains("java.io.EOFException")) { //retry
                    retried = true;
                    retry(listener);
                } else {
                    retried = false;
                    if (listener != null) {

                        int errorCode = ErrorUtils.mapRetrofitError(retrofitError);

                        String errMsg = "TransactionDetail Network Failure";
                        if (retrofitError.getCause() != null) {
                            errMsg = retrofitError.getCause().getMessage();
                        }
                        listener.onError(ErrorUtils.createErrorHolder(errMsg, 0, errorCode));
                    }
                }
            }

        });
    }

    /**
     * Goes through fetch, so the retry rebuilds the adapter and signs the request again.
     */
    private void retry(TransactionDetailsListener listener) {
        fetch(listener);
    }
}
