/*
 * Base request that holds an auth token and an optional string map of external data, and writes
 * both into an Android Parcel. Subclasses call super(in) and super.writeToParcel first, so these
 * two base fields always lead the parcel and every reader must consume them in this same order.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class RequestBase implements Parcelable {
    private String authToken;
    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String text) {
        authToken = text;
    }

    private HashMap<String, String> externalData;
    public void setExternalData(HashMap<String,String> extData) { externalData = extData; }
    public HashMap<String,String> getExternalData() { return externalData; }

    public RequestBase()
    {
    }

    public int describeContents() { return 0; }

    protected RequestBase(Parcel in) {
        this.setAuthToken(in.readString());
        // The map is written as a Serializable, so reading it back and casting to HashMap depends
        // on the writer having stored a HashMap, which the setter's parameter type ensures.
        this.setExternalData((HashMap<String, String>) in.readSerializable());

    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getAuthToken());
        dest.writeSerializable(this.getExternalData());
    }

    public static final Parcelable.Creator<RequestBase> CREATOR = new Parcelable.Creator<RequestBase>() {
        @Override
        public RequestBase createFromParcel(Parcel in) {
            return new RequestBase(in);
        }

        @Override
        public RequestBase[] newArray(int size) {
            return new RequestBase[size];
        }
    };
}
