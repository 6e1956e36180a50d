/*
 * Checks whether a refund may be made against a transaction. It fetches the transaction's current
 * details asynchronously, then compares the requested refund with the original amount and with
 * what has already been refunded. The stored request supplies the auth token and the summary whose
 * amount is the refund being asked for. Each branch of the result handling ends in one callback
 * call with the fetched summary, a yes/no flag and an error holder that is null only on success.
 * setExactAmount must be called before validate for the exact-amount rule to apply.
 */
package com.cyvenia.mintegrate.sdk.refund;

import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.TransactionDetails;

public class RefundValidator {
	private GetTransactionDetailsRequest request;
	/**
	 * When true, the requested refund must equal the full original amount rather than merely fit
	 * within what is left.
	 */
	private boolean exactAmount;

	public RefundValidator(GetTransactionDetailsRequest requestTransactionDetails) {
		this.request = requestTransactionDetails;
	}

	public boolean getExactAmount() {
		return exactAmount;
	}

	public void setExactAmount(boolean exactAmount) {
		this.exactAmount = exactAmount;
	}

	/**
	 * Receives the outcome of validate; the summary is null when the details fetch itself failed.
	 */
	public interface RefundCheckCallback {
		void onRefundChecked(GetTransactionDetailsResponse txnSummary, boolean refundable, ErrorHolder errorHolder);
	}

	public interface RefundCallback {
		void onResult(GetTransactionDetailsResponse txnSummary, boolean isAllowed, ErrorHolder errorHolder);
	}

	/**
	 * {@link #validate(RefundCheckCallback)} for callers of the RefundCallback form.
	 */
	public void checkRefund(final RefundCallback callback) {
		validate(new RefundCheckCallback() {
			@Override
			public void onRefundChecked(GetTransactionDetailsResponse txnSummary, boolean refundable, ErrorHolder errorHolder) {
				callback.onResult(txnSummary, refundable, errorHolder);
			}
		});
	}
	
	public void validate(final RefundCheckCallback callback) {
		GetTransactionDetailsRequest request = new GetTransactionDetailsRequest();
		request.setAuthToken(this.request.getAuthToken());
		request.setTransactionSummary(this.request.getTransactionSummary());
		new TransactionDetails(request).fetchTransactionDetails(new TransactionDetails.Listener() {
			@Override
			public void onSuccess(GetTransactionDetailsResponse txnSummary) {
                ErrorHolder errorHolder = new ErrorHolder();
                // Non-refundable transactions fail first, before any amount is parsed.
                if (!txnSummary.isRefundable()) {
                    errorHolder.setExternalError(10029);
                    callback.onRefundChecked(txnSummary, false, errorHolder);
                    return;
                }
                // Only an original, non-refund transaction with a request ID in approved or
                // pending-signature state reaches the amount checks; every other case ends in
                // error 10019.
                if (!txnSummary.isRefund() && !txnSummary.getTransactionRequestID().isEmpty()) {
                    if (txnSummary.getPaymentStatus() == GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED ||
                            txnSummary.getPaymentStatus() == GetTransactionsResponse.TransactionSummary.PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE) {
                        try {
                            // Dots and commas are stripped so amounts compare as whole minor
                            // units: "12.50" becomes 1250 and "1,234.00" becomes 123400, and
                            // anything still not an integer goes to the NumberFormatException
                            // branch.
                            String amountString = txnSummary.getAmount().replaceAll("\\.","").replaceAll("\\,","");                    
                            amountString = amountString.replaceAll("\\.","").replaceAll("\\,","");
                            int amount = Integer.valueOf(amountString);
                            int totalRefundAmount = 0;
                            // A null or empty refunded amount counts as nothing refunded yet.
                            String t = txnSummary.getRefundedAmount();
                            if (t != null && !t.isEmpty()) {
                                totalRefundAmount = Integer.valueOf(t.replaceAll("\\.","").replaceAll("\\,",""));
                            }
                            // The requested refund amount comes from the summary held by this
                            // validator, not from the fetched one.
                            int tempRefundAmount = Integer.valueOf(RefundValidator.this.request.getTransactionSummary().getAmount().replaceAll("\\.","").replaceAll("\\,",""));
                            // Worked case: original 100.00 (10000), already refunded 40.00 (4000),
                            // request 70.00 (7000); 4000 is below 10000, but 7000 + 4000 = 11000
                            // exceeds 10000, so error 10020 is reported, while a request of 60.00
                            // passes with exact amount off.
                            if(totalRefundAmount >= amount){
                                errorHolder.setExternalError(10022);
                                callback.onRefundChecked(txnSummary, false, errorHolder);
                            }
							else if((tempRefundAmount + totalRefundAmount) > amount){
                                errorHolder.setExternalError(10020);
                                callback.onRefundChecked(txnSummary, false, errorHolder);
                            }else if(getExactAmount() && tempRefundAmount != amount){
                                errorHolder.setExternalError(10033);
                                callback.onRefundChecked(txnSummary, false, errorHolder);
                            } else
                                callback.onRefundChecked(txnSummary, true, null);
                        } catch (NumberFormatException e) {
                            errorHolder.setExternalError(10001);
                            errorHolder.setInternalErrorMessage(e.getMessage());
                            callback.onRefundChecked(txnSummary, false, errorHolder);
                        }
                    } else {
                        errorHolder.setExternalError(10019);
                        callback.onRefundChecked(txnSummary, false, errorHolder);
                    }
                } else {
                    errorHolder.setExternalError(10019);
                    callback.onRefundChecked(txnSummary, false, errorHolder);
                }
			}

			@Override
			public void onError(ErrorHolder errorHolder) {
                // The holder from the failed fetch is kept but its external code is overwritten,
                // and no summary is passed on.
                errorHolder.setExternalError(10019);
                callback.onRefundChecked(null, false, errorHolder);
			}
		});
	}


}
