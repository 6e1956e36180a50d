/*
 * Reads a card reader's device information and turns it into a ReaderDetailsResponse for the
 * caller. publish moves the handler from the initial state into a state that creates a
 * MIURAGetDeviceInfoService on the shared ReaderController connector. Reader bytes reach that
 * service through onDataReceived while the handler is registered as a reader listener. On
 * completion or on a device error, the listener is removed, the service closed, the state reset to
 * initial and the callback told. When the region's gateway config asks for reader registration,
 * completion also starts an access check and device registration whose outcome goes out as a
 * system broadcast, not through the callback.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.content.Intent;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAGetDeviceInfoService;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.responses.ReaderDetailsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.reader.ReaderListener;
import com.cyvenia.mintegrate.sdk.utils.DeviceInfoMerger;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.DeviceRegistration;
import com.cyvenia.mintegrate.sdk.validations.Validation;

public class ReaderDetailsHandler implements MIURAGetDeviceInfoService.MIURADeviceInfoServiceListener, RequestHandle, ReaderListener {

    private Session session;
    /**
     * Auth token taken from the request at construction; registerDevice uses it after the
     * reader-info request has finished.
     */
    private String authToken;
    private ResponseCallback<ReaderDetailsResponse> callback;
    /**
     * Created anew on each GetReaderInfo publish and closed by cleanup; it stays assigned after
     * closing, so forwarding in onDataReceived stops only once the listener is removed.
     */
    private MIURAGetDeviceInfoService deviceInfoService;
    /**
     * Initial means the next publish must register the listener again; onError and
     * onDeviceInfoCompletion return the handler here so it can be reused.
     */
    private ReaderDetailState state;

    public enum ReaderDetailState {

        ReaderDetailHandlerInitial,
        ReaderDetailHandlerGetReaderInfo;

        /**
         * Returns the constants in declaration order, as a fresh array the caller may change.
         */
        public static ReaderDetailState[] getValues(){return values().clone();}
        /**
         * Looks a constant up by its exact name; Enum.valueOf throws IllegalArgumentException for
         * an unknown name, e.g. "Initial" instead of "ReaderDetailHandlerInitial".
         */
        public static ReaderDetailState valueFromName(String state) {return Enum.valueOf(ReaderDetailState.class, state);}
    }

    public ReaderDetailsHandler(RequestBase request, ResponseCallback<ReaderDetailsResponse> callback, Session session) throws MintegrateException {
        this.callback = callback;
        this.session = session;
        this.state = ReaderDetailState.ReaderDetailHandlerInitial;
        // Rejects a null request or callback before the auth token is read or the listener is
        // registered, so a failed construction never leaves a listener behind; session is not
        // checked.
        execute(request, callback);

        authToken = request.getAuthToken();

        // Registered last, after the null check. From here onDataReceived can arrive; it drops
        // bytes until publish creates deviceInfoService.
        ReaderController.getInstance().addListener(this);
    }

    @Override
    public void publish(Object object) {
        // Initial registers the listener and then moves on to GetReaderInfo through a recursive
        // call; publishing while already in GetReaderInfo starts another device-info request
        // directly.
        switch (state) {
            case ReaderDetailHandlerInitial:
                // Registered again here, since cleanup removed the listener after an earlier request.
                ReaderController.getInstance().addListener(this);
                setState(ReaderDetailState.ReaderDetailHandlerGetReaderInfo);
                publish(object);
                break;

            case ReaderDetailHandlerGetReaderInfo:

                // The service is bound to the connector ReaderController holds at this moment and
                // reports back to this handler through onDeviceInfoCompletion or onError.
                deviceInfoService = new MIURAGetDeviceInfoService(this, false, ReaderController.getInstance().getConnector());
                deviceInfoService.getDeviceInfo();
                break;
        }
    }

    private void setState(ReaderDetailState state) {
        this.state = state;
    }

    @Override
    public void start() {
        // Starting only tears down the listener and service and leaves state as it is; the request
        // itself begins with publish.
        cleanup();
    }

    @Override
    public void cancel() {
        cleanup();
    }

    @Override
    public void execute(Object... args) throws MintegrateException {
        // Each argument must be non-null; the first null stops the loop with a
        // MintegrateException.
        for(Object object : args) {
            if(object == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectionError(com.mintpayments.mintegrate.deviceconnections.error.Error error) {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Bytes that arrive before publish has created the service are dropped.
        if (deviceInfoService != null) {
            deviceInfoService.onDataReceived(data);
        }
    }

    @Override
    public void onError(MIURAError error) {
        // Reset first, so a later publish re-registers the listener that cleanup removes next.
        setState(ReaderDetailState.ReaderDetailHandlerInitial);
        cleanup();
        // The reader's own code and message are passed on, tagged with the device-info origin.
        MintegrateError.postErrorMessage(callback, session, error.getErrorCode(), error.getErrorMessage(), 20000, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_DEVICE_INFO);
    }

    @Override
    public void onDeviceInfoCompletion(MIURAGetDeviceInfoResponse response) {
        ReaderDetailsResponse readerDetailsResponse = new ReaderDetailsResponse();
        // Whatever getBatteryLevel returns is turned into text by string concatenation, e.g. a
        // level of 80 becomes "80".
        readerDetailsResponse.setBatteryStatus(response.getBatteryLevel() + "");
        String serialNumber = DeviceInfoMerger.formatSerialNumber(response.getDeviceSerialNumber());
        readerDetailsResponse.setSerialNumber(serialNumber);
        // The device name is only a fallback model; a hardware entry below overwrites it.
        readerDetailsResponse.setReaderModel(response.getDeviceName());

        // Only the presence of the contactless key counts, not its value; the result is also
        // stored in SessionStore.
        if (response.getDeviceInfo().containsKey("contactless")) {
            readerDetailsResponse.setContactlessSupported(true);
            SessionStore.setReaderContactless(true);
        } else {
            readerDetailsResponse.setContactlessSupported(false);
            SessionStore.setReaderContactless(false);
        }
        //Just to make sure that device type is not null
        if (response.getDeviceInfo().containsKey("hardware")) {
            // The device type is the part before the first hyphen, upper-cased: a hardware value
            // of "ab-12" gives "AB" for both the session device type and the reader model.
            String[] hardwareSerial = response.getDeviceInfo().get("hardware").split("-");
            if (hardwareSerial.length > 0) {
                SessionStore.setDeviceType(hardwareSerial[0].toUpperCase());
                readerDetailsResponse.setReaderModel(hardwareSerial[0].toUpperCase());
            } else {
                // String.split drops trailing empty parts, so a value made only of hyphens, such
                // as "--", yields an empty array and falls back to "M010", leaving the model as
                // the device name.
                SessionStore.setDeviceType("M010");
            }
        } else {
            // A missing hardware key gives the same "M010" default, so every branch of this block
            // sets the session device type.
            SessionStore.setDeviceType("M010");
        }
        if (response.getDeviceInfo().containsKey("hardware")) {
            String hardwareSerial = response.getDeviceInfo().get("hardware");
            // The hardware name keeps the full, unsplit value.
            readerDetailsResponse.setHardwareName(hardwareSerial);
        }
        // Registration is looked up by the session's current region code; a region without config
        // skips it.
        ReceiptDetails configs = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        if (configs != null && configs.isReaderRegistration()){
            // The callback below is not tied to the registration result, which only reaches
            // receivers of the broadcast.
            checkActivation(response);
        }

        // The listener is removed and the service closed before the caller hears of the result;
        // the state is reset only after the callback returns.
        cleanup();
        callback.onCompletion(session, readerDetailsResponse);
        setState(ReaderDetailState.ReaderDetailHandlerInitial);
    }

    private void checkActivation(final MIURAGetDeviceInfoResponse deviceInfo){
        try {
            // The check is keyed by the app's package name and the DEVICE_ACTIVATION feature;
            // registration runs only if it succeeds, and a failed check does nothing.
            Validation validation = new Validation(SessionStore.getAppContext().getPackageName(), "DEVICE_ACTIVATION");
            validation.validate(new Validation.Listener() {
                @Override
                public void onSuccess(ValidationResponse response) {
                    registerDevice(deviceInfo);
                }

                @Override
                public void onError(ErrorHolder error) {
                }
            });
        }catch (Exception e){
            // Any exception thrown while building or starting the validation is only logged, so
            // reader details are still delivered.
            LogUtil.logErrorWithTag("ReaderDetailsChipnPinHandler", e.getMessage());
        }
    }

    private void registerDevice(MIURAGetDeviceInfoResponse deviceInfo){
        // Registers the reader with the raw serial number from the device, not the formatted one
        // put in the response.
        DeviceRegistration request = new DeviceRegistration(authToken, deviceInfo.getDeviceSerialNumber(), deviceInfo.getDeviceName());
        request.register(new DeviceRegistration.DeviceRegistrationListener() {
            @Override
            public void onSuccess(DeviceRegisterResponse response) {
                // A success status is broadcast only with response code "0000", so success with
                // "0001" sends nothing, while a null or any other status is broadcast as it is.
                if (response.getStatus() != null && response.getStatus() == DeviceRegisterResponse.ResponseStatus.success) {
                    if (response.getResponseCode() != null) {
                        if ( response.getResponseCode().equals("0000")){
                            broadcastRegistration(response);
                        }
                    }
                }else {
                    broadcastRegistration(response);
                }
            }

            // A registration error is dropped without a broadcast.
            @Override
            public void onError(ErrorHolder error) {
            }
        });
    }

    private void broadcastRegistration(DeviceRegisterResponse deviceRegisterResponse) {
        Intent intent = new Intent();
        // The whole response travels as an extra under Mintegrate.READER_REGISTER_RESPONSE, so
        // receivers can read its status and code.
        intent.putExtra(Mintegrate.READER_REGISTER_RESPONSE, deviceRegisterResponse);
        intent.setAction(Mintegrate.READER_ACTION_REGISTER_COMPLETED);
        // Sent through the application context held by SessionStore.
        SessionStore.getAppContext().sendBroadcast(intent);
    }

    /**
     * Shared teardown for start, cancel, onError and onDeviceInfoCompletion; it leaves state
     * untouched.
     */
    private void cleanup() {
        // Close the connection.
        ReaderController.getInstance().removeListener(this);
        if (deviceInfoService != null) {
            deviceInfoService.closeDeviceInfoService();
        }
    }
}
