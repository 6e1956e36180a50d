/*
 * Installs a set of local files onto a card reader one at a time, then resets the reader so it
 * applies them. startInstall copies the name-to-path map and sums the file sizes; beginInstall
 * shows a status message, and writeNextFile hands one remaining entry to a MIURAWriteFileService
 * on a new thread. Each completed write removes that entry and starts the next, until an empty map
 * triggers resetDevice; the reader's reply then arrives in onEvent, which reports completion.
 * Progress is reported as a fraction of the summed byte count, and write errors go to the listener
 * before cleanup.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetTransactionModeRequest;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class MIURAInstallConfigureFilesService extends BaseTransactionService implements TimerManager.TimerListener, MIURAWriteFileService.WriteFileListener {

    final private String logTag = MIURAInstallConfigureFilesService.class.getSimpleName();
    /**
     * Keys are file names on the reader and values are local paths; entries are removed as each
     * write completes, so the map holds only what is still pending.
     */
    private HashMap<String, String> filesToWrite;

    private MIURAInstallConfigureFilesListener listener;
    private MIURAWriteFileService fileWriter;

    /**
     * Fraction of totalBytes already written by finished files; onProgress adds the current file's
     * share on top of it.
     */
    private float progress;
    /**
     * Sum of the sizes of files that existed when startInstall ran; it is only ever added to
     * within an instance.
     */
    private int totalBytes;

    private enum ConfigFilesState {
        /*! The state when the streaming service is started.*/
        MIURAInstallConfigFileServiceStateInitial,
        /*! The state after the reset command has been sent to the reader.*/
        MIURAInstallConfigFilesServiceStateHardReset,
        ;

        /**
         * The clone gives callers an array they can change without affecting the enum.
         */
        public static ConfigFilesState[] copyValues() {
            return values().clone();
        }

        /**
         * Throws IllegalArgumentException for a name that is not one of the constants.
         */
        public static ConfigFilesState fromName(String name) {
            return Enum.valueOf(ConfigFilesState.class, name);
        }
    }

    /**
     * Static, so all instances share one state; onEvent acts only when it holds the hard-reset
     * state.
     */
    private static ConfigFilesState state;

    public MIURAInstallConfigureFilesService(final MIURAInstallConfigureFilesListener listener, final Connector connector) {
        super(connector);
        this.listener = listener;
    }

    /**
     * Uses the shared reader connection.
     */
    public MIURAInstallConfigureFilesService(final MIURAInstallConfigureFilesListener listener) {
        this(listener, ReaderController.getInstance().getConnector());
    }

    @Override
    public void onTimerComplete() {

    }

    /**
     * The name is removed before the next file is chosen, so writeNextFile and onProgress both see
     * the file actually in flight as the first remaining key.
     */
    @Override
    public void onCompleteWriteFile(String fileName) {
        DriverLog.logDebug(logTag, "Finished writing: " + fileName);

        if (filesToWrite != null) {
            filesToWrite.remove(fileName);
            // The finished writer is reset and dropped so writeFile can create a fresh one for the
            // next file.
            fileWriter.reset();
            fileWriter = null;

                if (filesToWrite.size() == 0) {
                    resetDevice();
                } else {
                    writeNextFile();
                }
        }
    }

    /**
     * The current file is taken as the first key of the map, the same key writeNextFile picked,
     * since entries leave only on completion. With totalBytes 1000, 600 bytes already done
     * (progress 0.6) and a 400-byte file at 0.5, the listener gets 0.6 + 0.5 × 400 / 1000 = 0.8.
     */
    @Override
    public void onProgress(final float percentage) {
        int percBytes = 0;
        String fileName;
        String filePath;
        File file;

        Iterator<String> iterator = filesToWrite.keySet().iterator();
        if (iterator.hasNext()) {
            fileName = iterator.next();
            filePath = filesToWrite.get(fileName);
            file = new File(filePath);
            // A path that no longer exists leaves fileBytes at 0, so that file adds nothing to
            // progress.
            if (file.exists()) {
                percBytes = (int) file.length();
            }
        }

        final int fileBytes = percBytes;
        ThreadUtil.runOnMain(new ThreadUtil.Task() {
            @Override
            public void execute() {
                float partialProgress = progress + (percentage * fileBytes / totalBytes);
                if (partialProgress > 1) {
                    partialProgress = 1;
                }
                listener.onProgress(partialProgress);
            }
        });

        // Only a full 1.0 commits the file's share, so repeated partial callbacks never accumulate
        // into progress.
        if (percentage == 1) {
            progress += ((float) fileBytes) / totalBytes;
        }
    }

    @Override
    public void onErrorWriteFile(final MIURAError error) {
        if (listener != null) {
            ThreadUtil.runOnMain(new ThreadUtil.Task() {
                @Override
                public void execute() {
                    listener.onError(error);
                }
            });
        }
        // The listener is told on the main thread, then cancel2 resets the writer, empties the
        // queue and stops the transaction.
        cancel2();
    }

    public interface MIURAInstallConfigureFilesListener extends BaseDriverListener {
        public void onProgress(float progress);
        public void onComplete();
    }

    /**
     * Resets the active writer without dropping the reference, empties the pending files and stops
     * the transaction; cancel and stop both delegate here.
     */
    public void cancel2() {
        if (fileWriter != null) {
            fileWriter.reset();
        }
        if (filesToWrite != null && filesToWrite.size() > 0) {
            filesToWrite.clear();
        }

        stopTransaction();
    }

    public void cancel() {
        cancel2();
    }

    /**
     * The reader connection is shared and stays open, as with cancel2().
     */
    public void stop(boolean closeBluetooth) {
        cancel2();
    }

    public void installFiles(HashMap<String, String> files) {
        startInstall(files);
    }

    /**
     * A null map is ignored without starting the timeout. The map is copied, so removing finished
     * entries leaves the caller's map untouched.
     */
    public void startInstall(HashMap<String, String> files) {
        if (files == null) {
            return;
        }

        startTimeout(DEFAULT_PRIORITY);
        filesToWrite = new HashMap<String, String>(files);

        Iterator<String> iterator = filesToWrite.keySet().iterator();

        DriverLog.logDebug(logTag, "Initiate Streaming:");

        String fileName;
        String filePath;
        File file;

        while (iterator.hasNext()) {
            fileName = iterator.next();
            filePath = filesToWrite.get(fileName);

            file = new File(filePath);
            // Missing files are left out of totalBytes but stay in the map and are still passed to
            // the writer.
            if (file.exists()) {
                totalBytes += (int) file.length();
                DriverLog.logDebug(logTag, "Files: " + fileName);
            }
        }

        beginInstall();
    }

    /**
     * Events are consumed so they go no further along the bus. Only after resetDevice sets the
     * hard-reset state does a reply finish the install: the transaction stops, the thread sleeps
     * 1.5 seconds, and onComplete runs on the delivering thread. An exception during the sleep
     * skips onComplete.
     */
    @Override
    public void onEvent(CardResponse e) {
        DriverLog.logDebug(logTag, "onEvent");

        //Cancel the event sent by the reader
        EventBus.getDefault().cancelEventDelivery(e);

        if (state == ConfigFilesState.MIURAInstallConfigFilesServiceStateHardReset) {
            stopTransaction();
            try {
                Thread.sleep(1500);
                listener.onComplete();
            } catch (Exception e2) {

            }
        }
    }

    private void beginInstall() {
        // Starting in the initial state means onEvent ignores reader replies until the reset has
        // been sent.
        state = ConfigFilesState.MIURAInstallConfigFileServiceStateInitial;
        showStatus("Installing-Updates");
        writeNextFile();
    }

    /**
     * HashMap iteration order, not the caller's order, decides which file goes next. The else
     * branch runs only when startInstall received an empty map, since onCompleteWriteFile resets
     * the device instead of calling here with nothing left.
     */
    private void writeNextFile() {

        if (filesToWrite.size() > 0) {
            Iterator<String> iterator = filesToWrite.keySet().iterator();
            if (iterator.hasNext()) {
                final String fileName = iterator.next();
                ThreadUtil.runInNewThread(new Runnable() {
                    @Override
                    public void run() {
                        writeFile(fileName);
                    }
                });
            }
        } else {
            stopTransaction();
            DriverLog.logDebug(logTag, "File writing complete");
            ThreadUtil.runOnMain(new ThreadUtil.Task() {
                @Override
                public void execute() {
                    listener.onComplete();
                }
            });
        }
    }

    private void writeFile(String fileName) {
        DriverLog.logVerbose("[startWriteFileService]: Writing file: " + fileName);
        // Each file gets its own writer with this service as listener, so completion, progress and
        // errors come back to the methods above.
        fileWriter = new MIURAWriteFileService(this, connector);
        fileWriter.startWriteFile(fileName, filesToWrite.get(fileName));
    }

    private void showStatus(String msg) {
        SetDataRequest request = new SetDataRequest(TextFormatter.formatLines(msg));
        connector.sendCommand(request.toBytes());
    }

    private void resetDevice() {
        // Sends the reset and moves to the hard-reset state so onEvent will finish the install.
        // Without a connection the state is left unchanged and the listener gets error 1007 on the
        // main thread.
        SetTransactionModeRequest request = new SetTransactionModeRequest(false);
        if (connector.isConnected()) {
            DriverLog.logWarning("!!!RESET DEVICE!!!");
            state = ConfigFilesState.MIURAInstallConfigFilesServiceStateHardReset;
            connector.sendCommand(request.toBytes());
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
}
