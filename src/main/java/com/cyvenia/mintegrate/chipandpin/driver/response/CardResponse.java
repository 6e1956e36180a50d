package com.cyvenia.mintegrate.chipandpin.driver.response;

import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;

/**
 * A reply frame from the reader as posted on the event bus: the parsed reply with the names the
 * transaction services read it by.
 */
public class CardResponse extends ParsedResponse {

    /**
     * The parsed template, or null when the reply carried no TLV data.
     */
    public TagValueList getTagValueList() {
        return getCardOutcome();
    }

    public TagValueList getTagValues() {
        return getCardOutcome();
    }

    /**
     * True when the status word is not 9000.
     */
    public boolean isError() {
        return isErrorStatus();
    }

    /**
     * True for a reply to a command (PCB bit 6 clear); false for an unsolicited event.
     */
    public boolean isIncomplete() {
        return isBit6Clear();
    }

    public String getStatusWord1() {
        return getSw1();
    }

    public String getStatusWord2() {
        return getSw2();
    }

    /**
     * Same value as getStatusWord1, under the command-byte name.
     */
    public String getCommandHigh() {
        return getSw1();
    }

    /**
     * Same value as getStatusWord2.
     */
    public String getCommandLow() {
        return getSw2();
    }

    /**
     * The data hex without the status word.
     */
    public StringBuffer getResponseData() {
        // Returns the live buffer, not a copy, so appending to it changes this response.
        return getDataBuffer();
    }

    public String getData() {
        return getDataBuffer().toString();
    }

    /**
     * Same string as getData.
     */
    public String getDataField() {
        return getDataBuffer().toString();
    }

    public String getRawResponse() {
        return getRawBuffer().toString();
    }
}
