/*
 * Writes a local file or a text string, in chunks, to a named file on the reader. A select-file
 * request in truncate mode goes first, and a SIX_F reply to it starts the writing. From then on
 * each solicited, non-error reply triggers the next chunk: an AmountsRequest giving offset, length
 * and end-of-file flag, followed by the raw bytes or text. writeOffset and binaryMode track
 * progress and mode. When the offset passes the data length, the service resets and reports
 * progress 1.0 and completion. Error replies give 2000, a lost connection 1007 and an unreadable
 * file 10002, each after reset.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.AmountsRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SelectFileRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MIURAWriteFileService extends BaseTransactionService {

    private final String logTag = MIURAWriteFileService.class.getSimpleName();
    /**
     * 0x40000 is 262144, counted in bytes for files and in characters for text.
     */
    private final int chunkSize = 0x40000;
    private ByteBuffer fileBuffer;
    /**
     * Offset of the next chunk. It advances by a full chunkSize even after the last, shorter
     * chunk, which pushes it past the length so the next reply ends the transfer.
     */
    private int writeOffset;
    /**
     * Chooses between file and text sending. False is its initial value and what reset leaves, and
     * startWriteText does not set it.
     */
    private boolean binaryMode;
    private StringBuffer textBuffer;
    private String fileName;
    private WriteFileListener listener;

    /**
     * Static, so one value is shared by all instances of the service.
     */
    private static WriteFileServiceState state;
    private enum WriteFileServiceState {
        MIURAWriteFileServiceStateInitial,
        MIURAWriteFileServiceStateSelectFile,
        MIURAWriteFileServiceStateWriteFile
    }

    //<editor-fold desc="-----INTERFACES--------------------------">
    public interface WriteFileListener {
        void onCompleteWriteFile(String path);

        void onErrorWriteFile(MIURAError errorInfo);

		void onProgress(float progress);
    }
    //</editor-fold>


    //<editor-fold desc="-----CREATORS--------------------------">
    public MIURAWriteFileService(WriteFileListener listener, Connector connector) {
        super(connector);
        this.listener = listener;
    }
    //</editor-fold>

    //<editor-fold desc="-----PUBLIC METHODS--------------------------">
    public void startWriteFile(String fileName, String filePath) {
        binaryMode = true;
        // In binary mode textBuffer is only emptied, never filled.
        textBuffer = new StringBuffer();
        this.fileName = fileName;
        // On a read failure this reports error 10002 and resets, and nothing is sent.
        if (readFileToBuffer(filePath) == null) {
            return;
        }
        startTransaction(FILE_TRANSFER_PRIORITY);
        setState(WriteFileServiceState.MIURAWriteFileServiceStateSelectFile);
        sendSelectFilePacket();
    }

    private ByteBuffer readFileToBuffer(String filepath) {
        try {
            File myFile = new File(filepath);
            // The whole file is held in memory. Its length is cast to int, and a single read fills
            // the array.
            fileBuffer = ByteBuffer.allocate((int) myFile.length());
            FileInputStream fis = new FileInputStream(myFile);
            fis.read(fileBuffer.array());
            fis.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            reset();
            MIURAError error = new MIURAError();
            error.setErrorCode(10002);
            error.setErrorMessage("File not found to read");
            listener.onErrorWriteFile(error);
            return null;
        }
        return fileBuffer;
    }


    public void startWriteText(String fileName, String text) {
        textBuffer = new StringBuffer();
        textBuffer.append(text);
        this.fileName = fileName;
        startTransaction(FILE_TRANSFER_PRIORITY);
        setState(WriteFileServiceState.MIURAWriteFileServiceStateSelectFile);
        sendSelectFilePacket();
    }
    //</editor-fold>

    @Override
    public void onEvent(CardResponse response) {
        DriverLog.logDebug(logTag, "onEvent: ");

        DriverLog.logDebug(logTag, "state: " + state);
        //returning if the response is unsolicited
        if (!response.isSolicited()) {
            DriverLog.logDebug(logTag, "Unsolicited.. Returning");
            return;
        }
        // Delivery is cancelled only after the solicited check, so unsolicited responses pass on
        // to other subscribers.
        EventBus.getDefault().cancelEventDelivery(response);
        if(!response.isError()){
            switch (state) {
                case MIURAWriteFileServiceStateSelectFile: {
                    TagValueList tlvList = response.getTagValueList();
                    if (tlvList != null) {
                        // Only a SIX_F reply moves to writing. Any other reply in this state is
                        // ignored and no chunk is sent.
                        if (tlvList.getTemplateType() == TagValueList.TemplateType.SIX_F) {
                            setState(WriteFileServiceState.MIURAWriteFileServiceStateWriteFile);
                            if (!binaryMode) {
                                sendNextTextChunk();
                            } else {
                                sendNextFileChunk();
                            }
                        }
                    }
                    break;
                }
                case MIURAWriteFileServiceStateWriteFile: {
                    if (!binaryMode) {
                        // In WriteFile any non-error reply counts as acknowledgement of the last
                        // chunk.
                        sendNextTextChunk();
                    } else {
                        sendNextFileChunk();
                    }
                    break;
                }
                default:
                break;
            }
        }else {
            reset();
            binaryMode = false;
            MIURAError error = new MIURAError();
            error.setErrorCode(2000);
            error.setErrorMessage("MIURA Command Fail");
            listener.onErrorWriteFile(error);
        }
    }


    private void sendNextFileChunk() {
        int fileLen = fileBuffer.capacity();
        // Example with 600000 bytes: offsets 0 and 262144 send full chunks, and offset 524288
        // sends the last 75712 bytes with EOF set. Then offset 786432 is past the end and
        // completion follows. A 524288-byte file flags its second full chunk as EOF because the
        // test is strict less-than. An empty file completes on the first reply without any chunk.
        if (writeOffset < fileLen) {
            if(writeOffset > 0) {
                // Progress is the fraction already sent, reported before every chunk except the
                // first: 262144 of 600000 gives about 0.437.
                listener.onProgress((float) writeOffset / fileLen);
            }

            //Send File Chunk
            int buffSize;
            boolean isEOF = false;
            byte[] buffer;
            if (writeOffset + chunkSize < fileLen) {
                buffSize = chunkSize;
                buffer = new byte[chunkSize];
                // Each get advances fileBuffer's own position, keeping it in step with
                // writeOffset.
                fileBuffer.get(buffer, 0, chunkSize);
            } else {
                isEOF = true;

                buffSize = fileLen - writeOffset;
                buffer = new byte[buffSize];
                fileBuffer.get(buffer, 0, buffSize);
            }

            AmountsRequest bfAmountsPacket = new AmountsRequest();
            // The length is doubled for binary data but not for text, which already holds two hex
            // characters per byte.
            bfAmountsPacket.buildWithAmounts(writeOffset, buffSize * 2, isEOF);
            // The amounts packet goes out before the data it describes.
            sendPacket(bfAmountsPacket);
            writeOffset += chunkSize;

            sendBytes(buffer);
        } else {
            reset();
            listener.onProgress(1.0f);
            listener.onCompleteWriteFile(fileName);
        }
    }

    /**
     * Will send the next 0x40000 characters of the text message
     */
    private void sendNextTextChunk() {
        // Uses the same chunking as sendNextFileChunk, but counts characters of textBuffer and
        // slices them with substring.
        int fileLen = textBuffer.length();
        if (writeOffset < fileLen) {
            if(writeOffset > 0) {
                listener.onProgress((float) writeOffset / fileLen);
            }

            int buffSize;
            boolean isEOF = false;
            StringBuffer buffer = new StringBuffer();
            if (writeOffset + chunkSize < fileLen) {
                buffSize = chunkSize;
                buffer.append(textBuffer.substring(writeOffset, writeOffset + chunkSize));
            } else {
                isEOF = true;
                buffSize = fileLen - writeOffset;
                buffer.append(textBuffer.substring(writeOffset, fileLen));
            }

            AmountsRequest bfAmountsPacket = new AmountsRequest();
            bfAmountsPacket.buildWithAmounts(writeOffset, buffSize, isEOF);
            sendPacket(bfAmountsPacket);
            writeOffset += chunkSize;

            sendText(buffer.toString());
        } else {
            reset();
            listener.onProgress(1.0f);
            listener.onCompleteWriteFile(fileName);
        }
    }

    private void sendSelectFilePacket() {
        SelectFileRequest selectFilePacket = new SelectFileRequest(SelectFileRequest.SelectFilePacketMode.MIURASelectFilePacketModeTruncate, fileName);
        sendPacket(selectFilePacket);
    }

    private void setState(WriteFileServiceState newState) {
        state = newState;
    }


    private void sendBytes(byte[] bytes) {
        if (connector != null && connector.isConnected()) {
            // Bytes are sent only in binary mode; in text mode this call returns without sending.
            if (binaryMode) {
                connector.sendCommand(bytes);
            }
        } else {
            // A missing or closed connection resets the service and reports 1007. sendText and
            // sendPacket handle it the same way.
            reset();
            MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onErrorWriteFile(error);
        }
    }

    private void sendText(String text) {
        if (connector != null && connector.isConnected()) {
            if (!binaryMode) {
                connector.sendCommand(text);
            }
        } else {
            reset();
            MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onErrorWriteFile(error);
        }
    }


    private void sendPacket(ApduRequest packet) {
        if (connector != null && connector.isConnected()) {
            connector.sendCommand(packet.toBytes());
        } else {
            reset();
            MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onErrorWriteFile(error);
        }
    }

    public void reset() {
        // Clearing connector means any later send from this instance takes the 1007
        // connection-lost path. writeOffset and binaryMode return to their starting values.
        connector = null;
        writeOffset = 0;
        binaryMode = false;
        stopTransaction();
    }
}
