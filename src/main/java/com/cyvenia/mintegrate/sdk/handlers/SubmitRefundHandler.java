/*
 * Refund handler for a SubmitRefundRequest: the constructor hands the request, callback, session
 * and sender activity to RefundHandler and then runs execute. buildRequest turns the stored
 * request into a RefundRequest that references the source transaction, and
 * getSourceTransactionRequestId reports that same id.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.sdk.validations.PurchaseRequest;
import com.cyvenia.mintegrate.sdk.validations.RefundRequest;

public class SubmitRefundHandler extends RefundHandler {

	private static final String		TAG	= SubmitRefundHandler.class.getSimpleName();
	private RefundCallback			refundCallback;
	private SubmitRefundRequest 	refundRequest;

	public SubmitRefundHandler(
			SubmitRefundRequest refundRequest, 
			RefundCallback refundCallback,
			Session session, 
			Activity sender) throws MintegrateException {
		super(refundRequest, refundCallback, sender, session);

		// Runs after the super constructor, so the fields below are still null while execute
		// runs.
		this.execute(sender, refundRequest, refundCallback);
		this.refundCallback = refundCallback;
		this.refundRequest = refundRequest;
	}

	@Override
	protected PurchaseRequest buildRequest() {
		// Flags the request with setVoidRequested(true) and uses the refund's source transaction
		// request id as the reference. The merchant signature from the base class's
		// transactionData is attached only when isMerchantSignatureRequired is true.
		RefundRequest request = new RefundRequest();
		request.setVoidRequested(true);
		request.setTransactionReference(this.refundRequest.getRefundSourceTransactionRequestId());
		if(this.isMerchantSignatureRequired()) {
			request.setMerchantSignatureImage(transactionData.getMerchantSignatureImage());
		}
		return request;
	}

	@Override
	protected String getSourceTransactionRequestId() {
		// Same id that buildRequest sets as the transaction reference.
		return refundRequest.getRefundSourceTransactionRequestId();
	}

}
