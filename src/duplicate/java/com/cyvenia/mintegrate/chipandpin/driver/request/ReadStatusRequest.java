package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipAndPin ReadStatus Request byte builder.
 *
 */
public class ReadStatusRequest extends MiuraCommandRequest {

    /**
     * Fully built in the constructor with no payload.
     */
    public ReadStatusRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("EE");
        header.setIns("E0");
        header.setP1("00");
        header.setP2("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }

}
