/*
 * Builds a fixed command with header EE E3 00 00 and a two-byte payload. Its data length is (8
 * header characters + 2 length characters + 4 data characters) / 2 = 7 bytes.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Sends the device a reset request with the fixed data 5A57.
 */
public class ResetRequest extends ApduRequest {

    public ResetRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("EE");
        header.setSubCode("E3");
        header.setParam1("00");
        header.setParam2("00");
        payload=new TlvElement();
        payload.setData("5A57");
        payload.setLength("02");
        setDataLength(HexUtil.toHex((header.getLength()+payload.getSize())/2));
    }
}
