/*
 * Owns one Bluetooth RFCOMM socket to a printer and reports its lifecycle through the caller's
 * Handler. connect() closes any earlier link, marks the state as connecting and starts a thread.
 * That thread opens the socket, announces the link, then stays in a read loop that posts each
 * received chunk until the stream fails. print() and write() run on the caller's thread and use
 * the output stream only while the state is connected. The socket, stream and state are shared
 * between threads and guarded by the instance lock. The socket reference also tells a thread
 * whether its link is still current, so links ended by disconnect() or a newer connect() stay
 * silent.
 */
package com.cyvenia.mintegrate.android.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * One RFCOMM (Serial Port Profile) link to a printer. Reports to the handler with msg.what 10
 * (connected; Bundle "message" = device name, "checkStatus"), 11 (connect failed), 13 (print data
 * sent), 14 (link lost), 15 (bytes read; Bundle "data") and 16 (print data could not be sent).
 */
public class PrinterConnection {

    /**
     * Package-visible so that printers in this package can post the same codes, as WoosimPrinter
     * does with MESSAGE_CONNECTION_LOST.
     */
    static final int MESSAGE_CONNECTED = 10;
    static final int MESSAGE_CONNECT_FAILED = 11;
    static final int MESSAGE_PRINTED = 13;
    static final int MESSAGE_CONNECTION_LOST = 14;
    static final int MESSAGE_READ = 15;
    static final int MESSAGE_PRINT_FAILED = 16;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Besides holding the open link, its identity marks which thread's link is current: open() and
     * read() compare it with their own socket before touching state or posting.
     */
    private BluetoothSocket socket;
    /**
     * Non-null only while the state is connected; close() clears it together with the state.
     */
    private OutputStream outputStream;
    private int state = PrinterState.STATE_NONE;

    public PrinterConnection(Context context, Handler handler) {
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null when the Bluetooth service is unavailable; isBluetoothEnabled() and
        // getBondedDevices() check for that.
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothDevice getRemoteDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    public Set<BluetoothDevice> getBondedDevices() {
        if (adapter == null) {
            return Collections.emptySet();
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // Falls back to an empty set so that callers can iterate without a null check.
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    /**
     * Synchronized so that it sees the state written by the connection thread.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Opens the link on a new thread; 10 or 11 tells the outcome.
     *
     * @param checkStatus passed on with message 10, so the printer is asked for its status first
     */
    public void connect(BluetoothDevice device, boolean checkStatus) {
        // Defaults to a secure (authenticated) socket.
        connect(device, checkStatus, true);
    }

    /**
     * @param secure false opens an insecure (unauthenticated) RFCOMM socket
     */
    public synchronized void connect(final BluetoothDevice device, final boolean checkStatus, final boolean secure) {
        // Closing first clears the socket, so a thread still running for an earlier link finds the
        // socket is no longer its own and exits without posting.
        close();
        state = PrinterState.STATE_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking connect and the read loop both run on this thread for the whole
                // life of the link.
                open(device, checkStatus, secure);
            }
        }, "PrinterConnection").start();
    }

    /**
     * Closes the link; no message is sent for a link closed here.
     */
    public synchronized void disconnect() {
        close();
    }

    /**
     * Sends print data and reports 13 when it has been written, 16 when it could not be.
     */
    public void print(byte[] data) {
        if (write(data)) {
            post(MESSAGE_PRINTED, "Printing completed", null);
        } else {
            post(MESSAGE_PRINT_FAILED, "Printing failed", null);
        }
    }

    /**
     * @return false when the link is not open or the write fails
     */
    public boolean write(byte[] data) {
        // The stream is taken under the lock but written outside it, so a slow write does not hold
        // up getState() or disconnect().
        OutputStream out;
        synchronized (this) {
            if (state != PrinterState.STATE_CONNECTED) return false;
            out = outputStream;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void open(BluetoothDevice device, boolean checkStatus, boolean secure) {
        BluetoothSocket tmp = null;
        InputStream in;
        try {
            // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
            // connections.
            adapter.cancelDiscovery();
            tmp = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                if (state != PrinterState.STATE_CONNECTING) {
                    // disconnected meanwhile
                    tmp.close();
                    return;
                }
                // Publishing the socket before the blocking connect() lets disconnect() close it
                // and so cut the attempt short.
                socket = tmp;
            }
            tmp.connect();
            in = tmp.getInputStream();
            synchronized (this) {
                // If the link was closed or replaced while connecting, this thread quits without
                // posting 10.
                if (socket != tmp) return;
                outputStream = tmp.getOutputStream();
                state = PrinterState.STATE_CONNECTED;
            }
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // A failure on a socket this thread no longer owns stays silent. When creating the
                // socket itself failed (tmp is null) or the socket is still current, the link is
                // cleared and 11 is posted.
                if (tmp != null && socket != tmp) return;
                close();
            }
            post(MESSAGE_CONNECT_FAILED, "Unable to connect to printer", null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", device.getName());
        bundle.putBoolean("checkStatus", checkStatus);
        Message connected = handler.obtainMessage(MESSAGE_CONNECTED);
        connected.setData(bundle);
        handler.sendMessage(connected);

        read(tmp, in);
    }

    private void read(BluetoothSocket openSocket, InputStream in) {
        // Each chunk is copied to its exact length so that reusing the buffer cannot change data
        // already posted; for example, a one-byte reply of '0' becomes a one-byte array.
        byte[] buffer = new byte[256];
        while (true) {
            try {
                int count = in.read(buffer);
                // End of stream goes through the same path as a read error.
                if (count < 0) throw new IOException("end of stream");
                if (count > 0) {
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);
                    post(MESSAGE_READ, null, data);
                }
            } catch (IOException e) {
                boolean lost;
                synchronized (this) {
                    // a link closed by disconnect() is not reported
                    lost = socket == openSocket;
                    if (lost) close();
                }
                if (lost) {
                    post(MESSAGE_CONNECTION_LOST, "Printer connection lost", null);
                }
                return;
            }
        }
    }

    /**
     * Called from synchronized methods as well; the lock is reentrant.
     */
    private synchronized void close() {
        state = PrinterState.STATE_NONE;
        outputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    private void post(int what, String message, byte[] data) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        // Read chunks carry a null message with their bytes under "data".
        bundle.putString("message", message);
        if (data != null) {
            bundle.putByteArray("data", data);
        }
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
