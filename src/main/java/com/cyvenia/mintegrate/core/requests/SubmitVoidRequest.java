/*
 * Carries the request id of the transaction to void, on top of the fields of SubmitRequestBase,
 * and moves between processes as a Parcelable. writeToParcel writes the base fields first and then
 * the id, and the Parcel constructor reads them back in that same order, so the two must change
 * together.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Input parameters to Mintegrate.submitVoid(): the request id of the transaction to void.
 */
public final class SubmitVoidRequest extends SubmitRequestBase {

    private String voidSourceTransactionRequestId;

    public String getVoidSourceTransactionRequestId() {
        return voidSourceTransactionRequestId;
    }

    public void setVoidSourceTransactionRequestId(String voidSourceTransactionRequestId) {
        this.voidSourceTransactionRequestId = voidSourceTransactionRequestId;
    }

    public SubmitVoidRequest()
    {
    }

    /**
     * super(in) must run first so the base fields are read before the id string.
     */
    public SubmitVoidRequest(Parcel in) {
        super(in);
        this.setVoidSourceTransactionRequestId(in.readString());
    }

    public static final Parcelable.Creator<SubmitVoidRequest> CREATOR = new Parcelable.Creator<SubmitVoidRequest>() {
        @Override
        public SubmitVoidRequest createFromParcel(Parcel in) {
            return new SubmitVoidRequest(in);
        }

        @Override
        public SubmitVoidRequest[] newArray(int size) {
            return new SubmitVoidRequest[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getVoidSourceTransactionRequestId());
    }
}
