package com.cyvenia.mintegrate.android.printer;

import android.bluetooth.BluetoothDevice;

/**
 * MPT-II / SGT series printer: ESC/POS raster printing, no status request.
 */
public class MptPrinter extends Printer {

    /**
     * Uses the base connect, so no status request follows message 10.
     */
    public MptPrinter(PrinterConnection connection, BluetoothDevice device) {
        super(connection, device);
    }
}
