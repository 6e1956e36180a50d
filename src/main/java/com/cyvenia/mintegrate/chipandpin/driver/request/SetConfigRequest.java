/*
 * Builds a header-only command, DE C2 00 00, with no payload. Its data length is therefore the
 * four header bytes, from 8 hex characters halved.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Sends a configuration command to the device.
 */
public class SetConfigRequest extends ApduRequest {

    public SetConfigRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("DE");
        header.setSubCode("C2");
        header.setParam1("00");
        header.setParam2("00");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }
}
