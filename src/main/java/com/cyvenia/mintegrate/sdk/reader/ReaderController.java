/*
 * Holds one Bluetooth reader connection for the whole process and relays the connector's events to
 * every registered ReaderListener. connect records the device so reconnect can reopen it later.
 * The reconnecting flag is set by reconnect and cleared by onConnected, onConnectionError or
 * disconnect, and it makes a repeat reconnect return early. Connected and error events are posted
 * to the main thread through ThreadUtil. Connecting, lost and data events are delivered on
 * whichever thread the connector calls from.
 */
package com.cyvenia.mintegrate.sdk.reader;

import android.bluetooth.BluetoothDevice;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.mintpayments.mintegrate.deviceconnections.ConnectorServiceListener;
import com.mintpayments.mintegrate.deviceconnections.bluetooth.BluetoothConnector;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.utils.ThreadUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderController implements ConnectorServiceListener {

    private Connector<BluetoothDevice> connector;

    /**
     * Copy-on-write means each dispatch loop iterates a snapshot, so a listener may add or remove
     * listeners during a callback.
     */
    private CopyOnWriteArrayList<ReaderListener> listeners;

    private static ReaderController instance;

    private BluetoothDevice connectedDevice;

    private boolean reconnecting = false;

    private ReaderController() {
        listeners = new CopyOnWriteArrayList<ReaderListener>();
        // The connector is built with SessionStore's app context, so that context must be
        // available before the first getInstance call.
        connector = new BluetoothConnector(SessionStore.getAppContext(), this);
    }

    public static ReaderController getInstance() {

        // Created lazily on the first call; later calls return the same instance.
        if (instance == null)
            instance = new ReaderController();
        return instance;
    }

    public void connect(BluetoothDevice device) {
        // The device is recorded before opening so reconnect can reuse it. An existing connection
        // is closed first, so only one link is open at a time.
        this.connectedDevice = device;
        if (connector.isConnected()) {
            connector.closeConnection();
        }
        connector.openConnection(device);
    }

    public void addListener(ReaderListener listener) {
        // Null listeners and listeners already registered are ignored, so each listener receives
        // each event once.
        if (!listeners.contains(listener) && listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ReaderListener listener) {
        listeners.remove(listener);
    }

    public void disconnect() {
        // Clearing the flag lets a later reconnect call proceed.
        this.reconnecting = false;
        connector.closeConnection();
    }

    @Override
    public void onConnecting() {
        for (ReaderListener listener : listeners) {
            listener.onConnecting();
        }
    }

    @Override
    public void onConnected() {
        // A completed reconnect clears the flag before listeners are notified on the main thread.
        reconnecting = false;
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ReaderListener listener : listeners) {
                    listener.onConnected();
                }
            }
        });
    }

    @Override
    public void onConnectionLost() {

        LogUtil.logWithTag("ReaderController", "onConnectionLost");
        // Unlike connected and error events, these are dispatched on the caller's thread, and the
        // reconnecting flag is not changed.
        for (ReaderListener listener : listeners) {
            listener.onConnectionLost();
        }
    }

    @Override
    public void onConnectionError(final com.mintpayments.mintegrate.deviceconnections.error.Error error) {
        reconnecting = false;
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ReaderListener listener : listeners) {
                    listener.onConnectionError(error);
                }
            }
        });
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Each listener receives the same byte array instance.
        for (ReaderListener listener : listeners) {
            listener.onDataReceived(data);
        }
    }

    public boolean isConnected() {
        return connector.isConnected();
    }

    public void reconnect() {
        LogUtil.logWithTag("ReaderController", "reconnect");
        // A reconnect already in progress makes this call a no-op until a connected or error
        // event, or disconnect, clears the flag.
        if (reconnecting)
            return;
        if (connectedDevice != null) {
            LogUtil.logWithTag(ReaderController.class.getSimpleName(), "[Reconnection started...]");
            reconnecting = true;
            connector.openConnection(this.connectedDevice);
        } else {
            // If connect was never called with a device, reconnect throws instead of opening a
            // connection.
            throw new RuntimeException("Failed to connect reader, active reader is null");
        }

    }

    public Connector getConnector() {
        return connector;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }
}
