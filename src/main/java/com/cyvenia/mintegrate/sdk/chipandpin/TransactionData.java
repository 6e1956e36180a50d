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
    private String applicationLabel;
    private String cardHolderName;
    private String terminalId;
    private String signatureImage;
    /**
     * Stays 0 until setReversalReason is called, since int fields default to zero.
     */
    private int reversalReason;
    private String merchantTradingName;
    private String secondGenEmvData;

    // Transaction state
    private String emvData;
    /**
     * The flags are independent, so nothing here stops more than one being true at once;
     * getPosEntryType settles the precedence of contactless, chip and PIN and server error.
     */
    private boolean approved = false;
    private boolean chipAndPin = false;
    private boolean contactless = false;
    private boolean serverError = false;
    private boolean voided = false;

    // Informative logical details
    private String merchantSignatureImage;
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

    String getApplicationLabel()
    {
        return applicationLabel;
    }

    void setApplicationLabel( String aApplicationLabel )
    {
        applicationLabel = aApplicationLabel;
    }

    String getCardHolderName()
    {
        return cardHolderName;
    }

    void setCardHolderName( String aCardHolderName )
    {
        cardHolderName = aCardHolderName;
    }

    String getTerminalId()
    {
        return terminalId;
    }

    void setTerminalId( String aTerminalId )
    {
        terminalId = aTerminalId;
    }
    
    public String getSignatureImage()
    {
        return signatureImage;
    }

    public void setSignatureImage( String signatureImage )
    {
        this.signatureImage = signatureImage;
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
     * @return the emvData
     */
    public String getEmvData()
    {
        return emvData;
    }

    /**
     * @param emvData the emvData to set
     */
    public void setEmvData( String emvData )
    {
        this.emvData = emvData;
    }

    /**
     * @param chipAndPin the chipAndPin to set
     */
    public void setChipAndPin( boolean chipAndPin )
    {
        this.chipAndPin = chipAndPin;
    }

    /**
     * @return the chipAndPin
     */
    public boolean isChipAndPin()
    {
        return chipAndPin;
    }

    /**
     * @return the contactless
     */
    public boolean isContactless()
    {
        return contactless;
    }

    /**
     * @param contactless the contactless to set
     */
    public void setContactless( boolean contactless )
    {
        this.contactless = contactless;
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
     * @return the reversalReason
     */
    public int getReversalReason()
    {
        return reversalReason;
    }

    /**
     * @param reversalReason the reversalReason to set
     */
    public void setReversalReason( int reversalReason )
    {
        this.reversalReason = reversalReason;
    }

    /**
     * @return the merchantTradingName
     */
    public String getMerchantTradingName()
    {
        return merchantTradingName;
    }

    /**
     * @param merchantTradingName the merchantTradingName to set
     */
    public void setMerchantTradingName( String merchantTradingName )
    {
        this.merchantTradingName = merchantTradingName;
    }

    /**
     * Maps the card entry flags to a three-digit POS entry type, checked in the order contactless,
     * chip and PIN, server error.
     */
    public String getPosEntryType() {
        // Contactless wins over every other flag, so a transaction both contactless and chip and
        // PIN reports "005".
        if (isContactless()) return "005";
        else if (isChipAndPin()) return "004";
        else if (isServerError()) return "003";
        // Any transaction neither contactless nor chip and PIN, approved ones included, falls
        // through to "003", the same value as a server error.
        return "003";
    }

    // </editor-fold>

    public String getMerchantSignatureImage() {
        return merchantSignatureImage;
    }

    public void setMerchantSignatureImage(String merchantSignatureImage) {
        this.merchantSignatureImage = merchantSignatureImage;
    }


    public String getSecondGenEmvData() {
        return secondGenEmvData;
    }

    public void setSecondGenEmvData(String secondGenEmvData) {
        this.secondGenEmvData = secondGenEmvData;
    }
}
