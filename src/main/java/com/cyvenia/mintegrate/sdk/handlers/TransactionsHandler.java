/*
 * Loads the transaction history through publish-driven states: an access validation for
 * GET_TRANS_HISTORY in Initial, the TransactionHistory fetch in WaitingForHistory, and delivery of
 * the collected response in Completed. This class is itself the history listener: onSuccess
 * reformats each summary's date, appends the summaries and the total to its response, and
 * publishes to deliver it. Every publish checks the network first and posts error 70003 when it is
 * down.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.TransactionsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.DateUtils;
import com.cyvenia.mintegrate.sdk.utils.NetworkUtils;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.TransactionHistory;
import com.cyvenia.mintegrate.sdk.validations.Validation;

import java.text.ParseException;

public class TransactionsHandler implements RequestHandle, TransactionHistory.Listener {

    private static final String TAG = TransactionsHandler.class.getSimpleName();

    private enum TransactionsState {
        Initial, 
        WaitingForHistory,
        Completed,
        Cancelled;

        public static TransactionsState[] copyValues() {
            return values().clone();
        }

        public static TransactionsState fromString(String text) {
            return Enum.valueOf(TransactionsState.class, text);
        }
    }

    /**
     * Advances from Initial to WaitingForHistory to Completed only through publish and its
     * callbacks; Cancelled is never assigned here.
     */
    private TransactionsState state = TransactionsState.Initial;
    private GetTransactionsRequest request;
    private ResponseCallback<GetTransactionsResponse> callback;
    private GetTransactionsResponse response;
    private Session session;
    private TransactionHistory historyFetcher;

    public TransactionsHandler(GetTransactionsRequest request,
            ResponseCallback<GetTransactionsResponse> callback, Session session)
            throws MintegrateException {
        // A null request or callback throws MintegrateException before any field is set.
        this.execute(request, callback);
        this.state = TransactionsState.Initial;
        this.callback = callback;
        this.session = session;
        this.request = request;
        this.response = new GetTransactionsResponse();
    }

    @Override
    public void publish(Object object) {
        if (!NetworkUtils.isNetworkAvailable(SessionStore.getAppContext())) {
            MintegrateError.postErrorMessage(this.callback, session,
                    0,
                    null, 70003, 0,
                    MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return;
        }
        switch (state) {
            case Initial:
                new Validation(SessionStore.getAppContext().getPackageName(), "GET_TRANS_HISTORY").validate(new Validation.Listener() {
                    @Override
                    public void onSuccess(ValidationResponse responseData) {
                        // Only a 200 code advances; other codes leave the handler at Initial
                        // without calling the callback.
                        if( Integer.valueOf(responseData.getResponseCode()) == 200) {
                            TransactionsHandler.this.state = TransactionsState.WaitingForHistory;
                            TransactionsHandler.this.publish(null);
                        }
                    }

                    @Override
                    public void onError(ErrorHolder error) {
                        MintegrateError.postErrorMessage(callback, session, error.getInternalError(),
                                error.getInternalErrorMessage(), error.getExternalError(), 0,
                                MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                    }
                });
                break;
            case WaitingForHistory:
                this.fetchTransactions();
                break;
            case Completed:
                if(callback != null) {
                    callback.onCompletion(this.session, this.response);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        this.state = TransactionsState.Initial;
        // Cancels a fetch that is in flight, if one was started.
        if(this.historyFetcher != null) this.historyFetcher.cancel();
    }

    @Override
    public void cancel() {
        this.start();
        // With the callback cleared, the final publish delivers nothing.
        this.callback = null;
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void execute(Object... args) throws MintegrateException {
        for (Object arg : args) {
            if (arg == null)
                throw new MintegrateException(
                        "Object passed to Mintegrate SDK is null");
        }
    }

    private void fetchTransactions() {
        // Marked Completed before fetching, so the publish in onSuccess delivers the result rather
        // than fetching again.
        this.state = TransactionsState.Completed;
        this.historyFetcher = new TransactionHistory(this.request);
        // This handler is the listener, so onSuccess and onError below receive the fetch outcome.
        this.historyFetcher.fetchTransactionHistory(this);
    }

    @Override
    public void onError(ErrorHolder error) {
        // Fetch failures are posted with the other-origin marker, while validation failures use
        // the access control server marker.
        MintegrateError.postErrorMessage(callback, session,
                error.getInternalError(), error.getInternalErrorMessage(),
                error.getExternalError(), 0,
                MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
    }

    @Override
    public void onSuccess(TransactionsResponse transactionsResponse) {
        // Each summary is appended to the response created in the constructor; a second onSuccess
        // would append to the same list.
        for(GetTransactionsResponse.TransactionSummary summary : transactionsResponse.getTransactionList()) {
            if(summary.getTransactionDate() != null) {
                try {
                    // The input and output patterns are identical, so a date that parses keeps its
                    // layout. A date that fails to parse prints its ParseException and is kept as
                    // it was, and the summary is still added.
                    summary.setTransactionDate(DateUtils.convertDate(
                            summary.getTransactionDate(),
                            "dd/MM/yyyy HH:mm:ss",
                            "dd/MM/yyyy HH:mm:ss"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            this.response.getTransactionSummaries().add(summary);
        }

        // The total comes from the history response, not from the number of summaries added.
        this.response.setTotal(transactionsResponse.getTotal());
        this.publish(null);
    }
}
