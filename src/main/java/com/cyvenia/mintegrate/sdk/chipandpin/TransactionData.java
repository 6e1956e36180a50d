package com.cyvenia.mintegrate.sdk.chipandpin;

/**
 * Encapsulates the state of a Chip and Pin payment.
 */
public class TransactionData
{
    // <editor-fold desc="Class Variable Definitions">

    /**
     * Set of available payment steps
     */
    public enum PaymentStep
    {
        /**
         * Steps are listed in the order a payment moves through them; Approved, Declined,
         * Cancelled and ServerError are end states.
         */
        Initial,
        PassedDoPayment,
        PassedConfirmPayment,
        Approved,
        Declined,
        Cancelled,
        ServerError;

        /**
         * Returns a copy so a caller can reorder or overwrite the array without touching the
         * enum's own order.
         */
        public static PaymentStep[] getValues() {
            return values().clone();
        }
        
        /**
         * Matches the constant name exactly, case included; an unknown name throws
         * IllegalArgumentException and a null name throws NullPointerException.
         */
        public static PaymentStep fromName(String name) {
            return valueOf(PaymentStep.class, name);
        }
    }

    // Payment identification
    private String transactionId;
    private String receiptNumber;
    private String approvalCode;
    private String terminalId;
    private String merchantId;
    /**
     * Stays 0 until setErrorCode is called, since int fields default to zero.
     */
    private int errorCode;
    private String receiptNumberValue;
    private String reference;

    // Transaction state
    private String statusMessage;
    /**
     * The outcome flags are independent, so nothing here stops more than one being true at once;
     * getResultCode settles the precedence.
     */
    private boolean approved = false;
    private boolean cancelled = false;
    private boolean declined = false;
    private boolean serverError = false;
    private boolean voided = false;

    // Informative logical details
    private String transactionDateTime;
    // </editor-fold>

    // <editor-fold desc="Accessors and Mutators">
    String getTransactionId()
    {
        return transactionId;
    }

    void setTransactionId( String aTransactionId )
    {
        transactionId = aTransactionId;
    }

    String getReceiptNumber()
    {
        return receiptNumber;
    }

    void setReceiptNumber( String aReceiptNumber )
    {
        receiptNumber = aReceiptNumber;
    }

    String getApprovalCode()
    {
        return approvalCode;
    }

    void setApprovalCode( String aApprovalCode )
    {
        approvalCode = aApprovalCode;
    }

    String getTerminalId()
    {
        return terminalId;
    }

    void setTerminalId( String aTerminalId )
    {
        terminalId = aTerminalId;
    }
    
    public String getMerchantId()
    {
        return merchantId;
    }

    public void setMerchantId( String merchantId )
    {
        this.merchantId = merchantId;
    }
    
    /**
     * @param approved the approved to set
     */
    public void setApproved( boolean approved )
    {
        this.approved = approved;
    }

    /**
     * @return the approved
     */
    public boolean isApproved()
    {
        return approved;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * @param statusMessage the statusMessage to set
     */
    public void setStatusMessage( String statusMessage )
    {
        this.statusMessage = statusMessage;
    }

    /**
     * @param cancelled the cancelled to set
     */
    public void setCancelled( boolean cancelled )
    {
        this.cancelled = cancelled;
    }

    /**
     * @return the cancelled
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * @return the declined
     */
    public boolean isDeclined()
    {
        return declined;
    }

    /**
     * @param declined the declined to set
     */
    public void setDeclined( boolean declined )
    {
        this.declined = declined;
    }

    /**
     * @return the serverError
     */
    public boolean isServerError()
    {
        return serverError;
    }

    /**
     * @param serverError the serverError to set
     */
    public void setServerError( boolean serverError )
    {
        this.serverError = serverError;
    }
    /**
     * @return the voided
     */
    public boolean isVoided()
    {
        return voided;
    }

    /**
     * @param voided the voided to set
     */
    public void setVoided( boolean voided )
    {
        this.voided = voided;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode( int errorCode )
    {
        this.errorCode = errorCode;
    }

    /**
     * @return the receiptNumberValue
     */
    public String getReceiptNumberValue()
    {
        return receiptNumberValue;
    }

    /**
     * @param receiptNumberValue the receiptNumberValue to set
     */
    public void setReceiptNumberValue( String receiptNumberValue )
    {
        this.receiptNumberValue = receiptNumberValue;
    }

    /**
     * Maps the outcome flags to a three-digit result string, checked in the order declined,
     * cancelled, server error.
     */
    public String getResultCode() {
        // Declined wins over every other flag, so a state both declined and cancelled reports
        // "005".
        if (isDeclined()) return "005";
        else if (isCancelled()) return "004";
        else if (isServerError()) return "003";
        // Any state not declined or cancelled, approved ones included, falls through to "003", the
        // same value as a server error.
        return "003";
    }

    // </editor-fold>

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }


    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
