/*
 * Describes a card reader by serial number, battery status, model, contactless support and
 * hardware name, and can pass through an Android Parcel. Only the first three strings are written
 * and read back; contactless support and hardware name do not cross the parcel, so a rebuilt
 * object holds false and null for them whatever the sender had.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class ReaderDetailsResponse extends BaseResponse implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes serial, battery, then model; the Parcel constructor must read them in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(mSerialNumber);
        out.writeString(mBatteryStatus);
        out.writeString(mReaderModel);
    }

    /**
     * Lets Android rebuild this response from a Parcel and size arrays of it.
     */
    public static final Parcelable.Creator<ReaderDetailsResponse> CREATOR = new Parcelable.Creator<ReaderDetailsResponse>() {

        @Override
        public ReaderDetailsResponse createFromParcel(Parcel paramParcel) {
            return new ReaderDetailsResponse(paramParcel);
        }

        @Override
        public ReaderDetailsResponse[] newArray(int i) {
            return new ReaderDetailsResponse[i];
        }
    };

    public ReaderDetailsResponse() {

    }

    /**
     * Goes through the setters, so the read values land in the same fields the getters return.
     */
    public ReaderDetailsResponse(Parcel in) {
        setSerialNumber(in.readString());
        setBatteryStatus(in.readString());
        setReaderModel(in.readString());
    }

    private String mSerialNumber;
    private String mBatteryStatus;
    private String mReaderModel;
    private boolean mSupportsContactless;
    private String mHardwareName;

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getBatteryStatus() {
        return mBatteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        mBatteryStatus = batteryStatus;
    }

    public String getReaderModel() {
        return mReaderModel;
    }

    public void setReaderModel(String readerModel) {
        mReaderModel = readerModel;
    }

    public boolean isContactlessSupported() {
        return mSupportsContactless;
    }

    public void setContactlessSupported(boolean contactless) {
        mSupportsContactless = contactless;
    }

    public String getHardwareName() {
        return mHardwareName;
    }

    public void setHardwareName(String hardwareName) {
        mHardwareName = hardwareName;
    }

}
