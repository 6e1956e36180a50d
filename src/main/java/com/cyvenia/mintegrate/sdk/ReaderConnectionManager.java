/*
 * Wraps the reader controller to connect, disconnect and query a Bluetooth card reader through a
 * lazily created singleton. Before starting the connection, connect registers an adapter on the
 * controller. The adapter removes itself on the first connected or connection-error event and
 * passes that outcome to the caller's listener. A device error becomes a MintegrateError.Error on
 * the way.
 */
package com.cyvenia.mintegrate.sdk;

import android.bluetooth.BluetoothDevice;

import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.reader.ReaderListener;

/**
 * Facade to handle the connection to the card reader.
 */
public class ReaderConnectionManager
{
    private static ReaderConnectionManager instance;

    private ReaderController deviceConnectionManager;

    private ReaderConnectionManager()
    {
        deviceConnectionManager = ReaderController.getInstance();
    }

    /**
     * Gets the singleton instance.
     *
     * @return ReaderConnectionManager
     */
    public static ReaderConnectionManager getInstance()
    {
        // Created on the first call; every later call returns the same instance and its
        // controller.
        if (instance == null)
        {
            instance = new ReaderConnectionManager();
        }

        return instance;
    }

    public void connect(BluetoothDevice device, ReaderConnectionListener readerConnectionListener)
    {
        // The adapter is added before connecting so that a connected or error event raised during
        // connect still reaches it.
        deviceConnectionManager.addListener(new ConnectionListenerAdapter(readerConnectionListener));
        deviceConnectionManager.connect(device);
    }

    public void disconnect()
    {
        deviceConnectionManager.disconnect();
    }

    /**
     * A boolean flag to determine if the reader is connected.
     *
     * @return true if the reader is connected;
     */
    public boolean isReaderConnected()
    {
        return deviceConnectionManager.isConnected();
    }

    /**
     * A class to implement the ReaderListener for the connecting process.
     */
    private static class ConnectionListenerAdapter implements ReaderListener
    {
        private ReaderConnectionListener listener;

        public ConnectionListenerAdapter(ReaderConnectionListener listener)
        {
            this.listener = listener;
        }

        /**
         * The connecting stage is not reported to the caller.
         */
        @Override
        public void onConnecting()
        {

        }

        @Override
        public void onConnected()
        {
            // Unregistering before notifying stops this adapter from forwarding any later reader
            // events to the caller.
            ReaderController.getInstance().removeListener(this);
            listener.onCompletion();
        }

        @Override
        public void onConnectionError(com.mintpayments.mintegrate.deviceconnections.error.Error deviceError)
        {
            // The device error's text is kept only in the debug details. The message is fixed,
            // both codes are 0, and the origin is marked as other.
            MintegrateError.Error error = new MintegrateError.Error();
            MintegrateError.DebugDetails debugDetails = new MintegrateError.DebugDetails();
            debugDetails.setCode(0);
            debugDetails.setMessage(deviceError.toString());
            debugDetails.setErrorOrigin(MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            debugDetails.setErrorState(0);
            error.setMessage("Reader Connection failed");
            error.setCode(0);
            error.setDebugDetails(debugDetails);
            ReaderController.getInstance().removeListener(this);
            listener.onError(error);
        }

        @Override
        public void onConnectionLost()
        {

        }

        @Override
        public void onDataReceived(byte[] data)
        {

        }
    }
}
