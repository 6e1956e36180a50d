/*
 * Carries a pin and two flags, cancelling and lastAttempt, through an Android Parcel after
 * RequestBase's fields. writeToParcel and the Parcel constructor both use the same order: pin,
 * then cancelling, then lastAttempt. CREATOR rebuilds an instance through that constructor.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

public final class VerifySignatureRequest extends RequestBase {

	public boolean isCancelling() {
		return cancelling;
	}

	public void setCancelling(boolean cancelling) {
		this.cancelling = cancelling;
	}

	private boolean cancelling;
	private boolean lastAttempt;
	
	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	private String pin;
	
	public void setLastAttempt(boolean lastAttempt) {
		this.lastAttempt = lastAttempt;
	}

	public boolean isLastAttempt() {
		return this.lastAttempt;
	}
	
	public VerifySignatureRequest() {
		super();
	}
	
	/**
	 * Each flag is read as an int, and only 1 means true. A Parcel laid out in any other order
	 * shifts every read after the point where it differs.
	 */
	public VerifySignatureRequest(Parcel in) {
		super(in);
		
		this.setPin(in.readString());
		this.setCancelling(in.readInt() == 1);
		this.setLastAttempt(in.readInt() == 1);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		out.writeString(this.getPin());
		// Booleans are written as 1 or 0 so that the constructor's == 1 check reads them back
		// unchanged.
		out.writeInt(this.isCancelling() == true ? 1 : 0);
		out.writeInt(this.isLastAttempt() == true ? 1 : 0);
	}

	public static final Parcelable.Creator<VerifySignatureRequest> CREATOR = new Parcelable.Creator<VerifySignatureRequest>() {
        @Override
        public VerifySignatureRequest createFromParcel(Parcel in) {
            return new VerifySignatureRequest(in);
        }

        @Override
        public VerifySignatureRequest[] newArray(int size) {
            return new VerifySignatureRequest[size];
        }
    };
	
}
