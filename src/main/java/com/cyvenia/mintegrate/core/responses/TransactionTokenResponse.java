package com.cyvenia.mintegrate.core.responses;

/**
 * Host reply holding the token for one transaction.
 */
public class TransactionTokenResponse extends BaseResponse {

    private String transactionToken;

    public String getTransactionToken() {
        return transactionToken;
    }

    public void setTransactionToken(String transactionToken) {
        this.transactionToken = transactionToken;
    }
}
