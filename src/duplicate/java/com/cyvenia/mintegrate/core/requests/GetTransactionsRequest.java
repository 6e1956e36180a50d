/*
 * Holds paging and filter values for a transactions request on top of the shared request fields.
 * The paging values are a page number and a record count. The filters are a search string, card
 * holder name, card number, sales notes and a start and end date string. A request id and a latest
 * flag sit alongside them. The class is final and parcels itself by hand: writeToParcel emits the
 * base strings and external-data map, then the two paging ints, search string, request id, latest
 * flag and the filter strings. The Parcel constructor reads in exactly that order. The base card
 * detection mode and payment type are not carried, so after reading they are null and CARD.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public final class GetTransactionsRequest extends RequestBase implements Parcelable{

	private String transactionsRequestId;
	/**
	 * This is a primitive, so it defaults to false. It travels as an int, written as 1 or 0.
	 */
	private boolean latest;
    /**
     * Both ints default to 0 and are stored as given. No range check is made here on either one.
     */
    private int pageNumber;
    private int numberOfRecords;
    private String searchString;
    private String cardHolderName;
    private String cardNumber;
    private String salesNotes;
	/**
	 * The dates are kept as strings and passed through without parsing, so their format is set by
	 * whoever fills them.
	 */
	private String startDate;
	private String endDate;

	public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /**
     * The accessors are spelled numberofRecords while the field is numberOfRecords. Both parcel
     * methods go through these accessors.
     */
    public int getNumberofRecords() {
        return numberOfRecords;
    }

    public void setNumberofRecords(int numberofRecords) {
        this.numberOfRecords = numberofRecords;
    }
    
    /**
     * Exposes pageNumber under the name requestWithPageNumber. writeToParcel and the Parcel
     * constructor use this pair.
     */
    public int getRequestWithPageNumber() {
        return pageNumber;
    }

    public void setRequestWithPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getTransactionsRequestId() {
        return transactionsRequestId;
    }

    public void setTransactionsRequestId(String transactionsRequestId) {
        this.transactionsRequestId = transactionsRequestId;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getSalesNotes() {
		return salesNotes;
	}

	public void setSalesNotes(String salesNotes) {
		this.salesNotes = salesNotes;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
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
        // The page number must be written before the record count because the constructor reads
        // the two ints in that order. Swapping one side alone would turn page 2 of 50 records into
        // page 50 of 2.
        out.writeInt(getRequestWithPageNumber());
        out.writeInt(getNumberofRecords());
        out.writeString(getSearchString());
        out.writeString(getTransactionsRequestId());
        out.writeInt(this.isLatest() ? 1 : 0);
		// The filter strings go out as card holder, sales notes, card number, then the dates,
		// which is not their declaration order. The constructor mirrors this sequence. Reading
		// card number before sales notes would put each value into the other field.
		out.writeString(getCardHolderName());
		out.writeString(getSalesNotes());
		out.writeString(getCardNumber());
		out.writeString(getStartDate());
		out.writeString(getEndDate());
	}

	public static final Parcelable.Creator<GetTransactionsRequest> CREATOR
			= new Parcelable.Creator<GetTransactionsRequest>() {

		public GetTransactionsRequest fromParcel(Parcel in) {
			return new GetTransactionsRequest(in);
		}

		public GetTransactionsRequest[] createArray(int size) {
			return new GetTransactionsRequest[size];
		}

		@Override
		public GetTransactionsRequest[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public GetTransactionsRequest createFromParcel(Parcel in) {
			return fromParcel(in);
		}

	};

	public GetTransactionsRequest() {}

	public GetTransactionsRequest(Parcel in) {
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
		setRequestWithPageNumber(in.readInt());
		setNumberofRecords(in.readInt());
		setSearchString(in.readString());
		setTransactionsRequestId(in.readString());
		// Only 1 maps back to true, matching the 1 or 0 that writeToParcel writes.
		setLatest(in.readInt()==1);
		setCardHolderName(in.readString());
		setSalesNotes(in.readString());
		setCardNumber(in.readString());
		setStartDate(in.readString());
		setEndDate(in.readString());
	}
}
