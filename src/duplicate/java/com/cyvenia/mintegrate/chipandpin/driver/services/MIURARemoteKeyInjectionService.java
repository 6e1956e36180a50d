/*
 * Runs remote key injection on a Miura card reader as a state machine driven by responses arriving
 * on the EventBus. startWithOnTerminalResponse connects if needed, and startKeyInjection then asks
 * for the P2PE status. Unless the status ends the run, a config read is followed by reading four
 * device files one at a time through ReadFileService, and their contents go to onDeviceResponse.
 * The app's onServerResponse supplies seven payloads, each written by its own
 * MIURAWriteFileService, and the reply to a final version read completes the run. Progress, errors
 * and completion go to one listener, and a timer expiry resets the reader and aborts.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.request.ProcessDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadConfigRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadStatusRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadVersionRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.MiuraCommandRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.StatusTagParser;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles timeouts, write-file callbacks and read-file callbacks itself, so it passes this to
 * TimerManager, MIURAWriteFileService and ReadFileService.
 */
public class MIURARemoteKeyInjectionService extends BaseEventService implements TimerManager.TimeoutListener,
        MIURAWriteFileService.WriteFileListener, ReadFileService.ReadFileListener {

    private ReadFileService readFileService;
    private BluetoothHandler bluetoothHandler;
    private MIURAWriteFileService writeFileService;
    /**
     * Device file names still to be read; the head entry is the file being read and is removed
     * only when its read completes.
     */
    private ArrayList<String> filesToRead = new ArrayList<>();
    /**
     * Read results kept in populateFileList order and cleared at each start; onCompleteReadFile
     * expects exactly four entries.
     */
    private ArrayList<StringBuffer> fileContents = new ArrayList<>();
    /**
     * Server payloads keyed by the device file name each is written to; entries are removed as
     * writes complete, and an empty map triggers the final version read.
     */
    private HashMap<String, String> filesToWrite = new HashMap<>();
    /**
     * Thirteen progress steps: four reads, one server response, seven writes and one after the
     * last write. For example, after the first read progress is 1/13, about 0.077. Because this is
     * a float, progressCount / PROGRESS_TOTAL is float division.
     */
    private final float PROGRESS_TOTAL = 13;
    /**
     * Reset to zero at each start and incremented once for each step counted in PROGRESS_TOTAL.
     */
    private int progressCount;
    private final String TAG3 = MIURARemoteKeyInjectionService.class.getSimpleName();

    /**
     * Static, so every instance of this service reads and writes the same state;
     * onEvent(ParsedResponse) switches on it.
     */
    private static ServiceState state;

    /**
     * Stages in the order they are entered; in the WaitingForFileToRead and WaitingForFileToStream
     * stages onEvent ignores responses, and the file services' callbacks move the run forward.
     */
    private enum ServiceState {

        MIURARemoteKeyInjectionServiceStateInitial,
        MIURARemoteKeyInjectionServiceStateWaitingForP2PEStatusResponse,
        MIURARemoteKeyInjectionServiceStateWaitingForInitialise,
        MIURARemoteKeyInjectionServiceStateWaitingForFileToRead,
        MIURARemoteKeyInjectionServiceStateWaitingForFileToStream,
        MIURARemoteKeyInjectionServiceStateComplete,

        ;

        /**
         * Returns a fresh array, so callers can change it without affecting the enum's own values.
         */
        public static ServiceState[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException when no constant has exactly this name.
         */
        public static ServiceState fromName(java.lang.String name) {
            return Enum.valueOf(ServiceState.class, name);
        }

    }

    /**
     * Called by TimerManager when a started timer expires. The reset is sent while still
     * registered and connected, then all timers are cancelled and the service leaves the bus
     * before error 1005 reaches the listener.
     */
    @Override
    public void onTimerComplete() {
        LogUtils.log(TAG3, "Timeout occured");
        sendCommand(new ResetRequest());
        TimerManager.cancelAllTimers();
        unregisterFromEventBus();
        MIURAError e = new MIURAError();
        e.setErrorCode(1005);
        e.setErrorMessage("Transaction cancelled due to timeout.");
        listener.onError(e);
    }

    /**
     * onDeviceResponse delivers the four file contents read from the reader; onComplete is used
     * both when the status check ends the run early and when the final version reply succeeds.
     */
    public interface MIURARemoteKeyInjectionListener extends BaseDriverListener {

        void onDeviceResponse(StringBuffer srediksn, StringBuffer sred, StringBuffer pin, StringBuffer pinksn);

        void onProgress(float progress);

        void onComplete();

        void onKeyInjectionStart();

    }

    private MIURARemoteKeyInjectionListener listener;

    /**
     * Closes all services and frees resources.
     *
     * @param disconnectDevice whether the bluetooth connection is closed as well
     */
    public void closeRemoteKeyInjectionService(boolean disconnectDevice) {
        // Leaves the bus first so no further responses reach onEvent while the file services are
        // stopped; the Bluetooth link is closed and dropped only when disconnectDevice is true.
        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();
        filesToRead.clear();
        if (readFileService != null) {
            readFileService.stopReading();
        }
        if (writeFileService != null) {
            writeFileService.reset();
        }
        if (bluetoothHandler != null && disconnectDevice) {
            bluetoothHandler.closeBluetoothConnection();
            bluetoothHandler = null;
        }
    }

    /**
     * On success, reports the reader as connected and starts injection. On failure, stops both
     * file services, resets the state, closes Bluetooth and passes the result's code and message
     * on as an error.
     */
    @Override
    public void onEvent(DriverResult event) {

        // Cancelling delivery keeps lower-priority subscribers from also handling this event.
        EventBus.getDefault().cancelEventDelivery(event);
        if (event.getSuccess()) {
            listener.onCardReaderConnected();
            startKeyInjection();
        } else {
            unregisterFromEventBus();
            if (readFileService != null) {
                readFileService.stopReading();
            }
            if (writeFileService != null) {
                writeFileService.reset();
            }
            setState(ServiceState.MIURARemoteKeyInjectionServiceStateInitial);
            bluetoothHandler.closeBluetoothConnection();
            MIURAError error = new MIURAError();
            error.setErrorCode(event.getErrorCode());
            error.setErrorMessage(event.getMessage());
            listener.onError(error);
        }
    }

    @Override
    public void onEvent(ParsedResponse event) {

        LogUtils.log(TAG3, "onEvent: ");
        EventBus.getDefault().cancelEventDelivery(event);
        if (event != null) {
            LogUtils.log(TAG3, "DataField: " + event.getDataBuffer());
        }


        // States not listed here, including the read and write stages, ignore the response.
        switch (state) {

            case MIURARemoteKeyInjectionServiceStateWaitingForP2PEStatusResponse:

                // Replies without an outcome or tags are ignored, and the status timer keeps
                // running.
                if (event.getCardOutcome() == null || event.getCardOutcome().getTags() == null) {
                    return;
                }

                ArrayList outcomeTags = event.getCardOutcome().getTags();

                // Only an E1 reply is taken as the status answer; it cancels the timer started in
                // startKeyInjection.
                if (event.getCardOutcome().getResponseCode() == ResponseData.ResponseCode.E1) {
                    TimerManager.cancelLastTimer();
                    StatusTagParser parser = new StatusTagParser();
                    // If parse returns false, nothing further happens and the state stays at
                    // waiting for status.
                    if (parser.parse(outcomeTags)) {
                        if (!parser.isExtended()) {
                            // When bits 2 and 4 are both set, the run ends at once with onComplete
                            // on the main thread and no files are read or written; otherwise a
                            // ReadConfigRequest moves the run to the initialise stage.
                            if (parser.isBit2() && parser.isBit4()) {
                                unregisterFromEventBus();
                                ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                                    @Override
                                    public void onComplete() {
                                        listener.onComplete();
                                    }
                                });
                            } else {
                                setState(ServiceState.MIURARemoteKeyInjectionServiceStateWaitingForInitialise);
                                sendCommand(new ReadConfigRequest());
                            }
                        } else {
                            LogUtils.log(TAG3, "error message: " + parser.getErrorMessage());
                            MIURAError error = new MIURAError();
                            error.setErrorCode(0);
                            error.setErrorMessage("Check P2PE Status Error");
                            abortWithError(error);
                        }
                    }
                }

                break;

            case MIURARemoteKeyInjectionServiceStateWaitingForInitialise:

                // Any non-error reply to the config read counts as success and starts reading with
                // the first name in filesToRead.
                boolean rejectResponse = event.isErrorResponse();
                if (!rejectResponse) {
                    new MIURADisplayMessageService().showMessage("Updating-Security Settings");
                    setState(ServiceState.MIURARemoteKeyInjectionServiceStateWaitingForFileToRead);
                    readNextFile();
                } else {
                    MIURAError error = new MIURAError();
                    error.setErrorCode(0);
                    error.setErrorMessage("P2PEInitialise Fail");
                    abortWithError(error);
                }
                break;
            case MIURARemoteKeyInjectionServiceStateComplete:

                if (listener == null) {
                    return;
                }

                // This is the reply to the ReadVersionRequest sent after the last write. An error
                // reply aborts; otherwise timers stop, progress is forced to 1, and onComplete is
                // called directly rather than through ThreadUtils.runOnMainThread.
                rejectResponse = event.isErrorResponse();
                if (rejectResponse) {
                    MIURAError error = new MIURAError();
                    error.setErrorCode(0);
                    error.setErrorMessage("P2PEImport Fail");
                    abortWithError(error);
                } else {

                    TimerManager.cancelAllTimers();
                    unregisterFromEventBus();
                    LogUtils.log(TAG3, " Key injection State Completed");
                    reportProgress(1f);
                    listener.onComplete();
                }
                break;

            default:
                break;

        }
    }

    /**
     * Creates a fresh ReadFileService for each file and reads the head of filesToRead. The head is
     * removed in onCompleteReadFile, which calls back here until the list is empty, and each
     * started read counts as one progress step.
     */
    private void readNextFile() {

        readFileService = new ReadFileService();
        if (filesToRead.size() > 0) {
            progressCount++;
            LogUtils.log(TAG3, " Reading..file number: " + progressCount);
            reportProgress(progressCount / PROGRESS_TOTAL);
            readFileService.startReading(filesToRead.get(0), bluetoothHandler, this);
        } else {
            LogUtils.log(TAG3, "No files to read");
        }
    }

    /**
     * Common failure exit: stops bus delivery and timers before stopping and dropping both file
     * services, then reports the error.
     */
    private void abortWithError(MIURAError error) {
        unregisterFromEventBus();
        TimerManager.cancelAllTimers();
        if (readFileService != null) {
            readFileService.stopReading();
            readFileService = null;
        }
        if (writeFileService != null) {
            writeFileService.reset();
            writeFileService = null;
        }
        listener.onError(error);
    }

    public void startWithOnTerminalResponse(MIURARemoteKeyInjectionListener listener) {

        this.listener = listener;

        LogUtils.log(TAG3, "------ Starting RKI ------");

        populateFileList();

        bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), this.listener);
        // Without a paired reader it fails with error 10009 before registering on the bus.
        if (!bluetoothHandler.isMiuraDeviceFound()) {
            MIURAError error = new MIURAError();
            error.setErrorCode(10009);
            error.setErrorMessage("Card reader not paired.");
            this.listener.onError(error);
            return;
        }

        // Priority 100 is below ReadFileService's 101, so a registered file read receives each
        // response first and cancels its delivery.
        registerWithPriority(100);
        progressCount = 0;
        fileContents.clear();
        // When not yet connected, injection is left to the success branch of
        // onEvent(DriverResult).
        if (!bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.connectToDevice();
        } else {
            startKeyInjection();
        }
    }

    private void startKeyInjection() {

        // The timeout listener is set before the default timer starts, so expiry reaches
        // onTimerComplete. The state is set before the request is sent, so the reply is handled as
        // the status answer.
        TimerManager.setTimeoutListener(this);
        ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onKeyInjectionStart();
                }
            }
        });
        new MIURADisplayMessageService().showMessage("Checking-Security Updates");
        setState(ServiceState.MIURARemoteKeyInjectionServiceStateWaitingForP2PEStatusResponse);
        sendCommand(new ReadStatusRequest());
        TimerManager.startDefaultTimer();
    }

    public void onServerResponse(String HSMCert, String KBPK, String KBPKsig,
                                 String DUKPT_PIN, String DUKPTPinksn, String DUKPT_SRED,
                                 String DUKPTsredksn, MIURAError error) {

        // A null error means success; the seven strings are the payloads to write to the reader.
        if (error == null) {

            LogUtils.log(TAG3, "------ Received Server Response ------");
            progressCount++;
            LogUtils.log(TAG3, " Received server response " + progressCount);
            reportProgress(progressCount / PROGRESS_TOTAL);

            setState(ServiceState.MIURARemoteKeyInjectionServiceStateWaitingForFileToStream);

            // Each payload is stored under the device file name it is written to. Only one write
            // starts here; the rest follow from onCompleteWriteFile.
            filesToWrite.put("HSM.crt", HSMCert);
            filesToWrite.put("kbpk-0001.rsa", KBPK);
            filesToWrite.put("kbpk-0001.rsa.sig", KBPKsig);
            filesToWrite.put("dukpt-pin-0001.tr31", DUKPT_PIN);
            filesToWrite.put("dukpt-pin-iksn-0001.txt", DUKPTPinksn);
            filesToWrite.put("dukpt-sred-0001.tr31", DUKPT_SRED);
            filesToWrite.put("dukpt-sred-iksn-0001.txt", DUKPTsredksn);
            writeNextFile();
        } else {
            // On failure, reading stops, the state returns to initial, timers and bus delivery
            // stop, and a ProcessDataRequest carrying the formatted text is sent.
            if (readFileService != null) {
                readFileService.stopReading();
            }
            setState(ServiceState.MIURARemoteKeyInjectionServiceStateInitial);
            TimerManager.cancelAllTimers();
            unregisterFromEventBus();
            sendCommand(new ProcessDataRequest(TextUtils.formatLines("RKI Error")));
        }
    }

    /**
     * The loop body returns after one file, so each call starts exactly one write. The first key
     * follows HashMap iteration order, not the order of the put calls, and an empty map writes
     * nothing.
     */
    private void writeNextFile() {


        if (filesToWrite.size() > 0) {
            Iterator<String> it = filesToWrite.keySet().iterator();
            while (it.hasNext()) {

                progressCount++;
                LogUtils.log(TAG3, " Start writing file,  progress: " + progressCount);
                reportProgress(progressCount / PROGRESS_TOTAL);
                String filename = it.next();
                writeFileService = new MIURAWriteFileService(filename, bluetoothHandler, this);
                writeFileService.writeString(filename, filesToWrite.get(filename));
                return;
            }
        }
    }

    private void setState(ServiceState state) {
        // Writes the static field, so every instance sees the change.
        MIURARemoteKeyInjectionService.state = state;
    }

    @Override
    public void onCompleteReadFile(StringBuffer data) {
        // filesToRead.get(0) is still the file just read, because it is removed only below.
        LogUtils.log(TAG3, "File name: " + filesToRead.get(0));
        LogUtils.log(TAG3, "Contents: " + data.toString());
        filesToRead.remove(0);
        fileContents.add(data);
        readFileService.stopReading();
        readFileService = null;
        if (filesToRead.size() == 0) {
            ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                @Override
                public void onComplete() {
                    // With four reads stored, the contents go to onDeviceResponse in the order
                    // prod-sign.crt, suggested-iksn.txt, temp-keyload.crt, terminal.crt. Any other
                    // count aborts with error 2001.
                    if (fileContents.size() == 4) {
                        StringBuffer fileKSN = fileContents.get(0);
                        StringBuffer motherKBPK = fileContents.get(1);
                        StringBuffer deviceCert = fileContents.get(2);
                        StringBuffer terminalCert = fileContents.get(3);
                        listener.onDeviceResponse(motherKBPK, fileKSN, terminalCert, deviceCert);
                    } else {
                        MIURAError error = new MIURAError();
                        error.setErrorCode(2001);
                        error.setErrorMessage("The required files are not found in the device. Try factory reset.");
                        abortWithError(error);
                    }
                }
            });
        } else {
            //Read next file
            readNextFile();
        }
    }

    /**
     * Ignored; progress is reported per file through reportProgress.
     */
    @Override
    public void onProgress(float progress) {

    }

    @Override
    public void onErrorReadFile(final MIURAError error) {
        // Stops and drops the failed read service, then reports the error on the main thread.
        LogUtils.log(TAG3, "File read error!!");
        readFileService.stopReading();
        readFileService = null;
        ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
            @Override
            public void onComplete() {
                listener.onError(error);
                super.onComplete();
            }
        });
    }

    @Override
    public void onCompleteWriteFile(String fileName) {

        if (filesToWrite != null) {
            // The reported name is removed from the map, so the next writeNextFile call picks a
            // remaining key.
            filesToWrite.remove(fileName);
            writeFileService.reset();
            writeFileService = null;
            // When the map empties after the seventh write, the last step (13/13) is reported and
            // a ReadVersionRequest is sent under a new timer; its reply is handled in the Complete
            // state.
            if (filesToWrite.size() == 0) {
                progressCount++;
                reportProgress(progressCount / PROGRESS_TOTAL);

                setState(ServiceState.MIURARemoteKeyInjectionServiceStateComplete);
                sendCommand(new ReadVersionRequest());
                TimerManager.startDefaultTimer();
            } else {
                writeNextFile();
            }
        }
    }

    @Override
    public void onErrorWriteFile(MIURAError error) {
        // Clears the write service before the shared abort path.
        writeFileService.reset();
        writeFileService = null;
        abortWithError(error);
    }

    private void sendCommand(MiuraCommandRequest command) {
        // Sends only while connected; otherwise the listener gets error 1007 and nothing is
        // thrown, so the caller's next steps, such as starting a timer, still run.
        if (bluetoothHandler != null && bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.sendCommand(command.toBytes());
        } else {
            MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onError(error);
        }
    }


    private void reportProgress(final float progress) {

        // Posts to the main thread and skips the update when no listener is set.
        if (listener != null) {
            ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                @Override
                public void onComplete() {
                    listener.onProgress(progress);
                }
            });
        }
    }

    /**
     * The order matters: onCompleteReadFile picks contents by index in this order.
     */
    private void populateFileList() {
        filesToRead.add("suggested-iksn.txt");
        filesToRead.add("prod-sign.crt");
        filesToRead.add("terminal.crt");
        filesToRead.add("temp-keyload.crt");
    }
}
