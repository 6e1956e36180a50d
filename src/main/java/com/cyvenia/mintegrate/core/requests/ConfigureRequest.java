/*
 * Adds a signature-verification flag and PIN to the base request fields. Both are parcelled after
 * the base fields, the PIN first and then the flag as an int.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConfigureRequest extends RequestBase {
    private Boolean signatureVerificationEnabled;
    private String signatureVerificationPin;
    public Boolean isEnableSignatureVerification() {
        return signatureVerificationEnabled;
    }
    public void setEnableSignatureVerification(Boolean value) {signatureVerificationEnabled = value;}
    public String getSignatureVerificationPIN() {
        return signatureVerificationPin;
    }
    public void setSignatureVerificationPIN(String value) {signatureVerificationPin = value;}
    /**
     * Returns the same value as getSignatureVerificationPIN.
     */
    public String getSignatureVerficationPIN() {
        return getSignatureVerificationPIN();
    }

    public ConfigureRequest()
    {
    }

    public int describeContents() { return 0; }

    public ConfigureRequest(Parcel in) {
        super(in);
        this.setSignatureVerificationPIN(in.readString());
        // Only 1 reads as true, and the result is always a non-null Boolean, so a request whose
        // flag was null before parcelling arrives with false.
        this.setEnableSignatureVerification(in.readInt() == 1);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.getSignatureVerificationPIN());
        // A null Boolean, set to null or never set through
        // setEnableSignatureVerification, is written as false.
        dest.writeInt(Boolean.TRUE.equals(this.isEnableSignatureVerification()) ? 1 : 0);
    }

    public static final Parcelable.Creator<ConfigureRequest> CREATOR = new Parcelable.Creator<ConfigureRequest>() {
        @Override
        public ConfigureRequest createFromParcel(Parcel in) {
            return new ConfigureRequest(in);
        }

        @Override
        public ConfigureRequest[] newArray(int size) {
            return new ConfigureRequest[size];
        }
    };
}
