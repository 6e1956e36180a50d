/*
 * Builds a header-only command, DE 01 00 00, with no payload. The data length is therefore 8
 * header characters / 2 = 4 bytes.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Sets the device mode.
 */
public class SetModeRequest extends ApduRequest {

    public SetModeRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("DE");
        header.setSubCode("01");
        header.setParam1("00");
        header.setParam2("00");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }
}
