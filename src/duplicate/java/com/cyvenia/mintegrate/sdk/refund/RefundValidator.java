/*
 * Decides whether a refund of the amount in the stored request may go ahead by fetching the
 * transaction's details asynchronously and checking them. checkRefund builds a fresh details
 * request from the stored one and hands it to TransactionDetailsFetcher. Its listener then reports
 * once to RefundCallback with the response, an allowed flag and an ErrorHolder, which is null only
 * when the refund is allowed. Amounts are compared as integers after their dots and commas are
 * stripped.
 */
package com.cyvenia.mintegrate.sdk.refund;

import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.TransactionDetailsFetcher;

public class RefundValidator
{
    private GetTransactionDetailsRequest request;

    private final String tag = RefundValidator.class.getSimpleName();

    public RefundValidator(GetTransactionDetailsRequest request)
    {
        this.request = request;
    }

    /**
     * Checks whether a refund of the request amount is allowed for this transaction
     *
     * @param callback receives the transaction details and the result of the check
     */
    public void checkRefund(final RefundCallback callback)
    {
        // The fetch request carries only the auth token and summary; the amount to refund is read
        // later from this.request, not sent with the fetch.
        GetTransactionDetailsRequest refundRequest = new GetTransactionDetailsRequest();
        refundRequest.setAuthToken(this.request.getAuthToken());
        refundRequest.setTransactionSummary(this.request.getTransactionSummary());

        new TransactionDetailsFetcher(refundRequest).fetch(new TransactionDetailsFetcher.TransactionDetailsListener()
        {
            @Override
            public void onSuccess(GetTransactionDetailsResponse response)
            {
                ErrorHolder errorHolder = new ErrorHolder();
                // The permission flag in the response is checked first, so when it is denied no
                // amount is parsed at all.
                if (!response.isUserCanRefund())
                {
                    errorHolder.setExternalError(10029);
                    callback.onResult(response, false, errorHolder);
                    return;
                }

                // Only a transaction that is not itself a refund, has a non-empty request id and
                // is approved or pending signature can be refunded; every other case falls through
                // to error 10019.
                if (!response.IsRefund() && !response.getTransactionRequestId().isEmpty() &&
                        (response.getPaymentStatus() == GetTransactionDetailsResponse.PAYMENT_STATUS.PAYMENT_APPROVED ||
                                response.getPaymentStatus() == GetTransactionDetailsResponse.PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE))
                {
                    try
                    {
                        // Stripping separators turns each amount into one whole number, for
                        // example "12.50" into 1250 and "1,234.00" into 123400, so totals compare
                        // as plain integers.
                        int totalAmount = Integer.valueOf(response.getAmount().replaceAll("\\.", "").replaceAll("\\,", "").replaceAll("\\.", "").replaceAll("\\,", ""));
                        int refundAmount = 0;
                        String refundedAmount = response.getRefundedAmount();
                        // A null or empty refunded amount means nothing was refunded yet and
                        // counts as 0.
                        if (refundedAmount != null && !refundedAmount.isEmpty())
                            refundAmount = Integer.valueOf(refundedAmount.replaceAll("\\.", "").replaceAll("\\,", ""));
                        int currentRefundAmount = Integer.valueOf(request.getAmount().replaceAll("\\.", "").replaceAll("\\,", ""));
                        // With a total of 1000: refunded 1000 gives 10022; refunded 600 plus a
                        // current 500 is 1100, which gives 10020; refunded 600 plus 400 is exactly
                        // 1000 and is allowed, since only a strictly greater sum is refused.
                        if (refundAmount >= totalAmount)
                        {
                            errorHolder.setExternalError(10022);
                            callback.onResult(response, false, errorHolder);
                        }
                        else if((refundAmount + currentRefundAmount) > totalAmount)
                        {
                            errorHolder.setExternalError(10020);
                            callback.onResult(response, false, errorHolder);
                        }
                        else
                        {
                            callback.onResult(response, true, null);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        // Reached when any amount is not an integer after stripping, such as an
                        // empty request amount, letters, or a value above Integer.MAX_VALUE.
                        errorHolder.setExternalError(10001);
                        errorHolder.setInternalErrorMessage(nfe.getMessage());
                        callback.onResult(response, false, errorHolder);
                    }
                    // Returning here keeps the ineligibility error below from also being reported.
                    return;
                }

                errorHolder.setExternalError(10019);
                callback.onResult(response, false, errorHolder);
            }

            @Override
            public void onError(ErrorHolder error)
            {
                // A failed fetch is reported with the same external code as an ineligible
                // transaction, replacing the fetcher's code, and with a null response.
                error.setExternalError(10019);
                callback.onResult(null, false, error);
            }
        });
    }

    /**
     * Receives the details response (null when the fetch failed), whether the refund is allowed,
     * and the error holder.
     */
    public interface RefundCallback
    {
        void onResult(GetTransactionDetailsResponse transactionDetailsResponse,
                      boolean isAllowed,
                      ErrorHolder error);
    }

}
