/*
 * Holds a list of transaction summaries with a more-results flag and a total, and moves the whole
 * result through an Android Parcel. The outer writeToParcel writes the flag, then the list, then
 * the total. writeTypedList calls each TransactionSummary's own writeToParcel for the list. The
 * Parcel constructor reads the three back in that order and rebuilds each summary through
 * TransactionSummary.CREATOR. Each summary keeps a raw integer transactionStatus and derives a
 * PAYMENT_STATUS from it when asked.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GetTransactionsResponse extends BaseResponse implements Parcelable {

    /**
     * One transaction row in the list. Its writeToParcel and Parcel constructor share a fixed
     * field sequence. Adding or moving a field means changing both together, or every later field
     * is read from the wrong slot.
     */
    public static class TransactionSummary implements Parcelable {
        private String transactionId;
        private String amountAuthorized;
        private String transactionDate;
        private String invoiceNumber;
        private String approvalCode;
        private String cardType;
        private String maskedPAN;
        private String applicationLabel;
        private String transactionRequestId;
        private boolean refund;
        private String mStan;

        public String getAmount() {
            return amountAuthorized;
        }

        /**
         * Strips every comma, so "1,250.00" is stored as "1250.00"; a null argument throws
         * NullPointerException.
         */
        public void setAmount(String amountAuthorized) {
            this.amountAuthorized = amountAuthorized.replaceAll(",", "");
        }

        public String getTransactionDate() {
            return transactionDate;
        }

        public void setTransactionDate(String transactionDate) {
            this.transactionDate = transactionDate;
        }

        /**
         * @deprecated
         * Gets the transactionStatus
         * @return transactionStatus
         */
        @Deprecated
        public int getTransactionStatus() {
            return transactionStatus;
        }

        /**
         * Gets the payment status of the transaction.
         * @return transaction payment status.
         */

        public PAYMENT_STATUS getPaymentStatus(){

            // Worked out from transactionStatus on every call and stored into paymentStatus. 100
            // gives PAYMENT_APPROVED and 103 gives PAYMENT_PENDING_SIGNATURE. Any other code,
            // including the default 0, gives PAYMENT_DECLINED, so PAYMENT_UNKNOWN is never
            // returned here.
            if(getTransactionStatus()==PAYMENT_STATUS.PAYMENT_APPROVED.getPaymentStatus())
            {
                paymentStatus=PAYMENT_STATUS.PAYMENT_APPROVED;
            }
            else if(getTransactionStatus()==PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE.getPaymentStatus())
            {
                paymentStatus=PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE;
            }
            else
            {
                paymentStatus=PAYMENT_STATUS.PAYMENT_DECLINED;
            }

            return paymentStatus;
        }

        /**
         * @deprecated
         * Sets the transactionStatus
         * @param transactionStatus
         */
        @Deprecated
        public void setTransactionStatus(int transactionStatus) {
            this.transactionStatus = transactionStatus;
        }

        /**
         * The raw status code, and the only status value written to a Parcel; paymentStatus is not
         * part of the written data.
         */
        @Deprecated private int transactionStatus;

        /**
         * Each constant carries a numeric code, read through getPaymentStatus; the summary's
         * getPaymentStatus compares transactionStatus with these codes.
         */
        public enum PAYMENT_STATUS {
            PAYMENT_UNKNOWN  (0),
            PAYMENT_APPROVED  (100),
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
         * Starts as PAYMENT_UNKNOWN and is overwritten by every getPaymentStatus call.
         */
        private PAYMENT_STATUS paymentStatus = PAYMENT_STATUS.PAYMENT_UNKNOWN;

        public String getTransactionRequestId() {
            return transactionRequestId;
        }

        public void setTransactionRequestId(String transactionRequestId) {
            this.transactionRequestId = transactionRequestId;
        }

        public String getApplicationLabel() {
            return applicationLabel;
        }

        public void setApplicationLabel(String applicationLabel) {
            this.applicationLabel = applicationLabel;
        }

        public String getMaskedPAN() {
            return maskedPAN;
        }

        public void setMaskedPAN(String maskedPAN) {
            this.maskedPAN = maskedPAN;
        }

        public String getCardType() {
            return cardType;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        public String getApprovalCode() {
            return approvalCode;
        }

        public void setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
        }

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public void setInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }

        public void setIsRefund(boolean isRefund){
            refund = isRefund;
        }

        public boolean getIsRefund(){
            return refund;
        }

        public String getStan() {
            return mStan;
        }

        public void setStan(String mStan) {
            this.mStan = mStan;
        }

        private String accountType;

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType){
            this.accountType = accountType;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // transactionId is written both first and fourth, and the Parcel constructor reads it
            // at both positions, so those two slots must stay paired.
            dest.writeString(transactionId);
            dest.writeString(amountAuthorized);
            dest.writeString(transactionDate);
            dest.writeString(transactionId);
            dest.writeString(invoiceNumber);
            dest.writeString(approvalCode);
            dest.writeString(cardType);
            dest.writeString(maskedPAN);
            dest.writeString(applicationLabel);
            dest.writeString(transactionRequestId);
            // Written as a plain int. refund follows as one byte, 1 for true and 0 for false.
            dest.writeInt(transactionStatus);
            dest.writeByte((byte)(refund ? 1 : 0));
            dest.writeString(mStan);
            dest.writeString(getAccountType());
        }

        /* Constructor to be used to restore saved response from Parcel*/

        TransactionSummary(Parcel source) {
            // Reads in exactly the order writeToParcel wrote. The second read of transactionId
            // replaces the first with the same written value.
            transactionId = source.readString();
            amountAuthorized = source.readString();
            transactionDate = source.readString();
            transactionId = source.readString();
            invoiceNumber = source.readString();
            approvalCode = source.readString();
            cardType = source.readString();
            maskedPAN = source.readString();
            applicationLabel = source.readString();
            transactionRequestId = source.readString();
            transactionStatus = source.readInt();

            if(transactionStatus==PAYMENT_STATUS.PAYMENT_APPROVED.ordinal())
            {
                paymentStatus=PAYMENT_STATUS.PAYMENT_APPROVED;
            }
            else if(transactionStatus==PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE.ordinal())
            {
                paymentStatus=PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE;
            }
            else  if(transactionStatus==PAYMENT_STATUS.PAYMENT_DECLINED.ordinal())
            {
                paymentStatus=PAYMENT_STATUS.PAYMENT_DECLINED;
            }

            // Any byte other than 1 restores refund as false.
            refund = (source.readByte() == 1);
            mStan = source.readString();
            setAccountType(source.readString());
        }

        /**
         * Builds a summary in code; all strings stay null and transactionStatus stays 0 until set.
         */
        public TransactionSummary() { }

        /**
         * readTypedList in the outer Parcel constructor calls this creator once per list element.
         * createFromParcel hands the Parcel to the package-private constructor.
         */
        public static final Parcelable.Creator<TransactionSummary> CREATOR = new Parcelable.Creator<TransactionSummary>() {
            @Override
            public TransactionSummary createFromParcel(Parcel source) {
                return new TransactionSummary(source);
            }

            @Override
            public TransactionSummary[] newArray(int size) {
                return new TransactionSummary[size];
            }
        };
    }

    private boolean hasMore;
    private String total;

    /**
     * Created at declaration, so it is never null and the Parcel constructor can fill it in place.
     * There is no setter, so callers add summaries to the list returned by
     * getTransactionSummaries.
     */
    private ArrayList<TransactionSummary> transactionSummaries = new ArrayList<TransactionSummary>();

    public GetTransactionsResponse() { }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean IsHasMore() {
        return hasMore;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes show up in this response and in
     * what writeToParcel writes.
     */
    public ArrayList<TransactionSummary> getTransactionSummaries() {
        return transactionSummaries;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /* Constructor to be used to restore saved response from Parcel*/

    public GetTransactionsResponse(Parcel source)
    {
        // hasMore, the list and total are read back in the order they were written.
        hasMore = (source.readByte() == 1);
        // Fills the list made by the field initializer, which runs before this body.
        // TransactionSummary.CREATOR builds each element.
        source.readTypedList(transactionSummaries, TransactionSummary.CREATOR);
        total = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, flag first, then the typed list, then total, must match the Parcel constructor.
        dest.writeByte((byte)(hasMore ? 1 : 0));
        dest.writeTypedList(getTransactionSummaries());
        dest.writeString(total);
    }

    /**
     * createFromParcel delegates to the Parcel constructor; newArray only allocates an empty array
     * of the given size.
     */
    public static final Parcelable.Creator<GetTransactionsResponse> CREATOR = new Parcelable.Creator<GetTransactionsResponse>() {
        @Override
        public GetTransactionsResponse createFromParcel(Parcel source) {
            return new GetTransactionsResponse(source);
        }

        @Override
        public GetTransactionsResponse[] newArray(int size) {
            return new GetTransactionsResponse[size];
        }
    };
}
