package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;

/**
 * Closes the link to the card reader at the end of a transaction.
 */
public class ConnectionCloser {

    private Connector connector;

    public ConnectionCloser(Connector connector) {
        this.connector = connector;
    }

    /**
     * A connector that is missing or already closed is left as it is.
     */
    public void close() {
        if (connector != null && connector.isConnected()) {
            connector.closeConnection();
        }
    }
}
