/*
 * Plain mutable holder whose only logic is getPosEntryType. The transaction id, application label
 * and card holder name have package-private accessors, so only code in the handlers package reads
 * or sets them, and the legacy POS entry mode is fixed by the constructor with no setter. The chip
 * and PIN, contactless and installed flags are independent, so several may be true at once;
 * getPosEntryType decides which one wins.
 */
package com.cyvenia.mintegrate.sdk.handlers;

/**
 * Holds the card transaction's data: the server's answer to the online authorisation, the EMV
 * data and signatures to send on, the reversal reason, and the flags that give the POS entry type.
 */
public class UpdateFile {

    private String transactionId;
    private String applicationLabel;
    private String cardHolderName;
    private String signatureImage;
    private String emvData;
    private boolean chipAndPin = false;
    private boolean contactless = false;
    private boolean installed = false;
    /**
     * streamed is stored and returned but does not affect the POS entry type.
     */
    private boolean streamed = false;
    /**
     * Starts at zero and changes only through setReversalReason.
     */
    private int reversalReason;
    private String merchantTradingName;
    private String merchantSignatureImage;
    /**
     * Held separately from emvData; nothing in this class combines the EMV data fields.
     */
    private String secondGenEmvData;
    /**
     * Read only by getPosEntryType, where it matters only for an installed transaction that is
     * neither contactless nor chip and PIN.
     */
    private boolean legacyPosEntryMode;
    /**
     * True by default, unlike the other flags, which start false.
     */
    private boolean checkDuplicate = true;
    private String supplementaryEmvData;

    public UpdateFile(boolean legacyPosEntryMode) {
        this.legacyPosEntryMode = legacyPosEntryMode;
    }

    /**
     * Package-private, like the application label and card holder name accessors below.
     */
    String getTransactionId() {
        return transactionId;
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    String getApplicationLabel() {
        return applicationLabel;
    }

    void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    String getCardHolderName() {
        return cardHolderName;
    }

    void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getSignatureImage() {
        return signatureImage;
    }

    public void setSignatureImage(String signatureImage) {
        this.signatureImage = signatureImage;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public void setChipAndPin(boolean chipAndPin) {
        this.chipAndPin = chipAndPin;
    }

    public boolean isChipAndPin() {
        return chipAndPin;
    }

    public boolean isContactless() {
        return contactless;
    }

    public void setContactless(boolean contactless) {
        this.contactless = contactless;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isStreamed() {
        return streamed;
    }

    public void setStreamed(boolean streamed) {
        this.streamed = streamed;
    }

    public int getReversalReason() {
        return reversalReason;
    }

    public void setReversalReason(int reversalReason) {
        this.reversalReason = reversalReason;
    }

    public String getMerchantTradingName() {
        return merchantTradingName;
    }

    public void setMerchantTradingName(String merchantTradingName) {
        this.merchantTradingName = merchantTradingName;
    }

    /**
     * Precedence is contactless (005), then chip and PIN (004), then installed (006 only in legacy
     * POS entry mode). Everything else returns 003. For example, a transaction flagged both chip
     * and PIN and contactless returns 005.
     */
    public String getPosEntryType() {
        if (isContactless()) {
            return "005";
        } else if (isChipAndPin()) {
            return "004";
        } else if (isInstalled()) {
            // Example: installed with legacy mode off returns 003, the same as a transaction with
            // no flags, while legacy mode on returns 006.
            if(legacyPosEntryMode) {
                return "006";
            }
            else {
                return "003";
            }
        }
        return "003";
    }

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

    public boolean isCheckDuplicate() {
        return checkDuplicate;
    }

    public void setCheckDuplicate(boolean checkDuplicate) {
        this.checkDuplicate = checkDuplicate;
    }

    public String getSupplementaryEmvData() {
        return supplementaryEmvData;
    }

    public void setSupplementaryEmvData(String supplementaryEmvData) {
        this.supplementaryEmvData = supplementaryEmvData;
    }
}
