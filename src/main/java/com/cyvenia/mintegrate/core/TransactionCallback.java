package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.core.models.ApplicationSelectionItem;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;

import java.util.ArrayList;

/**
 * Methods related to transaction
 */
public interface TransactionCallback extends ResponseCallback<SubmitPaymentResponse> {

    /**
     * <b>Event:</b> onPrepareToWaitForCard
     * <dl>
     *     <dt>Description:</dt>
     *     <dd>This response will be provided when the user should wait for a card.
     *     When this event is received a CardDetectionModeController is returned that indicates the supported
     *     card detection modes.</dd>
     *</dl>
     *
     * @param session allows for advancing to the next session state
     * @param cardDetectionModeController cards detection mode
     */
    void onPrepareToWaitForCard(Session session, CardDetectionModeController cardDetectionModeController);

    /**
     * <b>Events:</b> onCardApplicationSelection
     * <dl>
     *     <dt>Description:</dt>
     *
     *    <dd>The card has multiple applications. The app will need to choose the application that will be used
     *    for the transaction. This collection is an array of applications ({@link ApplicationSelectionItem})
     *    found on the card.</dd>
     *</dl>
     *
     * @param session allows for advancing to the next session state
     * @param applications list of selectable applications
     */
    void onCardApplicationSelection(Session session, ArrayList<ApplicationSelectionItem> applications);

    /**
     * <b>Events:</b> onWaitForSignature
     * <dl>
     *     <dt>Description:</dt>
     *     <dd>A signature is required to process the transaction.</dd>
     *</dl>
     *
     * @param session allows for advancing to the next session state
     * @param paymentResponse containing parameters from submit payment
     */
    void onWaitForSignature(Session session, SubmitPaymentResponse paymentResponse);

    /**
     * <b>Event:</b> onWaitForSignatureVerification
     * <dl>
     *     <dt>Description:</dt>
     *     <dd>The signature is awaiting verification.</dd>
     *</dl>
     *
     * @param session allows for advancing to the next session state
     */
    void onWaitForSignatureVerification(Session session);

    /**
     * <b>Event:</b> onWaitForRemoveCard
     * <dl>
     *     <dt>Description:</dt>
     *     <dd>Prompt the user to remove the card from the card reader.</dd>
     * </dl>
     *
     * @param session allows for advancing to the next session state
     * @param paymentResponse payment response
     */
    void onWaitForRemoveCard(Session session, SubmitPaymentResponse paymentResponse);

    /**
     * <b>Events:</b> onUpdatingReader
     * <dl>
     *     <dd>Emits a status message which an application can choose to display.</dd>
     *</dl>
     *
     * @param message description of the update to the reader
     * @param percentage the progress of the update
     */
    void onUpdatingReader(String message, float percentage);

    /**
     * <b>Events:</b> onReaderStatusMessageReceived
     * <dl>
     * <dt>Description:</dt>
     * <dd>Emits a status message which an application can choose to display.</dd>
     * </dl>
     *
     * @param message statusMessage
     */
    void onReaderStatusMessageReceived(String message);

    /**
     * <b>Event:</b> onProgress
     * <dl>
     *     <dt>Description:</dt>
     *     <dd>Emitted to represent the general stage of the payment process</dd>
     *</dl>
     *
     * @param message stage of transaction process
     */
    void onProgress(String message);
}
