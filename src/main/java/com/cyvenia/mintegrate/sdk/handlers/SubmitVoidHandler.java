/*
 * Void counterpart of the refund handler: it stores the SubmitVoidRequest, calls publish with the
 * callback and then execute. It builds a RefundRequest that is marked with setVoidEnabled and
 * references the transaction being voided, with the merchant signature attached only when the base
 * class requires it.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitVoidRequest;
import com.cyvenia.mintegrate.sdk.validations.PurchaseRequest;
import com.cyvenia.mintegrate.sdk.validations.RefundRequest;

public class SubmitVoidHandler extends RefundHandler {

    private static final String       TAG = SubmitVoidHandler.class.getSimpleName();
    private SubmitVoidRequest voidRequest;

    public SubmitVoidHandler(
            SubmitVoidRequest voidRequest,
            RefundCallback refundCallback,
            Session session,
            Activity sender) throws MintegrateException {
        super(voidRequest, refundCallback, sender, session);
        // Stored before publish and execute, so that buildRequest and
        // getSourceTransactionRequestId, which both read it, see a non-null value if either runs
        // from those calls.
        this.voidRequest = voidRequest;
        // Publishes before execute, so the null check runs after the first step has started.
        publish(refundCallback);
        this.execute(sender, voidRequest, refundCallback);
    }

    @Override
    protected PurchaseRequest buildRequest() {
        RefundRequest request = new RefundRequest();
        request.setVoidEnabled(true);
        request.setTransactionReference(this.voidRequest.getVoidSourceTransactionRequestId());
        if(this.isMerchantSignatureRequired()) {
            request.setMerchantSignatureImage(transactionData.getMerchantSignatureImage());
        }
        return request;
    }

    @Override
    protected String getSourceTransactionRequestId() {
        return voidRequest.getVoidSourceTransactionRequestId();
    }

}
