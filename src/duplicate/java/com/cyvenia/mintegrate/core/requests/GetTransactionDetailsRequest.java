/*
 * Adds a GetTransactionsResponse transaction summary and an invoice number to the shared request
 * fields and parcels them by hand. writeToParcel writes the base strings and the external-data
 * map, then the summary as a nested Parcelable, then the invoice number. The Parcel constructor
 * reads them back in that order. The card detection mode and the payment type are not written, so
 * a rebuilt request has null and CARD for them.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;

import java.util.HashMap;

public class GetTransactionDetailsRequest extends RequestBase implements Parcelable{

	/**
	 * Package-private, so other classes in this package can read or set it directly without the
	 * accessors.
	 */
	GetTransactionsResponse.TransactionSummary transactionSummary;

	private String invoiceNumber;

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public GetTransactionsResponse.TransactionSummary getTransactionSummary() {
		return transactionSummary;
	}

	public void setTransactionSummary(GetTransactionsResponse.TransactionSummary transactionSummary) {
		this.transactionSummary = transactionSummary;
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
		out.writeSerializable(getExternalData());
		// Flags of 0 write the summary with no special handling. A null summary is written as a
		// null marker and readParcelable returns null for it.
		out.writeParcelable(transactionSummary, 0);
		out.writeString(getInvoiceNumber());
	}

	public static final Parcelable.Creator<GetTransactionDetailsRequest> CREATOR
			= new Parcelable.Creator<GetTransactionDetailsRequest>() {

		public GetTransactionDetailsRequest fromParcel(Parcel in) {
			return new GetTransactionDetailsRequest(in);
		}

		public GetTransactionDetailsRequest[] createArray(int size) {
			return new GetTransactionDetailsRequest[size];
		}

		@Override
		public GetTransactionDetailsRequest[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public GetTransactionDetailsRequest createFromParcel(Parcel in) {
			return fromParcel(in);
		}

	};

	public GetTransactionDetailsRequest() {}

	public GetTransactionDetailsRequest(Parcel in) {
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
		// The summary's own class loader is passed so that readParcelable can find that class's
		// CREATOR.
		setTransactionSummary((GetTransactionsResponse.TransactionSummary) in.readParcelable(GetTransactionsResponse.TransactionSummary.class.getClassLoader()));
		setInvoiceNumber(in.readString());
	}
}
