package com.cyvenia.mintegrate.chipandpin.driver.response;

import java.util.ArrayList;

/**
 * Reads the card-status tag 48 of a card event: card present, EMV chip, magstripe read, and
 * magstripe failure (neither card present nor magstripe).
 */
public class CardEventParser extends Tag48Parser {

    /**
     * Passes the values to the inherited parse and returns its result unchanged.
     */
    public boolean parseEvents(ArrayList<String> values) {
        return parse(values);
    }
}
