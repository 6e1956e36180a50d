package com.cyvenia.mintegrate.sdk.dto;

/**
 * Error handed to every onError callback: the internal code and message come from the server or
 * the reader (for debugging), the external code is the SDK's public error code.
 */
public class ErrorHolder {
    private int internalError;
    private String internalErrorMessage;
    private int externalError;

    public int getInternalError() {
        return internalError;
    }
    public void setInternalError(int internalError) {
        this.internalError = internalError;
    }
    public String getInternalErrorMessage() {
        return internalErrorMessage;
    }
    public void setInternalErrorMessage(String internalErrorMessage) {
        this.internalErrorMessage = internalErrorMessage;
    }
    public int getExternalError() {
        return externalError;
    }
    public void setExternalError(int externalError) {
        this.externalError = externalError;
    }
}
