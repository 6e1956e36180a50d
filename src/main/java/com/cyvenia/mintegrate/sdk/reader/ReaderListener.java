package com.cyvenia.mintegrate.sdk.reader;

/**
 * Monitors the active reader connection
 *
 */
public interface ReaderListener {

    /**
     * Called when opening a connection starts, on the connector's thread rather than the main
     * thread.
     */
    void onConnecting();

    /**
     * This will be invoked when connection is successful
     */
    void onConnected();

    /**
     * This will be invoked when some error occurred
     *
     * @param error - consists of error details
     */
    void onConnectionError(com.mintpayments.mintegrate.deviceconnections.error.Error error);

    /**
     * This will be invoked when when the connection is broken between the device and the reader
     */
    void onConnectionLost();

    /**
     * This will be invoked with the reader data.
     *
     * @param data - response data from the payment reader
     */
    void onDataReceived(byte[] data);

}
