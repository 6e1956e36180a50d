/*
 * Builds a header-only command, D0 01 00 00, with no payload. Its data length therefore counts
 * just the four header bytes, 8 hex characters halved.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Requests card information.
 */
public class GetCardInfoRequest extends ApduRequest {

    public GetCardInfoRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("D0");
        header.setSubCode("01");
        header.setParam1("00");
        header.setParam2("00");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }
}
