/*
 * Sends a transaction receipt by SMS and email after an access check, then reports completion
 * through a DefaultCallback. publish drives a small state machine. Initial runs a SEND_RECEIPT
 * validation, and a 200 result moves to WaitingForSendingReceipt and republishes to fire the send.
 * A 200 send result moves to Completed and republishes to call onCompletion. start and cancel
 * return to Initial, bump a generation counter that voids late validation results, and cancel any
 * send in flight; cancel also drops the callback.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.responses.SendReceiptResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.SendReceiptRequest2;
import com.cyvenia.mintegrate.sdk.validations.Validation;

/**
 * A send receipt object gets created at run time to handling the details of sending the receipt
 */
public class SendReceiptHandler implements RequestHandle {

    private static final String TAG = "SendReceiptHandler";

    protected enum SendReceiptState {
        Initial,
        WaitingForSendingReceipt,
        WaitingForPrinterSelection,
        Completed;
        public static SendReceiptState[] getValues(){return values().clone();}
        public static SendReceiptState valueFromName(String state){return Enum.valueOf(SendReceiptState.class, state);}
    }

    private DefaultCallback callback;
    private SendReceiptState state = SendReceiptState.Initial;
    private SendReceiptRequest request;
    private Session session;
    private SendReceiptRequest2 receiptSender;
    /**
     * Incremented by start; each validation listener keeps the value from when it began and
     * ignores its result once the two differ, e.g. it captured 0 but the counter is now 1 after a
     * restart.
     */
    private int generation;

    public SendReceiptHandler(SendReceiptRequest request, DefaultCallback callback, Session session) throws MintegrateException {
        this.callback = callback;
        this.request = request;
        this.session = session;
        execute(request, callback);
    }

    @Override
    public void publish(Object object) {

        switch (state) {
            case Initial: {
                final int validationGeneration = generation;
                Validation validation = new Validation(SessionStore.getAppContext().getPackageName(), "SEND_RECEIPT");
                validation.validate(new Validation.Listener() {
                    @Override
                    public void onSuccess(ValidationResponse response) {
                        // A result from before the last start() or cancel() is dropped.
                        if (validationGeneration != generation) {
                            return;
                        }
                        // The response code is parsed as an integer; any value other than 200
                        // leaves the state at Initial with no callback, and a non-numeric code
                        // throws NumberFormatException.
                        if (Integer.valueOf(response.getResponseCode()) == 200) {
                            state = SendReceiptState.WaitingForSendingReceipt;
                            publish(null);
                        }
                    }

                    @Override
                    public void onError(ErrorHolder error) {
                        // Validation errors go straight to the callback with the error holder's
                        // own codes, tagged as coming from the access-control server.
                        MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                    }
                });
                break;
            }
            case WaitingForSendingReceipt:
                sendReceipt();
                break;

            case Completed:
                callback.onCompletion(session);
                break;
        }
    }


    @Override
    public void start() {
        // Resetting to Initial means the next publish starts over with validation, whatever step
        // was reached.
        state = SendReceiptState.Initial;
        generation++;
        if(receiptSender != null){
            receiptSender.cancel();
        }
    }

    @Override
    public void cancel() {
        start();
        // With the callback gone, the null check in the send listener's onSuccess drops any late
        // result.
        callback = null;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // Going to the background leaves a send in flight running.
    }

    private void sendReceipt() {
        // Built from the original request's auth token, transaction request id, SMS and email, and
        // kept so start and cancel can stop it.
        receiptSender = new SendReceiptRequest2(
                request.getAuthToken(),
                request.getTransactionRequestId(),
                request.getSMS(), request.getEmail());
        receiptSender.send(new SendReceiptRequest2.SendReceiptListener() {
            @Override
            public void onSuccess(SendReceiptResponse response) {

                if (callback == null)
                    return;

                // Only 200 and 500 are acted on: 200 completes, 500 posts the error message with
                // the response code, and any other code, e.g. 404, produces no callback.
                int responseCode = Integer.valueOf(response.getResponseCode());

                switch (responseCode) {
                    case 200:
                        state = SendReceiptState.Completed;
                        publish(null);
                        break;
                    case 500: {
                            MintegrateError.postErrorMessage(callback, session, responseCode, response.getErrorMessage(), 50001, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                    }
                        break;
                }
            }

            @Override
            public void onError(ErrorHolder error) {
                // Transport or server errors are passed on with the error holder's own codes.
                MintegrateError.postErrorMessage(callback, session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            }
        });

    }

    @Override
    public void execute(Object... args) throws MintegrateException {
        // Each argument must be non-null; the first null stops the loop with a
        // MintegrateException.
        for(Object object : args) {
            if(object == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }
    }
}
