package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.DisplayTextRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.HardResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.MiuraResponse;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.utils.Logger;
import com.cyvenia.mintegrate.chipandpin.driver.utils.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This service begins the process of streaming configuration files to the Miura card reader.
 */
public class MIURAInstallConfigureFilesService extends BaseEventService implements TimerManager.TimeoutListener, MIURAWriteFileService.WriteFileListener {

    private final String logTag = MIURAInstallConfigureFilesService.class.getSimpleName();

    private MIURAInstallConfigureFilesListener listener;
    private BluetoothHandler bluetoothHandler;

    /**
     * Maps file name on the reader to the local path; entries are removed as each write completes,
     * so an empty map means every file is written.
     */
    private HashMap<String, String> pendingFiles;
    /**
     * Fraction of total progress already covered by fully written files; the current file's share
     * is added on top of it.
     */
    private float progressBase;
    /**
     * Sum of the lengths of the local files that existed when installFiles ran; the progress
     * fraction is calculated against this total.
     */
    private int totalBytes;

    /**
     * The state is static, so every instance of this service shares it; a response arriving for
     * any instance after some instance sent a hard reset is treated as the reset reply.
     */
    private static ConfigureState state;
    private enum ConfigureState {
        MIURAInstallConfigFileServiceStateInitial,
        MIURAInstallConfigFilesServiceStateHardReset
    }

    private MIURAWriteFileService fileWriter;

    /**
     *  A listener interface
     *
     *  @see BaseDriverListener
     */
    public interface MIURAInstallConfigureFilesListener extends BaseDriverListener {
        /**
         * Called to track progress.
         * @param progress Float value from 0 to 1
         */
        public void onProgress(float progress);

        /**
         * Called once the streaming of configuration files is completed successfully.
         */
        public void onComplete();
    }

    /**
     * Constructor
     * @param listener The listener to use for callbacks.
     * @see MIURAInstallConfigureFilesListener
     */
    public MIURAInstallConfigureFilesService(MIURAInstallConfigureFilesListener listener) {
        this.listener = listener;
    }


    /**
     * Delegate method called when a file has completed writing.
     * @param fileName The completed file name
     */
    @Override
    public void onCompleteWriteFile(String fileName) {
        Logger.log(logTag, "Finished writing: " + fileName);
        // pendingFiles is only null if installFiles never got past its early returns, so a
        // completion event is ignored in that case.
        if (pendingFiles != null){
            pendingFiles.remove(fileName);
            fileWriter.reset();
            fileWriter = null;
            // The hard reset is sent only after the last file; its response is what triggers
            // onComplete in onEvent(MiuraResponse).
            if (pendingFiles.size() == 0){
                resetDevice();
            } else {
                writeNextFile();
            }
        }
    }

    /**
     * Delegate method called when progress changes for a write file operation.
     * @param progress File write progress values 0 - 1.0.
     */
    @Override
    public void onProgress(float progress) {
        int size = 0;
        // The file measured is the first key of the HashMap, which is also the one writeNextFile
        // picks, because the map is not modified between the two calls.
        Iterator iterator = pendingFiles.keySet().iterator();
        if (iterator.hasNext()) {
            String s = (String) iterator.next();
            String fileName = pendingFiles.get(s);
            File file = new File(fileName);
            if (file.exists()){
                size = (int) file.length();
            }
        }
        final int finalSize = size;
        ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
            @Override
            public void onComplete() {
                // Example: progressBase 0.25, file of 300 bytes at progress 0.5, totalBytes 1200
                // gives 0.25 + 150/1200 = 0.375.
                float progressValue = progressBase + ((finalSize * progress) / totalBytes);
                // Clamped because missing files still count against totalBytes, and progress can
                // overshoot when files change size.
                if (progressValue > 1.0){
                    progressValue = 1.0f;
                }
                listener.onProgress(progressValue);
            }
        });
        // The base is advanced here, once per file, when progress reaches exactly 1.0; if a writer
        // never reports 1.0, later progress values stay low.
        if (progress == 1.0){
            // The worker updates progressBase before the posted task reads it, so a task posted
            // for the last report may already include the file's own share twice; the clamp above
            // caps the result.
            progressBase += ((size * progress )/ totalBytes);
        }
    }

    /**
     * Delegate method called when a command timer completes; unused here.
     */
    @Override
    public void onTimerComplete() {

    }

    /**
     * Delegate method called when writing a file fails.
     * @see MIURAError
     * @param error Error information
     */
    @Override
    public void onErrorWriteFile(final MIURAError error) {
        if (listener != null){
            ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                @Override
                public void onComplete() {
                    listener.onError(error);
                }
            });
        }
        // Called without closing Bluetooth, so the connection stays open for a retry.
        stop(false);
    }

    /**
     * Method to cancel a current install of configuration files and/or reset everything to an initial state.
     * The MIURAInstallConfigureFilesService object is not reusable.  After stop() is called, it should be discarded.
     *
     * @param closeBluetooth true if the bt connection should be closed as well
     */
    public void stop(boolean closeBluetooth){
        if (closeBluetooth && bluetoothHandler != null){
            bluetoothHandler.closeBluetoothConnection();
        }
        if (fileWriter != null){
            fileWriter.reset();
        }
        if (pendingFiles != null && pendingFiles.size() > 0 ){
            pendingFiles.clear();
        }
        unregisterFromEventBus();
    }
    /**
     *  Begin streaming a list of config file names and file paths.
     *
     * @param allFileDirectoryMappings a list of filenames to stream paired with their file paths.
     */
    public void installFiles(HashMap<String, String> allFileDirectoryMappings) {
        // A null map returns with no callback, so the listener never hears about it.
        if (allFileDirectoryMappings == null){
            return;
        }
        // Obtained with this listener, so connection problems may be reported to it directly by
        // the handler.
        bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);
        if (!bluetoothHandler.isMiuraDeviceFound()) {
            ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                @Override
                public void onComplete() {
                    MIURAError error = new MIURAError();
                    error.setErrorCode(10009);
                    error.setErrorMessage("Card reader not paired.");
                    listener.onError(error);
                }
            });
            return;
        }
        // Priority 100, together with cancelEventDelivery in the handlers, lets this service
        // consume reader events before lower-priority subscribers.
        this.registerWithPriority(100);
        // The caller's map is copied, so removing finished files leaves it unchanged.
        pendingFiles = new HashMap<String, String>(allFileDirectoryMappings);
        Iterator iterator = pendingFiles.keySet().iterator();
        Logger.log(logTag, "Initiate Streaming:");
        while (iterator.hasNext()) {
            String fileName = (String) iterator.next();
            String fileDirectory = pendingFiles.get(fileName);
            File file = new File(fileDirectory);
            // Missing files are skipped when counting bytes but stay queued; writing them is left
            // to MIURAWriteFileService.
            if (file.exists()) {
                totalBytes += (int)file.length();
                Logger.log(logTag, "Files: " + fileName);
            }
        }
        // When not yet connected, installation starts from onEvent(DriverResult) once the
        // connection result arrives.
        if( !bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.connectToDevice();
        }
        else {
            beginInstall();
        }
    }

    /**
     * Event method to receive bt connection state.
     *
     * @param result A connection success or failure result.
     */
    @Override
    public void onEvent(DriverResult result) {
        // Cancelling delivery stops lower-priority subscribers from receiving the same connection
        // result.
        EventBus.getDefault().cancelEventDelivery(result);

        if (result.getSuccess()) {
            listener.onCardReaderConnected();
            beginInstall();
        } else {
            unregisterFromEventBus();
            if (fileWriter != null)
                fileWriter.reset();
            bluetoothHandler.closeBluetoothConnection();
            MIURAError error = new MIURAError();
            error.setErrorCode(result.getErrorCode());
            error.setErrorMessage(result.getMessage());
            listener.onError(error);
        }
    }

    /**
     *  Delegate method to receive Miura card reader responses.
     *
     * @param response a inbound response from the card reader
     */
    @Override
    public void onEvent(MiuraResponse response) {

        Logger.log(logTag, "onEvent");

        EventBus.getDefault().cancelEventDelivery(response);
        // Any response received in the hard-reset state counts as completion, whatever its
        // content.
        if (state == ConfigureState.MIURAInstallConfigFilesServiceStateHardReset){
            unregisterFromEventBus();
            ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                @Override
                public void onComplete() {
                    listener.onComplete();
                }
            });
        }
    }

    /**
     * Begin streaming files.
     */
    private void beginInstall() {
        state = ConfigureState.MIURAInstallConfigFileServiceStateInitial;
        sendStatus("Installing-Updates");
        // With an empty map, writeNextFile reports completion immediately and no hard reset is
        // sent.
        writeNextFile();
    }

    /**
     * Begin streaming the next file in the queue.
     */
    private void writeNextFile() {
        if (pendingFiles.size() > 0 ){
            Iterator iterator = pendingFiles.keySet().iterator();
            if (iterator.hasNext()) {
                final String fileName = (String) iterator.next();
                // The write runs in the background, so writeFile touches fileWriter and
                // pendingFiles off the main thread.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        writeFile(fileName);
                    }
                });
            }
        }
        else {
            // Reached only when installFiles was given an empty map; once files exist, completion
            // goes through resetDevice.
            unregisterFromEventBus();
            Logger.log(logTag, "File writing complete");
            ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
                @Override
                public void onComplete() {
                    listener.onComplete();
                }
            });
        }
    }

    /**
     *  Write an individual file.
     *
     * @param fileName the name of the individual file.
     */
    private void writeFile(String fileName){
        fileWriter = new MIURAWriteFileService(fileName,bluetoothHandler, this);
        Logger.log(logTag, "Writing file: " + fileName);
        fileWriter.writeFile(fileName, pendingFiles.get(fileName));
    }

    /**
     * Send a text status update to the card reader.
     *
     * @param status the status text
     */
    private void sendStatus(String status){

        DisplayTextRequest statusRequest = new DisplayTextRequest(TextFormatter.formatLines(status));
        bluetoothHandler.sendCommand(statusRequest.toBytes());
    }

    /**
     * Reset the card reader.
     */
    private void resetDevice(){
        HardResetRequest hardReset = new HardResetRequest(false);
        // If the link dropped during the writes, error 1007 is reported and onComplete is never
        // called.
        if (bluetoothHandler != null && bluetoothHandler.isMuiraDeviceConnected()){
            Logger.log(logTag, "!!!RESET DEVICE!!!");
            state = ConfigureState.MIURAInstallConfigFilesServiceStateHardReset;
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
}
