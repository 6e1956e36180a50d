/*
 * Builds a header-only command, D0 61 01 FF, whose two parameters are nonzero. With no payload,
 * the data length is four bytes, from 8 header characters.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Requests transaction data.
 */
public class GetTransactionRequest extends ApduRequest {

    public GetTransactionRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("D0");
        header.setSubCode("61");
        header.setParam1("01");
        header.setParam2("FF");
        setDataLength(HexUtil.toHex(header.getLength()/2));

    }
}
