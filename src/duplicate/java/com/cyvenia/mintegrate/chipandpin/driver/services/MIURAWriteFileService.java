/*
 * Writes a file or a hex string to the card reader in chunks, paced by replies on the event bus.
 * writeFile loads the file into a ByteBuffer, and writeString keeps the text. Both then register,
 * send a truncate-mode SelectFileRequest and wait. onEvent moves from the select-file step to the
 * write step on a SIX_F reply; after that, each successful reply sends the next chunk as an
 * AmountRequest followed by its data. fileMode picks the byte path or the string path, and
 * bytesWritten tracks the offset. reset() clears both and unregisters when the write ends or
 * fails.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.AmountRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.MiuraCommandRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SelectFileRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.ResponseData;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MIURAWriteFileService extends BaseEventService {

    private WriteFileListener listener;
    private BluetoothHandler bluetoothHandler;
    /**
     * Offset of the next chunk. It grows by a whole chunkSize even after the last, shorter chunk,
     * so it passes the data length and the next reply completes the write.
     */
    private int bytesWritten;
    /**
     * This field is static, so all instances share it; reset() leaves it unchanged.
     */
    private static WriteFileState state;
    private final int chunkSize = 262144; // 256 KiB per chunk
    private String fileName;
    /**
     * In string mode this holds the text being written; writeFile sets it to empty.
     */
    private StringBuffer dataBuffer;
    private ByteBuffer fileBuffer;
    /**
     * Selects the file path in onEvent. reset() clears it; writeString does not set it, so string
     * mode depends on the default false or an earlier reset.
     */
    private boolean fileMode;
    private final String tag = MIURAWriteFileService.class.getSimpleName();

    public MIURAWriteFileService(String name, BluetoothHandler bluetoothHandler, WriteFileListener listener) {
        this.listener = listener;
        this.bluetoothHandler = bluetoothHandler;
    }

    /**
     * A failed read has already reported error 10002, so nothing is registered or sent.
     */
    public void writeFile(String fileName, String filePath) {
        fileMode = true;
        dataBuffer = new StringBuffer();
        this.fileName = fileName;
        if (readFile(filePath) == null) {
            return;
        }
        registerWithPriority(101);
        setState(WriteFileState.MIURAWriteFileServiceStateSelectFile);
        sendSelectFile();
    }

    private ByteBuffer readFile(String path) {
        try {
            File encryptedFile = new File(path);
            // The buffer is sized to the file length cast to int and starts at position 0; each
            // later get() advances it by one chunk.
            fileBuffer = ByteBuffer.allocate((int) encryptedFile.length());
            FileInputStream inputStream = new FileInputStream(encryptedFile);
            inputStream.read(fileBuffer.array());
            inputStream.close();
            return fileBuffer;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the listener is notified, and writeFile stops before it registers or
            // sends select-file.
            reset();
            MIURAError error = new MIURAError();
            error.setErrorCode(10002);
            error.setErrorMessage("File not found to read");
            listener.onErrorWriteFile(error);
        }

        return null;
    }

    /**
     * Each chunk of this text is converted with HexUtil.hexStringToBytes before sending, so chunk
     * lengths count characters of the string.
     */
    public void writeString(String fileName, String data) {
        dataBuffer = new StringBuffer();
        dataBuffer.append(data);
        this.fileName = fileName;
        registerWithPriority(101);
        setState(WriteFileState.MIURAWriteFileServiceStateSelectFile);
        sendSelectFile();
    }

    public interface WriteFileListener {
        void onProgress(float percentComplete);
        void onCompleteWriteFile(String fileNameWritten);
        void onErrorWriteFile(MIURAError error);
    }

    /**
     * Delivery is cancelled first, so subscribers below priority 101 do not see the reply, even
     * when it is then ignored as unsolicited.
     */
    @Override
    public void onEvent(ParsedResponse response) {

        LogUtils.log(tag, "onEvent: ");
        EventBus.getDefault().cancelEventDelivery(response);
        LogUtils.log(tag, "state: " + state);
        if (!response.isBit6Clear()) {
            LogUtils.log(tag, "Unsolicited.. Returning");
            return;
        }

        // Any failure ends the write with error 2000 and clears progress, whatever step was
        // running.
        if (response.isFailure()) {
            reset();
            fileMode = false;
            MIURAError error = new MIURAError();
            error.setErrorCode(2000);
            error.setErrorMessage("MIURA Command Fail");
            listener.onErrorWriteFile(error);
        } else {
            switch (state) {
                case MIURAWriteFileServiceStateSelectFile:
                    ResponseData cardOutcomeMiuraTLV = response.getCardOutcome();
                    // Only a SIX_F outcome starts writing. Any other reply in this step is
                    // ignored, and the service keeps waiting.
                    if (cardOutcomeMiuraTLV != null && cardOutcomeMiuraTLV.getResponseCode() == ResponseData.ResponseCode.SIX_F) {
                        setState(WriteFileState.MIURAWriteFileServiceStateWriteFile);

                        if(!fileMode) {
                            writeNextStringChunk();
                        } else {
                            writeNextFileChunk();
                        }
                    }
                    break;
                case MIURAWriteFileServiceStateWriteFile:
                    if(!fileMode) {
                        writeNextStringChunk();
                    } else {
                        writeNextFileChunk();
                    }
                    break;
            }
        }
    }

    /**
     * Sends one chunk per reply. For a 300000-byte file, the first call sends 262144 bytes with
     * endOfFile false. The second call reports progress 262144/300000, about 0.87, and sends the
     * last 37856 bytes with endOfFile true. The third call finds bytesWritten at 524288, past the
     * end, and completes. An empty file completes on the first call.
     */
    private void writeNextFileChunk() {
        int dataLength = fileBuffer.capacity();
        if (bytesWritten < dataLength) {

            if (bytesWritten > 0) {
                float percentageComplete = (float) bytesWritten / dataLength;
                listener.onProgress(percentageComplete);
            }

            int bytesRemaining = 0;
            boolean endOfFile = false;

            byte[] buffer;

            // The comparison is strict, so data of exactly one chunkSize goes out as a single
            // final chunk.
            if (bytesWritten + chunkSize < dataLength) {
                endOfFile = false;
                buffer = new byte[chunkSize];
                // get reads from the buffer's current position, which equals bytesWritten because
                // every earlier chunk was read in order.
                fileBuffer.get(buffer, 0, chunkSize);
                bytesRemaining = chunkSize;
            } else {
                // Final packet
                endOfFile = true;
                buffer = new byte[dataLength - bytesWritten];
                fileBuffer.get(buffer, 0, dataLength - bytesWritten);
                bytesRemaining = dataLength - bytesWritten;
            }

            AmountRequest amountRequest = new AmountRequest();
            // The length passed is twice the chunk's byte count, so 37856 bytes give 75712; the
            // string path passes its character count unchanged.
            amountRequest.buildTransactionRequest(bytesWritten, bytesRemaining * 2, endOfFile);
            sendRequest(amountRequest);

            // The AmountRequest header goes out before the chunk's data.
            bytesWritten += chunkSize;
            sendBytes(buffer);
        } else {
            // Complete
            reset();

            listener.onProgress(1.0f);
            listener.onCompleteWriteFile(fileName);
        }
    }

    /**
     * Uses the same chunking as the file path, counted in characters of dataBuffer. A
     * 600000-character string goes out as 262144, 262144 and 75712 characters, and only the last
     * has endOfFile true.
     */
    private void writeNextStringChunk() {

        int dataLength = dataBuffer.length();
        if (bytesWritten < dataLength) {

            if (bytesWritten > 0) {
                float percentageComplete = (float) bytesWritten / dataLength;
                listener.onProgress(percentageComplete);
            }

            int bytesRemaining = 0;
            boolean endOfFile = false;

            StringBuffer buffer = new StringBuffer();

            if (bytesWritten + chunkSize < dataLength) {
                endOfFile = false;
                buffer.append(dataBuffer.substring(bytesWritten, bytesWritten + chunkSize));
                bytesRemaining = chunkSize;
            } else {
                // Final packet
                endOfFile = true;
                buffer.append(dataBuffer.substring(bytesWritten, dataLength));
                bytesRemaining = dataLength - bytesWritten;
            }

            AmountRequest amountRequest = new AmountRequest();
            amountRequest.buildTransactionRequest(bytesWritten, bytesRemaining, endOfFile);
            sendRequest(amountRequest);

            bytesWritten += chunkSize;
            sendString(buffer.toString());
        } else {
            // Complete
            reset();

            listener.onProgress(1.0f);
            listener.onCompleteWriteFile(fileName);
        }
    }

    private void sendSelectFile() {
        SelectFileRequest request = new SelectFileRequest(SelectFileRequest.FilePacketMode.MIURASelectFilePacketModeTruncate, fileName);
        sendRequest(request);
    }

    private void setState(WriteFileState newState) {
        state = newState;
    }

    /**
     * Each send checks the connection first; if the link is lost, it resets and reports 1007.
     * Bytes are written only in file mode.
     */
    private void sendBytes(byte[] bytes) {
        if (bluetoothHandler == null || !bluetoothHandler.isMuiraDeviceConnected()) {
            reset();
            MIURAError muraerror = new MIURAError();
            muraerror.setErrorCode(1007);
            muraerror.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onErrorWriteFile(muraerror);
            return;
        }

        if(fileMode) {
            bluetoothHandler.sendCommand(bytes);
        }
    }

    /**
     * Hex text is converted to bytes and written only in string mode, after the same connection
     * check.
     */
    private void sendString(String string) {
        if (bluetoothHandler == null || !bluetoothHandler.isMuiraDeviceConnected()) {
            reset();
            MIURAError muraerror = new MIURAError();
            muraerror.setErrorCode(1007);
            muraerror.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onErrorWriteFile(muraerror);
            return;
        }

        if(!fileMode) {
            bluetoothHandler.sendCommand(HexUtil.hexStringToBytes(string));
        }
    }

    /**
     * Used for both the select-file request and each AmountRequest; if the link is lost, it resets
     * and reports 1007 instead of sending.
     */
    private void sendRequest(MiuraCommandRequest request) {
        if (bluetoothHandler == null || !bluetoothHandler.isMuiraDeviceConnected()) {
            reset();
            MIURAError muraerror = new MIURAError();
            muraerror.setErrorCode(1007);
            muraerror.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onErrorWriteFile(muraerror);
            return;
        }

        bluetoothHandler.sendCommand(request.toBytes());
    }

    /**
     * onEvent acts only on SelectFile and WriteFile.
     */
    private enum WriteFileState {
        MIURAWriteFileServiceStateInitial,
        MIURAWriteFileServiceStateSelectFile,
        MIURAWriteFileServiceStateWriteFile;

        public static WriteFileState[] getValues() {
            return WriteFileState.values().clone();
        }

        public static WriteFileState fromName(String name) {
            return WriteFileState.valueOf(WriteFileState.class, name);
        }
    }

    /**
     * Called on completion and on every error. It leaves state as it is, and the next write sets
     * state again before sending.
     */
    public void reset() {
        bytesWritten = 0;
        fileMode = false;
        super.unregisterFromEventBus();
    }

}
