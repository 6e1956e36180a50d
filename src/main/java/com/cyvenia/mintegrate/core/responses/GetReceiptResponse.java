package com.cyvenia.mintegrate.core.responses;

/**
 * Receipt handed to the app: the decoded receipt image bytes.
 */
public class GetReceiptResponse extends BaseResponse {

    private byte[] data;

    public GetReceiptResponse() {

    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
