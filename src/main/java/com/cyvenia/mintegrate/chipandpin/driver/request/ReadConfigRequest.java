package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipAndPin Read Config Request byte builder.
 *
 */
public class ReadConfigRequest extends MiuraCommandRequest {


    /**
     * Fully built in the constructor with no payload.
     */
    public ReadConfigRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("EE");
        header.setIns("E1");
        header.setP1("00");
        header.setP2("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }
}
