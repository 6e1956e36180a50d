/*
 * Adds one reference string to BaseResponse, stored and returned unchanged.
 */
package com.cyvenia.mintegrate.core.responses;

public class UpdateTransactionsResponse extends BaseResponse {
    private String reference;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

}
