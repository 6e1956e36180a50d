package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipAndPin Display Request byte builder.
 *
 */
public class DisplayRequest extends MiuraCommandRequest {

    /**
     * P1 is fixed at 0D; the request carries no payload.
     */
    public DisplayRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("D0");
        header.setIns("60");
        header.setP1("0D");
        header.setP2("00");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }
}
