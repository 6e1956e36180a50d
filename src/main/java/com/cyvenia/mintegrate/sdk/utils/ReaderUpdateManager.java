/*
 * Drives a card reader through a post-connect update sequence as a state machine. processState
 * acts on the current UpdateState, and callbacks from the device-info service, the terminal
 * settings updater, the key injection handler and ReaderController set the next state and call
 * processState again. A connected reader goes from a reader-info read, through optional
 * registration, to terminal settings and then key injection, unless the update check finds nothing
 * due. It may re-read reader info before stored device info is saved and onUpdateCompleted fires.
 * Incoming reader bytes go to whichever helper the current state selects.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Toast;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.MIURAGetDeviceInfoResponse;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURADisplayMessageService;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURAGetDeviceInfoService;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.handlers.KeyInjectionHandler;
import com.cyvenia.mintegrate.sdk.handlers.TerminalSettingsUpdater;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.reader.ReaderListener;
import com.cyvenia.mintegrate.sdk.validations.DeviceRegistration;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderUpdateManager implements
        MIURAGetDeviceInfoService.MIURADeviceInfoServiceListener, KeyInjectionHandler.KeyInjectionCallback,
        TerminalSettingsUpdater.TerminalSettingsListener,
        ReaderListener {

    /**
     * Steps of the update flow. The current value also decides where onDataReceived sends reader
     * bytes and what onConnected resumes after a reconnect.
     */
    public enum UpdateState {
        STATE_INITIAL,
        STATE_INIT_READER_INFO,
        STATE_READER_ACTIVATION,
        STATE_WAITING_FOR_TMS_CONFIRMATION,
        STATE_TMS,
        STATE_RKI,
        STATE_POST_READER_INFO,
        STATE_COMPLETED;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name matching no constant, and
         * NullPointerException for null.
         */
        public static UpdateState parse(String name) {
            return Enum.valueOf(UpdateState.class, name);
        }

    }

    private final String TAG = ReaderUpdateManager.class.getName();

    /**
     * Application context from SessionStore, used for stored device info and for the registration
     * toast.
     */
    Context context;

    private UpdateListener listener;
    /**
     * Package-visible; processState and every callback that advances the flow change it, and
     * getState exposes it.
     */
    UpdateState state;
    private MIURAGetDeviceInfoResponse deviceInfoResponse;

    /**
     * When true, the first device-info result leads to registration before terminal settings.
     */
    private boolean requiresActivation = false;
    /**
     * When false, shouldCheckUpdates always answers true, so terminal settings are always
     * requested.
     */
    private boolean needsUpdateCheck = false;
    /**
     * Set when key injection completes. After that, terminal settings are requested with false,
     * and the next settings completion finishes the flow instead of starting key injection.
     */
    private boolean tmsComplete = false;
    /**
     * Copied from the last terminal settings completion. It decides whether key-injection
     * completion re-reads reader info or saves and finishes.
     */
    private boolean configurationComplete = false;

    private MIURAGetDeviceInfoService deviceInfoService;
    private TerminalSettingsUpdater tmsHandler;
    private KeyInjectionHandler rkiHandler;
    private BluetoothDevice bluetoothDevice;
    /**
     * Set by abortUpdate and cleared by resumeConnection and resetState. While it is set,
     * onConnected does not re-enter processState and connection errors do not trigger a reconnect.
     */
    private AtomicBoolean aborted;

    private String authToken;

    public interface UpdateListener {
        void onUpdateCheckStart();
        void onWaitingForTms();
        void onProgress(float progress, String message);
        void onUpdateCompleted();
        void onFailure(ErrorHolder error);
    }

    /**
     * Only stores configuration. Nothing starts until processState is called, or until
     * resumeConnection connects a reader whose onConnected runs processState.
     */
    public ReaderUpdateManager (UpdateListener listener, boolean requiresActivation, boolean needsUpdateCheck, String authToken){
        this.state = UpdateState.STATE_INITIAL;
        this.aborted = new AtomicBoolean(false);
        this.context = SessionStore.getAppContext();
        this.listener = listener;
        this.requiresActivation = requiresActivation;
        this.needsUpdateCheck = needsUpdateCheck;
        this.authToken = authToken;
    }

    /**
     * Each case either does the work for the current state or moves state forward and calls itself
     * again, so one call can pass through several states in turn. data is read only in STATE_TMS,
     * where it must be the device-info response.
     */
    public void processState(Object data) {
        switch (state) {
            case STATE_INITIAL:
                // Without a connected reader the flow stays in STATE_INITIAL and reports external
                // error 20000.
                if (ReaderController.getInstance().isConnected()) {
                    state = UpdateState.STATE_INIT_READER_INFO;
                    processState(null);
                } else {
                    if (listener != null) {
                        ErrorHolder errorHolder = new ErrorHolder();
                        errorHolder.setExternalError(20000);
                        errorHolder.setInternalError(0);
                        errorHolder.setInternalErrorMessage("");
                        listener.onFailure(errorHolder);
                    }
                }
                break;
            case STATE_INIT_READER_INFO:
                // Registers this as a reader listener so device-info bytes reaching onDataReceived
                // get to the device-info service. STATE_COMPLETED, onError and reset remove it
                // again.
                ReaderController.getInstance().addListener(this);
                requestDeviceInfo();
                break;
            case STATE_READER_ACTIVATION:
                startRegistration(deviceInfoResponse);
                break;
            case STATE_TMS:
                MIURAGetDeviceInfoResponse deviceInfo = (MIURAGetDeviceInfoResponse) data;
                // The on-reader message and the settings request happen only when a check is due;
                // otherwise the flow completes here.
                if (shouldCheckUpdates(deviceInfo)) {
                    new MIURADisplayMessageService(ReaderController.getInstance().getConnector()).showMessage(
                            "Checking-Updates");
                    if (tmsHandler == null) {
                        tmsHandler = new TerminalSettingsUpdater(this);
                    }
                    tmsHandler.setDeviceInfo(deviceInfo);
                    // Before key injection has completed the request is made with true; on the
                    // pass after key injection it is made with false.
                    if (!tmsComplete) {
                        tmsHandler.requestTmsData(true);
                    } else {
                        tmsHandler.requestTmsData(false);
                    }
                } else {
                    state = UpdateState.STATE_COMPLETED;
                    processState(null);
                }
                break;
            case STATE_WAITING_FOR_TMS_CONFIRMATION:
                // Reached when processState is called after onNoCustomization has parked the flow
                // here. State returns to STATE_TMS first, so reader bytes reach the settings
                // handler while applyTmsResponse runs.
                state = UpdateState.STATE_TMS;
                if (tmsHandler != null) {
                    tmsHandler.applyTmsResponse();
                }
                break;
            case STATE_RKI:
                // A new handler is made each time. Without a connected reader only a reconnect is
                // requested, and onConnected in STATE_RKI then starts the handler.
                rkiHandler = new KeyInjectionHandler(this);
                if (ReaderController.getInstance().isConnected()) {
                    rkiHandler.start();
                } else {
                    ReaderController.getInstance().reconnect();
                }
                break;
            case STATE_POST_READER_INFO:
                // This second device-info read completes into STATE_TMS, not registration, because
                // state is no longer STATE_INIT_READER_INFO.
                requestDeviceInfo();
                break;
            case STATE_COMPLETED:
                // State is reset and the reader listener removed before the listener hears of
                // completion, so a later processState starts again from the connection check.
                state = UpdateState.STATE_INITIAL;
                ReaderController.getInstance().removeListener(this);
                listener.onUpdateCompleted();
                break;
        }
    }

    /**
     * With no connected reader this only requests a reconnect. The request is issued again when
     * onConnected falls to its default case and calls processState in a reader-info state.
     */
    private void requestDeviceInfo() {
        if (ReaderController.getInstance().isConnected()) {
            deviceInfoService = new MIURAGetDeviceInfoService(this, false,
                    ReaderController.getInstance().getConnector());
            deviceInfoService.getDeviceInfo(ReaderController.getInstance().getConnectedDevice().getName());
        } else {
            ReaderController.getInstance().reconnect();
        }
    }

    /**
     * Stores the config version for the current serial and marks the flow completed. Returns false
     * on a JSON error, after onUpdateError has reported it.
     */
    private boolean saveDeviceInfo(MIURAGetDeviceInfoResponse deviceInfo) {

        // shouldCheckUpdates uses the same derivation and compares its result with the stored
        // signature.
        int nextVersion = ConfigFileParser.getConfigVersion(deviceInfo.getConfigFileArray(), "4.1.2.1");

        try {
            // State becomes STATE_COMPLETED before the merge, so the caller's processState(null)
            // after a true return finishes the flow. After a JSON error the state also stays
            // STATE_COMPLETED.
            state = UpdateState.STATE_COMPLETED;
            JSONArray jArrayTemp = DeviceInfoMerger.mergeDeviceInfo(SharedPreferencesUtil.getDeviceInfo(context), nextVersion, SessionStore.getReaderSerialNumber());
            SharedPreferencesUtil.putDeviceInfo(jArrayTemp, context);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorHolder errorHolder = new ErrorHolder();
            errorHolder.setExternalError(45003);
            if (e != null && e.getMessage() != null) {
                errorHolder.setInternalErrorMessage(e.getMessage());
            }
            onUpdateError(errorHolder);
            // onUpdateError has taken over handling from here
            return false;
        }
    }

    private boolean shouldCheckUpdates(MIURAGetDeviceInfoResponse deviceInfoResponse) {

        // With no update check requested, settings are always fetched.
        if (!needsUpdateCheck)
            return true;

        int nextVersion = ConfigFileParser.getConfigVersion(deviceInfoResponse.getConfigFileArray(), "4.1.2.1");
        Date checkDate = new Date(System.currentTimeMillis());
        String terminalSettingsVersion = "";
        JSONObject serialNumObj = null;
        // The serial number from storeReaderInfo is kept in the session store and read back here.
        String targetSerialNo = SessionStore.getReaderSerialNumber();
        // Stored device info is a JSON array of per-reader objects. Only the first entry whose
        // serialnumber equals the session serial supplies the signature and the last-check date.
        // With no match, checkDate stays now and the signature stays empty, which alone forces a
        // check.
        JSONArray jArrayTemp = SharedPreferencesUtil
                .getDeviceInfo(context.getApplicationContext());

        for (int i = 0; i < jArrayTemp.length(); i++) {
            try {
                serialNumObj = jArrayTemp.getJSONObject(i);

                String sNo = serialNumObj.getString("serialnumber");
                if (sNo != null && sNo.compareTo(targetSerialNo) == 0) {
                    if (!serialNumObj.isNull("signature")) {
                        terminalSettingsVersion = serialNumObj
                                .getString("signature");
                    }

                    if (!serialNumObj.isNull("date")) {
                        String checkDateString = serialNumObj.getString("date");
                        // The date is stored as epoch milliseconds in a string.
                        Long l = Long.valueOf(checkDateString);
                        checkDate = new Date(l);
                    }

                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed entry ends the scan and forces a check.
                return true;
            }
        }

        // this is the very first time
        if (SharedPreferencesUtil.getTerminalSettingsFileVersion(context).isEmpty()) {
            // With no terminal settings file version stored, the check is forced before the
            // signature or date are looked at.
            return true;
        }

        Date now = new Date(System.currentTimeMillis());
        // Whole minutes since the last recorded check. For example, a date stored 90 minutes ago
        // gives 90, which against an interval of 60 returns true even when the signature matches.
        long minutesDiff = (now.getTime() - checkDate.getTime()) / (1000 * 60);
        // True when no signature is stored, when it differs from the current config version
        // compared as text ignoring case, or when the interval configured for the session's region
        // has passed.
        return (terminalSettingsVersion.isEmpty()
                || !terminalSettingsVersion.equalsIgnoreCase(String.valueOf(nextVersion)) ||
                minutesDiff >= GatewayConfigRegistry.getInstance()
                        .getConfig(SessionStore.getRegionCode()).getUpdateCheckInterval()
        );
    }

    public void resumeConnection() {
        // Clears an earlier abort first, so onConnected resumes processing for the new connection.
        aborted.compareAndSet(true, false);
        // A connection starts only from STATE_INITIAL with no reader connected; otherwise the flow
        // in progress is left alone.
        if (state == UpdateState.STATE_INITIAL && !ReaderController.getInstance().isConnected()) {
            connectBluetoothDevice();
        }
    }

    public void abortUpdate() {
        // In STATE_INITIAL the flag stays set, so later connection events are ignored. In any
        // other state reset clears it again.
        aborted.compareAndSet(false, true);

        if (state == UpdateState.STATE_INITIAL) {
            // Nothing is in progress yet, so the reader is only disconnected and no failure is
            // reported.
            ReaderController.getInstance().disconnect();
        } else {
            // pick the error before reset() clears the state
            int error = 45003;
            if (state == UpdateState.STATE_RKI) {
                error = 45006;
            }
            reset();
            // By now reset has released the helpers and removed this reader listener.
            notifyError(error, 0, "");
        }
    }

    /**
     * Registers the reader serial with the auth token. The field doubles as a guard: callbacks
     * arriving after it is cleared or cancelled are ignored.
     */
    private void startRegistration(MIURAGetDeviceInfoResponse deviceInfoResponse) {
        // processState passes the stored device-info response, so the serial comes from the last
        // reader-info read.
        String terminalSerialNumber = deviceInfoResponse.getDeviceSerialNumber();
        registrationRequest = new DeviceRegistration(authToken, terminalSerialNumber, "");
        registrationRequest.register(new DeviceRegistration.DeviceRegistrationListener() {
            @Override
            public void onSuccess(DeviceRegisterResponse deviceRegisterResponse) {
                // A null field means reset cancelled this request or it already completed, so the
                // late result is dropped.
                if (registrationRequest == null)
                    return;

                // responseCode stays -1 when the response carries no code, and on failure that
                // maps to error 20001.
                int responseCode = -1;
                if (deviceRegisterResponse.getResponseCode() != null) {
                    responseCode = ResponseCodes.parseCode(deviceRegisterResponse.getResponseCode());
                }

                // Cleared before handling so any further callback for this request is ignored.
                registrationRequest = null;

                if (deviceRegisterResponse
                        .getStatus() == DeviceRegisterResponse.ResponseStatus.success) {

                    // for newly registered device
                    if (responseCode == 0) {
                        // A toast must be shown on the main thread. Response code 0 on success
                        // marks a newly registered reader.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null) {
                                    Toast.makeText(context,
                                            "Device has been registered successfully", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                    }

                    // Mock mode skips terminal settings.
                    if (SessionStore.getMockMode()) {
                        state = UpdateState.STATE_COMPLETED;
                    } else {
                        // for any other case we have to download the Terminal Settings file.
                        state = UpdateState.STATE_TMS;
                    }

                    // Passes the device-info response as data, which STATE_TMS needs for its
                    // update check and STATE_COMPLETED ignores.
                    ReaderUpdateManager.this.processState(deviceInfoResponse);

                } else {
                    int error;

                    // Response codes map to external errors: 603 to 25010, 9995 to 20004, 9996 to
                    // 20003, and anything else, including -1, to 20001. The raw code goes along as
                    // the internal error, and state is left unchanged.
                    if (responseCode == 603) {
                        error = 25010;
                    } else if (responseCode == 9995) {
                        error = 20004;
                    } else if (responseCode == 9996) {
                        error = 20003;
                    } else {
                        error = 20001;
                    }
                    String errorMessage = deviceRegisterResponse.getErrorMessage();
                    notifyError(error, responseCode, errorMessage);
                }
            }

            @Override
            public void onError(ErrorHolder errorHolder) {
                if (registrationRequest == null)
                    return;
                registrationRequest = null;
                // Errors from the request itself are forwarded with their codes unchanged.
                notifyError(errorHolder.getExternalError(), errorHolder.getInternalError(), errorHolder.getInternalErrorMessage());
            }
        });
    }

    /**
     * ErrorFactory takes the message, internal and external codes in the reverse of this method's
     * order. Nothing happens when no listener is set.
     */
    final void notifyError(int externalError, int internalError, String internalErrorMessage) {
        if (listener != null) {
            listener.onFailure(ErrorFactory.createError(internalErrorMessage, internalError, externalError));
        }
    }

    public UpdateState getState() {
        return this.state;
    }

    /**
     * Handles both the initial reader-info read and the read after key injection. The service is
     * closed and cleared first so that a later read creates a new one.
     */
    @Override
    public void onDeviceInfoCompletion(MIURAGetDeviceInfoResponse deviceInfoResponse) {
        if (deviceInfoService != null) {
            deviceInfoService.closeDeviceInfoService();
            deviceInfoService = null;
        }

        LogUtil.logWithTag(TAG, "onDeviceInfoComplete");

        this.deviceInfoResponse = deviceInfoResponse;

        // check the connected reader is compatible
        if (!DeviceInfoMerger.isCompatibleReader(this.deviceInfoResponse, false)) {
            // An incompatible reader stops the flow here with state left as it was.
            notifyError(20002, 20002, "The connected card reader is incompatible with this app.");
            return;
        }

        // This must run before registration or the update check, because shouldCheckUpdates and
        // saveDeviceInfo read the serial it puts into SessionStore.
        if (deviceInfoResponse != null) {
            storeReaderInfo(deviceInfoResponse);
        }

        // Registration happens only on the first read and only when activation was requested.
        if (state == UpdateState.STATE_INIT_READER_INFO && requiresActivation) {
            state = UpdateState.STATE_READER_ACTIVATION;
        } else {
            state = UpdateState.STATE_TMS;
        }

        processState(this.deviceInfoResponse);
    }

    /**
     * Copies the formatted serial, contactless support and device type into SessionStore. The
     * device type is the part of the hardware value before its first hyphen, upper-cased, so
     * abc-12 gives ABC.
     */
    private void storeReaderInfo(MIURAGetDeviceInfoResponse deviceInfoResponse) {
        SessionStore.setReaderSerialNumber(DeviceInfoMerger.formatSerialNumber(deviceInfoResponse.getDeviceSerialNumber()));

        if (deviceInfoResponse.getDeviceInfo().size() > 0) {
            if (deviceInfoResponse.getDeviceInfo().containsKey("contactless")) {
                SessionStore.setReaderContactless(true);
            } else {
                SessionStore.setReaderContactless(false);
            }

            if (deviceInfoResponse.getDeviceInfo().containsKey("hardware")) {
                String[] hardWareArray = deviceInfoResponse.getDeviceInfo().get("hardware").split("-");

                // split drops trailing empty strings, so only a value made entirely of hyphens,
                // such as -, gives an empty array and the default. An empty value gives one empty
                // string as the type.
                if (hardWareArray.length > 0) {
                    SessionStore.setDeviceType(hardWareArray[0].toUpperCase());
                } else {
                    SessionStore.setDeviceType("M010");
                }
            } else {
                SessionStore.setDeviceType("M010");
            }
        } else {
            SessionStore.setReaderContactless(false);
            SessionStore.setDeviceType("M010");
        }
    }

    /**
     * Returns to STATE_INITIAL, clears the completion and abort flags, removes this reader
     * listener, stops a reconnect in progress by disconnecting, and releases each helper. Every
     * helper is null-checked, so this can run at any step.
     */
    public void reset() {
        resetState();
        ReaderController.getInstance().removeListener(this);
        if (ReaderController.getInstance().isReconnecting()) {
            ReaderController.getInstance().disconnect();
        }
        // The pending registration is cancelled only when activation was requested; once the field
        // is cleared, its callbacks return at once.
        if (requiresActivation && registrationRequest != null) {
            registrationRequest.cancel();
            registrationRequest = null;
        }
        if (deviceInfoService != null) {
            deviceInfoService.closeDeviceInfoService();
            deviceInfoService = null;
        }
        if (tmsHandler != null) {
            tmsHandler.release();
            tmsHandler = null;
        }
        if (rkiHandler != null) {
            rkiHandler.stop();
            rkiHandler = null;
        }
    }

    /**
     * Fails with external error 0 when Bluetooth is off. Otherwise it connects the first available
     * device, and does nothing when the list is empty.
     */
    private void connectBluetoothDevice() {
        if(!BTUtils.isBluetoothEnabled()) {
            ErrorHolder e = new ErrorHolder();
            e.setExternalError(0);
            e.setInternalErrorMessage("Bluetooth on your phone is not enabled.");
            listener.onFailure(e);
            return;
        }

        List<BluetoothDevice> devices = BTUtils.getAvailableDevices();
        if (devices.size() != 0) {
            bluetoothDevice = devices.get(0);
            ReaderController.getInstance().connect(bluetoothDevice);
        }
    }

    /**
     * Also acts as the guard that startRegistration's callbacks check.
     */
    DeviceRegistration registrationRequest;

    /**
     * Reader errors remove this reader listener and report a failure. Codes 1005 and 1006 report
     * 45010 and close the device-info service; 1007 reports 20000 and returns to STATE_INITIAL;
     * any other code reports 45010 with state left as it was.
     */
    @Override
    public void onError(MIURAError error) {
        ReaderController.getInstance().removeListener(this);
        int externalError = 45010;
        switch (error.getErrorCode()) {
            case 1005:
            case 1006:
                externalError = 45010;
                deviceInfoService.closeDeviceInfoService();
                deviceInfoService = null;
                break;
            case 1007:
                externalError = 20000;
                state = UpdateState.STATE_INITIAL;
                deviceInfoService.closeDeviceInfoService();
                deviceInfoService = null;
                break;
        }

        notifyError(externalError, error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * Only forwards onUpdateCheckStart to the listener; state does not change.
     */
    @Override
    public void onDeviceUnavailable() {
        if (listener != null) {
            listener.onUpdateCheckStart();
        }
    }

    /**
     * A key-injection failure stops and drops the handler before forwarding the error, and state
     * stays STATE_RKI.
     */
    @Override
    public void onFailure(ErrorHolder errorHolder) {
        rkiHandler.stop();
        rkiHandler = null;
        if (listener != null) {
            listener.onFailure(errorHolder);
        }
    }

    /**
     * For example, 0.25 from key injection reaches the listener as 25.
     */
    @Override
    public void onKeyInjectionProgress(float progress) {
        if (listener != null) {
            String message = "Updating Security Settings";
            // Key injection reports a fraction; the listener takes a percentage.
            listener.onProgress(progress * 100, message);
        }
    }

    /**
     * The branch on configurationComplete, set by the preceding settings pass, chooses between a
     * second reader-info read and finishing.
     */
    @Override
    public void onKeyInjectionComplete() {
        if (rkiHandler != null) {
            rkiHandler.stop();
            rkiHandler = null;
        }

        // From here on, settings are requested with false and onUpdateComplete no longer starts
        // key injection.
        tmsComplete = true;

        if (!configurationComplete) {
            // terminal settings not applied. Handling it here.
            state = UpdateState.STATE_POST_READER_INFO;
            processState(null);
        } else {
            // Since terminal settings already resolved,
            // we can conclude the check-update session.
            if (saveDeviceInfo(deviceInfoResponse)) {
                // A false return means the JSON error was already reported, so processing stops.
                processState(null);
            }
        }
    }

    @Override
    public void onKeyInjectionStarted() {
        if (listener != null) {
            String message = "Checking Security Updates";
            listener.onProgress(0, message);
        }
    }

    /**
     * downloadedCount is passed as the progress value and the file path as the message.
     */
    @Override
    public void onUpdateProgress(int downloadedCount, String filePath) {
        if (listener != null) {
            listener.onProgress(downloadedCount, filePath);
        }
    }

    /**
     * Settings failures release the handler and forward the error unchanged, and state is left as
     * it was.
     */
    @Override
    public void onUpdateError(ErrorHolder error) {

        if (tmsHandler != null) {
            tmsHandler.release();
            tmsHandler = null;
        }
        notifyError(error.getExternalError(), error.getInternalError(), error.getInternalErrorMessage());
    }

    /**
     * Ends a terminal settings pass. The pass before key injection always moves to STATE_RKI. A
     * later pass completes at once in mock mode, re-reads reader info when configuration is not
     * complete, or otherwise saves device info and completes.
     */
    @Override
    public void onUpdateComplete(boolean updatesPresent, boolean configInitComplete) {

        LogUtil.logWithTag(TAG, "TMS complete");

        if (tmsHandler != null) {
            tmsHandler.release();
            tmsHandler = null;
        }

        // Kept so onKeyInjectionComplete can choose its branch after the first pass.
        configurationComplete = configInitComplete;

        if (!tmsComplete) {
            state = UpdateState.STATE_RKI;
            processState(null);
        } else {
            // KeyInjection completed, Initialize the SDK if it not done already
            if (SessionStore.getMockMode()) {
                state = UpdateState.STATE_COMPLETED;
                processState(null);
            } else {
                if (!configInitComplete) {
                    // terminal settings not applied. Handling it here.
                    state = UpdateState.STATE_POST_READER_INFO;
                    processState(null);
                } else {
                    // Since terminal settings already resolved,
                    // we can conclude the check-update session.
                    if (saveDeviceInfo(deviceInfoResponse)) {
                        processState(null);
                    }
                }
            }
        }
    }

    /**
     * Chooses the progress message from whether the settings handler reports its data as
     * validated, so tmsHandler must be set while a settings pass runs.
     */
    @Override
    public void onStart() {
        if (listener == null) {
            return;
        }
        String message;
        if (!tmsHandler.isTmsValidated()) {
            message = "Checking for Updates";
            listener.onProgress(0, message);
        } else {
            message = "Verifying Configurations";
            listener.onProgress(0, message);
        }
    }

    /**
     * Re-issues the device-info request, and its completion picks the next state from whatever
     * state is current then.
     */
    @Override
    public void onRestart() {
        requestDeviceInfo();
    }

    /**
     * Parks the flow until processState is called again. Without a listener the state is not
     * changed.
     */
    @Override
    public void onNoCustomization() {
        if (listener != null) {
            state = UpdateState.STATE_WAITING_FOR_TMS_CONFIRMATION;
            listener.onWaitingForTms();
        }
    }

    /**
     * Covers only the state and flags; reset also releases the helpers and removes the listener.
     */
    private void resetState() {
        state = UpdateState.STATE_INITIAL;
        configurationComplete = false;
        tmsComplete = false;
        aborted.compareAndSet(true, false);
    }

    //Reader updates
    @Override
    public void onConnecting() {
    }

    /**
     * After a reconnect, STATE_TMS resumes the settings handler's current group and STATE_RKI
     * restarts key injection. Any other state re-enters processState on the main thread unless
     * aborted, then reports onUpdateCheckStart.
     */
    @Override
    public void onConnected() {
        switch (state){
            case STATE_TMS:
                tmsHandler.streamCurrentGroup(true);
                break;
            case STATE_RKI:
                rkiHandler.start();
                break;
            default:
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // skip processing once the update was aborted
                        if (!aborted.get()) {
                            processState(null);
                        }

                        if (listener != null) {
                            listener.onUpdateCheckStart();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Requests a reconnect on every connection error unless the abort flag is set.
     */
    @Override
    public void onConnectionError(com.mintpayments.mintegrate.deviceconnections.error.Error error) {
        if (!aborted.get()){
            ReaderController.getInstance().reconnect();
        }
    }

    @Override
    public void onConnectionLost() {

    }

    /**
     * Reader bytes go to the helper for the current state: the device-info service in either
     * reader-info state, the settings handler in STATE_TMS and the key injection handler in
     * STATE_RKI. Bytes in any other state, or with that helper unset, are dropped.
     */
    @Override
    public void onDataReceived(byte[] data) {
        LogUtil.log(" ReaderUpdateManager : current state : " + state.toString());
        LogUtil.log(" ReaderUpdateManager : onResponseReceived: " + Arrays.toString(data));

        switch (state){
            case STATE_INIT_READER_INFO:
            case STATE_POST_READER_INFO:
                if (deviceInfoService != null) {
                    deviceInfoService.onDataReceived(data);
                }
                break;
            case STATE_TMS:
                if (tmsHandler != null) {
                    tmsHandler.onTmsDataReceived(data);
                }
                break;
            case STATE_RKI:
                if (rkiHandler != null) {
                    rkiHandler.forwardData(data);
                }
                break;
            default:
                break;
        }
    }
}
