/*
 * Fetches a page of transaction history: the request's record limit, date range, latest flag and
 * optional filters become a string map sent to the history endpoint. Each fetch rebuilds the
 * signed adapter, in mock form when the debug flag is set, and the search string is URL-encoded
 * before it is added. Code 200 goes to onSuccess, other codes become SDK error codes, and one EOF
 * transport failure leads to a single fresh fetch guarded by the eofRetried flag. The listener may
 * be null, and then no result is delivered.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.TransactionsResponse;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TransactionHistoryFetcher extends ApiRequest {

    private static final String TAG = TransactionHistoryFetcher.class.getName();

    public interface TransactionHistoryListener {
        void onSuccess(TransactionsResponse response);

        void onError(ErrorHolder error);
    }

    private GetTransactionsRequest request;
    private ApiServices.TransactionHistoryApi service;
    /**
     * Set while the single EOF retry is pending; a success or a final failure clears it so that
     * later fetches can retry once.
     */
    private boolean eofRetried;

    public TransactionHistoryFetcher(GetTransactionsRequest request) {
        super(GlobalSettings.getIntegratedServicesUrl(), "/transactions/getTransactionHistory/v3");
        this.request = request;
    }

    public void fetch(final TransactionHistoryListener listener) {
        if (GlobalSettings.getDebugMode()) {
            mockMode = true;
        }

        buildAdapter();

        service = getRestAdapter().create(ApiServices.TransactionHistoryApi.class);
        final Map<String, String> map = new HashMap<>();
        // String.valueOf turns the record count into text, for example 25 into "25".
        String limitString = String.valueOf(request.getNumberofRecords());

        map.put("authToken", request.getAuthToken());
        map.put("limit", limitString);
        // The flag is sent as the text true or false.
        map.put("isLatest", String.valueOf(request.isLatest()));
        // Start and end dates are put even when null, unlike the optional filters below, which are
        // added only when present.
        map.put("startDate", request.getStartDate());
        map.put("endDate", request.getEndDate());

        if (request.getTransactionsRequestId() != null) {
            map.put("transactionRequestId", request.getTransactionsRequestId());
        }

        String stanSearchKey = null;
        if (request.getSearchString() != null) {
            stanSearchKey = request.getSearchString();
        }

        // Only a non-empty search string is encoded; for example "12 34" becomes "12+34" because
        // URLEncoder uses form encoding.
        try {
            if (stanSearchKey != null && stanSearchKey.length() > 0) {
                stanSearchKey = URLEncoder.encode(stanSearchKey, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is logged and reported with 40000, and no request is sent.
            LogUtils.logInfo(TAG, e.getMessage());
            if (listener != null) {
                listener.onError(ErrorUtils.createErrorHolder(e.getMessage(), 0, 40000));
            }
            return;
        }

        if (stanSearchKey != null){
            map.put("stanSearchKey", stanSearchKey);
        }

        if (request.getCardHolderName() != null) {
           map.put("cardHolderName", request.getCardHolderName());
        }

        if (request.getCardNumber() != null) {
            map.put("cardNumber", request.getCardNumber());
        }

        if (request.getSalesNotes() != null) {
            map.put("salesNote", request.getSalesNotes());
        }

        service.getTransactionHistory(map, new Callback<TransactionsResponse>() {
            @Override
            public void success(TransactionsResponse responseObj, Response response) {
                eofRetried = false;
                handleResponse(responseObj, response);
            }

            private void handleResponse(TransactionsResponse responseObj, Response response) {

                int responseCode = responseObj != null ? ResponseCodeParser.parse(responseObj.getResponseCode()) : 0;

                if (listener != null) {

                    if (responseCode == 200) {
                        listener.onSuccess(responseObj);
                    } else {
                        int errorCode = 0;

                        // 603 maps to 25010; 500 and every other non-200 code, including 0 from a
                        // null reply, map to 40000.
                        if (responseCode == 603) {
                            errorCode = 25010;
                        } else if (responseCode == 500) {
                            errorCode = 40000;
                        } else {
                            errorCode = 40000;
                        }

                        listener.onError(ErrorUtils.createErrorHolder(responseObj != null ? responseObj.getErrorMessage() : "", 0, errorCode));
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // Example: a first EOF sets the flag and fetches again; a second EOF finds it set,
                // clears it and reports the error, so no more than two sends happen per call.
                if (retrofitError.toString().contains("java.io.EOFException") && !eofRetried) { //retry
                    eofRetried = true;
                    fetch(listener);
                } else {
                    eofRetried = false;
                    if (listener != null) {

                        int errorCode = ErrorUtils.mapRetrofitError(retrofitError);

                        // The cause's message replaces this default text whenever a cause is
                        // present.
                        String errMsg = "Transaction History Network Failure";
                        if (retrofitError.getCause() != null) {
                            errMsg = retrofitError.getCause().getMessage();
                        }
                        listener.onError(ErrorUtils.createErrorHolder(errMsg, 0, errorCode));
                    }
                }
            }

        });
    }
}
