/*
 * Adds one string, muid, to the shared request fields and parcels the set by hand. writeToParcel
 * writes the ten base strings, the external-data map through Java serialization, then muid, and
 * the Parcel constructor reads them in that order. The card detection mode and the payment type
 * are not written. After reading they are null and CARD, the values RequestBase's field
 * initializers give.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ForgotPINRequest extends RequestBase implements Parcelable{

    public String getMuid() {
        return muid;
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }

    /**
     * The field is declared after its accessors. It is null until set and may be parcelled as
     * null.
     */
    private String muid;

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
        // writeSerializable needs the map and its entries to be serializable. A null map is
        // written as null and reads back as null.
        out.writeSerializable(getExternalData());
        out.writeString(getMuid());
    }

    public static final Parcelable.Creator<ForgotPINRequest> CREATOR
            = new Parcelable.Creator<ForgotPINRequest>() {

        public ForgotPINRequest fromParcel(Parcel in) {
            return new ForgotPINRequest(in);
        }
    
        public ForgotPINRequest[] createArray(int size) {
            return new ForgotPINRequest[size];
        }

        @Override
        public ForgotPINRequest[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public ForgotPINRequest createFromParcel(Parcel in) {
            return fromParcel(in);
        }
    
    };

    public ForgotPINRequest() {}

    public ForgotPINRequest(Parcel in) {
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
        // The cast is unchecked: readSerializable returns an object whose generic key and value
        // types are not verified at run time.
        setExternalData((HashMap<String, String>) in.readSerializable());
        setMuid(in.readString());
    }

}
