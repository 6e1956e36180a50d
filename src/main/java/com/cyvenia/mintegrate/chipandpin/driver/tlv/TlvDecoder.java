package com.cyvenia.mintegrate.chipandpin.driver.tlv;

import java.util.ArrayList;

/**
 * Decodes BER-TLV hex with {@link TlvParser}. The decoded list is a copy, so it stays valid
 * after {@link #clear()} or the next {@link #setData(String)}.
 */
public class TlvDecoder extends TlvParser {

    public void setData(String hex) {
        loadResponse(hex);
    }

    public TagValueList getTagValueList() {
        ResponseData result = getResult();
        ResponseData copy = new ResponseData();
        copy.setResponseCode(result.getResponseCode());
        copy.setEntries(new ArrayList<String>(result.getTagValueList()));
        return copy;
    }

    public void clear() {
        clearEntries();
    }
}
