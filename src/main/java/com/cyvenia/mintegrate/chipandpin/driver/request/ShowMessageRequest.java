package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * ChipAndPin ShowMessage Request byte builder.
 *
 */
public class ShowMessageRequest extends MiuraCommandRequest {


    /**
     * P1 01 and P2 FF are fixed; no message text is attached as payload.
     */
    public ShowMessageRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("D0");
        header.setIns("61");
        header.setP1("01");
        header.setP2("FF");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }
}
