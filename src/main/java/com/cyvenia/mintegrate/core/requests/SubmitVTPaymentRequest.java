/*
 * Carries a payment or refund request, with its amount, transactionRequestId and containerResId,
 * through an Android Parcel. It extends RequestBase directly, so it has none of
 * SubmitRequestBase's fields. CREATOR rebuilds an instance through the Parcel constructor. That
 * constructor reads the fields in the order writeToParcel writes them, after RequestBase's own
 * fields.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;

public final class SubmitVTPaymentRequest extends RequestBase {
	
	/**
	 * Starts as 0 when no setter runs. It is parcelled as a plain int, so a value of 0 round-trips
	 * as 0.
	 */
	private int containerResId = 0;
	private String amount;
	private boolean refund;
	private String transactionRequestId;
	
	/**
	 * Besides ResponseCallback's result, which is a SubmitPaymentResponse, this callback also
	 * receives the onPageLoaded and onPaymentProgress notifications.
	 */
	public static interface VTPaymentCallback extends ResponseCallback<SubmitPaymentResponse> {
		
		public void onPageLoaded();
		
		public void onPaymentProgress();
	}

	public SubmitVTPaymentRequest() {
		super();
	}
	
	/**
	 * Reads amount, refund, transactionRequestId and containerResId, in that order, after
	 * super(in). Refund becomes true only when the stored int is exactly 1.
	 */
	public SubmitVTPaymentRequest(Parcel in) {
		super(in);
		
		this.setAmount(in.readString());
		this.setRefund(in.readInt() == 1);
		this.setTransactionRequestId(in.readString());
		this.setContainerResID(in.readInt());
	}
	
	public void setRefund(boolean refund) {
		this.refund = refund;
	}
	
	public boolean isRefund() {
		return this.refund;
	}
	
	public String getTransactionRequestId() {
		return this.transactionRequestId;
	}
	
	public void setTransactionRequestId(String transactionRequestId) {
		this.transactionRequestId = transactionRequestId;
	}
	
	public int getContainerResID() {
		return this.containerResId;
	}
	
	public void setContainerResID(int value) {
		this.containerResId = value;
	}
	
	public String getAmount() {
		return this.amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		out.writeString(this.getAmount());
		// Writes 1 or 0 to match the == 1 check in the Parcel constructor; the write order here
		// must stay the same as the read order there.
		out.writeInt(this.refund == true ? 1 : 0);
		out.writeString(this.getTransactionRequestId());
		out.writeInt(this.getContainerResID());
	}
	
	public static final Parcelable.Creator<SubmitVTPaymentRequest> CREATOR = new Parcelable.Creator<SubmitVTPaymentRequest>() {
        @Override
        public SubmitVTPaymentRequest createFromParcel(Parcel in) {
            return new SubmitVTPaymentRequest(in);
        }

        @Override
        public SubmitVTPaymentRequest[] newArray(int size) {
            return new SubmitVTPaymentRequest[size];
        }
    };

}
