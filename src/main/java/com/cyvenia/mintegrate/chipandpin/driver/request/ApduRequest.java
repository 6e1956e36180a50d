package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Base for all requests: prefix, flags, data length, header, optional payload, then a checksum.
 */
public class ApduRequest {

    /**
     * APDU command prefix always set to "01".
     */
    private String prefix;

    /**
     * Always set to "00".
     */
    private String flags;

    /**
     * Length of the APDU request in the format HEX2(DataLength).
     */
    private String dataLength;

    /**
     * Command payload.
     */
    protected TlvElement payload;

    /**
     * Command header.
     */
    protected CommandHeader header;

    /**
     * Sets the APDU command prefix.
     *
     * @param prefix Always set to "01".
     */
    protected void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Sets the flags field.
     *
     * @param flags Always set to "00".
     */
    protected void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * Returns the Flags field.
     *
     * @return Always set to "00".
     */
    protected String getFlags() {
        return this.flags;
    }

    /**
     * Returns the prefix field.
     *
     * @return Always set to "01".
     */
    protected String getPrefix() {
        return this.prefix;
    }

    /**
     * Returns the prefix, flags and data length as one hex string.
     *
     * @return Header.
     */
    protected String getHeader() {
        // The dataLength field must be set before this call, or the text "null" is sent.
        return this.getPrefix() + this.getFlags() + this.getDataLength();
    }

    /**
     * Sets the DataLength field.
     *
     * @param length Length of the APDU request in the format
     *               HEX2(DataLength).
     */
    protected void setDataLength(String length) {
        this.dataLength = length;
    }

    /**
     * Returns the DataLength field.
     *
     * @return Length of the APDU request in the format HEX2(DataLength).
     */
    protected String getDataLength() {
        return this.dataLength;
    }

    /**
     * Converts the APDU request to a byte array.
     *
     * @return The APDU request as a byte array with the checksum included.
     */
    public byte[] toBytes() {
        // Field order matters: the prefix, flags and length come first, then the command header,
        // then the payload.
        String requestHex = this.getHeader() + this.header.toHex();
        if (this.payload != null) {
            requestHex = requestHex + this.payload.toHex();
        }
        // The checksum covers every hex character before it and is appended last.
        requestHex += HexUtil.checksum(requestHex);

        return HexUtil.hexToBytes(requestHex);
    }

}
