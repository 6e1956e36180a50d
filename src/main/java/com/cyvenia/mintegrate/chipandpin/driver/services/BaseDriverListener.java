package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;

/**
 * Base callback for driver services that report failures through a MIURAError.
 */
public interface BaseDriverListener {
    /**
     * When sth. went wrong within a transaction
     *
     * @param errorInfo
     */
    public void onError(MIURAError errorInfo);

    /**
     * When the card reader link is up. Only the Bluetooth handler's listeners act on it.
     */
    default void onCardReaderConnected() {
    }
}
