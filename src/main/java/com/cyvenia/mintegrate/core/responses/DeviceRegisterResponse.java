/*
 * Holds a registration outcome as an error message, an error code and a ResponseStatus, and moves
 * them through an Android Parcel. The message and code accessors override BaseResponse's accessors
 * and keep their values in this class's own fields. getMessage returns the same value as
 * getErrorMessage. CREATOR rebuilds an instance through the setters, reading in the same order
 * that writeToParcel writes.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to represent the response of a device registration.
 */
public class DeviceRegisterResponse extends BaseResponse implements Parcelable {

	public static enum ResponseStatus {
		success, failed, failure, unknown
	};

	@Override
	public String getErrorMessage() {
		return error_message;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.error_message = errorMessage;
	}

	public String getMessage() {
		return getErrorMessage();
	}

	@Override
	public String getResponseCode() {
		return error_code;
	}

	@Override
	public void setResponseCode(String responseCode) {
		this.error_code = responseCode;
	}

	private String error_message;
	private String error_code;
	/**
	 * Stays unknown until setStatus runs, and also after a Parcel round trip if unknown was the
	 * value written.
	 */
	private ResponseStatus status = ResponseStatus.unknown;

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	public ResponseStatus getStatus() {
		return this.status;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getErrorMessage());
		out.writeString(getResponseCode());
		// The enum is written with Java serialization, and CREATOR reads it back with a cast to
		// ResponseStatus. A null status is written as null and comes back as null.
		out.writeSerializable(this.status);
	}

	public static final Parcelable.Creator<DeviceRegisterResponse> CREATOR = new Parcelable.Creator<DeviceRegisterResponse>() {
		@Override
		public DeviceRegisterResponse createFromParcel(Parcel in) {
			DeviceRegisterResponse deviceRegisterResponse = new DeviceRegisterResponse();
			deviceRegisterResponse.setErrorMessage(in.readString());
			deviceRegisterResponse.setResponseCode(in.readString());
			deviceRegisterResponse.setStatus((ResponseStatus) in
					.readSerializable());
			return deviceRegisterResponse;
		}

		@Override
		public DeviceRegisterResponse[] newArray(int size) {
			return new DeviceRegisterResponse[size];
		}
	};
}
