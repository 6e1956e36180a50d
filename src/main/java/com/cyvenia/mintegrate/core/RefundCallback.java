package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;

/**
 * Callback for the events of a refund transaction.
 *
 * <br>
 * <b>Events for RefundCallback (in addition to {@link TransactionCallback}):</b>
 * <ul>
 *     <li>onWaitForMerchantSignature - emitted when the merchant signature is required</li>
 * </ul>
 */
public interface RefundCallback extends TransactionCallback {

    /**
     * The response carries the details of the transaction being refunded, for display while the
     * merchant signs.
     */
    public void onWaitForMerchantSignature(Session session, GetTransactionDetailsResponse response);
}
