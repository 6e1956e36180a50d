/*
 * Encodes a read of size bytes from an offset into the header parameters, optional one-byte
 * payload data and a trailer holding the size. The constructor fixes prefix, flags, group and
 * code, and readBinary or its alias buildReadBinary fills in the rest. Both return false, leaving
 * the request as it was, when the size or offset is out of range.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Reads up to 255 bytes starting at the given offset. The offset is encoded
 * in the header parameters and, for three byte offsets, in the payload.
 */
public class ReadBinaryRequest extends MiuraCommandRequest {

    private static final String logTag = ReadBinaryRequest.class.getSimpleName();

    /**
     * Both header parameters, the trailer and the data length stay unset until readBinary
     * succeeds.
     */
    public ReadBinaryRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("00");
        header.setSubCode("B0");
        payload = new TlvElement();
    }

    public boolean buildReadBinary(int offset, int size) {
        return readBinary(offset, size);
    }

    public boolean readBinary(int offset, int size) {
        // Sizes above 255 are refused before any field is changed.
        if (size > 255) {
            DriverLog.logDebug(logTag, "Max length to read is 255");
            return false;
        }
        String hexOffset = HexUtil.toHex(offset);
        // An offset needing more than three bytes is refused.
        if (hexOffset.length() / 2 > 3) {
            return false;
        }
        byte[]  byteOffset = HexUtil.hexToBytes(hexOffset);
        // For offset bytes 01 23 45, P1 becomes 81 (top bit set), P2 becomes 23, and the payload
        // carries 45 with length 01.
        if (byteOffset.length == 3) {
            String b1 = HexUtil.toHex((byte) (byteOffset[0] | 0xffffff80));
            String b2 = HexUtil.toHex(byteOffset[1]);
            String b3 = HexUtil.toHex(byteOffset[2]);
            header.setParam1(b1);
            header.setParam2(b2);
            payload.setData(b3);
            payload.setLength(HexUtil.toHex(payload.getData().length() / 2));
        } else if (byteOffset.length == 2) {
            // The test is false when the first byte has its top bit set (0x80 to 0xFF), which then
            // switches to the three-byte form.
            if (byteOffset[0] >= 0) {
                String b1 = HexUtil.toHex(byteOffset[0]);
                String b2 = HexUtil.toHex(byteOffset[1]);
                header.setParam1(b1);
                header.setParam2(b2);
            }
            else {
                // For offset bytes 92 34, the fixed 80 in P1 marks the long form, P2 takes 92, and
                // the payload carries 34 with length 01.
                String b1 = "80";
                String b2 = HexUtil.toHex(byteOffset[0]);
                header.setParam1(b1);
                header.setParam2(b2);
                String b3 = HexUtil.toHex(byteOffset[1]);
                payload.setData(b3);
                payload.setLength(HexUtil.toHex(payload.getData().length() / 2));
            }
        } else if (byteOffset.length == 1) {
            // A one-byte offset such as 2A gives P1 00 and P2 2A, with no payload data.
            header.setParam1("00");
            header.setParam2(HexUtil.toHex(byteOffset[0]));
        }
        // The size always goes in the trailer, so toBytes emits the payload even when it holds no
        // data.
        payload.setTrailer(HexUtil.toHex(size));
        // Without payload data and with a two-character trailer, this is (8 + 2) / 2 = 5 bytes.
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize()) / 2));
        return true;
    }
}
