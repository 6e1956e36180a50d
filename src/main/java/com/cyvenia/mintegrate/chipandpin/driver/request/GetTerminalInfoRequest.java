/*
 * Builds a header-only command, D0 62 00 00. The payload stays null, so toBytes skips it and the
 * data length is 8 header characters halved, 4 bytes.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Requests terminal information.
 */
public class GetTerminalInfoRequest extends ApduRequest {

    public GetTerminalInfoRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("D0");
        header.setSubCode("62");
        header.setParam1("00");
        header.setParam2("00");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }
}
