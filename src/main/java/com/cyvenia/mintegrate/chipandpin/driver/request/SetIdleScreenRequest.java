/*
 * Builds a command with header D2 D2 01 01 that carries the fixed 15-character file name as ASCII
 * hex. Its length field is that character count, 15.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Changes the Idle Screen background image.
 */
public class SetIdleScreenRequest extends ApduRequest {

    public SetIdleScreenRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("D2");
        header.setSubCode("D2");
        header.setParam1("01");
        header.setParam2("01");
        payload=new TlvElement();
        payload.setData(HexUtil.asciiToHex("idle-screen.bmp"));
        payload.setLength(HexUtil.toHex("idle-screen.bmp".length()));
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize())/2));
    }
}
