package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.core.responses.AddOnFeatureResponse;

/**
 * Callback for the events of a payment transaction.
 *
 * <br>
 * <b>Events for payment callback (in addition to {@link TransactionCallback}):</b>
 * <ul>
 *     <li>onDuplicateTransactionFound - emitted when a duplicate transaction is detected</li>
 *     <li>onAddOnFeatureStateChanged - emitted when the state of an add-on feature changes</li>
 * </ul>
 */
public interface PaymentCallback extends TransactionCallback {

    /**
     * The session is passed so the app can decide whether to continue or cancel the duplicate.
     */
    public void onDuplicateTransactionFound(Session session);
    
    /**
     * This is the only payment event without a session, so the app cannot advance the flow from
     * it.
     */
    public void onAddOnFeatureStateChanged(AddOnFeatureResponse response);
}
