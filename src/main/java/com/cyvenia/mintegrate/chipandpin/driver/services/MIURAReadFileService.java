package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.SelectFileRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadBinaryRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.KernelResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;

import de.greenrobot.event.EventBus;

/**
 * Read file from the miura.
 * Stop when the returned data is shorter than 128 bytes, which is taken as the last file content chunk.
 */

public class MIURAReadFileService extends BaseTransactionService {

    private final String TAG = MIURAReadFileService.class.getSimpleName();
    private String fileName;
    private StringBuffer buffer;
    private int offset;
    private final int chunkSize = 128;
    private ReadFileListener listener;

    /**
     * Interface that should be implemented by the caller.
     */
    public interface ReadFileListener {
        /**
         * Called when a read command has completed.
         * @param text Holds the file content
         */
        void onCompleteReadFile(StringBuffer text);

        /**
         * Called when an error occurs while reading the file
         * @param e Holds the error information
         */
        void onErrorReadFile(MIURAError e);
    }

    /**
     * Static, so every instance shares one state; two concurrent reads would overwrite each
     * other's progress.
     */
    private static ReadFileServiceState state;

    private enum ReadFileServiceState {
        MIURAReadFileServiceStateInitial,
        MIURAReadFileServiceStateSelectFile,
        MIURAReadFileServiceStateReadFile
    }

    public MIURAReadFileService(Connector connector) {
        super(connector);
    }

    /**
     * Starts reading the given file.
     *
     * @param name          Holds the file name on the device
     * @param readFileListener Currently running instance of ReadFileListener
     */
    public void startReadFile(String name, ReadFileListener readFileListener) {
        // A fresh buffer per call keeps content from an earlier read out of the result.
        buffer = new StringBuffer();
        this.fileName = name;
        this.listener = readFileListener;
        state = ReadFileServiceState.MIURAReadFileServiceStateInitial;
        // Registered above the default priority so this service receives card responses first and
        // cancels them below.
        super.registerEvents(FILE_TRANSFER_PRIORITY);
        selectFile(fileName);
    }

    @Override
    public void onEvent(CardResponse response) {
        DriverLog.logDebug(TAG, "onEvent: ");
        // Cancelled before the solicited check, so even ignored unsolicited responses never reach
        // lower-priority subscribers.
        EventBus.getDefault().cancelEventDelivery(response);

        DriverLog.logDebug(TAG, "state: " + state);

        if (!response.isSolicited()) {
            DriverLog.logDebug(TAG, "Unsolicited.. Returning");
            return;
        }

        switch (state) {
            case MIURAReadFileServiceStateInitial: {
                selectFile(fileName);
                break;
            }
            case MIURAReadFileServiceStateSelectFile: {
                TagValueList tagList = response.getTagValueList();
                if (tagList != null) {
                    // we had a successfully select file command.
                    if (tagList.getTemplateType() == TagValueList.TemplateType.SIX_F) {
                        offset = 0;
                        state = ReadFileServiceState.MIURAReadFileServiceStateReadFile;
                        readChunk();
                    }
                }

                break;
            }
            case MIURAReadFileServiceStateReadFile: {
                //an error before any data has been read fails the read
                if (response.isError() && buffer.length() == 0) {
                    DriverLog.logDebug(TAG, "Invalid data returned!!");
                    MIURAError error = new MIURAError();
                    error.setErrorCode(1006);
                    error.setErrorMessage("Invalid response packet.");
                    unregisterEvents();
                    listener.onErrorReadFile(error);
                } else {
                    // Data is hex text, two characters per byte.
                    buffer.append(response.getData());

                    // Offset advances in bytes: a full 256-character chunk moves it by chunkSize.
                    offset = offset + response.getData().length() / 2;

                    // Stop reading when the reply holds fewer than chunkSize bytes, taken as the EOF
                    if (response.getData().length() / 2 < chunkSize) {

                        // State returns to initial and events are unregistered before the listener
                        // runs, so the listener may start another read.
                        state = ReadFileServiceState.MIURAReadFileServiceStateInitial;
                        unregisterEvents();
                        listener.onCompleteReadFile(buffer);

                    } else {
                        // continue reading the file
                        readChunk();
                    }
                }

                break;
            }
        }
    }

    private void readChunk() {
        ReadBinaryRequest command = new ReadBinaryRequest();
        // When the request cannot be built the read stops here with the same 1006 error as a bad
        // response.
        boolean packetCreated = command.readBinary(offset, chunkSize);
        if (packetCreated) {
            sendPacket(command);
        } else {
            DriverLog.logDebug(TAG, "--->> Read file . Read packet failed<<-----");
            DriverLog.logDebug(TAG, "--->> offset: <<-----: " + offset);
            MIURAError error = new MIURAError();
            error.setErrorCode(1006);
            error.setErrorMessage("Invalid response packet.");
            unregisterEvents();
            listener.onErrorReadFile(error);
        }
    }

    private void selectFile(String fileName) {
        state = ReadFileServiceState.MIURAReadFileServiceStateSelectFile;
        SelectFileRequest selectFileRequest = new SelectFileRequest(SelectFileRequest.SelectFilePacketMode
                .MIURASelectFilePacketModeAppend, fileName);
        sendPacket(selectFileRequest);
    }

    private void resetKernel() {
        KernelResetRequest cmd = new KernelResetRequest();
        sendPacket(cmd);
    }

    /**
     * Every send path reports 1007 through the listener when the link is down, so listener must be
     * set first.
     */
    private void sendPacket(ApduRequest command) {
        if (connector != null && connector.isConnected()) {
            connector.sendCommand(command.toBytes());
        } else {
            MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            unregisterEvents();
            listener.onErrorReadFile(error);
        }
    }

    public void stop() {
        unregisterEvents();
    }

    public void readFile(String name, ReadFileListener readFileListener) {
        startReadFile(name, readFileListener);
    }

    public void cancel() {
        stop();
    }

}
