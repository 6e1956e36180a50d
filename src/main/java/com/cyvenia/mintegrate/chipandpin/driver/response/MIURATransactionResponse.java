/*
 * Mutable holder for the outcome of one card transaction: card details kept as strings, a status
 * enum, decline and reversal reasons, an account type, and flags for how the card was read. No
 * field is derived from another, and each setter stores its argument exactly as given.
 * signatureRequired starts true and the two contactless flags start false. Every other field stays
 * null or false until it is set.
 */
package com.cyvenia.mintegrate.chipandpin.driver.response;

public class MIURATransactionResponse {

    /**
     * A new response holds null here, not MIURA_TRANSACTION_UNKNOWN, until setTransactionStatus is
     * called.
     */
    public static enum MIURATransactionStatus {
        MIURA_TRANSACTION_UNKNOWN,
        MIURA_TRANSACTION_APPROVED,
        MIURA_TRANSACTION_DECLINED,
        MIURA_TRANSACTION_CANCELLED,
        MIURA_TRANSACTION_PENDING
    }

    /**
     * Each constant carries a fixed numeric code, and the codes are not contiguous (0, 24, 28, 33,
     * 40 to 42, 44), so ordinal() and getCode() differ; for example TERMINAL_ERROR has ordinal 1
     * but code 24.
     */
    public static enum ReversalReason {
        // Declare the constants
        ERROR_REASON_UNKNOWN(0), TERMINAL_ERROR(24), CUSTOMER_CANCELLED(
                28), PROCESSOR_TIMEOUT(33), MAC_VALIDATION_ERROR(40), CHIP_DECLINED(41),
        TERMINAL_DISCONNECTED(42), CUSTOMER_SIGNATURE_TIMEOUT(44);
        /**
         * Set once by the constructor and never changed, so every use of a constant sees the same
         * code.
         */
        private final int code;

        // Accessor for enum values
        public int getCode() {
            return code;
        }

        // Private Constructor
        private ReversalReason(int code) {
            this.code = code;
        }

        /**
         * Returns a fresh array in declaration order, so a caller that changes it affects no other
         * caller.
         */
        public static ReversalReason[] getAll() {
            return values().clone();
        }

        /**
         * Enum.valueOf needs the exact, case-sensitive constant name, such as "CHIP_DECLINED"; an
         * unknown name throws IllegalArgumentException and null throws NullPointerException.
         */
        public static ReversalReason fromName(String name) {
            return Enum.valueOf(ReversalReason.class, name);
        }
    }

    /**
     * Carries no numeric codes, so the name or ordinal is the only key; fromName follows the same
     * Enum.valueOf rules as ReversalReason.fromName.
     */
    public static enum AccountType {
        UNKNOWN, CREDIT, SAVING, CHEQUE, CURRENT, CREDIT_LINE, DEFAULT;

        public static AccountType[] getAll() {
            return values().clone();
        }

        public static AccountType fromName(String name) {
            return Enum.valueOf(AccountType.class, name);
        }
    }

    /**
     * These strings are stored as passed, with no formatting or validation in this class.
     */
    private String maskedPan;
    private String applicationLabel;
    private String transactionDate;
    private String cardHoldersName;
    private String scheme;
    private String secondGenCrypto;

    /**
     * Defaults to true, so a response reports that a signature is needed until
     * setSignatureRequired(false) is called.
     */
    private boolean signatureRequired = true;
    private boolean chipnPin;

    /**
     * The authorized amount is kept as text and is never parsed to a number here.
     */
    private String amountAuthorized;
    private String transactionRequestId;

    private MIURATransactionStatus transactionStatus;
    private String declineReason;

    private boolean contactlessTransaction = false;

    // Account Type
    private AccountType accountType;
    /**
     * Stays null until setReversalReason is called; use getCode() on the value for the numeric
     * reason.
     */
    private ReversalReason reversalReason;

    /**
     * Defaults to false, like contactlessTransaction, until its setter is called.
     */
    private boolean contactlessMagStripeTransaction = false;
    private boolean magStripe;

    public MIURATransactionResponse() {

    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getCardHoldersName() {
        return cardHoldersName;
    }

    public void setCardHoldersName(String cardHoldersName) {
        this.cardHoldersName = cardHoldersName;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public MIURATransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(MIURATransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionRequestId() {
        return transactionRequestId;
    }

    public void setTransactionRequestId(String transactionRequestId) {
        this.transactionRequestId = transactionRequestId;
    }

    public String getAmountAuthorized() {
        return amountAuthorized;
    }

    public void setAmountAuthorized(String amountAuthorized) {
        this.amountAuthorized = amountAuthorized;
    }

    public boolean isChipnPin() {
        return chipnPin;
    }

    /**
     * Despite its name, this overload writes chipnPin just as setChipnPin does, so either one can
     * be used.
     */
    public void isChipnPin(boolean chipnPin) {
        this.chipnPin = chipnPin;
    }

    public void setChipnPin(boolean chipnPin) {
        this.chipnPin = chipnPin;
    }

    /**
     * Stores the flag in magStripe; the name carries an "Is" prefix, unlike the other setters.
     */
    public void setIsMagStripe(boolean magStripe) {
        this.magStripe = magStripe;
    }

    public String getDeclineReason() {
        return declineReason;
    }

    public void setDeclineReason(String declineReason) {
        this.declineReason = declineReason;
    }

    public void setContactlessTransaction(boolean contactlessTransaction) {
        this.contactlessTransaction = contactlessTransaction;
    }

    /**
     * Returns the same field as isContactlessTransaction; the two differ only in the case of the
     * first letter.
     */
    public boolean IsContactlessTransaction() {
        return contactlessTransaction;
    }

    public boolean isContactlessTransaction() {
        return contactlessTransaction;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public ReversalReason getReversalReason() {
        return reversalReason;
    }

    /**
     * The parameter is the enum constant itself, not the numeric code.
     */
    public void setReversalReason(ReversalReason code) {
        this.reversalReason = code;
    }

    /**
     * Returns the same field as isContactlessMagStripeTransaction below.
     */
    public boolean IsContactlessMagStripeTransaction() {
        return contactlessMagStripeTransaction;
    }

    public boolean isContactlessMagStripeTransaction() {
        return contactlessMagStripeTransaction;
    }

    public void setContactlessMagStripeTransaction(
            boolean contactlessMagStripeTransaction) {
        this.contactlessMagStripeTransaction = contactlessMagStripeTransaction;
    }

    public String getSecondGenCrypto() {
        return secondGenCrypto;
    }

    public void setSecondGenCrypto(String secondGenCrypto) {
        this.secondGenCrypto = secondGenCrypto;
    }

}
