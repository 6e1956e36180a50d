// Stand-in replacement for the device-connection library, which no package registry serves.
// Only the members the SDK calls are declared.
package com.mintpayments.mintegrate.deviceconnections;

/**
 * A link to one card reader of type T: opens and closes it and writes whole command frames.
 * Received bytes go to the {@link ConnectorServiceListener} given to the implementation.
 */
public interface Connector<T> {

    /** Writes the bytes to the reader as they are. */
    void sendCommand(byte[] command);

    /** Writes the bytes that the hex text stands for. */
    void sendCommand(String hexCommand);

    boolean isConnected();

    void openConnection(T device);

    void closeConnection();
}
