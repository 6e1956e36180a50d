package com.cyvenia.mintegrate.sdk.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvenia.mintegrate.android.printer.MptPrinter;
import com.cyvenia.mintegrate.android.printer.Printer;
import com.cyvenia.mintegrate.android.printer.PrinterConnection;
import com.cyvenia.mintegrate.android.printer.PrinterInfo;
import com.cyvenia.mintegrate.android.printer.PrinterState;
import com.cyvenia.mintegrate.android.printer.WoosimPrinter;
import com.cyvenia.mintegrate.android.printer.specs.PrinterStatusChecker;
import com.cyvenia.mintegrate.core.models.UserSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Singleton class to help communicate with the printer over bluetooth
 */
public class BluetoothPrinterManager {

    private static BluetoothPrinterManager instance = null;
    private PrinterConnection connection;
    private Context context;
    private PrinterCallback listener;
    private Printer printer;
    private List<String> authorizedModels;
    private String deviceName;

    /**
     * Messages from the connection and the printer arrive on this handler; msg.what selects the
     * status, and "message" carries its text.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            String message = msg.getData().getString("message");

            switch (msg.what) {
                // With checkStatus set, a Woosim printer is asked for its status first; the reply
                // comes back as what 15 and is reported from there.
                case 10:
                    boolean checkStatus = msg.getData().getBoolean("checkStatus", false);
                    if (isWoosimPrinter() && checkStatus) {
                        BluetoothPrinterManager.this.printer.checkStatus();
                    } else {
                        BluetoothPrinterManager.this.listener.onStatusChanged(10, message);
                    }
                    break;
                case 11:
                case 13:
                case 14:
                case 16:
                    BluetoothPrinterManager.this.listener.onStatusChanged(msg.what, message);
                    break;
                // There is no break here because this is the last case.
                case 15:
                    // Carries the raw status bytes read from the printer
                    byte[] data = msg.getData().getByteArray("data");
                    BluetoothPrinterManager.this.onDataReceived(data);
            }
            return true;
        }
    });

    /**
     * Communication listener with the Printer
     */
    public static interface PrinterCallback {
        public void onStatusChanged(int status, String message);
    }

    /**
     * @return The printer selected on the last connect call
     */
    public Printer getPrinter() {
        return printer;
    }

    /**
     * Initialises the Bluetooth Printer manager.
     *
     * @param context - Application Context
     * @param listener - Printer status callback object
     */
    public static void init(Context context, PrinterCallback listener) {
        // Each call replaces the instance, so getInstance returns null until init has run at least
        // once.
        instance = new BluetoothPrinterManager(context, listener);
    }

    /**
     * @param context - Application Context
     * @param listener - Printer status callback object
     */
    private BluetoothPrinterManager(Context context, PrinterCallback listener) {
        this.context = context;
        this.listener = listener;
        // The connection posts its state changes to the handler above, so it must be built after
        // the handler field.
        connection = new PrinterConnection(context, handler);
    }

    /**
     * @return true if the Bluetooth printer is connected
     */
    public boolean isConnected() {
        if (connection == null) return false;

        if (connection.getState() != PrinterState.STATE_CONNECTED)
            return false;
        return true;
    }

    /**
     * Retrieves the name of the printer passed to the last connect call
     *
     * @return device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Disconnects the currently connected printer
     */
    public void disconnect() {
        // This throws if connect has never chosen a printer.
        printer.disconnect();
    }

    /**
     * @return The instance of the Bluetooth Printer Manager
     */
    public static BluetoothPrinterManager getInstance() {
        return instance;
    }

    /**
     * Establishes the connection with the printer #printerAddress
     *
     * @param printerAddress - Bluetooth Mac-Address of the printer
     */
    public void connect(String printerAddress) {
        if (!connection.isBluetoothEnabled()) {
            throw new RuntimeException("Bluetooth is off, please turn on Bluetooth");
        }

        BluetoothDevice mDevice = connection.getRemoteDevice(printerAddress);
        // Device names are compared in lower case. A name matching neither model leaves no printer,
        // so the last selected one is not connected again.
        String name = mDevice.getName().toLowerCase();

        if (name.contains("woosim")) {
            printer = new WoosimPrinter(false, handler, connection, mDevice);
        } else if (name.contains("mpt-ii") || name.contains("sgt")) {
            printer = new MptPrinter(connection, mDevice);
        } else {
            printer = null;
        }

        // Failures to connect are only logged here; callers find out through the handler status
        // messages or isConnected.
        try {
            deviceName = mDevice.getName();
            printer.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves a list of paired printers filtered by the authorizedPrinterModels user setting
     *
     * @return An array containing all the authorised printer
     */
    public ArrayList<PrinterInfo> getPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<PrinterInfo>();
        // The list is read again on every call, so changes to the user settings apply to the next
        // scan.
        authorizedModels = getAuthorizedPrinterModels();

        if (connection == null)
            return printers;

        Set<BluetoothDevice> devices = connection.getBondedDevices();

        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                PrinterInfo printerInfo = new PrinterInfo();
                // A device without a known name is not listed as a printer.
                if (device.getName() == null) {
                    continue;
                }
                // Paired names are upper-cased before the lookup, so the setting's model names
                // must be upper case to match.
                String deviceName = device.getName().toUpperCase();

                if (authorizedModels.contains(deviceName)) {
                    printerInfo.setPrinterModel(deviceName);
                    printerInfo.setPrinterAddress(device.getAddress());
                } else {
                    continue;
                }
                printers.add(printerInfo);
            }
        }
        return printers;
    }

    /**
     * Retrieves a specific setting object stored in the SessionStore at login
     *
     * @param propertyName - Setting property to look for
     * @return The setting matching to #propertyName
     */
    private UserSetting getUserSetting(String propertyName) {
        List<UserSetting> userSettingsList = SessionStore.getUserSettings();

        if (SessionStore.getUserSettings() == null)
            return null;

        if (userSettingsList == null || userSettingsList.size() == 0) {
            return null;
        }

        for (UserSetting setting : userSettingsList) {
            if (setting.getProperty().equalsIgnoreCase(propertyName)) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Fetches the AuthorizedPrinterModels setting value from the User Settings
     *
     * @return List of models from the AuthorizedPrinterModels setting
     */
    private List<String> getAuthorizedPrinterModels() {
        List<String> mPrinterModels = new ArrayList<String>();
        // Each entry of the setting is read as "prefix:model" separated by commas; only the part
        // after the first colon is kept. An entry with no colon throws
        // ArrayIndexOutOfBoundsException.
        UserSetting printerModels = getUserSetting("authorizedPrinterModels");

        // A missing or empty setting gives an empty list, so getPrinters then returns no printers.
        if (printerModels == null || printerModels.getValue() == null
                || printerModels.getValue().toString().isEmpty()) {
            return mPrinterModels;
        }

        String value = printerModels.getValue().toString();
        if (value == null || value.isEmpty())
            return null;

        String[] modelsArray = value.split(",");
        for (String modelName : modelsArray) {
            mPrinterModels.add(modelName.split(":")[1]);
        }

        return mPrinterModels;
    }

    /**
     * @return true if the currently connected printer is a WooSim printer
     */
    private boolean isWoosimPrinter() {
        if (printer instanceof WoosimPrinter) {
            return true;
        }
        return false;
    }

    /**
     * Interpret the data received from printer.
     *
     * @param data - status bytes sent by the printer
     */
    private void onDataReceived(byte[] data) {
        Message messageForUi;
        // The status reply becomes what 10 without checkStatus, so it is passed to the listener
        // and does not start another check.
        if (PrinterStatusChecker.isReady(data)) {
            messageForUi = handler.obtainMessage(10);
            Bundle bundle = new Bundle();
            bundle.putString("message", "WOOSIM");
            messageForUi.setData(bundle);
        } else {
            messageForUi = handler.obtainMessage(14);
            Bundle bundle = new Bundle();
            bundle.putString("message", "Printer not ready for printing");
            messageForUi.setData(bundle);
        }
        handler.sendMessage(messageForUi);
    }

}
