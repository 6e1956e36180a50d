/*
 * Holds a transaction request id together with an email string and an SMS string for sending a
 * receipt, and parcels them after the base fields. The parcel order is SMS, then email, then
 * transaction id, and the Parcel constructor reads them in that same order.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

public final class SendReceiptRequest extends RequestBase {

    public String getTransactionRequestId() {
        return transactionRequestId;
    }

    public void setTransactionRequestId(String value) {
        transactionRequestId = value;
    }

    private String transactionRequestId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        email = value;
    }

    private String email;

    public String getSMS() {
        return sms;
    }

    public void setSMS(String value) {
        sms = value;
    }

    private String sms;

    public SendReceiptRequest() {

    }

    /**
     * super(in) must run first so the base auth token and external data are read before these
     * three strings.
     */
    public SendReceiptRequest(Parcel in) {
        super(in);
        this.setSMS(in.readString());
        this.setEmail(in.readString());
        this.setTransactionRequestId(in.readString());
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getSMS());
        dest.writeString(this.getEmail());
        dest.writeString(this.getTransactionRequestId());
    }

    public static final Parcelable.Creator<SendReceiptRequest> CREATOR = new Parcelable.Creator<SendReceiptRequest>() {

        @Override
        public SendReceiptRequest createFromParcel(Parcel in) {
            return new SendReceiptRequest(in);
        }

        @Override
        public SendReceiptRequest[] newArray(int size) {
            return new SendReceiptRequest[size];
        }
    };
}
