package com.cyvenia.mintegrate.core.responses;

/**
 * Base response class. You can extend this class and create specific response that your application expects
 */
public class BaseResponse {

    /**
     * The server's result code as sent, for example "200"; read from the JSON key responseCode.
     */
    private String responseCode;

    /**
     * Read from the JSON key errorMessage.
     */
    private String errorMessage;

    public String getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
