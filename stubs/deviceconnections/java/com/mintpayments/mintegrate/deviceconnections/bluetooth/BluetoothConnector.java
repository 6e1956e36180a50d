// Stand-in replacement for the device-connection library, which no package registry serves.
// Only the members the SDK calls are declared.
package com.mintpayments.mintegrate.deviceconnections.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.mintpayments.mintegrate.deviceconnections.ConnectorServiceListener;
import com.mintpayments.mintegrate.deviceconnections.error.Error;

/**
 * Serial (RFCOMM, SPP) link to a Bluetooth card reader. The socket work is done by the driver's
 * own {@code chipandpin.driver.bt.BluetoothConnector}; this class turns its handler messages
 * (2 bytes read, 3 connected, 4 connect failed) and the ACL disconnect broadcast into listener
 * calls, made on this connector's own thread.
 */
public class BluetoothConnector implements Connector<BluetoothDevice> {

    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_CONNECTED = 3;
    private static final int MESSAGE_CONNECT_FAILED = 4;

    private final Context context;
    private final ConnectorServiceListener listener;
    private final Handler handler;

    private com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothConnector connection;
    private BluetoothDevice device;
    private boolean receiverRegistered;

    public BluetoothConnector(Context context, ConnectorServiceListener listener) {
        this.context = context;
        this.listener = listener;
        HandlerThread thread = new HandlerThread("BluetoothConnector");
        thread.start();
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_READ:
                        // Only the first arg1 bytes of the read buffer are valid.
                        byte[] data = new byte[msg.arg1];
                        System.arraycopy((byte[]) msg.obj, 0, data, 0, msg.arg1);
                        BluetoothConnector.this.listener.onDataReceived(data);
                        break;
                    case MESSAGE_CONNECTED:
                        BluetoothConnector.this.listener.onConnected();
                        break;
                    case MESSAGE_CONNECT_FAILED:
                        unregisterReceiver();
                        BluetoothConnector.this.listener.onConnectionError(
                                new Error("Unable to connect to " + device.getAddress()));
                        break;
                }
            }
        };
    }

    @Override
    public synchronized void openConnection(BluetoothDevice device) {
        if (connection != null) {
            connection.stop();
        }
        this.device = device;
        listener.onConnecting();
        registerReceiver();
        connection = new com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothConnector(handler, device);
        connection.start();
    }

    @Override
    public synchronized void closeConnection() {
        unregisterReceiver();
        if (connection != null) {
            connection.stop();
            connection = null;
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return connection != null
                && connection.getState() == com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothConnector.STATE_CONNECTED;
    }

    @Override
    public void sendCommand(byte[] command) {
        com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothConnector c;
        synchronized (this) {
            c = connection;
        }
        if (c != null) {
            c.write(command);
        }
    }

    @Override
    public void sendCommand(String hexCommand) {
        sendCommand(HexUtil.hexToBytes(hexCommand));
    }

    private void registerReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), null, handler);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(aclReceiver);
        }
    }

    /**
     * The link to the open device dropped: the socket is closed and the listener told once.
     */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice dropped = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            boolean lost = false;
            synchronized (BluetoothConnector.this) {
                if (dropped != null && device != null && dropped.getAddress().equals(device.getAddress())
                        && connection != null) {
                    closeConnection();
                    lost = true;
                }
            }
            if (lost) {
                listener.onConnectionLost();
            }
        }
    };
}
