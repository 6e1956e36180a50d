package com.cyvenia.mintegrate.chipandpin.driver.response;

/**
 * The host's answer to an online authorisation, handed back to the transaction service.
 * The service takes its abort branch when {@link #isFailed()} is true.
 */
public class ApplicationInfo {

    private boolean failed;
    private int errorCode;
    private String continueData;
    private String requestId;
    private String errorMessage;
    /**
     * Null until set; nothing here defaults it to unknown.
     */
    private MIURATransactionResponse.MIURATransactionStatus transactionStatus;

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Unboxes the Integer, so a null responseCode throws NullPointerException.
     */
    public void setResponseCode(Integer responseCode) {
        this.errorCode = responseCode;
    }

    public String getContinueData() {
        return continueData;
    }

    /**
     * Stored as the value getContinueData returns.
     */
    public void setData(String data) {
        this.continueData = data;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Stored as the value getRequestId returns.
     */
    public void setTransactionId(String transactionId) {
        this.requestId = transactionId;
    }

    /**
     * Returns what setErrorMessage stored.
     */
    public String getDeclineReason() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public MIURATransactionResponse.MIURATransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(MIURATransactionResponse.MIURATransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }
}
