package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.BaseRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.DisplayTextRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetKsnRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.HardResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.MiuraResponse;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.utils.Logger;
import com.cyvenia.mintegrate.chipandpin.driver.utils.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;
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
 * This service class is used to interact with the Miura card reader and fetch the KSN number.
 * The MAC configuration files are streamed to the card reader by this api.
 *
 * @see BaseEventService
 * @see BaseDriverListener
 * @see MIURAWriteFileService
 */
public class MIURAInstallMACService extends BaseEventService implements TimerManager.TimeoutListener, MIURAWriteFileService.WriteFileListener {

    /**
     * A listener to be used for returning the callbacks.
     */
    public interface onEventListener extends BaseDriverListener {
        /**
         * This method is used as a callback to pass the KSN information.
         * @param ksn the KSN string read from the Miura card reader which is needed to generate the MAC.
         */
        public void onGetKSN(String ksn);

        /**
         * After the MAC is successfully written to the Miura card reader, this callback will be invoked.
         */
        public void onCompleteMacService();
    }

    private enum MacEvent {
        MAC_EVENT_NONE,
        MAC_EVENT_GET_KSN,
        MAC_EVENT_STREAM_FILES,
        MAC_EVENT_HARD_RESET,
        MAC_EVENT_COMPLETE
    }

    private final String logTag = MIURAInstallMACService.class.getSimpleName();
    private onEventListener listener;
    private BluetoothHandler bluetoothHandler;
    private MacEvent state;
    /**
     * Keys are file names on the reader and values are local paths; HashMap order decides which of
     * the two MAC files is written first.
     */
    private HashMap<String, String> pendingFiles = new HashMap<String, String>();
    private MIURAWriteFileService fileWriter;


    /**
     * Constructor.
     *
     * @param listenerToUse The listener that will be used to pass the callbacks.
     */
    public MIURAInstallMACService(onEventListener listenerToUse) {

        this.listener = listenerToUse;
        // MAC_EVENT_NONE makes responses received before requestKsn fall through to default and be
        // ignored.
        this.state = MacEvent.MAC_EVENT_NONE;
    }

    /**
     * call this method to initiate BT connection. and once the card reader is connected
     * it will fetch the KSN information.
     */
    public void connectAndFetchKsn() {

        bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);
        // When pairing iteration fails this returns without any callback to the listener.
        if (!bluetoothHandler.iteratePairedDevice()){
            return;
        }
        if (!bluetoothHandler.isMiuraDeviceFound() ) {
            if (listener != null) {
                MIURAError error = new MIURAError();
                error.setErrorCode(10009);
                error.setErrorMessage("Card reader not paired.");
                listener.onError(error);
            }
            return;
        }

        // Registering at priority 100 and cancelling delivery in each onEvent keeps reader events
        // from reaching lower-priority subscribers.
        this.registerWithPriority(100);
        if ( !bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.connectToDevice();
        }
        else {
            requestKsn();
        }
    }

    /**
     * This method is used to stop or reset the service.
     *
     * @param closeBluetooth true or false.
     */
    public void stop( boolean closeBluetooth) {

        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();
        if (bluetoothHandler != null && closeBluetooth) {
            bluetoothHandler.closeBluetoothConnection();
        }
    }

    /*
     *  Internal method for class.  Send a command to read the KSN from the MIURA card reader.
     */
    private void requestKsn() {
        state = MacEvent.MAC_EVENT_GET_KSN;
        // Sent without a timer, so a reader that never answers leaves the service waiting
        // indefinitely.
        sendCommand(new GetKsnRequest(), false, 0);
    }

    /**
     * Invoked when the bluetooth connection with the card reader connects or disconnects.
     *
     * @param result Connection success or failure result.
     */
    @Override
    public void onEvent(DriverResult result) {

        EventBus.getDefault().cancelEventDelivery(result);

        if (result.getSuccess()) {
            if (listener != null) {
                listener.onCardReaderConnected();
                // requestKsn is skipped when listener is null, since the KSN result could not be
                // delivered.
                requestKsn();
            }
        } else {

            super.unregisterFromEventBus();
            TimerManager.cancelAllTimers();
            state = MacEvent.MAC_EVENT_COMPLETE;
            bluetoothHandler.closeBluetoothConnection();

            if (listener != null) {
                MIURAError error = new MIURAError();
                error.setErrorCode(result.getErrorCode());
                error.setErrorMessage(result.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Invoked by the bluetooth handler when the data is received from the card reader.
     * @param response The response data from Miura card reader.
     */
    @Override
    public void onEvent(MiuraResponse response) {
        Logger.log(logTag, "onEvent: ");
        EventBus.getDefault().cancelEventDelivery(response);
        // Responses flagged to be ignored are dropped before the state is checked, so they never
        // advance the flow.
        if (response.shouldIgnore()) {
            return;
        }
        switch (state) {
            case MAC_EVENT_GET_KSN: {
                ResponseData cardOutcome = response.getCardOutcome();
                if (cardOutcome != null) {
                    switch (cardOutcome.getStatus()) {
                        case EE: {
                            ArrayList<String> ksnTags = cardOutcome.getTagValues();
                            try {
                                // Tag values appear to be stored as a flat list where each tag is
                                // followed by its value, so the KSN is the element after this tag.
                                String mapping = "DFAE03";
                                if (ksnTags != null && ksnTags.contains(mapping)) {
                                    String ksn = ksnTags.get(ksnTags.indexOf(mapping) + 1);
                                    listener.onGetKSN(ksn);
                                }
                            } catch (RuntimeException e) {
                                // malformed KSN data is ignored
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // Any non-ignored response after the hard reset completes the service; the state is
            // not changed here, so later responses fire the callback again.
            case MAC_EVENT_HARD_RESET: {
                listener.onCompleteMacService();
                break;
            }
            default:
                break;
        }
    }

    /**
     * This method is used as a callback after the MAC is generated.
     * If the mac is successfully generated then the MAC files are streamed to the card reader,
     * otherwise "MAC Error" is shown on the card reader and the listener receives the error.
     * @param macConfig the path of the mac.cfg file
     * @param macSmacConfig the path of the mac.cfg.smac file
     * @param error an error object if any
     */
    public void onMacGenerated(String macConfig, String macSmacConfig, MIURAError error) {

        if (error == null) {
            state = MacEvent.MAC_EVENT_STREAM_FILES;
            pendingFiles.put("mac.cfg", macConfig);
            pendingFiles.put("mac.cfg.smac", macSmacConfig);
            // Both files are queued before writing starts; each completion removes one entry and
            // writes the next until the map is empty.
            writeNextFile();
        }
        else {
            state = MacEvent.MAC_EVENT_COMPLETE;
            TimerManager.cancelAllTimers();
            // Unregistered before the error text is sent, so the reader's reply to the display
            // command does not reach this service.
            unregisterFromEventBus();
            DisplayTextRequest macErrorRequest = new DisplayTextRequest(TextFormatter.formatLines("MAC Error"));
            sendCommand(macErrorRequest, false, 0);
            listener.onError(error);
        }
    }

    /**
     *  This method is intended to stream the next file from pending file list.
     */
    private void writeNextFile() {

        if (pendingFiles.size() > 0) {
            Iterator iterator = pendingFiles.keySet().iterator();
            if (iterator.hasNext()) {
                String fileName = (String) iterator.next();
                Logger.log(logTag, " Start writing file,  progress: " + fileName);
                fileWriter = new MIURAWriteFileService(fileName, bluetoothHandler, this);
                // mac.cfg is written from its path, while every other file, here mac.cfg.smac, is
                // read into a string and sent as text.
                if (fileName.compareToIgnoreCase("mac.cfg") == 0) {
                    fileWriter.writeFile(fileName, pendingFiles.get(fileName));
                }
                else {
                    // If the read fails, the listener receives error 10002 and writeString is
                    // still called with null.
                    fileWriter.writeString(fileName, readFileAsString(pendingFiles.get(fileName)));
                }
            }
        }
    }

    /**
     *  Reads the File content as a string.
     *
     * @param filePath the path of the file
     * @return File content as a string.
     */
    private String readFileAsString(String filePath) {

        try {
           File path = new File(filePath);
            // Sized from path.length() and filled with a single read, which can return fewer bytes
            // than requested, leaving trailing zero bytes.
            ByteBuffer bytes = ByteBuffer.allocate((int) path.length());
            FileInputStream in = new FileInputStream(path);
            in.read(bytes.array());
            in.close();
            // Decoded with the platform default charset.
            return new String(bytes.array());
        } catch (IOException e) {
            e.printStackTrace();
            MIURAError error = new MIURAError();
            error.setErrorCode(10002);
            error.setErrorMessage("File not found to read");
            listener.onError(error);
        }
        return null;
    }

    /**
     *  This is a delegate method for TimerManager.TimeoutListener
     */
    @Override
    public void onTimerComplete() {
    }

    /**
     *  Once all the file streaming is complete reset the device.
     */
    private void resetDevice(){

        HardResetRequest hardReset = new HardResetRequest(false);
        if (bluetoothHandler != null && bluetoothHandler.isMuiraDeviceConnected()){
            Logger.log(logTag, "!!!RESET DEVICE!!!");
            state = MacEvent.MAC_EVENT_HARD_RESET;
            bluetoothHandler.sendCommand(hardReset.toBytes());
        }
        else {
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
    }

    /*
    * Sends a command to the Miura device.  Will also add a command timeout if the argument is set to true.
    */
    private void sendCommand(BaseRequest command, boolean addTimer, int timerDuration){
        // This local handler hides the field, so commands go through the handler returned by
        // getBluetoothHandler even when the field is null.
        BluetoothHandler bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);
        bluetoothHandler.sendCommand(command.toBytes());
        if (addTimer){
            Logger.log(logTag, "Add timer - send command");
            if( timerDuration == 0 ){
                TimerManager.startDefaultTimer();
            }
            else {
                TimerManager.startTimer(timerDuration);
            }
        }
    }

    /**
     * Invoked when write file operation is completed successfully with the filename.
     * If there are no pending files to stream then it will reset the device.
     * @param fileName The file name that is completed successfully.
     */
    @Override
    public void onCompleteWriteFile(String fileName) {
        if (pendingFiles != null){
            pendingFiles.remove(fileName);
            fileWriter.reset();
            fileWriter = null;
        }
        // Not inside the null check, but pendingFiles is initialised when declared and never set
        // to null.
        if (pendingFiles.size() == 0){
            resetDevice();
        } else{
            writeNextFile();
        }

    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void onErrorWriteFile(MIURAError error) {
        state = MacEvent.MAC_EVENT_COMPLETE;
        TimerManager.cancelAllTimers();
        unregisterFromEventBus();
        pendingFiles.clear();
        if (fileWriter != null) {
            fileWriter.reset();
            fileWriter = null;
        }
        if (listener != null) {
            listener.onError(error);
        }
    }
}
