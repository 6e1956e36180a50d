/*
 * Identifies one transaction, either by a TransactionSummary from a transactions response or by an
 * invoice number with a flag that selects invoice search. These are parcelled after the base
 * fields in the order summary, flag, invoice number, and the Parcel constructor reads them back in
 * that order.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;

public final class GetTransactionDetailsRequest extends RequestBase {
    private boolean searchByInvoice = false;

    public boolean isSearchByInvoice() {
        return searchByInvoice;
    }

    public void setSearchByInvoice(boolean value) {
        searchByInvoice = value;
    }

    /**
     * Invoice number to search by when no transaction summary is given; parcelled after the flag.
     */
    private String invoiceNumber;

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    private GetTransactionsResponse.TransactionSummary transactionSummary;

    public GetTransactionsResponse.TransactionSummary getTransactionSummary() {
        return transactionSummary;
    }

    public void setTransactionSummary(GetTransactionsResponse.TransactionSummary value) {
        transactionSummary = value;
    }

    public GetTransactionDetailsRequest() {
    }

    public GetTransactionDetailsRequest(Parcel in) {
        super(in);
        // The summary class's own class loader is passed so its Parcelable class can be found, and
        // a null summary written by writeParcelable comes back as null.
        this.setTransactionSummary((GetTransactionsResponse.TransactionSummary) in.readParcelable(GetTransactionsResponse.TransactionSummary.class.getClassLoader()));
        this.setSearchByInvoice(in.readInt() == 1);
        this.setInvoiceNumber(in.readString());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Flags 0 means no special write flags are passed on to the summary's own writeToParcel.
        dest.writeParcelable(this.transactionSummary, 0);
        // The boolean goes as an int, 1 or 0, and only 1 reads back as true.
        dest.writeInt(this.isSearchByInvoice() ? 1 : 0);
        dest.writeString(this.invoiceNumber);
    }

    public static final Parcelable.Creator<GetTransactionDetailsRequest> CREATOR = new Parcelable.Creator<GetTransactionDetailsRequest>() {
        @Override
        public GetTransactionDetailsRequest createFromParcel(Parcel in) {
            return new GetTransactionDetailsRequest(in);
        }

        @Override
        public GetTransactionDetailsRequest[] newArray(int size) {
            return new GetTransactionDetailsRequest[size];
        }
    };
}
