/*
 * Sends a transaction's receipt to the SMS and email values in the request once the app passes
 * validation. deliver moves through SendState: Initial validates for "SEND_RECEIPT", code 200
 * moves to WaitingForSendingReceipt and starts the send, and a send response of 200 moves to
 * Completed and reports completion. A send response of 500 becomes error 50001. start resets the
 * state, cancels a running send and raises the generation so that stale validation results are
 * dropped.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.responses.SendReceiptResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.ReceiptSender;

/**
 * This class encapsulates all functionalities and operations involved in
 * submitting a receipt send request. This includes the validation of the app.
 *
 */
public class SendReceiptHandler implements RequestTask {

    /**
     * Casts the request to SendReceiptRequest, which throws if the type is wrong, and stores its
     * auth token in the global settings.
     */
    public SendReceiptHandler(final RequestBase request,
                              RequestBase.Callback callback, Session session, Activity activity)
            throws MintegrateException {
        this.activity = activity;
        this.callback = callback;
        this.request = (SendReceiptRequest) request;
        this.session = session;
        // Throws MintegrateException if activity, request or callback is null; session is not
        // checked.
        execute(activity, request, callback);
        GlobalSettings.setAuthToken(request.getAuthToken());
    }

    private static final String TAG = "SendReceiptHandler";

    @Override
    public void execute(Object... arg) throws MintegrateException {
        for (Object t : arg) {
            if (t == null) {
                throw new MintegrateException(
                        "Object passed to Mintegrate SDK is null");
            }
        }
    }

    /**
     * deliver does nothing while in WaitingForPrinterSelection.
     */
    protected enum SendState {
        Initial,
        WaitingForSendingReceipt,
        WaitingForPrinterSelection,
        Completed;

        // Copy values
        public static SendState[] copyValues() {
            return SendState.class.getEnumConstants().clone();
        }

        public static SendState byName(String name) {
            return Enum.valueOf(SendState.class, name);
        }
    }

    // Public functions
    /**
     * Advances the handler through its states.
     *
     */
    @Override
    public void deliver(Object message) {

        switch (state) {
            case Initial:
                // Captured so that a validation result arriving after start or retry can be
                // detected and dropped.
                final int validationGeneration = generation;
                new AppValidator(activity.getPackageName(), "SEND_RECEIPT")
                        .validate(new AppValidator.ValidationCallback() {
                            @Override
                            public void onSuccess(ValidationResponse validationResponse) {
                                // A result from before the last start() or retry() is dropped.
                                if (validationGeneration != generation) {
                                    return;
                                }
                                int responseCode = Integer.valueOf(validationResponse.getResponseCode());
                                switch (responseCode) {
                                    case 200:
                                        state = SendState.WaitingForSendingReceipt;
                                        deliver(null);
                                }
                            }

                            @Override
                            public void onError(ErrorHolder errorHolder) {
                                // Validation errors are passed on with the access-control-server
                                // origin and no generation check.
                                MintegrateError.postErrorMessage(
                                        callback,
                                        session,
                                        errorHolder.getInternalError(),
                                        errorHolder.getInternalErrorMessage(),
                                        errorHolder.getExternalError(),
                                        0,
                                        MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
                            }
                        });
                break;
            case WaitingForSendingReceipt:
                // Each delivery in this state builds a new sender, so delivering twice sends the
                // receipt twice.
                sendReceipt();
                break;
            case WaitingForPrinterSelection:
                break;
            case Completed:
                // Completion carries a null result.
                callback.onCompletion(session, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {

    }


    @Override
    public void start() {
        state = SendState.Initial;
        generation++;
        if (receiptSender != null) {
            // Cancelling the previous sender keeps its result from reaching the caller after a
            // restart.
            receiptSender.cancel();
        }
    }

    @Override
    public void retry() {
        // Clearing the callback makes the sender's onSuccess return early, so results of later
        // sends are dropped.
        start();
        // No callbacks
        this.callback = null;
    }

    @Override
    public void abort() {
        // Going to the background leaves a send in flight running.
    }

    // Private functions
    private void sendReceipt() {
        // The sender receives the token, transaction id, SMS value and email value straight from
        // the request.
        receiptSender = new ReceiptSender(request.getAuthToken(),
                request.getTransactionRequestId(), request.getSMS(),
                request.getEmail());
        receiptSender.send(new ReceiptSender.ReceiptCallback() {
            @Override
            public void onSuccess(
                    SendReceiptResponse sendReceiptResponse) {
                if (callback == null) {
                    return;
                }
                // A non-numeric code throws NumberFormatException; codes other than 200 and 500
                // are ignored.
                int responseCode = Integer.valueOf(sendReceiptResponse.getResponseCode());
                switch (responseCode) {
                    case 200: {
                        state = SendState.Completed;
                        deliver(null);
                        break;
                    }
                    case 500: {
                        MintegrateError
                                .postErrorMessage(
                                        callback,
                                        session,
                                        responseCode,
                                        sendReceiptResponse
                                                .getResponseMessage(),
                                        50001,
                                        0,
                                        MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                    }
                }

            }

            @Override
            public void onError(ErrorHolder errorHolder) {
                // Send errors use the generic origin, unlike validation errors.
                MintegrateError
                        .postErrorMessage(
                                callback,
                                session,
                                errorHolder
                                        .getInternalError(),
                                errorHolder
                                        .getInternalErrorMessage(),
                                errorHolder.getExternalError(),
                                0,
                                MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            }
        });
    }

    /// Class Attributes
    private SendState state = SendState.Initial;
    private Activity activity;
    private SendReceiptRequest request;
    private RequestBase.Callback callback;
    private ReceiptSender receiptSender;
    /**
     * Raised by start and compared against the value captured when a validation began.
     */
    private int generation;
    private Session session;
}
