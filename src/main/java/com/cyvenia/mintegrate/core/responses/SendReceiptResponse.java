package com.cyvenia.mintegrate.core.responses;

/**
 * Adds the host's responseMessage to BaseResponse.
 */
public class SendReceiptResponse extends BaseResponse {

    private String responseMessage;

    public String getResponseMessage() {
        return responseMessage;
    }

    public SendReceiptResponse() {

    }

}
