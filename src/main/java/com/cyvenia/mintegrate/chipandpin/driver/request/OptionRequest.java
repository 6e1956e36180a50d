package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Command D0 60: P1 0D turns the reader's card-status events on, P1 00 turns them off.
 */
public class OptionRequest extends DisplayRequest {

    public OptionRequest(boolean enableEvents) {
        super();
        // Only the disabled case overwrites P1; otherwise the superclass value stands.
        if (!enableEvents) {
            header.setP1("00");
        }
    }
}
