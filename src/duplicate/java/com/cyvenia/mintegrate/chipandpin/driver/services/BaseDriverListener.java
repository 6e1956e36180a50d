/*
 * Callbacks that the driver services use to report reader errors and a completed card-reader
 * connection.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;

public interface BaseDriverListener {
    void onError(MIURAError error);
    void onCardReaderConnected();
}
