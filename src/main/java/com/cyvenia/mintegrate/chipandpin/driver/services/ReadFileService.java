/*
 * Reads one file from a Miura reader over Bluetooth in 128-byte chunks, driven by responses on the
 * EventBus. startReading selects the file, and a SIX_F reply starts ReadBinary requests at offset
 * 0. Each reply's data is appended and advances the offset until a reply shorter than a full
 * packet ends the file. The gathered text goes to onCompleteReadFile, and failures go to
 * onErrorReadFile; the service leaves the bus before either callback. The state is a static field
 * shared by all instances.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.MiuraCommandRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadBinaryRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SelectFileRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;

import de.greenrobot.event.EventBus;

/**
 * Class to handle read operations for Miura device files. When creating an instance, supply the filename to read and call start read and
 * events will get propagated back when needed.
 */
public class ReadFileService extends BaseEventService {

    /**
     * Bytes requested per ReadBinary and the size that decides whether more data follows.
     */
    private final int PACKET_SIZE = 128;
    private BluetoothHandler bluetoothHandler;
    private StringBuffer fileContents;
    /**
     * Byte position of the next read, set to 0 after a successful select.
     */
    private int offset;
    private String fileName;
    private ReadFileListener listener;
    private final String TAG = ReadFileService.class.getSimpleName();
    /**
     * Static, so every ReadFileService instance shares one read state.
     */
    private static ReadFileState state;

    private enum ReadFileState {

        MIURAReadFileServiceStateInitial,
        MIURAReadFileServiceStateSelectFile,
        MIURAReadFileServiceStateReadFile,
        ;

        public static ReadFileState[] copyValues() {
            return values().clone();
        }

        public static ReadFileState fromName(java.lang.String name) {
            return Enum.valueOf(ReadFileState.class, name);
        }

    }

    public interface ReadFileListener {

        void onCompleteReadFile(StringBuffer data);

        void onErrorReadFile(MIURAError error);
    }

    /**
     * This method is responsible to start the reading process by sending first a select file request.
     *
     * @param filename         The name of the file to read.
     * @param device           The bluetooth handler to be used to communicate with the Miura device.
     * @param readFileListener The read file packet listener.
     */
    public void startReading(final String filename, BluetoothHandler device, ReadFileListener readFileListener) {
        bluetoothHandler = device;
        // A new buffer per call, so a reused instance does not mix in contents from an earlier
        // read.
        fileContents = new StringBuffer();
        fileName = filename;
        listener = readFileListener;
        state = ReadFileState.MIURAReadFileServiceStateInitial;
        // Priority 101 puts this ahead of the key injection service at 100, so this service
        // consumes responses while a read is active.
        registerWithPriority(101);
        selectFile(this.fileName);
    }

    @Override
    public void onEvent(ParsedResponse event) {
        LogUtils.log(TAG, "onEvent: ");
        // Cancels delivery so lower-priority subscribers do not also handle this response.
        EventBus.getDefault().cancelEventDelivery(event);
        LogUtils.log(TAG, "state: " + state);
        // Only solicited replies advance the read.
        if (!event.isSolicited()) {
            LogUtils.log(TAG, "Unsolicited.. Returning");
            return;
        }

        switch (state) {

            case MIURAReadFileServiceStateInitial:

                // A reply while in the initial state triggers a fresh select.
                selectFile(fileName);
                break;

            case MIURAReadFileServiceStateReadFile: {
                if (event.isErrorResponse()) {
                    // An error reply fails with 1006 only before any data has arrived; after that,
                    // its data buffer is appended like any other reply.
                    if (fileContents.length() == 0) {
                        LogUtils.log(TAG, "Invalid data returned!!");
                        MIURAError error = new MIURAError();
                        error.setErrorCode(1006);
                        error.setErrorMessage("Invalid response packet.");
                        unregisterFromEventBus();
                        listener.onErrorReadFile(error);
                        return;
                    }
                }
                fileContents.append(event.getDataBuffer());
                // Divides by two to turn the reply's character count into bytes; for example, 256
                // characters advance the offset by 128.
                offset += event.getDataBuffer().length() / 2;

                // This compares the reply's byte count with PACKET_SIZE, so a full 128-byte packet
                // (256 characters) asks for more, while any reply under 128 bytes
                // ends the file.
                if (event.getDataBuffer().length() / 2 < PACKET_SIZE) {
                    // Returns to the initial state and leaves the bus before the callback, so the
                    // listener can start another read on a new instance.
                    state = ReadFileState.MIURAReadFileServiceStateInitial;
                    unregisterFromEventBus();
                    listener.onCompleteReadFile(fileContents);
                } else {
                    sendReadPacket();
                }
                break;
            }

            case MIURAReadFileServiceStateSelectFile: {

                ResponseData responseData = event.getCardOutcome();
                if (responseData != null) {
                    // Only a SIX_F reply starts reading; any other reply leaves the state at
                    // SelectFile and sends nothing.
                    if (responseData.getResponseCode() == ResponseData.ResponseCode.SIX_F) {
                        offset = 0;
                        state = ReadFileState.MIURAReadFileServiceStateReadFile;
                        sendReadPacket();
                    }
                }
            }

        }
    }

    private void sendReadPacket() {

        ReadBinaryRequest readBinary = new ReadBinaryRequest();
        // If buildReadBinary rejects the offset and size, the read fails with 1006 instead of
        // sending.
        if (readBinary.buildReadBinary(offset, PACKET_SIZE)) {
            sendCommand(readBinary);
        } else {
            LogUtils.log(TAG, "--->> Read file . Read packet failed<<-----");
            LogUtils.log(TAG, "--->> offset: <<-----: " + offset);
            //Return error since the required read parameters are invalid data.
            MIURAError error = new MIURAError();
            error.setErrorCode(1006);
            error.setErrorMessage("Invalid response packet.");
            unregisterFromEventBus();
            listener.onErrorReadFile(error);
        }
    }

    private void selectFile(String filename) {
        // The state is set before sending, so the reply is handled as the select answer.
        state = ReadFileState.MIURAReadFileServiceStateSelectFile;
        sendCommand(new SelectFileRequest(SelectFileRequest.SelectFilePacketMode.MIURASelectFilePacketModeAppend, filename));
    }

    private void sendStatusRequest() {
        sendCommand(new ResetRequest());
    }

    private void sendCommand(MiuraCommandRequest command) {
        // Without a connection the read fails with 1007 and leaves the bus.
        if (bluetoothHandler != null && bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.sendCommand(command.toBytes());
        } else {
            MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            unregisterFromEventBus();
            listener.onErrorReadFile(error);
        }
    }


    public void stopReading() {
        // Only leaves the bus; the buffer, offset and shared state are left unchanged.
        unregisterFromEventBus();
    }
}
