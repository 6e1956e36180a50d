// Stand-in replacement for the device-connection library, which no package registry serves.
// Only the members the SDK calls are declared.
package com.mintpayments.mintegrate.deviceconnections;

import com.mintpayments.mintegrate.deviceconnections.error.Error;

/**
 * Connection events of a {@link Connector}. Received data is handed on raw, in the chunks the
 * link delivers them; framing is the caller's.
 */
public interface ConnectorServiceListener {

    void onConnecting();

    void onConnected();

    void onConnectionLost();

    void onConnectionError(Error error);

    void onDataReceived(byte[] data);
}
