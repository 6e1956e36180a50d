/*
 * Holds the outcome of a submitted payment (status, card and account details, amounts, error info
 * and receipt bytes) and can travel through an Android Parcel. Enum fields go into the parcel as
 * ordinal integers, and the Parcel constructor turns them back through if-else chains that fall
 * back to a default on unrecognised numbers. The write order in writeToParcel and the read order
 * in the Parcel constructor must stay in step, and the internal error message and code are not
 * part of the parcel.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class SubmitPaymentResponse extends BaseResponse implements Parcelable {

    private String mInternalErrorMsg;

    /**
     * Parcelled by ordinal, APPROVED 0, DECLINED 1, CANCELLED 2, PENDING 3, so reordering
     * constants changes how written numbers are read back.
     */
    public enum Status {
        APPROVED, DECLINED, CANCELLED, PENDING
    }

    public enum AccountType {
        UNKNOWN,
        CREDIT,
        SAVING,
        CHEQUE,
        CURRENT,
        CREDIT_LINE,
        DEFAULT;

        /**
         * Returns a copy of the constants array, so callers can change it without affecting the
         * enum.
         */
        public static AccountType[] copyValues() {
            return AccountType.values().clone();
        }

        /**
         * Matches the exact constant name, so "SAVING" works while "saving" throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static AccountType fromName(String accountType) {
            return Enum.valueOf(AccountType.class, accountType);
        }
    }

    public String getInternalErrorMsg() {
        return mInternalErrorMsg;
    }

    public void setInternalErrorMsg(String internalErrorMsg) {
        mInternalErrorMsg = internalErrorMsg;
    }

    private int mInternalErrorCode;

    public int getInternalErrorCode() {
        return mInternalErrorCode;
    }

    public void setInternalErrorCode(int internalErrorCode) {
        mInternalErrorCode = internalErrorCode;
    }

    private String mTransactionDate;

    private String mTransactionRequestID;

    private String mMaskedPAN;

    private boolean mIsRefund;

    private boolean mIsVoid;

    private Status mTransactionStatus;

    private String mApplicationLabel;

    private String mCardHolderName;

    private String mTransactionAmount;

    private String mDeclineReason;

    /**
     * Parcelled by ordinal, NONE being 0.
     */
    public enum CARD_SCHEMES {
        NONE, MASTERCARD, VISA, AMEX, UICC
    }

    private CARD_SCHEMES mCardScheme;

    private AccountType mAccountType;

    private String mMerchantTradingName;

    private String mSurchargeAmount;

    /**
     * Receipt bytes, exposed through getReceiptData and setReceiptData.
     */
    private byte[] data;

    /**
     * Sets scheme and account type to non-null defaults, which writeToParcel relies on since it
     * calls ordinal() on both.
     */
    public SubmitPaymentResponse() {
        mCardScheme = CARD_SCHEMES.NONE;
        mAccountType = AccountType.UNKNOWN;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; moving one read shifts every
     * later value.
     */
    public SubmitPaymentResponse(Parcel in) {
        mTransactionDate = in.readString();
        mTransactionRequestID = in.readString();
        mMaskedPAN = in.readString();
        mApplicationLabel = in.readString();
        mCardHolderName = in.readString();
        mDeclineReason = in.readString();
        mIsRefund = in.readByte() == 1;
        // A status number of 0, 1 or 2 picks APPROVED, DECLINED or CANCELLED; any other number, 3
        // or 7 alike, becomes PENDING.
        int status = in.readInt();
        if (Status.APPROVED.ordinal() == status) {
            mTransactionStatus = Status.APPROVED;
        } else if (Status.CANCELLED.ordinal() == status) {
            mTransactionStatus = Status.CANCELLED;
        } else if (Status.DECLINED.ordinal() == status) {
            mTransactionStatus = Status.DECLINED;
        } else {
            mTransactionStatus = Status.PENDING;
        }
        int scheme = in.readInt();
        // Any scheme ordinal that is not recognised falls through to NONE.
        if (CARD_SCHEMES.MASTERCARD.ordinal() == scheme) {
            mCardScheme = CARD_SCHEMES.MASTERCARD;
        } else if (CARD_SCHEMES.VISA.ordinal() == scheme) {
            mCardScheme = CARD_SCHEMES.VISA;
        } else if (CARD_SCHEMES.AMEX.ordinal() == scheme) {
            mCardScheme = CARD_SCHEMES.AMEX;
        } else if (CARD_SCHEMES.UICC.ordinal() == scheme) {
            mCardScheme = CARD_SCHEMES.UICC;
        } else {
            mCardScheme = CARD_SCHEMES.NONE;
        }
        mTransactionAmount = in.readString();

        // UNKNOWN has ordinal 0, so a written 0 falls to the final branch and still comes back as
        // UNKNOWN.
        int accountType = in.readInt();
        // Any account type ordinal that is not recognised comes back as UNKNOWN.
        if (AccountType.CHEQUE.ordinal() == accountType) {
            mAccountType = AccountType.CHEQUE;
        } else if (AccountType.SAVING.ordinal() == accountType) {
            mAccountType = AccountType.SAVING;
        } else if (AccountType.CREDIT.ordinal() == accountType) {
            mAccountType = AccountType.CREDIT;
        } else if (AccountType.CURRENT.ordinal() == accountType) {
            mAccountType = AccountType.CURRENT;
        } else if (AccountType.CREDIT_LINE.ordinal() == accountType) {
            mAccountType = AccountType.CREDIT_LINE;
        } else if (AccountType.DEFAULT.ordinal() == accountType) {
            mAccountType = AccountType.DEFAULT;
        } else {
            mAccountType = AccountType.UNKNOWN;
        }

        setMerchantTradingName(in.readString());
        setSurchargeAmount(in.readString());
        mIsVoid = in.readByte() == 1;
        // The receipt bytes are read last, matching the last write.
        data = in.createByteArray();
    }

    public String getTransactionDate() {
        return mTransactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        mTransactionDate = transactionDate;
    }

    public String getTransactionRequestID() {
        return mTransactionRequestID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        mTransactionRequestID = transactionRequestID;
    }

    public String getMaskedPAN() {
        return mMaskedPAN;
    }

    public void setMaskedPAN(String mMaskedPAN) {
        this.mMaskedPAN = mMaskedPAN;
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    /**
     * Void and refund are separate flags, each parcelled as its own byte.
     */
    public void setIsTransactionVoid(boolean isVoid) {
        mIsVoid = isVoid;
    }

    public boolean isVoidTransaction() {
        return mIsVoid;
    }

    public void setIsTransactionRefund(boolean isRefund) {
        mIsRefund = isRefund;
    }

    public Status getTransactionStatus() {
        return mTransactionStatus;
    }

    public void setTransactionStatus(Status transactionStatus) {
        mTransactionStatus = transactionStatus;
    }

    public void setApplicationLabel(String appLabel) {
        mApplicationLabel = appLabel;
    }

    public String getApplicationLabel() {
        return mApplicationLabel;
    }

    public String getCardHolderName() {
        return mCardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    public String getTransactionAmount() {
        return mTransactionAmount;
    }

    public void setTransactionAmount(String transAmount) {
        mTransactionAmount = transAmount;
    }

    public CARD_SCHEMES getCardScheme() {
        return mCardScheme;
    }

    public void setCardScheme(CARD_SCHEMES scheme) {
        mCardScheme = scheme;
    }

    public String getDeclineReason() {
        return mDeclineReason;
    }

    public void setDeclineReason(String declineReason) {
        mDeclineReason = declineReason;
    }

    public AccountType getAccountType() {
        return mAccountType;
    }

    public void setAccountType(AccountType accountType) {
        mAccountType = accountType;
    }

    public String getMerchantTradingName() {
        return mMerchantTradingName;
    }

    public void setMerchantTradingName(String mMerchantTradingName) {
        this.mMerchantTradingName = mMerchantTradingName;
    }

    public String getSurchargeAmount() {
        return mSurchargeAmount;
    }

    public void setSurchargeAmount(String mSurchargeAmount) {
        this.mSurchargeAmount = mSurchargeAmount;
    }


    public byte[] getReceiptData() {
        return data;
    }

    public void setReceiptData(byte[] receiptData) {
        this.data = receiptData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans become single bytes of 1 or 0 and enums their ordinals; mCardScheme and
     * mAccountType must be non-null when this runs, since ordinal() is called on them directly.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTransactionDate);
        out.writeString(mTransactionRequestID);
        out.writeString(mMaskedPAN);
        out.writeString(mApplicationLabel);
        out.writeString(mCardHolderName);
        out.writeString(mDeclineReason);
        out.writeByte((byte) (mIsRefund ? 1 : 0));
        out.writeInt(mTransactionStatus == null ? Status.PENDING.ordinal() : mTransactionStatus.ordinal());
        out.writeInt(mCardScheme.ordinal());
        out.writeString(mTransactionAmount);
        out.writeInt(mAccountType.ordinal());
        out.writeString(getMerchantTradingName());
        out.writeString(getSurchargeAmount());
        out.writeByte((byte) (mIsVoid ? 1 : 0));
        out.writeByteArray(data);
    }

    /**
     * Lets Android rebuild this response from a Parcel and size arrays of it.
     */
    public static final Parcelable.Creator<SubmitPaymentResponse> CREATOR = new Parcelable.Creator<SubmitPaymentResponse>() {

        @Override
        public SubmitPaymentResponse[] newArray(int size) {
            return new SubmitPaymentResponse[size];
        }

        @Override
        public SubmitPaymentResponse createFromParcel(Parcel in) {
            return new SubmitPaymentResponse(in);
        }
    };
}
