/*
 * Fetches transaction history in steps and hands the result to a request callback. deliver runs a
 * small state machine. From Initial it asks AppValidator whether this app's package may run
 * GET_TRANS_HISTORY, and on code 200 it moves to WaitingForHistory and calls itself again, which
 * starts a TransactionHistoryFetcher with this object as listener. The listener's onSuccess fills
 * the response and calls deliver once more, now in Completed, which passes the response to
 * callback.onCompletion. Errors from the validator or the fetcher go to
 * MintegrateError.postErrorMessage with the stored callback and session.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.DateFormatUtil;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.Constants;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.TransactionsResponse;
import com.cyvenia.mintegrate.sdk.utils.ActivityUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.TransactionHistoryFetcher;

import java.text.ParseException;

public class TransactionsHandler implements RequestTask, TransactionHistoryFetcher.TransactionHistoryListener {
    /* Class Variable Declaration */
    private enum HandlerState {
        Initial,
        WaitingForHistory,
        Completed,
        Cancelled;
        
        public static HandlerState[] getValues() {
            return values().clone();
        }
        
        public static HandlerState fromName(String name) {
            return valueOf(HandlerState.class, name);
        }
    }

    /* Request task that fetches the transaction history */
    private static final String TAG = "TransactionsHandler";
    private Session session;
    private RequestBase.Callback callback;
    private GetTransactionsRequest request;
    /**
     * Becomes WaitingForHistory only after validation returns 200, and Completed just before the
     * fetch starts, so each call to deliver takes the branch for the current stage.
     */
    private HandlerState state = HandlerState.Initial;
    private GetTransactionsResponse response;
    private TransactionHistoryFetcher historyFetcher;
    private Activity activity;

    /**
     * execute runs first, so a null request, callback or activity throws MintegrateException
     * before any field is set; session is not among the checked values. A request that is not a
     * GetTransactionsRequest fails the cast with ClassCastException.
     */
    public TransactionsHandler(RequestBase request, RequestBase.Callback callback, Session session, Activity activity) throws MintegrateException {
        execute(request, callback, activity);
        this.state = HandlerState.Initial;
        this.callback = callback;
        this.session = session;
        this.request = (GetTransactionsRequest) request;
        this.response = new GetTransactionsResponse();
        this.activity = activity;

        // Stores the request's auth token in the global settings before any request is sent.
        GlobalSettings.setAuthToken(request.getAuthToken());
    }

    @Override
    public void deliver(Object data) {
        // Without a network every step stops and reports error 70003 instead of going on.
        if (!ActivityUtils.isActivityValid(activity)) {
            // The check is made on the stored activity; when ActivityUtils reports it invalid,
            // external error 70003 is posted with origin OTHER and the state is left unchanged.
            MintegrateError.postErrorMessage(callback, session, 0, null, 70003, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return;
        }
        /* State Machine of progressing transactions */
        switch (state) {
            case Initial:
                new AppValidator(activity.getPackageName(), "GET_TRANS_HISTORY").validate(new AppValidator.ValidationCallback() {
                    @Override
                    public void onSuccess(ValidationResponse response) {
                        // Integer.valueOf throws NumberFormatException for a null or non-numeric
                        // code, and nothing here catches it.
                        int responseCode = Integer.valueOf(response.getResponseCode());
                        switch (responseCode) {
                            case Constants.HTTP_OK: {
                                state = HandlerState.WaitingForHistory;
                                deliver(null);
                                break;
                            }
                            // Any other code, for example 201 or 300, leaves the state at Initial
                            // and reports nothing to the callback.
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(ErrorHolder errorHolder) {
                        MintegrateError.postErrorMessage(callback, session, errorHolder.getInternalError(), errorHolder.getInternalErrorMessage(), errorHolder.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                    }
                });
                break;
            case WaitingForHistory:
                requestHistory();
                break;
            // Completed has no break and falls into default, which only breaks; the null check
            // matters once retry has cleared the callback.
            case Completed:
                if (callback != null) {
                    callback.onCompletion(session, response);
                }
            default:
                break;
        }
    }

    /**
     * Only resets the state and cancels any running fetch; nothing moves forward until deliver is
     * called again.
     */
    @Override
    public void start() {
        this.state = HandlerState.Initial;
        if (historyFetcher != null) {
            historyFetcher.cancel();
        }
    }

    @Override
    public void retry()
    {
        start();
        callback = null;
    }

    @Override
    public void finish() {
    }

    @Override
    public void execute(Object... params) throws MintegrateException {
        //if any argument is null, throw an exception
        for (Object object: params) {
            if (object == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }
    }

    @Override
    public void abort() {
    }


    private void requestHistory() {
        // Set before fetching so that the deliver call from onSuccess takes the Completed branch;
        // if creating or starting the fetcher throws, only the exception message is logged and the
        // callback is never told.
        state = HandlerState.Completed;
        try {
            historyFetcher = new TransactionHistoryFetcher(this.request);
            historyFetcher.fetch(this);
        } catch (Exception e) {
            LogUtils.logInfo(TAG, e.getMessage());
        }
    }

    @Override
    public void onError( final ErrorHolder errorHolder )
    {
        MintegrateError.postErrorMessage(callback, session, errorHolder.getInternalError(), errorHolder.getInternalErrorMessage(), errorHolder.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
    }

    @Override
    public void onSuccess(TransactionsResponse transactionsResponse) {
        for (GetTransactionsResponse.TransactionSummary transaction: transactionsResponse.getTransactionList()) {
                if (transaction.getTransactionDate() != null) {
                    try {
                        // Input and output use the same pattern; on a ParseException the stack
                        // trace is printed and the original date string stays.
                        String transactionDate = DateFormatUtil.convertDate(transaction.getTransactionDate(), "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss");
                        transaction.setTransactionDate(transactionDate);
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
                // Summaries are only appended to the list of the response built in the
                // constructor, so a second onSuccess adds its items after the first set.
                this.response.getTransactionSummaries().add(transaction);
        }
        this.response.setTotal( transactionsResponse.getTotal() );
        // With state Completed, this hands the filled response to callback.onCompletion, provided
        // the activity is still valid.
        deliver(null);
    }
}
