package com.cyvenia.mintegrate.core.responses;

/**
 * Result of a send-receipt request; it does not implement Parcelable, so it cannot be passed in a
 * Parcel the way the other responses are.
 */
public class SendReceiptResponse extends BaseResponse {

    private String responseCode;
     /**
      * Kept apart from responseCode, which holds the top-level result code, so both can be read on
      * their own.
      */
     private String response_internal_code;
    /**
     * Free text set by whoever fills in the response; nothing here checks it against the codes.
     */
    private String responseMessage;

    /**
     * Gets the send receipt response code.
     * @return - Response Code
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the send receipt response code.
     * @param responseCode - send receipt response code.
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Gets the Send Receipt internal response code.
     * @return -  internal response code.
     */
    public String getResponse_internal_code() {
        return response_internal_code;
    }

    /**
     * Sets the Send Receipt internal response code.
     * @param response_internal_code internal response code.
     */
    public void setResponse_internal_code(String response_internal_code) {
        this.response_internal_code = response_internal_code;
    }

    /**
     * Gets the send receipt response message.
     * @return -  response message.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Sets the send receipt response message.
     * @param responseMessage send receipt response message.
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
