/*
 * Holds one host reply as six plain string fields, each with a getter and a setter; it parses and
 * checks nothing, so any field that is not set stays null and status keeps the raw string.
 */
package com.cyvenia.mintegrate.core.responses;

/**
 * Host reply to an online authorisation, a cancel or a signature confirmation. data holds the
 * EMV response data handed back to the reader.
 */
public class OnlineAuthResponse extends BaseResponse {

    private String transactionId;
    /**
     * Kept exactly as set; nothing here decodes or validates it.
     */
    private String data;
    private String status;
    private String cardHolderName;
    private String applicationLabel;
    private String merchantTradingName;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getMerchantTradingName() {
        return merchantTradingName;
    }

    public void setMerchantTradingName(String merchantTradingName) {
        this.merchantTradingName = merchantTradingName;
    }
}
