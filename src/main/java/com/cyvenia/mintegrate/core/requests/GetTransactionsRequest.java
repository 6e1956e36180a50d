/*
 * Carries the filters and paging for a transaction list query: search text, page number and
 * records per page, a request id, a latest flag, card holder name, card number, sales notes, and
 * start and end dates as strings. All of them are parcelled after the base fields. The parcel
 * order differs from the field declarations, with the page number first and sales notes before
 * card number, so the Parcel constructor and writeToParcel must be changed together.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

public final class GetTransactionsRequest extends RequestBase {
    private String searchString;
    /**
     * Both counts default to 0 and are not range checked, so zero or negative values go into the
     * parcel as set.
     */
    private int numberOfRecords;
    private int requestPageNumber;
    private String transactionsRequestId;
    private boolean latest;
    private String cardHolderName;
    private String cardNumber;
    private String salesNotes;
    /**
     * The dates are plain strings with no format check, and whatever text is set is parcelled
     * unchanged.
     */
    private String startDate;
    private String endDate;

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String  value) {
        searchString = value;
    }

    public int getNumberOfRecords() {
        return numberOfRecords;
    }

    public void setNumberOfRecords( int value) {
        numberOfRecords = value;
    }

    /**
     * Returns the same value as getNumberOfRecords.
     */
    public int getNumberofRecords() {
        return getNumberOfRecords();
    }

    /**
     * Reads and writes the requestPageNumber field under the name RequestWithPageNumber.
     */
    public int getRequestWithPageNumber() {
        return requestPageNumber;
    }

    public void setRequestWithPageNumber( int value) {
        requestPageNumber = value;
    }

    public String getTransactionsRequestId() {
        return transactionsRequestId;
    }

    public void setTransactionsRequestId( String value) {
        transactionsRequestId = value;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean value) {
        latest = value;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String value) {
        cardHolderName = value;
    }

    public String getCardNumber() {
        return cardNumber;
    }
    public void setCardNumber(String value) {
        cardNumber = value;
    }

    public String getSalesNotes() {
        return salesNotes;
    }

    public void setSalesNotes(String value) {
        salesNotes = value;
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

    public GetTransactionsRequest() {
    }

    public GetTransactionsRequest(Parcel in) {
        super(in);
        this.setRequestWithPageNumber(in.readInt());
        this.setNumberOfRecords(in.readInt());
        this.setSearchString(in.readString());
        this.setTransactionsRequestId(in.readString());
        // Only the int 1 reads back as true, which matches the 1 or 0 that writeToParcel writes
        // for isLatest.
        this.setLatest(in.readInt() == 1);
        this.setCardHolderName(in.readString());
        this.setSalesNotes(in.readString());
        this.setCardNumber(in.readString());
        this.setStartDate(in.readString());
        this.setEndDate(in.readString());
    }

    @Override
    public int describeContents() { return 0; }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Two ints lead this class's part of the parcel and the strings follow, so reading a
        // string where an int was written would misalign every later field.
        dest.writeInt(this.getRequestWithPageNumber());
        dest.writeInt(this.getNumberOfRecords());
        dest.writeString(this.getSearchString());
        dest.writeString(this.getTransactionsRequestId());
        dest.writeInt(this.isLatest() ? 1 : 0);
        dest.writeString(this.getCardHolderName());
        dest.writeString(this.getSalesNotes());
        dest.writeString(this.getCardNumber());
        dest.writeString(this.getStartDate());
        dest.writeString(this.getEndDate());
    }

    public static final Parcelable.Creator<GetTransactionsRequest> CREATOR = new Parcelable.Creator<GetTransactionsRequest>() {
        @Override
        public GetTransactionsRequest createFromParcel(Parcel in) {
            return new GetTransactionsRequest(in);
        }

        @Override
        public GetTransactionsRequest[] newArray(int size) {
            return new GetTransactionsRequest[size];
        }
    };
}
