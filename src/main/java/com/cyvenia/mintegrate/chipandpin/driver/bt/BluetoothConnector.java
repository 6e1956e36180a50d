/*
 * Opens an RFCOMM serial-port link to one Bluetooth device and relays traffic between it and an
 * Android Handler. start() marks the connector as connecting and spawns a ConnectThread. That
 * thread tries a service-record socket first and falls back to a socket obtained by reflection; on
 * success it hands the socket to a ConnectedThread and posts a connected message, otherwise a
 * connect-failed message. ConnectedThread reads in a loop, posts each chunk to the handler, and
 * drops the state to listening when the stream fails. write() forwards bytes only while connected,
 * and stop() cancels both threads.
 */
package com.cyvenia.mintegrate.chipandpin.driver.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.cyvenia.mintegrate.chipandpin.driver.services.BaseEventService;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverConstants;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnector extends BaseEventService {

    /**
     * Shared by both inner threads: ConnectThread assigns it in its constructor and on fallback,
     * and either thread's cancel clears it.
     */
    private BluetoothSocket socket;

    /**
     * Holds one of the STATE_ constants. ConnectThread reads it without the lock so that a stop
     * can make a pending connect attempt give up.
     */
    private int state;
    private Handler handler;
    private BluetoothDevice device;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    /**
     * Set when the connected thread's read fails; write drops data in this state as in any
     * non-connected state.
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    private String tag = BluetoothConnector.class.getSimpleName();

    /**
     * Creates no socket or thread; start must be called to begin connecting.
     */
    public BluetoothConnector(Handler handler, BluetoothDevice device) {
        socket = null;
        this.handler = handler;
        this.device = device;
        state = STATE_NONE;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * The state must be STATE_CONNECTING before the thread runs, because run and
     * connectWithReflection do nothing in any other state. The socket itself is created here, on
     * the caller's thread, by the ConnectThread constructor.
     */
    public void start() {
        setState(STATE_CONNECTING);

        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    public void listen() {
        setState(STATE_LISTEN);
    }

    /**
     * Resetting the state first makes a ConnectThread that has not yet checked the state return
     * without connecting. Each cancel closes that thread's socket, which makes a blocked connect
     * or read throw.
     */
    public void stop() {
        state = STATE_NONE;

        if (connectThread != null) {
            connectThread.cancel();
        }

        if (connectedThread != null) {
            connectedThread.cancel();
        }
    }

    /**
     * The thread reference is taken under the lock so it is consistent with the state check. The
     * write then runs outside the lock, so a slow write does not block getState. Data sent while
     * not connected is silently discarded.
     */
    public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    private class ConnectThread extends Thread {

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;

            try {
                tmp = device.createRfcommSocketToServiceRecord(
                        UUID.fromString(DriverConstants.SPP_UUID));
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.log(tag, "socket create failed");
            }

            // Stays null when creation failed; run then skips connect and reports the attempt as
            // failed.
            socket = tmp;
        }

        public void run() {
            // Any discovery scan is cancelled before connecting.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            boolean success = false;
            try {
                // If stop ran between start and this check, the state is STATE_NONE and the thread
                // returns without posting any message.
                if(STATE_CONNECTING == state) {
                    if (socket != null) {
                        LogUtils.log(tag, "Socket normal: " + socket);
                        socket.connect();
                        success = true;
                    }
                } else {
                    return;
                }
            } catch (Exception e1) {
                success = false;
                LogUtils.log(tag, "e1 exception");
                e1.printStackTrace();
                try {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    connectWithReflection();
                    success = true;
                } catch (Exception e) {
                    success = false;
                    LogUtils.log(tag, "e exception");
                    e.printStackTrace();
                    try {
                        if (socket != null) {
                            LogUtils.log(tag, "Closing socket");
                            socket.close();
                            socket = null;
                        }
                    } catch (Exception e2) {
                        LogUtils.log(tag, "e2 exception");
                        e2.printStackTrace();
                    }
                }
            }

            // Failure is reached when socket creation failed (a null socket leaves success false)
            // or when both attempts threw.
            if(!success) {
                // Notify the handler that the connection failed
                handler.obtainMessage(BluetoothHandler.MUIRA_DEVICE_CONNECT_UNSUCCESSFULL).sendToTarget();
                return;
            }
            // Cleared under the outer lock so that a later stop no longer cancels this finished
            // thread.
            synchronized (BluetoothConnector.this) { connectThread = null; }

            // Start the connected thread
            if (socket != null) {
                LogUtils.log(tag, "Connected");
                onConnected(socket, device);
            }
        }

        /**
         * Replaces the shared socket with one from createRfcommSocket(int), called by reflection
         * on channel 1. Any reflection or connect error propagates to run, which closes the
         * socket.
         */
        private void connectWithReflection() throws Exception {
            if(STATE_CONNECTING == state) {
                LogUtils.log(tag, "Connecting using reflection");
                socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
                LogUtils.log(tag, "Socket: " + socket);
                socket.connect();
            }
        }

        /**
         * The state is set and the ConnectedThread started before the handler is told, so a write
         * prompted by the connected message passes the state check.
         */
        private void onConnected(BluetoothSocket socket, BluetoothDevice device) {
            setState(STATE_CONNECTED);

            connectedThread = new ConnectedThread(socket);
            connectedThread.start();

            handler.obtainMessage(BluetoothHandler.MUIRA_DEVICE_CONNECTED).sendToTarget();
        }

        /**
         * Closing the socket aborts a connect that is blocked in run.
         */
        public void cancel() {
            try {
                LogUtils.log(tag, "Closing socket");
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                LogUtils.log(tag, "Socket Close failed");
                e.printStackTrace();
            }
        }
    }

    // Thread to send & receive data from the device
    private class ConnectedThread extends Thread {

        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final BluetoothSocket socket;

        /**
         * If getting a stream throws, any stream not yet obtained stays null. With a null input
         * stream, run only logs and loops.
         */
        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                LogUtils.log(tag, "temp sockets not created:\n" + e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        /**
         * The loop ends only when read throws, for example after cancel closes the socket or the
         * link drops; the state then becomes STATE_LISTEN.
         */
        public void run() {
            int bytes;

            while (true) {
                try {
                    // Read from the InputStream
                    if(inputStream != null) {
                        // A fresh array is used for each read because the array itself is passed
                        // to the handler. The byte count travels as arg1 so the receiver knows how
                        // many bytes are valid.
                        byte[] receivedBytes = new byte[258];

                        // Blocks until data arrives; the -1 returned at end of stream is skipped
                        // by the bytes > 0 check.
                        bytes = inputStream.read(receivedBytes);

                        if (bytes > 0) {
                            LogUtils.log(tag, "length fetched: " +bytes);
                            // Send the obtained bytes to the handler
                            handler.obtainMessage(BluetoothHandler.MUIRA_COMMAND_READ, bytes, -1, receivedBytes).sendToTarget();
                        }
                    }else{
                        LogUtils.log(tag, "inputStream is empty");
                    }
                } catch (IOException e) {
                    Log.e(tag, "disconnected", e);
                    listen();
                    break;
                }
            }
        }

        // Sends data to the remote device
        public void write(byte[] bytes) {
            try {
                // Failures are only logged; the caller is not told the write failed.
                outputStream.write(bytes);
            } catch (IOException e) {
                LogUtils.log(tag, "Exception during write: " + e);
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw, which ends its loop.
         */
        public void cancel() {
            try {
                LogUtils.log(tag, "Closing socket");
                if (socket != null) {
                    socket.close();
                    BluetoothConnector.this.socket = null;
                }
            } catch (IOException e) {
                LogUtils.log(tag, "close() of connect socket failed: " + e);
            }
        }
    }
}
