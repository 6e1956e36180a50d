/*
 * Fetches one transaction's details through a small state machine driven by publish. From Initial
 * it runs an access validation for GET_TRANS_DETAIL, and on a 200 code it moves to
 * WaitingForTransactionDetail and publishes again, which starts the TransactionDetails fetch. The
 * fetch's success publishes once more to deliver the response in Completed. Every publish checks
 * the network first and posts error 70003 when it is unavailable; validation and fetch failures
 * are posted through MintegrateError with different origin markers.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.NetworkUtils;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.TransactionDetails;
import com.cyvenia.mintegrate.sdk.validations.Validation;

public class TransactionDetailsHandler implements RequestHandle {

    private static final String TAG = "TransactionDetails";

    /**
     * Cancelled is never assigned in this class; start and cancel return the state to Initial.
     */
    private enum TransactionDetailsState {
        Initial, 
        WaitingForTransactionDetail,
        Completed,
        Cancelled;

        public static TransactionDetailsState[] copyValues() {
            // Returns a fresh array holding all four states.
            return values().clone();
        }

        public static TransactionDetailsState fromString(String text) {
            // Case-sensitive lookup by constant name; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf(TransactionDetailsState.class, text);
        }
    }

    private TransactionDetailsState       state = TransactionDetailsState.Initial;
    private GetTransactionDetailsRequest  request;
    private ResponseCallback<GetTransactionDetailsResponse> callback;
    private GetTransactionDetailsResponse response;
    private Session session;
    private TransactionDetails            detailsFetcher;

    public TransactionDetailsHandler(GetTransactionDetailsRequest request,
            ResponseCallback<GetTransactionDetailsResponse> callback, Session session)
            throws MintegrateException {
        // Runs first, so a null request or callback throws MintegrateException before any field is
        // set; session is not checked.
        this.execute(request, callback);
        this.state = TransactionDetailsState.Initial;
        this.callback = callback;
        this.session = session;
        this.request = request;
        this.response = new GetTransactionDetailsResponse();
    }

    @Override
    public void publish(Object object) {
        // The network check runs on every publish, including the internal re-entries, so losing
        // the network between steps posts 70003 and stops the chain.
        if (!NetworkUtils.isNetworkAvailable(SessionStore.getAppContext())) {
            MintegrateError.postErrorMessage(this.callback, session,
                    0,
                    null, 70003, 0,
                    MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return;
        }
        switch (state) {
            case Initial:
                new Validation(SessionStore.getAppContext().getPackageName(), "GET_TRANS_DETAIL").validate(new Validation.Listener() {
                    @Override
                    public void onSuccess(ValidationResponse responseData) {
                        // Any code other than 200 leaves the state at Initial and reports nothing;
                        // a non-numeric code throws NumberFormatException.
                        if(Integer.valueOf(responseData.getResponseCode()) == 200) {
                            TransactionDetailsHandler.this.state = TransactionDetailsState.WaitingForTransactionDetail;
                            TransactionDetailsHandler.this.publish(null);
                        }
                    }

                    @Override
                    public void onError(ErrorHolder error) {
                        MintegrateError.postErrorMessage(callback, session,
                                error.getInternalError(),
                                error.getInternalErrorMessage(),
                                error.getExternalError(), 0,
                                MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                    }
                });
                break;
            case WaitingForTransactionDetail:
                this.fetchTransactionDetails();
                break;
            case Completed:
                if(callback != null) {
                    callback.onCompletion(this.session, this.response); }
                break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        // Resets to Initial and cancels a running fetch, so the next publish starts again from
        // validation.
        this.state = TransactionDetailsState.Initial;
        if(this.detailsFetcher != null) {
            this.detailsFetcher.cancel();
        }
    }
    @Override
    public void cancel() {
        this.start();
        // With the callback cleared, a later Completed publish delivers nothing.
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

    private void fetchTransactionDetails() {
        // Set before the fetch starts, so the success path's publish lands in the Completed branch
        // instead of fetching again.
        this.state = TransactionDetailsState.Completed;
        this.detailsFetcher = new TransactionDetails(this.request);
        this.detailsFetcher.fetchTransactionDetails(new TransactionDetails.Listener() {
            @Override
            public void onSuccess(GetTransactionDetailsResponse response) {
                // The fetched response replaces the empty one created in the constructor.
                TransactionDetailsHandler.this.response = response;
                TransactionDetailsHandler.this.publish(null);
            }
            @Override
            public void onError(ErrorHolder error)  {
                MintegrateError.postErrorMessage(callback, session,
                        error.getInternalError(), error.getInternalErrorMessage(),
                        error.getExternalError(), 0,
                        MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            }
        });
    }

}
