/*
 * Builds a command with header D2 04 01 01. One of two setters fills its payload by nesting TLV
 * items inside an E0 tag. Each setter replaces the payload data and length and recomputes the data
 * length, so the last setter called decides what is sent. Only setTransactionData changes the
 * first parameter, to 00, and it stays 00 afterwards. The data length is set only by these
 * setters, so one must run before toBytes.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TlvBuilder;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;

public class ConfigureRequest2 extends ApduRequest {

    /**
     * The payload starts with no data and no length, so its size counts as zero until a setter
     * fills it.
     */
    public ConfigureRequest2() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("D2");
        header.setSubCode("04");
        header.setParam1("01");
        header.setParam2("01");
        payload=new TlvElement();
    }

    /**
     * Lays out three two-byte limits under DFA206 in cheque, savings, credit order. An account
     * that is not enabled contributes 0000, whatever limit is passed for it.
     */
    public void setLimits(boolean hasChequeAccount, int chequeLimit, boolean hasSavingsAccount, int savingsLimit, boolean hasCreditAccount, int creditLimit ) {
        StringBuffer sb = new StringBuffer();
        sb.append("DFA206");
        StringBuffer data = new StringBuffer();
        // Each enabled limit is left-padded with zeros to four hex digits
        if(hasChequeAccount) {
            String s = HexUtil.toHex(chequeLimit);
            // A value over FFFF is not padded and stays longer than four hex digits.
            for(int i = 4 - s.length(); i > 0; i-- )
                data.append("0");
            data.append(s);
        }
        else
            data.append("0000");
        if(hasSavingsAccount) {
            String s = HexUtil.toHex(savingsLimit);
            for(int i = 4 - s.length(); i > 0; i-- )
                data.append("0");
            data.append(s);
        }
        else
            data.append("0000");
        if(hasCreditAccount) {
            String s = HexUtil.toHex(creditLimit);
            for(int i = 4 - s.length(); i > 0; i-- )
                data.append("0");
            data.append(s);
        }
        else
            data.append("0000");

        // When all three limits fit in FFFF, the value is 12 hex digits, so this writes the byte
        // count 6.
        sb.append(HexUtil.toHex(data.length()/2));
        sb.append(data);
        sb.append("DFA207");
        sb.append("02");
        sb.append("0100");
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setValue(sb.toString());
        tlvBuilder.setTag("E0");
        // The payload length is the byte count of the whole built E0 item, tag and its own length
        // included: half its hex characters.
        payload.setData(tlvBuilder.build());
        payload.setLength(HexUtil.toHex(payload.getData().length()/2));
        // Adds the 8 header characters to the payload's length, data and trailer characters, then
        // halves the sum to get bytes.
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize())/2));
    }

    /**
     * Replaces any payload from setLimits with fixed items plus the amount, and switches the first
     * header parameter to 00.
     */
    public void setTransactionData(String amount) {
        header.setParam1("00");
        StringBuffer sb = new StringBuffer();
        sb.append("DFA206");
        sb.append("06");
        sb.append("00580000007D");
        sb.append("DFA207");
        sb.append("02");
        sb.append("0602");
        sb.append("5F2A");
        sb.append("02");
        sb.append("0840");
        sb.append("5F36");
        sb.append("01");
        sb.append("02");
        sb.append("9F02");
        sb.append("06");
        // 9F02 declares six bytes, so the nested lengths only hold if padWithZeros returns exactly
        // 12 hex digits.
        sb.append(TextFormatter.padWithZeros(amount));
        sb.append("DFA20E");
        sb.append("01");
        sb.append("01");
        sb.append("DFA208");
        sb.append("01");
        sb.append("30");
        TlvBuilder tlvBuilder = new TlvBuilder();
        tlvBuilder.setValue(sb.toString());
        tlvBuilder.setTag("E0");
        payload.setData(tlvBuilder.build());
        payload.setLength(HexUtil.toHex(payload.getData().length()/2));
        setDataLength(HexUtil.toHex((header.getLength() + payload.getSize())/2));
    }
}
