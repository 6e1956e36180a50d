package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * A Miura command request, containing the common header elements for
 * transmitting to the Miura.
 *
 */
public class MiuraCommandRequest extends ApduRequest {

    /**
     * All three are two-hex-character fields that lead the frame, ahead of the command header:
     * the prefix, flags and data length of {@link ApduRequest}. The payload and command header
     * are the ones of {@link ApduRequest} too.
     */
    protected void setHeaderCla(String cla) {
        setPrefix(cla);
    }

    protected void setHeaderIns(String ins) {
        setFlags(ins);
    }

    protected String getHeaderIns() {
        return getFlags();
    }

    protected String getHeaderCla() {
        return getPrefix();
    }

    protected String buildHeader() {
        // Produces the outer frame prefix: class, instruction, then body length.
        return getHeaderCla() + getHeaderIns() + getBodyLength();
    }

    protected void setBodyLength(String length) {
        setDataLength(length);
    }

    protected String getBodyLength() {
        return getDataLength();
    }

    /**
     * Common method to iterate across the appropriate fields and construct the
     * corresponding byte array based on the command requirements
     */
    public byte[] toBytes() {

        // Subclasses must set header and body length before this runs, or it fails or sends
        // "null".
        String str = buildHeader() + header.toHexString();

        if (payload != null) {
            str+=payload.toHexString();
        }

        // The checksum covers everything before it, prefix included, so it must be computed last.
        str += HexUtil.checksum(str);

        return HexUtil.hexToBytes(str);
    }

}
