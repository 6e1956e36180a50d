/*
 * Carries a list of transaction summaries plus a total string, and can be flattened into an
 * Android Parcel and rebuilt from one. Each TransactionSummary stores raw integer status, channel
 * and service codes and turns them into enum values only when its getters run, caching the result
 * in a field. Writing and reading must visit values in the same order: the outer object writes the
 * total, then the typed list, and each summary writes its fourteen values in a fixed sequence that
 * its Parcel constructor reads back.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GetTransactionsResponse extends BaseResponse implements Parcelable {

    /**
     * One transaction as listed by the host; it is Parcelable on its own so the outer response can
     * write it with writeTypedList and rebuild it through CREATOR.
     */
    public static class TransactionSummary implements Parcelable {

        /**
         * Each constant carries a numeric status code, e.g. PAYMENT_APPROVED is 100;
         * getPaymentStatus matches transactionStatus against these codes.
         */
        public enum PAYMENT_STATUS {

            PAYMENT_UNKNOWN(0), PAYMENT_APPROVED(100), PAYMENT_CANCELLED(
                    101), PAYMENT_PENDING_SIGNATURE(103), PAYMENT_DECLINED(
                    104);

            private final int code;

            PAYMENT_STATUS(int code) {
                this.code = code;
            }

            public final int getPaymentStatus() {
                return code;
            }

        }

        /**
         * Codes run 0 to 6 in declaration order, so each code equals its constant's ordinal, which
         * lets getPaymentChannelType index values() directly.
         */
        public enum PAYMENT_CHANNEL_TYPE {

            PAYMENT_CHANNEL_TYPE_UNKNOWN(0), PAYMENT_CHANNEL_TYPE_MPOS(
                    1), PAYMENT_CHANNEL_TYPE_MVT(2), PAYMENT_CHANNEL_TYPE_PVT(
                    3), PAYMENT_CHANNEL_TYPE_HPP(4), PAYMENT_CHANNEL_TYPE_REC(
                    5), PAYMENT_CHANNEL_TYPE_ECOM(6);

            private final int code;

            PAYMENT_CHANNEL_TYPE(int code) {
                this.code = code;
            }

            public int getPaymentChannelType() {
                return code;
            }

        }

        /**
         * Codes 0 to 4 equal the ordinals, so values()[code] returns the constant carrying that
         * code.
         */
        public enum PAYMENT_SERVICE_TYPE {

            PAYMENT_SERVICE_TYPE_UNKNOWN(0), PAYMENT_SERVICE_TYPE_CP(
                    1), PAYMENT_SERVICE_TYPE_CNP_3D(
                    2), PAYMENT_SERVICE_TYPE_CNP(3), PAYMENT_SERVICE_TYPE_DD(4);

            private final int code;

            PAYMENT_SERVICE_TYPE(int code) {
                this.code = code;
            }

            public int getPaymentServiceType() {
                return code;
            }

        }

        /**
         * amountAuthorized holds the amount with commas removed when it comes in through
         * setAmount.
         */
        private String amountAuthorized, transactionDate, transactionId;
        private String stan, approvalCode, cardType, maskedPAN,
                applicationLabel, transactionRequestId;
        /**
         * Raw numeric codes; the three enum fields below are derived from them and refreshed on
         * each matching getter call.
         */
        private int transactionStatus;
        private boolean refund;
        private String accountType;
        private int transactionChannel, transactionService;
        /**
         * Cached results of the last getter call; these defaults stand until a getter or the
         * Parcel constructor assigns them.
         */
        private PAYMENT_STATUS paymentStatus = PAYMENT_STATUS.PAYMENT_UNKNOWN;
        private PAYMENT_CHANNEL_TYPE paymentChannelType = PAYMENT_CHANNEL_TYPE.PAYMENT_CHANNEL_TYPE_UNKNOWN;
        private PAYMENT_SERVICE_TYPE paymentServiceType = PAYMENT_SERVICE_TYPE.PAYMENT_SERVICE_TYPE_UNKNOWN;

        public String getAmount() {
            return amountAuthorized;
        }

        /**
         * Strips every comma, so "1,250.00" is stored as "1250.00"; a null amount throws
         * NullPointerException because replaceAll is called on it.
         */
        public void setAmount(String amount) {
            amountAuthorized = amount.replaceAll(",", "");
        }

        public String getTransactionDate() {
            return transactionDate;
        }

        public void setTransactionDate(String transactionDate) {
            this.transactionDate = transactionDate;
        }

        /**
         * Maps codes 100, 210 and 211 to PAYMENT_APPROVED and 103 to PAYMENT_PENDING_SIGNATURE;
         * any other value, 0 included, yields PAYMENT_DECLINED, so PAYMENT_UNKNOWN is never
         * returned. The result also overwrites the cached paymentStatus.
         */
        public PAYMENT_STATUS getPaymentStatus() {
            if (transactionStatus == PAYMENT_STATUS.PAYMENT_APPROVED
                    .getPaymentStatus()
                    || transactionStatus == 211 || transactionStatus == 210) {
                paymentStatus = PAYMENT_STATUS.PAYMENT_APPROVED;
            } else if (transactionStatus == PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE
                    .getPaymentStatus()) {
                paymentStatus = PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE;
            } else {
                paymentStatus = PAYMENT_STATUS.PAYMENT_DECLINED;
            }
            return paymentStatus;
        }

        /**
         * Uses transactionChannel as an array index: 2 gives PAYMENT_CHANNEL_TYPE_MVT, while a
         * value below 0 or above 6 throws ArrayIndexOutOfBoundsException.
         */
        public PAYMENT_CHANNEL_TYPE getPaymentChannelType() {
            paymentChannelType = PAYMENT_CHANNEL_TYPE.values()[transactionChannel];
            return paymentChannelType;
        }

        /**
         * Same indexing as the channel getter; valid transactionService values are 0 to 4,
         * anything else throws ArrayIndexOutOfBoundsException.
         */
        public PAYMENT_SERVICE_TYPE getPaymentServiceType() {
            paymentServiceType = PAYMENT_SERVICE_TYPE.values()[transactionService];
            return paymentServiceType;
        }

        public String getTransactionRequestID() {
            return transactionRequestId;
        }

        /**
         * Both spellings of this getter and setter pair read and write the one
         * transactionRequestId field.
         */
        public String getTransactionRequestId() {
            return getTransactionRequestID();
        }

        public void setTransactionRequestId(String transactionRequestId) {
            setTransactionRequestID(transactionRequestId);
        }

        public void setTransactionRequestID(String transactionRequestID) {
            transactionRequestId = transactionRequestID;
        }

        public String getApplicationLabel() {
            return applicationLabel;
        }

        public void setApplicationLabel(String mApplicationLabel) {
            applicationLabel = mApplicationLabel;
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

        public String getStan() {
            return stan;
        }

        public void setStan(String stan) {
            this.stan = stan;
        }

        public boolean isRefund() {
            return refund;
        }

        public void setRefund(boolean refund) {
            this.refund = refund;
        }

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        /**
         * Used by readTypedList in the outer Parcel constructor to rebuild each summary.
         */
        public static final Parcelable.Creator<TransactionSummary> CREATOR = new Parcelable.Creator<TransactionSummary>() {

            @Override
            public TransactionSummary[] newArray(int size) {
                return new TransactionSummary[size];
            }

            @Override
            public TransactionSummary createFromParcel(Parcel in) {
                return new TransactionSummary(in);
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here is a contract with the Parcel constructor; adding or moving a field
         * means changing both in step.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {

            out.writeString(amountAuthorized);
            out.writeString(transactionDate);
            out.writeString(transactionId);
            out.writeString(stan);
            out.writeString(approvalCode);
            out.writeString(cardType);
            out.writeString(maskedPAN);
            out.writeString(applicationLabel);
            out.writeString(transactionRequestId);
            out.writeInt(transactionStatus);
            // The boolean travels as one byte, 1 for true and 0 for false, and is read back as
            // true only for 1.
            out.writeByte((byte) (refund ? 1 : 0));
            out.writeString(getAccountType());
            out.writeInt(transactionChannel);
            out.writeInt(transactionService);
        }

        public TransactionSummary() {
        }

        /**
         * Reads values in exactly the order writeToParcel wrote them; a mismatch would shift every
         * later field.
         */
        TransactionSummary(Parcel in) {

            amountAuthorized = in.readString();
            transactionDate = in.readString();
            transactionId = in.readString();
            stan = in.readString();
            approvalCode = in.readString();
            cardType = in.readString();
            maskedPAN = in.readString();
            applicationLabel = in.readString();
            transactionRequestId = in.readString();
            transactionStatus = in.readInt();
            if (transactionStatus == PAYMENT_STATUS.PAYMENT_APPROVED
                    .ordinal()) {
                paymentStatus = PAYMENT_STATUS.PAYMENT_APPROVED;
            } else if (transactionStatus == PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE
                    .ordinal()) {
                paymentStatus = PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE;
            } else if (transactionStatus == PAYMENT_STATUS.PAYMENT_DECLINED
                    .ordinal()) {
                paymentStatus = PAYMENT_STATUS.PAYMENT_DECLINED;
            }
            refund = in.readByte() == 1;
            setAccountType(in.readString());
            transactionChannel = in.readInt();
            transactionService = in.readInt();
            // Derives the channel and service enums straight away, so a parcel holding a channel
            // outside 0 to 6 or a service outside 0 to 4 makes this constructor throw
            // ArrayIndexOutOfBoundsException.
            paymentChannelType = PAYMENT_CHANNEL_TYPE.values()[transactionChannel];
            paymentServiceType = PAYMENT_SERVICE_TYPE.values()[transactionService];
        }

    }

    /**
     * Starts empty and is never reassigned, so the Parcel constructor can read into it and callers
     * always get the same live list.
     */
    private ArrayList<TransactionSummary> transactionSummaries = new ArrayList<TransactionSummary>();
    private String total;

    public GetTransactionsResponse() {

    }

    /**
     * Reads total first, then the summaries, matching the order in writeToParcel.
     */
    public GetTransactionsResponse(Parcel in) {
        setTotal(in.readString());
        in.readTypedList(transactionSummaries,
                TransactionSummary.CREATOR);
    }

    /**
     * Returns the stored list itself, so additions by the caller appear in later parcel writes.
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only total and the summaries are written here.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getTotal());
        out.writeTypedList(getTransactionSummaries());
    }

    /**
     * Required by the Android Parcelable contract so this response can be rebuilt from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<GetTransactionsResponse> CREATOR = new Parcelable.Creator<GetTransactionsResponse>() {

        @Override
        public GetTransactionsResponse createFromParcel(Parcel in) {
            return new GetTransactionsResponse(in);
        }

        @Override
        public GetTransactionsResponse[] newArray(int size) {
            return new GetTransactionsResponse[size];
        }
    };

}
