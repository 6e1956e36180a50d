/*
 * Builds a command made only of the header EE E2 00 00. Its data length is 8 header characters / 2
 * = 4 bytes, since no payload exists.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Reads device serial number.
 */
public class GetSerialRequest extends ApduRequest {

    public GetSerialRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("EE");
        header.setSubCode("E2");
        header.setParam1("00");
        header.setParam2("00");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }
}
