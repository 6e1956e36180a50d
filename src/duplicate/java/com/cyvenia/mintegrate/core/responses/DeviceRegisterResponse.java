/*
 * Carries the outcome of a device registration, a status plus a message and a code, and moves it
 * between Android components as a Parcel. writeToParcel and CREATOR.createFromParcel must handle
 * the fields in the same order: message, code, then status.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceRegisterResponse extends BaseResponse implements Parcelable {

    public enum ResponseStatus {
        success, failed, failure, unknown;
    }

    /**
     * Stays unknown until setStatus is called, so a fresh instance reports unknown rather than
     * null.
     */
    private ResponseStatus status = ResponseStatus.unknown;
    private String error_message;
    private String error_code;

    public String getMessage() {
        return error_message;
    }

    public void setMessage(String error_message) {
        this.error_message = error_message;
    }

    /**
     * Overrides the BaseResponse pair to use error_code, so the base class's responseCode field is
     * left untouched.
     */
    public String getResponseCode() {
        return error_code;
    }

    public void setResponseCode(String error_code) {
        this.error_code = error_code;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public ResponseStatus getStatus() {
        return status;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error_message);
        dest.writeString(error_code);
        // The enum goes in as a Serializable, so createFromParcel casts it back to ResponseStatus.
        dest.writeSerializable(status);
    }

    public static final Parcelable.Creator<DeviceRegisterResponse> CREATOR = new Parcelable.Creator<DeviceRegisterResponse>() {
        @Override
        public DeviceRegisterResponse[] newArray(int size) {
            return new DeviceRegisterResponse[size];
        }

        @Override
        public DeviceRegisterResponse createFromParcel(Parcel source) {
            DeviceRegisterResponse response = new DeviceRegisterResponse();
            response.setMessage(source.readString());
            response.setResponseCode(source.readString());
            response.setStatus((ResponseStatus) source.readSerializable());
            return response;
        }
    };

}
