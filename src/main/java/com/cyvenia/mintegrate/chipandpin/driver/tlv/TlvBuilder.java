package com.cyvenia.mintegrate.chipandpin.driver.tlv;

/**
 * Builds one BER-TLV element from a tag and a hex value; reused for each pair.
 */
public class TlvBuilder extends TlvElement {

    public String build() {
        return encode();
    }
}
