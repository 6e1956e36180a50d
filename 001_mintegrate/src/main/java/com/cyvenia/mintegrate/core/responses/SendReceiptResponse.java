package com.cyvenia.mintegrate.core.responses;

/**
 * Carries no fields beyond BaseResponse.
 */
public class SendReceiptResponse extends BaseResponse {

    public SendReceiptResponse() {

    }

}
