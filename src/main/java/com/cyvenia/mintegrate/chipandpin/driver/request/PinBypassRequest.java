package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * @brief 0xCA Request byte builder.
 *
 */
public class PinBypassRequest extends MiuraCommandRequest {

    /**
     * Read in the constructor and applied to the header again by the setter.
     */
    private boolean pinBypass;

    public PinBypassRequest() {
        // Set the CLA & INS header elements
        setHeaderCla("01");
        setHeaderIns("00");

        // Build and populate the element fields
        header = new CommandHeader();
        header.setCla("00");
        header.setIns("CA");

        // Defaults to false, so P1 starts as 00 until the setter changes it.
        if (pinBypass) {
            header.setP1("01");
        } else {
            header.setP1("00");
        }

        header.setP2("FF");

        // Set the length of the body.
        // Body length consists of the following:
        // Header length
        setBodyLength(HexUtil.toHex(header.getLength() / 2));
    }

    /**
     * Updates P1 in the header, which has already been built.
     */
    public void setPinBypass(boolean pinBypass) {
        this.pinBypass = pinBypass;
        header.setP1(pinBypass ? "01" : "00");
    }
}
