/*
 * Holds a terminal's id, serial and model; the fields start as empty strings, so a getter returns
 * null only after its setter has been given null.
 */
package com.cyvenia.mintegrate.sdk.dto;

/**
 * Encapsulates the terminal information.
 */
public class TerminalInfo {
    private String terminalId = "";
    private String terminalSerial = "";
    private String terminalModel = "";

    /**
     * @return Unique terminal identifier
     */
    public String getTerminalId() {
        return terminalId;
    }
    /**
     * The setters store the argument as given, null included, with no trimming or checks.
     */
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * @return Serial Number
     */
    public String getTerminalSerial() {
        return terminalSerial;
    }
    public void setTerminalSerial(String terminalSerial) {
        this.terminalSerial = terminalSerial;
    }

    /**
     * @return Model of device
     */
    public String getTerminalModel() {
        return terminalModel;
    }
    public void setTerminalModel(String terminalModel) {
        this.terminalModel = terminalModel;
    }
}
