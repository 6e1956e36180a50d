package com.cyvenia.mintegrate.android.printer;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Woosim printer: ESC/POS raster printing, and a status request whose one-byte reply is ASCII
 * '0' when the printer is ready.
 */
public class WoosimPrinter extends Printer {

    /** ESC v: transmit printer status */
    private static final byte[] STATUS_REQUEST = {0x1B, 0x76};

    /**
     * Passed on every connect, in place of the secure link the base class opens.
     */
    private final boolean secure;
    private final Handler handler;

    /**
     * @param secure  whether the link is an authenticated (secure) RFCOMM socket
     * @param handler receives 14 when the status request cannot be sent
     */
    public WoosimPrinter(boolean secure, Handler handler, PrinterConnection connection, BluetoothDevice device) {
        super(connection, device);
        this.secure = secure;
        this.handler = handler;
    }

    @Override
    public void connect() {
        // A Woosim printer is always asked for its status once connected.
        connection.connect(device, true, secure);
    }

    @Override
    public void checkStatus() {
        // write() is false when the link is not open or the write fails. Either way this is posted
        // as 14, the same code as a lost link, with a not-ready message.
        if (!connection.write(STATUS_REQUEST)) {
            Message msg = handler.obtainMessage(PrinterConnection.MESSAGE_CONNECTION_LOST);
            Bundle bundle = new Bundle();
            bundle.putString("message", "Printer not ready for printing");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
