/*
 * Carries the outcome of a payment or refund as plain fields filled through setters, and lets the
 * object be passed between Android components as a Parcelable. writeToParcel writes six strings, a
 * refund byte, three enum ordinals and three more strings in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order and turns each ordinal
 * back into its enum constant. Status, card scheme and account type start as NONE, NONE and
 * UNKNOWN, so a fresh object has a non-null enum for each ordinal write.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object which holds all the data from payment response including application label, transaction status
 * and card scheme.
 */
public class SubmitPaymentResponse extends BaseResponse implements Parcelable {

    private String mTransactionDate;
    private String mTransactionRequestID;
    private String mApplicationLabel;
    private String mDeclineReason;
    private String mMaskedPAN;
    private String mCardHolderName;
    private boolean mIsRefund;
    /**
     * This field and mCardScheme and mAccountType must stay non-null, because writeToParcel calls
     * ordinal() on each; passing null to their setters makes a later write throw
     * NullPointerException.
     */
    private Status mTransactionStatus = Status.NONE;
    private CARD_SCHEMES mCardScheme = CARD_SCHEMES.NONE;
    private String mTransactionAmount;
    private AccountType mAccountType = AccountType.UNKNOWN;
    private String mMerchantTradingName;
    private String mSurchargeAmount;
    private String mInternamErrorMsg;
    private int mInternalErrorCode;

    /**
     * Constant order is part of the parcel format: UNKNOWN is 0, CREDIT 1, SAVING 2 and CHEQUE 3,
     * and writeToParcel stores these ordinals.
     */
    public enum AccountType {
        UNKNOWN,
        CREDIT,
        SAVING,
        CHEQUE;

        /**
         * Looks up a constant by its exact, case-sensitive name, so "SAVING" gives SAVING.
         * Enum.valueOf throws IllegalArgumentException for an unknown name such as "saving" and
         * NullPointerException for null.
         */
        public static AccountType fromName(String name) {
            return Enum.valueOf(AccountType.class, name);
        }

        /**
         * values() already builds a new array on each call, and the clone adds one more copy, so
         * callers can change the result without affecting the enum.
         */
        public static AccountType[] copyAll() {
            return values().clone();
        }
    }

    /**
     * Parcelled by ordinal, so NONE is 0, APPROVED 1, DECLINED 2 and CANCELLED 3; reordering these
     * constants changes how existing ordinals read back.
     */
    public enum Status {
        NONE,
        APPROVED,
        DECLINED,
        CANCELLED
    }

    /**
     * Parcelled by ordinal in the same way: NONE 0, MASTERCARD 1, VISA 2, AMEX 3.
     */
    public enum CARD_SCHEMES {
        NONE,
        MASTERCARD,
        VISA,
        AMEX
    }

    public String getTransactionDate() {
        return mTransactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.mTransactionDate = transactionDate;
    }

    public String getTransactionRequestID() {
        return mTransactionRequestID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        this.mTransactionRequestID = transactionRequestID;
    }

    public String getMaskedPAN() {
        return mMaskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.mMaskedPAN = maskedPAN;
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    public void setIsTransactionRefund(boolean isTransactionRefund) {
        this.mIsRefund = isTransactionRefund;
    }

    public Status getTransactionStatus() {
        return mTransactionStatus;
    }

    public void setTransactionStatus(Status transactionStatus) {
        this.mTransactionStatus = transactionStatus;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.mApplicationLabel = applicationLabel;
    }

    public String getApplicationLabel() {
        return mApplicationLabel;
    }

    public String getCardHolderName() {
        return mCardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.mCardHolderName = cardHolderName;
    }

    public String getTransactionAmount() {
        return mTransactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.mTransactionAmount = transactionAmount;
    }

    public CARD_SCHEMES getCardScheme() {
        return mCardScheme;
    }

    public void setCardScheme(CARD_SCHEMES mCardScheme) {
        this.mCardScheme = mCardScheme;
    }

    public String getDeclineReason() {
        return mDeclineReason;
    }

    public void setDeclineReason(String declineReason) {
        this.mDeclineReason = declineReason;
    }

    public AccountType getAccountType() {
        return mAccountType;
    }

    public void setAccountType(AccountType accountType) {
        this.mAccountType = accountType;
    }

    public String getMerchantTradingName() {
        return mMerchantTradingName;
    }

    public void setMerchantTradingName(String merchantTradingName) {
        this.mMerchantTradingName = merchantTradingName;
    }

    public String getSurchargeAmount() {
        return mSurchargeAmount;
    }

    public void setSurchargeAmount(String surchargeAmount) {
        this.mSurchargeAmount = surchargeAmount;
    }

    public String getInternalErrorMsg() {
        return mInternamErrorMsg;
    }

    public void setInternalErrorMsg(String internalErrorMsg) {
        this.mInternamErrorMsg = internalErrorMsg;
    }

    public int getInternalErrorCode() {
        return mInternalErrorCode;
    }

    public void setInternalErrorCode(int internalErrorCode) {
        this.mInternalErrorCode = internalErrorCode;
    }

    public SubmitPaymentResponse() {
    }

    // ################# Parcelable methods ###########################

    @Override
    public int describeContents() {
        // Zero tells the framework that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds objects;
     * createFromParcel and newArray only delegate to parseParcel and allocateArray.
     */
    public static final Parcelable.Creator<SubmitPaymentResponse> CREATOR = new Parcelable.Creator<SubmitPaymentResponse>() {

        public SubmitPaymentResponse parseParcel(Parcel source) {
            return new SubmitPaymentResponse(source);
        }

        public SubmitPaymentResponse[] allocateArray(int size) {
            return new SubmitPaymentResponse[size];
        }

        @Override
        public SubmitPaymentResponse[] newArray(int size) {
            return allocateArray(size);
        }

        @Override
        public SubmitPaymentResponse createFromParcel(Parcel source) {
            return parseParcel(source);
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, because a Parcel has no field names;
     * reading one value out of turn would shift every later value into the wrong field.
     */
    public SubmitPaymentResponse(Parcel parcel) {
        mTransactionDate = parcel.readString();
        mTransactionRequestID = parcel.readString();
        mMaskedPAN = parcel.readString();
        mApplicationLabel = parcel.readString();
        mCardHolderName = parcel.readString();
        mDeclineReason = parcel.readString();
        // Only a byte of 1 means refund, and 0 or any other byte gives false.
        mIsRefund = parcel.readByte() == 1;

        // Compared with each constant's ordinal rather than used as an index into values(), so an
        // out-of-range int such as 7 or -1 falls back to NONE instead of throwing, while 3 gives
        // CANCELLED.
        int transactionStatus = parcel.readInt();
        if (Status.APPROVED.ordinal() == transactionStatus) mTransactionStatus = Status.APPROVED;
        else if (Status.CANCELLED.ordinal() == transactionStatus)
            mTransactionStatus = Status.CANCELLED;
        else if (Status.DECLINED.ordinal() == transactionStatus)
            mTransactionStatus = Status.DECLINED;
        else mTransactionStatus = Status.NONE;

        // Same fallback rule: 2 gives VISA, and any value other than 1 to 3 gives NONE.
        int cardScheme = parcel.readInt();
        if (CARD_SCHEMES.MASTERCARD.ordinal() == cardScheme) mCardScheme = CARD_SCHEMES.MASTERCARD;
        else if (CARD_SCHEMES.VISA.ordinal() == cardScheme) mCardScheme = CARD_SCHEMES.VISA;
        else if (CARD_SCHEMES.AMEX.ordinal() == cardScheme) mCardScheme = CARD_SCHEMES.AMEX;
        else mCardScheme = CARD_SCHEMES.NONE;

        mTransactionAmount = parcel.readString();

        // 1 gives CREDIT and 3 gives CHEQUE, while 0 or any unmatched value gives UNKNOWN.
        final int accountType = parcel.readInt();
        if (AccountType.CHEQUE.ordinal() == accountType) mAccountType = AccountType.CHEQUE;
        else if (AccountType.SAVING.ordinal() == accountType) mAccountType = AccountType.SAVING;
        else if (AccountType.CREDIT.ordinal() == accountType) mAccountType = AccountType.CREDIT;
        else mAccountType = AccountType.UNKNOWN;
        
        setMerchantTradingName(parcel.readString());
        setSurchargeAmount(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the layout the Parcel constructor depends on: date, request ID, masked
        // PAN, label, holder name, decline reason, refund byte, status, scheme, amount, account
        // type, trading name, surcharge. Any new field must go at the same position in both
        // methods.
        parcel.writeString(mTransactionDate);
        parcel.writeString(mTransactionRequestID);
        parcel.writeString(mMaskedPAN);
        parcel.writeString(mApplicationLabel);
        parcel.writeString(mCardHolderName);
        parcel.writeString(mDeclineReason);
        parcel.writeByte((byte) (mIsRefund ? 1 : 0));
        parcel.writeInt(mTransactionStatus.ordinal());
        parcel.writeInt(mCardScheme.ordinal());
        parcel.writeString(mTransactionAmount);
        parcel.writeInt(mAccountType.ordinal());
        parcel.writeString(getMerchantTradingName());
        parcel.writeString(getSurchargeAmount());
    }
}
