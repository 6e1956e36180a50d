/*
 * Collects reader details through a chain of requests, each answered before the next is sent: a
 * transaction-mode reset, terminal info for the battery check, card info for the configuration
 * file list, version data, and an event request carrying the KSN. getDeviceInfo prepares a fresh
 * MIURAGetDeviceInfoResponse and DeviceInfoParser, registers the timeout listener and starts the
 * transaction. onEvent then routes every card response, by the shared state field, to the handler
 * for the step in progress. The handlers fill deviceInfoResponse, which completeService hands to
 * the listener. Validation failures give error 1006 and timeouts give 1005.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import android.bluetooth.BluetoothDevice;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.parser.DeviceInfoParser;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetCardInfoRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetEventRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetTerminalInfoRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetVersionRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetTransactionModeRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.ListIterator;

public class MIURAGetDeviceInfoService extends BaseTransactionService implements TimerManager.TimerListener {
    private final String logTag = MIURAGetDeviceInfoService.class.getSimpleName();
    private MIURADeviceInfoServiceListener listener;
    /**
     * Static, so it is shared by every instance. onEvent reads it to tell which request a reply
     * answers, and each request method sets it just before sending.
     */
    private static DeviceInfoState state;
    /**
     * Created fresh in each getDeviceInfo call. The parser's validity checks and the handlers fill
     * it, and completeService passes it to the listener.
     */
    private MIURAGetDeviceInfoResponse deviceInfoResponse;
    /**
     * Also recreated by each getDeviceInfo call. parseResponse is fed the reset, battery and
     * config replies before the matching isResetInvalid, isBatteryInvalid and isConfigInvalid
     * checks consult it.
     */
    private DeviceInfoParser infoHolder;
    /**
     * When true, a Checking-Updates message is sent once the config step passes.
     */
    private boolean checkUpdates;

    private enum DeviceInfoState {
        DeviceInfoState_Initial,
        DeviceInfoState_WaitFor_Reset_Packet_Response,
        DeviceInfoState_WaitFor_Configuration_Packet_Response,
        DeviceInfoState_WaitFor_Battery_Packet_Response,
        DeviceInfoState_Device_Info,
        DeviceInfoState_Get_KSN,
        DeviceInfoState_Completed,
    }

    //<editor-fold desc="-----INTERFACES--------------------------">
    public interface MIURADeviceInfoServiceListener extends BaseDriverListener{
        void onDeviceInfoCompletion(MIURAGetDeviceInfoResponse deviceInfo);
    }
    //</editor-fold>

    public MIURAGetDeviceInfoService(MIURADeviceInfoServiceListener listener, boolean checkUpdates, Connector connector) {
        super(connector);

        this.listener = listener;
        state = DeviceInfoState.DeviceInfoState_Initial;
        this.checkUpdates = checkUpdates;
    }

    /**
     * Uses the shared reader connection.
     */
    public MIURAGetDeviceInfoService(MIURADeviceInfoServiceListener listener, boolean checkUpdates) {
        this(listener, checkUpdates, ReaderController.getInstance().getConnector());
    }


    public void closeDeviceInfoService() {
        // With connector null, sendCommand skips sending. With listener null, completeService
        // skips its callback.
        connector = null;
        listener = null;
        stopTransaction();
        TimerManager.cancelAllTimers();
    }

    /**
     * The reader connection is shared and stays open, as with closeDeviceInfoService().
     */
    public void closeDeviceInfoService(boolean shouldCloseConnection) {
        closeDeviceInfoService();
    }

    @Override
    public void onEvent(CardResponse response) {
        DriverLog.logDebug(logTag, "onEvent: ");
        if (response instanceof CardResponse) {
            //No outside events accepted while we are here...
            EventBus.getDefault().cancelEventDelivery(response);

            // Every card response reaching here is consumed and routed by state; none is filtered
            // by isSolicited.
            if(!response.isError()){
                switch (state) {
                    case DeviceInfoState_Initial:
                        // A non-error reply while in Initial starts the chain with a reset
                        // request.
                        requestReset();
                        break;
                    case DeviceInfoState_WaitFor_Reset_Packet_Response:
                    	handleResetResponse(response);
                        break;
                    case DeviceInfoState_WaitFor_Battery_Packet_Response:
                    	handleBatteryResponse(response);
                        break;
                    case DeviceInfoState_WaitFor_Configuration_Packet_Response:
                    	handleConfigResponse(response);
                        break;
                    case DeviceInfoState_Device_Info:
                        handleDeviceInfoResponse(response);
                        break;
                    case DeviceInfoState_Get_KSN:
                        handleKsnResponse(response);
                        break;
                    default:
                        //Do Nothing
                        break;
                }
            }else{
                // sw joins the two status words as the response returns them. It is matched
                // case-insensitively below.
                String sw = response.getSw1() + response.getSw2();
                // For error replies: in Device_Info, status 9F0F skips straight to the KSN
                // request. In Get_KSN the run completes without a KSN. In Initial a reset is
                // requested. In any other state, Completed included, the run fails with 1006.
                if (state != DeviceInfoState.DeviceInfoState_Initial) {
                    //if sw is '9F0F' then we will initiate the Get KSN
                    if (state == DeviceInfoState.DeviceInfoState_Device_Info
                            && sw.equalsIgnoreCase("9F0F")) {
                        TimerManager.cancelOldestTimer();
                        requestKsn();
                    } else if (state == DeviceInfoState.DeviceInfoState_Get_KSN) {
                        completeService();
                    } else {
                        failInvalidResponse();
                    }
                }else {
                    requestReset();
                }
            }
        }
    }

    /**
     * Clears every timer, not just the oldest, since this is the last step. The callback goes
     * through ThreadUtil.runOnMain and is skipped if closeDeviceInfoService cleared the listener.
     */
    private void completeService() {
        stopTransaction();
        TimerManager.cancelAllTimers();
        //device information complete...
        state = DeviceInfoState.DeviceInfoState_Completed;

        ThreadUtil.runOnMain(new ThreadUtil.Task() {
            @Override
            public void execute() {
                if (listener != null) {
                    listener.onDeviceInfoCompletion(deviceInfoResponse);
                }
            }
        });
    }


    //get SOFTWARE_VERSION and Application VERSION.
    private void handleDeviceInfoResponse(CardResponse response) {
        TagValueList tlvList = response.getTagValueList();
        if (tlvList != null) {
            // Only an E1 template counts as the version reply. Any other template is ignored and
            // the timeout keeps running.
            switch (tlvList.getTemplateType()) {
                case E1: {
                    TimerManager.cancelOldestTimer();
                    ArrayList<String> strings = tlvList.getValues();
                    String key;
                    String value;
                    try {
                        /* Each DF0D entry gives a key, optionally followed by a DF7F entry with its value */
                        ListIterator<String> iterator = strings.listIterator();
                        // Keys and values are hex, turned to ASCII and lowercased. Example: DF0D
                        // K1 DF7F V1 DF0D K2 DF0D K3 DF7F V3 stores k1=v1, k2=true and k3=v3.
                        while (iterator.hasNext()) {
                            if (iterator.next().equalsIgnoreCase("DF0D")) {
                                key = HexUtil.hexToAscii(iterator.next()).toLowerCase();
                                // Without a DF7F entry the key is stored as "true", and the entry
                                // just read is stepped back over so it is checked as a new DF0D.
                                if (iterator.next().equalsIgnoreCase("DF7F")) {
                                    value = HexUtil.hexToAscii(iterator.next()).toLowerCase();
                                    deviceInfoResponse.addDeviceInfo(key, value);
                                    continue;
                                }
                                iterator.previous();
                                deviceInfoResponse.addDeviceInfo(key, "true");
                            }
                        }
                    } catch (RuntimeException ex) {
                        // A list that ends right after a DF0D or its key throws
                        // NoSuchElementException. Pairs already added stay, and the KSN request
                        // below still goes out.
                        ex.printStackTrace();
                    }
                    requestKsn();
                    break;
                }
                default:
                    //Do nothing
                    break;

            }
        }
    }

    private void handleKsnResponse(CardResponse response) {
        TagValueList tlvList = response.getTagValueList();
        if (tlvList != null) {
            switch (tlvList.getTemplateType()) {
                // The KSN reply must be an EE template, and the entry after its DFAE03 tag becomes
                // the device KSN. Without that tag the run still completes, leaving the KSN unset.
                case EE: {
                    TimerManager.cancelOldestTimer();
                    ArrayList<String> responses = tlvList.getValues();
                    try {
                        String KSN_TAG = "DFAE03";
                        if (responses != null && responses.contains(KSN_TAG)) {
                            int index = responses.indexOf(KSN_TAG);
                            String value = responses.get(index + 1);
                            deviceInfoResponse.setDeviceKSN(value);
                        }
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                    completeService();
                    break;
                }
                default:
                    //Do nothing
                    break;
            }
        }
    }

    private void requestDeviceInfo() {
        // The state changes before the send so the reply is routed to handleDeviceInfoResponse.
        state = DeviceInfoState.DeviceInfoState_Device_Info;
        sendCommand(new GetVersionRequest());
    }


    private void requestKsn() {
        state = DeviceInfoState.DeviceInfoState_Get_KSN;
        sendCommand(new GetEventRequest());
    }


    //we are try to get BatteryPercentage
    private void handleBatteryResponse(CardResponse response) {
        TagValueList tlvList = response.getTagValueList();
        if (tlvList != null) {
            switch (tlvList.getTemplateType()) {
                case E1: {
                    TimerManager.cancelOldestTimer();
                    infoHolder.parseResponse(response);
                    
                    // A battery reading the parser rejects ends the run with 1006 before the
                    // config request is sent.
                    if (infoHolder.isBatteryInvalid(deviceInfoResponse)) {
                    	failInvalidResponse();
                    	break;
                    }
               
                    requestConfig();
                    break;
                }
                default:
                    //Do nothing
                    break;
            }
        }
    }

    private void handleResetResponse(CardResponse response) {
    	// Parsed before the template check, so the parser sees the reply even when it is not E1.
    	infoHolder.parseResponse(response);
    	
        TagValueList tlvList = response.getTagValueList();
        if (tlvList != null) {
            switch (tlvList.getTemplateType()) {
                case E1: {
                    TimerManager.cancelOldestTimer();
                    
                    if (infoHolder.isResetInvalid(deviceInfoResponse)) {
                    	failInvalidResponse();
                    	break;
                    }

                    state = DeviceInfoState.DeviceInfoState_WaitFor_Battery_Packet_Response;
                    requestBattery();
                    break;
                }
                default:
                    //Do nothing
                    break;
            }
        }
    }

    private void handleConfigResponse(CardResponse response) {
    	infoHolder.parseResponse(response);
    	
        TagValueList tlvList = response.getTagValueList();
        if (tlvList != null) {
            switch (tlvList.getTemplateType()) {
                case E1: {
                    TimerManager.cancelOldestTimer();
                    
                    // The run fails unless the parser accepts the config and the config file array
                    // exists with at least one entry.
                    if (infoHolder.isConfigInvalid(deviceInfoResponse) 
                    		|| deviceInfoResponse.getConfigFileArray() == null
                    		|| (deviceInfoResponse.getConfigFileArray() != null && deviceInfoResponse.getConfigFileArray().size() == 0)) {
                    	
                    	failInvalidResponse();
                    	break;
                    } 
               
                    if (checkUpdates) {
                    	// The message goes straight to the connector with no timeout or state
                    	// change, and the version request follows at once.
                    	sendDisplayMessage("Checking-Updates");
                    }
                    requestDeviceInfo();
                    break;
                }
                default:
                    //Do nothing
                    break;
            }
        }
    }

    private void failInvalidResponse() {
        // Back to Initial, so any later reply, error or not, starts a new reset request rather
        // than failing again.
        state = DeviceInfoState.DeviceInfoState_Initial;
        stopTransaction();
        TimerManager.cancelAllTimers();
        MIURAError error = new MIURAError();
        error.setErrorCode(1006);
        error.setErrorMessage("Invalid response packet.");
        listener.onError(error);
    }


    public void getDeviceInfo(String lastConnectedDevice) {
        // Each call starts a new run from Initial with an empty response carrying the device name,
        // which may be null, and a new parser.
        state = DeviceInfoState.DeviceInfoState_Initial;
        deviceInfoResponse = new MIURAGetDeviceInfoResponse();
        deviceInfoResponse.setDeviceName(lastConnectedDevice);

        infoHolder = new DeviceInfoParser();

        TimerManager.setListener(this);
        startTransaction(DEFAULT_PRIORITY);
        startService();
    }


    /**
     * Queries the reader the shared connection is open to.
     */
    public void getDeviceInfo() {
        // Passes a null name when no device is connected.
        BluetoothDevice device = ReaderController.getInstance().getConnectedDevice();
        getDeviceInfo(device != null ? device.getName() : null);
    }

    private void startService() {
        requestReset();
    }


    //<editor-fold desc="Packet Senders">
    private void sendDisplayMessage(String message) {
        SetDataRequest packet = new SetDataRequest(TextFormatter.formatLines(message));
        connector.sendCommand(packet.toBytes());
    }

    private void requestConfig() {
        state = DeviceInfoState.DeviceInfoState_WaitFor_Configuration_Packet_Response;
        sendCommand(new GetCardInfoRequest());
    }
    
    private void requestBattery() {
    	state = DeviceInfoState.DeviceInfoState_WaitFor_Battery_Packet_Response;
    	sendCommand(new GetTerminalInfoRequest());
    }

    private void requestReset() {
        state = DeviceInfoState.DeviceInfoState_WaitFor_Reset_Packet_Response;
        sendCommand(new SetTransactionModeRequest(true));
    }

    private void sendCommand(ApduRequest packet) {
        // The send is skipped when the connector has been cleared, but the timeout is still
        // scheduled, so such a run ends in the 1005 error.
        if (connector != null) {
            connector.sendCommand(packet.toBytes());
        }
        TimerManager.scheduleDefaultTimeout();
    }
    //</editor-fold>


    @Override
    public void onTimerComplete() {
        // Handles the default timeout scheduled by sendCommand. Timers are cleared and the
        // transaction stopped before error 1005 goes to the listener, and the state is left where
        // it was.
        DriverLog.logDebug(logTag, "Timeout occured");
        TimerManager.cancelAllTimers();
        stopTransaction();
        MIURAError driverError = new MIURAError();
        driverError.setErrorCode(1005);
        driverError.setErrorMessage("Transaction cancelled due to timeout.");
        listener.onError(driverError);
    }
}
