/*
 * Fetches the details of one transaction from the integrated services backend. The lookup uses
 * either the invoice number or the transaction request id from the request's transaction summary.
 * fetchTransactionDetails sets the auth header and query parameters, sends the call
 * asynchronously, and maps the server response code to a success or an SDK error code for the
 * Listener. An EOF failure triggers one resend, guarded by the retried flag that the callback and
 * the resend share. A request without a transaction summary fails immediately with error 30000.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.sdk.deserializers.TransactionDetailsResponseDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Class that performs the call to fetch details of a transaction given the transaction
 * identifier (either invoice number or transaction request id)
 */
public class TransactionDetails extends BaseRequest {

    private final String TAG = TransactionDetails.class.getName();

    private GetTransactionDetailsRequest request;
    /**
     * True only between an EOF failure and the result of its resend. Any success or final failure
     * clears it, so each fetch gets at most one resend.
     */
    private boolean retried = false;

    public TransactionDetails(GetTransactionDetailsRequest request) {
        // The base URL is read at construction, for example the integrated services URL stored by
        // a successful Validation.
        super(SessionStore.getIntegratedServicesUrl(), "/transactions/getTransactionDetail/v3");
        this.request = request;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(GetTransactionDetailsResponse.class, new TransactionDetailsResponseDeserializer())
                .create();
        this.converter = new GsonConverter(gson);
    }

    /**
     * Calls the backend and retrieves the details of this particular transaction
     * @param listener Callback for communicating the success / error outcomes
     */
    public void fetchTransactionDetails(final Listener listener) {
        if(SessionStore.getMockMode()) {
            mockMode = true;
        }
        initRestAdapter();

        // A null token becomes an empty header value, while the authToken query parameter below
        // still receives the raw value.
        String authToken = request.getAuthToken() == null ? "" : request.getAuthToken();
        putHeader("X-AuthToken", authToken );


        MintegrateApi.TransactionService service = getRestAdapter().create(MintegrateApi.TransactionService.class);
        Map<String, String> queryParams = new HashMap<>();

        queryParams.put("authToken", request.getAuthToken());
        queryParams.put("sdkVersion", "4.1.2.1cp");
        queryParams.put("platformType", "Android");

        GetTransactionsResponse.TransactionSummary transactionSummary = request.getTransactionSummary();
        if (transactionSummary != null) {
            // Invoice searches send the summary's STAN as invoiceNo; all other searches send its
            // transaction request id. Only one of the two keys is ever set.
            if (request.isSearchByInvoice()) {
                queryParams.put("invoiceNo", transactionSummary.getStan());
            } else {
                queryParams.put("transactionRequestId", transactionSummary.getTransactionRequestID());
            }


            service.getTransactionDetail(queryParams, new Callback<GetTransactionDetailsResponse>() {

                @Override
                public void success(GetTransactionDetailsResponse getTransactionDetailsResponse, Response response) {
                    retried = false;
                    handleSuccess(getTransactionDetailsResponse, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    // An EOF failure is retried once. Every other failure goes to the
                    // listener, if there is one.
                    if (!retried && error.toString().contains("java.io.EOFException")){
                        // Set before the resend so that an EOF failure of the resend itself falls
                        // into the error branch.
                        retried = true;
                        // The resend happens even when the listener is null.
                        retryFetch(listener);
                    } else {
                        retried = false;
                        if (listener != null) {
                            int errorCode = ErrorFactory.getErrorCode(error);
                            String errorMessage = "TransactionDetail Network Failure";
                            if(error.getCause()!=null)
                            {
                                errorMessage = error.getCause().getMessage();
                            }
                            listener.onError(ErrorFactory.createError(errorMessage, 0, errorCode));
                        }
                    }
                }

                private void handleSuccess(GetTransactionDetailsResponse transactionDetailsResponse, Response response) {
                    // A null body parses to code 0, so it takes the generic 30000 error with an
                    // empty message.
                    int responseCode = transactionDetailsResponse != null ? ResponseCodes.parseResponseCode(transactionDetailsResponse.getResponseCode()) : 0;
                    // With a null listener there is no one to report the outcome to.
                    if (listener == null) {
                        return;
                    }
                    if (responseCode != 200) {
                        int errorCode;
                        // Trace: 503 gives 30001, 603 gives 25010, and codes of 99999 and above
                        // pass through unchanged. Anything else, for example 0 or 404, gives
                        // 30000.
                        if (responseCode == 503) {
                            errorCode = 30001;
                        } else if (responseCode == 603) {
                            errorCode = 25010;
                        } else if (responseCode >= 99999) {
                            errorCode = responseCode;
                        } else {
                            errorCode = 30000;
                        }
                        listener.onError(ErrorFactory.createError(transactionDetailsResponse != null ? transactionDetailsResponse.getErrorMessage() : "", 0, errorCode));
                    } else {
                        listener.onSuccess(transactionDetailsResponse);
                    }
                }

            });
        } else if (listener != null) {
            // Without a summary no request is sent. The error is reported only if a listener
            // exists; otherwise the call does nothing.
            listener.onError(ErrorFactory.createError("Invalid Request, TransactionSummary is null", 0, 30000));
        }
    }

    /**
     * Re-runs the whole fetch, rebuilding the adapter, header and query parameters from the same
     * request object.
     */
    private void retryFetch(Listener listener) {
        fetchTransactionDetails(listener);
    }

    /** Callback interface to report success or error */
    public interface Listener {
        void onSuccess(GetTransactionDetailsResponse response);
        void onError(ErrorHolder errorHolder);
    }
}
