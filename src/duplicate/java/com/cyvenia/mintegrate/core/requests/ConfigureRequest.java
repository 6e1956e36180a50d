/*
 * Adds a signature-verification switch and PIN to the shared request fields and parcels everything
 * by hand. writeToParcel writes the ten base strings and the external-data map in RequestBase's
 * order, then the PIN, then the switch. It leaves out the card detection mode and the payment
 * type. The Parcel constructor reads the same sequence, so the two lists must change together.
 * After reading, the detection mode is null and the payment type is its CARD default.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ConfigureRequest extends RequestBase implements Parcelable{
	
	/**
	 * This is a boxed Boolean, so it can be null until it is set. After a parcel round trip it is
	 * never null.
	 */
	private Boolean enableSignatureVerification;
	public Boolean isEnableSignatureVerification() {
		return enableSignatureVerification;
	}
	public void setEnableSignatureVerification(Boolean enableSignatureVerification) {
		this.enableSignatureVerification = enableSignatureVerification;
	}
	public String getSignatureVerficationPIN() {
		return signatureVerficationPIN;
	}
	public void setSignatureVerficationPIN(String signatureVerficationPIN) {
		this.signatureVerficationPIN = signatureVerficationPIN;
	}

	private String signatureVerficationPIN;
	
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
	    // The map goes through Java serialization, so it must be a HashMap whose keys and values
	    // serialize. A null map reads back as null.
	    out.writeSerializable(getExternalData());
        out.writeString(getSignatureVerficationPIN());
	    // The flag travels as an int, 1 for true and 0 for false or not set.
	    out.writeInt(Boolean.TRUE.equals(this.isEnableSignatureVerification()) ? 1 : 0);
	}
	
	public static final Parcelable.Creator<ConfigureRequest> CREATOR
    	= new Parcelable.Creator<ConfigureRequest>() {
    	
	    public ConfigureRequest fromParcel(Parcel in) {
	        return new ConfigureRequest(in);
	    }
	
	    public ConfigureRequest[] createArray(int size) {
	        return new ConfigureRequest[size];
	    }

	    @Override
	    public ConfigureRequest[] newArray(int size) {
	        return createArray(size);
	    }

	    @Override
	    public ConfigureRequest createFromParcel(Parcel in) {
	        return fromParcel(in);
	    }
	
	};
	
	public ConfigureRequest() {}
	
	public ConfigureRequest(Parcel in) {
        setAmount(in.readString());
        setNotes(in.readString());
        setLatitude(in.readString());
        setLongitude(in.readString());
        setAltitude(in.readString());
        setDescription(in.readString());
        setAuthToken(in.readString());
        setUserID(in.readString());
        setUserPin(in.readString());
        setRefundableAmount(in.readString());
        setExternalData((HashMap<String, String>)in.readSerializable());
        setSignatureVerficationPIN(in.readString());
		// Only an int of exactly 1 gives true. A flag that was null was written as 0, so it comes
		// back as false, not null.
		setEnableSignatureVerification(in.readInt()==1);
	}
}
