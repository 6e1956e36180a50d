/*
 * Keeps one shared handler that finds a card reader among the bonded Bluetooth devices, connects
 * to it and confirms the link with a handshake before it reports success. Callers get it through
 * getBluetoothHandler(context, listener), then call iteratePairedDevice to pick the device, then
 * connectToDevice. Connection events come back as messages on a main-looper Handler. On connect it
 * subscribes to the event bus and sends a SetFlagRequest; an E1 reply caught in onEvent completes
 * the handshake and posts a successful DriverResult. The connection, device, status, listener and
 * instance are static and are reset together by shutDownBluetooth.
 */
package com.cyvenia.mintegrate.chipandpin.driver.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetFlagRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.services.BaseDriverListener;
import com.cyvenia.mintegrate.chipandpin.driver.services.BaseEventService;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Set;

/**
 * Handles the bluetooth connection with the card reader.
 */
public class BluetoothHandler extends BaseEventService {

    private final static String TAG = "BluetoothHandler";
    /**
     * Null when the device has no Bluetooth; hasAdapter tests this.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Non-null once a connector has been started; connectToDevice refuses to start another until
     * releaseConnection or shutDownBluetooth clears it.
     */
    private static BluetoothConnector connection = null;
    /**
     * Cleared by shutDownBluetooth, so the next getBluetoothHandler(context, listener) builds a
     * fresh handler; confirmPacket sends its handshake through this reference.
     */
    private static BluetoothHandler instance;
    /**
     * Set by iteratePairedDevice, used by connectToDevice and matched against disconnect
     * broadcasts in aclReceiver.
     */
    private static BluetoothDevice miuraDevice = null;
    /**
     * Receives every read as a hex string; stopped in shutDownBluetooth.
     */
    private ResponseQueue responseHandler;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered;
    /**
     * Replaced on every getBluetoothHandler(context, listener) call; iteratePairedDevice calls it
     * directly, so it must be set before that.
     */
    private static BaseDriverListener listener;

    // message type signals
    public static final int MUIRA_COMMAND_SEND = 1;
    public static final int MUIRA_COMMAND_READ = 2;
    public static final int MUIRA_DEVICE_CONNECTED = 3;
    public static final int MUIRA_DEVICE_CONNECT_UNSUCCESSFULL = 4;
    public static final int MUIRA_DEVICE_DISCONNECTED = 5;
    /**
     * Private because only onEvent posts it, after the handshake reply arrives.
     */
    private static final int MSG_PACKET_CONFIRMED = 6;

    /**
     * CONNECTING covers both the socket attempt and the handshake; CONNECTED is reached only after
     * an E1 reply, and DISCONNECTED only after a confirmed link drops.
     */
    private enum ConnectionStatus {
        DEVICE_STATUS_NONE, DEVICE_CONNECTED, DEVICE_DISCONNECTED, DEVICE_CONNECTING, DEVICE_CONNECTION_FAILED;

        public static ConnectionStatus[] allValues() {
            return values().clone();
        }

        public static ConnectionStatus fromName(String status) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name.
            return valueOf(ConnectionStatus.class, status);
        }
    }

    /**
     * Static and shared by every instance; read by handleMessage to decide what a disconnect
     * means.
     */
    private static ConnectionStatus connectionStatus;

    /**
     * Only getBluetoothHandler calls this; getDefaultAdapter returns null on hardware without
     * Bluetooth.
     */
    private BluetoothHandler(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        AppState.setAppContext(context); // for other references using the context
        responseHandler = new ResponseQueue();
        connectionStatus = ConnectionStatus.DEVICE_STATUS_NONE;
    }

    /**
     * checks if bluetooth adapter exists
     *
     * @return boolean
     */
    private boolean hasAdapter() {
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * checks if bluetooth is enabled
     *
     * @return boolean
     */
    private boolean isBluetoothEnabled() {
        if (!hasAdapter()) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * show settings if bluetooth is not enabled
     */
    private void openBluetoothSettings() {
        // Opens the system Bluetooth settings only when an adapter exists but is switched off.
        if (bluetoothAdapter == null) {
            throw new UnsupportedOperationException(
                    "This device does not support bluetooth");
        }

        if (!isBluetoothEnabled()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            AppState.getAppContext().startActivity(intent);
        }
    }

    /**
     * gets the bonded devices
     *
     * @return bonded devices
     */
    private Set<BluetoothDevice> getBondedDevices() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getBondedDevices();
        } else {
            // Null here rather than an empty set; callers test for both.
            return null;
        }
    }

    /**
     * check if the device is a Miura device by comparing bt class and name
     *
     * @param device
     * @return boolean
     */
    public static boolean isMiuraDevice(BluetoothDevice device) {
        // Major class PERIPHERAL and device class 1304 must match together with one of the name
        // fragments below.
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        String name = device.getName();
        // A device without a known class or name is not treated as a reader.
        if (bluetoothClass == null || name == null) {
            return false;
        }
        int majorClass = bluetoothClass.getMajorDeviceClass();
        int deviceClass = bluetoothClass.getDeviceClass();
        String deviceName = name.toLowerCase(Locale.getDefault());

        // The class test needs both the PERIPHERAL major class and the full device class 1304. The
        // name test is a substring match on the lowercased name, so a reader named "Mobile POS 42"
        // becomes "mobile pos 42" and passes.
        if (majorClass == BluetoothClass.Device.Major.PERIPHERAL && deviceClass == 1304 && (deviceName.contains("mint") || deviceName.contains("mintmpos")
                || deviceName.contains("myob") || deviceName.contains("miura") || deviceName.contains("paydirect")
                || deviceName.contains("payclip") || deviceName.contains("mobile pos"))) {
            return true;
        }
        return false;
    }

    /**
     * find the list of paired devices and check if these are Muira devices
     */
    private BluetoothDevice findMiuraDevice() {
        // Stays null unless a bonded device passes isMiuraDevice.
        BluetoothDevice mDevice = null;

        Set<BluetoothDevice> pairedDevices = getBondedDevices();

        if (pairedDevices == null || pairedDevices.size() == 0) {
            return mDevice;
        }

        // If there are paired mDevices
        if (pairedDevices.size() > 0) {
            // Loop through paired mDevices
            for (BluetoothDevice device : pairedDevices) {
                // Devices without a class are skipped before logging, since the log lines read the
                // class.
                if (device.getBluetoothClass() == null) {
                    continue;
                }
                int majorClass = device.getBluetoothClass().getMajorDeviceClass();
                int deviceClass = device.getBluetoothClass().getDeviceClass();
                LogUtils.log(TAG, "-------------------------\n");
                LogUtils.log(TAG, "Address: " + device.getAddress());
                LogUtils.log(TAG, "bt class " + device.getBluetoothClass().toString());
                LogUtils.log(TAG, "major device class: " + majorClass);
                LogUtils.log(TAG, "device class: " + deviceClass);
                LogUtils.log(TAG, "Name: " + device.getName());
                // The first match wins. With two readers paired, which one is chosen depends on
                // the set's iteration order.
                if (isMiuraDevice(device)) {
                    return device;
                } else {
                    LogUtils.log(TAG, "-------------------------\n");
                }
            }
        }
        return mDevice;
    }

    /**
     * Also true during CONNECTING, so a connection attempt or handshake in progress counts as
     * connected.
     */
    public boolean isMuiraDeviceConnected() {

        if (connectionStatus != null && (connectionStatus == ConnectionStatus.DEVICE_CONNECTED ||
                connectionStatus == ConnectionStatus.DEVICE_CONNECTING)) {
            return true;
        }
        return false;
    }

    /**
     * iterate the list of paired devices if there is Muira device
     */
    public boolean iteratePairedDevice() {

        // No adapter and no paired reader both use code 10009; a switched-off adapter uses 1002.
        // Each failure reports to the listener and returns false.
        if (!hasAdapter()) {
            MIURAError error = new MIURAError();
            error.setErrorCode(10009);
            error.setErrorMessage("This device does not support bluetooth");
            listener.onError(error);
            return false;
        }

        if (!isBluetoothEnabled()) {
            MIURAError error = new MIURAError();
            error.setErrorCode(1002);
            error.setErrorMessage("Please turn on bluetooth.");
            listener.onError(error);
            return false;
        }

        boolean errorFound = false;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                .getBondedDevices();

        if (pairedDevices == null || pairedDevices.size() == 0) {
            LogUtils.log(TAG, "No bonded devices - Please pair first.");
            errorFound = true;
        } else {
            // Overwritten on every call, to null if no bonded device matches.
            miuraDevice = findMiuraDevice();
            if (miuraDevice == null) {
                errorFound = true;
            }
        }

        if (errorFound == true) {
            MIURAError error = new MIURAError();
            error.setErrorCode(10009);
            error.setErrorMessage("Card reader not paired.");
            listener.onError(error);
            return false;
        }

        return true;

    }

    public boolean isMiuraDeviceFound() {
        return (miuraDevice != null);
    }

    /**
     * Returns false without touching the status when a connector already exists.
     * iteratePairedDevice must have set miuraDevice first.
     */
    public boolean connectToDevice() {
        // device is already connected
        if (connection != null) {
            return false;
        }

        // update the connection status first
        connectionStatus = ConnectionStatus.DEVICE_CONNECTING;

        // register intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The flag is set together with registration so that releaseConnection and
        // shutDownBluetooth know to unregister.
        receiverRegistered = true;
        AppState.getAppContext().registerReceiver(aclReceiver, filter);

        // Attempt to connect to the device
        connection = new BluetoothConnector(handler, miuraDevice);
        // The connector is given the handler, and the outcome of the attempt is handled in
        // handleMessage below.
        connection.start();

        return true;
    }

    /**
     * checks if bluetooth socket is already connected
     */
    public void sendCommand(byte[] command) {

        // With no connector the command is dropped, and code 1007 goes to the listener on the main
        // thread, but only if a listener is set.
        if (connection == null) {
            if (listener != null) {
                ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                    @Override
                    public void onComplete() {
                        MIURAError error = new MIURAError();
                        error.setErrorCode(1007);
                        error.setErrorMessage("Bluetooth connection lost. Please try again.");
                        listener.onError(error);
                    }
                });
            }
            return;
        }
        // write message to the bluetooth connection

        connection.write(command);

    }

    /**
     * Full teardown, including the singleton, the chosen device and the response queue.
     */
    public void closeBluetoothConnection() {
        // shutdown bluetooth, closes all open connections
        LogUtils.log(TAG, "closeBluetoothConnection");
        shutDownBluetooth();
    }

    /**
     * Lighter than shutDownBluetooth: it drops only the connector and the receiver and keeps
     * instance and miuraDevice, so connectToDevice can be retried on the same device.
     */
    private void releaseConnection() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        if (receiverRegistered) {
            AppState.getAppContext().unregisterReceiver(aclReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * It leaves the event bus first so no handshake reply reaches onEvent during teardown. It then
     * clears the static state so the next getBluetoothHandler(context, listener) creates a new
     * instance.
     */
    private void shutDownBluetooth() {
        LogUtils.log(TAG, "shutDownBT");
        unregisterFromEventBus();

        if (connection != null) {
            connection.stop();
            connection = null;
        }

        //reset all bt data
        instance = null;
        miuraDevice = null;
        connectionStatus = ConnectionStatus.DEVICE_STATUS_NONE;

        // The flag is cleared even when nothing was registered, so repeated shutdowns are
        // harmless.
        if (receiverRegistered) {
            AppState.getAppContext().unregisterReceiver(aclReceiver);
        }

        receiverRegistered = false;

        // stop response handler
        responseHandler.stop();
    }

    /**
     * Event-bus subscriber that is active only during the handshake, registered with priority 105
     * in confirmPacket.
     */
    @Override
    public void onEvent(ParsedResponse response) {
        LogUtils.log(TAG, "onEvent: ");

        // Once connected it steps aside without cancelling, so this response still reaches the
        // other subscribers.
        if (connectionStatus == ConnectionStatus.DEVICE_CONNECTED) { // confirmation has already been acknowledged.
            unregisterFromEventBus();
            return;
        }

        /* cancels outgoing event so it won't be delivered to other subscribers during bt handshake */
        EventBus.getDefault().cancelEventDelivery(response);

        // Responses that are not E1 are still cancelled, so during the handshake no other
        // subscriber sees any reply, and the handshake keeps waiting.
        ResponseData fileResponse = response.getCardOutcome();
        // file response data with response code E1 is a confirmation packet
        if (fileResponse != null) {
            switch (fileResponse.getResponseCode()) {
                case E1:
                    unregisterFromEventBus();
                    // The status change and the success result happen in handleMessage on the main
                    // looper, not on the thread that posted the event.
                    handler.obtainMessage(MSG_PACKET_CONFIRMED).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles connection and data messages from the bluetooth connection
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every status change and result below happens on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MUIRA_COMMAND_SEND:
                    // For SEND, obj must be a String; it is only logged.
                    String writeMessage = (String) msg.obj;
                    LogUtils.log(TAG, "Write message: " + writeMessage);
                    break;
                case MUIRA_COMMAND_READ:
                    // For READ, obj is the receive buffer and arg1 the count of valid bytes. For
                    // example, a 1024-byte buffer with arg1 = 5 gives a 5-byte copy and a
                    // 10-character hex string in the queue.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    byte[] fixedByteArray = new byte[msg.arg1];
                    System.arraycopy(readBuf, 0, fixedByteArray, 0, msg.arg1);
                    String readMessage = HexUtil.toHexString(fixedByteArray);
                    responseHandler.addResponse(readMessage, false);
                    break;
                case MUIRA_DEVICE_CONNECTED:
                    LogUtils.log(TAG, "Device connected -- Waiting to confirm packet");

                    /*
                        To confirm whether connected device is paired device from the list of SDK or some
                        unknown device connected via bluetooth, a file response shall be received.
                        without receiving the response, device connection shall be considered as
                        not yet success.
                    */
                    //update connection status to connecting until connections handshake confirmed with file response packet
                    connectionStatus = ConnectionStatus.DEVICE_CONNECTING;
                    // Status stays CONNECTING here; only MSG_PACKET_CONFIRMED moves it to
                    // CONNECTED.
                    confirmPacket();
                    break;
                case MUIRA_DEVICE_CONNECT_UNSUCCESSFULL:
                    LogUtils.log(TAG, "Device connection unsuccessfull");
                    // Releasing clears the connector, so a later connectToDevice is accepted; the
                    // client gets retryable code 1008.
                    connectionStatus = ConnectionStatus.DEVICE_CONNECTION_FAILED;
                    releaseConnection();

                    // send event result to the client
                    DriverResult result = new DriverResult();
                    result.setSuccess(false);
                    result.setRetryable(true);
                    result.setErrorCode(1008);
                    result.setMessage("Unable to connect to the paired device. Please try again.");
                    ThreadUtils.postEvent(result);
                    break;
                case MUIRA_DEVICE_DISCONNECTED:
                    LogUtils.log(TAG, "Device disconnected");
                    // A drop before the handshake finishes is treated as a failed connect: it
                    // leaves the bus, releases the connector and posts retryable code 1008.
                    if (connectionStatus == ConnectionStatus.DEVICE_CONNECTING) {
                        unregisterFromEventBus();
                        connectionStatus = ConnectionStatus.DEVICE_CONNECTION_FAILED;
                        releaseConnection();
                        // send event result to the client
                        result = new DriverResult();
                        result.setSuccess(false);
                        result.setRetryable(true);
                        result.setErrorCode(1008);
                        result.setMessage("Unable to connect to the paired device. Please try again.");
                        ThreadUtils.postEvent(result);
                    } else if (connectionStatus == ConnectionStatus.DEVICE_CONNECTED) {
                        // shutDownBluetooth sets the status to NONE, so DISCONNECTED must be
                        // assigned after it. The client gets non-retryable code 1007. In any other
                        // state a disconnect is ignored.
                        shutDownBluetooth();
                        connectionStatus = ConnectionStatus.DEVICE_DISCONNECTED;
                        result = new DriverResult();
                        result.setSuccess(false);
                        result.setRetryable(false);
                        result.setErrorCode(1007);
                        result.setMessage("Bluetooth connection lost. Please try again.");
                        ThreadUtils.postEvent(result);
                    }
                    break;
                case MSG_PACKET_CONFIRMED:
                    LogUtils.log(TAG, "Device connected and packet confirmed");
                    // Final step of the handshake started in confirmPacket.
                    connectionStatus = ConnectionStatus.DEVICE_CONNECTED;
                    unregisterFromEventBus();
                    result = new DriverResult();
                    result.setSuccess(true);
                    result.setRetryable(false);
                    ThreadUtils.postEvent(result);
                    break;
            }
        }

        private void confirmPacket() {
            // It registers before sending so the reply cannot arrive before this handler is
            // subscribed.
            registerWithPriority(105); // register in the eventbus to process any feedback
            SetFlagRequest pendingCheck = new SetFlagRequest(true);
            // After shutDownBluetooth has cleared instance nothing is sent, and the status stays
            // CONNECTING until a disconnect arrives.
            if (instance != null) {
                instance.sendCommand(pendingCheck.toBytes());
            }
        }

    };

    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only an ACL disconnect from the reader is passed on.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // BluetoothDevice.equals compares hardware addresses, so a disconnect from any other
            // device is ignored.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device != null
                    && device.equals(miuraDevice)) {
                if (handler != null) {
                    handler.sendEmptyMessage(MUIRA_DEVICE_DISCONNECTED);
                }
            }
        }
    };

    /**
     * Creates the instance only once, but every call replaces the shared context and listener.
     */
    public static BluetoothHandler getBluetoothHandler(Context context, BaseDriverListener listener) {
        if (instance == null) { // no duplicate instances
            instance = new BluetoothHandler(context);
        }
        AppState.setAppContext(context); // for other references using the context
        BluetoothHandler.listener = listener;
        return instance;
    }

    /**
     * Returns null before the first getBluetoothHandler(context, listener) call or after
     * shutDownBluetooth.
     */
    public static BluetoothHandler getBluetoothHandler() {
        return instance;
    }

    /**
     * Null until iteratePairedDevice has found a reader.
     */
    public String getDeviceName() {
        if (miuraDevice != null) {
            return miuraDevice.getName();
        }
        return null;
    }

}
