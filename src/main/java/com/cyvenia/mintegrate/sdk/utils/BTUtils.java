package com.cyvenia.mintegrate.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BTUtils {

    /**
     * @return true when the device has a Bluetooth adapter and it is on
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return the card readers paired with this one; empty without an adapter
     */
    public static List<BluetoothDevice> getAvailableDevices() {
        // Builds a new list on each call. Only paired devices are looked at, so a reader that is
        // nearby but not paired will not appear.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    // Keeps only the devices BluetoothHandler.isMiuraDevice accepts.
                    if (BluetoothHandler.isMiuraDevice(device)) {
                        devices.add(device);
                    }
                }
            }
        }
        return devices;
    }
}
