/*
 * Fetches details from a paired card reader over Bluetooth and hands them to the caller. It also
 * stores the reader's capabilities in GlobalSettings and then validates the app, registers the
 * reader and broadcasts the result. deliver drives a small state machine: from Initial it moves to
 * waiting, obtains the Bluetooth handler and, if a paired device is found, asks the device-info
 * service for data. That data comes back through onDeviceInfoCompletion or onError. Connection
 * errors queue a delayed message on timeoutHandler, which re-enters deliver unless abort has
 * flagged the app as in the background. start and retry drop that pending message and close the
 * info service.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAGetDeviceInfoService;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.responses.ReaderDetailsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.DeviceUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.DeviceRegisterRequest;

/**
 * Acts both as the listener that the device-info service reports to and as the task the dispatcher
 * drives through deliver, start, retry, finish and abort.
 */
public class ChipAndPinReaderHandler implements MIURAGetDeviceInfoService.MIURADeviceInfoServiceListener, RequestTask {

    public enum ReaderState {
        ChipnPinReaderHandlerInitial,
        ChipnPinReaderHandlerStateWaitingForConnectPINPad,
        ChipnPinReaderHandlerStateConnectPINPad,
        ChipnPinReaderHandlerStateConnected;

        // Copy values
        public static ReaderState[] copyValues() {
            // clone gives each caller its own array, so changing it cannot affect other callers.
            return ReaderState.class.getEnumConstants().clone();
        }

        public static ReaderState byName(String name) {
            // Enum.valueOf throws IllegalArgumentException for a name with no matching constant
            // and NullPointerException for null.
            return Enum.valueOf(ReaderState.class, name);
        }
    }

    private ReaderState state;
    private Session session;
    private RequestBase.Callback callback;
    private BluetoothHandler bluetoothHandler;
    private MIURAGetDeviceInfoService deviceInfoService;
    private Activity activity;
    /**
     * Because this is a final int set from a literal, it is a constant and can serve as the case
     * label in timeoutHandler's switch.
     */
    private final int connectTimeoutMessage = 1;
    /**
     * Set by abort and cleared by finish; while true, a timeout that fires only logs and does not
     * reconnect.
     */
    private boolean inBackground = false;

    /**
     * Chip And Pin Reader handler
     *
     * @param request
     * @param callback
     * @throws MintegrateException
     */
    public ChipAndPinReaderHandler(final RequestBase request,
                                   RequestBase.Callback callback, Session session, Activity activity)
            throws MintegrateException {
        this.callback = callback;
        this.session = session;
        this.activity = activity;
        this.state = ReaderState.ChipnPinReaderHandlerInitial;
        // Throws MintegrateException if activity, request or callback is null; session is not
        // checked.
        execute(activity, request, callback);
        // The service is built only after the null check has passed, with this handler as its
        // listener.
        deviceInfoService = new MIURAGetDeviceInfoService(this, false);
        GlobalSettings.setAuthToken(request.getAuthToken());
    }

    @Override
    public void deliver(Object message) {
        // The message argument is ignored; only the current state decides what happens.
        switch (this.state) {
            case ChipnPinReaderHandlerInitial:
                setState(ReaderState.ChipnPinReaderHandlerStateWaitingForConnectPINPad);
                // The recursive call runs the waiting branch at once, so the first delivery goes
                // straight to the connect step.
                deliver(message);
                break;
            case ChipnPinReaderHandlerStateWaitingForConnectPINPad:
                bluetoothHandler = BluetoothHandler.getBluetoothHandler(
                        activity.getApplicationContext(),
                        ChipAndPinReaderHandler.this);
                // If no paired device is found, nothing is requested and the state stays waiting.
                if (bluetoothHandler.iteratePairedDevice()){
                    deviceInfoService.getDeviceInfo();
                }
                break;
            default:
                break;
        }
    }

    private void setState(ReaderState aState) {
        state = aState;
    }

    @Override
    public void start() {
        // Removing the queued timeout stops a reconnect from firing after the dispatcher has
        // restarted the task.
        if (timeoutHandler.hasMessages(connectTimeoutMessage)) {
            timeoutHandler.removeMessages(connectTimeoutMessage);
        }
        deviceInfoService.closeDeviceInfoService(true);
    }

    @Override
    public void retry() {
        if (timeoutHandler.hasMessages(connectTimeoutMessage)) {
            timeoutHandler.removeMessages(connectTimeoutMessage);
        }
        deviceInfoService.closeDeviceInfoService(true);
    }

    @Override
    public void execute(Object... arg) throws MintegrateException {
        // checking that all the inputs for the task is not null
        for (Object t : arg) {
            if (t == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }
    }

    @Override
    public void finish() {
        // Returning to the foreground while still waiting sends the timeout message at once, so
        // the reconnect that abort removed happens now instead of after the delay.
        if (inBackground && state == ReaderState.ChipnPinReaderHandlerStateWaitingForConnectPINPad){
            timeoutHandler.sendEmptyMessage(connectTimeoutMessage);
        }
        inBackground = false;
    }

    @Override
    public void abort() {
        // Raising the flag before removing the message also covers a message that is already being
        // handled, because handleMessage checks the flag.
        inBackground = true;
        if (timeoutHandler.hasMessages(connectTimeoutMessage)) {
            timeoutHandler.removeMessages(connectTimeoutMessage);
        }
    }


    @Override
    public void onError(MIURAError err) {
        int errorCode = err.getErrorCode();
        // Only these three connection errors schedule a reconnect; any other reader error is
        // reported to the caller.
        if (errorCode == 1002 || errorCode == 10009 || errorCode == 1008) {
            // miura pinpad connection error. try again connecting device
            //Stop any unnecessary activity

            if (!timeoutHandler.hasMessages(connectTimeoutMessage)){
                // The check stops repeated errors from stacking up several reconnect attempts; one
                // 8000 ms reconnect stays pending.
                timeoutHandler.sendEmptyMessageDelayed(connectTimeoutMessage, 8000);
            }
            // Returning to waiting makes the timed-out deliver(null) go straight to the connect
            // step.
            setState(ReaderState.ChipnPinReaderHandlerStateWaitingForConnectPINPad);
            deviceInfoService.closeDeviceInfoService(true);
            // Even a connection error that will be retried is still reported to the caller with
            // the same external code 20000 as any other error.
            MintegrateError
                    .postErrorMessage(
                            callback,
                            session,
                            err.getErrorCode(),
                            err.getErrorMessage(),
                            20000,
                            0,
                            MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        } else {
            MintegrateError
                    .postErrorMessage(
                            callback,
                            session,
                            err.getErrorCode(),
                            err.getErrorMessage(),
                            20000,
                            0,
                            MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
        }
    }

    @Override
    public void onCardReaderConnected() {
        setState(ReaderState.ChipnPinReaderHandlerStateConnected);
    }

    @Override
    public void onDeviceInfoCompletion(final MIURAGetDeviceInfoResponse response) {
        ReaderDetailsResponse readerDetailsResponse = new ReaderDetailsResponse();
        // The battery level is turned into a string by concatenating it with an empty string.
        readerDetailsResponse.setBatteryStatus(""+response.getBatteryLevel());
        readerDetailsResponse.setSerialNumber(DeviceUtils.formatSerialNumber(response.getDeviceSerialNumber()));
        // This model name is replaced by the upper-cased hardware prefix when a "hardware" entry
        // exists.
        readerDetailsResponse.setReaderModel(response.getDeviceName());
        // Contactless support is also kept in the global settings.
        if (response.getDeviceInfo().containsKey("contactless")) {
            // A reader that supports contactless payments
            readerDetailsResponse.setContactlessSupported(true);
            GlobalSettings.setReaderContactless(true);
        } else {
            // A reader that does not support contactless payments
            readerDetailsResponse.setContactlessSupported(false);
            GlobalSettings.setReaderContactless(false);
        }

        if (response.getDeviceInfo().containsKey("hardware")) {
            String hardwareString = response.getDeviceInfo().get("hardware");
            // The part before the first "-" becomes the device type and model, for
            // example "m010-x" gives "M010". split always returns at least one token, so the else
            // branch is not reached.
            String[] tokens = hardwareString.split("-");
            if (tokens.length > 0) {
                GlobalSettings.setDeviceType(tokens[0]
                        .toUpperCase());
                readerDetailsResponse.setReaderModel(tokens[0].toUpperCase());
            } else {
                // this is a reader we don't understand
                GlobalSettings.setDeviceType("M010");
            }
        } else {
            // no hardware identifier reported, assume M010
            GlobalSettings.setDeviceType("M010");
        }

        // Unlike the model, the hardware name keeps the full string, such as "m010-x".
        if (response.getDeviceInfo().containsKey("hardware")) {
            String hardwareString = response.getDeviceInfo().get("hardware");
            readerDetailsResponse.setHardwareName(hardwareString);
        }
        // activateDevice only starts validation; the caller's onCompletion below runs whatever the
        // validation outcome.
        activateDevice(response);
        callback.onCompletion(session, readerDetailsResponse);
        // Resetting to Initial makes the next deliver repeat the whole connect and query cycle.
        setState(ReaderState.ChipnPinReaderHandlerInitial);
    }

    /**
     * Created by the field initializer before the constructor body runs, so the no-argument
     * Handler binds to the constructing thread's Looper; that thread must have one.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case connectTimeoutMessage:
                    //After 8 seconds check if that was bt connection error/timeout
                    if (!ChipAndPinReaderHandler.this.inBackground) {
                        LogUtils.logInfo("ReaderDetailsChipnPinHandler", "Bt connection timeout.. Connect now.. ");
                        setState(ReaderState.ChipnPinReaderHandlerStateWaitingForConnectPINPad);
                        deliver(null);
                    }else{
                        LogUtils.logInfo("ReaderDetailsChipnPinHandler", "App in background");
                    }
                    break;
            }
        }
    };

    private void activateDevice(final MIURAGetDeviceInfoResponse deviceResponse){
        try {
            // Validation uses the "DEVICE_ACTIVATION" path; a validation error is dropped, and an
            // exception thrown while starting it is only logged.
            new AppValidator(activity.getPackageName(), "DEVICE_ACTIVATION")
                .validate(new AppValidator.ValidationCallback() {
                    @Override
                    public void onSuccess(ValidationResponse validationResponse) {
                        registerReader(deviceResponse);
                    }

                    @Override
                    public void onError(ErrorHolder errorHolder) {

                    }
                });
        } catch (Exception ex){
            LogUtils.logInfo("ReaderDetailsChipnPinHandler", ex.getMessage());
        }

    }

    private void registerReader(MIURAGetDeviceInfoResponse response) {
        // Uses the auth token that the constructor stored in GlobalSettings, together with the
        // reader's serial number and name.
        new DeviceRegisterRequest(
                GlobalSettings.getAuthToken(),
                response.getDeviceSerialNumber(),
                response.getDeviceName())
                .submit(new DeviceRegisterRequest.DeviceRegisterListener() {
                    @Override
                    public void onSuccess(DeviceRegisterResponse response) {
                        // A success status is broadcast only when the response code is "0000"; any
                        // other status is always broadcast; a success status with another code
                        // broadcasts nothing.
                        if (response.getStatus() == DeviceRegisterResponse.ResponseStatus.success) {
                            if (response.getResponseCode() != null
                                    && response.getResponseCode().equals(
                                    "0000")) {
                                broadcastRegisterResult(response);

                            }
                        } else {
                            broadcastRegisterResult(response);
                        }
                    }

                    @Override
                    public void onError(ErrorHolder errorHolder) {

                    }
                });
    }

    /**
     * Listeners get the register response as an extra on the register-completed action; nothing is
     * sent when there is no activity.
     */
    private void broadcastRegisterResult(DeviceRegisterResponse response) {
        Intent intent = new Intent();
        intent.putExtra(
                "com.myob.mintegrate.reader.register.response",
                response);
        intent.setAction("com.myob.mintegrate.reader.action.register.completed");
        if (activity != null) {
            activity.sendBroadcast(intent);
        }
    }
}
