/*
 * Carries a logout request's base fields plus an muid string, and flattens them into an Android
 * Parcel and back. writeToParcel writes ten base strings, then the external data map as a
 * Serializable, then the muid. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The two lists must change together, or every later field is read from the wrong
 * slot.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Input parameters to request the SubmitLogout() callback.
 */
public class SubmitLogoutRequest extends RequestBase implements Parcelable {

	private String muid;

    /**
     * @return the muid.
     */
    public String getMuid() {
		return muid;
	}

	public void setMuid(String muid) {
		this.muid = muid;
	}

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getAmount());
		out.writeString(getNotes());
		out.writeString(getLatitude());
		out.writeString(getLongitude());
		out.writeString(getAltitude());
		out.writeString(getDescription());
		out.writeString(getAuthToken());
		out.writeString(getUserID());
		out.writeString(getUserPin());
		out.writeString(getRefundableAmount());
		// The map goes through Java serialization, so its keys and values must be Serializable for
		// the write to succeed.
		out.writeSerializable(getExternalData());
		out.writeString(getMuid());
	}

	public static final Parcelable.Creator<SubmitLogoutRequest> CREATOR = new Parcelable.Creator<SubmitLogoutRequest>() {
		@Override
		public SubmitLogoutRequest createFromParcel(Parcel in) {
			return new SubmitLogoutRequest(in);
		}
		
		@Override
		public SubmitLogoutRequest[] newArray(int size) {
			return new SubmitLogoutRequest[size];
		}
	};
	
	public SubmitLogoutRequest(Parcel in) {
		super();
		this.setAmount(in.readString());
		this.setNotes(in.readString());
		this.setLatitude(in.readString());
		this.setLongitude(in.readString());
		this.setAltitude(in.readString());
		this.setDescription(in.readString());
		this.setAuthToken(in.readString());
		this.setUserID(in.readString());
		this.setUserPin(in.readString());
		this.setRefundableAmount(in.readString());
		//noinspection unchecked
		this.setExternalData((HashMap) in.readSerializable());
		// Read last because writeToParcel writes it last.
		this.setMuid(in.readString());
	}

    public SubmitLogoutRequest() {
		super();
	}
}
