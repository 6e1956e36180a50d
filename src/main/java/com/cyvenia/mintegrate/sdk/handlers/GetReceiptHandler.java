/*
 * Fetches the customer copy of a transaction receipt in two steps driven by publish and a small
 * state enum. In Initial, publish validates the "SEND_RECEIPT" operation for this app. A 200
 * response moves the state to LoadReceiptData and calls publish again, and that call builds a
 * ReceiptRequest from the request's token, transaction id, printer model and image type. The
 * Base64 receipt is decoded into bytes and delivered as a GetReceiptResponse. start and cancel
 * return the state to Initial and release the fetcher, and cancel also drops the callback.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.util.Base64;

import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;
import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.ReceiptRequest;
import com.cyvenia.mintegrate.sdk.validations.Validation;

/**
 * @brief Get receipt Handler
 * 
 * @par Description:
 *      A handler which handles the communication between validation request call
 *      and the get receipt request call.
 *
 */

@SuppressWarnings("WeakerAccess")
public class GetReceiptHandler implements RequestHandle {

    /**
     * Initial runs validation; LoadReceiptData runs the fetch.
     */
    protected enum ReceiptState {
        Initial,
        LoadReceiptData,
        ;

        public static ReceiptState[] all() {
            return values().clone();
        }

        public static ReceiptState parse(final String name) {
            return Enum.valueOf(ReceiptState.class, name);
        }
    }

    private static final String TAG = "GetReceiptHandler";

    /**
     * Changed only by the validation success handler and by start.
     */
    private ReceiptState state = ReceiptState.Initial;

    private GetReceiptRequest request;

    /**
     * Stored as a raw ResponseCallback, so onCompletion gets the response without a compile-time
     * type check. It is set to null by cancel.
     */
    private ResponseCallback callback;

    private Session session;

    /**
     * Kept so that start and cancel can release a fetch in progress.
     */
    private ReceiptRequest fetcher;

    /**
     * execute throws MintegrateException if the request or callback is null; the fields are
     * assigned before it runs.
     */
    public GetReceiptHandler(GetReceiptRequest request, ResponseCallback<GetReceiptResponse> callback, Session session) throws MintegrateException {
        this.callback = callback;
        this.request = request;
        this.session = session;
        execute(request, callback);
    }

    @Override
    public void publish(final Object err) {
        switch (state) {
            case Initial:
                // Each Initial publish makes a new Validation, and it is not stored.
                Validation validation = new Validation(SessionStore.getAppContext().getPackageName(), "SEND_RECEIPT");
                validation.validate(new Validation.Listener() {
                    @Override
                    public void onSuccess(ValidationResponse response) {
                        if (Integer.valueOf(response.getResponseCode()) == 200) {
                            // The state is set before the recursive publish, so that call goes to
                            // the LoadReceiptData branch and starts the fetch.
                            state = ReceiptState.LoadReceiptData;
                            publish(null);
                        }
                    }

                    @Override
                    public void onError(ErrorHolder err) {
                        // Validation errors are marked as coming from the access-control server;
                        // the state stays Initial.
                        MintegrateError.postErrorMessage(callback, session, err.getInternalError(), err.getInternalErrorMessage(), err.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                    }
                });
                break;
            case LoadReceiptData:
                fetchReceipt();
                break;
        }
    }

    @Override
    public void start() {
        // Returning to Initial means the next publish validates again before fetching.
        state = ReceiptState.Initial;
        if (fetcher != null) {
            fetcher.release();
        }
    }

    @Override
    public void cancel() {
        // cancel reuses start to release the fetcher and then drops the callback; a result that
        // arrives later is dropped.
        start();
        callback = null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    private void fetchReceipt() {
        fetcher = new ReceiptRequest();
        fetcher.setAuthToken(request.getAuthToken());
        fetcher.setTransactionId(request.getTransactionRequestId());
        fetcher.setPrinterModel(request.getPrinterModel());
        fetcher.setAcceptImageType(request.getImageType());
        // false asks for the user's copy, as the getUserReceipt call below also does.
        fetcher.setBankCopy(false);
        fetcher.getUserReceipt(new ReceiptRequest.ReceiptListener() {
            @Override
            public void onSuccess(ReceiptResponse response) {
                // The receipt is decoded before the callback check, so decoding still happens
                // after a cancel and the result is thrown away.
                byte[] data = Base64.decode(response.getReceipt(), Base64.DEFAULT);
                GetReceiptResponse response1 = new GetReceiptResponse();
                response1.setData(data);
                if (callback == null) {
                    return;
                }
                callback.onCompletion(session, response1);
            }

            @Override
            public void onError(ErrorHolder err) {
                // Only the external error code and the internal message reach the caller; the
                // internal code is not passed on.
                MintegrateError.Error error = new MintegrateError.Error();
                error.setCode(err.getExternalError());
                error.setMessage(err.getInternalErrorMessage());
                if (callback == null) {
                    return;
                }
                callback.onError(session, error);
            }
        });
    }

    @Override
    public void execute(Object... obj) throws MintegrateException {
        for(Object o: obj){
            if (o == null)
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
        }
    }
}
