package com.cyvenia.mintegrate.core.responses;

/**
 * Host reply holding a receipt image as a Base64 string.
 */
public class ReceiptResponse extends BaseResponse {

    private String receipt;

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
