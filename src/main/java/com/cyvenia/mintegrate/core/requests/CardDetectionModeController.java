/*
 * Holds the card detection mode chosen for a payment and reports each change to one listener,
 * alongside a flag for contactless support. A controller is handed to
 * PaymentsCallback.onPrepareToWaitForCard, where the client receives it.
 */
package com.cyvenia.mintegrate.core.requests;

public class CardDetectionModeController {


    public interface CardDetectionModeEvent {

        /**
         * if the card detection mode is modified the listener notify this scenario for the client
         *
         * @param detectionMode
         */
        void onNewPaymentMode(RequestBase.CARD_DETECTION_MODE detectionMode);

    }

    private RequestBase.CARD_DETECTION_MODE cardDetectionMode;

    private CardDetectionModeEvent listener;

    private boolean contactlessSupported;

    public CardDetectionModeController(CardDetectionModeEvent listener) {
        this.listener = listener;
    }

    public void setCardDetectionMode(RequestBase.CARD_DETECTION_MODE detectionMode) {
        this.cardDetectionMode = detectionMode;
        // The listener is notified on every call, even when the mode is unchanged or null, and
        // synchronously on the caller's thread. With a null listener the mode is only stored.
        if (this.listener != null)
            this.listener.onNewPaymentMode(detectionMode);
    }

    public boolean isContactlessSupported() {
        return this.contactlessSupported;
    }

    /**
     * This flag defaults to false. Setting it does not notify the listener.
     */
    public void setContactlessSupported(boolean contactlessSupported) {
        this.contactlessSupported = contactlessSupported;
    }

}
