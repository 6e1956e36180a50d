/*
 * Shows text on the card reader's display by formatting it into lines, wrapping it in a
 * ProcessDataRequest and writing its bytes through the shared BluetoothHandler.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.request.ProcessDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextUtils;

public class MIURADisplayMessageService {

    public void showMessage(String message) {
        ProcessDataRequest processDataRequest = new ProcessDataRequest(TextUtils.formatLines(message));

        BluetoothHandler bluetoothHandler = BluetoothHandler.getBluetoothHandler();
        // If there is no handler or the reader is not connected, the message is dropped without
        // any error or callback.
        if (bluetoothHandler != null && bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.sendCommand(processDataRequest.toBytes());
        }
    }
}
