package com.cyvenia.mintegrate.chipandpin.driver.tlv;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * TLV element representing a command part of a packet.
 * This class is used to create tlv elements and encode them.
 */
public class TlvElement {

    private String tag;
    private String value;
    private String extra;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setValue(String s) {
        this.value = s;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Value is hex, so its byte count is half its length; for example a 4-char value "0102"
     * encodes with length "02".
     */
    public String encode() {
        int valueLength = value.length() / 2;

        String hexNum = HexUtil.toHexString(valueLength);
        // BER short form covers lengths 0 to 127 in one byte.
        if (valueLength <= 127) {
            // short length, just output the buffer as is (one byte)
            return tag + hexNum + value;
        } else {
            // long length, also specify how many bytes
            String hexLength = HexUtil.toHexString(0x80 | (hexNum.length() / 2));
            return tag + hexLength + hexNum + value;
        }
    }

}
