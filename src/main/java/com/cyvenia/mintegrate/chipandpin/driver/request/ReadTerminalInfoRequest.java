package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipAndPin Terminal Info Request byte builder.
 *
 */
public class ReadTerminalInfoRequest extends MiuraCommandRequest {


    /**
     * Builds the whole command in the constructor and sends no payload.
     */
    public ReadTerminalInfoRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("EE");
        header.setIns("E5");
        header.setP1("00");
        header.setP2("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }
}
