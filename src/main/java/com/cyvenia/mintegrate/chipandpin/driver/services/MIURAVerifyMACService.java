/*
 * Installs a MAC data file on the card reader and then has the reader authenticate card data
 * against it. start subscribes for replies, and a background thread loads the bytes, either an
 * account-selection JSON string or a local file, hex-encodes them and hands them to a
 * MIURAWriteFileService as MAC.data. When the write completes, a SetCardDataRequest naming
 * MAC.data and the stored card data is sent under a 60000 timeout, and the next reply with an EE
 * template, or with no tag list, decides the outcome. A failed read or verification sends a kernel
 * reset and a screen message, cancels every TimerManager timer and unregisters before the listener
 * is told.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.parser.TransactionResponseParser;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.AccountSelectionJsonSource;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetModeRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetConfigRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetCardDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.KernelResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MIURAVerifyMACService extends BaseTransactionService implements MIURAWriteFileService.WriteFileListener {

    private enum VerifyMacState {

        VERIFY_MAC_SERVICE_NONE,
        VERIFY_MAC_SERVICE_INITIAL,
        VERIFY_KERNAL,
        VERIFY_MAC_READ_FILE,
        VERIFY_MAC_SERVICE_CONVERT_FILE,
        VERIFY_MAC_SERVICE_INSTALL_MAC,
        VERIFY_MAC_SERVICE_VERIFY_MAC,
        VERIFY_MAC_SERVICE_COMPLETE
    }

    private VerifyMacState state = VerifyMacState.VERIFY_MAC_SERVICE_NONE;
    private MiuraVerifyMacServiceListener listener;
    private MIURAWriteFileService writeFileService;
    private String filePath;
    private String cardData;
    private boolean useAccountJson;
    private final String tag = MIURAVerifyMACService.class.getSimpleName();

    public MIURAVerifyMACService(MiuraVerifyMacServiceListener listener, Connector connector) {
        super(connector);
        this.listener = listener;
    }

    public interface MiuraVerifyMacServiceListener extends BaseDriverListener{
        void onComplete();
    }

    /**
     * Cancels the file write first, then all TimerManager timers and the event subscription; the
     * listener is not notified.
     */
    public void reset() {
        if (writeFileService != null) {
            writeFileService.reset();
            writeFileService = null;
        }
        stopService();
    }

    public void cancel() {
        reset();
    }

    public void verifyMac(String cardData, String filePath, boolean useAccountJson) {
        start(cardData, filePath, useAccountJson);
    }

    /**
     * Registers at DEFAULT_PRIORITY (100) before anything is sent, so the reply to the later
     * SetCardDataRequest can reach onEvent.
     */
    public void start(String cardData, String filePath, boolean useAccountJson) {

        this.filePath = filePath;
        this.cardData = cardData;
        this.useAccountJson = useAccountJson;

        registerEvents(DEFAULT_PRIORITY);
        setState(VerifyMacState.VERIFY_MAC_SERVICE_INITIAL);
        startVerify();
    }

    /**
     * Both this and setConfig put the service in VERIFY_KERNAL, where onEvent reports any reply as
     * error 10009 without unregistering.
     */
    private void setMode() {
        state = VerifyMacState.VERIFY_KERNAL;
        SetModeRequest packet = new SetModeRequest();
        connector.sendCommand(packet.toBytes());
    }

    private void setConfig() {
        state = VerifyMacState.VERIFY_KERNAL;
        SetConfigRequest packet = new SetConfigRequest();
        connector.sendCommand(packet.toBytes());
    }

    private void startVerify() {
        readMacData();
    }

    private void readMacData() {
        // COMPLETE during the read and write means onEvent ignores every reply until
        // onCompleteWriteFile moves to VERIFY_MAC_SERVICE_VERIFY_MAC.
        setState(VerifyMacState.VERIFY_MAC_SERVICE_COMPLETE);

        // Errors from this thread reach the listener on this background thread, unlike success,
        // which is posted to the main thread.
        ThreadUtil.runInNewThread(new Runnable() {
            @Override
            public void run() {
                InputStream is;
                byte[] b = null;
                if (useAccountJson) {
                    String accountSelectionJson = AccountSelectionJsonSource.getAccountSelectionJson();
                    b = accountSelectionJson.getBytes();
                } else {
                    try {
                        is = new FileInputStream(filePath);
                        // The buffer is sized from available() and filled with one read call.
                        b = new byte[is.available()];
                        is.read(b);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The reader gets a kernel reset and the Transaction-Error text, and
                        // events are unregistered, before error 2012 goes to the listener.
                        failWith("Transaction-Error");
                        setState(VerifyMacState.VERIFY_MAC_SERVICE_COMPLETE);
                        if (listener != null) {
                            MIURAError error = new MIURAError();
                            error.setErrorCode(2012);
                            error.setErrorMessage("Invalid file contents.");
                            handleError(error, true);
                            return;
                        }
                    }
                }
                // Bytes become uppercase hex text and pass through cleanHex before being written
                // as MAC.data.
                final String contents = HexUtil.formatHex(HexUtil.bytesToHexString(b)).toUpperCase();
                writeMacFile(HexUtil.cleanHex(contents));
            }
        });
    }

    private void writeMacFile(String contents) {
        setState(VerifyMacState.VERIFY_MAC_SERVICE_INSTALL_MAC);
        // A new writer for each run, with this object as its listener, so its outcome arrives in
        // onCompleteWriteFile or onErrorWriteFile.
        writeFileService = new MIURAWriteFileService(this, connector);
        DriverLog.logDebug(tag, "Contents written to MAC.data");
        DriverLog.logDebug(tag, contents);
        writeFileService.startWriteText("MAC.data", contents);
    }

    private void handleError(MIURAError error, boolean stopServices) {
		// When stopping, timers are cancelled and events unregistered before the listener is
		// called, so a listener that starts a new run is not undone.
		if (stopServices){
            TimerManager.cancelAllTimers();
            unregisterEvents();
        }
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void setState(VerifyMacState state) {
        this.state = state;
    }

    private void stopService() {
        TimerManager.cancelAllTimers();
        unregisterEvents();
    }

    private void sendRequest(ApduRequest packet, boolean addTimerToQueue, int interval) {
        DriverLog.logDebug("SendCommand: ", packet.getClass().getSimpleName());
        connector.sendCommand(packet.toBytes());

        if (addTimerToQueue) {
            DriverLog.logDebug(tag, "Add timer - send command");
            // An interval of 0 selects TimerManager's default timeout; any other value, such as
            // the 60000 used after the write, is passed through as given.
            if (interval == 0) {
                TimerManager.scheduleDefaultTimeout();
            } else {
                TimerManager.scheduleTimeout(interval);
            }
        }
    }

    private void sendMessage(String message) {
        if (message == null || message.isEmpty()) return;
        SetDataRequest packet = new SetDataRequest(TextFormatter.formatLines(message));
        sendRequest(packet, false, 0);
    }

    private void abort(String serverMessage) {
        TimerManager.cancelAllTimers();
        KernelResetRequest packet = new KernelResetRequest();

        sendRequest(packet, false, 0);

        if (serverMessage != null) {
            sendMessage(serverMessage);
        }
    }

    private void failWith(String serverMessage) {
        abort(serverMessage);
        unregisterEvents();
    }

    @Override
    public void onEvent(CardResponse response) {
        // The base call only logs; delivery is not cancelled here, so later subscribers still get
        // each reply. Only VERIFY_KERNAL and VERIFY_MAC_SERVICE_VERIFY_MAC act; every other state
        // ignores the reply.
        super.onEvent(response);

        switch (state) {
            case VERIFY_KERNAL:
                DriverLog.logResponse(tag, response);
                // In VERIFY_KERNAL any reply, success or not, is reported as this error and the
                // subscription is kept.
                MIURAError error = new MIURAError();
                error.setErrorCode(10009);
                error.setErrorMessage("Card reader not paired.");
                handleError(error, false);
                break;

            case VERIFY_MAC_SERVICE_VERIFY_MAC:
                handleVerifyResponse(response);
                break;
        }
    }

    private void handleVerifyResponse(CardResponse response) {
        TagValueList valueList = response.getTagValueList();

		// Replies with a template other than EE, or with none, are skipped while the timeout keeps
		// running; a reply with no tag list at all goes on to be judged.
		if (valueList != null) {
            TagValueList.TemplateType templateType = valueList.getTemplateType();
            if (templateType == null) return;

            if (templateType != TagValueList.TemplateType.EE) return;
        }

        TimerManager.cancelAllTimers();
        TransactionResponseParser responseHelper = new TransactionResponseParser();
        responseHelper.setCardResponse(response);

        // Success needs both a non-error reply and the flag the parser checks; anything else
        // counts as failed authentication.
        if (!response.isError() && responseHelper.isFlagSet(response)) {
            DriverLog.logDebug(tag, "handleVerifyMACResponse: SUCCESS");
            // Done: later replies belong to the services that follow.
            stopService();

            if (listener != null) {
                // onComplete is posted to the main thread, after the subscription has already
                // ended.
                ThreadUtil.runOnMain(new ThreadUtil.Task() {
                    @Override
                    public void execute() {
                        listener.onComplete();
                    }
                });
            }
        } else {
            DriverLog.logDebug(tag, "handleVerifyMACResponse: FAILED");
            failWith("Transaction-Error");
            setState(VerifyMacState.VERIFY_MAC_SERVICE_COMPLETE);
            if (listener != null) {
                MIURAError error = new MIURAError();
                error.setErrorCode(2011);
                error.setErrorMessage("Message Authentication failed.");
                handleError(error, true);
            }
        }
    }

    @Override
    public void onCompleteWriteFile(String fileName) {
        // The state is set before sending, so the reply is read as the verification result
        // whenever it arrives.
        setState(VerifyMacState.VERIFY_MAC_SERVICE_VERIFY_MAC);
        SetCardDataRequest packet = new SetCardDataRequest();
        packet.setCardData("MAC.data", cardData);
        sendRequest(packet, true, 60000);
    }

    @Override
    public void onProgress(float progress) {

    }

    @Override
    public void onErrorWriteFile(MIURAError error) {
        // The listener hears the error first; reset then stops the writer, timers and events.
        handleError(error, false);
        reset();
    }

    /**
     * On an EE reply the oldest timer is cancelled, the value after DFAE03 is logged as KSN data,
     * and the MAC file is read and written again from the start; other templates are ignored.
     */
    private void handleCardReadResponse(CardResponse response) {
        TagValueList tagVLst = response.getTagValueList();
        if (tagVLst == null) return;

        TagValueList.TemplateType templateType = tagVLst.getTemplateType();
        switch (templateType) {
            case EE:
                TimerManager.cancelOldestTimer();
                try {
                    ArrayList<String> valueList = tagVLst.getValues();
                    String ksnTag = "DFAE03";
                    if (valueList != null && valueList.contains(ksnTag)) {
                        int index = valueList.indexOf(ksnTag);
                        String ksnData = valueList.get(index + 1);
                        DriverLog.logDebug(tag, "KSN Data: " + ksnData);
                    }
                    readMacData();
                } catch (RuntimeException ex) {
                }
                break;
            default:
                break;
        }
    }

    private void logMacFile() {
        // The read service registers at FILE_TRANSFER_PRIORITY (101) and cancels every reply it
        // receives, so while it runs this service's onEvent sees none of them; the result is only
        // logged.
        MIURAReadFileService handler = new MIURAReadFileService(connector);
        handler.startReadFile("MAC.data", new MIURAReadFileService.ReadFileListener() {
            @Override
            public void onCompleteReadFile(StringBuffer text) {
                DriverLog.logDebug(tag, "Mac file contents: " + text);
            }

            @Override
            public void onErrorReadFile(MIURAError error) {
                DriverLog.logDebug(tag, "Error");
            }
        });
    }
}
