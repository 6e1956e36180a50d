/*
 * Collects a card reader's name, identity, battery, configuration files, KSN and device-info
 * entries into one MIURAGetDeviceInfoResponse through a fixed chain of Bluetooth requests.
 * getDeviceInfo checks pairing, registers on the event bus and connects. Each reply then arrives
 * in onEvent(ParsedResponse), which uses the static state field to pick a handler; that handler
 * parses the reply and sends the next request. The chain runs through reset, battery,
 * configuration, KSN and device info, and complete() then passes the result to the listener on the
 * main thread. Each sendRequest starts a timer that the matching handler cancels. A timeout, a
 * failed packet or a parser failure ends the run with a MIURAError.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.deviceinfo.DeviceInfoParser;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.MiuraCommandRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ProcessDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadDeviceInfoRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetFlagRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.StartRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.StatusRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.StopRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.ListIterator;

public class MIURAGetDeviceInfoService extends BaseEventService implements TimerManager.TimeoutListener {

    private final String tag = MIURAGetDeviceInfoService.class.getSimpleName();
    private MIURADeviceInfoServiceListener listener;
    private BluetoothHandler bluetoothHandler;
    /**
     * This field is static, so every instance shares it, and constructing another service resets
     * the step of one that is already running. It records which reply the next ParsedResponse is
     * expected to be.
     */
    private static DeviceInfoState state;
    private MIURAGetDeviceInfoResponse deviceInfo;
    private DeviceInfoParser deviceInfoParser;
    /**
     * When true, a Checking-Updates message is written to the reader once the configuration step
     * succeeds and before the KSN request.
     */
    private boolean checkUpdates;

    /**
     * Only stores the listener and flag and resets the shared state; nothing is sent until
     * getDeviceInfo is called.
     */
    public MIURAGetDeviceInfoService(MIURADeviceInfoServiceListener listener, boolean checkUpdates) {
        this.listener = listener;
        state = DeviceInfoState.DeviceInfoState_Initial;
        this.checkUpdates = checkUpdates;
    }

    /**
     * Stops reply delivery and all timers. The Bluetooth connection is closed only when asked, and
     * only if getDeviceInfo has already fetched a handler.
     */
    public void closeDeviceInfoService(boolean shouldCloseConnection) {
        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();

        if (bluetoothHandler != null && shouldCloseConnection) {
            bluetoothHandler.closeBluetoothConnection();
        }
    }

    /**
     * Receives the DriverResult while registered, which includes the outcome of connectToDevice
     * started by getDeviceInfo. On success the listener is told of the connection before the
     * request chain starts. On failure the run is torn down, and the driver's own error code and
     * message are passed on.
     */
    @Override
    public void onEvent(DriverResult driverResult) {
        if (driverResult.getSuccess()) {
            listener.onCardReaderConnected();
            onDeviceConnected();
        } else {
            super.unregisterFromEventBus();
            TimerManager.cancelAllTimers();

            state = DeviceInfoState.DeviceInfoState_Initial;

            MIURAError error = new MIURAError();
            error.setErrorCode(driverResult.getErrorCode());
            error.setErrorMessage(driverResult.getMessage());
            listener.onError(error);
        }
    }

    /**
     * Sends a ResetRequest without moving state or starting a timer, so its reply is handled in
     * the Initial state, where requestReset sends the SetFlagRequest.
     */
    private void sendInitialRequest() {
        ResetRequest resetRequest = new ResetRequest();
        bluetoothHandler.sendCommand(resetRequest.toBytes());
    }

    @Override
    public void onEvent(ParsedResponse response) {
        LogUtils.log(tag, "onEvent: ");

        // Only a null response fails this check, because the parameter is already a
        // ParsedResponse.
        if (!(response instanceof ParsedResponse)) {
            return;
        }

        ParsedResponse parsedResponse = response;

        // The service is registered at priority 100, so cancelling here keeps the reply from
        // reaching lower-priority subscribers.
        EventBus.getDefault().cancelEventDelivery(response);

        if (parsedResponse.isFailure()) {
            // The two status parts are joined as text, for example 9F and 0F give 9F0F.
            String statusWord = parsedResponse.getSw1() + parsedResponse.getSw2();

            // In the KSN step a failure always completes with the KSN unset. In the device-info
            // step only status 9F0F completes. Any other failure after the first step reports
            // error 1006. A failure in the Initial state still moves on to requestReset.
            if (state != DeviceInfoState.DeviceInfoState_Initial) {
                if (state == DeviceInfoState.DeviceInfoState_Get_KSN) {
                    complete();
                } else if (state == DeviceInfoState.DeviceInfoState_Device_Info && statusWord.equalsIgnoreCase("9F0F")) {
                    complete();
                } else {
                    failInvalidResponse();
                }
            } else {
                requestReset();
            }
        } else {
            // A successful reply is routed by the current step. Completed has no case here, so a
            // reply in that state is ignored.
            switch (state) {
                case DeviceInfoState_Initial:
                    requestReset();
                    break;

                case DeviceInfoState_WaitFor_Reset_Packet_Response:
                    handleResetResponse(parsedResponse);
                    break;

                case DeviceInfoState_WaitFor_Battery_Packet_Response:
                    handleBatteryResponse(parsedResponse);
                    break;

                case DeviceInfoState_WaitFor_Configuration_Packet_Response:
                    handleConfigResponse(parsedResponse);
                    break;

                case DeviceInfoState_Get_KSN:
                    handleKsnResponse(parsedResponse);
                    break;

                case DeviceInfoState_Device_Info:
                    handleDeviceInfoResponse(parsedResponse);
                    break;
            }
        }
    }

    /**
     * Unregisters and cancels all timers before setting Completed, so no later reply reaches this
     * service. The result is delivered on the main thread, and delivery is skipped when the
     * listener is null.
     */
    private void complete() {
        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();

        state = DeviceInfoState.DeviceInfoState_Completed;

        ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onDeviceInfoCompletion(deviceInfo);
                }
            }
        });
    }

    /**
     * Only an E1 outcome is handled. A null outcome or any other code leaves the timer running, so
     * the run waits for another reply or times out.
     */
    private void handleDeviceInfoResponse(ParsedResponse response) {
        ResponseData cardOutcome = response.getCardOutcome();
        if (cardOutcome == null) {
            return;
        }

        switch (cardOutcome.getResponseCode()) {
            case E1: {
                TimerManager.cancelLastTimer();
                // Unregistering before the walk means no further reply is handled during parsing;
                // complete() unregisters again.
                unregisterFromEventBus();

                ArrayList<String> tlvs = cardOutcome.getTlvs();

                try {
                    // The list alternates tags and values, and each value after DF0D becomes a
                    // lower-cased ASCII key. For example, [DF0D, k, DF7F, v] stores k with value
                    // v, while [DF0D, k, DF0D, ...] stores k as true and reads the second DF0D
                    // again.
                    ListIterator<String> iterator = tlvs.listIterator();

                    while (iterator.hasNext()) {
                        if (iterator.next().equalsIgnoreCase("DF0D")) {
                            String deviceInfoKey = HexUtil.hexToAscii(iterator.next()).toLowerCase();

                            // If DF0D is not followed by DF7F, the next tag is stepped back over
                            // so it is read again. Running past the end is caught below.
                            if (iterator.next().equalsIgnoreCase("DF7F")) {
                                String deviceInfoValue = HexUtil.hexToAscii(iterator.next()).toLowerCase();
                                deviceInfo.addDeviceInfo(deviceInfoKey, deviceInfoValue);
                            } else {
                                iterator.previous();
                                deviceInfo.addDeviceInfo(deviceInfoKey, "true");
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // If the list ends in the middle of an entry, the exception stops the walk,
                    // but entries already added are kept and complete() still runs.
                    e.printStackTrace();
                }

                complete();
                break;
            }
        }
    }

    /**
     * Only an EE outcome advances this step. The KSN is stored as the raw value that follows tag
     * DFAE03, with no ASCII conversion.
     */
    private void handleKsnResponse(ParsedResponse response) {
        ResponseData cardOutcome = response.getCardOutcome();
        if (cardOutcome == null) {
            return;
        }

        switch (cardOutcome.getResponseCode()) {
            case EE: {
                TimerManager.cancelLastTimer();
                ArrayList<String> tlvs = cardOutcome.getTlvs();

                try {
                    String TAG_KSN = "DFAE03";

                    // When the KSN tag is missing, the KSN stays unset and the flow continues
                    // with the device info request.
                    if (tlvs != null && tlvs.contains(TAG_KSN)) {
                        String ksn = tlvs.get(tlvs.indexOf(TAG_KSN) + 1);
                        deviceInfo.setDeviceKSN(ksn);
                    }
                } catch (RuntimeException e) {
                    // Malformed response: the KSN stays unset
                }
                requestDeviceInfo();
            }
        }
    }

    /**
     * Enters the device-info step by sending StopRequest. Its E1 reply, or a failure with status
     * 9F0F, finishes the run.
     */
    private void requestDeviceInfo() {
        state = DeviceInfoState.DeviceInfoState_Device_Info;
        sendRequest(new StopRequest());
    }

    /**
     * Enters the KSN step by sending ReadDeviceInfoRequest. An EE reply moves on to device info,
     * and any failure completes the run.
     */
    private void requestKsn() {
        state = DeviceInfoState.DeviceInfoState_Get_KSN;
        sendRequest(new ReadDeviceInfoRequest());
    }

    /**
     * After an E1 reply, a true result from parseBatteryLevel fails the run with 1006; otherwise
     * the configuration step follows.
     */
    private void handleBatteryResponse(ParsedResponse response) {
        ResponseData cardOutcome = response.getCardOutcome();
        if (cardOutcome == null) {
            return;
        }

        switch (cardOutcome.getResponseCode()) {
            case E1:
                TimerManager.cancelLastTimer();

                deviceInfoParser.setSource(response);
                if (deviceInfoParser.parseBatteryLevel(deviceInfo)) {
                    failInvalidResponse();
                    return;
                }

                requestConfig();
                break;
        }
    }

    /**
     * The parser is given the packet before the outcome check. After an E1 reply, a true result
     * from parseDeviceInfo fails the run; otherwise the battery step follows.
     */
    private void handleResetResponse(ParsedResponse response) {
        deviceInfoParser.setSource(response);

        ResponseData cardOutcome = response.getCardOutcome();
        if (cardOutcome == null) {
            return;
        }

        switch (cardOutcome.getResponseCode()) {
            case E1:
                TimerManager.cancelLastTimer();
                if (deviceInfoParser.parseDeviceInfo(deviceInfo)) {
                    failInvalidResponse();
                    return;
                }

                state = DeviceInfoState.DeviceInfoState_WaitFor_Battery_Packet_Response;
                requestBattery();
                break;
        }
    }

    /**
     * After an E1 reply, appendConfigFiles must return false, and deviceInfo must then hold a
     * non-empty config file array, or the run fails with 1006.
     */
    private void handleConfigResponse(ParsedResponse response) {
        deviceInfoParser.setSource(response);

        ResponseData cardOutcome = response.getCardOutcome();
        if (cardOutcome == null) {
            return;
        }

        switch (cardOutcome.getResponseCode()) {
            case E1:
                TimerManager.cancelLastTimer();

                if (deviceInfoParser.appendConfigFiles(deviceInfo)) {
                    failInvalidResponse();
                    return;
                }

                // A reader without configuration files is treated as an invalid response
                boolean noConfigValues = deviceInfo.getConfigFileArray() == null;
                boolean configPresent = deviceInfo.getConfigFileArray() != null;
                // noConfigValues ends up true when the array is null or empty. An empty list gives
                // configPresent true and size 0, so it is set here.
                if (configPresent && (deviceInfo.getConfigFileArray() != null && deviceInfo.getConfigFileArray().size() == 0)) {
                    noConfigValues = true;
                }

                if (noConfigValues) {
                    failInvalidResponse();
                    return;
                }

                // The message goes straight to the reader with no state change and no timer, and
                // the KSN request follows at once.
                if (checkUpdates) {
                    sendDisplayMessage("Checking-Updates");
                }

                requestKsn();
                break;
        }
    }

    /**
     * Resets the shared state to Initial before reporting 1006, so the failed step is not kept for
     * the next run.
     */
    private void failInvalidResponse() {
        state = DeviceInfoState.DeviceInfoState_Initial;
        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();

        MIURAError error = new MIURAError();
        error.setErrorCode(1006);
        error.setErrorMessage("Invalid response packet.");
        listener.onError(error);
    }

    /**
     * An unpaired reader is reported as 10009 before anything is registered. Otherwise a new
     * response and parser are created, so each call starts from empty data.
     */
    public void getDeviceInfo() {
        bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);

        if (!bluetoothHandler.isMiuraDeviceFound()) {
            MIURAError error = new MIURAError();
            error.setErrorCode(10009);
            error.setErrorMessage("Card reader not paired.");
            listener.onError(error);
            return;
        }

        state = DeviceInfoState.DeviceInfoState_Initial;
        deviceInfo = new MIURAGetDeviceInfoResponse();
        deviceInfoParser = new DeviceInfoParser();

        // Registering before connectToDevice lets the connection's DriverResult reach onEvent.
        TimerManager.setTimeoutListener(this);
        registerWithPriority(100);

        if (!bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.connectToDevice();
        } else {
            onDeviceConnected();
        }
    }

    /**
     * Records the reader's name, then starts the chain with the ResetRequest.
     */
    private void onDeviceConnected() {
        if (deviceInfo != null) {
            deviceInfo.setDeviceName(bluetoothHandler.getDeviceName());
        }

        sendInitialRequest();
    }

    private void sendDisplayMessage(String message) {
        ProcessDataRequest processDataRequest = new ProcessDataRequest(TextUtils.formatLines(message));
        bluetoothHandler.sendCommand(processDataRequest.toBytes());
    }

    private void requestConfig() {
        state = DeviceInfoState.DeviceInfoState_WaitFor_Configuration_Packet_Response;
        sendRequest(new StartRequest());
    }

    private void requestBattery() {
        state = DeviceInfoState.DeviceInfoState_WaitFor_Battery_Packet_Response;
        sendRequest(new StatusRequest());
    }

    private void requestReset() {
        state = DeviceInfoState.DeviceInfoState_WaitFor_Reset_Packet_Response;
        sendRequest(new SetFlagRequest(true));
    }

    /**
     * Fetches the handler again instead of using the field, sends the request, then starts the
     * default timer that the next handler cancels with cancelLastTimer.
     */
    private void sendRequest(MiuraCommandRequest request) {
        BluetoothHandler bt = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);
        bt.sendCommand(request.toBytes());
        TimerManager.startDefaultTimer();
    }

    /**
     * Runs when a reply does not arrive in time, and reports 1005 after stopping timers and
     * delivery. Unlike failInvalidResponse, it leaves state unchanged; getDeviceInfo resets it on
     * the next run.
     */
    @Override
    public void onTimerComplete() {
        LogUtils.log(tag, "Timeout occured");

        TimerManager.cancelAllTimers();
        super.unregisterFromEventBus();

        MIURAError error = new MIURAError();
        error.setErrorCode(1005);
        error.setErrorMessage("Transaction cancelled due to timeout.");
        listener.onError(error);
    }

    /**
     * onDeviceInfoCompletion is called on the main thread with the collected response.
     */
    public interface MIURADeviceInfoServiceListener extends BaseDriverListener {
        void onDeviceInfoCompletion(MIURAGetDeviceInfoResponse response);
    }

    /**
     * The declaration order differs from the run order, which is Initial, reset, battery,
     * configuration, KSN, device info, then Completed.
     */
    private enum DeviceInfoState {
        DeviceInfoState_Initial,
        DeviceInfoState_WaitFor_Reset_Packet_Response,
        DeviceInfoState_WaitFor_Configuration_Packet_Response,
        DeviceInfoState_WaitFor_Battery_Packet_Response,
        DeviceInfoState_Get_KSN,
        DeviceInfoState_Device_Info,
        DeviceInfoState_Completed;

        /**
         * Returns a copy of all constants in declaration order.
         */
        public static DeviceInfoState[] getValues() {
            return DeviceInfoState.values().clone();
        }

        /**
         * Throws IllegalArgumentException for a name that matches no constant.
         */
        public static DeviceInfoState fromName(String name) {
            return DeviceInfoState.valueOf(DeviceInfoState.class, name);
        }
    }
}
