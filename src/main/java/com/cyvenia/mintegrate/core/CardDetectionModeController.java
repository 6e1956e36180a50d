package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;

/**
 * Represents the available card detection modes and notifies the listener when the mode changes
 */
public class CardDetectionModeController {
    private CardDetectionModeEvent listener;
    private boolean contactlessSupported;

    public enum CARD_DETECTION_MODE {
	CHIP_SWIPE,
	CONTACTLESS,
	ALL
    }

    public CardDetectionModeController(CardDetectionModeEvent listener) {
        this.listener = listener;
    }

    /**
     * This method will set the current mode for retrieving the
     * card details
     *
     * @param mode the card detection mode
     */
    public void setCardDetectionMode(final CARD_DETECTION_MODE mode) {
        // The listener is called on a background thread rather than the caller's thread, so the
        // mode may arrive after this method returns and listeners must not assume the UI thread.
        ThreadUtil.runInBackground(new Runnable() {
	    @Override
	    public void run() {
		// A null listener is allowed; the mode change is then dropped silently.
		if (listener != null) {
		    listener.onNewPaymentMode(mode);
		}
	    }
	});
    }

    public boolean isContactlessSupported() {
	return contactlessSupported;
    }

    /**
     * This only stores the flag; no mode change is sent to the listener.
     */
    public void setContactlessSupported(boolean contactlessSupported) {
	this.contactlessSupported = contactlessSupported;
    }

    public static interface CardDetectionModeEvent {
	public void onNewPaymentMode(CARD_DETECTION_MODE mode);
    }
}
