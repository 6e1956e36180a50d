package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details of one transaction, carried between components as a Parcelable; the field order in
 * writeToParcel and the Parcel constructor must stay identical.
 */
public class GetTransactionDetailsResponse extends BaseResponse implements Parcelable {
    private String responseCode;
    private String errorMessage;
    private String amount;
    private String refundedAmount;
    private String transactionDate;
    private String transactionRequestId;
    private String traceNumber;
    private String transactionTime;
    private String cardHolderName;
    private String cardType;
    private String maskedPAN;
    private String applicationLabel;
    private String invoiceNumber;
    private String notes;
    private String transLocalDate;
    private String transactionUTCDate;
    private String transTimezoneDSTString;
    private String accountType;
    private String surcharge;
    private String merchantTradingName;
    /**
     * Kept next to paymentStatus and still written to and read from the parcel, so removing it
     * shifts every later field.
     */
    @Deprecated private int transactionStatus;
    private boolean isRefund;
    private boolean isUserCanRefund;
    private byte[] receipt;
    public enum PAYMENT_STATUS {
        PAYMENT_UNKNOWN  (0),
        PAYMENT_APPROVED  (100),
        PAYMENT_CANCELLED  (101),
        PAYMENT_PENDING_SIGNATURE  (103),
        PAYMENT_DECLINED  (104);

        private final int value;

        private PAYMENT_STATUS(int value) {
            this.value = value;
        }

        public final int getPaymentStatus() {
            return value;
        }


    }

    /**
     * Defaults to unknown until a status is set; writeToParcel calls
     * getPaymentStatus().getPaymentStatus(), so setting this to null makes parceling throw.
     */
    private PAYMENT_STATUS paymentStatus = PAYMENT_STATUS.PAYMENT_UNKNOWN;

    /**
     * Gets a response code from SDK
     * @return response code from SDK
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Set the transaction response code.
     * @param responseCode response code
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Gets error message if any
     * @return Error message string
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the error message
     * @param errorMessage error message string
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets authorized amount
     * @return authorized amount string
     */
    public String getAmount() {
        return amount;
    }

    /**
     * Sets the actual amount for transaction, with commas removed
     * @param amount actual amount
     */
    public void setAmount(String amount) {
        // Commas are stripped, so "1,250.00" is stored as "1250.00"; a null amount throws
        // NullPointerException here.
        this.amount = amount.replaceAll(",", "");
    }

    /**
     * Gets refund amount
     * @return refund amount string
     */
    public String getRefundedAmount() {
        return refundedAmount;
    }

    /**
     * Sets the refunded amount, with commas removed
     * @param refundedAmount refund amount
     */
    public void setRefundedAmount(String refundedAmount) {
        // Same comma stripping as setAmount, and a null value throws here as well.
        this.refundedAmount = refundedAmount.replaceAll(",", "");
    }

    /**
     * Gets transaction date
     * @return transaction date string
     */
    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * Sets the transaction date
     * @param transactionDate transaction date string
     */
    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    /**
     * Gets the transaction request id
     * @return transaction request id
     */
    public String getTransactionRequestId() {
        return transactionRequestId;
    }

    /**
     * Sets the transaction request id
     * @param transactionRequestId transaction request id
     */
    public void setTransactionRequestId(String transactionRequestId) {
        this.transactionRequestId = transactionRequestId;
    }

    /**
     * Gets the emv card application label
     * @return Application label string
     */
    public String getApplicationLabel() {
        return applicationLabel;
    }

    /**
     * Sets the emv card application label
     * @param applicationLabel Application label string
     */
    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    /**
     * Gets the display card number
     * @return display card number string
     */
    public String getMaskedPAN() {
        return maskedPAN;
    }

    /**
     * Sets the display card number
     * @param maskedPAN display card number string
     */
    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    /**
     * Gets the transaction invoice number
     * @return transaction invoice number string
     */
    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    /**
     * Sets the transaction invoice number
     * @param invoiceNumber transaction invoice number string
     */
    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * sets the trace number for transaction
     * @param traceNumber transaction trace number
     */
    public void setTraceNumber(String traceNumber) {
        this.traceNumber = traceNumber;
    }

    /**
     * gets the transaction traceNumber
     * @return transaction trace number string
     */
    public String getTraceNumber() {
        return traceNumber;
    }

    /**
     * sets the cardHolder name
     * @param cardHolderName cardHolder name string
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * gets the card holder name
     * @return cardHolder name
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
    * Gets the merchant trading name
    * @return merchant trading name string
     */
    public String getMerchantTradingName() {
        return merchantTradingName;
    }

    /**
     * Generic method for set merchant trading name
     * @param merchantTradingName The merchant trading name to be set
     */
    public void setMerchantTradingName(String merchantTradingName) {
        this.merchantTradingName = merchantTradingName;
    }

    /**
     * sets the transaction notes
     * @param notes - transaction notes string
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @deprecated
     * Gets the transaction status from SDK
     * @return transaction status from SDK
     */
    @Deprecated
    public int getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Sets the transaction status from SDK
     * @param transactionStatus sets the transaction status.
     */
    @Deprecated
    public void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    /**
     * Gets the payment status of the transaction.
     * @return transaction payment status.
     */

    public PAYMENT_STATUS getPaymentStatus(){

        return paymentStatus;
    }

    public void setPaymentStatus(PAYMENT_STATUS status)
    {
         paymentStatus=status;
    }

    /**
     * Gets the transaction refund or not
     * @return - true if transaction refunded or false
     */
    public boolean IsRefund() {
        return isRefund;
    }

    public void setIsRefund(boolean isRefund){
        this.isRefund = isRefund;
    }

    /**
     * Gets the whether the transaction can be refunded
     * @return - true if refund is possible
     */
    public boolean isUserCanRefund() {
        return isUserCanRefund;
    }

    /**
     * Generic method for setting whether a refund can be made via SDK
     * @param canRefund boolean to be set whether a refund can be made
     */
    public void setIsUserCanRefund(boolean canRefund){
        this.isUserCanRefund = canRefund;
    }

    /**
     * sets the local date of transaction.
     * @param transLocalDate transaction localdate string
     */
    public void setTransLocalDate(String transLocalDate) {
        this.transLocalDate = transLocalDate;
    }

    /**
     * Getter method for getting the transaction local date
     * @return - The transaction local date
     */
    public String getTransLocalDate() {
        return transLocalDate;
    }

    /**
     * Generic setter method for setting the time zone DST string
     * @param transTimezoneDSTString the transaction time zone DST string
     */
    public void setTransTimezoneDSTString(String transTimezoneDSTString) {
        this.transTimezoneDSTString = transTimezoneDSTString;
    }

    /**
     * Getter method for getting the time zone DST string
     * @return - The time zone DST string
     */
    public String getTransTimezoneDSTString() {
        return transTimezoneDSTString;
    }

    /**
     * Generic method for set the transaction UTC date
     * @param transactionUTCDate The transaction UTC date
     */
    public void setTransactionUTCDate(String transactionUTCDate) {
        this.transactionUTCDate = transactionUTCDate;
    }

    /**
     * Getter method for getting the transaction account type
     * @return The transaction account type
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * Generic setter method for setting the transaction account type
     * @param accountType The transaction account type
     */
    public void setAccountType(String accountType){
        this.accountType = accountType;
    }

    /**
     * Getter method for getting the transaction UTC date
     * @return The transaction UTC date
     */
    public String getTransactionUTCDate() {
        return transactionUTCDate;
    }

    /**
     * Getter method for getting the time of the transaction
     * @return The transaction time
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Generic method for set the transaction time
     * @param transactionTime The transaction time
     */
    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    /**
     * Generic method for set the surcharge amount
     * @param surcharge The surcharge amount to be set
     */
    public void setSurcharge(String surcharge){
        this.surcharge= surcharge;
    }

    /**
     * Getter method for getting the surcharge amount
     * @return The surcharge amount for the transaction
     */
    public String getSurcharge(){return this.surcharge;}

    /**
     * Getter method for getting the receipt of the transaction
     * @return The transaction receipt
     */
    public byte[] getReceipt() {
        return receipt;
    }

    public void setReceipt(byte[] receipt) {
        this.receipt = receipt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAmount());
        dest.writeString(getRefundedAmount());
        dest.writeString(getTransactionDate());
        dest.writeString(getInvoiceNumber());
        dest.writeString(getCardType());
        dest.writeString(getMaskedPAN());
        dest.writeString(getApplicationLabel());
        dest.writeString(getTransactionRequestId());
        dest.writeString(getTraceNumber());
        dest.writeString(getCardHolderName());
        dest.writeString(getNotes());
        // The deprecated int status is written before the payment status, and the Parcel
        // constructor reads them in that order.
        dest.writeInt(getTransactionStatus());
        // Written as its numeric code, not the ordinal, so PAYMENT_APPROVED goes out as 100 and
        // PAYMENT_PENDING_SIGNATURE as 103.
        dest.writeInt(getPaymentStatus().getPaymentStatus());

        // Booleans travel as one byte each, 1 for true and 0 for false, and are read back by
        // comparing with 1.
        dest.writeByte((byte)(this.isRefund ? 1 : 0));
        dest.writeByte((byte) (this.isUserCanRefund ? 1 : 0));

        dest.writeString(getTransLocalDate());
        dest.writeString(getTransactionUTCDate());
        dest.writeString(getTransTimezoneDSTString());
        dest.writeString(getAccountType());
        dest.writeString(getTransactionTime());
        dest.writeString(getSurcharge());
        dest.writeString(getMerchantTradingName());
        // A length prefix goes first so the reader can size its array; a null receipt is sent as
        // length 0 with no array after it.
        if(getReceipt() != null) {
            dest.writeInt(getReceipt().length);
            dest.writeByteArray(getReceipt());
        }
        else{
            dest.writeInt(0);
        }
    }

    public GetTransactionDetailsResponse() { }

    /* Constructor to be used to restore saved response from Parcel*/
    public GetTransactionDetailsResponse(Parcel source) {
        // Reads fields in exactly the order writeToParcel wrote them; any change on one side must
        // be mirrored on the other.
        amount = source.readString();
        refundedAmount = source.readString();
        setTransactionDate(source.readString());
        setInvoiceNumber(source.readString());
        setCardType(source.readString());
        setMaskedPAN(source.readString());
        setApplicationLabel(source.readString());
        setTransactionRequestId(source.readString());
        setTraceNumber(source.readString());
        setCardHolderName(source.readString());
        setNotes(source.readString());
        setTransactionStatus(source.readInt());
        int paymentStatus;
        paymentStatus =source.readInt();
        // Codes 0, 100, 101 and 103 are mapped back by value; every other code comes back as
        // PAYMENT_DECLINED.
        if(paymentStatus==PAYMENT_STATUS.PAYMENT_APPROVED.getPaymentStatus())
        {
            setPaymentStatus(PAYMENT_STATUS.PAYMENT_APPROVED);
        }
        else if(paymentStatus==PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE.getPaymentStatus())
        {
            setPaymentStatus(PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE);
        }
        else if(paymentStatus==PAYMENT_STATUS.PAYMENT_CANCELLED.getPaymentStatus())
        {
            setPaymentStatus(PAYMENT_STATUS.PAYMENT_CANCELLED);
        }
        else if(paymentStatus==PAYMENT_STATUS.PAYMENT_UNKNOWN.getPaymentStatus())
        {
            setPaymentStatus(PAYMENT_STATUS.PAYMENT_UNKNOWN);
        }
        else
        {
            setPaymentStatus(PAYMENT_STATUS.PAYMENT_DECLINED);
        }
        setIsRefund(source.readByte() == 1);
        setIsUserCanRefund(source.readByte() == 1);
        setTransLocalDate(source.readString());
        setTransactionUTCDate(source.readString());
        setTransTimezoneDSTString(source.readString());
        setAccountType(source.readString());
        setTransactionTime(source.readString());
        setSurcharge(source.readString());
        setMerchantTradingName(source.readString());
        int length = source.readInt();
        // A length of 0 leaves the receipt null instead of an empty array, so a receipt that was
        // empty when written reads back as null.
        byte[] receipt = new byte[length];
        if(receipt.length !=0 ){
            source.readByteArray(receipt);
            setReceipt(receipt);
        }
    }

    public static final Parcelable.Creator<GetTransactionDetailsResponse> CREATOR = new Parcelable.Creator<GetTransactionDetailsResponse>() {
        @Override
        public GetTransactionDetailsResponse createFromParcel(Parcel source) {
            return new GetTransactionDetailsResponse(source);
        }

        @Override
        public GetTransactionDetailsResponse[] newArray(int size) {
            return new GetTransactionDetailsResponse[size];
        }

    };
}
