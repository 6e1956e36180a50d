package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Input parameters to sendReceipt().
 */
public class SendReceiptRequest extends RequestBase implements Parcelable{
	
	private String sms;
	private String email;	
	private boolean paymentProcessReceipt;
	@Deprecated
	private String transactionId;
	private String transactionRequestId;
	@Deprecated
	private boolean declined = false;


    /**
     * Denotes the transaction id to send receipt for. Use the transactionRequestId parameter of a
     * Transaction which was passed in the success() callback.
     */
    public String getTransactionRequestId() {
        return transactionRequestId;
    }


    public void setTransactionRequestId(String transactionRequestId) {
        this.transactionRequestId = transactionRequestId;
    }


	/**
	 * Populated if email should be passed to the service for use with email receipts.
	 */
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Populated if mobile phone number should be passed to the service for use with 
	 * SMS receipts.
	 */
	public String getSMS() {
		return sms;
	}

	public void setSMS(String sms) {
		this.sms = sms;
	}

    /**
     * Denotes that this receipt is being sent as part of a payment process (e.g. after a payment 
     * is successfully completed).
     * Default: false
     */
	public boolean getPaymentProcessReceipt() {
		return paymentProcessReceipt;
	}
	
	public void setPaymentProcessReceipt(boolean paymentProcessReceipt) {
		this.paymentProcessReceipt = paymentProcessReceipt;
	}

    /**
     * Denotes the transaction id to send receipt for.
     * @deprecated use {@link SendReceiptRequest#getTransactionRequestId()} instead.
     */
	@Deprecated
	public String getTransactionId() {
		return transactionId;
	}
	
	/**
	 * @deprecated use {@link SendReceiptRequest#setTransactionRequestId(String)} instead.
	 */
	@Deprecated
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}


    /**
     * Denotes whether the receipt is for a declined payment.
     * @deprecated
     */
	@Deprecated
	public boolean isDeclined() {
		return declined;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void setDeclined(boolean declined) {
		this.declined = declined;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in SendReceiptRequest(Parcel) field for
	 * field, because Parcel values carry no names and are read back by position.
	 */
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
		out.writeSerializable(getExternalData());
		out.writeString(getSMS());
		out.writeString(getEmail());
		out.writeString(getTransactionId());
		out.writeString(getTransactionRequestId());
        // The boolean is written as an int: 1 for true, 0 for false. The constructor treats only 1
        // as true.
        out.writeInt(isDeclined() ? 1 : 0);
        out.writeInt(getPaymentProcessReceipt() ? 1 : 0);
	}

	/**
	 * Android uses this to recreate instances from a Parcel. The field must stay public, static
	 * and named CREATOR.
	 */
	public static final Parcelable.Creator<SendReceiptRequest> CREATOR = new Parcelable.Creator<SendReceiptRequest>() {
		@Override
		public SendReceiptRequest createFromParcel(Parcel in) {
			return new SendReceiptRequest(in);
		}
		
		@Override
		public SendReceiptRequest[] newArray(int size) {
			return new SendReceiptRequest[size];
		}
	};
	
	/**
	 * Rebuilds a request from a Parcel. Reads follow the same order as writeToParcel: the base
	 * request fields, then the external data map, SMS, email, the two transaction ids, the
	 * declined flag and the payment-process flag.
	 */
	public SendReceiptRequest(Parcel in) {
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
		this.setSMS(in.readString());
		this.setEmail(in.readString());
		this.setTransactionId(in.readString());
		this.setTransactionRequestId(in.readString());
        // Any value other than 1 reads back as false. For example, 0 gives false and 1 gives true.
        this.setDeclined(in.readInt() == 1 ? true : false);
        this.setPaymentProcessReceipt(in.readInt() == 1);
	}

	public SendReceiptRequest() {
		super();
	}
}
