/*
 * Queries the integrated services backend for the transactions that match the filters in a
 * GetTransactionsRequest. fetchTransactionHistory turns the request into an auth header and query
 * parameters, URL-encoding the search string, and sends the call asynchronously. The callback
 * resends once on an EOF failure, guarded by eofRetried. It then maps response codes: 200 passes
 * the result through, 504 counts as success with an empty response, and other codes become SDK
 * errors for the Listener.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.responses.TransactionsResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Calls the backend for the transactions that match the filters of a
 * {@link GetTransactionsRequest}.
 */
public class TransactionHistory extends BaseRequest {

    private static final String TAG = TransactionHistory.class.getName();

    private GetTransactionsRequest request;
    /**
     * Rebuilt on every fetch, including the resend.
     */
    private MintegrateApi.TransactionService transactionService;
    /**
     * Set during the single resend that follows an EOF failure and cleared on success or final
     * failure, so each fetch resends at most once.
     */
    private boolean eofRetried;

    public TransactionHistory(GetTransactionsRequest request) {
        super(SessionStore.getIntegratedServicesUrl(), "/transactions/getTransactionHistory/v3");
        this.request = request;
    }

    /**
     * Performs a Transaction History request to the backend and returns the matching
     * transactions.
     * @param listener Callback for reporting success or error
     */
    public void fetchTransactionHistory(final Listener listener) {
        if(SessionStore.getMockMode()) {
            mockMode = true;
        }
        initRestAdapter();

        // A null token becomes an empty header value, while the authToken query parameter below
        // gets the raw value.
        String authToken = request.getAuthToken() == null ? "" : request.getAuthToken();
        putHeader("X-AuthToken", authToken );
        transactionService = getRestAdapter().create(MintegrateApi.TransactionService.class);
        Map<String, String> queryParams = new HashMap<>();

        queryParams.put("authToken", request.getAuthToken());
        // limit and isLatest are always sent, as strings such as "20" and "true".
        queryParams.put("limit", String.valueOf(request.getNumberOfRecords()));
        queryParams.put("isLatest",String.valueOf(request.isLatest()));
        queryParams.put("startDate", request.getStartDate());
        queryParams.put("endDate", request.getEndDate());
        queryParams.put("sdkVersion", "4.1.2.1cp");
        queryParams.put("platformType", "Android");

        // The optional filters below are added only when they are non-null.
        if (request.getTransactionsRequestId() != null) {
            queryParams.put("transactionRequestId", request.getTransactionsRequestId());
        }
        String stanSearchKey = null;
        if(request.getSearchString()!=null)
        {
            stanSearchKey = request.getSearchString();
        }
        try
        {
            // Only a non-empty search string is encoded; for example, "INV 12&3" becomes
            // "INV+12%263". An empty string is sent unencoded.
            if(stanSearchKey!=null && stanSearchKey.length() > 0)
            {
                stanSearchKey = URLEncoder.encode(stanSearchKey, "UTF-8");
            }
        }
        catch(UnsupportedEncodingException e)
        {
            // If encoding fails, the listener gets error 40000 and no request is sent.
            LogUtil.logErrorWithTag(TAG, e.getMessage());
            if (listener != null) {
                listener.onError(ErrorFactory.createError(e.getMessage(),0, 40000));
            }
            return;
        }
        if(stanSearchKey!=null)
            queryParams.put("stanSearchKey", stanSearchKey);
        if(request.getCardHolderName()!=null)
            queryParams.put("cardHolderName", request.getCardHolderName());
        if(request.getCardNumber()!=null)
            queryParams.put("cardNumber", request.getCardNumber());
        if(request.getSalesNotes()!=null)
            queryParams.put("salesNote", request.getSalesNotes());

        transactionService.getTransactionHistory(queryParams, new Callback<TransactionsResponse>() {

            @Override
            public void success(TransactionsResponse transactionsResponse, Response response) {
                eofRetried = false;
                handleSuccess(transactionsResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // A boolean here allows exactly one resend, and the resend happens even when the
                // listener is null.
                if (error.toString().contains("java.io.EOFException") && !eofRetried){
                    eofRetried = true;
                    fetchTransactionHistory(listener);
                } else {
                    eofRetried = false;
                    if (listener != null) {
                        int errorCode = ErrorFactory.getErrorCode(error);
                        String errorMessage = "Transaction History Network Failure";
                        if(error.getCause()!=null)
                        {
                            errorMessage = error.getCause().getMessage();
                        }
                        listener.onError(ErrorFactory.createError(errorMessage, 0, errorCode));
                    }
                }
            }

            private void handleSuccess(TransactionsResponse transactionsResponse, Response response) {
                // A null body parses to code 0 and falls through to the fallback 40000 error with
                // an empty message.
                int responseCode = transactionsResponse != null ? ResponseCodes.parseResponseCode(transactionsResponse.getResponseCode()) : 0;
                if (listener != null) {
                    if (responseCode == 200) {
                        listener.onSuccess(transactionsResponse);
                    } else if (responseCode == 504) {
                        // A 504 is reported as success with a new, empty TransactionsResponse
                        // instead of the server's body.
                        listener.onSuccess(new TransactionsResponse());
                    } else {
                        int errorCode;
                        // Trace: 603 gives 25010, 500 and any unlisted code give 40000, 503 gives
                        // 40001, and codes of 99999 and above pass through unchanged.
                        if (responseCode == 603) {
                            errorCode = 25010;
                        } else if (responseCode == 500) {
                            errorCode = 40000;
                        } else if (responseCode == 503) {
                            errorCode = 40001;
                        } else if (responseCode >= 99999) {
                            errorCode = responseCode;
                        } else {
                            errorCode = 40000;
                        }

                        listener.onError(ErrorFactory.createError(transactionsResponse != null ? transactionsResponse.getErrorMessage() : "", 0, errorCode));
                    }
                }
            }

        });
    }

    /** Callback interface to report success or error */
    public interface Listener {
        void onSuccess(TransactionsResponse response);
        void onError(ErrorHolder errorHolder);
    }
}
