package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command D0 00: P1 00 when the flag is set (the reply carries the device info), 01 otherwise.
 */
public class SetTransactionModeRequest extends SetFlagRequest {

    /**
     * The flag goes unchanged to the superclass constructor, which sets P1.
     */
    public SetTransactionModeRequest(boolean showResponseField) {
        super(showResponseField);
    }
}
