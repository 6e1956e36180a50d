package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetEventRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetTransactionModeRequest;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the reader's KSN, then writes the MAC and MAC salt files and resets the reader. Steps:
 * start() sends a get-event request, the KSN goes to the listener, the caller supplies the files
 * through onMacFilesPrepared(), and completion comes from onEvent() after the reset.
 */
public class MIURAInstallMACService extends BaseTransactionService implements TimerManager.TimerListener, MIURAWriteFileService.WriteFileListener {

    private final String tag = MIURAInstallMACService.class.getSimpleName();

    /* A wrapper for sending the MAC and MAC salt files to the reader. Listens for timer events and
     * file write responses.
	 */

    private MacServiceState state;
    private onEventListener listener;

    /*! This enum lists the states of our state machine */
    private enum MacServiceState {
        /*! We are not in the MAC update finite state machine */
        MAC_EVENT_NONE,
        /*! We are instructing the reader to send us its KSN */
        MAC_EVENT_GET_KSN,
        /*! We are streaming files to the reader */
        MAC_EVENT_STREAM_FILES,
        /*! We have sent the reset command to the reader */
        MAC_EVENT_HARD_RESET,
        /*! The MAC update has ended */
        MAC_EVENT_COMPLETE,
        ;

        public static MacServiceState[] copyValues() {
            return values().clone();
        }

        public static MacServiceState fromName(String name) {
            return Enum.valueOf(MacServiceState.class, name);
        }
    }

    public interface onEventListener extends BaseDriverListener {
        public void onGetKSN(String ksn);

        public void onCompleteMacService();
    }

    /*! A collection of files we want to send to the reader. The KEY (String) is the
     * filename, and the VALUE (String) is the path of the local file.
     */
    private HashMap<String, String> filesToWrite = new HashMap<String, String>();
    /*! The writer for the file currently being sent. Created in writeNextMacFile().
     */
    private MIURAWriteFileService fileWriter;

    public MIURAInstallMACService(onEventListener listener, Connector connector) {
        super(connector);
        this.listener = listener;
        // Until start() runs, responses arrive in MAC_EVENT_NONE and onEvent() ignores them.
        state = MacServiceState.MAC_EVENT_NONE;
    }

    public void start() {
        startTimeout(DEFAULT_PRIORITY);
        requestKsn();
    }

    public void stop() {
        stopTransaction();
        TimerManager.cancelAllTimers();
    }

    private void requestKsn() {
        state = MacServiceState.MAC_EVENT_GET_KSN;
        GetEventRequest getEventRequest = new GetEventRequest();
        // Sent without a timer, so a reader that never answers leaves the service waiting.
        sendCommandWithTimer(getEventRequest, false, 0);
    }

    @Override
    public void onTimerComplete() {
    }

    @Override
    public void onEvent(CardResponse e) {
        DriverLog.logDebug(tag, "onEvent: ");

        //Cancel the event sent by the reader
        EventBus.getDefault().cancelEventDelivery(e);

        // Error responses are dropped in every state, including the reply to the reset.
        if (e.isError())
            return;

        switch (state) {
            case MAC_EVENT_GET_KSN:
                TagValueList tlv = e.getTagValueList();

                if (tlv != null) {
                    switch (tlv.getTemplateType()) {
                        // The KSN is looked for only in EE templates; other templates in this
                        // state are ignored.
                        case EE: {
                            ArrayList<String> responseData = tlv.getValues();
                            try {
                                String DFAE03 = "DFAE03";

                                if (responseData == null) {
                                    return;
                                } else if (responseData.contains(DFAE03)) {
                                    // Values are a flat list of tags and values, so the entry
                                    // right after the DFAE03 tag is its value. If the tag is last,
                                    // the lookup throws and the catch ignores the response.
                                    String ksn = responseData.get(responseData.indexOf(DFAE03) + 1);
                                    listener.onGetKSN(ksn);
                                }
                            } catch (RuntimeException ex) {
                                return;
                            }
                            break;
                        }
                        default:

                            break;
                    }
                }
                break;
            case MAC_EVENT_HARD_RESET:
                // Any non-error response after the reset counts as completion.
                listener.onCompleteMacService();
                break;
            default:


                break;
        }
    }

    /*! Sets the MAC and MAC salt files that will be sent to the reader.
 */
    public void onMacFilesPrepared(String macConfig, String macSalt, MIURAError error) {
        // A null error means both files are ready; otherwise the flow ends, "MAC Error" is shown
        // on the reader and the listener is told.
        if (error == null) {
            state = MacServiceState.MAC_EVENT_STREAM_FILES;
            // The reader-side names are fixed; the MAC file is sent from its path, while the salt
            // file is read locally and sent as text.
            filesToWrite.put("mac.cfg", macConfig);
            filesToWrite.put("mac.cfg.smac", macSalt);
            writeNextMacFile();
        } else {
            state = MacServiceState.MAC_EVENT_COMPLETE;
            // Timers and the transaction are stopped before the message is shown and the error
            // reported.
            TimerManager.cancelAllTimers();
            stopTransaction();
            SetDataRequest setDataRequest = new SetDataRequest(TextFormatter.formatLines("MAC Error"));
            sendCommandWithTimer(setDataRequest, false, 0);
            listener.onError(error);
        }
    }

    /*! Handles the recursive file-writing operation */
    private void writeNextMacFile() {
        String fileName;
        if (filesToWrite.size() > 0) {
            // Writes only the first pending file; the next one is started from
            // onCompleteWriteFile().
            Iterator<String> iterator = filesToWrite.keySet().iterator();
            if (iterator.hasNext()) {
                fileName = iterator.next();
                DriverLog.logDebug(tag, " Start writing file,  progress: " + fileName);
                fileWriter = new MIURAWriteFileService(this, connector);
                if (fileName.compareToIgnoreCase("mac.cfg") == 0)
                    fileWriter.startWriteFile(fileName, filesToWrite.get(fileName));
                else
                    fileWriter.startWriteText(fileName, readFileContents(filesToWrite.get(fileName)));
            }
        }
    }

    /*! Reads data from a file located at 'path' */
    private String readFileContents(String path) {
        String data = null;
        try {
            File file = new File(path);
            // Buffer sized to the file length, so files over Integer.MAX_VALUE bytes do not fit. A
            // single read() fills it and may return fewer bytes.
            ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer.array()); //read file
            fis.close();
            // Decodes with the platform default charset.
            data = new String(buffer.array());
        } catch (IOException e) {
            e.printStackTrace();
            MIURAError error = new MIURAError();
            error.setErrorCode(10002);
            error.setErrorMessage("File not found to read");
            // On failure the listener gets error 10002 and null is returned, and that null is
            // still passed to the writer.
            listener.onError(error);
        }
        return data;
    }

    /*! Called when a file has been written to the reader. If there are more files
	 * to be written, write more files. Otherwise, reset the reader to apply the settings.
	 */
    @Override
    public void onCompleteWriteFile(String fileName) {
        if (filesToWrite != null) {
            filesToWrite.remove(fileName);
            fileWriter.reset();
            fileWriter = null;
        }

        // Runs even when filesToWrite is null, so the null check above does not guard this line.
        if (filesToWrite.size() == 0) {
            resetDevice();
        } else {
            writeNextMacFile();
        }
    }

    /*! See WriteFileListener.onProgress() */
    @Override
    public void onProgress(float percentage) {
    }

    /*! See WriteFileListener.onErrorWriteFile() */
    @Override
    public void onErrorWriteFile(MIURAError error) {
        state = MacServiceState.MAC_EVENT_COMPLETE;
        stop();
        listener.onError(error);
    }

    /*! Sends the reset command so the reader applies the new files. Completion is reported in onEvent().
     */
    private void resetDevice() {
        SetTransactionModeRequest setTransactionModeRequest = new SetTransactionModeRequest(false);
        if (connector.isConnected()) {
            DriverLog.logVerbose("!!!RESET DEVICE!!!");
            // The state must be set before the reset is sent so the next response is read as
            // completion.
            state = MacServiceState.MAC_EVENT_HARD_RESET;
            connector.sendCommand(setTransactionModeRequest.toBytes());
        }else{
            ThreadUtil.runOnMain(new ThreadUtil.Task() {
                @Override
                public void execute() {
                    MIURAError error = new MIURAError();
                    error.setErrorCode(1007);
                    error.setErrorMessage("Bluetooth connection lost. Please try again.");
                    listener.onError(error);
                }
            });
        }
    }

    /*! Sends a command to the reader and, if requested, schedules a timeout */
    private void sendCommandWithTimer(ApduRequest request, boolean startTimer, int timeoutMillis) {
        connector.sendCommand(request.toBytes());
        // Every call here passes startTimer false, so the command goes out with no timeout scheduled.
        if (startTimer) {
            DriverLog.logDebug(tag, "Add timer - send command");
            if (timeoutMillis == 0)
                TimerManager.scheduleDefaultTimeout();
            else
                TimerManager.scheduleTimeout(timeoutMillis);
        }
    }

}
