/*
 * Receives the merchant receipt that ChipAndPinSubmitHandler.fetchMerchantReceipt() requested, and
 * either asks the app for a signature or reverses the transaction. A missing or empty receipt, one
 * that fails Base64 decoding, or a request error each calls handleReceiptFailure(), which stores
 * reason 43 and requests a reversal.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.util.Base64;

import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;
import com.cyvenia.mintegrate.sdk.validations.ReceiptsRequest;

class ReceiptCallback implements ReceiptsRequest.ReceiptsListener {

    final ChipAndPinSubmitHandler handler;

    ReceiptCallback(final ChipAndPinSubmitHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(final ReceiptResponse response) {
        if (response.getReceipt() == null || response.getReceipt().length() == 0) {
            handler.handleReceiptFailure();
        } else {
            try {
                final byte[] bs = Base64.decode(response.getReceipt(), Base64.DEFAULT);
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the main thread, a 120-second timeout starts, the decoded image bytes
                        // are stored on the response and the app is asked to sign. If the timeout
                        // fires in the signature step, handleTimeout() reverses the transaction.
                        handler.scheduleTimeout(120000);
                        handler.paymentResponse.setReceiptData(bs);
                        handler.transactionCallback.onWaitForSignature(handler.session, handler.paymentResponse);
                    }
                });
            } catch (Exception ex) {
                handler.handleReceiptFailure();
            }
        }
    }

    @Override
    public void onError(final ErrorHolder error) {
        handler.handleReceiptFailure();
    }
}
