/*
 * Mutable holder for a single string payload, null until setData is called.
 */
package com.cyvenia.mintegrate.chipandpin.driver.results;

/**
 * Holds a payload string.
 */
public class DriverPayload {

    private String data;

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return this.data;
    }
}
