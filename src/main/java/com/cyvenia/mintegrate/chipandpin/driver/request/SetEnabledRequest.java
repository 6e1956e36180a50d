/*
 * Builds a header-only command with group 00 and code CA. Its parameters and data length are
 * written only by build, so setEnabled must come first. The enabled field defaults to false.
 */
package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

/**
 * Enables or disables a terminal setting.
 */
public class SetEnabledRequest extends ApduRequest {

    private boolean enabled;

    public SetEnabledRequest() {
        setPrefix("01");
        setFlags("00");
        header = new CommandHeader();
        header.setGroup("00");
        header.setSubCode("CA");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * P1 is 01 when enabled and 00 otherwise; P2 is always FF. The data length is four bytes.
     */
    public void build() {
        if (enabled) {
            header.setParam1("01");
        }
        else {
            header.setParam1("00");
        }
        header.setParam2("FF");
        setDataLength(HexUtil.toHex(header.getLength()/2));
    }
}
