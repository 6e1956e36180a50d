/*
 * Handles the server's reply to the reversal request that
 * ChipAndPinSubmitHandler.cancelAuthorisation() submits, and finishes the transaction on the
 * handler it was built with. It reads and writes the handler's package-private fields directly
 * (transactionCallback, cancelValidator, state, paymentResponse, transactionService,
 * transactionData), so it must stay in the same package. A 200 reply marks the payment cancelled,
 * closes the reader transaction and reports completion; an error tells the reader service and
 * posts an error to the app.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.chipandpin.driver.response.MIURATransactionResponse;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;
import com.cyvenia.mintegrate.sdk.validations.CancelRequest;

class CancelTransactionCallback implements CancelRequest.CancelListener {

    final ChipAndPinSubmitHandler handler;

    CancelTransactionCallback(ChipAndPinSubmitHandler handler) {this.handler = handler;}

    @Override
    public void onSuccess(final OnlineAuthResponse onlineAuthResponse) {
        // A null cancelValidator means the request was dropped by cancel() or disconnectRequests(),
        // so the answer is ignored.
        if ((handler.transactionCallback == null) || (handler.cancelValidator == null)) {
            return;
        }

        // Cleared before any other work, so a repeated reply to the same request stops at the
        // guard above and the handler no longer sees a reversal in flight.
        handler.cancelValidator = null;

        // A null response or any code other than "200" only clears cancelValidator: the state is
        // not changed and nothing is reported to the app.
        if (onlineAuthResponse != null) {
            if (onlineAuthResponse.getResponseCode().compareTo(String.valueOf(200)) == 0) {
                handler.paymentResponse.setTransactionStatus(SubmitPaymentResponse.Status.CANCELLED);
                handler.paymentResponse.setTransactionRequestID(onlineAuthResponse.getTransactionId());

                if (handler.transactionService != null) {
                    String reason = "Transaction Cancelled";
                    // The text is chosen from the raw reversal reason held in transactionData, not
                    // the normalised value cancelAuthorisation() sent. 43 is the value
                    // handleReceiptFailure() stores through receiptErrorCode. Any other reason,
                    // such as the processor-timeout reason set by handleTimeout(), keeps the
                    // default text.
                    if (handler.transactionData.getReversalReason() == MIURATransactionResponse.ReversalReason.CHIP_DECLINED.getCode()) {
                        reason = "Transaction Cancelled- By Card.";
                    } else if (handler.transactionData.getReversalReason() == MIURATransactionResponse.ReversalReason.CUSTOMER_SIGNATURE_TIMEOUT.getCode()) {
                        reason = "Transaction Cancelled-Timeout-Waiting for-Signature";
                    } else if (handler.transactionData.getReversalReason() == 43) {
                        reason = "Transaction Cancelled-Unable to retrieve-Merchant Receipt";
                    } else if (handler.transactionData.getReversalReason() == MIURATransactionResponse.ReversalReason.MAC_VALIDATION_ERROR.getCode()) {
                        reason = "Continue Transaction Error, Transaction needs to be reversed.";
                    }

                    // The reader is told the cancel succeeded before its transaction is closed.
                    handler.transactionService.onFinishCancelTransaction(true, reason);
                    handler.transactionService.closeTransaction();
                }

                // Completed is set before the main-thread callback runs, so a later purchase reply
                // that checks the state treats the transaction as finished.
                handler.setState(ChipAndPinSubmitHandler.ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.transactionCallback.onCompletion(handler.session, handler.paymentResponse);
                    }
                });
            }
        }
    }

    @Override
    public void onError(ErrorHolder error) {
        if ((handler.transactionCallback == null) || (handler.cancelValidator == null)) {
            return;
        }

        handler.cancelValidator = null;

        // cancelAuthorisation() sets this state just before submitting, so this branch runs when
        // nothing has moved the state since and the reader is told the cancel failed. In any other
        // state the error is logged and the reader transaction is aborted.
        if (handler.state == ChipAndPinSubmitHandler.ChipAndPinState.ChipAndPinSubmitHandlerStateWaitingForOnlineAuthorisation) {
            if (handler.transactionService != null) {
                handler.transactionService.onFinishCancelTransaction(false, null);
            }
        } else {
            LogUtil.logErrorWithTag(handler.logTag, "onCancelTransactionError:" + error.getInternalErrorMessage());

            if (handler.transactionService != null) {
                handler.transactionService.abortTransactionOnError("Transaction-Error");
            }
        }

        // The ordinal is read before the state becomes Completed, so the posted error records the
        // step that failed, e.g. 6 for WaitingForOnlineAuthorisation rather than 12.
        int startupStage = handler.state.ordinal();
        handler.setState(ChipAndPinSubmitHandler.ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
        handler.postError(handler.transactionCallback, handler.session, error.getInternalError(), error.getInternalErrorMessage(), error.getExternalError(), startupStage, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
    }
}
