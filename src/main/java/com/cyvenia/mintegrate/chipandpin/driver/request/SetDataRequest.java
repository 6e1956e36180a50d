/*
 * Builds a command with header D2 01 00 00 whose payload is the text as ASCII hex. The length
 * field is the character count, so five characters give 5.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Sends the given text to the device as ASCII hex.
 */
public class SetDataRequest extends ApduRequest {

    public SetDataRequest(String text) {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("D2");
        header.setSubCode("01");
        header.setParam1("00");
        header.setParam2("00");
        payload=new TlvElement();
        payload.setData(HexUtil.asciiToHex(text));
        payload.setLength(HexUtil.toHex(text.length()));
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize())/2));
    }
}
